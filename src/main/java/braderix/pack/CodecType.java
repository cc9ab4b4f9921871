/*
 * Named int codec identifiers numbered 0 to 10 in sequence; the class holds only these constants
 * and is used for their values.
 */
package braderix.pack;

public class CodecType {
	static public final int ACT_G729 = 0;
	static public final int ACT_G723 = 1;
	static public final int ACT_SPEEX = 2;
	static public final int ACT_CELT = 3;
	static public final int ACT_LAME_MONO = 4;
	static public final int ACT_LAME_STEREO = 5;
	static public final int ACT_SPEEX_VBR = 6;
	static public final int ACT_CELT11_STEREO = 7;
	static public final int ACT_HEAAC = 8;
	static public final int ACT_HEAAC4K = 9;
	static public final int ACT_OPUS = 10;
}
