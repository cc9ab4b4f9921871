/*
 * Adds to Roster the member's channel and group card.
 */
package braderix.pack.model;

/**
 * 语音群中的成员
 * 
 */
public class VgRoster extends Roster {

    /**
     * Fixed at 1 so serialization does not derive a value from the class members.
     */
    private static final long serialVersionUID = 1L;

    private int channelId; // 所在频道id

    private String cardName; // 群名片

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

}
