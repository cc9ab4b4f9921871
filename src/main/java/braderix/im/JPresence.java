/*
 * Describes a presence change sent from one user id to another: whether the user became available,
 * unavailable or updated, plus a show mode and a status text. serialize writes type, from, to,
 * status, show, and deserialize reads show, status, to, from, type, the exact reverse, so the two
 * lists must stay mirrored. Both building constructors default show to SHOW_NORMAL, and the
 * no-argument one also picks TYPE_UPDATE.
 */
package braderix.im;

import java.util.List;

import braderix.pack.DataBuffer;

public class JPresence extends braderix.im.JData {

    public static final byte TYPE_AVAILABLE = 0;
    public static final byte TYPE_UNAVAILABLE = 1;
    public static final byte TYPE_UPDATE = 2;

    /**
     * Values for _show, a separate axis from _type; nothing in this class checks that a stored
     * byte is one of them.
     */
    public static final byte SHOW_NORMAL = 0;
    public static final byte SHOW_AWAY = 1;
    public static final byte SHOW_CHAT = 2;
    public static final byte SHOW_DND = 3;
    public static final byte SHOW_XA = 4;

    private byte   _type;
    private int   _from;
    private int   _to;
    private byte   _show;
    private String _status;

    byte  DataType()                 { return 1; }

    byte getType()              { return _type;     }
    void setType(byte type) {
        _type = type;
    }

    int getFrom()      { return _from;     }
    void setFrom(int from) {
        _from = from;
    }

    int getTo(){ return _to; }
    void setTo(int to) {
        _to = to;
    }

    byte getShow()       { return _show;     }
    void setShow(byte show)   { _show = show;     }

    String getStatus()      { return _status;     }
    void setStatus(String status) { _status = status;     }


    @Override
    public void    serialize(List<byte[]> buf)
    {
        push(_type,buf);
        push(_from,buf);
        push(_to,buf);
        push(_status,buf);
        push(_show,buf);
    }

    @Override
    public  void    deserialize(DataBuffer ba)
    {
		_show       = popByte(ba);
		_status     = popString(ba);
		_to         = popInt32(ba);
		_from       = popInt32(ba);
		_type       = popByte(ba);
    }

    public JPresence() {
        DATA_TYPE=1;
        setType(TYPE_UPDATE);
        setShow(SHOW_NORMAL);
    }

    public JPresence(byte type, int from, int to) {
        DATA_TYPE=1;
        setType(type);
        setShow(SHOW_NORMAL);
        setFrom(from);
        setTo(to);
    }

    /**
     * Copies only the raw type and content of a generic JData. Every typed field, including _show,
     * stays 0 here, which matches TYPE_AVAILABLE and SHOW_NORMAL.
     */
    public JPresence(JData data) {
        this._dataType = data._dataType;
        this._dataContent = data._dataContent;
    }


}
