/*
 * Extends a contact request with display details: nick and account names for both sides, an extra
 * text and an int message type. It overrides neither serialize nor deserialize, so these six
 * fields are never written to or read from the byte form and exist only on the local object. The
 * implicit constructor runs JSubscribe(), which still sets data type 8.
 */
package braderix.im;

public class JSubscribeDetail extends JSubscribe {
    private String messageNickFrom;
    private String messageExtra;
    /**
     * This is separate from the inherited byte _type: it is an int, and no constants are defined
     * for it.
     */
    private int messageType;
    private String messageAccountFrom;
    private String messageNickTo;
    private String messageAccountTo;


    public String getMessageNickFrom() {
        return messageNickFrom;
    }

    public void setMessageNickFrom(String messageNickFrom) {
        this.messageNickFrom = messageNickFrom;
    }

    public String getMessageExtra() {
        return messageExtra;
    }

    public void setMessageExtra(String messageExtra) {
        this.messageExtra = messageExtra;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getMessageAccountFrom() {
        return messageAccountFrom;
    }

    public void setMessageAccountFrom(String messageAccountFrom) {
        this.messageAccountFrom = messageAccountFrom;
    }

    public String getMessageNickTo() {
        return messageNickTo;
    }

    public void setMessageNickTo(String messageNickTo) {
        this.messageNickTo = messageNickTo;
    }

    public String getMessageAccountTo() {
        return messageAccountTo;
    }

    public void setMessageAccountTo(String messageAccountTo) {
        this.messageAccountTo = messageAccountTo;
    }
}
