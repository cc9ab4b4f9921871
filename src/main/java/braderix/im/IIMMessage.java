/*
 * Listener for message traffic. onMessage passes one of the three state constants below, and
 * onMessageError reports the IDs of messages that failed to send.
 */
package braderix.im;

import java.util.ArrayList;

import braderix.pack.model.IMMessage;

public interface IIMMessage {
    public static final int IM_MESSAGE_ARRIVED = 1;
    public static final int IM_MESSAGE_SENT = 2;
    public static final int IM_MESSAGE_SENT_ERROR = 3;

    /**
     * 收到消息时的回调
     * @param state IM_MESSAGE_ARRIVED或IM_MESSAGE_SENT或IM_MESSAGE_SENT_ERROR
     */
     void onMessage(int jid, IMMessage message, int state);

    /**发送失败
     * @param errorIDs 发送失败的ID ArrayList
     */
     void onMessageError(ArrayList<Integer> errorIDs);
}
