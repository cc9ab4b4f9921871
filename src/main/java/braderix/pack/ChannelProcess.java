/*
 * Connects the native session layer to the app. The constructor registers this instance with
 * ProtoEvent as both session and action callback. Native status, user and channel callbacks are
 * turned into notifications for two listener queues, and the channel tree and member roster cached
 * in RcApplication are kept up to date. A join becomes valid in onValid, which stores the session
 * ids, rebuilds both caches and announces JOIN_SESSION_SUCCESS; closeAll undoes this. Audio runs
 * through an AudioProcess that restarts whenever the current channel's quality value changes, and
 * session closes and rejected results reach listeners as JOIN_CHANNEL_FAILED with a status code.
 */
package braderix.pack;

import JNI.pack.ProtoEvent;
import JNI.pack.ProtoInterface;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.model.Vg;
import braderix.pack.model.VgRoster;
import braderix.pack.ui.RcApplication;
import braderix.proto.IChannelEvent;
import braderix.proto.IVgEvent;
import braderix.proto.ResCode;
import braderix.utils.JSONUtil;
import braderix.utils.LogUtil;
import braderix.utils.SortUtil;

public class ChannelProcess implements ISessionEvent,ISessionActionEvent {
	private final String TAG = "ChannelProcess";

	/**
	 * Style values; onStyleChanged forwards whatever int it gets without checking it against
	 * these.
	 */
	public static final int FreeStyle = 0;
	public static final int ChairStyle = 1;
	public static final int MicrophoneStyle = 2;

	private AudioProcess _audioProcess = new AudioProcess();
	/**
	 * True from onValid until closeAll; it gates onUserAndChannelChanged and makes onValid do its
	 * setup once per session.
	 */
	private boolean _bValild = false;
	/**
	 * Concurrent queues let listeners be added or removed while a notification loop iterates,
	 * since their iterators are weakly consistent and do not throw
	 * ConcurrentModificationException.
	 */
	private ConcurrentLinkedQueue<IVgEvent> mVgEvents = new ConcurrentLinkedQueue<IVgEvent>();
	private ConcurrentLinkedQueue<IChannelEvent> mChannelEvents = new ConcurrentLinkedQueue<IChannelEvent>();

	/**
	 * Returns the live queue rather than a copy, so changes made through it alter who is notified.
	 */
	public ConcurrentLinkedQueue<IVgEvent> getVgEvents() {
		return mVgEvents;
	}

	public ConcurrentLinkedQueue<IChannelEvent> getChannelEvents() {
		return mChannelEvents;
	}

	public boolean getValid() {
		return _bValild;
	}

	public void setMute(boolean flag) {
		_audioProcess.setMutePlayer(flag);
	}

	public void setIncomingCall(boolean flag) {
		_audioProcess.setIncomingCall(flag);
	}

	public void setSendVoice(boolean flag) {
		_audioProcess.setSendVoice(flag);
	}

	public boolean getMute() {
		return _audioProcess.getMute();
	}

	/**
	 * The ProtoEvent registrations made here are cleared in closeAll, and nothing in this class
	 * registers again afterwards.
	 */
	public ChannelProcess() {
		_audioProcess.setChannelProcess(this);
		ProtoEvent.getInstance().setSessionEvent(this);
		ProtoEvent.getInstance().setSessionAction(this);

	}

	public void addVgEvent(IVgEvent event) {
		if (mVgEvents == null) {
			mVgEvents = new ConcurrentLinkedQueue<IVgEvent>();
		}
		// Removing before adding keeps each listener at most once and moves a re-added listener to
		// the end of the notification order.
		mVgEvents.remove(event);
		mVgEvents.add(event);
	}

	public void removeVgEvent(IVgEvent event) {
		if (mVgEvents != null) {
			mVgEvents.remove(event);
		}
	}
	
	public void addChannelEvent(IChannelEvent event) {
		if (mChannelEvents == null) {
			mChannelEvents = new ConcurrentLinkedQueue<IChannelEvent>();
		}
		mChannelEvents.remove(event);
		mChannelEvents.add(event);
	}

	public void removeChannelEvent(IChannelEvent event) {
		if (mChannelEvents != null) {
			mChannelEvents.remove(event);
		}
	}

	/**
	 * Stops audio, zeroes both session ids and drops the ProtoEvent registrations before asking
	 * the native layer to leave, then marks the session invalid so that a later onValid runs its
	 * setup again.
	 */
	public void closeAll(boolean resetCurSessionId) {
		if (_audioProcess != null) {
			_audioProcess.stopAudio();
		}
		RcApplication.getContext().setCurrentSessionId(0);
		RcApplication.getContext().setShortCurrentSessionId(0);
		ProtoEvent.getInstance().setSessionEvent(null);
		ProtoEvent.getInstance().setSessionAction(null);
		ProtoInterface.getInstance().leaveSession_jni();
		_bValild = false;
		// Only an explicit close reports VG_CLOSED. onSessionClose passes false and reports
		// JOIN_CHANNEL_FAILED with the reason instead.
		if (resetCurSessionId) {
			if (!mVgEvents.isEmpty()) {
				for (final IVgEvent event : mVgEvents) {
					event.onVgStatus(IVgEvent.VG_CLOSED, null);
				}
			}
		}
	}

	int getCurChannel() {
		return ProtoInterface.getInstance().getCurChannelID_jni();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onValid() {
		// Repeated onValid calls do nothing until closeAll clears the flag.
		if (!_bValild) {
			LogUtil.i(TAG, "onValid");
			RcApplication.getContext().setCurrentSessionId(ProtoInterface.getInstance().getCurSessionID_jni());
			RcApplication.getContext().setShortCurrentSessionId(ProtoInterface.getInstance().getCurAliasSessionID_jni());
			// Must be set before onUserAndChannelChanged, which returns without rebuilding the
			// caches while the flag is false.
			_bValild = true;

			// 更新房间和用户列表
			onUserAndChannelChanged();
			// 通知登录完成
			if (!mVgEvents.isEmpty()) {
				for (final IVgEvent event : mVgEvents) {
					event.onVgStatus(IVgEvent.JOIN_SESSION_SUCCESS, null);
				}
			}
			// 更新音质
			updateAudioQuality();
		}
	}

	@Override
	public void onPosChange(final int mode) {
		// Mode 0 is ignored; any other mode reports CHANGE_CHANNEL_SUCCESS with no payload.
		if (mode != 0 && !mVgEvents.isEmpty()) {
			for (final IVgEvent event : mVgEvents) {
				event.onVgStatus(IVgEvent.CHANGE_CHANNEL_SUCCESS, null);
			}
		}
	}

	@Override
	public void onRefreshMicList() {
		if (!mVgEvents.isEmpty()) {
			for (final IVgEvent event : mVgEvents) {
				event.onVgStatus(IVgEvent.QUEUEMODE_MEMBER_CHANGED, null);
			}
		}
	}

	public void onVoices(List<Integer> users) {
		// Listeners receive SPEAKING_MEMBER_CHANGED with a null payload, and null entries are
		// skipped.
		if (mVgEvents != null && !mVgEvents.isEmpty()) {
			for (final IVgEvent event : mVgEvents) {
				if(event!=null){
					event.onVgStatus(IVgEvent.SPEAKING_MEMBER_CHANGED, null);				
				}
			}
		}
	}

	/**
	 * Restarts audio only when the channel's quality value differs from the current one: with
	 * quality 3 and a channel value of 3 nothing happens, while a value of 5 is stored and then
	 * OpenAudioDevice stops and starts audio.
	 */
	void updateAudioQuality() {
		Log.w("ChannelProcess", "\\\\\\\\\\\\\\\\updateAudioQuality\\\\\\\\\\\\\\\\\\\\\\\\\\\\");
		int qc = getChannnelVoiceQC(getCurChannel());
		if (_audioProcess.getQuality() != qc) {
			_audioProcess.setQuality(qc);
			OpenAudioDevice();
		}
	}

	int getChannnelVoiceQC(int ChannelID) {
		return ProtoInterface.getInstance().getQC_jni(ChannelID);
	}

	void sendVoice(byte[] data, int len) {
	}

	/**
	 * Stops before starting, so the device reopens with the quality just set.
	 */
	void OpenAudioDevice() {
		_audioProcess.stopAudio();
		_audioProcess.startAudio();
	}

	/**
	 * Leaves _audioProcess null; closeAll checks for null and still runs afterwards.
	 */
	void StopAudio() {
		if (_audioProcess != null) {
			_audioProcess.stopAudio();
		}
		_audioProcess = null;
	}

	@Override
	public void onStatus(int status) {
		LogUtil.d(TAG, "onStatus(" + status + ") called ");
		// The first group is ignored, and the second closes the session with the status as the
		// reported reason. Any other value, including CONNECTED and KICKOFF, throws.
		switch (status) {
		case JOIN1:
		case JOIN2:
		case RECONNECTING:
		case NOTENOUGHJIFEN:
		case RECONNECTED:
			break;
		case NETBROKEN:
		case CLOSING:
		case INVALID:
		case JOIN_KICKOFF:
		case TOOMANYUSR:
		case PASSWDERROR:
		case NOTMEMBER:
		case NOTEXIST:
		case ERR_RETYR:
			onSessionClose(status);
			break;
		default:
			throw new RuntimeException("ChannelProcess::onStatus");
		}
	}

	@Override
	public void onClose(int reason, int err) {
		// Only reason is forwarded and err is only logged; the session ids are cleared here and
		// again in closeAll.
		LogUtil.d(TAG, "onClose(" + reason + "," + err + ") called ");
		RcApplication.getContext().setCurrentSessionId(0);
		RcApplication.getContext().setShortCurrentSessionId(0);
		onSessionClose(reason);
	}

	@Override
	public void onReEnterSucc() {

	}

	/**
	 * 会话从通道中断开事件
	 * 
	 * @param status
	 */
	void onSessionClose(int status) {
		// Closes before notifying, so listeners see the session already invalid and both ids at 0.
		LogUtil.d(TAG, "onSessionClose called");
		closeAll(false);
		notifyStatusChanged(status);
	}

	private void notifyStatusChanged(final int status) {
		if (!mVgEvents.isEmpty()) {
			for (final IVgEvent event : mVgEvents) {
				event.onVgStatus(IVgEvent.JOIN_CHANNEL_FAILED, status);
			}
		}
	}

	/**
	 * These report PASSWDERROR and NOTMEMBER, so listeners handle them like the session close
	 * statuses.
	 */
	void onPasswordError() {
		if (!mVgEvents.isEmpty()) {
			for (final IVgEvent event : mVgEvents) {
				event.onVgStatus(IVgEvent.JOIN_CHANNEL_FAILED, PASSWDERROR);
			}
		}
	}

	void onNotAuthority() {
		if (!mVgEvents.isEmpty()) {
			for (final IVgEvent event : mVgEvents) {
				event.onVgStatus(IVgEvent.JOIN_CHANNEL_FAILED, NOTMEMBER);
			}
		}
	}

	@Override
	public void onResult(int operate, int res) {
		// Only operate 2 is handled and other operate values are ignored. Audio quality is
		// rechecked whatever res is, and res values not listed below cause no notification.
		if (operate == 2) {
			updateAudioQuality();

			switch (res) {
			case ResCode.RES_EPERM:
				LogUtil.i(TAG, "切換頻道沒有權限");
				onNotAuthority();
				break;
			case 4:
				LogUtil.i(TAG, "切換頻道密碼錯誤");
				onPasswordError();
				break;
			// SS_ETOOMANYUSER is reported as TOOMANYUSR.
			case ResCode.SS_ETOOMANYUSER:
				notifyStatusChanged(TOOMANYUSR);
				break;
			case ResCode.RES_SUCCESS:
				LogUtil.i(TAG, "切換頻道成功");
				break;
			}
		}
	}

	// 检测这个用户是否在缓存的成员列表中
	private boolean isInCacheMemberList(final int lUserId) {
		// SparseArray.indexOfKey gives a negative index when the key is absent.
		int idx = RcApplication.getContext().getVgMembers().indexOfKey(lUserId);
		return (idx >= 0);
	}

	@Override
	public void onUserAdded(final int lUserId, final int lChnId) {
		// Events for users missing from the roster cache are dropped; onUserChanged is the only
		// place users enter the cache.
		if (isInCacheMemberList(lUserId)) {
			if (!mChannelEvents.isEmpty()) {
				for (final IChannelEvent event : mChannelEvents) {
					event.onUserAdded(lUserId,lChnId);
				}
			}
		}
	}

	@Override
	public void onUserRemoved(final int lUserId, final int lChnId) {
		// Listeners are notified while the user is still cached, and the entry is removed after
		// the loop.
		if (isInCacheMemberList(lUserId)) {
			if (!mChannelEvents.isEmpty()) {
				for (final IChannelEvent event : mChannelEvents) {
					event.onUserRemoved(lUserId,lChnId);
				}
			}
			// 从缓存中移除
			RcApplication.getContext().getVgMembers().remove(lUserId);
		}
	}

	@Override
	public void onUserMoved(final int lUserId, final int lFromChnId, final int lToChnId) {
		// 从频道1移动从频道2
		if (isInCacheMemberList(lUserId)) {
			// The cache is updated before listeners run, so they read the new channel id.
			RcApplication.getContext().getVgMembers().get(lUserId).setChannelId(lToChnId);
			if (!mChannelEvents.isEmpty()) {
				for (final IChannelEvent event : mChannelEvents) {
					event.onUserMoved(lUserId,lFromChnId, lToChnId);
				}
			}
		}
	}

	@Override
	public void onUserChanged(final int lUserId, final int lChnId) {
		// Unknown users are cached and announced as onUserAdded; a cached user takes the new card
		// nick, and the change is passed on.
		final String cardNick = ProtoInterface.getInstance().getSessionCardNick_jni(lUserId);
		final String sessNick = ProtoInterface.getInstance().getSessionNick_jni(lUserId);
		final SparseArray<VgRoster> sa = RcApplication.getContext().getVgMembers();
		final int idx = sa.indexOfKey(lUserId);
		// 用户不在缓存中
		if (idx < 0) {
			LogUtil.d(TAG, "onUserChanged[add],cid:" + lChnId + ",uid:" + lUserId + ",cardNick:" + cardNick + ",nick:" + sessNick);
			// 加入到缓存
			final VgRoster entity = new VgRoster();
			entity.setUid(lUserId);
			entity.setChannelId(lChnId);
			entity.setCardName(cardNick);
			entity.setNick(sessNick);
			sa.put(lUserId, entity);
			
			if (!mChannelEvents.isEmpty()) {
				for (final IChannelEvent event : mChannelEvents) {
					event.onUserAdded(lUserId,lChnId);
				}
			}
		} else {
			// For a cached user only the card name is refreshed; the session nick and channel id
			// keep their cached values.
			sa.valueAt(idx).setCardName(cardNick);
			for (final IChannelEvent event : mChannelEvents) {
				event.onUserChanged(lUserId, lChnId);
			}
		}
	}

	@Override
	public void onChannelAdded(final int lChnId, final int lparent, final int lIndex) {
		if (!mChannelEvents.isEmpty()) {
			for (final IChannelEvent event : mChannelEvents) {
				event.onChannelAdded( lChnId,  lparent,  lIndex);
			}
		}
	}

	@Override
	public void onChannelRemoved(final int lChnId, final int lparent) {
		if (!mChannelEvents.isEmpty()) {
			for (final IChannelEvent event : mChannelEvents) {
				event.onChannelRemoved( lChnId,  lparent);
			}
		}	
	}

	@Override
	public void onChannelChanged(final int lChnId, final int lparent) {
		if (!mChannelEvents.isEmpty()) {
			for (final IChannelEvent event : mChannelEvents) {
				event.onChannelChanged( lChnId,  lparent);
			}
		}	
	}

	@Override
	public void onStyleChanged(final int style) {
		// Audio quality is rechecked before listeners hear of the style change.
		updateAudioQuality();
		if (!mChannelEvents.isEmpty()) {
			for (final IChannelEvent event : mChannelEvents) {
				event.onStyleChanged( style);
			}
		}	
	}

	@Override
	public void onMicControlled(final int mode, final boolean bMC) {
		if (!mChannelEvents.isEmpty()) {
			for (final IChannelEvent event : mChannelEvents) {
				event.onMicControlled( mode, bMC);
			}
		}	
	}

	@Override
	public void onUserAndChannelChanged() {
		// 判断当前是否已经有效
		if (_bValild) {
			// Channels are rebuilt before members, and then listeners are told to reload both.
			LogUtil.i(TAG, "onUserAndChannelChanged");
			initChannelsList();
			initMembersList();
			if (!mChannelEvents.isEmpty()) {
				for (final IChannelEvent event : mChannelEvents) {
					event.onUserAndChannelChanged();
				}
			}	
		}
	}

	/***
	 * 登录用户频道列表信息
	 */
	public void initChannelsList() {
		// Builds a two-level tree in which parent id 0 marks a root and every other channel goes
		// under the root whose id equals its parent id. A channel whose parent is not a root is
		// dropped: channels 1 (parent 0), 5 (parent 1) and 9 (parent 5) give root 1 with child 5,
		// and 9 is lost.
		String str = ProtoInterface.getInstance().getChannelList_jni();
		LogUtil.i(TAG, "initChannelsList=" + str);
		ArrayList<Vg> realList = new ArrayList<Vg>();
		ArrayList<Vg> list = parserChannelsList(str);
		// If parsing yields null, an empty list is still sorted and cached, replacing the previous
		// tree.
		if (list != null) {
			int size = list.size();
			int index = 0;
			Vg vg = null;
			for (index = 0; index < size; index++) {
				vg = list.get(index);
				if (vg.getParentId() == 0) {// 根节点
					realList.add(vg);
				}
			}
			int len = realList.size();
			for (index = 0; index < size; index++) {
				vg = list.get(index);
				int id = vg.getParentId();
				if (id == 0)
					continue;
				for (int k = 0; k < len; k++) {
					Vg entity = realList.get(k);
					// The first matching root wins, so a duplicate root id never receives
					// children.
					if (entity != null && entity.getId() == id) {
						entity.getChildren().add(vg);
						break;
					}
				}
			}
		}
		SortUtil.sortVg(realList);
		// 缓存频道信息
		RcApplication.getContext().setVgChannels(realList);
	}

	/***
	 * 登录用户频道成员列表信息
	 */
	private void initMembersList() {
		LogUtil.i(TAG, "initMembersList");
		// 频道用户列表
		final SparseArray<VgRoster> sa = new SparseArray<VgRoster>();
		ProtoInterface.getInstance().fetchChannelUserList_jni();
		String data = ProtoInterface.getInstance().getChannelUserList_jni();
		LogUtil.i(TAG, "initMembersList,data:" + data);
		// Null data or the exact text null followed by a newline leaves an empty roster.
		if (data != null && !"null\n".equals(data)) {
			JSONArray jsonArray = null;
			// An unparsable payload also yields an empty roster, while a bad element is skipped
			// and the rest are kept.
			try {
				jsonArray = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonArray != null) {
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject object;
					try {
						object = jsonArray.getJSONObject(i);
						VgRoster roster = JSONUtil.parserJsonToVgRoster(object);
						// A repeated uid keeps the last element parsed.
						sa.put(roster.getUid(), roster);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		LogUtil.i(TAG, "initMembersList,count:" + sa.size());
		// 缓存用户信息
		RcApplication.getContext().setVgMembers(sa);
	}

	/**
	 * 解析channel信息
	 */
	private ArrayList<Vg> parserChannelsList(String str) {
		// Returns null when str is not a JSON array. If an element lacks channelID, channelName or
		// parentID, the JSONException ends the loop and the channels parsed so far are returned.
		ArrayList<Vg> list = null;
		try {
			JSONArray json = new JSONArray(str);
			if (json != null) {
				list = new ArrayList<Vg>();
				final int len = json.length();
				for (int i = 0; i < len; i++) {
					JSONObject object = json.getJSONObject(i);
					Vg vg = new Vg();
					int id = object.getInt("channelID");
					String name = object.getString("channelName");
					vg.setId(id);
					// 大厅使用默认名称
					if (id == 1) {
						vg.setName(RcApplication.getContext().getResources().getString(R.string.vg_hall));
					} else {
						vg.setName(name);
					}
					vg.setParentId(object.getInt("parentID"));
					// order and accessLimit are optional and keep Vg's defaults when absent.
					if (object.has("order"))
						vg.setOrder(object.getInt("order"));
					if (object.has("accessLimit"))
						vg.setAccessLimit(object.getInt("accessLimit"));
					list.add(vg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void onChannelsOrderChanged() {
		if (!mChannelEvents.isEmpty()) {
			for (final IChannelEvent event : mChannelEvents) {
				event.onChannelsOrderChanged();
			}
		}
	}
}
