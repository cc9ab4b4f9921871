package braderix.utils;

import android.util.Base64;

public class Base64Util {

	/**
	 * Base64 of the string's bytes in the default charset, as android.util.Base64.DEFAULT writes
	 * it: lines of 76 chars, each ending in "\n" (so a short input gives one line with a trailing
	 * newline). Decode with android.util.Base64.decode(..., DEFAULT).
	 */
	public static String encode(String s) {
		return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
	}
}
