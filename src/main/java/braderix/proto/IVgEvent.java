/*
 * Voice-group status codes and their single callback, onVgStatus, which pairs a code with an
 * untyped object.
 */
package braderix.proto;

public interface IVgEvent {
	
	public static final int VG_CLOSED = 29;//语音组被解散
	public static final int JOIN_SESSION_SUCCESS = 30;//加入房间成功
	
	public static final int CHANGE_CHANNEL_SUCCESS = 35;
	
	public static final int QUEUEMODE_MEMBER_CHANGED = 36;	
	
	public static final int SPEAKING_MEMBER_CHANGED = 37;
	
	public static final int JOIN_CHANNEL_FAILED = 38; 
	

	public void onVgStatus(int status , Object obj);
	
}
