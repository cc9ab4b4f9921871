/*
 * Keeps the instant-messaging session for the signed-in user. It opens a JClient connection,
 * watches it with timers, and turns the events JClient returns through onNotify into friend-list,
 * blacklist, presence, invite and message updates. A login builds a fresh client and sends a
 * roster request. A one-second watchdog logs in again if no connect event arrives, and once
 * connected a 20-second ping cycle does the same after two unanswered pings. The first roster
 * after each connect rebuilds the friend list, groups and blacklist, and later rosters apply
 * block, unblock, add and remove changes. Logout sends an offline presence while still connected,
 * clears the shared state and stops its timers before releasing the client.
 */
package braderix.im;

import JNI.pack.ProtoEvent;
import JNI.pack.ProtoInterface;

import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.db.IMMessageDbHelper;
import braderix.db.PortraitDbHelper;
import braderix.db.RecentFrdDbHelper;
import braderix.db.StrangerDbHelper;
import braderix.encrypt.XmlParse;
import braderix.pack.model.IMMessage;
import braderix.pack.model.RecentFrd;
import braderix.pack.model.Roster;
import braderix.pack.model.RosterGroup;
import braderix.pack.ui.RcApplication;
import braderix.proto.ByteConvert;
import braderix.proto.IAccountEvent;
import braderix.proto.IIMFriendsListEvent;
import braderix.proto.ILinkEvent;
import braderix.service.RcService;
import braderix.utils.CacheUtil;
import braderix.utils.DateUtil;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.MediaUtil;
import braderix.utils.NotifyUtil;
import braderix.utils.SharedPreferencesUtil;
import braderix.utils.im.IMMessageUtil;

public class IMMgr extends BasicIMMgr implements JClient.JHandler {
	private final String TAG = "IMMgr";

	/**
	 * Bit flags for broadcastPresence. BROADCAST_ALL is 0x002|0x004|0x008|0x020 = 0x02E (46), so
	 * it covers the logo, server, AFK and game bits but leaves out 0x001 and 0x010.
	 */
	public static final int BROADCAST_EFFECT = 0X001;
	public static final int BROADCAST_USERLOGO = 0X002;
	public static final int BROADCAST_SERVER = 0X004;
	public static final int BROADCAST_AFK = 0X008;
	public static final int BROADCAST_SIGN = 0X010;
	public static final int BROADCAST_GAME = 0X020;
	public static final int BROADCAST_ALL = 0X02E;

	private long mStartConnectIMTime = 0L;

	/**
	 * Counts pings sent since the last reply. pingServer increments it, and onPing and
	 * onIMConnectted reset it to 0. When it reaches 2, the next ping tick forces a reconnect.
	 */
	private int mPingFailedTimes = 0;
	// 上一次ping的時間
	private long mLastPingTimestamp = System.currentTimeMillis();

	// 好友推送上下线信息是否初始化
	private boolean _isInitFiendFeed = false;

	/**
	 * True until the first roster after a connect arrives. That roster causes a full rebuild in
	 * initFrd, and later rosters are applied as changes. onIMConnectted and logoutIM set it back
	 * to true.
	 */
	private boolean isFirstTimeRosterUpdate = true;

	// 定时连接IM服务器
	private Timer mIMConnectTimer = null;

	private Timer mIMPingTimer = null;

	private Timer mDelayLoadFriendTimer = null;

	private Timer mRosterRetryTimer = null;

	/**
	 * Counts the retry runs that still found friends without an account. cancelRosterRetryTask
	 * resets it to 0, so each new schedule gets the full allowance.
	 */
	private int mRosterRetryTimes = 0;

	private final int MAX_ROSTER_RETRY_TIMES = 6;

	/**
	 * Tears down the IM session first and then the native channel. It drops the given link
	 * listener if one is passed, and only then asks the native layer to log out.
	 */
	public void logoutRC(ILinkEvent event) {
		logoutIM();
		ProtoInterface.getInstance().destroyChannelProcess();
		
		LogUtil.d(TAG, "\u5df2\u57f7\u884cdestroyChannelProcess");
		if (null != event) {
			ProtoEvent.getInstance().revoke(event);
		}
		
		ProtoInterface.getInstance().logoutRC_jni();
	}

	public void setStartConnectTime(long startTime) {
		mStartConnectIMTime = startTime;
	}

	// 停止连接状态确认的定时器
	private void cancelIMReconnect() {
		if (mIMConnectTimer != null) {
			mIMConnectTimer.cancel();
			mIMConnectTimer = null;
		}
	}

	/**
	 * Replaces any running ping cycle with one that first fires 20 s after the call and then every
	 * 20 s. The task runs on the Timer's own thread, so pingServer runs off the caller's thread.
	 */
	private void startIMPingTask() {
		cancelIMPingTask();

		mIMPingTimer = new Timer();

		mIMPingTimerTask = new TimerTask() {
			@Override
			public void run() {
				pingServer();
			}
		};
		mIMPingTimer.schedule(mIMPingTimerTask, 20000, 20000);

	}

	/**
	 * Kept apart from the Timer so that cancelIMPingTask can cancel the task object itself.
	 */
	private TimerTask mIMPingTimerTask = null;

	private void cancelIMPingTask() {
		if (mIMPingTimer != null) {
			mIMPingTimer.cancel();
			mIMPingTimer = null;
		}
		
		// The loop retries TimerTask.cancel up to 21 times with 100 ms pauses, about 2.1 s at
		// most. It then drops the reference whatever the outcome.
		if (mIMPingTimerTask != null) {
			int count = 0;
			while (true) {
				if (mIMPingTimerTask.cancel()) {
					break;
				}
				count++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (count > 20) {
					break;
				}
			}
			mIMPingTimerTask = null;
		}
	}

	private void cancelDelayLoadFriendTask() {
		if (mDelayLoadFriendTimer != null) {
			mDelayLoadFriendTimer.cancel();
			mDelayLoadFriendTimer = null;
		}
	}

	private void cancelRosterRetryTask() {
		mRosterRetryTimes = 0;
		if (mRosterRetryTimer != null) {
			mRosterRetryTimer.cancel();
			mRosterRetryTimer = null;
		}
	}

	/**
	 * Counts the seconds the connect watchdog has waited without mConnected becoming true.
	 */
	private int mIMConnectTimeCount = 0;

	/**
	 * 登入成功后使用，初始化一些数据
	 *
	 * @param myId
	 * @param myAccount
	 */
	public void loginIM(int myId, String myAccount) {
		LogUtil.d(TAG, "Start LOGIN IM");
		mMyUid = myId;
		mMyAccount = ByteConvert.copyString(myAccount);
		mMyNick = ByteConvert.copyString(myAccount);

		loginIM();

		// Listeners get state 2 when a login starts. onIMConnectted later reports 1 and
		// onIMDisconnectted reports 3.
		if (!mFriendEvents.isEmpty()) {
			for (IIMFriendsListEvent event : mFriendEvents) {
				event.onIMConnectStateChanged(2);
			}
		}

		cancelIMReconnect();
		mIMConnectTimeCount = 0;
		// The watchdog starts at once. It stops itself when onIMConnectted has set mConnected. Its
		// timeout path calls this method again, which cancels the old timer and starts a new one.
		mIMConnectTimer = new Timer();
		mIMConnectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mIMConnectTimer != null) {
					if (mConnected) {// IM连接成功
						LogUtil.i(TAG, "*********\u9023\u63a5IM\u6210\u529f\uff0c\u6b63\u5728\u53d6\u6d88\u5b9a\u6642\u5668");

						cancelIMReconnect();
					} else {// IM连接超时，直到IM连接返回，onNotify就会被触发
						// Ticks come once per second, so reconnecting starts after about 61 s
						// without a connection. The counter is reset here, when it passes 60, and when a login starts.
						mIMConnectTimeCount++;
						if (mIMConnectTimeCount > 60) {
							mIMConnectTimeCount = 0;
							LogUtil.i(TAG, "*********\u9023\u63a5IM\u8d85\u6642\uff0c\u6b63\u5728\u53d6\u6d88\u5b9a\u6642\u5668");

							cancelIMReconnect();

							onIMDisconnectted();
							LogUtil.i(TAG, "*********\u8d85\u6642\uff0c\u518d\u4f86\u4e00\u6b21");
							loginIM(RcApplication.getContext().getUid(),
									RcApplication.getContext().getAccount());
						}
					}
				}
			}
		}, 0, 1000);
	}

	/**
	 * 建立 與 IM 連接，需要：mMyUid
	 */
	private void loginIM() {
		// Releases the previous client with Unit before building a new one bound to mMyUid and
		// this handler.
		if (mJClient != null) {
			mJClient.Unit();
		}
		mJClient = new JClient();
		mJClient.Init(mMyUid, this);

		// Action 0 carries a type-0 JRoster for the user's own uid. Roster data later comes back
		// through onNotify type 0.
		JRoster pkg = new JRoster();
		pkg.setType((byte) 0);
		pkg.setJid(mMyUid);

		mJClient.Do(0, pkg);
	}

	public void logoutIM() {
		// The offline presence (type 1, addressed to 0) goes out only while connected. It has to
		// be sent before the client is released and nulled below.
		if (mJClient != null && mConnected) {
			JPresence presence = new JPresence((byte) 1, mMyUid, 0);
			mJClient.Do(1, presence);
		}

		// Setting isFirstTimeRosterUpdate back to true makes the first roster after the next login
		// rebuild the list instead of being applied as changes.
		mConnected = false;
		isFirstTimeRosterUpdate = true;
		basicJRosterItems.clear();

		blacklistUids.clear();

		GroupMgr.getInstance().clear();

		afterLogoutIM();

		if (mJClient != null) {
			mJClient.Unit();
			mJClient = null;
		}
	}

	/**
	 * 断开IM连接之后的处理
	 */
	private void afterLogoutIM() {

		mMyUid = 0;
		mMyNick = null;
		mMySign = null;
		mPingFailedTimes = 0;
		// Runs before Unit(). Also stops the ping, delayed friend-load, roster retry and reconnect
		// timers and the first-presence timer.
		mFirstPresence = false;
		cancelIMPingTask();
		cancelDelayLoadFriendTask();
		cancelRosterRetryTask();
		cancelIMReconnect();

		if (mPostFirstPresenceTimer != null)
			mPostFirstPresenceTimer.cancel();
		mPostFirstPresenceTimer = null;

		cancelPostFirstPresence();

		mStartConnectIMTime = 0L;

		_isInitFiendFeed = false;

		mTotalFrds = 0;

	}
	
	/**
	 * Unlike logoutIM, this keeps mJClient and the user fields. Only the connection flag and the
	 * timers are reset before listeners get state 3.
	 */
	private void onIMDisconnectted() {
		setConnected(false);
		cancelIMReconnect();
		cancelIMPingTask();
		cancelDelayLoadFriendTask();
		cancelRosterRetryTask();

		if (!mFriendEvents.isEmpty()) {
			for (IIMFriendsListEvent event : mFriendEvents) {
				event.onIMConnectStateChanged(3);
			}
		}

	}

	/**
	 * Reached from the ping timer thread after two unanswered pings. It stops pinging and does a
	 * full login with the application's stored uid and account.
	 */
	private void pingIMFailed() {
		cancelIMPingTask();
		setConnected(false);
		LogUtil.d(TAG, "Ping\u5931\u6557\u6b21\u6578\u5df2\u9054\u4e0a\u9650\uff0c\u6e96\u5099\u91cd\u65b0\u9023\u63a5IM");
		loginIM(RcApplication.getContext().getUid(), 
				RcApplication.getContext().getAccount());
	}

	/**
	 * Handles events from JClient: 0 is a roster, 1 a presence, 2 a message, 4 a connect, 7 a
	 * subscription and 8 a ping reply. Type 6 is ignored, and any other type throws a
	 * RuntimeException on the calling thread.
	 */
	@Override
	public void onNotify(int type, JData data) {
		
		switch (type) {
		case 0:// 已连接IM并初始化C++部分
			LogUtil.i(TAG, "onNotify----- roster--------");
			onRosterUpdate((JRoster) data);
			break;
		case 1:
			onPresence((JPresence) data);
			break;

		case 2:
			JMessage jMsg = (JMessage) data;

			int from = jMsg.getFrom();
			// Messages from blacklisted senders and messages of type 5 are dropped. Carriage
			// returns in the body become newlines before the message is handled.
			if (!blacklistUids.contains(from) && jMsg != null) {
				if (jMsg._type != 5) {

					String body = jMsg.getBody();

					if (body != null) {
						body = body.replace("\r", "\n");
					}
					jMsg.setBody(body);
					
					// 收到消息
					onNewMsg(jMsg);

				}
			}
			break;
		case 4:
			LogUtil.i(TAG, "onNotify----- IM \u9023\u63a5\u4e0a--------");
			onIMConnectted();
			break;
		case 6:
			break;
		case 8:
			onPing(type);
			break;
		case 7:
			onInvite((JSubscribe) data);
			break;
		default:
			LogUtil.e(TAG, "------Exception----onNotify default-------");
			throw new RuntimeException("xxxx");
		}
	}

	/**
	 * Subscription type 0 is a friend request, 2 an acceptance and 3 a refusal. For types 0 and 3
	 * the direction comes from comparing from and to with mMyUid. For type 2 it comes from whether
	 * the parsed detail has an empty target account.
	 */
	private void onInvite(JSubscribe invite) {
		JSubscribeDetail detail = XmlParse.parserJSubscribe(invite);
		
		int type = invite.getType();
		
		switch (type) {
		case 0:
			if (invite.getTo() == mMyUid) {
				LogUtil.i(TAG, "\u6709\u4eba\u8981\u6dfb\u52a0\u6211\u70ba\u597d\u53cb=" + invite.getMessage());
				int fromId = detail.getFrom();
				Roster exist = findFrd(fromId);
				// Requests from users kept as type 1 or type 3 are only logged.
				// handleAfterBlockUnblock gives those types to blacklisted entries.
				if (exist != null
						&& (exist.getType() == 1 || exist.getType() == 3)) {
					// 被我拉黑或封锁的人
					LogUtil.i(TAG, "\u6b64\u4eba\u88ab\u6211\u5c01\u9396\u6216\u5728\u6211\u9ed1\u540d\u55ae\u4e2d\uff0c\u4e0d\u8655\u7406,type=" + exist.getType());
				} else {
					handleInvitedNotification(detail, true);
				}
				
			} else if (invite.getFrom() == mMyUid) {
				LogUtil.i(TAG, "\u6211\u50b3\u9001\u4e86\u4e00\u500b\u6dfb\u52a0\u597d\u53cb\u7684\u8acb\u6c42");
				handleInviteNotification(detail, false);
			}

			break;
		case 2:
			int jidFrom = invite.getFrom();
			int jidTo = invite.getTo();
			if ("".equals(detail.getMessageAccountTo())) {
				handleInviteAccepted(detail, false);
			} else {
				handleAcceptInvited(detail, false);
			}
			break;
		case 3:
			int jidFrom1 = invite.getFrom();
			int jidTo1 = invite.getTo();
			if (jidTo1 == mMyUid) {
				// 被对方拒绝
				handleInviteDeclined(detail, false);
			} else if (jidFrom1 == mMyUid) {
				// 我拒绝了对方的好友请求
				handleDeclineInvited(detail, false);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * The user's own available presence is the echo of the first presence. Any other presence
	 * updates the friend found by the sender's uid. Presences from users not in the friend list
	 * are parsed and then discarded.
	 */
	private void onPresence(JPresence presence) {
		if (presence.getFrom() == mMyUid && presence.getType() == 0) {
			// 初次上線處理
			handleFirstPresenceBack();
		} else {

			int jid = presence.getFrom();
			// 好友更新上下線通知

			String md5 = null;
			int vgId = 0;
			String vgName = null;
			String rcVersion = null;
			JSONObject jObj;
			// The status text is read as JSON. A missing key leaves md5, vgName or rcVersion null
			// and vgId 0, and these defaults are still written to the friend below, replacing
			// earlier values.
			try {
				jObj = XmlParse.getXmlJson(presence.getStatus());
				if (jObj != null) {
					if (jObj.has("md5")) {
						md5 = jObj.getString("md5");
					}

					if (jObj.has("sid")) {
						vgId = jObj.getInt("sid");
					}
					if (jObj.has("servername")) {
						String vgNameBase64 = jObj.getString("servername");
						// The servername value arrives Base64-encoded and is decoded into a String
						// with the platform's default charset.
						vgName = new String(Base64.decode(vgNameBase64,
								Base64.DEFAULT));
					}
					if (jObj.has("version")) {
						rcVersion = jObj.getString("version");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Roster item = findFrd(jid);
			if (item != null) {
				item.setCurVgId(vgId);
				item.setCurVgName(vgName);
				item.setRcVersion(rcVersion);

				// A non-empty md5 is recorded in both the in-memory portrait cache and the
				// portrait table, with flag 1.
				if (!TextUtils.isEmpty(md5)) {
					item.setNewPortraitMD5(md5);
					CacheUtil.sNewFriendPortraits.put(jid, md5);
					// 更新为新的md5
					PortraitDbHelper.getInstance(RcApplication.getContext())
							.putPortrait(jid, md5, 1);
				}

				int nType = presence.getType(); // 0=Available，1=Offline
				if (nType == 0) {
					broadcastPresence(BROADCAST_ALL, jid);
				}

				// For available presences the show value is kept. Type 1 forces -1, so show 2 with
				// type 1 stores -1.
				int status = presence.getShow(); // -1=Offline

				if (1 == nType) {
					status = -1;
				}
				item.setStatus(status);

				// The updated friend is re-sorted and pushed to three sets of listeners: list
				// listeners as a single-item flush of kind 1, recent-chat listeners as a
				// uid-to-status entry, and per-friend listeners.
				ArrayList<Roster> list = new ArrayList<Roster>();
				item.setUid(jid);
				list.add(item);
				sortFrds(item);
				onFlushFriendList(list, 1);
				
				SparseArray<Object> sp = new SparseArray<>();
				sp.put(jid, status);
				onRecentFrdChanged(1, sp);
				
				if (!mIMFriendEvents.isEmpty()) {
					for (IIMFriendEvent event : mIMFriendEvents) {
						event.onFriendStatusChanged(jid, status);
					}
				}
			}
		}
	}

	/**
	 * Runs on the ping timer thread. With a 20 s period and no replies, the ping at 20 s raises
	 * the count to 1 and the ping at 40 s raises it to 2. At 60 s the count of 2 triggers
	 * pingIMFailed. Any onPing in between resets the count to 0.
	 */
	private void pingServer() {
		if (!mConnected) {
			return;
		}
		if (mPingFailedTimes >= 2) {
			pingIMFailed();
		} else {
			LogUtil.d(TAG,
					"Ping!"
							+ "\u8ddd\u96e2\u4e0a\u4e00\u6b21Ping\u6642\u9593\u9593\u9694="
							+ (System.currentTimeMillis() - mLastPingTimestamp)
							+ ",\u5931\u6557\u6b21\u6578=" + mPingFailedTimes);
			mLastPingTimestamp = System.currentTimeMillis();
			mPingFailedTimes++;
			pingServer2();
		}
	}

	/**
	 * Action 5 sends the ping. Nothing is sent if the client was already released after the
	 * connection check.
	 */
	private void pingServer2() {
		if (mConnected) {
			if (mJClient == null) {
				return;
			}
			JPing pack = new JPing();
			mJClient.Do(5, pack);
			LogUtil.d(TAG, "\u5df2\u57f7\u884cPing");
		}
	}

	/**
	 * Only sets the flag. onIMConnectted calls it 800 ms after connecting.
	 */
	private void initFriendFeed() {
		if (!_isInitFiendFeed) {
			_isInitFiendFeed = true;
		}
	}

	/**
	 * Sets up the connected state: the next roster is treated as a full list again and a first
	 * presence is expected. Listeners then get state 1, the pings start, and the friend-feed flag
	 * is set 800 ms later.
	 */
	private void onIMConnectted() {
		mPingFailedTimes = 0;
		mConnected = true;
		isFirstTimeRosterUpdate = true;
		mFirstPresence = true;
		if (!mFriendEvents.isEmpty()) {
			for (IIMFriendsListEvent fe : mFriendEvents) {
				fe.onIMConnectStateChanged(1);
			}
		}

		startIMPingTask();
		cancelDelayLoadFriendTask();

		mDelayLoadFriendTimer = new Timer();
		mDelayLoadFriendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				initFriendFeed();
			}
		}, 800);

	}

	/**
	 * false disconnects without logging out. true always starts a fresh login, even while a
	 * session is connected.
	 */
	public void localNetworkChanged(boolean connAndWifi) {
		if (!connAndWifi) {// 网络断开或网络类型不合法
			onIMDisconnectted();
		} else {// 网络重连或网络类型变化
			loginIM(RcApplication.getContext().getUid(),
					RcApplication.getContext().getAccount());
		}
	}

	/**
	 * The first roster after a connect rebuilds everything. Later rosters carry a type: 4 blocks
	 * and 5 unblocks the uids in the blacklist map. Types 2 and 3 remove the listed items, and 3
	 * also unblocks them. Any other type adds or replaces items in basicJRosterItems.
	 */
	private void onRosterUpdate(JRoster roster) {
		if (isFirstTimeRosterUpdate) {
			isFirstTimeRosterUpdate = false;
			initFrd(roster);
		} else {
			byte type = roster.getType();
			if (5 == type || 4 == type) {
				Iterator<Map.Entry<Integer, JRosterItem>> iter = roster.getBlacklist().entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<Integer, JRosterItem> entry = iter.next();
					int uid = entry.getKey();

					if (4 == type) {

						blacklistUids.add(Integer.valueOf(uid));
						// Blocking also sends an offline presence to that uid. Unblocking
						// broadcasts all presence flags to it again.
						setInvisiableAfterBlock(uid);

					} else {
						blacklistUids.remove(Integer.valueOf(uid));
						broadcastPresence(BROADCAST_ALL, uid);
					}
				}
				// Called once after the whole batch, so the friend list is regrouped a single
				// time.
				handleAfterBlockUnblock();
			} else {
				Iterator<Map.Entry<Integer, JRosterItem>> iter = roster.getItems()
						.entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry<Integer, JRosterItem> pair = iter.next();

					JRosterItem rosterItem = pair.getValue();

					int jid = rosterItem.getJid();

					// The user's own uid and 0 never enter or leave basicJRosterItems here.
					if (mMyUid == jid || jid == 0) { // 0 没用
						// Nothing to do
					} else if (type == 2
							|| 3 == type) {
						// 是移除
						basicJRosterItems.delete(jid);
						if (3 == type) {
							blacklistUids.remove(Integer.valueOf(jid));
						}
						frdRemoved(jid);
					} else {
						// 是添加或更新
						JRosterItem exist = basicJRosterItems.get(jid);
						if (exist == null) {
							basicJRosterItems.put(jid, rosterItem);
						} else {
							basicJRosterItems.put(jid, rosterItem);
						}
					}
				}
			}
		}
	}

	/**
	 * 有异动的需要考虑已经成为好友的申请和已经被移除黑名单
	 */
	public void handleAfterBlockUnblock() {
		// Rebuilds the blacklist markings from blacklistUids. Each type-1 entry is removed and
		// kept in tm, and each type-3 friend is reset to 0. Then each blacklisted uid still in the
		// list becomes type 3. Any other blacklisted uid is added back as a type-1 entry in the
		// blacklist group with status -1.
		SparseArray<Roster> tm = new SparseArray<>();
		Collection<Vector<Roster>> coll = getAllFrds().values();
		if (coll != null) {
			Iterator<Vector<Roster>> it = coll.iterator();
			if (it != null) {
				while (it.hasNext()) {
					Vector<Roster> list = it.next();
					Iterator<Roster> ite = list.iterator();
					while (ite.hasNext()) {
						Roster roster = ite.next();
						int uid = roster.getUid();
						if (roster.getType() == 1) {
							// 黑名单分组中的条目，先移除，后面按 blacklistUids 重新加入
							tm.put(uid, roster);
						} else if (roster.getType() == 3) {
							// 恢复为普通好友，后面按 blacklistUids 重新标记
							findFrd(uid).setType(0);
						}

					}
				}

				// Deletion waits until the walk is done, so the friend vectors are not changed
				// while they are being iterated.
				if (tm != null && tm.size() > 0) {
					int size = tm.size();
					for (int i = 0; i < size; i++) {
						int key = tm.keyAt(i);
						deleteFrd(key);
					}
				}
			}
		}

		for (Integer uid : blacklistUids) {
			Roster exist = findFrd(uid);

			if (exist != null) {
				exist.setType(3);
			} else {
				// For the re-added entry, the old removed object is used first. Next comes
				// mRosterMovingToBlackList when its uid matches, and only otherwise a bare Roster
				// holding just the uid.
				Roster tempRoster = tm.get(uid);
				if (tempRoster != null) {
					List<String> groups = new ArrayList<String>();
					groups.add(GroupMgr.BLACKLIST_NAME);
					tempRoster.setGroupNames(groups);
					tempRoster.setType(1);
					tempRoster.setStatus(-1);
					addFrd(tempRoster);
				} else if (mRosterMovingToBlackList != null
						&& mRosterMovingToBlackList.getUid() == uid) {
					Roster roster = mRosterMovingToBlackList;
					List<String> groups = new ArrayList<String>();
					groups.add(GroupMgr.BLACKLIST_NAME);
					roster.setGroupNames(groups);
					roster.setType(1);
					roster.setStatus(-1);
					addFrd(roster);
				} else {
					Roster roster = new Roster();
					roster.setUid(uid);
					List<String> groups = new ArrayList<String>();
					groups.add(GroupMgr.BLACKLIST_NAME);
					roster.setGroupNames(groups);
					roster.setType(1);
					roster.setStatus(-1);
					addFrd(roster);
				}
			}
		}
		// mRosterMovingToBlackList is used by one pass only and cleared whether or not it was
		// used.
		tm.clear();
		mRosterMovingToBlackList = null;
		onFlushFriendList();
	}

	/**
	 * 拉黑用户后，向该用户发送下线状态，使自己对其不可见
	 * 
	 * @param uid
	 */
	private void setInvisiableAfterBlock(int uid) {
		// Sends a type-1 presence addressed to the blocked uid. Nothing is sent while
		// disconnected.
		if (mJClient != null && mConnected) {
			JPresence presence = new JPresence((byte) 1, mMyUid, uid);
			mJClient.Do(1, presence);
		}
	}

	/**
	 * The list is cleared and flushed before anything is rebuilt. initBlacklistUids must run
	 * before handleRosterInit, which works from a copy of blacklistUids.
	 */
	private void initFrd(JRoster roster) {
		// 开始初始化好友列表
		clearFrds();
		onFlushFriendList();
		// 保留最原始的roster list
		initBasicJRosterItems(roster);
		initBlacklistUids(roster);
		initGroups(roster);

		// idsSet stays null for an empty or missing item map, and then both background threads do
		// nothing. Otherwise they receive the roster's live key set, not a copy.
		Set<Integer> idsSet = null;
		if (roster._items != null) {
			Set<Integer> set = roster._items.keySet();
			if (set != null && set.size() > 0) {
				idsSet = set;
			}
		}
		StrangersHandleThread sht = new StrangersHandleThread(idsSet);
		sht.start();

		NotRecentHandleThread nht = new NotRecentHandleThread(idsSet);
		nht.start();

		handleRosterInit(roster);
	}

	private void initGroups(JRoster roster) {
		// Each group id known to GroupMgr gets an empty vector in the friend map.
		GroupMgr.getInstance().initGroups(mMyUid, roster);
		ArrayList<RosterGroup> list = GroupMgr.getInstance().getGroups();
		for (RosterGroup entity : list) {
			getAllFrds().put(entity.getId(), new Vector<Roster>());
		}
	}

	private void initBasicJRosterItems(JRoster roster) {
		basicJRosterItems.clear();
		final Map<Integer, JRosterItem> items = roster.getItems();
		final Set<Map.Entry<Integer, JRosterItem>> entrySet = items.entrySet();

		Iterator<Map.Entry<Integer, JRosterItem>> it = entrySet.iterator();

		while (it.hasNext()) {
			final Map.Entry<Integer, JRosterItem> entry = it.next();
			// Entries are cloned, so later changes to the roster items do not reach
			// basicJRosterItems. One such change is the group rewrite in handleRosterInit.
			basicJRosterItems.put(entry.getKey(), entry.getValue().clone());
		}
	}

	private void initBlacklistUids(JRoster roster) {
		blacklistUids.clear();
		final Map<Integer, JRosterItem> items = roster.getBlacklist();
		Set<Map.Entry<Integer, JRosterItem>> entrySet = items.entrySet();
		Iterator<Map.Entry<Integer, JRosterItem>> it = entrySet.iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, JRosterItem> entry = it.next();
			JRosterItem r = entry.getValue();
			blacklistUids.add(r.getJid());
			Roster obj = new Roster();
			obj.setUid(r.getJid());
			obj.setRemark(r.getRemark());
		}
	}

	/**
	 * 处理所有好友请求
	 * 
	 * @param roster
	 */
	public void handleRosterInit(JRoster roster) {

		// Builds one Roster per friend item, skipping the own uid, 0 and Integer.MAX_VALUE.
		// mTotalFrds grows once per friend and once per remaining blacklisted uid. Example: items
		// {7, 9} with blacklist {9, 12} leave 7 with its default type and make 9 type 3. 12
		// becomes a type-1 blacklist-group entry unless 12 is a key of the friend map. mTotalFrds
		// grows by 3.
		Map<Integer, JRosterItem> friendsMap = roster.getItems();
		// -- 开始过滤 -- 可能添加未通过的好友会出现在黑名单中，故后续需要作处理---Start
		ArrayList<Integer> blacklistUidsBackup = (ArrayList<Integer>) blacklistUids.clone();
		// -- 开始过滤 -- End

		for (Map.Entry<Integer, JRosterItem> entry : friendsMap.entrySet()) {

			JRosterItem item = entry.getValue();
			int jid = item.getJid();
			if (jid == mMyUid || jid == 0 || jid == Integer.MAX_VALUE)
				continue;

			Roster info = new Roster();
			info.setUid(jid);
			info.setRemark(item.getRemark());
			
			List<String> groups = item.getGroups();
			// 无用的分组替换为 null
			List<String> groupsNew = new ArrayList<>();
			if (groups != null) {
				int size = groups.size();
				for (int i = 0; i < size; i++) {
					String group = groups.get(i);
					if (group != null && GroupMgr.sUselessGroups.contains(group)) {
						groupsNew.add(null);
					} else {
						groupsNew.add(group);
					}
				}
			}
			item.setGroups(groupsNew);
			info.setGroupNames(groupsNew);
			addFrd(info);
			// A friend who is also blacklisted is marked type 3 and taken out of the backup list.
			// Only blacklisted non-friends are left for the next loop.
			for (int i = 0; i < blacklistUidsBackup.size(); i++) {
				if (blacklistUidsBackup.get(i) == jid) {
					info.setType(3);
					// 把 黑名单好友从集合去除，后续做处理
					blacklistUidsBackup.remove(i);
				}
			}
			mTotalFrds++;
		}

		// -- 开始好友请求之外的请求解析 -- Start
		Iterator<Integer> it = blacklistUidsBackup.iterator();
		while (it.hasNext()) {
			int id = it.next();
			if (!getAllFrds().containsKey(id)) {
				Roster info = new Roster();
				info.setUid(id);
				ArrayList<String> groupsList = new ArrayList<String>();
				groupsList.add(GroupMgr.BLACKLIST_NAME);
				info.setType(1);
				info.setGroupNames(groupsList);
				addFrd(info);
			}
			mTotalFrds++;
		}
		// -- 开始好友请求之外的请求解析 -- End

		onFlushFriendList(new IIMFriendsListEvent() {
			
			@Override
			public void onUpdateFinished() {
				LogUtil.d(TAG, "onFlushFriendList ---fetchRostersInfoLite");
				fetchRostersInfoLite();
			}
			
			@Override
			public void onIMConnectStateChanged(int state) {
				
			}
			
			@Override
			public void onFriendStatus(int status, ArrayList<Roster> rosters, int type,
					IIMFriendsListEvent event) {
				
			}
		});

		// 定时重新获取缺少账号信息的好友
		cancelRosterRetryTask();
		// Every 30 s, starting now, retries friends that have no account. Each run that finds some
		// increments mRosterRetryTimes, and the 6th such run cancels instead of fetching. That
		// allows at most 5 targeted fetches, at 0, 30, 60, 90 and 120 s, with the cancel at 150 s.
		// An empty friend map triggers a full fetch without counting a run.
		mRosterRetryTimer = new Timer();
		mRosterRetryTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (getAllFrds() == null || getAllFrds().isEmpty()) {
					fetchRostersInfoLite();
				} else {
					ArrayList<Integer> uids = new ArrayList<>();
					Collection<Vector<Roster>> coll = getAllFrds().values();
					if (coll != null) {
						Iterator<Vector<Roster>> it = coll.iterator();
						if (it != null) {
							while (it.hasNext()) {
								Vector<Roster> list = it.next();
								// The vector is copied into an ArrayList first, so changes made to
								// it meanwhile cannot break this iteration.
								Iterator<Roster> ite = new ArrayList<Roster>(list).iterator();
								while (ite.hasNext()) {
									Roster entity = ite.next();
									String account = entity.getAccount();
									if (TextUtils.isEmpty(account)) {
										uids.add(entity.getUid());
									}
								}
							}
						}
					}

					if (uids.isEmpty() //  完成所有账号信息更新，跳出循环
							|| ++mRosterRetryTimes >= MAX_ROSTER_RETRY_TIMES) {//请求最大 MAX_ROSTER_RETRY_TIMES 次，不再请求
						LogUtil.i(TAG, "\u6240\u6709\u597d\u53cb\u4fe1\u606f\u5747\u6709\u6216\u6b21\u6578\u9054\u5230\u4e0a\u9650\uff0c\u53d6\u6d88\u5b9a\u6642\u5668"
								+ mRosterRetryTimes);
						cancelRosterRetryTask();
					} else {
						LogUtil.i(TAG, "\u6709\u597d\u53cb\u4fe1\u606f\u672a\u7372\u53d6\u5230\uff0c\u518d\u6b21\u53bb\u7372\u53d6" + mRosterRetryTimes);
						fetchRostersInfoLite(uids);
					}
				}

			}
		}, 0, 30000);

		broadcastFirstPresence();
	}

	public void onFrdRemoved(int uid) {

	}
	
	/**
	 * Any ping reply marks the session connected and clears the failure count. This keeps
	 * pingServer from reconnecting.
	 */
	public void onPing(int type) {
		LogUtil.d("onRing", "receive Ping page");
		mConnected = true;
		mPingFailedTimes = 0;
	}

	/**
	 * Message type 6 is a delivery receipt that clears the matching pending entry in the service.
	 * Type 1 is a chat message, handled according to its subject, and other types are ignored. The
	 * sent id is parsed first because a friend's message with a non-zero id gets a reply receipt.
	 */
	private void onNewMsg(JMessage jMsg) {
		if (jMsg == null) {
			return;
		}
		int sentMsgId = XmlParse.parserMessageSentId(jMsg._subject);
		if (jMsg._type == 6) {
			int id = XmlParse.parserMessageSentId(jMsg._subject);
			RcService service = RcApplication.getContext().getService();
			if (service != null) {
				service.removeSentResult(id);
			}
		} else if (jMsg._type == 1) {
			String subject = jMsg.getSubject();
			String displayContent = "";
			LogUtil.d(TAG, "IM\u8a0a\u606f\u5230\u4f86\uff0cSubject=" + subject);
			int contentType = -1;
			MessageSubject ms = XmlParse.parserMessageSubject(subject);
			if (ms == null) {
				LogUtil.w(TAG, "IM\u8a0a\u606f\u5230\u4f86\uff0c\u89e3\u6790Subject\u5f8c\u7684\u5c0d\u8c61\u70ba\u7a7a");
			} else {
				String inviteinfo = ms.getInviteinfo();

				MessageSubjectInviteinfo info = XmlParse.parserMessageSubjectInviteinfo(inviteinfo);

				int subjectType = ms.getType();

				// Subject 1 shows an invitation notification with the server name and sid and
				// stores nothing. Subject 2 is stored as content type 5 with a generated text.
				// Subjects 3 and 4 leave the text empty. Subject 0 and unknown subjects use the
				// body.
				switch (subjectType) {

				case 3:
				case 4:
					break;

				case 1:
					NotifyUtil.showInvitedJoinVgNotification(RcApplication.getContext(), jMsg.getFrom(),
							ms.getNick(), info.getServerName(), info.getSid(), info.getExtra());
					return;
				case 2:
					displayContent = ms.getNick() + "\u7d66\u4f60\u767c\u4e86\u4e00\u500b\u8996\u7a97\u9707\u52d5";
					contentType = 5;
					break;
				case 0:
					displayContent = jMsg.getBody();
					break;
				default:
					if (jMsg.getBody() == null) {
						displayContent = "";
					} else {
						displayContent = jMsg.getBody();
					}
					break;
				}
				int fromUid = jMsg.getFrom();
				String displayName = null;
				Roster exist = findFrd(fromUid);
				// Unknown senders are handled as strangers. Their display name is found only if it
				// is already cached, because strangerComes fetches the details asynchronously.
				if (exist == null) {// 是陌生人
					strangerComes(fromUid);
					Roster obj = (Roster) RcApplication.getContext().getStrangerRosters().get(fromUid, null);
					if (obj != null) {
						displayName = obj.getDisplayName();
					}
				} else if (exist != null) {
					displayName = exist.getDisplayName();
					// A reply receipt goes only to friends whose client version passes
					// reachReplyVersion. This path sends none to strangers.
					if (sentMsgId != 0) {
						boolean flag = IMMessageUtil.reachReplyVersion(exist.getRcVersion());
						if (flag) {// 满足版本要求，才发回复
							sendReplyMsg(sentMsgId, fromUid);
						}
					}
				}
				long timestamp = DateUtil.utc2LocalMillis(jMsg.getTimestamp());
				if (contentType == 5) {
					long now = System.currentTimeMillis();
					IMMessage imm = IMMessageUtil.packageTextIMMessage(fromUid, fromUid,
							RcApplication.getContext().getUid(), displayContent, now, timestamp, contentType);
					imm.setDisplayName(displayName);
					pkgInsertNotifyMsg(imm, now);
				} else {// 消息的内容，需要解析是否含有图片或是表情
					// The text is split into segments, and each non-empty segment is stored as its
					// own message. A segment is content type 2 if it contains an image and type 1
					// otherwise, and each gets its own now value.
					ArrayList<String> list = ImageUtil.parserImageUrls(displayContent);
					if (list != null && !list.isEmpty()) {
						int len = list.size();
						for (int i = 0; i < len; i++) {
							String text = list.get(i);
							if (!"".equals(text)) {// 对于字符不是全是表情的text进行加库
								long now = System.currentTimeMillis();
								if (ImageUtil.containsImage(text)) {
									contentType = 2;
								} else {
									contentType = 1;
								}
								IMMessage imm = IMMessageUtil.packageTextIMMessage(fromUid, fromUid,
										RcApplication.getContext().getUid(), text, now, timestamp, contentType);
								imm.setDisplayName(displayName);
								pkgInsertNotifyMsg(imm, now);
								// 相邻两条消息之间稍作间隔
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 打包插入消息
	 * 
	 * @param imm
	 * @param now
	 */
	private void pkgInsertNotifyMsg(IMMessage imm, long now) {
		// Stores the message and copies it into the recent-chat table with the stored unread count
		// plus one. It then reports the number of chats with unread messages to listeners. The
		// database row id is narrowed to int for the message object.
		long msg_id = IMMessageDbHelper.getInstance(RcApplication.getContext())
				.insertIMMessage(imm);
		imm.set_id(Long.valueOf(msg_id).intValue());
		RecentFrd rf = new RecentFrd();
		rf.setMsg_id(msg_id);
		rf.setRecentName(imm.getDisplayName());
		rf.setUid(imm.getChattingId());
		rf.setText(imm.getText());
		rf.setMsgType(imm.getMessageType());
		rf.setContentType(imm.getContentType());
		rf.setTimestamp(now);
		int unreadCount = RecentFrdDbHelper.getInstance(RcApplication.getContext())
				.getUnreadCount(imm.getChattingId());
		unreadCount++;
		rf.setUnreadCount(unreadCount);
		RecentFrdDbHelper.getInstance(RcApplication.getContext())
				.insertRecentFrd(rf);
		int count = RecentFrdDbHelper.getInstance(RcApplication.getContext())
				.queryUnreadFrdsCount();
		notifyNewIMMessage(1, imm, count);

		// 是否显示新消息提示
		if (RcApplication.getContext().getVisiableChattingId() != imm.getFrom()
				&& SharedPreferencesUtil.getInstance().getBoolean(
						"sp_key_remind_display_" + RcApplication.getContext().getUid(), true)) {
			NotifyUtil.showIMNotification(RcApplication.getContext(), imm,
					count);
		}

		if (SharedPreferencesUtil.getInstance().getBoolean(
				"sp_key_remind_sound_" + RcApplication.getContext().getUid(), true)) {
			MediaUtil.playIMMessageNotificaion();
		}

		if (SharedPreferencesUtil.getInstance().getBoolean(
				"sp_key_remind_vibrate_" + RcApplication.getContext().getUid(), false)) {
			MediaUtil.vibrate();
		}
	}

	/**
	 * Looks the uid up in the in-memory stranger cache, then in the stranger table. Only an
	 * unknown uid triggers an account fetch. The fetch is tagged with the current time as its
	 * transaction id, so the callback ignores answers to other requests.
	 */
	public void strangerComes(final int uid) {
		int index = RcApplication.getContext().getStrangerRosters().indexOfKey(uid);
		boolean exist = index < 0 ? false : true;
		if (!exist) {
			exist = StrangerDbHelper.getInstance(RcApplication.getContext())
					.exist(uid);
		}
		if (!exist) {
			final long now = System.currentTimeMillis();
			Fetcher.getInstance().getSingleAccountInfo(uid, now, new IAccountEvent() {

				@Override
				public void onAccountStatus(int result2, long trid, Roster data) {
					if (trid == now) {
						// The matched listener is removed from ProtoEvent's account listeners by
						// that id before the result is used, even when the data is null.
						ProtoEvent.getInstance().getAccountEvents().remove(trid);
						Roster roster = data;
						if (roster != null) {
							// 有数据
							roster.setStatus(-1);
							roster.setType(4);
							List<String> groups = new ArrayList<String>();
							groups.add(GroupMgr.STRANGER_NAME);
							roster.setGroupNames(groups);
							RcApplication.getContext().getStrangerRosters().put(roster.getUid(), roster);
							StrangerDbHelper.getInstance(RcApplication.getContext())
									.insertStranger(roster);
							// 刷新
							addRoster(roster);

							if (!mIMFriendEvents.isEmpty()) {
								for (IIMFriendEvent event : mIMFriendEvents) {
									event.onFriendTypeChanged(roster.getUid(),
											4);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Loads the stored strangers into the friend list and adds to the memory cache only the uids
	 * it lacks. The loaded list is then flushed as kind 2.
	 */
	public void addStrangers() {
		ArrayList<Roster> list = StrangerDbHelper.getInstance(RcApplication.getContext()).queryRosters();
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Roster roster = list.get(i);
				if (roster != null) {
					addFrd(roster);
					if (RcApplication.getContext().getStrangerRosters().indexOfKey(roster.getUid()) < 0) {
						RcApplication.getContext().getStrangerRosters().put(roster.getUid(), roster);
					}
				}

			}
			onFlushFriendList(list, 2);
		}
	}

	/**
	 * Runs once per full roster on its own thread. It deletes stored strangers whose ids are in
	 * the given set, then reloads the remaining strangers into the list. It does nothing for a
	 * null or empty set.
	 */
	class StrangersHandleThread extends Thread {
		private Set<Integer> notStrangers;

		public StrangersHandleThread(Set<Integer> notStrangers) {
			this.notStrangers = notStrangers;
		}

		@Override
		public void run() {
			if (notStrangers != null && !notStrangers.isEmpty()) {
				StrangerDbHelper.getInstance(RcApplication.getContext()).deleteStrangers(notStrangers);
				addStrangers();
			}

		}
	}

	/**
	 * Background pass that hands the full friend id set to the message table's setNotFrdsNoRecent.
	 * It is skipped for a null or empty set.
	 */
	class NotRecentHandleThread extends Thread {
		private Set<Integer> allIds;

		public NotRecentHandleThread(Set<Integer> allIds) {
			this.allIds = allIds;
		}

		@Override
		public void run() {
			if (allIds != null && !allIds.isEmpty()) {
				IMMessageDbHelper.getInstance(RcApplication.getContext()).setNotFrdsNoRecent(allIds);
			}
		}
	}

	/**
	 * Marks every entry in every group vector offline (-1) without notifying any listener.
	 */
	public void setAllFresOffline() {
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
								if (entity != null) {
									entity.setStatus(-1);
								}
							}
						}
					}
				}
			}
		}
	}
}
