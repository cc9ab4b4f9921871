/*
 * Extends a contact with the fields of a recent-chat entry: the latest message's id, text and
 * types, its time, and an unread count. setBase copies a contact's profile into this entry, and
 * getDisplayName puts the entry's own name ahead of the contact's naming rules.
 */
package braderix.pack.model;

import android.text.TextUtils;

/**
 * 最近聊天联系人表
 * 
 */
public class RecentFrd extends Roster {

    private static final long serialVersionUID = 1L;

    private long msg_id;

    private String recentName; // 别名|呢称

    private long timestamp; // 最近联系人时间

    private String text; // 消息显示

    private int msgType;

    private int contentType;

    private int unreadCount; // 未读数量

    public long getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(long msg_id) {
        this.msg_id = msg_id;
    }

    public String getRecentName() {
        return recentName;
    }

    public void setRecentName(String recentName) {
        this.recentName = recentName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * Copies the profile and group fields one by one, so the group name list is shared with the
     * source rather than copied. curVgId, curVgName, rcVersion and the recent-chat fields are not
     * touched, and a null roster leaves this entry unchanged.
     */
    public void setBase(Roster roster) {
        if (roster != null) {
            setUid(roster.getUid());
            setAccount(roster.getAccount());
            setNick(roster.getNick());
            setRemark(roster.getRemark());
            setSign(roster.getSign());
            setJifen(roster.getJifen());
            setStatus(roster.getStatus());
            setGroupNames(roster.getGroupNames());
            setType(roster.getType());
            setSex(roster.getSex());
            setArea(roster.getArea());
            setBirthday(roster.getBirthday());
            setIntroduce(roster.getIntroduce());
            setNewPortraitMD5(roster.getNewPortraitMD5());
        }
    }

    @Override
    public String getDisplayName() {
        // A null or empty recentName falls through to Roster's order of remark, nick, then
        // shortened account.
        if (!TextUtils.isEmpty(recentName))
            return recentName;
        return super.getDisplayName();
    }

    @Override
    public String toString() {
        // Puts the full contact description first and then appends the recent-chat fields.
        return super.toString() + ",RecentFrd [msg_id=" + msg_id + ", recentName=" + recentName + ", text=" + text
                + ", msgType=" + msgType + ", contentType=" + contentType + ", unreadCount=" + unreadCount
                + ", timestamp=" + timestamp + "]";
    }

}
