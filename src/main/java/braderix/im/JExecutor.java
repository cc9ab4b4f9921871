/*
 * Holds the signed-in user's identity, a cache of known roster items and a connected flag. It
 * turns friend and roster actions into JSubscribe, JRoster and JPresence packets sent through
 * JClient. Each action first checks that a client exists and mConnected is true; if not, nothing
 * is sent and methods that return a boolean return false. block and unblock reuse a cached item or
 * create a bare one, while setRemark sends nothing for an uncached uid.
 */
package braderix.im;

import android.util.SparseArray;

import java.util.ArrayList;

import braderix.pack.ui.RcApplication;

public class JExecutor {
    protected int mMyUid;
    protected JClient mJClient;
    protected String mMyNick;
    protected String mMyAccount;
    protected String mMyPortraitMd5;
    protected String mMySign;
    /**
     * Roster items keyed by uid, read by block, unblock and setRemark; nothing in this class adds
     * to it.
     */
    protected SparseArray<JRosterItem> basicJRosterItems = new SparseArray<JRosterItem>();
    protected ArrayList<Integer> blacklistUids = new ArrayList<Integer>();

    /**
     * Gates every send below and is separate from JClient's own connected state; it changes only
     * through setConnected.
     */
    protected boolean mConnected = false;
    public boolean isConnected() {
        return mConnected;
    }
    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    /**
     * 接受JID为jid的好友申请
     * @param jidTo   IM  ID
     * @param remark  备注
     * @param group   分组
     * @param msg     接受对方消息
     */
    protected boolean acceptToBeFriend(int jidTo, String remark, String group, String msg)
    {
        // Type 2 marks an acceptance, and the remark travels in the nick field. Subscribe packets
        // go out with the presence command.
        if(mJClient != null && mConnected)
        {
            JSubscribe subscribe = new JSubscribe();
            subscribe.setType((byte) 2);
            subscribe.setFrom(mMyUid);
            subscribe.setTo(jidTo);
            subscribe.setMessage(msg);
            subscribe.setGroup(group);
            subscribe.setNick(remark);

            mJClient.Do(JClient.COMMAND_SEND_PRESENCE, subscribe);
            return true;
        }
        return false;
    }
    /**
     *发起好友申请
     */
    protected boolean askToBeFriend(int jidTo, String remark, String group, String msg)
    {
        if(mJClient != null && mConnected)
        {
            // The type is left at the JSubscribe default, unlike accept (2), refuse (3) and the
            // conflict case (1).
            JSubscribe subscribe = new JSubscribe();

            subscribe.setFrom(mMyUid);
            subscribe.setTo(jidTo);

            subscribe.setGroup(group);
            subscribe.setMessage(msg);
            subscribe.setNick(remark);

            mJClient.Do(JClient.COMMAND_SEND_PRESENCE, subscribe);
            return true;
        }
        return false;
    }

    /**
     * 拒绝JID为jid的好友申请
     */
    protected boolean refuseToBeFriend(int jidTo, String msg)
    {
        if(mJClient != null && mConnected)
        {
            JSubscribe subscribe = new JSubscribe();
            // Type 3 marks a refusal; no group or remark is sent.
            subscribe.setType((byte) 3);
            subscribe.setFrom(mMyUid);
            subscribe.setTo(jidTo);
            subscribe.setMessage(msg);

            mJClient.Do(JClient.COMMAND_SEND_PRESENCE, subscribe);
            return true;
        }
        return false;
    }

    /**
     * 将某个联系人设为黑名单
     * @param uid
     */
    protected void block(int uid, String remark){
        if(mJClient != null && mConnected)
        {

            // A cached item is the same object held in the map, so setting the remark below also
            // changes the cached entry.
            JRosterItem jRosterItem = basicJRosterItems.get(uid);
            if(jRosterItem == null)
            {
                jRosterItem = new JRosterItem();
                jRosterItem.setJid(uid);
            }
            jRosterItem.setRemark(remark);

            JRoster roster = new JRoster();
            roster.setJid(this.mMyUid);
            // Type 4 with the item placed in the blacklist map; unblock sends type 5 in the same
            // way.
            roster.setType((byte) 4);
            roster.getBlacklist().put(uid,jRosterItem);
            mJClient.Do(JClient.COMMAND_SEND_ROSTER, roster);

        }
    }



    /**
     * 将某个联系人从黑名单去除
     * @param uid
     */
    public void unblock(int uid){
        // Unlike block, this leaves the item's remark unchanged.
        if(mJClient!=null && mConnected){

            JRosterItem jRosterItem = basicJRosterItems.get(uid);
            if(jRosterItem == null)
            {
                jRosterItem = new JRosterItem(uid);
            }

            JRoster roster = new JRoster();
            roster.setJid(this.mMyUid);
            roster.setType((byte) 5);
            roster.getBlacklist().put(uid,jRosterItem);
            mJClient.Do(JClient.COMMAND_SEND_ROSTER, roster);
        }
    }

    /**
     * 解除与某个联系人的关系
     */
    protected boolean removeRelationship(int uid, byte type, boolean isInvited)
    {
        // When isInvited is true, a type-1 subscribe is sent with uid as both sender and target,
        // and the method returns true. Otherwise a roster of the caller's type with a bare item is
        // sent, and the method returns false even though the packet went out.
        if(mJClient != null && mConnected)
        {

            if(isInvited)  //冲突时
            {
                JSubscribe subscribe = new JSubscribe();
                subscribe.setType((byte) 1); //冲突时
                subscribe.setFrom(uid);
                subscribe.setTo(uid);
                mJClient.Do(JClient.COMMAND_SEND_PRESENCE, subscribe);
            }
            else
            {
                JRoster roster = new JRoster();
                roster.setJid(this.mMyUid);
                roster.setType(type);
                roster.getItems().put(uid,new JRosterItem(uid));
                mJClient.Do(JClient.COMMAND_SEND_ROSTER, roster);
                return false;
            }

            return true;
        }
        return false;
    }



    /**
     * 更改某个联系人的备注属性
     * @param uid
     * @param newRemark
     */
    public boolean setRemark(int uid,String newRemark){
        if(mJClient!=null && mConnected){

            // Only cached uids can be renamed. The cached item is changed before sending, and
            // nothing restores the old remark.
            JRosterItem jRosterItem = basicJRosterItems.get(uid);
            if(jRosterItem!=null){  //考虑到某些原因removeItem后，调用此方法，使得得到的
                //接口实体为空，避免程序崩掉

                JRoster roster = new JRoster();
                // The owner jid here comes from the application context; the other roster requests
                // use mMyUid.
                roster.setJid(RcApplication.getContext().getUid());
                roster.setType((byte) 1);
                jRosterItem.setRemark(newRemark);
                roster.addItem(jRosterItem);
                mJClient.Do(JClient.COMMAND_SEND_ROSTER, roster);
                return true;
            }
        }
        return false;

    }

    //类型参照JPresenceType
    protected void broadCastPresence2(String status,int show,int to,byte type)
    {
        // Sends the status text and show value to the target with the given presence type. The
        // cast keeps only the low byte of show, so 200 arrives as -56.
        if(mJClient != null && mConnected)
        {
            //设置个人状态签名
            JPresence presence = new JPresence(type, mMyUid, to);
            presence.setStatus(status);

            presence.setShow((byte)show);
            mJClient.Do(JClient.COMMAND_SEND_PRESENCE,presence);
        }
    }

    /**
     * Same as broadCastPresence2, except the mask goes where that method passes its type and no
     * show value is set.
     */
    protected void broadCastPresenceSign(String sign,int to,byte mask)
    {
        if (mJClient != null && mConnected)
        {

            JPresence jPresence = new JPresence(mask, mMyUid, to);
            jPresence.setStatus(sign);
            mJClient.Do(JClient.COMMAND_SEND_PRESENCE,jPresence);
        }

    }

}
