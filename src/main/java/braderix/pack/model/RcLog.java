/*
 * Holds one log entry for reading: the class has only getters, and none of its own code assigns
 * the four fields.
 */
package braderix.pack.model;

/**
 * 日志，log表中的一行
 * 
 */
public class RcLog {

    private int uid;

    private String tag;

    private String message;

    private long timestamp;

    public int getUid() {
        return uid;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
