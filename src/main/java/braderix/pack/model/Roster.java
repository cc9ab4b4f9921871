/*
 * Holds one contact's profile and can be serialized and cloned. Identity rests on uid alone:
 * equals and hashCode compare nothing else, so two entries with the same uid but different details
 * are equal. getDisplayName picks the best label available, getGroupIds maps the stored group
 * names to ids through GroupMgr, and setByReplace refreshes the basic profile from another entry
 * while keeping local fields such as remark and groups.
 */
package braderix.pack.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import braderix.im.GroupMgr;
import braderix.utils.AccountUtil;
import braderix.utils.LogUtil;

/**
 * 联系人
 * 
 */
public class Roster implements Serializable, Cloneable {

    private static final long serialVersionUID = -377548746531916247L;

    protected int uid;

    private String account;

    private String nick;

    private String remark;// 别名

    private String sign;

    private int jifen;

    /**
     * Starts at -1 and keeps that value until a status is set.
     */
    private int status = -1;

    private List<String> groupNames;

    private int type;

    private int sex;

    private int area;

    // 生日
    private String birthday;

    // 个人介绍
    private String introduce;

    // 新头像的MD5
    private String newPortraitMD5;

    // 当前所在语音群
    private int curVgId;

    // 所在语音群名称
    private String curVgName;

    // RC版本
    private String rcVersion;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getJifen() {
        return jifen;
    }

    public void setJifen(int jifen) {
        this.jifen = jifen;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    /**
     * Returns null, not an empty list, when no group names are set. Otherwise it returns one id
     * per name, in the same order and with duplicates kept, each looked up from GroupMgr at call
     * time.
     */
    public List<Integer> getGroupIds() {
        List<Integer> groupIds = null;
        if (groupNames != null) {
            groupIds = new ArrayList<Integer>();
            for (String name : groupNames) {
                groupIds.add(GroupMgr.getInstance().getGroupId(name));
            }
        }
        return groupIds;
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getNewPortraitMD5() {
        return newPortraitMD5;
    }

    public void setNewPortraitMD5(String newPortraitMD5) {
        this.newPortraitMD5 = newPortraitMD5;
    }

    /**
     * Chooses remark, then nick, then the shortened account. For example, an empty remark and nick
     * "Ann" give "Ann". When remark and nick are empty and account is null, the result is the
     * empty string.
     */
    public String getDisplayName() {
        String result = "";
        if (!TextUtils.isEmpty(remark)) {
            result = remark;
        } else if (!TextUtils.isEmpty(nick)) {
            result = nick;
        } else if (account != null) {
            result = AccountUtil.getShortAccount(account);
        }
        return result;
    }

    public int getCurVgId() {
        return curVgId;
    }

    public void setCurVgId(int curVgId) {
        this.curVgId = curVgId;
    }

    public String getCurVgName() {
        return curVgName;
    }

    public void setCurVgName(String curVgName) {
        this.curVgName = curVgName;
    }

    public String getRcVersion() {
        return rcVersion;
    }

    public void setRcVersion(String rcVersion) {
        this.rcVersion = rcVersion;
    }

    @Override
    public boolean equals(Object o) {
        // Because the check is instanceof, a subclass such as RecentFrd compares equal to a plain
        // Roster with the same uid.
        if (o instanceof Roster) {
            Roster roster = (Roster) o;
            return roster.getUid() == uid;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes uid alone so that it matches equals; Integer's hash is the int value itself.
        return Integer.valueOf(uid).hashCode();
    }

    @Override
    public Roster clone() throws CloneNotSupportedException {
        try {
            return (Roster) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtil.e("Roster", "Error:CloneNotSupportedException");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites uid, account, nick, sign, sex, area, birthday and introduce. It leaves remark,
     * jifen, status, groupNames, type, newPortraitMD5, curVgId, curVgName and rcVersion as they
     * were, and a null entity changes nothing.
     */
    public void setByReplace(Roster entity) {
        if (entity != null) {
            setUid(entity.getUid());
            setAccount(entity.getAccount());
            setNick(entity.getNick());
            setSign(entity.getSign());
            setSex(entity.getSex());
            setArea(entity.getArea());
            setBirthday(entity.getBirthday());
            setIntroduce(entity.getIntroduce());
        }
    }

    @Override
    public String toString() {
        return "Roster [uid=" + uid + ", account=" + account + ", nick=" + nick + ", remark=" + remark + ", sign="
                + sign + ", jifen=" + jifen + ", status=" + status + ", groupNames=" + groupNames + ", type=" + type
                + ", sex=" + sex + ", area=" + area + ", birthday=" + birthday + ", introduce=" + introduce
                + ", newPortraitMD5=" + newPortraitMD5 + ", curVgId=" + curVgId + ", curVgName=" + curVgName
                + ", rcVersion=" + rcVersion + "]";
    }
}
