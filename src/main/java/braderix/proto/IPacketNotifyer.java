package braderix.proto;

/**
 * 丢失包事件
 */
public interface IPacketNotifyer {
	
	/**
	 * @param uid 用户的id
	 */
	public void onPacketLoss(int uid,int istrueloss);
	
}
