/*
 * A Vg plus one entry time, so it keeps every Vg field and its children list.
 */
package braderix.pack.model;

/**
 * 最近进入的语音群
 * 
 */
public class RecentVg extends Vg {

    private long timestamp; // 最近进入时间

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
