/*
 * Receives each message id and payload that MessageProc's worker thread delivers.
 */
package braderix.pack;

public interface MsgCallback {
	void onMessage(int msgId, byte[] data);
}
