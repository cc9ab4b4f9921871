package braderix.proto;

/**
 * Conversions between numbers, chars and bytes. Numbers and chars are laid out little-endian
 * (low byte first), the order DataBuffer.getValue reads packet values in: intToBytes(1) gives
 * 01 00 00 00, and the char 'A' becomes 41 00.
 */
public class ByteConvert {

	/**
	 * A copy of the string, or null for null.
	 */
	public static String copyString(String s) {
		if (s == null)
			return null;
		return new String(s);
	}

	/**
	 * Two bytes per char, so "Ab" gives 41 00 62 00. Null gives null.
	 */
	public static byte[] charArray2ByteArray(char[] c) {
		if (c == null)
			return null;
		byte[] b = new byte[c.length * 2];
		for (int i = 0; i < c.length; i++) {
			b[i * 2] = (byte) (c[i] & 0xFF);
			b[i * 2 + 1] = (byte) ((c[i] >> 8) & 0xFF);
		}
		return b;
	}

	/**
	 * The inverse of charArray2ByteArray. A trailing odd byte is dropped; null gives null.
	 */
	public static char[] byteArray2CharArray(byte[] b) {
		if (b == null)
			return null;
		char[] c = new char[b.length / 2];
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) ((b[i * 2] & 0xFF) | (b[i * 2 + 1] & 0xFF) << 8);
		}
		return c;
	}

	public static byte[] intToBytes(int v) {
		byte[] b = new byte[4];
		b[0] = (byte) (v & 0xFF);
		b[1] = (byte) ((v >> 8) & 0xFF);
		b[2] = (byte) ((v >> 16) & 0xFF);
		b[3] = (byte) ((v >> 24) & 0xFF);
		return b;
	}

	public static int bytesToInt(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	public static byte[] shortToBytes(short v) {
		byte[] b = new byte[2];
		b[0] = (byte) (v & 0xFF);
		b[1] = (byte) ((v >> 8) & 0xFF);
		return b;
	}

	public static short bytesToShort(byte[] b) {
		return (short) ((b[0] & 0xFF) | (b[1] & 0xFF) << 8);
	}

	/**
	 * Unsigned: FF FF gives 65535, where bytesToShort gives -1.
	 */
	public static int bytesToUshort(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
	}
}
