/*
 * Carries one notification as plain fields with a getter and setter each; the setters store any
 * value, so notificationType and read can hold numbers outside the codes documented on them.
 */
package braderix.pack.model;

/**
 * 通知，notification表中的一行
 * 
 */
public class Notification {

    private int uid;

    private int fromUid;

    private String fromAccount;

    private String fromNick;

    /**
     * 3 invited, 4 request sent by me, 6 accepted by me, 7 accepted by the other side, 8 declined
     * by me, 9 declined by the other side.
     */
    private int notificationType;

    /**
     * content is stored as given and stays null until set.
     */
    private String content;

    /**
     * timestamp is a long kept as given; no unit is fixed by this class.
     */
    private long timestamp;

    /**
     * A new instance reads 0 here, which is neither 1 nor 2, until setRead is called; the same
     * holds for notificationType, whose listed codes start at 3.
     */
    private int read; // 1 已读，2 未读

    /**
     * notificationId is a long, separate from fromUid and uid; 0 until set.
     */
    private long notificationId;

    /**
     * needDealWith and haveDealWith are independent flags; no setter ties them, so haveDealWith
     * may be true while needDealWith is false.
     */
    private boolean needDealWith;

    private boolean haveDealWith;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getFromUid() {
        return fromUid;
    }

    public void setFromUid(int fromUid) {
        this.fromUid = fromUid;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getFromNick() {
        return fromNick;
    }

    public void setFromNick(String fromNick) {
        this.fromNick = fromNick;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public boolean isNeedDealWith() {
        return needDealWith;
    }

    public void setNeedDealWith(boolean needDealWith) {
        this.needDealWith = needDealWith;
    }

    public boolean isHaveDealWith() {
        return haveDealWith;
    }

    public void setHaveDealWith(boolean haveDealWith) {
        this.haveDealWith = haveDealWith;
    }

}
