/*
 * Integer codes for the packet type byte. JClient.onImResponse compares them with the decoded
 * type. The commented ranges mark 0 as invalid, 1–99 for server packets, 100–149 as reserved and
 * 150–250 for client packets.
 */
package braderix.im;

public class JDataType {

    /// 0 定义为无效，预留
    static public final int DATATYPE_NONE = 0;

    /// [1,99] 定义为服务器包类型
    static public final int DATATYPE_PRESENCE = 1;              ///< presence
    static public final int DATATYPE_MESSAGE = 2;               ///< 消息
    static public final int DATATYPE_ROSTERITEM = 3;            ///< 联系人
    static public final int DATATYPE_ROSTER = 4;                ///< 联系人列表
    static public final int DATATYPE_IQ = 5;                    ///< 索取信息包
    static public final int DATATYPE_PING = 6;                  ///< 心跳包
    static public final int DATATYPE_ERROR = 7;                 ///< 错误信息

    /// [100, 149] 定义为SERVER包类型，预留
    static public final int DATATYPE_SERVER_MIN = 100;
    static public final int DATATYPE_SERVER_MAX = 149;

    /// [150,250] 定义为客户端包类型
    static public final int DATATYPE_CLIENT_MIN = 150;
    /**
     * Subscribe, contact info and contact list use 8, 9 and 10. Because the decoded type is a
     * signed byte, only codes up to 127 can match in the switch; codes such as 150 would arrive as
     * negative values.
     */
    static public final int DATATYPE_SUBSCRIBE = 8;                   ///< 消息邀请
    static public final int DATATYPE_CONTACTINFO = 9;					///< 联系人信息
    static public final int DATATYPE_CONTACTINFOLIST = 10;				///< 联系人信息列表
    static public final int DATATYPE_CLIENT_MAX = 250;


}
