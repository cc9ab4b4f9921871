/*
 * Holds a voice group or one of its channels as plain fields; the channel tree is kept both by
 * parentId and by the children list, which are set separately, so this class never keeps the two
 * in step.
 */
package braderix.pack.model;

import java.util.ArrayList;

/**
 * 语音群，也用作语音群中的频道
 * 
 */
public class Vg {

    /**
     * id and aliaseId are separate ints; setting one leaves the other unchanged.
     */
    private int id;

    private int aliaseId; // 短号

    private int pid; // 所属分类

    private String name;

    private int owner;

    private boolean isPublic;

    /**
     * onlineCount is stored as given and is not summed from the children.
     */
    private int onlineCount;

    private String md5; // 头像的MD5

    private int parentId; // 父频道id，0为根节点

    /**
     * order is only stored; nothing here sorts children by it, so the list keeps whatever order
     * callers add in.
     */
    private int order; // 频道排序

    /**
     * accessLimit is an int with no range checked here.
     */
    private int accessLimit;

    /**
     * Sub-channels. Never null; callers add to and remove from this list directly.
     */
    private ArrayList<Vg> children = new ArrayList<Vg>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAliaseId() {
        return aliaseId;
    }

    public void setAliaseId(int aliaseId) {
        this.aliaseId = aliaseId;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public int getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getAccessLimit() {
        return accessLimit;
    }

    public void setAccessLimit(int accessLimit) {
        this.accessLimit = accessLimit;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show in this Vg.
     */
    public ArrayList<Vg> getChildren() {
        return children;
    }

}
