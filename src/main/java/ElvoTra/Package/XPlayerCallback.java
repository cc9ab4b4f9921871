/*
 * Callback shape taking one PCM buffer and returning a boolean.
 */
package ElvoTra.Package;

public interface XPlayerCallback {
	public boolean player(byte[] pcmBuf);
}
