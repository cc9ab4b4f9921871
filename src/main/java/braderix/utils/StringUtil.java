package braderix.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

	/**
	 * Length in single-byte units: an ASCII char counts 1, any other char (Chinese, full-width
	 * ...) counts 2, so "ab中文" is 6. Null counts 0.
	 */
	public static int getASCLength(String s) {
		if (s == null)
			return 0;
		int len = 0;
		for (int i = 0; i < s.length(); i++) {
			len += getASCLength(s.charAt(i));
		}
		return len;
	}

	/**
	 * The longest start of s whose getASCLength is at most maxLength; a double-byte char that
	 * would only half fit is left out, so ("ab中文", 3) gives "ab". Null stays null.
	 */
	public static String subASCString(String s, int maxLength) {
		if (s == null)
			return null;
		int len = 0;
		for (int i = 0; i < s.length(); i++) {
			len += getASCLength(s.charAt(i));
			if (len > maxLength) {
				return s.substring(0, i);
			}
		}
		return s;
	}

	private static int getASCLength(char c) {
		return c < 0x80 ? 1 : 2;
	}

	/**
	 * Spaces are ' ' and the full-width space U+3000. Null stays null.
	 */
	public static String wipeOffPrefixSpaces(String s) {
		if (s == null)
			return null;
		int start = 0;
		while (start < s.length() && isSpace(s.charAt(start))) {
			start++;
		}
		return s.substring(start);
	}

	public static String wipeOffSuffixSpaces(String s) {
		if (s == null)
			return null;
		int end = s.length();
		while (end > 0 && isSpace(s.charAt(end - 1))) {
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * Removes every space, also inside: "Galaxy S II" gives "GalaxySII".
	 */
	public static String wipeOffSpaces(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!isSpace(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\u3000';
	}

	/**
	 * MD5 as 32 lower-case hex digits.
	 */
	public static String getMd5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the stream to its end; null when reading fails. The stream is not closed.
	 */
	public static byte[] inputStreamToByte(InputStream is) {
		if (is == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return baos.toByteArray();
	}
}
