/*
 * The callback contract of the native session layer: connection and validity events, status and
 * close notifications that use the codes below, and user, channel and mode changes. ChannelProcess
 * implements every method and forwards most of them to its listener queues.
 */
package braderix.pack;

//状态异常断开
public interface ISessionEvent {
	void onConnected();									//连接成功
	void onValid();										//用户已经进入
	void onRefreshMicList();
	void onPosChange(int mode);

	//异常原因
	static public final int JOIN1 = 0;
	static public final int JOIN2 = 1;
	static public final int CONNECTED = 2;
	static public final int NETBROKEN = 3;				//网络断开
	static public final int CLOSING = 4;				//登陆服务器中断
	static public final int INVALID = 5;				//该频道并没有人在语音，可另行连接频道试试
	static public final int KICKOFF = 6;				//斥退会员
	static public final int JOIN_KICKOFF = 7;
	static public final int RECONNECTING = 8;
	static public final int TOOMANYUSR = 9;				//频道人数超过限制
	static public final int PASSWDERROR = 10;			//密码错误，不能进入该频道
	static public final int NOTMEMBER = 11;				//用户并非频道成员
	static public final int NOTENOUGHJIFEN = 12;		//积分不足
	static public final int NOTEXIST = 13;				//频道已关闭
	static public final int ERR_RETYR = 14;				//多次尝试连接失败
	static public final int RECONNECTED = 15;

	/**
	 * ChannelProcess ignores JOIN1, JOIN2, RECONNECTING, NOTENOUGHJIFEN and RECONNECTED, closes
	 * the session on the other listed codes, and throws for CONNECTED, KICKOFF and any value
	 * outside 0 to 15.
	 */
	void onStatus(int status);
	/**
	 * In ChannelProcess, reason reaches listeners as the JOIN_CHANNEL_FAILED payload next to the
	 * status codes.
	 */
	void onClose(int reason,int err);					// 是否捕获error
	void onReEnterSucc();								// 重新进入通道

	
	//频道用户
	void onChannelsOrderChanged();
	void onUserAdded(int user,int channel);            		//新用户进来
	void onUserRemoved(int user,int channel);         		//用户离开频道，直接断线
	void onUserMoved(int user, int from, int to);  	  		//用户移动到另一个频道
	/**
	 * ChannelProcess adds users to its roster cache only here; its other user callbacks act only
	 * on users already cached.
	 */
	void onUserChanged(int user,int channel);         		//用户信息改变(在自己接入频道后，所有用户信息也会陆续发过来)

	//频道
	void onChannelAdded(int channel,int parent,int index);
	void onChannelRemoved(int channel,int parent);
	void onChannelChanged(int channel,int parent);

	//频道模式改变
	void onStyleChanged(int style);
	void onMicControlled(int mode, boolean bEnable);    //开启关闭抢麦模式

	void onUserAndChannelChanged();
}
