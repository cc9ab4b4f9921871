/*
 * Links the IM layer to the native protocol. Init registers this object with ProtoEvent to receive
 * raw responses and stores the jid and handler; Unit undoes that. Outgoing packets go through Do,
 * which serializes them and passes the bytes to ProtoInterface. Incoming bytes are decoded twice:
 * first the outer type and content, then a typed packet built from that content, which is routed
 * to process. The first roster marks the client connected and sends NOTIFY_CONNECTED before the
 * roster. Presence, message, subscribe and ping packets are dropped until then.
 */
package braderix.im;

import JNI.pack.ProtoEvent;
import JNI.pack.ProtoInterface;

import braderix.pack.DataBuffer;
import braderix.utils.LogUtil;

class JClient implements IImEvent {

    /**
     * Gets one of the NOTIFY_ codes; the packet is null for NOTIFY_CONNECTED.
     */
    public interface JHandler {
    	void onNotify(int packtype, JData packet);
    }

    // 客户端网络类型
    // define by session. don't change value
    public static final int COMMAND_SEND_ROSTER= 0;
    public static final int COMMAND_SEND_PRESENCE = 1;
    public static final int COMMAND_SEND_MESSAGE = 2;
    public static final int COMMAND_SEND_COMMAND= 3;
    public static final int COMMAND_SEND_IQ = 4;
    public static final int COMMAND_PING = 5;

    // 客户端通知包类型
    public static final int NOTIFY_ROSTER = 0;
    public static final int NOTIFY_PRESENCE = 1;
    public static final int NOTIFY_MESSAGE = 2;
    public static final int NOTIFY_COMMAND = 3;
    public static final int NOTIFY_CONNECTED = 4;
    public static final int NOTIFY_DISCONNECTED = 5;
    public static final int NOTIFY_IQ = 6;
    public static final int NOTIFY_INVITE = 7;
    public static final int NOTIFY_PONG      = 8;
    public static final int NOTIFY_CONTACTINFOLIST  = 9;

    private JHandler _handler;
    private int      _jid;
    private boolean  _connected;

    public JClient() {

    }

    /**
     * Must be called before responses are expected. The connected flag starts false, so incoming
     * traffic other than a roster is dropped until a roster arrives.
     */
    public void Init(int jid, JHandler handler) {
        _jid = jid;
        _handler = handler;
        _connected = false;
        ProtoEvent.getInstance().setImEvent(this);
    }

    /**
     * Detaches from ProtoEvent and clears state. Any later notify call does nothing because the
     * handler is now null.
     */
    public void Unit() {
        ProtoEvent.getInstance().setImEvent(null);
        _jid = 0;
        _handler = null;
        _connected = false;
    }


    /**
     * Only the listed send types are forwarded. COMMAND_SEND_COMMAND and unknown types are not
     * sent, and the assert only fires when assertions are enabled.
     */
    void Do(int type, JData packet) {

        switch (type) {
            case JClient.COMMAND_SEND_ROSTER:
            case JClient.COMMAND_SEND_PRESENCE:
            case JClient.COMMAND_SEND_IQ:
            case JClient.COMMAND_PING:
            case JClient.COMMAND_SEND_MESSAGE:
                LogUtil.d("send IM request ", "send type = " + type);
                send(packet);
                break;
            default:
                assert(false);
                break;
        }
    }

    /**
     * Serializes the packet and hands it to the native sender. Nothing is sent when no
     * ProtoInterface instance exists.
     */
    void send(JData packet) {
        if(ProtoInterface.getInstance() != null)
            ProtoInterface.getInstance().sendIMProto_jni(packet.serializeJData());
    }

    @Override
    public void onImResponse(byte[] res) {
        JData jdata = new JData();

        // The outer frame gives only the data type and raw content; each case below builds the
        // typed packet and decodes that content a second time.
        DataBuffer buffer = new DataBuffer(res, true);
        jdata.deserializeFirst(buffer);

        switch (jdata._dataType) {
            case JDataType.DATATYPE_ROSTER: {
                JRoster res_jdata = new JRoster(jdata);
                DataBuffer buf = new DataBuffer(res_jdata.getContent(), true);
                res_jdata.deserializeJData(buf);
                process(res_jdata);
            }
            break;

            case JDataType.DATATYPE_MESSAGE:
            {
                JMessage res_jdata = new JMessage(jdata);
                DataBuffer buf = new DataBuffer(res_jdata.getContent(), true);
                res_jdata.deserializeJData(buf);
                process(res_jdata);
            }
            break;

            case JDataType.DATATYPE_PRESENCE:
            {
                JPresence res_jdata = new JPresence(jdata);
                DataBuffer buf = new DataBuffer(res_jdata.getContent(), true);
                res_jdata.deserializeJData(buf);
                process(res_jdata);
            }
            break;

            // IQ responses are accepted and ignored.
            case JDataType.DATATYPE_IQ:
            break;

            case JDataType.DATATYPE_SUBSCRIBE: {

                JSubscribe res_jdata = new JSubscribe(jdata);
                DataBuffer buf = new DataBuffer(res_jdata.getContent(), true);
                res_jdata.deserializeJData(buf);
                process(res_jdata);
            }
            break;

            // An unknown type is logged and dropped. The ping case below still matches normally,
            // because case order does not affect matching.
            default:
                LogUtil.e("JClient", "------Exception----onImResponse default-------");
                break;
            case JDataType.DATATYPE_PING:
                JPing res_jdata = new JPing(jdata);
                DataBuffer buf = new DataBuffer(res_jdata.getContent(), true);
                res_jdata.deserializeJData(buf);
                process(res_jdata);
                break;
        }
    }

    /**
     * A roster is always forwarded. The first one also triggers NOTIFY_CONNECTED, so the handler
     * sees the connect before the roster.
     */
    void process(JRoster jroster) {
        if (!_connected) {
            onConnected();
        }

        notify(NOTIFY_ROSTER, jroster);
    }
    /**
     * This handler and the three below forward only while connected; packets that arrive earlier
     * are dropped.
     */
    void process(JPing jping) {
        if (_connected) {
            notify(NOTIFY_PONG, jping);
        }
    }
    void process(JSubscribe jev) {
        if (_connected) {
            notify(NOTIFY_INVITE, jev);
        }
    }
    void process(JPresence jev) {

        if (_connected) {
            notify(NOTIFY_PRESENCE, jev);
        }
    }

    void process (JMessage jev) {

        if (_connected) {
            notify(NOTIFY_MESSAGE, jev);
        }
    }

    /**
     * The guard makes NOTIFY_CONNECTED fire once per session; only Init and Unit set _connected
     * back to false.
     */
    void onConnected() {
        if (!_connected) {
            _connected = true;
            notify(NOTIFY_CONNECTED, null);
        }
    }

    /**
     * Before Init or after Unit the handler is null, and the notification is swallowed.
     */
    void notify(int type, JData data) {
        if (_handler != null) {
            _handler.onNotify(type, data);
        }
    }
}
