/*
 * Represents a contact request between two user ids and its outcome (subscribe, cancel, accept,
 * decline), with a message, nick and group attached. serialize pushes type, from, to, message,
 * nick, group, and deserialize pops them in the exact reverse order, so both methods must change
 * together. The no-argument constructor starts as TYPE_SUBSCRIBE under data type 8.
 */
package braderix.im;

import java.util.List;

import braderix.pack.DataBuffer;

public class JSubscribe extends JData {
    public static final byte TYPE_SUBSCRIBE = 0;
    public static final byte TYPE_CANCEL = 1;
    public static final byte TYPE_ACCEPT = 2;
    public static final byte TYPE_DECLINE = 3;

    public byte        DataType()           { return 8; }

    public byte getType()  { return _type; }

    public void setType(byte type) {
        _type = type;
    };

    public int getFrom()      { return _from; }

    public void setFrom(int from)  { _from = from;   };

    public int getTo()        { return _to;   };

    public void setTo(int to)      { _to = to;     };

    public final String getMessage() { return _message; };

    public void setMessage(String message) {
        _message = message;
    };

    public String getNick()   { return _nick;};
    public void setNick(String nick)  { _nick = nick;};

    public String getGroup()  { return _group; }
    public void setGroup(String group) { _group = group; };


    @Override
    public void serialize(java.util.List<byte[]> buf)
    { 
        push(_type, buf);
        push(_from, buf);
        push(_to, buf);
        push(_message, buf);
        push(_nick, buf);
        push(_group, buf);
    }

   @Override
   public  void deserialize(DataBuffer ba)
    {
        _group = popString(ba);
        _nick = popString(ba);
        _message = popString(ba);
        _to = popInt32(ba);
        _from = popInt32(ba);
        _type = popByte(ba);

    }

    public JSubscribe() {
        DATA_TYPE=8;
        setType(TYPE_SUBSCRIBE);
    }

    /**
     * Takes the raw type and content of a generic JData. The typed fields stay 0 or null, so
     * getType reports TYPE_SUBSCRIBE (0) unless the type is set.
     */
    public JSubscribe(JData data) {
        this._dataType = data._dataType;
        this._dataContent = data._dataContent;
    }


    private byte _type;
    private int _from;
    private int _to;
    private String _message;
    private String _nick;
    private String _group;
}
