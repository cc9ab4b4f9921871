/*
 * Holds text transforms. encryptActStat Base64-encodes the input and chains each byte with the one
 * before it, behind a random leading key byte. xorEncrypt XORs each character with a repeating key
 * and writes each result as three decimal digits, and xorDecrypt reads those digit groups back
 * with the same key cycle.
 */
package braderix.encrypt;

import java.util.Random;

import braderix.utils.Base64Util;

public class RCEncrypt {

	// Base64-encodes the input, then shifts each byte by the previous one,
	// starting from a random uppercase letter stored as the first byte.
	public static String encryptActStat(String sPrime) {
		// The key is a code from 65 to 90, an uppercase letter, so the same input gives different
		// output on each call.
		int random = (new Random()).nextInt(26) + 65;
		byte bKey = (byte) random;
		sPrime = Base64Util.encode(sPrime);

		byte[] bTaget = new byte[] { bKey };

		String temp = sPrime;
		byte[] n = temp.getBytes();

		for (int i = 0; i < n.length; i++) {
			// Example: byte 97 with key 65 gives (65+33)%96+32 = 34. For Base64 bytes and these
			// keys, results fall between 32 and 127.
			byte b = (byte) ((((n[i] - 32 + bKey - 32) % 96) + 32));
			bKey = n[i];
			bTaget = addByteArray(bTaget, b);
		}
		return new String(bTaget);
	}

	/**
	 * Builds a new array one longer than src, with b at the end; src itself is not changed.
	 */
	private static byte[] addByteArray(byte[] src, byte b) {
		byte[] result = new byte[src.length + 1];
		for (int i = 0; i < src.length; i++) {
			result[i] = src[i];
		}
		result[result.length - 1] = b;
		return result;
	}

	private static final String XOR_KEY = "rcyuan";

	// Each character is XORed with the key and written as a 3-digit number.
	public static String xorEncrypt(String s) {
		String res = "";
		int sn[];
		sn = new int[s.length()];
		int k = 0, t = 0;
		String temsn = "";
		while (k < s.length()) {
			// The key index wraps after its six characters, so key characters repeat every six
			// input characters.
			if (t == XOR_KEY.length())
				t = 0;
			sn[k] = s.charAt(k) ^ XOR_KEY.charAt(t);

			k++;
			t++;
		}
		for (int i = 0; i < s.length(); i++) {
			// Pads to three digits: 7 becomes "007" and 42 becomes "042".
			if (sn[i] < 10)
				temsn = "00" + sn[i];
			else if (sn[i] < 100)
				temsn = "0" + sn[i];
			res += temsn;
		}
		return res;
	}

	public static String xorDecrypt(String s) {
		String res = "";
		char sn[];
		sn = new char[s.length() / 3];
		int k = 0;
		int t = 0;
		while (k < s.length() / 3) {
			if (t == XOR_KEY.length()) {
				t = 0;
			}
			// Each three-digit group is parsed as one code. Characters past the last full group
			// are ignored.
			int n = Integer.parseInt(s.substring(k * 3, k * 3 + 3));

			sn[k] = (char) ((char) ((char) n) ^ XOR_KEY.charAt(t));

			k++;
			t++;
		}
		for (int i = 0; i < s.length() / 3; i++)
			res += sn[i];
		return res;
	}
}
