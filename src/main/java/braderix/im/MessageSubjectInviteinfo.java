package braderix.im;

/**
 * The voice-group invitation inside a message subject, as IMUtility.fillInviteToServerXml writes
 * it. Server name and extra are held decoded.
 */
public class MessageSubjectInviteinfo {
    private int sid;
    private String serverName;
    private String extra;

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
