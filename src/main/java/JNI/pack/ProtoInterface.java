/*
 * Bridges the app to a native protocol library loaded at class initialisation. Calls that change
 * connection state (login, logout, joining or leaving a session, sending IM data, enabling or
 * disabling the network) are queued as CallMsg entries under _msgLock. They run one at a time on a
 * 40 ms timer thread through keepLiveProcess, while most query and setter wrappers call native
 * code directly on the caller's thread. Incoming events arrive as JSON strings at callbackProto,
 * which dispatches on methodID to ProtoEvent listeners or to local handlers for login success,
 * session keys, IM data, proxy results, member notices and profile refreshes. start must have been
 * called for any queued call to execute.
 */
package JNI.pack;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import braderix.db.NotificationDbHelper;
import braderix.db.PortraitDbHelper;
import braderix.im.IMMgr;
import braderix.pack.ChannelProcess;
import braderix.pack.model.Roster;
import braderix.pack.ui.RcApplication;
import braderix.proto.ByteConvert;
import braderix.proto.ChannelManager;
import braderix.proto.IAccountEvent;
import braderix.proto.ILinkEvent;
import braderix.proto.IVgEvent;
import braderix.service.RcService;
import braderix.utils.AccountUtil;
import braderix.utils.DateUtil;
import braderix.utils.LogUtil;
import braderix.utils.LoginLogoutUtil;
import braderix.utils.NotifyUtil;
import braderix.utils.SharedPreferencesUtil;
import braderix.utils.net.HttpUtil;

/**
 * One process-wide instance holds the call queue, the cached session id, the IM manager and at
 * most one ChannelProcess at a time.
 */
public class ProtoInterface {
    /**
     * Static initialisers run in textual order, so this instance is built before the native
     * library is loaded at the end of the class; the constructor and field initialisers must
     * therefore not call native methods.
     */
    private static ProtoInterface sInstance = new ProtoInterface();

    private final String TAG = "ProtoInterface";
    /**
     * Operation codes stored in CallMsg._callID; keepLiveProcess switches on them when it drains
     * the queue on the timer thread.
     */
    static final int CALL_LOGIN = 1;
    static final int CALL_LOGOUT = 2;
    static final int CALL_LEAVE_SESSION = 3;
    static final int CALL_JOIN_SESSION = 4;
    static final int CALL_SEND_IM_PROTO = 5;
    static final int CALL_NET_ENABLE = 6;
    static final int CALL_NET_DISABLE = 7;

    /**
     * Values of the methodID field in the JSON handed to callbackProto; each value selects exactly
     * one case there.
     */
    static final int MID_onLinkStatus = 100;
    static final int MID_onUpdateSessKey = 101;
    static final int MID_onImResponse = 102;
    static final int MID_onProxyArrive = 103;
    static final int MID_onSessionValid = 104;
    static final int MID_onSessionStatus = 105;
    static final int MID_onSessionClose = 106;
    static final int MID_onSessionReenterSucc = 107;
    static final int MID_onUserInoRefresh = 108;
    static final int MID_onConnected = 109;
    static final int MID_onSessionAction = 110;
    static final int MID_onText = 111;
    static final int MID_onPosChange = 112;
    static final int MID_onRefreshMicList = 113;
    static final int MID_onRefreshUsersAndChannels = 114;
    static final int MID_onAddUser = 115;
    static final int MID_onAddChannel = 116;
    static final int MID_onRemoveUser = 117;
    static final int MID_onRemoveChannel = 118;
    static final int MID_onChangeUser = 119;
    static final int MID_onChangeChannel = 120;
    static final int MID_onMovedUser = 121;
    static final int MID_onLog = 122;
    static final int MID_onStyleChange = 123;
    static final int MID_onChangeOrder = 124;
    static final int MIC_onProxyNotice = 125;
    static final int MID_onMuteMicList = 126;

    /**
     * Proxy method names that onProxyArrive forwards to every registered proxy listener, alongside
     * the im_getlist method.
     */
    public static final String MEMBER_APPLY = "member.join"; // 申请加入
    public static final String MEMBER_SETINVITE = "member.setinvite";
    public static final String MEMBER_RELIVEVE = "member.removemember";

    public static final int R_CAN_SAY = 0;// 可以发言
    public static final int R_INNER_ERROR = 1;// 内部错误
    public static final int R_VOICE_CHAIR_MAN_UNABLE = 2;// 在听众频道无发言权
    public static final int R_VOICE_ORDER_UNABLE = 3;// 无发言权
    public static final int R_VOICE_USER_UNABLE = 4;// 主播频道无发言权
    public static final int R_VOICE_MEMBER_UNABLE = 6;// 听众频道无发言权
    public static final int R_VOICE_CONTROL_UNABLE = 7;// 受控
    public static final int R_VISITOR_QUEUN_UNABLE = 9;// 游客/限制成员频道麦序无权限
    public static final int R_PROHIBIT_QUEUN_UNABLE = 10;// 禁止入麦
    /**
     * Cached session id returned by getCurSessionID_jni; refreshed from native after each queued
     * join or leave and on a session-valid event, and reset to 0 on session close.
     */
    private int _sessionID = 0;
    private long _now = System.currentTimeMillis();
    /**
     * Timer ticks since the last working pass; keepLiveProcess compares it with a threshold that
     * depends on _rcStatus.
     */
    private long _count = 0;
    /**
     * Number of working passes that must still pass before the queue is drained again; a queued
     * join sets it to 10.
     */
    private long _delayCount=0;
    private long _count111 = 0;

    /**
     * Starting in LOGINNING makes the timer do real work on only every 10th tick until an IM send
     * or a session leave moves the state to LOGINNED.
     */
    RCStatus _rcStatus = RCStatus.LOGINNING;
    /**
     * 函数调用参数序列格式json.{"key1":value1,"key1":value2,...}
     */
    class CallMsg {
        /**
         * One of the CALL_ constants; keepLiveProcess throws for any other value.
         */
        int _callID;
        /**
         * JSON text for login and join, empty for the operations that carry no arguments.
         */
        String _callPara;
    }

    /**
     * Guards both _callMsgs and _listSendIMData; callers on any thread add under it, and the timer
     * thread removes under it.
     */
    private final ReentrantLock _msgLock = new ReentrantLock();
    /**
     * FIFO queue: entries are appended at the tail and keepLiveProcess takes them from index 0, so
     * operations run in the order they were requested.
     */
    LinkedList<CallMsg> _callMsgs = new LinkedList<CallMsg>();
    private Timer mKeepLiveTimer = null;
    private KeepLiveTimer mKeepLiveTimerTask = null;

    public static ProtoInterface getInstance() {
        return sInstance;
    }

    public ProtoInterface() {
    }

    /**
     * Always returns true, because any earlier timer is cancelled and cleared before a fresh Timer
     * and KeepLiveTimer are created.
     */
    public boolean start() {
        boolean res = false;
        // Cancelling first means a repeated start never leaves two timers ticking and draining the
        // same queue.
        if (mKeepLiveTimer != null) {
            mKeepLiveTimer.cancel();
            mKeepLiveTimer = null;
        }
        if (mKeepLiveTimer == null) {
            LogUtil.i2(this.TAG, "start keep live");
            mKeepLiveTimer = new Timer();
            mKeepLiveTimerTask = new KeepLiveTimer();
            // First run after 40 ms and then every 40 ms; keepLiveProcess itself decides on each
            // tick whether to do real work.
            mKeepLiveTimer.schedule(mKeepLiveTimerTask, 40, 40);
            res = true;
        }
        return res;
    }

    /**
     * Cancels the Timer, then repeatedly cancels the task; queued calls stay in _callMsgs and
     * would run after a later start.
     */
    public void stop() {
        if (mKeepLiveTimer != null) {
            mKeepLiveTimer.cancel();
            mKeepLiveTimer = null;
        }
        if (mKeepLiveTimerTask != null) {
            int count = 0;
            // Retries while TimerTask.cancel reports false, sleeping 100 ms between tries; the
            // break after the 31st failed try caps the wait at 30 sleeps, about 3 seconds.
            while (!mKeepLiveTimerTask.cancel()) {
                count++;
                if (count > 30) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.d(this.TAG, "stop timer ......");
    }

    /**
     * Only queues the request; the native logout-then-login runs on the timer thread on a later
     * working pass, so the caller gets no result here.
     */
    public void loginRC_jni(String accountJNI, String passwordJNI, boolean mod, String machineCode) {
        LogUtil.d(this.TAG, "call loginRC_jni");
        try {
            _msgLock.lock();
            CallMsg call = new CallMsg();
            // Keys written here must match the getString and getBoolean keys read in the
            // CALL_LOGIN case of keepLiveProcess.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("password", passwordJNI);
            jsonObj.put("account", accountJNI);
            jsonObj.put("mod", mod);
            jsonObj.put("machineCode", machineCode);
            call._callID = CALL_LOGIN;
            call._callPara = jsonObj.toString();
            _callMsgs.add(call);
            _msgLock.unlock();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a logout; keepLiveProcess also drops _rcStatus back to LOGINNING when it runs.
     */
    public void logoutRC_jni() {
        LogUtil.d(this.TAG, "call logoutRC_jni");
        _msgLock.lock();
        CallMsg call = new CallMsg();
        call._callID = CALL_LOGOUT;
        call._callPara = "";
        _callMsgs.add(call);
        _msgLock.unlock();
    }

    /* ------------------------------- joinSession_jni --------------------------------- */

    private int joinSessionPrepare(String sidText) {
        // Result codes: 1 for an invalid id, 2 when a join is already in progress, 3 when that
        // session is already open with a valid channel process, and 4 when a new join is needed.
        int retCode = 3;
        if (!checkVgId(sidText)) {
            retCode = 1;
        } else if (RcApplication.getContext().isAccessingVg()) {
            retCode = 2;
        } else {
            // Safe to parse as int because checkVgId has already limited the text to digits and to
            // at most Integer.MAX_VALUE.
            int vgId = Integer.parseInt(sidText);
            // The id matches either the full or the short form of the current session id, so a
            // user may enter either number.
            boolean inCache = vgId == RcApplication.getContext().getCurrentSessionId() ||
                    vgId == RcApplication.getContext().getShortCurrentSessionId();
            // Even a matching id yields 4 when there is no channel process or it is not valid,
            // forcing a fresh join.
            retCode = inCache && getChannelProcess() != null && getChannelProcess().getValid() ? 3 : 4;
        }
        return retCode;
    }

    private boolean checkVgId(String sidText) {
        boolean result = false;
        // Rejects "0", empty text, anything longer than 10 characters and any non-digit; ten
        // digits can exceed int range, so the text is parsed as a long first.
        if (!"0".equals(sidText) && !TextUtils.isEmpty(sidText) && sidText.length() <= 10 && TextUtils.isDigitsOnly(sidText)) {
            long int_sid = Long.valueOf(sidText);
            // Example: "2147483648" passes the length and digit checks but fails the range check,
            // while "0000" passes the "0" text check but is rejected here because it parses to 0.
            result = int_sid <= Integer.MAX_VALUE && int_sid != 0;
        }
        return result;
    }

    /**
     * Returns the code from joinSessionPrepare, and only for code 4 does it set up a channel
     * process and queue the join; codes 1 to 3 return without side effects.
     */
    public int joinSession_jni(IVgEvent event, String sidText, String password) {
        int checked = joinSessionPrepare(sidText);
        if (checked == 4) {
            // While this flag stays set, further joinSessionPrepare calls return 2, so a second
            // join cannot start in the meantime.
            RcApplication.getContext().setAccessingVg(true);
            // Replaces any earlier channel process, tearing the old one down first.
            createChannelProcess();

            if (channelProcess == null) {
                destroyChannelProcess();
                checked = -1;
            } else {
                // The listener is attached before the join is queued, so it is in place for events
                // that follow the native join.
                channelProcess.addVgEvent(event);
                int sid = Integer.parseInt(sidText);
                LogUtil.d(TAG, "call joinSession_jni");
                try {
                    _msgLock.lock();
                    CallMsg call = new CallMsg();
                    JSONObject jsonObj = new JSONObject();
                    // org.json drops a key whose value is null, so the explicit hasPassword flag
                    // tells the worker whether to read password at all.
                    if (password == null) {
                        jsonObj.put("hasPassword", false);
                    } else {
                        jsonObj.put("hasPassword", true);
                    }
                    jsonObj.put("password", password);
                    jsonObj.put("sid", sid);
                    call._callID = CALL_JOIN_SESSION;
                    call._callPara = jsonObj.toString();
                    _callMsgs.add(call);
                    _msgLock.unlock();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 4 tells the caller the join was queued, not that it succeeded; the outcome comes
                // later through session events.
                checked = 4;
            }
        }
        return checked;
    }

    /* ------------------------------- joinSession_jni --------------------------------- */

    public void leaveSession_jni() {
        LogUtil.d(TAG, "call LeaveSession_jni");
        _msgLock.lock();
        CallMsg call = new CallMsg();
        call._callID = CALL_LEAVE_SESSION;
        call._callPara = "";
        _callMsgs.add(call);
        _msgLock.unlock();
    }

    /**
     * Payloads for queued CALL_SEND_IM_PROTO entries, kept in the same order as those entries in
     * _callMsgs.
     */
    private LinkedList<byte[]> _listSendIMData = new LinkedList<byte[]>();

    /**
     * Queues the payload; the send happens later on the timer thread.
     */
    public void sendIMProto_jni(byte[] data) {
        LogUtil.d(TAG, "call sendIMProto_jni");
        _msgLock.lock();
        CallMsg call = new CallMsg();
        call._callID = CALL_SEND_IM_PROTO;
        call._callPara = "";
        _callMsgs.add(call);
        // Adding the call and its payload inside one locked section keeps the head of this list
        // paired with the oldest pending send entry.
        _listSendIMData.add(data);
        _msgLock.unlock();
    }

    /**
     * Like most _jni wrappers, flushes the native log buffer first and then calls native code
     * directly on the caller's thread, bypassing the queue.
     */
    public int getSelfUID_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getSelfUID_jni");
        return getSelfUID();
    }

    public String getSelfAccount_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getSelfAccount_jni");
        return getSelfAccount();
    }

    public int getImResponse_jni(byte[] data) {
        printProtoLog();
        // data must be non-null; its length tells the caller how many bytes the native side may
        // fill.
        LogUtil.d(TAG, "call getImResponse_jni  len = " + data.length);
        int res = getImResponse(data);
        LogUtil.d(TAG, "getImResponse_jni  return " + res);
        return res;
    }

    public void protoProxy_jni(String method, String parameter) {
        printProtoLog();
        LogUtil.d(TAG, "call protoProxy_jni");
        protoProxy(method, parameter);
    }

    public String getSession_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getSession_jni");
        return getSession();
    }

    public void setNick_jni(String nick) {
        printProtoLog();
        LogUtil.d(TAG, "call setNick_jni");
        setNick(nick);
    }

    public void setArea_jni(int area) {
        printProtoLog();
        LogUtil.d(TAG, "call setArea_jni");
        setArea(area);
    }

    public void setSex_jni(int sex) {
        printProtoLog();
        LogUtil.d(TAG, "call setSex_jni");
        setSex(sex);
    }

    public void setIntroduce_jni(String introduce) {
        printProtoLog();
        LogUtil.d(TAG, "call setIntroduce_jni");
        setIntroduce(introduce);
    }

    public void setSign_jni(String sign) {
        printProtoLog();
        LogUtil.d(TAG, "call setSign_jni");
        setSign(sign);
    }

    public void setBirth_jni(int year, int month, int day) {
        printProtoLog();
        LogUtil.d(TAG, "call setBirth_jni");
        setBirth(year, month, day);
    }

    public String getChannelList_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getChannelList_jni");
        return getChannelList();
    }

    public void fetchChannelUserList_jni() {
        LogUtil.d(TAG, "call fetchChannelList_jni");
        fetchChannelUserList();
    }

    public String getChannelUserList_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getChannelUserList_jni");
        return getChannelUserList();
    }

    public int getCurChannelID_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getCurChannelID_jni");
        int channelID = getCurChannelID();
        LogUtil.d(TAG, "return channelID = " + channelID);
        return channelID;
    }

    /**
     * Returns the Java-side cache, not a fresh native query, so it reflects the last join, leave,
     * valid or close event processed.
     */
    public int getCurSessionID_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getCurSessionID_jni");
        LogUtil.d(TAG, "return sessionID = " + _sessionID);

        return _sessionID;
    }

    public int getCurAliasSessionID_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getCurAliasSessionID_jni");
        int aliasSessionID = getCurAliasSessionID();
        LogUtil.d(TAG, "return alias session ID = " + aliasSessionID);
        return aliasSessionID;
    }

    public int getQC_jni(int channelID) {
        printProtoLog();
        LogUtil.d(TAG, "call getQC_jni");
        return getQC(channelID);
    }

    public String getSessionCardNick_jni(int userID) {
        printProtoLog();
        LogUtil.d(TAG, "call getSessionCardNick_jni userID = " + userID);
        String cardNick = getSessionCardNick(userID);
        if (cardNick != null) {
            LogUtil.d(TAG, "return cardNick = " + cardNick);
        } else {
            LogUtil.d(TAG, "return cardNick = null");
        }
        return cardNick;
    }

    public String getSessionNick_jni(int userID) {
        printProtoLog();
        LogUtil.d(TAG, "call getSessionNick_jni userID = " + userID);
        String nick = getSessionNick(userID);
        if (nick != null) {
            LogUtil.d(TAG, "return nick = " + nick);
        } else {
            LogUtil.d(TAG, "return nick = null");
        }
        return nick;
    }

    public int toOtherChannel_jni(int channelID, String password) {
        printProtoLog();
        LogUtil.d(TAG, "call toOtherChannel_jni:  channelID = " + channelID);
        return toOtherChannel(channelID, password);
    }

    public int getVoices_jni(int fetchType, int voiceType, int outputSamplerate, byte[] userIDs, byte[] buf) {
        printProtoLog();
        return getVoices(fetchType, voiceType, outputSamplerate, userIDs, buf);
    }

    public int getCurSytle_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getCurSytle_jni");
        return getCurSytle();
    }

    public String getMICList_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getMICList_jni");
        return getMICList();
    }

    public String getCurSessionName_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getCurSessionName_jni");
        return getCurSessionName();
    }

    public int getTextInitWait_jni() {
        LogUtil.d(TAG, "call getTextInitWait_jni");
        return getTextInitWait();
    }

    public int getTextInterval_jni() {
        LogUtil.d(TAG, "call getTextInterval_jni");
        return getTextInterval();
    }

    public int getTextMaxLength_jni() {
        LogUtil.d(TAG, "call getTextMaxLength_jni");
        return getTextMaxLength();
    }

    public boolean isMicLimitQueue_jni() {
        LogUtil.d(TAG, "call isMicLimitQueue_jni");
        return isMicLimitQueue();
    }

    public boolean isMicLimitFree_jni() {
        LogUtil.d(TAG, "call isMicLimitQueue_jni");
        return isMicLimitFree();
    }

    public int canSay_jni() {
        LogUtil.d(TAG, "call canSay_jni");
        return canSay();
    }

    public int canJoinMicQueue_jni() {
        LogUtil.d(TAG, "call canJoinMicQueue_jni");
        return canJoinMicQueue();
    }

    public String getChannelInfo_jni(int channelID) {
        printProtoLog();
        LogUtil.d(TAG, "call getChannelName_jni");
        return getChannelInfo(channelID);
    }

    public int getMICTime_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getMICTime_jni");
        return getMICTime();
    }

    public String getPassword_jni() {
        printProtoLog();
        LogUtil.d(TAG, "call getPassword_jni");
        return getPassword();
    }

    public void muteVoice_jni(boolean enable) {
        LogUtil.d(TAG, "call muteVoice");
        muteVoice(enable);
    }

    public int getRoler_jni(int uid, int channelId) {
        printProtoLog();
        LogUtil.d(TAG, "call getRoler_jni");
        return getRoler(uid, channelId);
    }

    public void sendVoice_jni(byte[] voice, int seq) {
        printProtoLog();
        LogUtil.d(TAG, "call sendVoice_jni");
        sendVoice(voice, seq);
    }

    public boolean canSetCardNick_jni(int uid) {
        LogUtil.d(TAG, "call canSetCardNick_jni");
        return canSetCardNick(uid);
    }

    public void setChannelName_jni(int channelID, String channelName) {
        LogUtil.d(TAG, "setChannelName_jni");
        setChannelName(channelID, channelName);
    }

    public boolean setCardNick_jni(int uid, String cardNick) {
        LogUtil.d(TAG, "call setCardNick_jni");
        return setCardNick(uid, cardNick);
    }

    /**
     * 网络激活和禁用
     */
    public void setNetEnable_jni(boolean enable) {
        LogUtil.d(TAG, "setNetEnable " + enable);
        _msgLock.lock();
        CallMsg call = new CallMsg();
        if (enable == true) {
            call._callID = CALL_NET_ENABLE;
        } else {
            call._callID = CALL_NET_DISABLE;
        }
        call._callPara = "";
        _callMsgs.add(call);
        _msgLock.unlock();
    }

    /**
     * Returns buffered native log text; printProtoLog calls it before most wrappers and around
     * each working pass.
     */
    private native String getLog();

    private native int getSelfUID();

    private native String getSelfAccount();

    private native int getImResponse(byte[] data);

    private native void loginRC(String account, String password, boolean mod, String machineCode);

    private native void logoutRC();

    private native void joinSession(int sid, String psw);

    private native void leaveSession();

    private native void sendIMProto(byte[] data);

    /**
     * Timer task whose every run delegates to keepLiveProcess; start and stop create and cancel
     * it.
     */
    class KeepLiveTimer extends TimerTask {
        @Override
        public void run() {
            keepLiveProcess();
        }
    }

    /**
     * Working passes occur every 10 ticks (about 400 ms) while LOGINNING, every 20 ticks (about
     * 800 ms) while LOGINNED, and on every 40 ms tick while IN_SESSION, since that state has no
     * case in the switch.
     */
    public void keepLiveProcess() {
        _count++;
        // Example: in LOGINNED, ticks 1 to 19 return early; on tick 20 the counter is reset and
        // the pass continues.
        switch (_rcStatus) {
            case LOGINNING:
                if (_count < 10) return;
                break;
            case LOGINNED:
                if (_count < 20) return;
                break;
        }
        _count = 0;
        _now = System.currentTimeMillis();
        // Gives the native library its periodic turn on every working pass, whether or not calls
        // are queued.
        keeplive();

        printProtoLog();//打印Native的日志

        // Decremented before the drain check, so after a join sets 10, passes 1 to 9 skip the
        // queue and the 10th pass drains it again.
        if (_delayCount > 0) {
            _delayCount--;
        }

        // Drains every queued call in one pass unless one of them is a join, which sets
        // _delayCount and stops the loop after itself.
        while (!_callMsgs.isEmpty()&&_delayCount==0) {
            _msgLock.lock();
            // The head is taken and removed under the lock, and the native call below then runs
            // without holding it, so other threads can keep queuing.
            CallMsg call = _callMsgs.get(0);
            _callMsgs.remove(0);
            _msgLock.unlock();

            try {
                switch (call._callID) {
                    case CALL_SEND_IM_PROTO:
                        // The first IM send also marks login as finished, moving the timer to the
                        // slower 20-tick pace.
                        if (_rcStatus == RCStatus.LOGINNING) {
                            _rcStatus = RCStatus.LOGINNED;
                        }
                        LogUtil.d("KeepLive", "call sendIMProto begin");
                        _msgLock.lock();
                        // The head of the payload list belongs to this send entry because both
                        // were appended together.
                        byte[] imData = _listSendIMData.get(0);
                        _msgLock.unlock();
                        sendIMProto(imData);
                        LogUtil.d("KeepLive", "call sendIMProto end");
                        _msgLock.lock();
                        // The payload is removed only after the native send returns, keeping the
                        // two lists in step.
                        _listSendIMData.remove(0);
                        _msgLock.unlock();
                        break;
                    case CALL_LOGIN:
                        // Dropping to LOGINNING restores the 10-tick pace while the new login is
                        // pending.
                        _rcStatus = RCStatus.LOGINNING;


                        JSONObject jsonObj = new JSONObject(call._callPara);
                        // Logging out first closes any previous connection before the new
                        // credentials are used.
                        logoutRC();
                        loginRC(jsonObj.getString("account"), jsonObj.getString("password"), jsonObj.getBoolean("mod"), jsonObj.getString("machineCode"));
                        break;
                    case CALL_LOGOUT:
                        _rcStatus = RCStatus.LOGINNING;
                        logoutRC();
                        break;
                    case CALL_NET_ENABLE:
                        setNetEnable(true);
                        break;
                    case CALL_NET_DISABLE:
                        setNetEnable(false);
                        break;
                    case CALL_LEAVE_SESSION:


                        // After leaving, the timer returns to the 20-tick pace used while logged
                        // in.
                        _rcStatus = RCStatus.LOGINNED;

                        LogUtil.e("KeepLive", "leaveSession start");
                        leaveSession();
                        LogUtil.e("KeepLive", "leaveSession end");


                        // Refreshes the cache from native after the leave.
                        _sessionID = getCurSessionID();
                        break;
                    case CALL_JOIN_SESSION:
                        // IN_SESSION makes every 40 ms tick a working pass.
                        _rcStatus = RCStatus.IN_SESSION;
                        // Holds back further queued calls for the next 10 working passes, about
                        // 400 ms at the in-session pace.
                        _delayCount = 10;

                        JSONObject jsonObj2 = new JSONObject(call._callPara);

                        // Any current session is left before the new one is joined.
                        leaveSession();
                        int sid = jsonObj2.getInt("sid");
                        boolean hasPassword = jsonObj2.getBoolean("hasPassword");

                        String password = null;
                        // Without the flag the password stays null, matching a join request made
                        // with no password.
                        if (hasPassword) {
                            password = jsonObj2.getString("password");
                        }
                        LogUtil.e("KeepLive", "joinSession start");
                        joinSession(sid, password);
                        LogUtil.e("KeepLive", "joinSession end");


                        // Takes the session id that native reports right after the join call
                        // returns.
                        _sessionID = getCurSessionID();
                        break;

                    default:
                        // An unrecognised call id throws an unchecked exception that the
                        // JSONException handler below does not catch.
                        throw new RuntimeException("XX");
                }
                LogUtil.i("keepLive", "call process End !!! ");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.i("keeplive", "call process end !!!");

        }
        printProtoLog();
    }


    /**
     * Parses the event JSON, reads methodID and calls the matching handler; a malformed payload is
     * logged, while an unknown methodID throws an unchecked exception.
     */
    void callbackProto(String js) {
        printProtoLog();
        LogUtil.i("Braderix callbackProto", js);


        try {
            JSONObject jsonObj = new JSONObject(js);
            int mid = jsonObj.getInt("methodID");
            switch (mid) {
                case MID_onLinkStatus:
                    onLinkStatus(jsonObj.getInt("LinkStatus"), jsonObj.getInt("err"), jsonObj.getString("res"));
                    break;
                case MID_onUpdateSessKey:
                    onUpdateSessKey(jsonObj.getString("key"));
                    break;
                case MID_onImResponse:
                    onImResponse(jsonObj.getInt("dataLength"));
                    break;
                case MID_onProxyArrive:
                    onProxyArrive(jsonObj.getString("method"), jsonObj.getInt("resCode"), jsonObj.getString("para"), jsonObj.getInt("idd"));
                    break;
                case MID_onSessionValid:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        // The cached id is refreshed only when a session listener is registered,
                        // since this update sits inside the null check.
                        _sessionID = getCurSessionID();
                        ProtoEvent.getInstance().getSessionEvent().onValid();
                    }
                    break;
                case MID_onSessionStatus:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onStatus(jsonObj.getInt("status"));
                    }
                    break;
                case MID_onSessionClose:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onClose(jsonObj.getInt("reason"),
                                jsonObj.getInt("err"));
                    }
                    // Reset outside the listener check, so the cache is cleared on close even when
                    // no listener exists.
                    this._sessionID = 0;
                    break;
                case MID_onSessionReenterSucc:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onReEnterSucc();
                    }
                    break;
                case MID_onUserInoRefresh:
                    onUserInoRefresh(jsonObj.getInt("uid"), jsonObj.getString("para"));
                    break;
                case MID_onConnected:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onConnected();
                    }
                    break;
                case MID_onSessionAction:
                    if (ProtoEvent.getInstance().getSessionAction() != null) {
                        ProtoEvent.getInstance().getSessionAction().onResult(jsonObj.getInt("operate"), jsonObj.getInt("res"));
                    }
                    break;
                case MID_onText:
                    onText(jsonObj.getInt("from"), jsonObj.getString("msg"));
                    break;
                case MID_onPosChange:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onPosChange(jsonObj.getInt("from"));
                    }
                    break;
                case MID_onRefreshMicList:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onRefreshMicList();
                    }
                    break;
                case MID_onRefreshUsersAndChannels:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onUserAndChannelChanged();
                    }
                    break;
                case MID_onAddUser:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onUserAdded(jsonObj.getInt("userID"),
                                jsonObj.getInt("channelID"));
                    }
                    break;
                case MID_onAddChannel:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onChannelAdded(jsonObj.getInt("channelID"),
                                jsonObj.getInt("parentID"), jsonObj.getInt("order"));
                    }
                    break;
                case MID_onRemoveUser:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onUserRemoved(jsonObj.getInt("userID"),
                                jsonObj.getInt("channelID"));
                    }
                    break;
                case MID_onRemoveChannel:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onChannelRemoved(jsonObj.getInt("channelID"),
                                jsonObj.getInt("parentID"));
                    }
                    break;
                case MID_onChangeUser:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onUserChanged(jsonObj.getInt("userID"),
                                jsonObj.getInt("channelID"));
                    }
                    break;
                case MID_onChangeChannel:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        // Only the channel id is supplied by the event; -1 fills the second
                        // argument.
                        ProtoEvent.getInstance().getSessionEvent().onChannelChanged(jsonObj.getInt("channelID"), -1);
                    }
                    break;
                case MID_onMovedUser:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onUserMoved(jsonObj.getInt("userID"),
                                jsonObj.getInt("fromChannelID"), jsonObj.getInt("toChannelID"));
                    }
                    break;
                case MID_onLog:
                    LogUtil.d("ProtoJNI_Callback", jsonObj.getString("log"));
                    break;
                case MID_onStyleChange:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onStyleChanged(jsonObj.getInt("userID"));
                    }
                    break;
                case MID_onChangeOrder:
                    if (ProtoEvent.getInstance().getSessionEvent() != null) {
                        ProtoEvent.getInstance().getSessionEvent().onChannelsOrderChanged();
                    }
                    break;
                // Only types 2 and 6 are acted on in onProxyNotice; other types are ignored.
                case MIC_onProxyNotice:
                    onProxyNotice(jsonObj.getInt("type"), jsonObj.getString("info"));
                    break;
                case MID_onMuteMicList:
                    onMuteMicList(jsonObj.getInt("uid"), jsonObj.getBoolean("mute"));
                    break;
                default:
                    // Unknown methodIDs throw an unchecked exception that is not caught by the
                    // JSONException handler.
                    throw new RuntimeException("xx");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.i("Braderix callbackProto", "callbackProto end");

    }

    /**
     * 群成员提醒
     *
     * @param type 成员邀请：type=2，成员申请结果：type=6
     * @param info base64 编码的 JSON 数组
     */
    public void onProxyNotice(int type, String info) {
        // The info text is Base64-decoded only for the two handled types, then parsed as a JSON
        // array by the helper.
        if (type == 2 || type == 6) {
            String realInfo = new String(Base64.decode(info, Base64.DEFAULT));

            if (type == 2) {// 被邀请成为成员
                invitedVgMember(realInfo);
            } else if (type == 6) {// 成员申请结果
                applyforVgMemberResult(realInfo);
            }
        }
    }

    /**
     * Reads the first element of the decoded array and shows an invitation notification; a parse
     * failure logs and shows nothing.
     */
    private void invitedVgMember(String info) {
        if (!TextUtils.isEmpty(info)) {
            int vgId = 0;
            String vgName = "";
            int toId = 0;
            String toNick;
            long time;
            String reason;
            try {
                JSONArray jArr = new JSONArray(info);
                JSONObject obj = jArr.getJSONObject(0);
                vgId = obj.getInt("sid");
                vgName = obj.getString("sname");
                toId = obj.getInt("uid");
                toNick = obj.getString("nick");
                // addtime is in seconds; multiplying by 1000 gives milliseconds, so 1500 becomes
                // 1500000.
                time = obj.getLong("addtime") * 1000;
                reason = obj.getString("reason");
            } catch (JSONException e) {
                LogUtil.e(TAG, "onVgNotify JSON error, type=" + 2);
                e.printStackTrace();
                return;
            }
            // Reached only when every field parsed, since the catch returns early.
            NotifyUtil.showInvitedVgMember(RcApplication.getContext(), vgId, vgName, toId, toNick, time, reason);
        }
    }

    /**
     * Handles the result of the user's own membership request: notification plus a broadcast
     * carrying the group id and whether it was accepted.
     */
    private void applyforVgMemberResult(String info) {
        if (!TextUtils.isEmpty(info)) {
            int vgId = 0;
            String vgName = "";
            int agree = 0;
            try {
                JSONArray jArr = new JSONArray(info);
                JSONObject obj = jArr.getJSONObject(0);
                int uid = obj.getInt("uid");
                // Results addressed to another user are dropped before any notification or
                // broadcast.
                if (uid != RcApplication.getContext().getUid()) {
                    return;
                }

                vgId = obj.getInt("sid");
                vgName = obj.getString("sname");
                agree = obj.getInt("isagree");
            } catch (JSONException e) {
                LogUtil.e(TAG, "onVgNotify JSON error, type=" + 6);
                e.printStackTrace();
                return;
            }
            if (agree == 1) {// 申请成功则重新拉群
                // The returned session data is discarded; the call is made for its native side
                // effect.
                getSession_jni();
            }
            NotifyUtil.showApplyforVgMemberResult(RcApplication.getContext(), vgId, vgName, agree == 1);
            // The broadcast is limited to receivers holding the application's broadcast
            // permission.
            Intent result = new Intent(RcApplication.APPLYFOR_VG_MEMBER_RESULT_ACTION);
            result.putExtra("braderix.pack.vgId", vgId);
            result.putExtra("braderix.pack.accept", agree == 1);
            RcApplication.getContext().sendBroadcast(result, RcApplication.BROADCAST_PERMISSION);
        }
    }

    /**
     * Forwards the operator id and the controlled flag to the session listener, if one is
     * registered.
     */
    private void onMuteMicList(int operator, boolean controlled) {
        if (ProtoEvent.getInstance().getSessionEvent() != null) {
            ProtoEvent.getInstance().getSessionEvent().onMicControlled(operator, controlled);
        }
    }

    /**
     * A null message returns 10 without reaching native code; otherwise returns the native send
     * result.
     */
    public int sendText(String msg) {
        if (msg == null) {
            return 10;
        }
        // Native code takes the message as bytes converted from the Java chars through
        // ByteConvert.
        byte[] data = ByteConvert.charArray2ByteArray(msg.toCharArray());
        int result = sendText(data);
        printProtoLog();
        return result;
    }

    private native int sendText(byte[] data);

    /**
     * @param from 文本消息的发言人id
     * @param msg  文本消息内容，需要解base64
     */
    void onText(int from, String msg) {
        // Reverses the sender side: Base64-decode, convert the bytes back to chars, then hand the
        // text and sender id to ChannelManager; a failed conversion drops the message.
        byte[] xx = Base64.decode(msg, Base64.DEFAULT);
        if (xx != null) {
            char[] ch = ByteConvert.byteArray2CharArray(xx);
            if (ch != null) {

                String msg1 = new String(ch);
                ChannelManager.getInstance().vgMessageArrived(from, msg1);
            }
        }
    }

    /**
     * @param status 连接状态，5 为连接成功
     * @param err    错误码
     * @param res    描述
     */
    void onLinkStatus(int status, int err, String res) {
        // Status 5 triggers the post-login set-up unless the app phase is 0, 5 or 6, in which case
        // the event is also withheld from link listeners; every other status goes to all non-null
        // listeners.
        boolean stop = false;

        if (status == 5) {// 只处理"连接已经建立"这个回调
            int phase = RcApplication.getContext().getRcPhase();
            // In these phases a connected event neither runs afterLoginRCSucc nor reaches any link
            // listener.
            if (phase == 6 || phase == 5 || phase == 0) {
                stop = true;
            } else {
                afterLoginRCSucc();
            }
        }

        if (!stop && !ProtoEvent.getInstance().getSystemEvents().isEmpty()) {
            LogUtil.d(TAG, "onlinkevent, status=" + status + ",err=" + err);
            for (ILinkEvent e : ProtoEvent.getInstance().getSystemEvents()) {
                if (e != null) {
                    e.onLinkStatus(status, err);
                }
            }
        }
    }

    /**
     * Created with the singleton and never replaced, so getIMMgr always returns this same object.
     */
    private IMMgr immgr = new IMMgr();

    public IMMgr getIMMgr() {
        return immgr;
    }

    /**
     * Runs after a connected event: sets phase 3, stores the user id and short account in
     * preferences and the application, logs into IM, caches portraits, saves the account key,
     * records the login time and prunes notifications.
     */
    private void afterLoginRCSucc() {
        RcApplication.getContext().setRcPhase(3);
        // 登入成功,做一些初始化工作
        int uid = getSelfUID_jni();
        String account = getSelfAccount_jni();
        // The short form of the account is what gets stored and passed to the IM login.
        String shortAccount = AccountUtil.getShortAccount(account);

        SharedPreferencesUtil.getInstance().setUid(uid);
        SharedPreferencesUtil.getInstance().setAccount(shortAccount);

        RcApplication.getContext().setUid(uid);
        RcApplication.getContext().setAccount(shortAccount);
        LogUtil.i(TAG, "登入成功，UID=" + RcApplication.getContext().getUid() + ",ACCOUNT="
                + shortAccount);

        // START -------- IM初始化 -------------------
        IMMgr imMgr = getIMMgr();
        imMgr.loginIM(uid, shortAccount);


        // END -------- IM初始化 -------------------
        // 将用户头像缓存到内存里面
        PortraitDbHelper.getInstance(RcApplication.getContext()).allPortraitsToCache();
        // 记住当前用户密码
        String key = getPassword_jni();
        // The key is stored even when empty; only a non-empty key is written to the account
        // database.
        RcApplication.getContext().setPkey(key);
        LogUtil.d2(TAG, "Key from so received");
        if (!TextUtils.isEmpty(key)) {
            // The remember-password and auto-login choices are taken from the application at this
            // moment.
            LoginLogoutUtil.saveAccountToDb(key, RcApplication.getContext().isWannaRememberPassword(),
                    RcApplication.getContext().isWannaAutoLogin());
        }
        // 记下登录时间
        SharedPreferencesUtil.getInstance().setLoginTime(System.currentTimeMillis());
        // 清除无效的提醒记录
        NotificationDbHelper.getInstance(RcApplication.getContext()).deleteUselessNotifications();
    }

    /**
     * The stored key is later URL-encoded into the signature report sent from onUserInoRefresh.
     */
    void onUpdateSessKey(String key) {
        SharedPreferencesUtil.getInstance().setUpdateSesskey(key);
        RcApplication.getContext().setUpdateSessKey(key);
        LogUtil.d(TAG, "Key from protointerface received");
    }

    /**
     * A non-positive length is ignored; otherwise a buffer of exactly that size is filled by
     * native code and handed to the IM listener.
     */
    void onImResponse(int len) {
        // IMEvent
        if (len > 0) {
            LogUtil.d("onImResponse", "len = " + len);
            byte[] data = new byte[len];
            int res = getImResponse_jni(data);
            // Any non-zero result is treated as a failure and the buffer is not delivered.
            if (res != 0) {
                LogUtil.d("onImResponse", "onImResponse getImResponse_jni error = " + res);
            } else {
                LogUtil.i(TAG, "-------------------onImResponse----------------------");
                if (ProtoEvent.getInstance().getImEvent() != null) {
                    ProtoEvent.getInstance().getImEvent().onImResponse(data);
                } else {
                    LogUtil.d(TAG, "imEvents is empty");
                }
            }
        }

    }

    void onProxyArrive(String method, int resCode, String para, int idd) {
        // ProxyEvent
        String paraNot64 = new String(Base64.decode(para, Base64.DEFAULT));
        // im_getuinfo goes to the single search listener; im_getlist and the three member methods
        // go to every proxy listener; other methods are dropped after decoding.
        if ("imhelper.im_getuinfo".equals(method)) {
            if (ProtoEvent.getInstance().getSearchAccountProxyEvent() != null) {
                ProtoEvent.getInstance().getSearchAccountProxyEvent().onProxyArrive(method, resCode, paraNot64, idd);
            }
        } else if ("imhelper.im_getlist".equals(method) || ProtoInterface.MEMBER_APPLY.equals(method)
                || ProtoInterface.MEMBER_SETINVITE.equals(method) || ProtoInterface.MEMBER_RELIVEVE.equals(method)) {
            if (!ProtoEvent.getInstance().getProxyEvents().isEmpty()) {
                LogUtil.d(TAG, "正在分發IProxyEvent事件");
                for (ProtoEvent.IProxyEvent e : ProtoEvent.getInstance().getProxyEvents()) {
                    e.onProxyArrive(method, resCode, paraNot64, idd);
                }
            }
        }
    }

    private native String getChannelUserList();

    /**
     * Parses the profile text into a Roster, or uses null for empty text; for the current user it
     * syncs the cached profile, then passes the roster, possibly null, to every account listener.
     */
    void onUserInoRefresh(int uid, String para) {
        Roster roster = null;
        if (TextUtils.isEmpty(para)) {
            roster = null;
        } else {
            roster = AccountUtil.parseToRoster(para);
        }

        // Only a non-null roster for the logged-in user updates the cached profile.
        if (uid == RcApplication.getContext().getUid() && roster != null) {// 该信息是当前用户的
            int type = 0;
            Roster me = RcApplication.getContext().getMe();
            // When no profile is cached yet, one is built by copying the roster, so nick, sign,
            // sex, area and introduce already match and none of them counts as a change below.
            if (me == null) {
                me = new Roster();
                me.setUid(roster.getUid());
                me.setAccount(roster.getAccount());
                me.setNick(roster.getNick());
                me.setSign(roster.getSign());
                me.setSex(roster.getSex());
                me.setArea(roster.getArea());
                me.setBirthday(roster.getBirthday());
                me.setIntroduce(roster.getIntroduce());
                me.setJifen(roster.getJifen());
                RcApplication.getContext().setMe(me);
            }
            // Account and jifen are overwritten unconditionally and never count as a change.
            me.setAccount(roster.getAccount());
            me.setJifen(roster.getJifen());

            String nick = roster.getNick();
            if (nick != null) {
                // A null nick or sign in the roster leaves the cached value as is.
                if (!nick.equals(me.getNick())) {
                    type = 2;
                    me.setNick(nick);
                    if (getIMMgr() != null) {
                        getIMMgr().broadCastSign(roster.getNick(), roster.getSign());
                    }
                }
            }
            String sign = roster.getSign();
            if (sign != null) {
                if (!sign.equals(me.getSign())) {
                    // type keeps only the last changed field, checked in the order nick 2, sign 3,
                    // sex 4, birthday 5, area 6, introduce 7; if both nick and area change, type
                    // ends as 6.
                    type = 3;
                    me.setSign(sign);
                    if (getIMMgr() != null) {
                        getIMMgr().broadCastSign(roster.getNick(), sign);
                    }
                    // 上报签名
                    HashMap<String, String> params = new HashMap<>();
                    // The session key saved by onUpdateSessKey is URL-encoded into the request
                    // parameters.
                    params.put("param", URLEncoder.encode(RcApplication.getContext().getUpdateSessKey()));
                    params.put("msg", sign);
                    params.put("uid", String.valueOf(RcApplication.getContext().getUid()));
                    // Reports the new signature over HTTP as part of this callback; the result is
                    // only logged.
                    String result = HttpUtil.sendRequest("https://feed-api.example/feed/im_feed.php", params);
                    LogUtil.d("ProtoInterface", "上報籤名，結果=" + result);
                }
            }

            int sex = roster.getSex();
            if (sex != me.getSex()) {
                type = 4;
                me.setSex(sex);
            }

            String birthday = roster.getBirthday();
            // Birthdays are compared through DateUtil.sameBirthday rather than plain string
            // equality.
            if (!DateUtil.sameBirthday(birthday, me.getBirthday())) {
                type = 5;
                me.setBirthday(birthday);
            }

            int area = roster.getArea();
            if (area != me.getArea()) {
                type = 6;
                me.setArea(area);
            }

            String introduce = roster.getIntroduce();
            if (introduce != null) {
                if (!introduce.equals(me.getIntroduce())) {
                    type = 7;
                    me.setIntroduce(introduce);
                }
            }

            // Listeners hear about at most one change per refresh, identified by the final type
            // value.
            if (type != 0) {
                if (getIMMgr() != null) {
                    getIMMgr().notifyMeChanged(type);
                }
            }
        }

        // AccountEvent
        int size = ProtoEvent.getInstance().getAccountEvents().size();
        // Each registered account listener receives status 34 together with its own key from the
        // map.
        for (int i = 0; i < size; ++i) {
            long key = ProtoEvent.getInstance().getAccountEvents().keyAt(i);
            IAccountEvent e = ProtoEvent.getInstance().getAccountEvents().valueAt(i);
            if (e != null) {
                e.onAccountStatus(34, key, roster);
            }
        }
    }

    /**
     * Lighter profile refresh that goes only to the search listener, with status 33 and key 0.
     */
    public void onUserInfoLiteRefresh(Roster roster) {
        // RosterLite
        if (ProtoEvent.getInstance().getSearchAccountEvent() != null) {
            ProtoEvent.getInstance().getSearchAccountEvent().onAccountStatus(33, 0L, roster);
        }
    }

    /**
     * Native source for the _sessionID cache.
     */
    private native int getCurSessionID();

    private native void fetchChannelUserList();

    private native int getCurChannelID();

    private native String getChannelList();

    private native int getCurAliasSessionID();

    private native String getSession();

    private native void setNick(String nick);

    private native void setArea(int area);

    private native void setSex(int sex);

    private native void setIntroduce(String introduce);

    private native void setSign(String sign);

    private native void setBirth(int year, int month, int day);

    private native int getQC(int channelID);

    private native String getCurSessionName();

    private native void protoProxy(String method, String parameter);

    private native int getTextInitWait();

    private native int getTextInterval();

    private native int getTextMaxLength();

    private native boolean isMicLimitQueue();

    private native boolean isMicLimitFree();

    private native int canSay();

    private native int canJoinMicQueue();

    private native String getSessionCardNick(int userID);

    private native String getSessionNick(int userID);

    private native int toOtherChannel(int channelID, String password);

    private native int getVoices(int fetchType, int voiceType, int outputSamplerate, byte[] userIDs, byte[] buf);

    public native String getSessionInfo(int sessionID);

    private native int getCurSytle();

    private native String getMICList();

    private native String getChannelInfo(int channelID);

    private native int getMICTime();

    private native String getPassword();

    private native void muteVoice(boolean mute);

    private native int getRoler(int uid, int channelId);

    public native void closeAudio();

    public native void openAudio(int output);

    public native String getUserInfo(int uid);

    private native void sendVoice(byte[] voice, int seq);

    public native void playData(byte[] output);

    public native int encode(int mode, int channels, int sampleRate, int bitrate, byte[] input, byte[] output);

    private native boolean canSetCardNick(int uid);

    private native void setChannelName(int channelID, String channelName);

    private native boolean setCardNick(int uid, String cardNick);// false 表失败

    /**
     * Called by keepLiveProcess on every working pass.
     */
    public native void keeplive();

    public native boolean getMicListMute();

    public native int joinMicQueue();

    public native void leaveMicQueue();

    public native boolean inMicQueue(int channelID);

    private native void setNetEnable(boolean enable);

    public native int getPlayerCount();

    /**
     * Fetches buffered native log text and logs it only when non-empty.
     */
    private void printProtoLog() {
        String log = getLog();
        if (log.length() > 0) {
            LogUtil.d("proto-jni getLog", log);
        }
    }

    static {
        // Loads the library when the class initialises, after the singleton above has been
        // constructed.
        System.loadLibrary("proto-jni");// JNI动态库是以 lib开头，so结尾
    }

    /**
     * The single channel process for the current session, or null when none exists.
     */
    private ChannelProcess channelProcess;

    /**
     * Tears down any existing process first, so at most one exists at a time.
     */
    public ChannelProcess createChannelProcess() {
        destroyChannelProcess();
        channelProcess = new ChannelProcess();
        return channelProcess;
    }

    /**
     * Detaches ChannelManager as a listener, closes the process, unregisters the phone-state
     * receiver when the service is running, and clears the field.
     */
    public void destroyChannelProcess() {
        LogUtil.d(TAG, "destroyChannelProcess called");
        if (channelProcess != null) {
            // The listener is removed before closeAll so the close does not notify ChannelManager
            // through this process.
            channelProcess.removeChannelEvent(ChannelManager.getInstance());
            channelProcess.closeAll(true);
        }
        RcService service = RcApplication.getContext().getService();
        if (service != null) {
            // Runs even when there was no channel process, provided the service is available.
            service.unregisterPhoneStateReceiver();
        }
        channelProcess = null;
    }

    public ChannelProcess getChannelProcess() {
        return channelProcess;
    }

    private int mCount;
    private long mPreTime;

    /**
     * Login and session state that sets the timer's pace: LOGINNING every 10 ticks, LOGINNED every
     * 20 ticks, IN_SESSION on every tick.
     */
    private enum RCStatus {
        LOGINNING,
        LOGINNED,
        IN_SESSION
    }
}
