/*
 * Declares action codes in two ranges, 0 to 9 and 50 to 54, along with the one callback through
 * which action results arrive. ChannelProcess implements it and reacts only to operate value 2.
 */
package braderix.pack;

//动作事件
public interface ISessionActionEvent {
	static public final int CREATE_SUBCHANNEL   =0 ;							//创建子频道
	static public final int DISSMISS_SUBCHANNEL =1;								//删除子频道
	static public final int CHANGE_FOLDER       =2;								//调整频道顺序
	static public final int UPDATE_SINFO        =3;								//更新频道属性
	static public final int UPDATE_MEMBERROLER  =4;								//更新频道成员
	static public final int CHANGE_STYLE        =5;								//模式切换
	/**
	 * ISessionEvent also declares KICKOFF as 6, so a class implementing both, as ChannelProcess
	 * does, must qualify the name because an unqualified reference is ambiguous.
	 */
	static public final int KICKOFF             =6;								//T人
	static public final int JOIN_SYNC           =7 ;
	static public final int SETKEYACTIVE        =8;								//设置需要激活密码是否成功
	static public final int CHANGE_SERVER       =9;		

    static public final int intADDFAVOR= 50;
    static public final int DELFAVOR = 51;
    static public final int ADDFOLDER = 52;
    static public final int DELFOLDER =53;
    static public final int SYNC = 54;//同步收藏夹
	
	
	/**
	 * ChannelProcess receives these as operate and res and compares res against ResCode values.
	 */
	void onResult(int tt,int rr);	
}
