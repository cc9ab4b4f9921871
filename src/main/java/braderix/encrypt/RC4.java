package braderix.encrypt;

/**
 * RC4 stream cipher. One instance is one direction of a connection: the key stream goes on from
 * one doRc4 call to the next, so the data must pass through in the order it is sent or received.
 * Encrypting and decrypting are the same operation.
 */
public class RC4 {

	private byte[] mState = new byte[256];
	private int mX = 0;
	private int mY = 0;

	/**
	 * Restarts the key stream with the whole array as key.
	 */
	public void setKey(byte[] key) {
		for (int i = 0; i < 256; i++) {
			mState[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + (mState[i] & 0xFF) + (key[i % key.length] & 0xFF)) & 0xFF;
			byte t = mState[i];
			mState[i] = mState[j];
			mState[j] = t;
		}
		mX = 0;
		mY = 0;
	}

	public byte[] doRc4(byte[] data) {
		return doRc4(data, 0, data.length);
	}

	/**
	 * Returns a new array of len bytes: data[offset .. offset + len) run through the cipher. The
	 * input array is left as it is.
	 */
	public byte[] doRc4(byte[] data, int offset, int len) {
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++) {
			mX = (mX + 1) & 0xFF;
			mY = (mY + (mState[mX] & 0xFF)) & 0xFF;
			byte t = mState[mX];
			mState[mX] = mState[mY];
			mState[mY] = t;
			int k = mState[((mState[mX] & 0xFF) + (mState[mY] & 0xFF)) & 0xFF];
			out[i] = (byte) (data[offset + i] ^ k);
		}
		return out;
	}
}
