/*
 * Link status codes and the one callback, onLinkStatus, that reports them along with an untyped
 * extra object. The values 0 to 29 are each used exactly once.
 */
package braderix.proto;

public interface ILinkEvent {
	
	/**
	 * 创建连接的各个阶段
	 */
	static final int LINK_INIT = 0;
	static final int LINK_LBS = 1;
	static final int EXCHANGE_PASSWORD = 2;
	static final int LBS_ERROR = 3;
	static final int LINK_AUTH = 4;

	static final int LOGIN_SUCCESS = 5;
	static final int PASSWD_ERROR = 6;
	/**
	 * TIMEOUT is 9, above SERVER_ERROR and NET_BROKEN, which are declared after it, so declaration
	 * order is not numeric order.
	 */
	static final int TIMEOUT = 9;
	static final int SERVER_ERROR = 7;
	static final int NET_BROKEN = 8;
	static final int LINK_GETMAIL = 14;

	/** 被踢下线 */
	static final int KICKOFF = 10;
	static final int LOGOUT = 11;
	
	/** 协议兼容策略 */
	static final int UNKNOWN = 12;
	static final int PROTOCOL_OLD = 13; /* 协议版本过老，服务器不能识别 */
	static final int NON_EMAIL = 15;

	static final int LBS_SHUTDOWN = 16;
	static final int RELOGIN_SUCCESS = 17;
	
	static final int SERVER_REDIRECT = 18;	/**< 转向到另外一台服务器连接 */
	static final int USER_NONEXIST = 19;	/**< 用户不存在 */
	static final int LBS_ERROR_DNS = 20;	/**< 域名解析出错 */
	static final int LINK_KEY_ERROR = 21;
	static final int LBS_NET_ERROR = 22;
	static final int LINK_NET_ERROR = 23;
	static final int LOGIN_TIMEOUT = 24;	
	static final int CLIENT_OLD = 25;	
	static final int BLACK_ACCOUNT = 26;	
	static final int BLACK_MACHINE = 27;	
	static final int LINK_OVERTIME = 28;
    /**
     * LOCK_OVERTIME shares the value 29 with IVgEvent.VG_CLOSED, so a number alone does not tell
     * which interface it came from.
     */
    static final int LOCK_OVERTIME = 29;
	

	public void onLinkStatus(int status,Object obj);
	
	
}
