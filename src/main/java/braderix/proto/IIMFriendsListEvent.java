/*
 * Callback contract for friend-list listeners. It declares three IM connection-state codes, 1 to
 * 3, and a refresh code, 31.
 */
package braderix.proto;

import java.util.ArrayList;

import braderix.pack.model.Roster;

public interface IIMFriendsListEvent {

	public static final int IM_CONNECTTED      = 1;	//IM连接成功
	public static final int IM_CONNECTTING    = 2;	//IM正在连接
	public static final int IM_DISCONNECTTED   = 3;	//IM断开
	
	
	public static final int REFRESH_FRIENDS_LIST = 31;
		
	/**
	 * The manager argument has this interface's own type.
	 */
	public void onFriendStatus(int iType,ArrayList<Roster> list,int index,IIMFriendsListEvent manager);
	
	public void onIMConnectStateChanged(int value);
	
	public void onUpdateFinished();
	
}
