/*
 * Listener interface that ChannelManager fans events out to; it mirrors IChannelEvent except that
 * onUserAdded also carries the VgRoster held in the shared member list.
 */
package braderix.proto;

import braderix.pack.model.VgRoster;

public interface IChannelManagerEvent {
	public void onUserAndChannelChanged();
	/**
	 * The roster passed here is the one stored in RcApplication's member list, so changes to it
	 * are seen by every reader of that list.
	 */
	public void onUserAdded(int userid,int channelid,VgRoster vgRoster);
	public void onUserRemoved(int userid,int channelid);
	public void onUserMoved(int userid,int fromcid,int cid);
	public void onUserChanged(int userid,int channelid);
	public void onChannelAdded(int channelid,int cidAfter,int childcount);
	public void onChannelRemoved(int channelid,int cidAfter);
	public void onChannelChanged(int channelid,int cidAfter);
	public void onStyleChanged(int style);
	public void onMicControlled(int channelid,boolean mbePlaying);
	public void onChannelsOrderChanged();
}
