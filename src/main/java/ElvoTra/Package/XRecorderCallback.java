/*
 * Receives each captured PCM frame on XRecorder's recording thread.
 */
package ElvoTra.Package;

public interface XRecorderCallback {

	public void recorder(byte[] pcmBuf);
}
