package braderix.im;

/**
 * The subject of an IM message, as IMUtility.fillMsgSubjuectXml writes it and XmlParse reads it
 * back. The nick and the invite info are held decoded.
 */
public class MessageSubject {
    private String nick;
    private int type;
    private String inviteinfo;

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    /**
     * One of the IMUtility types: eNormalChat, eInvitetoServer, eNudge, ...
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The XML of IMUtility.fillInviteToServerXml, or "" when the message carries none.
     */
    public String getInviteinfo() {
        return inviteinfo;
    }

    public void setInviteinfo(String inviteinfo) {
        this.inviteinfo = inviteinfo;
    }
}
