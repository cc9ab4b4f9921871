/*
 * Carries one chat message as plain fields, each with a getter and a setter that store and return
 * values unchanged; nothing is checked or derived, so a new instance holds 0, false and null until
 * set.
 */
package braderix.pack.model;

/**
 * 聊天消息，im_message表中的一行
 * 
 */
public class IMMessage {

    /**
     * Kept apart from messageId: _id is an int, messageId a long, and setting one never touches
     * the other.
     */
    private int _id;

    private int uid; // 界面的用户id

    private int chattingId; // 聊天对象id

    private int from; // 发送者

    private int to; // 接收者

    private long messageId; // 消息id

    /**
     * messageType and contentType are separate ints with no check against each other or against
     * any list of values.
     */
    private int messageType; // 消息类型

    private int contentType; // 消息内容类型，文字，图片，声音...

    /**
     * text is null until set; no length or content check is made here.
     */
    private String text;

    /**
     * mediaPath and mediaUrl are set independently; neither setter fills the other, so a message
     * may carry a local path, a URL, both or neither.
     */
    private String mediaPath; // 本地媒体文件路径

    private String mediaUrl; // 媒体文件URL

    /**
     * mediaSize, mediaDuration and timestamp are stored as text and read back with
     * Long.parseLong, so a message that never sets them is stored as "0".
     */
    private long mediaSize;

    private long mediaDuration;

    private long timestamp;

    /**
     * Any int is stored; the class gives no meaning to 0 or to other values.
     */
    private int read; // 消息已读状态

    /**
     * sentResult keeps whatever code is stored; a new message reads 0 until it is set.
     */
    private int sentResult; // 发送结果

    /**
     * recent defaults to false, so a message is not marked as a recent contact unless
     * setRecent(true) is called.
     */
    private boolean recent; // 是否是最近联系人

    /**
     * taskId is a long kept apart from messageId; 0 until set.
     */
    private long taskId; // 通讯任务id

    // 显示名称，不入库
    private String displayName;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getChattingId() {
        return chattingId;
    }

    public void setChattingId(int chattingId) {
        this.chattingId = chattingId;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public long getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(long mediaSize) {
        this.mediaSize = mediaSize;
    }

    public long getMediaDuration() {
        return mediaDuration;
    }

    public void setMediaDuration(long mediaDuration) {
        this.mediaDuration = mediaDuration;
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

    public int getSentResult() {
        return sentResult;
    }

    public void setSentResult(int sentResult) {
        this.sentResult = sentResult;
    }

    public boolean isRecent() {
        return recent;
    }

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}
