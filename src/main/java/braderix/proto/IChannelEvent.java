/*
 * Low-level channel callbacks for users and channels being added, removed, moved or changed, plus
 * style, microphone and ordering events; ChannelManager implements it.
 */
package braderix.proto;

public interface IChannelEvent {
	public void onUserAndChannelChanged();
	public void onUserAdded(int userid,int channelid);
	public void onUserRemoved(int userid,int channelid);
	public void onUserMoved(int uidFrom,int cidFrom,int cidTo);
	public void onUserChanged(int uid,int cid);
	public void onChannelAdded(int cid,int cidParent,int ord);
	public void onChannelRemoved(int cid,int cPrev);
	public void onChannelChanged(int cid,int cPrev);
	public void onStyleChanged(int style);
	public void onMicControlled(int uid,boolean set);
	public void onChannelsOrderChanged();
}
