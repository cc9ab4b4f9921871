/*
 * Static helpers that append fixed-width integers, booleans and length-prefixed byte arrays or
 * strings to a DataBuffer and read them back, using byte conversion inherited from ByteConvert.
 * Getters check the length DataBuffer reports before reading and return -1, false or null when too
 * few bytes remain. A length-prefixed field must be read with the getter whose width matches the
 * one that wrote its prefix.
 */
package braderix.proto;

import braderix.pack.DataBuffer;

public final class PackTool extends ByteConvert{
		
	/**
	 * Writes a 32-bit count, then each value cast to short, which keeps only the low 16 bits:
	 * 70000 is stored as 4464.
	 */
	public static void pushUINT16Array(DataBuffer buf, int[] uids){
		
		pushInt32(buf, uids.length);
		for (int i = 0; i < uids.length; i++) {
			pushInt16(buf, (short) uids[i]);
		}
	}
	
	
	/**
	 * Rejects a count that is not positive or that needs more than two bytes per value. With 10
	 * bytes left, 5 values are read but 6 gives null. An empty array also reads back as null.
	 */
	public static int[] getUINT16Array(DataBuffer buf){
		int len = getInt32(buf);
		int[] ret = null;
		if (len <= 0 || len > buf.getLen() / 2) {
			return null;
		}
		ret = new int[len];
		for (int i = 0; i < len; i++) {
			ret[i] = getUint16(buf);
		}
		return ret;
	}
	
	public static void pushInt32(DataBuffer buf, int value) {
		byte[] newarr = intToBytes(value);

		buf.pushData(newarr);

	}
	
	public static int getInt32(DataBuffer buf) {
		int len = 4;
		if (buf.getLen() < len) {
			return -1;
		}

		byte[] bys = new byte[len];
		buf.getData(bys);

		return bytesToInt(bys);
	}
	
	public static void pushInt16(DataBuffer buf, short value) {
		byte[] newarr = shortToBytes(value);

		buf.pushData(newarr);

	}
	
	
	/**
	 * getInt16, getUint16 and getInt8 share this -1 fallback for a short buffer.
	 */
	public static short getInt16(DataBuffer buf) {
		int len = 2;
		if (buf.getLen() < len) {
			return -1;
		}

		byte[] bys = new byte[len];
		buf.getData(bys);

		return bytesToShort(bys);
	}
	
	
	public static int getUint16(DataBuffer buf) {
		int len = 2;
		if (buf.getLen() < len) {
			return -1;
		}

		byte[] bys = new byte[len];
		buf.getData(bys);

		return bytesToUshort(bys);
	}
	
	
	public static void pushInt8(DataBuffer buf, byte value) {

		byte[] newarr = new byte[] { value };

		buf.pushData(newarr);

	}
	public static void pushBool(DataBuffer buf, boolean value) {

		if (value)
			pushInt8(buf, (byte) 1);

		else
			pushInt8(buf, (byte) 0);
	}
	
	public static byte getInt8(DataBuffer buf) {
		int len = 1;
		if (buf.getLen() < len) {
			return -1;
		}

		byte[] bys = new byte[len];
		buf.getData(bys);

		return bys[0];
	}
	
	/**
	 * An empty buffer gives false; any nonzero byte, not only 1, reads as true.
	 */
	public static boolean getBool(DataBuffer buf) {
		boolean ret = false;
		int len = 1;
		if (buf.getLen() < len) {
			return ret;
		}

		byte[] bys = new byte[len];
		buf.getData(bys);

		return (bys[0] != 0);
	}
	
	public static void pushData16(DataBuffer buf, byte[] value, int offset,
			int len) {

		// The length is written as 16 bits and read back unsigned by getDataStream16, so it must
		// not exceed 65535.
		pushInt16(buf, (short) len);

		if (len != 0) {
			buf.pushData(value, offset, len);
		}

	}
	
	public static void pushData16(DataBuffer buf, byte[] value) {
		pushData16(buf, value, 0, value.length);
	}
	
	/**
	 * Uses the platform default charset, as getDataString16 does. A null string writes only a zero
	 * length, and getDataStream16 rejects zero, so both null and a zero-length string read back as
	 * null.
	 */
	public static void pushString16(DataBuffer buf, String string){
		if(string == null){
			pushData16(buf, null, 0, 0);
		}
		else{
			pushData16(buf, string.getBytes(), 0, string.getBytes().length);
		}
	};
	
	
	
	public static void pushData32(DataBuffer buf, byte[] value) {

		if (value == null) {
			pushInt32(buf, 0);
			return;
		}

		pushData32(buf, value, 0, value.length);

	}
	
	public static void pushData32(DataBuffer buf, byte[] value, int offset, int len) {

		pushInt32(buf, len);

		if (len != 0) {
			buf.pushData(value, offset, len);
		}
	}
	
	/**
	 * Yields null for a zero length, for getUint16's -1 on a short buffer, or for a length above
	 * the bytes left.
	 */
	public static byte[] getDataStream16(DataBuffer buf){
		int len =  getUint16(buf);
		byte[] ret = null;
		
		if (len > buf.getLen() || len <= 0) {
			return ret;
		}
		
		ret = new byte[len];
		buf.getData(ret);
		
		return ret;	
	}
	
	public static String getDataString16(DataBuffer buf){
		byte[] temp = getDataStream16(buf);
		if(temp==null)return null;
		
		return new String(temp,0,temp.length);
	}
	public static String getDataString32(DataBuffer buf){		
		int len = getInt32(buf);
		int len2 = buf.getLen();
		if (len > len2 || len <= 0){
			return null;
		}		
		byte[] ret = new byte[len];
		buf.getData(ret);
		
		return new String(ret,0,ret.length);
	}
	
	public static byte[] getDataStream32(DataBuffer buf){
		int len =  getInt32(buf);
        int dataLen = buf.getLen();
        byte[] ret = null;
        if (len > dataLen || len <= 0){
          return null;
        }	
        
        ret = new byte[len];
        buf.getData(ret);
        
        return ret;
 }
	
}
