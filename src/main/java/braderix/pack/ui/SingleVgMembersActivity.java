/*
 * Lists the members of the current voice-group channel and opens a chat when a row is tapped.
 * Protocol callbacks drop events for other channels and post the rest to a handler, which applies
 * them to mTempList and sets mDataChanged. While this page is active and the list is idle, a timer
 * posts an update message after 1 second and then every 1.2 seconds. The handler then copies
 * mTempList into mList, which the adapter reads, and clears the flag. Scrolling cancels the timer
 * so rows are not swapped mid-gesture, and full reloads rebuild both lists from the application's
 * member table.
 */
package braderix.pack.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import braderix.db.StrangerDbHelper;
import braderix.pack.R;
import braderix.pack.model.Roster;
import braderix.pack.model.VgRoster;
import braderix.proto.ChannelManager;
import braderix.proto.IChannelManagerEvent;
import braderix.proto.IVgEvent;
import braderix.utils.LogUtil;

/**
 * Registered for group and channel callbacks in onCreate and unregistered in onDestroy; it also
 * reacts to page and state changes of its activity group.
 */
public class SingleVgMembersActivity extends BasicActivity 
                      implements IVgEvent, IChannelManagerEvent, 
                        SingleVgActivityGroup.OnSingleVgPageChangedListener, 
                        SingleVgActivityGroup.OnSingleVgStateChangedListener{
	
	private final String TAG = "SingleVgMembersActivity";
	
	private ListView mListView;
	private MyAdapter mAdapter;
	/**
	 * Null while stopped; each start replaces it with a new Timer.
	 */
	private Timer mUpdateUITimer;
	/**
	 * Last state reported by the scroll listener; list refreshes and the handler's rebuild are
	 * skipped unless it is idle.
	 */
	private int mScrollState;
	/**
	 * Holds only a weak reference to this activity, which onDestroy clears so queued messages are
	 * ignored.
	 */
	private MyHandler mHandler;
	/**
	 * Keyed by uid, and the adapter reads it by index through valueAt, so rows appear in ascending
	 * uid order.
	 */
	private SparseArray<VgRoster> mList = new SparseArray<VgRoster>();
	// collects member changes; copied into mList by the periodic UI update
	private SparseArray<VgRoster> mTempList = new SparseArray<VgRoster>();
	/**
	 * The timer posts an update only while this is true; it starts true so the first tick draws
	 * the list.
	 */
	private boolean mDataChanged = true;
	/**
	 * Set false by onStateChanged with state 3 and never set back on this instance, which stops
	 * all timed refreshes.
	 */
	private boolean mUIEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int phase = RcApplication.getContext().getRcPhase();
		LogUtil.i(TAG, "RC phase="+phase+", getIntent() is null ? ="+(getIntent()==null));
		if(getIntent() == null){
			finish();
		}
		mDataChanged = true;
		mUIEnabled = true;
		setContentView(R.layout.single_vg_members_main);
		mScrollState = ListView.OnScrollListener.SCROLL_STATE_IDLE;
		mHandler =  new MyHandler(this);
		initViews();
		
		initData();
		// Registration follows initData, so later member events are applied on top of the seeded
		// snapshot.
		getChannelProcess().addVgEvent(this);
		ChannelManager cm = ChannelManager.getInstance();
		cm.addChannelManagerEvent(this);
	}
	


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Both lists are rebuilt to the same contents, keeping only table entries whose channel id
	 * equals the current one. For example, uid 5 in channel 10 and uid 7 in channel 11 with
	 * current channel 10 leave only uid 5. A null table leaves both lists empty.
	 */
	private void initData(){
		mTempList.clear();
		mList.clear();
		int current = getProtoInterface().getCurChannelID_jni();
		SparseArray<VgRoster> sa = RcApplication.getContext().getVgMembers();
		if(sa != null){
			int size = sa.size();
			for(int i=0;i<size;i++){
				Object obj = sa.valueAt(i);
				if(obj instanceof VgRoster){
					VgRoster roster = (VgRoster)obj;
					if(roster!=null){
						if(roster.getChannelId() == current){
							mList.put(roster.getUid(), roster);
							mTempList.put(roster.getUid(), roster);							
							LogUtil.i(TAG, "initData:"+roster.getCardName()+",roster:"+roster);
						}
					}
				}
			}
		}
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The adapter is created lazily on the first call; nothing happens while the list is
	 * scrolling.
	 */
	private void updateMembersList() {
		if(mScrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE){
			LogUtil.i(TAG, "updateMembersList");
			if(mAdapter == null){
				mAdapter = new MyAdapter();
				mListView.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
			mListView.requestLayout();
		}
				
	}

	private void initViews() {
		mListView = (ListView)findViewById(R.id.single_vg_members_main_list);
		monitorMembersListViewScroll();
	}
	
	/**
	 * Touch scrolling or a fling cancels the timer, and returning to idle starts a new one whose
	 * first tick comes 1 second later.
	 */
	private void monitorMembersListViewScroll(){
		if(mListView != null){
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mScrollState = scrollState;
					if(scrollState == SCROLL_STATE_TOUCH_SCROLL
						|| scrollState == SCROLL_STATE_FLING){
						LogUtil.i("TTT", "ListView SCROLL OR FLING");
						stopUpdateUIAtRegularTime();
					}else if(scrollState == SCROLL_STATE_IDLE){
						LogUtil.i(TAG, "\u6210\u54e1\u5217\u8868\u505c\u6b62\u6efe\u52d5");
						startUpdateUIAtRegularTime();
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
			});
		}
	}

	/**
	 * Unregisters first so no new messages are posted, then cancels the timer and clears the weak
	 * reference so queued messages return early.
	 */
	@Override
	protected void onDestroy() {		
		closeAllDialogs();
		if(getChannelProcess() != null){
			getChannelProcess().removeVgEvent(this);
		}
		ChannelManager.getInstance().removeChannelManagerEvent(this);
		stopUpdateUIAtRegularTime();
		mList.clear();
		mTempList.clear();
		if(mHandler!=null && mHandler.mActivity!=null){
			mHandler.mActivity.clear();
		}
		super.onDestroy();
	}


	/**
	 * Does nothing for a null roster or the user's own uid. A friend of type 1 gets a toast and no
	 * chat; any other friend record replaces the row's roster. Otherwise the in-memory stranger
	 * set and then the stranger database are checked, and the row's own VgRoster object is given
	 * type 4 if found or 5 if not. The chosen roster and its uid are stored on the application
	 * before the chat activity starts.
	 */
	private void forwardChattingActivity(Roster roster){
		if(roster == null){
			LogUtil.d(TAG, "roster is null--try to talk");
			return;
		}
		int uid = roster.getUid();
		if(uid == RcApplication.getContext().getUid()){
			return;
		}
		Roster exist= null;
		boolean isStranger = false;
		exist = getIMMgr().findFrd(uid);
		if(exist != null){
			if(exist.getType() == 1){ //blacklist
				showToast(R.string.im_fr_cannot_chat_blacklist);
				return;
			}else{
				roster= exist;
			}
		}else{
			int index = RcApplication.getContext().getStrangerRosters().indexOfKey(uid);
			isStranger = index < 0 ? false : true;
			if(!isStranger){
				isStranger = StrangerDbHelper.getInstance(RcApplication.getContext()).exist(uid);
			}
			if(isStranger){ //Stranger
				roster.setType(4);
			}else{
				roster.setType(5);
			}
		}
		Intent intent = new Intent(
        		oldestParentActivity(), 
        		ChattingActivity3.class);
		RcApplication.getContext().setChattingRoster(roster);
		if(roster != null){
			RcApplication.getContext().setChattingId(roster.getUid());;
		}
		startActivityInRC(intent);
		
	}
	
	/**
	 * Reads mList directly, so it changes only when the handler rebuilds mList on the main thread.
	 */
	private class MyAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {		
			return mList==null ? 0 : mList.size();
		}

		@Override
		public VgRoster getItem(int position) {
			VgRoster roster = null;
			if(mList != null && mList.size()>0){
				roster = mList.valueAt(position);
			}else{
				LogUtil.i(TAG, "getItem error,pos:"+position+",count:"+mList.size());
			}
			return roster;
		}

		@Override
		public long getItemId(int position) {
			
			// The id is the row position, not the uid, so it shifts whenever members are added or
			// removed.
			return position;
		}

		/**
		 * The name falls back from card name to nick to the session nick from the protocol, which
		 * is cached with setNick. If that is also empty, a fixed placeholder is shown and
		 * mDataChanged is set, so the next tick redraws and tries again.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(RcApplication.getContext()).inflate(R.layout.single_vg_members_item, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.single_vg_members_item_name); 
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			final VgRoster roster = getItem(position);
			if(roster != null){
				String nick = roster.getCardName();
				if(TextUtils.isEmpty(nick)){
					nick = roster.getNick();
				}
				LogUtil.i(TAG, "getView:nick:"+nick+",roster:"+roster);
				if(TextUtils.isEmpty(nick)){
					String n = getProtoInterface().getSessionNick_jni(roster.getUid());
					if(n.length() > 0){
						roster.setNick(n);
						holder.name.setText(n);
					}else{
						holder.name.setText("RC\u7528\u6236");
						mDataChanged = true;
					}
				}else{
					holder.name.setText(nick);
				}
							
			}
			// The listener is attached on every bind because recycled views would otherwise keep
			// the previous row's roster.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					forwardChattingActivity(roster);
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			TextView name;
		}
		
	}

	/*angin callback*/	
	@Override
	public void onUserAdded(int userId, int channelId, VgRoster roster) {
		
		// Callbacks only package data into a Message; all list changes happen in handleMessage.
		if(channelId == getProtoInterface().getCurChannelID_jni()){
			LogUtil.d(TAG, "*****\u6210\u54e1\u5165\u983b\u9053******");
			Message msg = new Message();
			msg.what = MyHandler.WHAT_ADD_USER;
			msg.arg1 = userId;
			msg.arg2 = channelId;
			msg.obj = roster;
			if(mHandler!=null){
				mHandler.sendMessage(msg);
			}
		}			
	}


	@Override
	public void onUserRemoved(int userId, int channelId) {
		if(channelId == getProtoInterface().getCurChannelID_jni()){
			LogUtil.d(TAG, "*****\u6210\u54e1\u51fa\u983b\u9053******");
			Message msg = new Message();
			msg.what = MyHandler.WHAT_REMOVE_USER;
			msg.arg1 = userId;
			msg.arg2 = channelId;
			if(mHandler != null){
				mHandler.sendMessage(msg);
			}
		}
				
	}

	@Override
	public void onUserMoved(int userId, int fromChannelId, int toChannelId) {
		int c = getProtoInterface().getCurChannelID_jni();
		// A move counts if it leaves or enters the current channel; arg2 carries the destination,
		// which the handler uses to decide whether to keep the user.
		if(fromChannelId==c ||toChannelId==c ){
			LogUtil.d(TAG, "*****\u6210\u54e1\u63db\u983b\u9053******");
			Message msg = new Message();
			msg.what = MyHandler.WHAT_MOVE_USER ;
			msg.arg1 = userId;
			msg.arg2 = toChannelId;
			if(mHandler!=null){
				mHandler.sendMessage(msg);
			}
		}
			
	}
	
	@Override
	public void onUserChanged(int userId, int channelId) {
		LogUtil.d(TAG, "onUserChanged,uid:"+userId+",cid:"+channelId);
		int current = getProtoInterface().getCurChannelID_jni();
		// Only changes inside the current channel are forwarded; the handler rebuilds the record
		// from the member table.
		if(current == channelId){
			Message msg = new Message();
			msg.what = MyHandler.WHAT_CHANGE_USER;
			msg.arg1 = userId;
			msg.arg2 = channelId;
			if(mHandler!=null){
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Channel structure callbacks only log; the list changes through member events and full
	 * reloads.
	 */
	@Override
	public void onChannelAdded(int channelId, int parentId, int order) {
		LogUtil.d(TAG, "*****\u65b0\u589e\u983b\u9053******");
	}

	@Override
	public void onChannelRemoved(int channelId, int parentId) {
		LogUtil.d(TAG, "*****\u79fb\u9664\u983b\u9053******");
	}

	@Override
	public void onChannelChanged(int channelId, int parentId) {
		LogUtil.d(TAG, "*****\u983b\u9053\u6539\u8b8a******");
	}

	@Override
	public void onUserAndChannelChanged() {
		LogUtil.d(TAG, "*****\u6210\u54e1\u548c\u983b\u9053\u6539\u8b8a******");
		// Not filtered by channel; it always triggers a full reload.
		Message msg = new Message();
		msg.what = MyHandler.WHAT_CHANGE_USER_CHANNEL;
		if(mHandler!=null){
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onStyleChanged(int userId) {
		
	}



	@Override
	public void onVgStatus(int status, Object statusInfo) {
		// After a successful channel change, the list is reloaded for the new current channel.
		if(status == IVgEvent.CHANGE_CHANNEL_SUCCESS){
			LogUtil.d(TAG, "*****\u66f4\u6539\u983b\u9053\u6210\u529f******");
			LogUtil.d(TAG, "\u7576\u524d\u8a9e\u97f3\u7fa4\u4eba\u6578="+RcApplication.getContext().getVgMembers().size());			
			mHandler.sendEmptyMessage(MyHandler.WHAT_INIT_DATA);			
		}				
	}

	/*end angin callback  */
	
	
	@Override
	public void onPageChanged(int page) {
		// Page 2 starts the timer; any other page stops it and closes dialogs.
		if(page == 2){//now vg members info
			setCurrentLocalName();
			LogUtil.i(TAG, "\u7576\u524d\u756b\u9762\u662f\u6211----\u7fa4\u6210\u54e1");
			startUpdateUIAtRegularTime();
		}else{
			stopUpdateUIAtRegularTime();
			closeAllDialogs();
		}
	}
	
	/**
	 * A cancelled Timer cannot schedule again, so a new one is always created.
	 */
	private void resetUpdateUITimer(){
		if(mUpdateUITimer == null){
			mUpdateUITimer = new Timer();
		}else{
			mUpdateUITimer.cancel();
			mUpdateUITimer = new Timer();
		}
	}
	
	
	private void startUpdateUIAtRegularTime(){
		LogUtil.i(TAG, "******\u958b\u59cb\u5b9a\u6642\u5237\u65b0\u756b\u9762********");
		resetUpdateUITimer();
		// Runs on the timer's thread and only reads the two flags and posts a message; the work
		// itself happens in the handler.
		mUpdateUITimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(mUIEnabled && mDataChanged){
					if(mHandler!=null){
						mHandler.sendEmptyMessage(MyHandler.WHAT_UPDATEUI);
					}
				}
			}
		}, 1000, 1200);
	}
	
	private void stopUpdateUIAtRegularTime(){
		if(mUpdateUITimer != null){
			mUpdateUITimer.cancel();
			mUpdateUITimer = null;
		}
	}

	@Override
	public void onStateChanged(int state, int page) {
		// State 3 disables timed refreshes, state 2 stops the timer, and state 1 restarts it only
		// when page 2 is showing.
		if(state == 3){
			mUIEnabled = false;
		}else if(state == 2){
			closeAllDialogs();
			stopUpdateUIAtRegularTime();
		}else if(state == 1){
			if(page == 2){
				setCurrentLocalName();
				LogUtil.i(TAG, "onStateChanged--Now SingleVgMembers");
				startUpdateUIAtRegularTime();
			}
		}
	}

	
	private void closeAllDialogs(){
		closeProgressDialog();
	}
	
	/**
	 * Static so queued messages do not keep the activity alive.
	 */
	private static class MyHandler extends Handler{
		private static final int WHAT_UPDATEUI = 1;
		private static final int WHAT_ADD_USER = 2;
		private static final int WHAT_REMOVE_USER = 3;
		private static final int WHAT_MOVE_USER = 4;
		private static final int WHAT_CHANGE_USER = 5; //同频道改变
		private static final int WHAT_CHANGE_USER_CHANNEL = 6; //onUserAndChannelChanged();
		private static final int WHAT_CHANGE_CHANNEL = 7;
		private static final int WHAT_INIT_DATA = 20;
		
		WeakReference<SingleVgMembersActivity> mActivity;
		MyHandler(SingleVgMembersActivity activity){
			mActivity = new WeakReference<SingleVgMembersActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Every message is dropped unless the application phase equals 4; dropped events are
			// not replayed later.
			if(RcApplication.getContext().getRcPhase() != 4){
				return;
			}
			SingleVgMembersActivity act = mActivity.get();
			if(act == null){
				LogUtil.d("SingleVgMembersActivity", "SingleVgMembersActivity\u5df2\u88ab\u56de\u6536");
				return;
			}
			switch (msg.what) {
			case WHAT_UPDATEUI:
				// Skipped while scrolling; mDataChanged stays true, so the next tick tries again.
				if(act.mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					break;
				}
				// The list is hidden while mList is rebuilt and the adapter is notified, then
				// shown again.
				act.mListView.setVisibility(View.GONE);
				if(act.mTempList != null){
					act.mList.clear();
					for(int i=0;i<act.mTempList.size();i++){
						VgRoster obj = act.mTempList.valueAt(i);
						act.mList.put(obj.getUid(), obj);
					}
				}
				act.updateMembersList();
				act.mListView.setVisibility(View.VISIBLE);
				// Cleared once the adapter has been given the rebuilt list.
				act.mDataChanged = false;
				break;
			
			case WHAT_ADD_USER:
				int cid = msg.arg2;
				VgRoster roster = (VgRoster)msg.obj;
				// put replaces any entry with the same uid, so a repeated add does not duplicate a
				// row.
				act.mTempList.put(roster.getUid(), roster);
				act.mDataChanged = true;
				break;
			case WHAT_REMOVE_USER:
				cid = msg.arg2;				
				// Removing a uid that is not listed changes nothing, though the flag is still set.
				act.mTempList.remove(msg.arg1);
				act.mDataChanged = true;
				break;
				
			case WHAT_MOVE_USER:
				int uid = msg.arg1;
				act.mTempList.remove(uid);
				cid = msg.arg2;
				// A fresh record is built with the destination channel id and names read from the
				// session; it is listed only when the user moved into the current channel.
				VgRoster r = new VgRoster();
				r.setUid(uid);
				r.setChannelId(cid);
				r.setCardName(act.getProtoInterface().getSessionCardNick_jni(uid));
				r.setNick(act.getProtoInterface().getSessionNick_jni(uid));
				if (cid == act.getProtoInterface().getCurChannelID_jni()) act.mTempList.put(uid, r);
				act.mDataChanged = true;		
				break;
				
			case WHAT_CHANGE_USER:
				uid = msg.arg1;
				cid = msg.arg2;
				// If the uid is missing from the application's member table, nothing changes and
				// the flag is left as it was.
				VgRoster rr = RcApplication.getContext().getVgMembers().get(uid, null);
				if(rr!= null){		
					VgRoster vr = new VgRoster();
					vr.setUid(uid);
					vr.setChannelId(cid);
					vr.setCardName(rr.getCardName());
					vr.setNick(rr.getNick());
					act.mTempList.put(uid, vr);
					act.mDataChanged = true;
				}
				break;
			// Both the combined change and a successful channel switch reload from the member
			// table.
			case WHAT_CHANGE_USER_CHANNEL:
				act.initData();
				act.mDataChanged = true;
				break;
				
			case WHAT_INIT_DATA:
				act.initData();
				act.mDataChanged = true;
				break;
			default:
				break;
			}
			
			
			
		}
	}


	/**
	 * Unused interface callbacks are left empty.
	 */
	@Override
	public void onChannelsOrderChanged() {		
	}



	@Override
	public void onMicControlled(int op_uid, boolean c) {
		
	}

}
