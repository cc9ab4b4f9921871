/*
 * Base packet with a big-endian wire format built as a list of byte chunks. serializeJData runs
 * the subclass's serialize and then appends the flag byte, a 4-byte length of everything so far,
 * and the DATA_TYPE byte, then joins the chunks. Strings and lists are written as their data
 * followed by their length or count. The pop helpers return -1 or null on short input.
 * deserializeFirst keeps the raw content for a second pass; deserializeJData fills the fields and
 * drops that content.
 */
package braderix.im;

import java.util.LinkedList;
import java.util.List;

import braderix.pack.DataBuffer;
import braderix.utils.LogUtil;

public class JData extends JDataT {
    /**
     * _dataType is the per-packet flag written before the length. _dataContent holds inner bytes
     * only between deserializeFirst and deserializeJData.
     */
    public byte _dataType;
    byte[] _dataContent;
    /**
     * Type byte that packEnd appends last; nothing in this class sets it, so it stays 0 unless a
     * subclass assigns it.
     */
    byte DATA_TYPE;
    static private final String TAG = "JData";

    byte GetDataType() { return DATA_TYPE; }

    @Override
    public byte[] encode(byte[] buf, int flag) {
        throw new RuntimeException("Assertion");
    }

    /**
     * Sums chunk lengths and skips null chunks: chunks of 4, 1 and 3 bytes give 8.
     */
    static int getBufLen(List<byte[]> data) {
        int bufLen = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) != null)
                bufLen += data.get(i).length;
        }
        return bufLen;
    }


    public byte[] getContent() {
        return _dataContent;
    }

    /**
     * Only a packet that holds no raw content can be serialized; a packet after deserializeFirst
     * throws here until deserializeJData clears the content.
     */
    public byte[] serializeJData() {
        List<byte[]> data          = new LinkedList<byte[]>();

                                if (_dataContent != null) {
                                    LogUtil.e(TAG, "------Exception----_dataContent != null-------");
                                    throw new RuntimeException("xxxxxx");
                                }
        encode(data, _dataType);
        int bufLen = getBufLen(data);
        byte[] buf = new byte[bufLen];
        int pos = 0;
        for (int i = 0; i < data.size(); i++) {
            byte[] dd = (byte[]) data.get(i);
            System.arraycopy(dd, 0, buf, pos, dd.length);
            pos += dd.length;
        }
                                    if (bufLen != pos) {
                                        LogUtil.e(TAG, "------Exception----bufLen-------");
                                        throw new RuntimeException("xxxx");
                                    }
        return buf;

    }

    /**
     * First pass on a received frame: reads the type byte, then a length-prefixed content block
     * for a typed subclass to decode.
     */
    void deserializeFirst(DataBuffer buf)
    {
        _dataType = popByte(buf);
        _dataContent = popStream(buf);
    }
    /**
     * Second pass on that content: reads the flag byte, lets the subclass read its fields, then
     * clears the content so the object can be serialized again.
     */
    public void deserializeJData(DataBuffer buf) {
        _dataType = popByte(buf);
        deserialize(buf);
        _dataContent = null;
    }

    /**
     * Packet layout in push order: fields, flag byte, 4-byte length, type byte.
     */
    void encode(List<byte[]> data, byte mflag) {
        serialize(data);
        push(mflag, data);
        packEnd(data, GetDataType());
    }
    void packEnd(List<byte[]> data, byte type) {
        // The length counts everything pushed so far, which is the fields plus the flag byte but
        // not the length or type: 10 field bytes give 11.
        int len = getBufLen(data);
        push(len, data);
        push(type, data); //数据类型
    }

    void push(byte value, List<byte[]> buf) {
        byte[] xx = new byte[1];
        xx[0] = value;
        buf.add(xx);
    }

    /**
     * Big-endian: 0x1234 becomes bytes 0x12, 0x34.
     */
    void push (short value, List<byte[]> buf) {
        byte[] xx = new byte[2];
        xx[1] = (byte)((value) & 0xFF);
        xx[0] = (byte)((value >> 8) & 0xFF);
        buf.add(xx);
    }

    /**
     * Big-endian: 258 becomes bytes 00 00 01 02.
     */
    void push(int value, List<byte[]> buf) {
        byte[] xx = new byte[4];
        xx[3] = (byte)((value) & 0xFF);
        xx[2] = (byte)((value >> 8) & 0xFF);
        xx[1] = (byte)((value >> 16) & 0xFF);
        xx[0] = (byte)((value >> 24) & 0xFF);
        buf.add(xx);
    }

    /**
     * Null and empty strings both encode as a zero length with no data. Otherwise the bytes come
     * first, in the platform default charset, then their byte count, which can exceed the
     * character count for non-ASCII text.
     */
    void push(String value, List<byte[]> buf)   {
        if (value == null || value.length() == 0) {
            push((int)0, buf);
            return;
        }

        int size = value.getBytes().length;
        buf.add(value.getBytes());
        push(size, buf);
    }

    /**
     * Elements are pushed in reverse order, then the count. Strings carry their length after them,
     * and a JData uses only its serialize (no flag, length or type). Any other element type
     * throws.
     */
    void push(List<Object> value, List<byte[]> buf) {
        int size = value.size();
        for (int i = value.size(); i > 0; --i) {
            Object obj = value.get(i - 1);
            if (obj instanceof String) {
                push(((String)(obj)), buf);
            } else if (obj instanceof JData) {
                JData dobj = (JData)(obj);
                dobj.serialize(buf);
            } else {
                LogUtil.e(TAG, "------Exception----push-------");
                throw new RuntimeException("xxx");
            }

        }

        push(size, buf);
    }

    /**
     * Unlike the list overload, this writes a JData fully framed through serializeJData, walks
     * lists forward, and writes a null element as a zero int before the count.
     */
    void push(Object obj, List<byte[]> buf) {
        if (obj instanceof String) {
            push(((String)(obj)), buf);
        } else if (obj instanceof JData) {
            buf.add(((JData)(obj)).serializeJData());
        } else if (obj instanceof List<?>) {
            List<Object> lobj = (List<Object>)obj;

            for (int i = 0; i < lobj.size(); i++) {
                if (lobj.get(i) == null) {
                    push((int)0, buf);
                } else {
                    push(lobj.get(i), buf);
                }
            }

            push(lobj.size(), buf);
        } else {
            LogUtil.e(TAG, "------Exception----push-------");
            throw new RuntimeException("xxx");
        }
    }

    /**
     * Returns -1 when fewer than 4 bytes remain, so a stored value of -1 looks the same as a short
     * read. Bytes 00 00 01 02 read as 258.
     */
    int popInt32(DataBuffer buf) {
        if (buf.getLen() < 4)
            return -1;
        byte[] dd = new byte[4];
        buf.getRData(dd);
        return (dd[3] & 0xFF) |
                ((dd[2] & 0xFF) << 8) |
                ((dd[1] & 0xFF) << 16) |
                ((dd[0] & 0xFF) << 24);
    }

    /**
     * Returns -1 when the buffer is empty, which looks the same as a stored 0xFF byte.
     */
    byte popByte(DataBuffer buf) {
        if (buf.getLen() < 1)
            return -1;
        byte[] dd = new byte[1];
        buf.getRData(dd);
        return dd[0];
    }

    /**
     * A zero length, or a length larger than the bytes left, gives null. An empty string written
     * by push therefore reads back as null.
     */
    byte[] popStream (DataBuffer buf) {
        int size = popInt32(buf);
        byte[] data = null;
        if (size != 0 && size <= buf.getLen()) {
            data = new byte[size];
        } else {
            return null;
        }
        buf.getRData(data);
        return data;
    }

    /**
     * Decodes with the platform default charset and returns null when popStream gives nothing.
     */
    String popString (DataBuffer buf) {
        byte[] byDat = popStream(buf);
        if (byDat == null) {
            return null;
        }
        return new String(byDat);
    }
}
