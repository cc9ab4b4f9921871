/*
 * Holds one chat message and turns it to and from the byte form that JData handles. It carries a
 * type byte, body, subject, id, sender and receiver ints, and a timestamp. serialize pushes the
 * seven fields in a fixed order, and deserialize pops them back in the exact reverse order, so any
 * new field must go at the mirrored place in both methods. An instance either starts fresh with
 * DATA_TYPE 2 or takes over the raw type and content of a generic JData.
 */
package braderix.im;

import java.util.List;

import braderix.pack.DataBuffer;
import braderix.proto.ByteConvert;

public class JMessage extends braderix.im.JData {
    byte        DataType()                   { return 2; }

                void setType(byte type)      { _type = type; }

                void setBody(String body)    { _body = body; }

                void setSubject(String subject) { _subject = subject; }

                void setId(String id)        { _id = id; }

                void setFrom(int from)       { _from = from; }

                void setTo(int to)           { _to = to; }

                void setTimestamp(String timestamp) {
        // Only the timestamp goes through ByteConvert.copyString; every other setter keeps the
        // caller's reference as given.
        _timestamp = braderix.proto.ByteConvert.copyString(timestamp);
    };

    byte getType()       { return _type;    }

    String getBody() { return _body; }

    String getSubject()  { return _subject;}

    String getId()      { return _id; }

    int getFrom()     { return _from; }

    int getTo()       { return _to; }

    String getTimestamp() { return _timestamp; }

    @Override
    public void serialize(java.util.List<byte[]> buf)
    {
        push(_type,buf);
        push(_body,buf);
        push(_subject,buf);
        push(_id,buf);
        push(_from,buf);
        push(_to,buf);
        push(_timestamp,buf);
    }

   @Override
   public void deserialize(DataBuffer ba)
    {
        _timestamp = popString(ba);
        _to = popInt32(ba);
        _from = popInt32(ba);
        _id = popString(ba);
        _subject = popString(ba);
        _body = popString(ba);
        _type = popByte(ba);

    }

    JMessage() {
        DATA_TYPE=2;
        setType((byte) 0);
    }

    /**
     * Copies only the raw _dataType and _dataContent. The typed fields keep Java defaults (0 or
     * null), and DATA_TYPE is not assigned here.
     */
    JMessage(JData data) {
        this._dataType = data._dataType;
        this._dataContent = data._dataContent;
    }

    /**
     * Subject, id and timestamp are left null by this constructor.
     */
    JMessage(byte type, String body, int from, int to) {
        DATA_TYPE=2;
        _body = body;
        _from = from;
        _to = to;
        setType(type);
    }

    byte _type;
    String _body;
    String _subject;
    String _id;
    String _timestamp;
    int _from;
    int _to;
}
