/*
 * Integer result codes grouped by hundreds: 2xx success, 300 retry, 4xx client errors, 5xx server
 * errors, 6xx parameter and session errors, 7xx forum errors, 8xx short-message errors and 9xx
 * roster errors. There are also three 66x operation codes and a separate set of small auth codes
 * from 0 to 20. Within a group, declaration order does not always follow the numbers. Many codes
 * have only their name to identify them.
 */
package braderix.proto;

/**
 * Every value declared here is distinct, so a code maps back to at most one name. The class holds
 * nothing but these constants.
 */
public class ResCode {
	/** 成功类响应码 */
	public static final int	RES_SUCCESS		= 200;   /* 请求成功 */
	/**
	 * RES_SUCCESS is the plain success code; 202 and 204 also report a request that went through.
	 * 206 carries no description.
	 */
	public static final int	RES_ACCEPTED	= 202;   /* 请求已经接受 */
	public static final int	RES_NOCHANGED	= 204;   /* 未进行任何更改 */
	public static final int	RES_APPLY_AUTO_REJECT	= 206;

	/** 重定向类响应码 */
	public static final int	RES_ERETRY		= 300;   /* 请重试 */

	/** 客户端错误响应码 */
	public static final int	RES_EREQUEST	= 400;   /* 有错误 */
	/**
	 * 401 to 409 run consecutively except 402, which is not defined.
	 */
	public static final int	RES_EAUTH		= 401;   /* 未授权 */
	public static final int	RES_EPERM		= 403;   /* 禁止访问 */
	public static final int	RES_ENONEXIST	= 404;   /* 请求的URL未找到 */
	public static final int	RES_EACCESS		= 405;   /* 请求的操作不允许 */
	public static final int	RES_EQUOTA		= 406;   /* 超出磁盘限额restricted by quota */
	public static final int	RES_EVOLATILE	= 407;   /* 无法用易失表 */
	public static final int	RES_ETIMEOUT	= 408;   /* 服务超时 */
	public static final int	RES_ECONFLICT	= 409;   /* 请求目标正在被修改 */
	/**
	 * 415 to 418 have no description; only their names identify them.
	 */
	public static final int	RES_EDBERROR	= 415;
	public static final int	RES_EDBNVALID	= 416;
	public static final int	RES_ECONNURS	= 417;
	public static final int	RES_NODEMOVED	= 418;
	/**
	 * 414 is declared after 418, so the 4xx list is not in numeric order.
	 */
	public static final int	RES_EPARAM		= 414;
	/**
	 * 453 lies well above the other client errors, which otherwise stop at 418.
	 */
	public static final int	RES_EOVERTIMES	= 453; /**<超出次数 */

	/** 服务器错误响应类 */
	public static final int	RES_EUNKNOWN	= 500; /* 遇到未知错误 */
	/**
	 * 501 to 503, 508 and 509 are not defined.
	 */
	public static final int	RES_EBUSY		= 504; /* 服务器忙 */
	public static final int	RES_EPROT		= 505; /* 服务器内部协议错误 */
	public static final int	RES_EDATANOSYNC	= 506; /* 数据不同步 */
	public static final int	RES_ENOTENOUGH	= 507; /* 积分不足 */
	public static final int	RES_EBLACKACC	= 510; /** <帐号加黑名单 */
	public static final int	RES_EBLACKMAC	= 511; /** <机器码加黑名单 */
	/**
	 * 550 to 559 are all defined, but 555 appears after 559.
	 */
	public static final int	RES_ESERVICE	= 550;
	public static final int	RES_EDAEMON		= 551; /* deliver 守护程序未启动 */
	public static final int	RES_EUNUSABLE	= 552; /* 该服务应已停止, 不再使用(UNAVAIL) */
	public static final int	RES_ECONNMISS	= 553; /* 连接丢失，服务之间(UNREACH) */
	public static final int	RES_EBUFOVR		= 554; /* 缓冲区溢出, 返回请求进入队列 */
	public static final int	RES_ESENDREQ	= 556; /* 传送请求到后台服务器失败 */
	public static final int	RES_EHASHTYPE	= 557; /* 哈希类型失败 */
	public static final int	RES_ELOCATE		= 559; /* 无法定位到后台服务器 */
	public static final int	RES_ECONNECT	= 555; /* 无法连接到后台的进程 */
	public static final int	RES_EPACKET		= 558;
	/**
	 * 580 and 599 close the 5xx range with no description.
	 */
	public static final int	RES_LIMITUSER	= 580;
	public static final int	RES_ETRUNKCLI	= 599;
	/*
	 * 参数|PP|Parameter检查系列, PP错误码段专用于此
	 */
	public static final int	PP_ENETBROKEN	= 600;                 /* 网络中断 */
	/**
	 * 600 to 604 cover a broken network, a processing exception, and context timeout, allocation
	 * and server teardown, per the notes beside them.
	 */
	public static final int	PP_EPROCESSEXP	= 601;                 /*
																	 * 服务器在处理请求出现异常
																	 */
	public static final int	PP_ETIMEOUTCTX	= 602;                 /*
																	 * 当前环境超时
																	 */
	public static final int	PP_EAPPLYCTX	= 603;                 /*
																	 * 申请当前环境失败
																	 */
	public static final int	PP_ESRVDESTROY	= 604;                 /*
																	 * 服务器已经销毁
																	 */
	public static final int	PP_ESSOPENING		= 609;
	/**
	 * 605 to 608 are skipped before the session codes that start at 609.
	 */
	public static final int	PP_ESSNOTREADY		= 610;
	public static final int	PP_ESSCREATEVIEW	= 611;             /*
																	 * 应答失败，无会話
																	 */
	public static final int	PP_ESSSAYSELF		= 612;
	public static final int	PP_ESSCTXINDESTROY	= 613;             /*
																	 * 会話环境处于灭亡
																	 */
	public static final int	PP_ECTXINPASSIVE	= 614;
	public static final int	PP_ESSIDMISSMATCH	= 615;             /*
																	 * 會話id不匹配
																	 */
	public static final int	PP_EDUPSSID			= 616;             /*
																	 * 重复的會話id
																	 */
	public static final int	PP_ECREATESSID		= 617;             /*
																	 * 创建會話id失败
																	 */
	public static final int	PP_ESSNOTEXIST		= 618;
	/**
	 * 618 to 624 are declared here except 622, which appears later under the forum heading.
	 */
	public static final int	PP_ESSIMNOTTHERE	= 619;
	public static final int	PP_ESSIDUNKNOWN		= 620;
	public static final int	PP_EFORUMDISMISSED	= 621;
	public static final int	PP_ESSDISMISSED		= 623;
	public static final int	PP_ESSNOTOPEN		= 624;
	/**
	 * 625 to 629 are not defined; codes resume at 630.
	 */
	public static final int	PP_EBADUID			= 630;
	public static final int	PP_EUNKNOWNEXP		= 631;             /*
																	 * 未知异常
																	 */
	public static final int	PP_ENWPRES			= 632;
	public static final int	PP_ENWEXIST			= 633;
	public static final int	PP_ENWREVOKE		= 634;
	public static final int	PP_EWITHPARENT		= 635;
	public static final int	PP_ESSPARAM			= 636;             /*
																	 * 參数错误
																	 */
	public static final int	PP_ESUPEREXIT		= 637;             /*
																	 * 超级用户退出
																	 */
	public static final int	PP_ENOTIMPLEMENT	= 640;             /*
																	 * 功能未实现
																	 */
	/* 论坛相关 */
	public static final int	PP_ENOTMEMBER		= 622;             /*
																	 * 非公会成员
	 */
	public static final int	SS_ESNOTEXIST		= 701;             /**
	 * <論坛不存在
	 */
	public static final int	SS_EUNOTEXIST		= 702;             /**
																	 * <用户不存在
	 */
	public static final int	SS_EDELIVER			= 703;             /*
																	 * 投递错误
	 */
	public static final int	SS_ENOAUTH			= 704;             /*
																	 * 权限不足
	 */
	public static final int	SS_ETIMEOUT			= 705;             /*
																	 * 操作超时
	 */
	public static final int	SS_EINVALIDOBJ		= 706;             /*
																	 * 无效的操作
	 */
	public static final int	SS_ETOOMANYUSER		= 707;             /**
	 * < 達到登入的使用者上限
	 */
	public static final int	SS_EUNOTOPEN		= 708;             /**
																	 * <未打开
	 */
	public static final int	SS_EBANNED			= 761;             /**
	 * <被禁
	 */
	public static final int	SS_ENESTFORUM		= 763;
	/**
	 * 762 is not defined between SS_EBANNED and these two codes.
	 */
	public static final int	SS_EFOLDERNOTEXIST	= 764;             /*
																	 * 管理夹不存在
	 */
	public static final int	SS_EBANPENANCE		= 765;             /**
	 * <禁言惩罚,暂时不能发言
	 */
	public static final int	SS_EJOINTOOFAST		= 766;             /**
																	 * <加入过快
	 */
	public static final int	SS_ECHATTOOFAST		= 767;             /**
	 * <发言过于频繁
	 */
	/** 论坛(子频道)相关错误 */
	public static final int	SS_EPRIVATEFORUM	= 783;             /**
																 * <虚拟论坛
	 */
	public static final int	SS_EFOLDERNEMPTY	= 784;             /**
																 * <文件夹不为空
	 */
	public static final int	SS_EPROTECTEDFORUM	= 785;             /**
																 * <系统论坛,不能被删除
	 */
	public static final int	SS_EREJECTAUTO		= 786;             /**
																 * <自动拒绝
	 */
	public static final int	SS_EREJECTADMIN		= 787;             /**
																 * <管理员拒绝
	 */
	public static final int	SS_ETOGROUPLIMIT	= 788;             /**
	 * <用户所在群组数量达到上限
	 */
	/* 短消息 */
	public static final int	RES_SMS_ELIMIT			= 801;         // 限制登录
	/**
	 * 801 to 816 run without gaps, each with a short note beside it.
	 */
	public static final int	RES_SMS_ETOOLONG		= 802;         // 消息太长
	public static final int	RES_SMS_EBANNED			= 803;         // 被禁止发送
	public static final int	RES_SMS_EINACTIVE		= 804;         // 对方不在线
	public static final int	RES_SMS_EINACTIVE_SELF	= 805;         // 你不在线
	public static final int	RES_SMS_ENETWORK		= 806;         // 网络问题
	public static final int	RES_SMS_EPEERPERMIT		= 807;         // 对方不接受陌生人的短信
	public static final int	RES_SMS_EFREQ			= 808;         // 离上一次说话时间太短
	public static final int	RES_SMS_EBANQF			= 809;         // 发送短信的地方被禁止
	public static final int	RES_SMS_ELIANTONG		= 810;         // 不能给联通的号码发送消息
	public static final int	RES_SMS_EORDER			= 811;         // 请选择有效的ISP
	public static final int	RES_SMS_ENOTSAME_NET	= 812;         // 你们的移动不是同一个运营商
	public static final int	RES_SMS_ENOENOUGH_PAOBI	= 813;         // 泡币不足
	public static final int	RES_SMS_EBADWORD		= 814;         // 你的名字有敏感词汇，请换个名字
	public static final int	RES_SMS_EPARAMETER		= 815;         // 参数错误
	public static final int	RES_SMS_EOTHER_ERROR	= 816;         // 其他错误

	// ROSTER相关错误码
	public static final int	ROSTER_NOTREADY		= 901;
	public static final int	ROSTER_ERRLOGIN		= 902;

	/**
	 * 660 to 662 fall inside the 6xx range but match no PP code; the highest PP code is 640.
	 */
	public static final int	OP_CREATEGINFO	= 660;
	public static final int	OP_JOINGROUP	= 661;
	public static final int	OP_OPENGLIST	= 662;


	/**
	 * Auth results use 0 for success, unlike the 200 success code above, so a caller must know
	 * which set a value belongs to before reading it.
	 */
	public static final int AUTH_TICKET_OK = 0;
	public static final int AUTH_LINK_OK = 1;
	public static final int AUTH_LINK_DESTROY = 2;
	/**
	 * Shares its description with AUTH_ENET_LINK_TIMO at 10; only the number tells them apart.
	 */
	public static final int AUTH_LINK_DESTROY_TIMEOUT = 3;	/**< 创建连接超时 */
	public static final int AUTH_EUIDPASS = 4;
	public static final int AUTH_EPROXYUIDPASS = 5;
	public static final int AUTH_ENET = 6;
	public static final int AUTH_EPROCESS = 7;
	public static final int AUTH_DESTROY = 8;
	public static final int AUTH_ENET_TICKET_TIMO = 9;
	public static final int AUTH_ENET_LINK_TIMO = 10;	/**< 创建连接超时 */
	public static final int AUTH_EPROXY_NET_TICKET_TIMO = 11;	/**< 代理时NET服务器连接超时 */
	public static final int AUTH_EPROXY_NET_LINK_TIMO = 12;	/**< 代理时,创建连接超时 */
	
	/**
	 * 13 and 15 to 19 are not defined in the auth set.
	 */
	public static final int AUTH_ETICKET = 14;
	public static final int AUTH_EMAKECOOKIE = 20;
}
