/*
 * Static helpers that build the small XML payloads the IM layer sends: broadcast profile data,
 * channel invites, message subjects, replies and friend-request details. Free-text fields such as
 * nicks, signs, server names and extras are Base64 encoded through Base64Util before they go into
 * the templates. Most builders write an empty element for a null field, but the broadcast builder
 * leaves several absent fields out. The class also maps app show types to IM show types and builds
 * the client version tag.
 */
package braderix.im;

import braderix.pack.ui.RcApplication;
import braderix.utils.Base64Util;

public class IMUtility {


    static public final int eNormalChat         = 0;     // 普通文字信息
    static public final int eInvitetoServer     = 0x01;  // 发送邀请到频道的信息
    static public final int eNudge		        = 0x02;  // 震动窗口抖动信息
    static public final int eDisableInviteToServer = 0x03;  // 禁止发送邀请到频道的信息
    static public final int eRejectToServer		= 0x04;	 // 拒绝发送邀请到频道的信息

    /**
     * The tag is the fixed "RC-Android-" prefix followed by the app's version code.
     */
    static public String IMVersionNow() {
        return "RC-Android-" + RcApplication.getContext().getVersionCode();
    }

    /**
     * Mapping: 1→0, 2→3, 3→1, 4→4. Any other input, including 0 or 5, falls through to 0, so it
     * gives the same result as input 1.
     */
    public static int RCShowType2IM(int showType) {

        int imShowType=0;
        switch (showType){
            case 1:
                imShowType=0;
                break;
            case 2:
                imShowType=3;
                break;
            case 3:
                imShowType=1;
                break;
            case 4:
                imShowType=4;
                break;
        }
        return imShowType;
    }


    /**
     * Wraps one item in a result element that carries the mask and the current time. Nick and sign
     * are written together when either is set, so a null one becomes an empty tag. Server info
     * needs a nonzero sid and a server name. Version is always written, and a null version appears
     * as the text null. md5 is written raw, while effect info is Base64 encoded. _serverInfo is
     * read without a null check, so it must be set.
     */
    public static String fillBroadcastXml(xim.BroadCastParam broadCastParam, int mask) {
        String strItem = new String();
        String tpl_nick = "<nick>%s</nick>";
        String tpl_sign = "<sign>%s</sign>";
        if (broadCastParam._nick != null || broadCastParam._sign != null) {
            String encodeNick = "";
            String encodeSign = "";
            if(broadCastParam._nick !=null)
                encodeNick = Base64Util.encode(broadCastParam._nick);
            if(broadCastParam._sign != null)
                encodeSign= Base64Util.encode(broadCastParam._sign);
            strItem += (String.format(tpl_nick, encodeNick) + String.format(tpl_sign , encodeSign));
        }

        if(broadCastParam._serverInfo._sid != 0 && broadCastParam._serverInfo._servername != null)
        {
            String encodeServerName = Base64Util.encode(broadCastParam._serverInfo._servername);
            strItem += String.format("<sid>%d</sid><servername>%s</servername>",
                    broadCastParam._serverInfo._sid,encodeServerName);
        }
        strItem += String.format("<version>%s</version>",broadCastParam._version);
        if(broadCastParam._imageMd5 != null)
            strItem += String.format("<md5>%s</md5>",broadCastParam._imageMd5);
        if(broadCastParam._effectInfo != null)
        {
            String encodeEffectInfo = Base64Util.encode(broadCastParam._effectInfo);
            strItem += String.format("<effectInfo>%s</effectInfo>",encodeEffectInfo);
        }

        String result = "<result mask=\"%d\" time=\"%d\"><item>%s</item></result>";
        // The time is in whole seconds, not milliseconds: 12345 ms becomes 12.
        long now = System.currentTimeMillis()/1000;
        result = String.format(result,mask,now,strItem);
        return result;
    }

    /**
     * Channel invite item with no result wrapper. sid is written as a decimal, server name and
     * extra are Base64 encoded, and a null becomes an empty element.
     */
    public static String fillInviteToServerXml(int sid, String servername, String extra) {
        String pattern = "<item><sid>%d</sid><servername>%s</servername><extra>%s</extra></item>";

        String encodeservername = "";
        if(servername != null)
            encodeservername = Base64Util.encode(servername);
        String encodeextra = "";
        if(extra != null)
            encodeextra = Base64Util.encode(extra);
        pattern = String.format(pattern,sid,encodeservername,encodeextra);
        return pattern;
    }

    /**
     * Message subject: height and facename are fixed at 0, nick and invite info are Base64 encoded
     * and empty when null, and the long effects value is written in decimal.
     */
    public static String fillMsgSubjuectXml(int mask, long effects, int color, String nick, String inviteInfo, int type, int msgid) {
        String pattern = "<result><item><mask>%d</mask><effects>%d</effects><height>0</height>"
                         + "<color>%d</color><facename>0</facename><nick>%s</nick>"
                         +"<type>%d</type><inviteinfo>%s</inviteinfo><id>%d</id></item></result>";

        String encodeNick = "";
        if(nick != null)
            encodeNick = Base64Util.encode(nick);
        String encodeInviteInfo = "";
        if(inviteInfo != null)
            encodeInviteInfo = Base64Util.encode(inviteInfo);
        pattern = String.format(pattern,mask,effects,color,encodeNick,type,encodeInviteInfo,msgid);

        return pattern;
    }

    //利用返回的mid,作为回复消息的subject
    public static String fillReplyMsgSubjectXml(int msgid) {
        // Carries only the message id, wrapped in result/item like the other subjects.
        String pattern = "<result><item><id>%d</id></item></result>";

        pattern = String.format(pattern,msgid);

        return pattern;
    }


    /**
     * Friend-request detail: self nick, extra and target nick are Base64 encoded. Both accounts
     * are written as given, so a null account appears as the text null.
     */
    public static String fillSubscribeXml(String strAccount,String selfNick, String extra, int type, String userToNick, String userToAccount) {
        String pattern = "<result><item><nick>%s</nick><extra>%s</extra><type>%d</type>"
                         + "<account>%s</account><nickto>%s</nickto><accountto>%s</accountto></item></result>";

        String encodeSelfNick = "";
        if(selfNick!=null)
        {
            byte[] bytes = selfNick.getBytes();
            android.util.Base64.encodeToString(bytes,android.util.Base64.DEFAULT);
            // Line breaks are stripped from the encoded self nick only; the other encoded fields
            // keep whatever Base64Util returns.
            encodeSelfNick =  Base64Util.encode(selfNick).replace("\n", "");
        }
        String encodeExtra = "";
        if(extra != null)
            encodeExtra = Base64Util.encode(extra);
        String encodeUserToNick = "";
        if(userToNick != null)
            encodeUserToNick = Base64Util.encode(userToNick);

        pattern = String.format(pattern,encodeSelfNick,encodeExtra,type,strAccount,encodeUserToNick,
                userToAccount);
        return pattern;
    }
}
