package braderix.proto;

import braderix.pack.model.IMMessage;

/**
 * Receives each new message as one IMMessage; there is no failure callback.
 */
public interface IVgIMManagerEvent {

	/**
	 * 消息有新消息到达
	 * @param msg 消息信息
	 */
	public void onVgMessageArrived(IMMessage msg);
	
}
