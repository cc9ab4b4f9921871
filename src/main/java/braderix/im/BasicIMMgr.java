/*
 * Keeps the signed-in user's friend roster in memory and tells registered listeners about roster,
 * message, notification, recent-friend and profile changes. The roster is a map from group id to a
 * Vector of Roster objects, and every lookup walks all groups. Friend-request outcomes follow one
 * path: fetch the other account's info through Fetcher, store a Notification row, notify
 * notification listeners, then flush friend-list listeners with a change type. Pending outgoing
 * invites are gathered in an id list and a uid-to-group table, and one timer fetches them in
 * batches. Outgoing messages, presence broadcasts and blocks are handed to the client inherited
 * from JExecutor.
 */
package braderix.im;

import JNI.pack.ProtoEvent;
import JNI.pack.ProtoInterface;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.db.IMMessageDbHelper;
import braderix.db.NotificationDbHelper;
import braderix.db.RecentFrdDbHelper;
import braderix.db.StrangerDbHelper;
import braderix.pack.R;
import braderix.pack.model.IMMessage;
import braderix.pack.model.Notification;
import braderix.pack.model.Roster;
import braderix.pack.ui.RcApplication;
import braderix.proto.IAccountEvent;
import braderix.proto.IIMFriendsListEvent;
import braderix.proto.IMeChangedEvent;
import braderix.proto.INotificationEvent;
import braderix.proto.IRecentFrdEvent;
import braderix.service.RcService;
import braderix.utils.AccountUtil;
import braderix.utils.LogUtil;
import braderix.utils.SortUtil;

/**
 * Fields used here but not declared, such as mConnected, mJClient, mMyUid, mMyNick, mMySign,
 * mMyPortraitMd5, blacklistUids and basicJRosterItems, come from JExecutor or its ancestors.
 */
public class BasicIMMgr extends JExecutor {

    private final String TAG = "BasicIMMgr";
    /**
     * Twenty seconds; in this class it is the delay used to batch invite fetches when manualInvite
     * is false.
     */
    public static final int PING_INTERVAL = 1000 * 20;
    public static final int MAX_PING_COUNT = 2;
    public static final int CHECK_SERVERCALL_TIMEOUT = 1000 * 60;
    public static final int FETCHNICKLIST_BATCH = 50;
    /**
     * Fifteen seconds, used as both the first delay and the repeat period of the first-presence
     * timer.
     */
    public static final int MAX_WAITFOR_FIRSTPRESENCE = 1000 * 15;
    /**
     * Bit flags that are ORed together, tested with & in broadcastPresence and passed to
     * IMUtility.fillBroadcastXml.
     */
    public static final int BROADCAST_EFFECT = 0x1;
    public static final int BROADCAST_USERLOGO = 0x2;
    public static final int BROADCAST_SERVER = 0x4;
    public static final int BROADCAST_AFK = 0x8;
    public static final int BROADCAST_SIGN = 0x10;
    public static final int BROADCAST_GAME = 0x20;
    /**
     * 0x2 | 0x4 | 0x8 | 0x20 = 0x2E, so EFFECT and SIGN are left out; the signature goes out on
     * its own through broadCastSign.
     */
    public static final int BROADCAST_ALL = BROADCAST_USERLOGO | BROADCAST_SERVER | BROADCAST_AFK | BROADCAST_GAME;
    public static final int RECONNECT_TIMEOUT = 1000 * 60;
    /**
     * askToBeFriend refuses any new request once mTotalFrds is at or above this value.
     */
    public static final int MAX_FRIENDS_LIMIT = 500;

    /**
     * 手动邀请
     */
    private boolean manualInvite = false;

    /**
     * 当前好友列表，如果好友超过阈值不能添加
     */
    protected int mTotalFrds = 0;
    /**
     * A roster whose group names map to several group ids is added as the same instance to each
     * group's Vector, so a walk over all values can meet one friend more than once.
     */
    private ConcurrentHashMap<Integer, Vector<Roster>> allFrds = new ConcurrentHashMap<Integer, Vector<Roster>>();

    /**
     * Set by moveToBlackList; removeRoster compares its uid to decide whether to send a block
     * instead of the normal removal flush.
     */
    protected Roster mRosterMovingToBlackList;
    private String mNickMovingToBlackList;

    /**
     * Listener queues. The add methods remove an entry before adding it, so each listener is held
     * once and moves to the tail. Iterators on ConcurrentLinkedQueue are weakly consistent, so
     * listeners may register or unregister during dispatch without a
     * ConcurrentModificationException.
     */
    protected ConcurrentLinkedQueue<IIMFriendsListEvent> mFriendEvents = new ConcurrentLinkedQueue<IIMFriendsListEvent>();
    protected ConcurrentLinkedQueue<IIMMessage> mIMMessageEvents = new ConcurrentLinkedQueue<IIMMessage>();
    protected ConcurrentLinkedQueue<INotificationEvent> mNotificationEvents = new ConcurrentLinkedQueue<INotificationEvent>();
    protected ConcurrentLinkedQueue<IIMFriendEvent> mIMFriendEvents = new ConcurrentLinkedQueue<IIMFriendEvent>();
    protected ConcurrentLinkedQueue<IRecentFrdEvent> mRecentFrdEvents = new ConcurrentLinkedQueue<IRecentFrdEvent>();
    private ConcurrentLinkedQueue<IMeChangedEvent> mMeChangedEvents = new ConcurrentLinkedQueue<IMeChangedEvent>();

    /**
     * While mFirstPresence is true, broadcastPresence sends mode byte 0 instead of 2, and every
     * broadcastPresence call resets it to false.
     */
    protected Timer mPostFirstPresenceTimer = null;
    protected boolean mFirstPresence = false;

    /**
     * Non-null while an invite fetch is scheduled or its result has not come back;
     * fetchInvitingFriends schedules nothing while it is set.
     */
    private Timer mInviteNotificationTimer = null;
    /**
     * Pending invite target uids, plus the group string for each uid as given by the invite.
     */
    protected ArrayList<Integer> mInviteNotificationIdsList = new ArrayList<Integer>();
    protected SparseArray<String> mInviteNotificationGroups = new SparseArray<String>();

    public boolean isManualInvite() {
        return manualInvite;
    }

    public void setManualInvite(boolean manualInvite) {
        this.manualInvite = manualInvite;
    }

    /**
     * Returns the shared live map rather than a copy, so callers change the roster directly
     * through it.
     */
    public synchronized ConcurrentHashMap<Integer, Vector<Roster>> getAllFrds() {
	if (allFrds == null) {
	    allFrds = new ConcurrentHashMap<Integer, Vector<Roster>>();
	}
	return allFrds;
    }

    /**
     * Collects the uid of each non-null entry in every group; a friend in two groups gives its uid
     * twice.
     */
    protected ArrayList<Integer> getAllFrdIds() {
	ArrayList<Integer> list = new ArrayList<Integer>();
	Collection<Vector<Roster>> coll = getAllFrds().values();
	if (coll != null) {
	    Iterator<Vector<Roster>> it = coll.iterator();
	    if (it != null) {
		while (it.hasNext()) {
		    Vector<Roster> array = it.next();
		    Iterator<Roster> ite = array.iterator();
		    while (ite.hasNext()) {
			Roster entity = ite.next();
			if (entity != null) {
			    list.add(entity.getUid());
			}
		    }
		}
	    }
	}
	return list;
    }
    
    /**
     * Flattens all group Vectors into one list; the same roster may show up once per group.
     */
    public ArrayList<Roster> allFrdstoList(){
        ArrayList<Roster> all = new ArrayList<Roster>();
        Collection<Vector<Roster>> coll = getAllFrds().values();
        if (coll != null) {
            Iterator<Vector<Roster>> it = coll.iterator();
            if (it != null) {
                while (it.hasNext()) {
                    Vector<Roster> list = it.next();
                    all.addAll(list);
                }
            }
        }
        return all;
    }

    /**
     * Linear scan of every group. The inner break leaves the current Vector and the result check
     * then stops the outer loop, so the first match in map order wins and null means no match.
     */
    public Roster findFrd(int uid) {
	Roster result = null;
	ConcurrentHashMap<Integer, Vector<Roster>> map = getAllFrds();
	if (map != null) {
	    Collection<Vector<Roster>> coll = map.values();
	    if (coll != null) {
		Iterator<Vector<Roster>> it = coll.iterator();
		if (it != null) {
		    while (it.hasNext()) {
			Vector<Roster> list = it.next();
			if (list != null && !list.isEmpty()) {
			    Iterator<Roster> ite = list.iterator();
			    while (ite.hasNext()) {
				Roster entity = ite.next();
				if (entity.getUid() == uid) {
				    result = entity;
				    break;
				}
			    }
			    if (result != null) {
				break;
			    }
			}
		    }
		}
	    }
	}
	return result;
    }

    /**
     * A null uid list gives null and an empty one gives an empty list. Otherwise the result holds
     * every entry whose uid is in uids, one per group membership, so duplicates are possible.
     */
    public ArrayList<Roster> findFrds(ArrayList<Integer> uids) {
	ArrayList<Roster> result = null;
	if (uids != null) {
	    if (uids.isEmpty()) {
		result = new ArrayList<Roster>();
	    } else {
		ConcurrentHashMap<Integer, Vector<Roster>> map = getAllFrds();
		if (map != null) {
		    Collection<Vector<Roster>> coll = map.values();
		    if (coll != null) {
			Iterator<Vector<Roster>> it = coll.iterator();
			if (it != null) {
			    result = new ArrayList<Roster>();
			    while (it.hasNext()) {
				Vector<Roster> list = it.next();
				if (list != null && !list.isEmpty()) {
				    Iterator<Roster> ite = list.iterator();
				    while (ite.hasNext()) {
					Roster entity = ite.next();
					if (entity != null
						&& uids.contains(entity
							.getUid())) {
					    result.add(entity);
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	}
	return result;
    }

    /**
     * Both the query and each stored account are reduced with AccountUtil.getShortAccount before
     * comparing, so two full forms with the same short form match. An empty or null account gives
     * null.
     */
    public Roster findFrd(String account) {
	Roster result = null;
	if (!TextUtils.isEmpty(account)) {
	    ConcurrentHashMap<Integer, Vector<Roster>> map = getAllFrds();
	    Collection<Vector<Roster>> coll = map.values();
	    if (coll != null) {
		Iterator<Vector<Roster>> it = coll.iterator();
		if (it != null) {
		    while (it.hasNext()) {
			Vector<Roster> list = it.next();
			Iterator<Roster> ite = list.iterator();
			while (ite.hasNext()) {
			    Roster entity = ite.next();
			    if (entity != null
				    && AccountUtil.getShortAccount(account)
					    .equals(AccountUtil
						    .getShortAccount(entity
							    .getAccount()))) {
				result = entity;
				break;
			    }
			}
			if (result != null) {
			    break;
			}
		    }
		}
	    }
	}
	return result;
    }

    /**
     * Ignores a null roster or uid 0. It copies the new data into the first matching entry with
     * setByReplace. Because addFrd stores one instance in every group it names, that entry is
     * normally the same object seen in all groups. It then tells friend-list listeners (type 5),
     * the recent-friends table and recent-friend listeners (event 2) about the new display name.
     */
    public void setFrd(Roster frd) {
	if (frd != null && frd.getUid() != 0) {
	    ConcurrentHashMap<Integer, Vector<Roster>> map = getAllFrds();
	    Collection<Vector<Roster>> coll = map.values();
	    if (coll != null) {
		Iterator<Vector<Roster>> it = coll.iterator();
		if (it != null) {
		    boolean found = false;
		    while (it.hasNext()) {
			Vector<Roster> list = it.next();
			if (list != null && !list.isEmpty()) {
			    Iterator<Roster> ite = list.iterator();
			    while (ite.hasNext()) {
				Roster entity = ite.next();
				if (entity.getUid() != frd.getUid()) {
				    continue;
				}
				found = true;
				entity.setByReplace(frd);
				ArrayList<Roster> changeList = new ArrayList<Roster>();
				changeList.add(entity);
				onFlushFriendList(changeList, 5);
				// Two arrays hold the same uid-to-name pairs, because the database helper takes
				// String values and the listener signature takes Object values.
				SparseArray<String> sp = new SparseArray<String>();
				SparseArray<Object> sp2 = new SparseArray<Object>();
				sp.put(entity.getUid(), entity.getDisplayName());
				sp2.put(entity.getUid(), entity.getDisplayName());
				RecentFrdDbHelper.getInstance(
					RcApplication.getContext())
					.updateRecentName(sp);
				onRecentFrdChanged(2,
					sp2);
				break;
			    }
			    if (found) {
				break;
			    }
			}
		    }
		}
	    }
	}
    }

    public boolean frdExists(int uid) {
	return findFrd(uid) != null;
    }

    public void clearFrds() {
	if (getAllFrds() != null) {
	    getAllFrds().clear();
	}
    }

    /**
     * Counts entries whose type is 0 or 3, so pending invites (type 2) and strangers (type 4) are
     * left out. A friend listed in two groups is counted twice.
     */
    public int getFrdsCount() {
	int count = 0;
	Collection<Vector<Roster>> coll = getAllFrds().values();
	if (coll != null) {
	    Iterator<Vector<Roster>> it = coll.iterator();
	    if (it != null) {
		while (it.hasNext()) {
		    Vector<Roster> list = it.next();
		    if (list != null && !list.isEmpty()) {
			Iterator<Roster> ite = list.iterator();
			while (ite.hasNext()) {
			    Roster entity = ite.next();
			    int type = entity.getType();
			    if (type == 0 || type == 3) {
				count++;
			    }
			}
		    }
		}
	    }
	}
	return count;
    }

    /**
     * With no group names the roster goes into group id 1, whose Vector must already exist.
     * Otherwise the same instance is added to each named group, and names whose id has no Vector
     * are skipped.
     */
    public void addFrd(Roster frd) {
	if (frd != null) {
	    List<String> list = frd.getGroupNames();
	    if (list == null) {
		getAllFrds().get(1).add(frd);
	    } else {
		for (String string : list) {
		    int groupId = GroupMgr.getInstance().getGroupId(string);
		    Vector<Roster> array = getAllFrds().get(groupId);
		    if (array != null) {
			array.add(frd);
		    }
		}
	    }
	}
    }

    /**
     * Removes at most one matching entry per group. The break right after the remove stops the
     * Vector iterator from being used after the change, which would throw
     * ConcurrentModificationException.
     */
    public void deleteFrd(int uid) {
	Collection<Vector<Roster>> coll = getAllFrds().values();
	if (coll != null) {
	    Iterator<Vector<Roster>> it = coll.iterator();
	    if (it != null) {
		while (it.hasNext()) {
		    Vector<Roster> array = it.next();
		    Iterator<Roster> ite = array.iterator();
		    while (ite.hasNext()) {
			Roster entity = ite.next();
			if (uid == entity.getUid()) {
			    array.remove(entity);
			    break;
			}
		    }
		}
	    }
	}
    }

    public ConcurrentLinkedQueue<IMeChangedEvent> getMeChangedEvents() {
	return mMeChangedEvents;
    }

    /**
     * A null listener is ignored; otherwise remove-then-add keeps one copy at the tail.
     */
    public void addMeChangedEvent(IMeChangedEvent e) {
	if (e != null) {
	    mMeChangedEvents.remove(e);
	    mMeChangedEvents.add(e);
	}
    }

    public void removeMeChangedEvent(IMeChangedEvent e) {
	mMeChangedEvents.remove(e);
    }

    public void notifyMeChanged(int type) {
	if (mMeChangedEvents != null) {
	    for (IMeChangedEvent event : mMeChangedEvents) {
		if (event != null) {
		    event.onMeChanged(type);
		}
	    }
	}
    }

    public ConcurrentLinkedQueue<IIMFriendsListEvent> getFriendEvents() {
	return mFriendEvents;
    }

    public ConcurrentLinkedQueue<IIMMessage> getIMMessageEvents() {
	return mIMMessageEvents;
    }

    public ConcurrentLinkedQueue<INotificationEvent> getNotificationEvents() {
	return mNotificationEvents;
    }

    public ConcurrentLinkedQueue<IIMFriendEvent> getIIMFriendEvents() {
	return mIMFriendEvents;
    }

    /**
     * Unlike addMeChangedEvent there is no null check, and ConcurrentLinkedQueue.add throws
     * NullPointerException for a null element.
     */
    public void addFriendEvent(IIMFriendsListEvent event) {
	if (mFriendEvents == null) {
	    mFriendEvents = new ConcurrentLinkedQueue<IIMFriendsListEvent>();
	}
	mFriendEvents.remove(event);
	mFriendEvents.add(event);
    }

    public void removeFriendEvent(IIMFriendsListEvent event) {
	if (mFriendEvents != null) {
	    mFriendEvents.remove(event);
	}
    }

    public void addIMMessageEvent(IIMMessage event) {
	if (mIMMessageEvents == null) {
	    mIMMessageEvents = new ConcurrentLinkedQueue<IIMMessage>();
	}
	mIMMessageEvents.remove(event);
	mIMMessageEvents.add(event);
    }

    public void removeIMMessageEvent(IIMMessage event) {
	if (mIMMessageEvents != null) {
	    mIMMessageEvents.remove(event);
	}
    }

    public void addRecentFrdEvent(IRecentFrdEvent event) {
	if (mRecentFrdEvents == null) {
	    mRecentFrdEvents = new ConcurrentLinkedQueue<IRecentFrdEvent>();
	}
	mRecentFrdEvents.remove(event);
	mRecentFrdEvents.add(event);
    }

    public void removeRecentFrdEvent(IRecentFrdEvent event) {
	if (mRecentFrdEvents != null) {
	    mRecentFrdEvents.remove(event);
	}
    }

    /**
     * Passes the same type, message and unread count to every registered message listener in queue
     * order.
     */
    public void notifyNewIMMessage(int type, IMMessage imm, int unreadFriendsCount) {
	if (!mIMMessageEvents.isEmpty()) {
	    for (IIMMessage event : mIMMessageEvents) {
		event.onMessage(type, imm, unreadFriendsCount);
	    }
	}
    }

    public void notifyIMMessageSentError(ArrayList<Integer> errorIds) {
	if (!mIMMessageEvents.isEmpty()) {
	    for (IIMMessage event : mIMMessageEvents) {
		event.onMessageError(errorIds);
	    }
	}
    }

    public void addNotificationEvent(INotificationEvent event) {
	if (mNotificationEvents == null) {
	    mNotificationEvents = new ConcurrentLinkedQueue<INotificationEvent>();

	}
	mNotificationEvents.remove(event);
	mNotificationEvents.add(event);
    }

    public void removeNotificationEvent(INotificationEvent event) {
	if (mNotificationEvents != null) {
	    mNotificationEvents.remove(event);
	}
    }

    public void addIMFriendEvent(IIMFriendEvent event) {
	if (mIMFriendEvents == null) {
	    mIMFriendEvents = new ConcurrentLinkedQueue<IIMFriendEvent>();
	}
	mIMFriendEvents.remove(event);
	mIMFriendEvents.add(event);
    }

    public void removeIMFriendEvent(IIMFriendEvent event) {
	if (mIMFriendEvents != null) {
	    mIMFriendEvents.remove(event);
	}
    }

    /**
     * Only these four queues are emptied; recent-friend and me-changed listeners stay registered.
     */
    public void clearEvents() {
	getFriendEvents().clear();
	getIMMessageEvents().clear();
	getNotificationEvents().clear();
	getIIMFriendEvents().clear();
    }

    protected void cancelPostFirstPresence() {
	if (mPostFirstPresenceTimer != null) {
	    mPostFirstPresenceTimer.cancel();
	    mPostFirstPresenceTimer = null;
	}
    }

    /**
     * 被邀请
     */
    public void handleInvitedNotification(JSubscribeDetail jsub, boolean needDealWith) {
	// The notification is built from the sender's uid, account and nick, with the invite's extra
	// text as content. It is inserted before listeners are told, so they get the row id the
	// database returned.
	Notification notif = new Notification();
	notif.setUid(RcApplication.getContext().getUid());
	notif.setFromUid(jsub.getFrom());
	notif.setFromAccount(jsub.getMessageAccountFrom());
	notif.setFromNick(jsub.getMessageNickFrom());
	notif.setNotificationType(3);
	notif.setRead(2);
	notif.setTimestamp(System.currentTimeMillis());
	notif.setContent(jsub.getMessageExtra());
	notif.setNeedDealWith(needDealWith);
	notif.setHaveDealWith(false);

	long notifId = NotificationDbHelper.getInstance(
		RcApplication.getContext()).insertNotification(notif);
	notif.setNotificationId(notifId);
	onNotificationsChanged(notif);	
    }

    /**
     * 邀请被拒绝
     */
    public void handleInviteDeclined(JSubscribeDetail jsub, boolean needDealWith) {
	LogUtil.i(TAG, jsub.getMessageAccountFrom() + "拒绝了你的添加好友的申请");
	// Integer.valueOf makes ArrayList pick remove(Object), removing the uid value instead of the
	// element at that index.
	mInviteNotificationIdsList.remove(Integer.valueOf(jsub.getFrom()));
	mInviteNotificationGroups.remove(Integer.valueOf(jsub.getFrom()));
	deleteFrd(jsub.getFrom());
	final long now = System.currentTimeMillis();
	// Fetcher answers through the callback; the current time is both the request tag and the
	// filter, so results for other requests are ignored.
	Fetcher.getInstance().getSingleAccountInfo(jsub.getFrom(), now, new IAccountEvent() {
	    @Override
	    public void onAccountStatus(int status, long tag, Roster roster) {
		if (tag == now) {
		    // The tag is taken out of ProtoEvent's account-event table once its answer arrives, so
		    // the callback runs for this request only.
		    ProtoEvent.getInstance().getAccountEvents().remove(tag);
		    Notification notif = new Notification();
		    notif.setUid(RcApplication.getContext().getUid());
		    notif.setFromUid(0);
		    notif.setFromAccount(null);
		    notif.setFromNick(null);
		    notif.setNotificationType(9);
		    notif.setRead(2);
		    notif.setTimestamp(System.currentTimeMillis());
		    notif.setContent(AccountUtil.getBothNickAccountString(roster) + "拒絕了您的添加好友申请");
		    notif.setNeedDealWith(false);
		    notif.setHaveDealWith(false);

		    long notifId = NotificationDbHelper.getInstance(RcApplication.getContext()).insertNotification(notif);
		    notif.setNotificationId(notifId);
		    onNotificationsChanged(notif);
		    ArrayList<Roster> list=new ArrayList<Roster>();
		    list.add(roster);
		    // Flush type 3 (delete) carries the fetched roster so the list removes the sender that
		    // deleteFrd already dropped locally.
		    onFlushFriendList(list, 3);
		}
	    }
	});
    }

    /**
     * 拒绝被邀请
     */
    public void handleDeclineInvited(JSubscribeDetail jsub, boolean needDealWith) {
	// Looks up the invite's target account, then stores a type 8 notice whose read value is set to
	// 2 and then replaced by 1.
	final long now = System.currentTimeMillis();
	Fetcher.getInstance().getSingleAccountInfo(jsub.getTo(), now, new IAccountEvent() {
	    @Override
	    public void onAccountStatus(int status, long tag, Roster roster) {
		if (tag == now) {
		    ProtoEvent.getInstance().getAccountEvents().remove(tag);
		    Notification notif = new Notification();
		    notif.setUid(RcApplication.getContext().getUid());
		    notif.setFromUid(0);
		    notif.setFromAccount(null);
		    notif.setFromNick(null);
		    notif.setNotificationType(8);
		    notif.setRead(2);
		    notif.setTimestamp(System.currentTimeMillis());
		    notif.setContent("您拒絕了" + AccountUtil.getBothNickAccountString(roster) + "添加您為好友的請求");
		    notif.setNeedDealWith(false);
		    notif.setHaveDealWith(false);
		    notif.setRead(1);
		    long notifId = NotificationDbHelper.getInstance(RcApplication.getContext()).insertNotification(notif);
		    notif.setNotificationId(notifId);
		    onNotificationsChanged(notif);
		}
	    }
	});
    }

    /**
     * 邀请中的好友
     */
    public void handleInviteNotification(JSubscribeDetail jsub, boolean needDealWith) {
	// The same uid can be queued twice; the removeAll after a fetch clears every copy of it.
	int uid = jsub.getTo();
	String groups = jsub.getGroup();
	LogUtil.i(TAG, "邀請中的好友,id=" + uid + ",分組=" + groups);

	mInviteNotificationIdsList.add(Integer.valueOf(uid));
	mInviteNotificationGroups.put(uid, groups);

	// In manual mode any pending timer is cancelled first so fetchInvitingFriends schedules a new
	// fetch at once. Otherwise invites are gathered for PING_INTERVAL (20
	// s) before one fetch.
	if (manualInvite) {
	    clearInviteNotificationExecutor();
	    fetchInvitingFriends(0);
	} else {
	    fetchInvitingFriends(PING_INTERVAL);
	}
    }

    public void insertIniteToDB(JSubscribeDetail invite, int type) {

    }

    private void insertInveteTypeInvite(JSubscribeDetail invite) {
	Roster invitedRoster = new Roster();

    }

    /**
     * 邀请通过
     */
    public void handleInviteAccepted(JSubscribeDetail jsub, boolean needDealWith) {
	// Full presence is first broadcast to the new friend's uid. Friend-type listeners are told
	// about type 0 at once, while the notification and local update wait for the account fetch.
	broadcastPresence(BROADCAST_ALL, jsub.getTo());

	final long now = System.currentTimeMillis();
	Fetcher.getInstance().getSingleAccountInfo(jsub.getTo(), now, new IAccountEvent() {

	    @Override
	    public void onAccountStatus(int status, long tag, Roster roster) {
		if (tag == now) {
		    ProtoEvent.getInstance().getAccountEvents().remove(tag);
		    // With no roster from the fetch, no notification is stored and the local entry is left
		    // as it is.
		    if (roster != null) {
			String content = String.format(RcApplication.getContext().getResources()
				.getString(R.string.im_fr_request_accepted), AccountUtil.getBothNickAccountString(roster));
			LogUtil.i(TAG, content);
			Notification notif = new Notification();
			notif.setUid(RcApplication.getContext().getUid());
			notif.setFromUid(roster.getUid());
			notif.setFromAccount(null);
			notif.setFromNick(null);
			notif.setNotificationType(7);
			notif.setRead(2);
			notif.setTimestamp(System.currentTimeMillis());
			notif.setContent(content);
			notif.setNeedDealWith(false);
			notif.setHaveDealWith(false);
			long notifId = NotificationDbHelper.getInstance(RcApplication.getContext())
				.insertNotification(notif);
			notif.setNotificationId(notifId);
			onNotificationsChanged(notif);

			int uid = roster.getUid();
			Roster rr = findFrd(uid);
			// The existing entry is promoted in place to type 0 with the fetched nick and sign,
			// then sent as flush type 4 (type change).
			if (rr != null) {
			    rr.setType(0);
			    rr.setNick(roster.getNick());
			    rr.setSign(roster.getSign());
			    ArrayList<Integer> uids = new ArrayList<Integer>();
			    uids.add(uid);
			    ArrayList<Roster> list = new ArrayList<Roster>();
			    list.add(rr);
			    onFlushFriendList(list, 4);
			}
		    }
		}
	    }
	});
	if (!mIMFriendEvents.isEmpty()) {
	    for (IIMFriendEvent event : mIMFriendEvents) {
		event.onFriendTypeChanged(jsub.getTo(), 0);
	    }
	}

    }

    /**
     * 接受邀请
     */
    public void handleAcceptInvited(JSubscribeDetail jsub, boolean needDealWith) {
	// The notification is built and stored even when the fetch returns no roster, and it ends up
	// with read value 1. Only a non-null roster is added to the local list.
	broadcastPresence(BROADCAST_ALL, jsub.getTo());

	final long now = System.currentTimeMillis();
	Fetcher.getInstance().getSingleAccountInfo(jsub.getTo(), now, new IAccountEvent() {

	    @Override
	    public void onAccountStatus(int status, long tag, Roster roster) {
		if (tag == now) {
		    ProtoEvent.getInstance().getAccountEvents().remove(tag);

		    Notification notif = new Notification();
		    notif.setUid(RcApplication.getContext().getUid());
		    notif.setFromUid(0);
		    notif.setFromAccount(null);
		    notif.setFromNick(null);
		    notif.setNotificationType(6);
		    notif.setRead(2);
		    notif.setTimestamp(System.currentTimeMillis());
		    String content = String.format(RcApplication.getContext().getResources()
			    .getString(R.string.im_fr_accept_request), AccountUtil.getBothNickAccountString(roster));
		    notif.setContent(content);
		    notif.setNeedDealWith(false);
		    notif.setHaveDealWith(false);
		    notif.setRead(1);
		    long notifId = NotificationDbHelper.getInstance(RcApplication.getContext()).insertNotification(notif);
		    notif.setNotificationId(notifId);
		    onNotificationsChanged(notif);

		    if (roster != null) {
			// The new friend is put in the default friends group by name, and addRoster adds,
			// sorts and flushes it as type 2.
			roster.setType(0);
			List<String> list=new ArrayList<String>();
			list.add(GroupMgr.MYFRIENDS_NAME);
			roster.setGroupNames(list);
			addRoster(roster);
		    }
		}
	    }
	});
    }

    /**
     * Local removal happens before listeners are called, so a listener that calls findFrd no
     * longer sees the friend.
     */
    public void frdRemoved(int jid) {
	removeRoster(jid);
	if (!mIMFriendEvents.isEmpty()) {
	    for (IIMFriendEvent event : mIMFriendEvents) {
		event.onFriendRemoved(jid);
	    }
	}
    }

    public void handleItemAdded(int jid) {

    }

    /**
     * Replaces any earlier timer with one that fires every 15 s after a first 15 s wait. A tick
     * broadcasts only while connected and mFirstPresence is still set. broadcastPresence clears
     * that flag, so later ticks do nothing until handleFirstPresenceBack or
     * cancelPostFirstPresence cancels the timer.
     */
    protected void broadcastFirstPresence() {
	cancelPostFirstPresence();
	mPostFirstPresenceTimer = new Timer();
	mPostFirstPresenceTimer.schedule(new TimerTask() {
	    @Override
	    public void run() {
		if (mConnected && mFirstPresence) {
		    broadcastPresence(BROADCAST_ALL, 0);
		    mFirstPresence = false;
		}
	    }
	}, MAX_WAITFOR_FIRSTPRESENCE, MAX_WAITFOR_FIRSTPRESENCE);
    }

    /**
     * The portrait hash is added only when the USERLOGO bit is set; for example BROADCAST_ALL &
     * BROADCAST_USERLOGO is 0x2E & 0x2 = 2, so it is included. The show type comes from
     * IMUserStatus's current status. The mode byte is 0 for the first presence and 2 afterwards,
     * and the flag is cleared after each send.
     */
    public void broadcastPresence(int nFlag, int nJid) {
	xim.BroadCastParam param = new xim.BroadCastParam(mMyNick,
		mMySign, IMUtility.IMVersionNow(), "", "", "",
		new xim.ServerParam(0, ""));
	boolean isShare = false;
	// check which type should be broadcasted
	if ((nFlag & BROADCAST_USERLOGO) > 0) {
	    param._imageMd5 = mMyPortraitMd5;
	}
	int nShowType = IMUtility.RCShowType2IM(IMUserStatus.inst().getStatus());
	String status = IMUtility.fillBroadcastXml(param, nFlag);
	broadCastPresence2(status, nShowType, nJid,
		(byte) (mFirstPresence ? 0 : 2));
	mFirstPresence = false;
    }

    /**
     * The nick and sign passed in replace the stored ones only in this payload, which is built
     * with just the SIGN flag and sent with show type 0 and mode 2.
     */
    public void broadCastSign(String nick, String sign) {
	xim.BroadCastParam param = new xim.BroadCastParam(mMyNick,
		mMySign, IMUtility.IMVersionNow(), "", "", "",
		new xim.ServerParam(0, ""));

	param._nick = nick;
	param._sign = sign;
	String status = IMUtility.fillBroadcastXml(param, BROADCAST_SIGN);
	broadCastPresenceSign(status, 0, (byte) 2);
    }

    /**
     * Does the same as cancelPostFirstPresence.
     */
    public void handleFirstPresenceBack() {
	if (mPostFirstPresenceTimer != null) {
	    mPostFirstPresenceTimer.cancel();
	}
	mPostFirstPresenceTimer = null;
    }

    public void sendMsg(boolean needReplied, String msg, String nick,
	    String date, int to, int type, int sentMsgId, long taskId) {

	// A type 0 message needs text; other types may go out with a null body.
	if (type == 0 && msg == null)
	    return;

	// When there is no client or the connection is down, nothing is sent and no sent result is
	// recorded.
	if (mJClient != null && mConnected) {
	    int color = 0;
	    int mask = 0;
	    long effects = 0L;

	    // Type 2 messages carry a fixed mask, effect and colour value in the subject; every other
	    // type sends zeros.
	    if (type == 2) {
		mask = 0x40000000;
		effects = 0xBFFFFFFFL;
		color = 0x666666;
	    }

	    // The sent result is recorded as successful on the service before the message is handed to
	    // the client.
	    if (needReplied) {
		RcService service = RcApplication
			.getContext().getService();
		if (service != null) {
		    service.setSentResult(sentMsgId, taskId, true);
		}
	    }

	    String subject = IMUtility.fillMsgSubjuectXml(mask, effects, color,
		    nick, null, type, sentMsgId);
	    JMessage jMsg = new JMessage((byte) 1, msg, mMyUid, to);
	    jMsg.setSubject(subject);
	    mJClient.Do(2, jMsg);
	}
    }

    /**
     * Sends a kind 6 message with body "reply" whose subject points at msgId. Unlike sendMsg it
     * does not check the connection or the client.
     */
    public void sendReplyMsg(int msgId, int to) {
	String subject = IMUtility.fillReplyMsgSubjectXml(msgId);
	JMessage jMsg = new JMessage((byte) 6, "reply", mMyUid, to);
	jMsg.setSubject(subject);
	mJClient.Do(2, jMsg);
    }

    /**
     * The invite has an empty body and travels inside the subject as server info, with message
     * type 1 and id 0.
     */
    public void inviteJoinVg(String nick, int sid, String serverName,
	    String extra, int to) {
	String inviteInfo = IMUtility
		.fillInviteToServerXml(sid, serverName, extra);
	String subject = IMUtility.fillMsgSubjuectXml(0, 0, 0, nick, inviteInfo,
		1, 0);
	JMessage jMsg = new JMessage((byte) 1, "", mMyUid, to);
	jMsg.setSubject(subject);
	mJClient.Do(2, jMsg);
    }

    protected void fetchRostersInfoLite() {
	fetchRostersInfoLite(getAllFrdIds());
    }

    /**
     * Fetched rosters that match a local entry update that entry's account, nick, sign and jifen
     * in place; others pass through to listeners without being stored. Sorting uses the fetched
     * roster's group ids. Every resulting display name is then written to the recent-friends table
     * and sent to recent-friend listeners as event 2.
     */
    protected void fetchRostersInfoLite(ArrayList<Integer> list) {
    	Fetcher.getInstance().getAccountsInfo(list,new Fetcher.IFetchEvent() {
    	    @Override
    	    public void onFetchResult(ArrayList<Roster> list) {
    		if (list != null) {
    		    ArrayList<Roster> newList = new ArrayList<Roster>();
    		    for (Roster roster : list) {
    			if (roster != null) {
    			    Roster exist = findFrd(roster.getUid());
    			    if (exist != null) {
								exist.setAccount(roster.getAccount());
    				exist.setNick(roster.getNick());
    				exist.setSign(roster.getSign());
    				exist.setJifen(roster.getJifen());
					sortFrds(roster);
    				newList.add(exist);
    			    } else {
    				newList.add(roster);
    			    }
    			}
    		    }
    		    onFlushFriendList(newList, 5);
    		    if (newList != null) {
    			SparseArray<String> sp = new SparseArray<String>();
    			SparseArray<Object> sp2 = new SparseArray<Object>();
    			for (Roster entity : newList) {
    			    sp.put(entity.getUid(), entity.getDisplayName());
    			    sp2.put(entity.getUid(), entity.getDisplayName());
    			}
    			RecentFrdDbHelper.getInstance(RcApplication.getContext())
    				.updateRecentName(sp);
    			onRecentFrdChanged(2, sp2);
    		    }
    		}
    	    }

    	    @Override
    	    public void onFetchFinished() {
    		
    	    }
    	});
        }

    /**
     * Only one invite fetch is pending at a time. Invites that arrive while the timer waits are
     * added to the same id list and fetched together. The timer is cleared when the fetch result
     * comes back.
     */
    private void fetchInvitingFriends(long delay) {
	// A timer that is already set means a batch is pending, so the new uid only joins the list and
	// is picked up by that batch or the follow-up round.
	if (mInviteNotificationTimer == null) {
	    mInviteNotificationTimer = new Timer();
	    mInviteNotificationTimer.schedule(new TimerTask() {
		@Override
		public void run() {
		    // The copy fixes this batch's ids. Uids queued during the fetch are not removed by the
		    // later removeAll and start the next round.
		    final ArrayList<Integer> ids = new ArrayList<Integer>(mInviteNotificationIdsList);
		    Fetcher.getInstance().getAccountsInfo(
			    ids,
			    new Fetcher.IFetchEvent() {

				@Override
				public void onFetchResult(
					ArrayList<Roster> list) {
				    Fetcher.getInstance().clearFetchEvent();
				    LogUtil.i(TAG,
					    "邀請中的信息返回，數量="
						    + (list == null ? 0 : list
							    .size()));
				    // The timer is cleared before the result is processed so the follow-up call
				    // near the end can schedule a new one.
				    clearInviteNotificationExecutor();
				    if (list != null) {
					for (Roster roster : list) {
					    // Rosters whose uid is no longer pending, for example one cleared by
					    // handleInviteDeclined in the meantime, are neither marked nor stored.
					    if (roster != null
						    && mInviteNotificationIdsList
							    .contains(roster
								    .getUid())) {
						// Type 2 marks a pending invite. The single group name comes from the
						// invite and is null when none was recorded.
						roster.setType(2);
						List<String> groupsList = new ArrayList<String>();
						groupsList
							.add(mInviteNotificationGroups
								.get(roster.getUid(),
									null));
						roster.setGroupNames(groupsList);
						Roster exist = findFrd(roster
							.getUid());
						if (exist != null) {
						    exist.setAccount(roster
							    .getAccount());
						    exist.setNick(roster
							    .getNick());
						    exist.setJifen(roster.getJifen());
						    exist.setSign(roster.getSign());
						} else {
						    // addFrd turns the group name into an id through GroupMgr, so a roster
						    // whose group has no Vector is not stored.
						    addFrd(roster);
						}

					    }
					}
					// The fetched ids leave both invite maps only after every returned roster has been
					// matched against them, so their groups are still readable inside the loop.
					mInviteNotificationIdsList.removeAll(ids);
					for (Integer id : ids) {
					    mInviteNotificationGroups.remove(id);
					}
					// Listeners get the whole returned list as an add flush (type 2), including
					// rosters that were skipped above.
					onFlushFriendList(list,
						2);
					if (!mInviteNotificationIdsList.isEmpty()) {
					    fetchInvitingFriends(manualInvite ? 0 : PING_INTERVAL);
					}
				    }
				}

				@Override
				public void onFetchFinished() {
				    LogUtil.i(TAG, "獲取邀請中的好友完成");
				}
			    });
		}
	    }, delay);
	}
    }

    private void clearInviteNotificationExecutor() {
	if (mInviteNotificationTimer != null) {
	    mInviteNotificationTimer.cancel();
	    mInviteNotificationTimer = null;
	}
    }

    /**
     * With null rosters and type 0, each listener is told only that the list should be redrawn.
     */
    public void onFlushFriendList() {
	onFlushFriendList(null, 0, null);
    }

    public void onFlushFriendList(IIMFriendsListEvent event) {
	onFlushFriendList(null, 0, event);
    }

    /**
     * @param rosters
     *            修改的好友
     * @param type
     *            1：整个好友列表被刷新，初始化或重新登陆才有数据 2：添加刷新，接受了添加好友，添加了陌生人，添加了新的分组
     *            3：删除刷新，删除好友，删除分组时会触发 4：改变类型刷新，从陌生人升级到好友等 5：好友信息改变类型刷新
     *            6：分组改变类型刷新
     */
    public void onFlushFriendList(ArrayList<Roster> rosters, int type) {
	// Every listener gets the same fixed status code 31 along with the changed rosters and the
	// change type.
	if (!mFriendEvents.isEmpty()) {
	    for (IIMFriendsListEvent event : mFriendEvents) {
		event.onFriendStatus(
			31, rosters,
			type, null);
	    }
	}
    }

    /**
     * Same as the two-argument form, except the given listener is passed as the fourth argument to
     * every registered listener.
     */
    public void onFlushFriendList(ArrayList<Roster> rosters, int type,
	    IIMFriendsListEvent event) {
	if (!mFriendEvents.isEmpty()) {
	    for (IIMFriendsListEvent event2 : mFriendEvents) {
		event2.onFriendStatus(
			31, rosters,
			type, event);
	    }
	}
    }

    public void onRecentFrdChanged(int event, SparseArray<Object> sp) {
	if (!mRecentFrdEvents.isEmpty()) {
	    for (IRecentFrdEvent e : mRecentFrdEvents) {
		e.onRecentFrdChanged(event, sp);
	    }
	}
    }

    /**
     * 通知栏更新
     */
    public void onNotificationsChanged(Notification notif) {
	// The no-argument overload sends a null notification, and listeners still get
	// NOTIFICATION_ARRIVED.
	if (mNotificationEvents != null && !mNotificationEvents.isEmpty()) {
	    for (INotificationEvent event : mNotificationEvents) {
		if (event != null) {
		    event.onNotificationStatus(
		    		INotificationEvent.NOTIFICATION_ARRIVED, notif);
		}
	    }
	}
    }

    public void onNotificationsChanged() {
	onNotificationsChanged(null);
    }

    /**
     * 删除当前用户聊天内容
     */
    public void deleteIMMessages(int chattingId) {
	IMMessageDbHelper.getInstance(RcApplication.getContext())
		.deleteIMMessages(chattingId);
    }

    /**
     * Sorts the Vector of each group id the roster names. An id with no Vector passes null to
     * SortUtil.sortFrds.
     */
    public void sortFrds(Roster roster) {
    // 重新排序
	List<Integer> groupIds = roster.getGroupIds();
	if (groupIds != null) {
	    for (Integer id : groupIds) {
		Vector<Roster> list = getAllFrds().get(id);
		SortUtil.sortFrds(list);
	    }
	}
    }

    /**
     * The roster is sorted into place before listeners are flushed, so they see the group in
     * order.
     */
    protected void addRoster(Roster roster) {
	addFrd(roster);
	sortFrds(roster);
	ArrayList<Roster> list = new ArrayList<Roster>();
	list.add(roster);
	onFlushFriendList(list, 2);
    }

    /**
     * A type 4 entry is also dropped from the application's stranger set and the stranger table.
     * The uid then leaves the roster and blacklistUids. If it is the roster moveToBlackList saved,
     * a block is sent with the saved nick; otherwise its recent state is set false and listeners
     * get a delete flush (type 3).
     */
    public void removeRoster(int uid) {
	Roster roster = findFrd(uid);
	if (roster != null) {
	    if (roster.getType() == 4) {
		RcApplication.getContext().getStrangerRosters().delete(uid);
		StrangerDbHelper.getInstance(RcApplication.getContext())
			.deleteStranger(uid);
	    }
	    deleteFrd(uid);
	    blacklistUids.remove(Integer.valueOf(uid));

	    if (mRosterMovingToBlackList != null
		    && mRosterMovingToBlackList.getUid() == uid) {
		// 原先是好友，移动到黑名单
		block(uid, mNickMovingToBlackList);
	    } else {
		ArrayList<Integer> uids = new ArrayList<Integer>();
		uids.add(uid);
		IMMessageDbHelper.getInstance(RcApplication.getContext())
			.updateRecentState(uids, false);
		ArrayList<Roster> list = new ArrayList<Roster>();
		roster.setUid(uid);
		list.add(roster);
		onFlushFriendList(list, 3);
	    }
	}
    }

    @Override
    public void block(int jid, String nick) {
	if (mConnected) {
	    JRosterItem item = basicJRosterItems.get(jid);
	    if (item == null) {
		item = new JRosterItem();
		item.setJid(jid);
	    }
	    item.setRemark(nick);
	    JRoster roster = new JRoster();
	    roster.setJid(mMyUid);
	    roster.setType((byte) 4);
	    roster.getBlacklist().put(jid, item);
	    mJClient.Do(0, roster);
	}
    }

    private boolean isReachFriendsLimit() {
	if (mTotalFrds >= MAX_FRIENDS_LIMIT) {
	    return true;
	}
	return false;
    }

    /**
     * Refreshes the nick first so the subscribe payload has the current one. Requests to oneself
     * or past the limit are refused. The default group name becomes null for the underlying call,
     * and group must not be null because compareTo is called on it. The result is true whenever
     * the request was handed on.
     */
    public boolean askToBeFriend(int jid, String remark, String extra,
	    String group, String toNick, String account) {
	boolean added = false;
	updateNick();
	if (!isReachFriendsLimit() && jid != mMyUid) {
	    String msg = IMUtility.fillSubscribeXml(mMyAccount, mMyNick, extra,
		    0, toNick, account);
	    askToBeFriend(
		    jid,
		    remark,
		    (group.compareTo(GroupMgr.MYFRIENDS_NAME) == 0 ? null : group),
		    msg);
	    added = true;
	}
	return added;
    }

    /**
     * An empty user-info string keeps the current nick, and a parse error is printed while the old
     * nick stays.
     */
    private void updateNick() {
	// 確保nick爲最新的
	String user = ProtoInterface.getInstance().getUserInfo(mMyUid);
	if (user.length() > 0) {
	    try {
		mMyNick = new JSONObject(user).getString("nick");
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Stores the new hash, then broadcasts with the USERLOGO flag only and target 0.
     */
    public void updatePortraitMD5(String md5) {
	mMyPortraitMd5 = md5;
	broadcastPresence(BROADCAST_USERLOGO, 0);
    }

    /**
     * Same nick refresh and default-group mapping as askToBeFriend; the subscribe payload has
     * empty extra, target nick and account.
     */
    public void acceptToBeFriend(int jid, String remark, String group) {
	updateNick();
	String msg = IMUtility.fillSubscribeXml(mMyAccount, mMyNick, "",
		0, "", "");
	acceptToBeFriend(jid, remark, (group.compareTo(GroupMgr.MYFRIENDS_NAME) == 0 ? null
		: group), msg);
    }

    /**
     * The decline type is written into the subscribe payload. The nick is not refreshed here, so
     * the stored one is used.
     */
    public void declineToBeFriend(int nJid, int type) {
	String msg = IMUtility.fillSubscribeXml(mMyAccount, mMyNick, "", type,
		"", "");
	refuseToBeFriend(nJid, msg);
    }

    /**
     * The roster and nick are saved before removal so removeRoster, reached through frdRemoved,
     * sends the block. When removeRelationship returns false nothing changes locally, but both
     * fields stay set.
     */
    public void moveToBlackList(int jid, String nick) {
	mRosterMovingToBlackList = findFrd(jid);
	mNickMovingToBlackList = nick;
	boolean flag = removeRelationship(jid, (byte) 2, false);
	if (flag) {
	    frdRemoved(jid);
	}
    }

    /**
     * Needs a local entry for the jid. It sends relation code 3 and says whether the entry is a
     * pending invite (type 2); only a true result removes it locally and notifies listeners.
     */
    public void removeRelationship(int jid) {
	Roster exist = findFrd(jid);
	if (exist == null) {
	    LogUtil.d(TAG, "正在刪除好友，但未找到該好友");
	    return;
	}
	boolean isInvited = exist.getType() == 2;
	boolean isInBlackList = exist.getType() == 1;
	String name = isInBlackList ? exist.getNick() : null;
	boolean flag = removeRelationship(jid, (byte) 3,
		isInvited);
	if (flag) {
	    frdRemoved(jid);
	}
    }

    /**
     * Removes the entry from memory, and a stranger's row from the stranger table, without telling
     * listeners or the server.
     */
    public void removeLocalFrd(Roster roster) {
	if (roster != null) {
	    if (roster.getType() == 4) {
		StrangerDbHelper.getInstance(RcApplication.getContext())
			.deleteStranger(roster.getUid());
	    }
	    deleteFrd(roster.getUid());
	}
    }
}
