/*
 * Drives the chat page of a voice channel: it shows text messages and the channel's speaking mode,
 * keeps a mic queue with a per-second countdown in mode 2, sends text, and turns voice sending on
 * and off. Protocol callbacks do no view work themselves; each posts a message to MyHandler, which
 * changes views and lists on the handler's thread. Incoming messages collect in mTempMessagesList,
 * and a Timer posts WHAT_UPDATEUI while mDataChanged is set, copying that buffer into
 * mMessagesList, the adapter's source. The refresh timer starts when page 1 is shown, on state 1
 * with page 1, after a send, or when scrolling stops, and stops on other pages, on state 2, while
 * scrolling and on destroy. onCreate registers the three listener kinds that onDestroy removes.
 */
package braderix.pack.ui;

import JNI.pack.ProtoInterface;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.R;
import braderix.pack.model.IMMessage;
import braderix.pack.model.Vg;
import braderix.pack.model.VgMsgList;
import braderix.pack.model.VgRoster;
import braderix.proto.ChannelManager;
import braderix.proto.IChannelManagerEvent;
import braderix.proto.IVgEvent;
import braderix.proto.IVgIMManagerEvent;
import braderix.utils.DateUtil;
import braderix.utils.LogUtil;
import braderix.utils.UnitUtil;
import braderix.utils.UserData;
import braderix.utils.im.IMMessageUtil;
import braderix.views.RcListDialog;
import braderix.views.YEditText;

public class SingleVgChattingActivity extends BasicChattingActivity implements
		OnClickListener, IVgEvent, IVgIMManagerEvent, IChannelManagerEvent,SingleVgActivityGroup.OnSingleVgPageChangedListener,SingleVgActivityGroup.OnSingleVgStateChangedListener{

	private final String TAG = "SingleVgChattingActivity";

	/**
	 * Window in milliseconds in which sendMessage refuses text equal to the last sent text:
	 * resending the same words 9 s later is refused, 11 s later it is sent.
	 */
	private final long SAME_TEXT_TIME_LIMITED = 10000;
	
	private View mModeTopLayout;
	private LinearLayout mModeTopHintLayout,mMicLayout;
	private ImageView mModeTopHintPortraitImageView, mMicView1,
			mModeTopToggleImageView;
	private TextView mGroupNameTextView, mModeNameTextView,
			mModeTopNumberTextView, mModeTopTimeTextView,
			mModeTopHinttTextView,mMicView2;

	private RcListDialog mListDialog;

	/**
	 * mMessagesListView shows the chat; mMembersListView shows the mic queue or the current
	 * speakers from mMembersList and is visible only while the panel is expanded.
	 */
	private ListView mMessagesListView,mMembersListView;
	private MessageAdatper mMessageAdatper;
	private MemberAdatper mMemberAdatper;
	private Button mQueueButton;

	private VgMsgList mMessagesList = new VgMsgList();// 主要用來充當adapter的數據源
	private VgMsgList mTempMessagesList = new VgMsgList();// 用來保存接收到來的訊息

	/**
	 * Roster shared by MemberAdatper, the mode header and inMicQueue. getQueueModeMembersList and
	 * getSpeakingMembersList clear and refill this same object, so the adapter keeps one list and
	 * only needs notifying. Index 0 is drawn as first in line.
	 */
	private ArrayList<VgRoster> mMembersList = new ArrayList<VgRoster>();
	/**
	 * Set by toggleOpened and cleared by toggleClosed; setMicDisableEnableState hides the small
	 * mic icon while it is true.
	 */
	private boolean mToggleShowing = false;

	/**
	 * The first global layout pass stores the flexible view's height in mOriginalHeight; later
	 * heights are compared with it to detect the soft keyboard.
	 */
	private boolean mFirstMeasured = true;
	private int mOriginalHeight = 0;

	/**
	 * Last scroll state reported by the message list; updateMessagesList rebinds only while it is
	 * idle.
	 */
	private int mScrollState;

	/**
	 * First delay of the next refresh timer: set to 1000 ms when scrolling stops or the page is
	 * shown and to 300 ms after a successful send; 800 until one of those runs.
	 */
	private long mDelayUpdateMsgMills = 800;
	
	private boolean mDataChanged=true;//此變數是爲了控制當產生新的訊息後才去自動更新UI
	
	/**
	 * Cleared by state 3 in onStateChanged; while false the refresh timer still ticks but posts
	 * nothing.
	 */
	private boolean mUIEnabled = true;
	
	private Timer mUpdateUITimer;// 更新UI的定时器;
	/**
	 * Applies each protocol event to lists and views on the thread of the looper it was created
	 * with, which is the activity's since onCreate builds it. The activity is held weakly so a
	 * message still queued after destroy does not keep it alive.
	 */
	private static class MyHandler extends Handler {
		private static final int WHAT_UPDATEUI = 1;
		private static final int WHAT_NEW_MSG = 2;
		private static final int WHAT_MIC_TIMECOUNT = 3;
		private static final int WHAT_CHANGE_CHANNEL_SUCCEED = 4;
		private static final int WHAT_QUEUEMODE_MEMBER_CHANGED = 5;
		private static final int WHAT_SPEAKING_MEMBER_CHANGED = 6;
		private static final int WHAT_CHANGE_MODE = 7;
		private static final int WHAT_MIC_CONTROLLED = 8;
		private static final int WHAT_CHANGE_USER = 9;

		WeakReference<SingleVgChattingActivity> mActivity;

		MyHandler(SingleVgChattingActivity activity) {
			mActivity = new WeakReference<SingleVgChattingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message, including WHAT_NEW_MSG, is dropped unless the application phase is 4,
			// so chat lines arriving in any other phase never reach mTempMessagesList.
			int phase=RcApplication.getContext().getRcPhase();
			if(phase!=4){//如果当前已经不在运行状态则返回
				
				return;
			}
			SingleVgChattingActivity act = mActivity.get();
			if (act == null) {
				LogUtil.d("SingleVgChattingActivity", "SingleVgChattingActivity已被回收");
				return;
			}
			switch (msg.what) {
			case WHAT_UPDATEUI:
				act.mMessagesListView.setVisibility(View.GONE);
				if(act.mMessagesList==null){
					act.mMessagesList = new VgMsgList();
				}
				// Each refresh replaces the whole displayed list with the buffer instead of
				// appending, so afterwards mMessagesList matches mTempMessagesList item for item.
				if(act.mTempMessagesList!=null){
					act.mMessagesList.clear();
					act.mMessagesList.addAll(act.mTempMessagesList);
				}
				
				act.updateMessagesList();
				act.mMessagesListView.setVisibility(View.VISIBLE);
	
				// Clearing the flag stops further timer ticks from posting until a new message, a
				// send or a placeholder nick raises it again.
				act.mDataChanged = false;
				break;
			case WHAT_NEW_MSG:
				if (msg.obj instanceof IMMessage) {
					IMMessage imm = (IMMessage) msg.obj;
					// Only buffers the message and raises the flag; it appears on the next timer
					// tick, at most 1200 ms later while the timer runs.
					act.mTempMessagesList.add(imm);
					act.mDataChanged=true;
						
				}
				break;
			case WHAT_MIC_TIMECOUNT:
				// arg1 is the seconds left, from startMicTimer; values above 1 pick the plural
				// string and 0 or 1 the singular, so 5 formats the plural text with 5.
				if (msg.arg1 >= 0) {
					String s;
					if (msg.arg1 > 1) {
						s = act.getResources().getString(
								R.string.second_pluarl);
					} else {
						s = act.getResources().getString(
								R.string.second_singular);
					}
					act.mModeTopTimeTextView.setText(String.format(s, msg.arg1));
				}
				break;
			case WHAT_CHANGE_CHANNEL_SUCCEED:
				// A channel switch collapses the panel, empties this buffer and the
				// application-wide message store, then reloads the name and mode; the raised flag
				// makes the next tick display the empty list.
				act.toggleClosed();
				act.mTempMessagesList.clear();
				RcApplication.getContext().getVgMsgs().clear();
				act.initDatas();
				act.mDataChanged = true;
				break;
			case WHAT_QUEUEMODE_MEMBER_CHANGED:
				// The mode is read again from the protocol layer, not from the message, and
				// applied with modeChanged false so a held mic stays drawn as held.
				int mode = ProtoInterface.getInstance().getCurSytle_jni();
				act.updateMode(mode,false);
				break;
			case WHAT_SPEAKING_MEMBER_CHANGED:
				Object obj = msg.obj;
				// msg.obj carries the uid list from onVgStatus; it is ignored in mode 2, where
				// mMembersList holds the mic queue instead.
				if (obj != null && ProtoInterface.getInstance().getCurSytle_jni() != 2) {
					act.updateSpeakingMembersList((List<Integer>) obj);
				}
				break;
			case WHAT_CHANGE_MODE:
				// modeChanged true makes updateMode draw the mic as free even if the speaking flag
				// is still set.
				int mode2 = ProtoInterface.getInstance().getCurSytle_jni();
				act.updateMode(mode2, true);
				break;
			case WHAT_MIC_CONTROLLED:
				int operator = msg.arg1;
				// arg2 is 1 when the mic list is muted: muting stops the countdown, unmuting
				// restarts it from the full mic time.
				boolean controlled=msg.arg2==1?true:false;
				if(controlled){
					act.cancelTimer();
				}else{
					act.startMicTimer();
				}
				break;
			case WHAT_CHANGE_USER:
				// Refreshes the card name and nick of the changed user; i counts entries before
				// the match, so only a change to index 0 also rewrites the header name. If the uid
				// sits at index 2, only the list is refreshed. The scan stops at the first
				// matching uid.
				int uid=msg.arg1;
				String topName = null;
				if(act.mMembersList != null){
					Iterator<VgRoster> it = act.mMembersList.iterator();
					int i=0;
					boolean update=false;
					while (it.hasNext()) {
						VgRoster entity = it.next();
						if (entity != null && entity.getUid() == uid) {
							entity.setCardName(ProtoInterface.getInstance().getSessionCardNick_jni(uid));
							entity.setNick(ProtoInterface.getInstance().getSessionNick_jni(uid));
							if(i==0){//是第一個人
								topName=entity.getCardName();
							}
							update=true;
							break;
						}else{
							i++;
						}
					}
					if(update){
						act.updateSpeakingMembersList();
						if(!TextUtils.isEmpty(topName)){
							act.mModeTopHinttTextView.setText(topName);
						}
					}
					
				}
				
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Created in onCreate; callbacks and both timers post through it and check it for null first.
	 */
	private MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int phase=RcApplication.getContext().getRcPhase();
		boolean isNull=getIntent()==null;
		LogUtil.i(TAG,"RC phase="+phase+", getIntent() is null ? ="+isNull);
		if(isNull){
			// finish() only marks the activity to close; the setup below still runs in this call.
			finish();
		}
		// Starting with the flag raised lets the first timer tick show the messages copied in by
		// initMessagesList.
		mDataChanged=true;
		mUIEnabled = true;
		setContentView(R.layout.single_vg_chatting_main);
		mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

		// Built before any listener is registered, since every callback posts to it.
		mHandler = new MyHandler(SingleVgChattingActivity.this);

		initViews();
		// initDatas writes to views looked up by initViews, so the two must run in this order.
		initDatas();
		initBasicChattingViews();
		initEmotionViews();

		// Registers for channel status, chat and channel/user events; onDestroy removes all three.
		getChannelProcess().addVgEvent(this);
		ChannelManager cm = ChannelManager.getInstance();
		cm.addVgIMManagerEvent(this);
		cm.addChannelManagerEvent(this);

		initMessagesList();	
	}

	@Override
	protected void onDestroy() {
		// Listeners are removed and both timers stopped first, then the weak reference is cleared
		// so a message still queued finds no activity and is dropped.
		closeAllDialogs();
		if(getChannelProcess()!=null){
			getChannelProcess().removeVgEvent(this);
		}
		ChannelManager.getInstance().removeVgIMManagerEvent(this);
		ChannelManager.getInstance().removeChannelManagerEvent(this);
		cancelTimer();
		mDataChanged=false;
		stopUpdateUIAtRegularTime();
		if (mHandler != null && mHandler.mActivity!=null) {
			mHandler.mActivity.clear();
		}
		super.onDestroy();
	}

	private void initMessagesList() {
		// Seeds the buffer from the application-wide store, which sendMessage updates, so messages
		// kept there before this page was created are shown; a null store leaves the buffer
		// unchanged.
		ArrayList<IMMessage> list=RcApplication.getContext().getVgMsgs();
		if(list!=null){
			mTempMessagesList.clear();
			mTempMessagesList.addAll(list);
		}
		
	}

	private void initDatas() {
		// Looks for the current channel id among top-level channels and then each one's direct
		// children; deeper levels are not searched, and if nothing matches the name view keeps its
		// old text. A child with id 12 under channel 3 shows the child's name.
		int current = ProtoInterface.getInstance().getCurChannelID_jni();
		ArrayList<Vg> vgs = RcApplication.getContext()
						.getVgChannels();
		if (vgs != null) {
			for (Vg entity : vgs) {
				if (entity.getId() == current) {
					mGroupNameTextView.setText(entity.getName());
					break;
				}
				boolean stop=false;
				ArrayList<Vg> list = entity.getChildren();
				for (Vg entity2 : list) {
					if (entity2.getId() == current) {
						mGroupNameTextView.setText(entity2.getName());
						stop=true;
						break;
					}	
				}
				if(stop){
					break;
				}
			}
		}

		int mode = ProtoInterface.getInstance().getCurSytle_jni();
		// Applied with modeChanged false, so an existing speaking flag keeps the mic drawn as
		// held.
		updateMode(mode,false);
		
		setMicDisableEnableState();
	}

	private void setMicDisableEnableState() {
		// Only the collapsed panel shows the small mic icon; toggleOpened shows the full mic
		// layout instead.
		if(mToggleShowing){
			mMicView1.setVisibility(View.GONE);
		}else{
			mMicView1.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks the local list as last loaded, not the protocol layer. onClick asks
	 * ProtoInterface.inMicQueue instead.
	 */
	// A role of 150 or more in the current channel may speak without a place in the mic queue.
	private boolean maySpeakOutsideQueue() {
		return ProtoInterface.getInstance().getRoler_jni(RcApplication.getContext().getUid(),
				ProtoInterface.getInstance().getCurChannelID_jni()) >= 150;
	}

	/**
	 * Reports whether uid is in mMembersList; null or empty gives false. updateMode calls it right
	 * after rebuilding the list from the protocol's mic list.
	 */
	private boolean inMicQueue(int uid) {
		if(mMembersList!=null){
			Iterator<VgRoster> it = mMembersList.iterator();
			while (it.hasNext()) {
				VgRoster entity = it.next();
				if (entity != null && entity.getUid() == uid) {
					return true;
				}
			}
		}
		return false;
	}

	private void initViews() {
		mModeTopLayout = findViewById(R.id.single_vg_chatting_main_mode);
		mModeNameTextView = (TextView) findViewById(R.id.single_vg_mode_top_name);
		mModeTopNumberTextView = (TextView) findViewById(R.id.single_vg_mode_top_number);
		mModeTopTimeTextView = (TextView) findViewById(R.id.single_vg_mode_top_time);
		mModeTopHintLayout = (LinearLayout) findViewById(R.id.single_vg_mode_top_hint_layout);
		mModeTopHintPortraitImageView = (ImageView) findViewById(R.id.single_vg_mode_top_hint_portrait);
		mModeTopHinttTextView = (TextView) findViewById(R.id.single_vg_mode_top_hint);
		mModeTopToggleImageView = (ImageView) findViewById(R.id.single_vg_mode_top_toggle);

		mMessagesListView = (ListView) findViewById(R.id.single_vg_chatting_main_messages_list);
		mGroupNameTextView = (TextView) findViewById(R.id.single_vg_chatting_main_groupname);
		mSendButton = (Button) findViewById(R.id.chatting_bottombar_send);
		
		mMembersListView = (ListView) findViewById(R.id.single_vg_mode_speakinglist);
		mMicLayout=(LinearLayout) findViewById(R.id.single_vg_mic_layout);
		mQueueButton = (Button) findViewById(R.id.single_vg_mode_queue_all);
		mMicView1 = (ImageView) findViewById(R.id.single_vg_mode_top_mic_1_all);
		mMicView2=(TextView) findViewById(R.id.single_vg_mode_top_mic_2_all);

		// Both mic views, the queue button and the header areas share onClick, which switches on
		// the view id.
		mMicView1.setOnClickListener(this);
		mMicView2.setOnClickListener(this);
		mQueueButton.setOnClickListener(this);
		mModeTopLayout.setOnClickListener(this);
		mModeTopToggleImageView.setOnClickListener(this);
		findViewById(R.id.single_vg_mode_top).setOnClickListener(this);
		
		final View flexibleView = findViewById(R.id.single_vg_chatting_main_flexible);
		// Detects the soft keyboard by height. The first pass records the height and, as it then
		// equals itself, runs onIMEHided once; later equal heights hide the keyboard state,
		// smaller ones show it, larger ones change nothing. First 900 px then 500 px hides the
		// group name and mode header; back to 900 shows them.
		OnGlobalLayoutListener listener = new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int currentHeight = flexibleView.getHeight();
				if (mFirstMeasured) {

					mOriginalHeight = currentHeight;

					mFirstMeasured = false;
				}
				if (!mFirstMeasured) {
					if (currentHeight == mOriginalHeight) {
						onIMEHided();
					} else if (currentHeight < mOriginalHeight) {
						onIMEShowed();
					}
				}

			}
		};

		flexibleView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		
		monitorMessageListViewScroll();
	}


	/**
	 * 聊天訊息手指滑動或動畫滑動，都要停止动态刷新UI操作；聊天訊息停止滑動，恢復間隔進行刷新UI操作
	 */
	private void monitorMessageListViewScroll() {
		if(mMessagesListView!=null){
			mMessagesListView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The state is saved for updateMessagesList. Touch or fling stops the refresh
					// timer; idle restarts it with a 1000 ms first delay.
					mScrollState = scrollState;
					if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
							||scrollState==OnScrollListener.SCROLL_STATE_FLING
							) {
						stopUpdateUIAtRegularTime();
					} else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						LogUtil.i(TAG, "聊天訊息列表停止滾動");
						mDelayUpdateMsgMills=1000;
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

	private void onIMEShowed() {
		mGroupNameTextView.setVisibility(View.GONE);
		mModeTopLayout.setVisibility(View.GONE);
	}

	private void onIMEHided() {
		mGroupNameTextView.setVisibility(View.VISIBLE);
		mModeTopLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Cancelling and dropping mTimer lets startMicTimer build a fresh one; with no timer it does
	 * nothing.
	 */
	private void cancelTimer() {
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
		
	}

	/**
	 * Resets the mic controls and queue button to start speaking, queue and blue before applying
	 * the mode, so callers only change what differs. Modes 0 and 1 collapse the panel and hide
	 * queue details; mode 2 shows the first member's nick with counts, or the mic-mode hint for an
	 * empty queue. Any other mode gets only the reset.
	 */
	private void updateModeTop(int mode) {
		
		setMicDisableEnableState();
		mMicView1.setImageResource(R.drawable.ic_mic_default);
		mMicView2.setText(R.string.vg_start_speaking);
		mMicView2.setBackgroundResource(R.drawable.bg_mic_blue);
		// Left and right padding of 20 dp is set again after each background change, since a new
		// background drawable can replace a view's padding.
		mMicView2.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingBottom());
		mQueueButton.setText(R.string.vg_queue);
		mQueueButton.setBackgroundResource(R.drawable.bg_mic_blue);
		mQueueButton.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingBottom());
		
		if (mode == 0) {
			toggleClosed();
			mModeNameTextView.setText(R.string.vg_mode_free);
			mModeTopHintPortraitImageView.setVisibility(View.GONE);
			mModeTopHinttTextView.setText(R.string.vg_mode_free_prompt);
			mModeTopNumberTextView.setVisibility(View.GONE);
			mModeTopTimeTextView.setVisibility(View.GONE);
			mModeTopTimeTextView.setVisibility(View.GONE);
			mModeTopToggleImageView.setVisibility(View.GONE);
			
		} else if (mode == 1) {
			toggleClosed();
			mModeNameTextView.setText(R.string.vg_mode_manager);
			mModeTopHintPortraitImageView.setVisibility(View.GONE);
			mModeTopHinttTextView.setText(R.string.vg_mode_manager_prompt);
			mModeTopNumberTextView.setVisibility(View.GONE);
			mModeTopTimeTextView.setVisibility(View.GONE);
			mModeTopToggleImageView.setVisibility(View.GONE);
			
		} else if (mode == 2) {
			mModeNameTextView.setText(R.string.vg_mode_mic);
			mModeTopToggleImageView.setVisibility(View.VISIBLE);
			
			if (mMembersList != null && !mMembersList.isEmpty()) {
				String name = mMembersList.get(0).getNick();
				mModeTopHinttTextView.setText(name);
				mModeTopHintPortraitImageView.setVisibility(View.VISIBLE);
				mModeTopTimeTextView.setVisibility(View.VISIBLE);
				mModeTopNumberTextView.setVisibility(View.VISIBLE);
				String s;
				// A queue of 3 formats the plural person string with 3; a queue of 1 uses the
				// singular.
				int size = mMembersList.size();
				if (size > 1) {
					s = getResources().getString(R.string.person_plural);
				} else {
					s = getResources().getString(R.string.person_singular);
				}
				mModeTopNumberTextView.setText(String.format(s, size));

				// Shows the full mic time from the protocol; once startMicTimer runs, its
				// per-second value replaces this text.
				int time = ProtoInterface.getInstance().getMICTime_jni();
				if (time > 1) {
					s = getResources().getString(R.string.second_pluarl);
				} else {
					s = getResources().getString(R.string.second_singular);
				}
				mModeTopTimeTextView.setText(String.format(s, time));

			} else {
				mModeTopHinttTextView.setVisibility(View.VISIBLE);
				mModeTopHinttTextView.setText(R.string.vg_mode_mic_prompt);
				mModeTopHintPortraitImageView.setVisibility(View.GONE);
				mModeTopNumberTextView.setVisibility(View.GONE);
				mModeTopTimeTextView.setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Modes 0 and 1 drop the countdown and draw the mic from the speaking flag. Other modes
	 * rebuild mMembersList from the protocol's mic list, set the speaking flag, queue button and
	 * mic button from whether the list is empty and holds this user, restart the countdown unless
	 * the mic list is muted, and refresh the member adapter. modeChanged true always draws the mic
	 * as free.
	 */
	private void updateMode(int mode,boolean modeChanged) {
		if (mode == 0 || mode == 1) {
			cancelTimer();
			updateModeTop(mode);
			
			boolean isSpeaking=RcApplication.getContext().isMicSpeaking();
			
			if (isSpeaking&&!modeChanged) {
				mMicView1.setImageResource(R.drawable.ic_mic_focused);
				mMicView2.setText(R.string.vg_stop_speaking);
			} else {
				mMicView1.setImageResource(R.drawable.ic_mic_default);
				mMicView2.setText(R.string.vg_start_speaking);
			}
		} else {
			int preSize=mMembersList.size();
			getQueueModeMembersList();
			int curSize=mMembersList.size();
			updateModeTop(mode);
			// With an empty queue only a role of 150 or more may hold the mic, so others lose the
			// speaking flag; the queue button is reset and the mic button shows whether it is held.
			if (curSize==0) {
				cancelTimer();
				if (!maySpeakOutsideQueue()) {
					RcApplication.getContext().setMicSpeaking(false);
				}
				
				mQueueButton.setText(R.string.vg_queue);
				mQueueButton.setBackgroundResource(R.drawable.bg_mic_blue);
				mQueueButton.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingBottom());

				if (RcApplication.getContext().isMicSpeaking() && !modeChanged) {
					mMicView1.setImageResource(R.drawable.ic_mic_focused);
					mMicView2.setText(R.string.vg_stop_speaking);
					mMicView2.setBackgroundResource(R.drawable.bg_mic_red);
				} else {
					mMicView1.setImageResource(R.drawable.ic_mic_default);
					mMicView2.setText(R.string.vg_start_speaking);
					mMicView2.setBackgroundResource(R.drawable.bg_mic_blue);
				}
				mMicView2.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingBottom());
				
				
				setMicDisableEnableState();
			} else {
				// 判断自己是否在排麥隊列
				boolean inQueue = inMicQueue(RcApplication.getContext().getUid());
				// A queued user gets the red leave-queue button.
				if (inQueue) {

					mQueueButton.setText(R.string.vg_out_queue);
					mQueueButton.setBackgroundResource(R.drawable.bg_mic_red);
					mQueueButton.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingBottom());
				} else {
					// A user who is not in the queue loses the speaking flag unless a role of 150
					// or more allows speaking outside it, so the mic button below falls back to
					// "start speaking".
					if (!maySpeakOutsideQueue()) {
						RcApplication.getContext().setMicSpeaking(false);
					}
					
					mQueueButton.setText(R.string.vg_queue);
					mQueueButton.setBackgroundResource(R.drawable.bg_mic_blue);
					mQueueButton.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingBottom());
				}

				// A set flag without a mode change draws the mic as held, red with stop speaking;
				// anything else draws it blue with start speaking.
				if (RcApplication.getContext().isMicSpeaking()&&!modeChanged) {
					mMicView1.setImageResource(R.drawable.ic_mic_focused);
					mMicView2.setText(R.string.vg_stop_speaking);
					mMicView2.setBackgroundResource(R.drawable.bg_mic_red);
					mMicView2.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingBottom());
				} else {
					mMicView1.setImageResource(R.drawable.ic_mic_default);
					mMicView2.setText(R.string.vg_start_speaking);
					mMicView2.setBackgroundResource(R.drawable.bg_mic_blue);
					mMicView2.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingBottom());
				}
				// The countdown restarts from the full mic time on every call, and only while the
				// mic list is not muted.
				boolean mute=ProtoInterface.getInstance().getMicListMute();
				if(!mute){
					startMicTimer();
				}
				
			}
			
			// The adapter is made and bound on first use; later calls only notify, since the list
			// object is refilled in place.
			if (mMemberAdatper == null) {
				mMemberAdatper = new MemberAdatper();
				mMembersListView.setAdapter(mMemberAdatper);
			} else {
				mMemberAdatper.notifyDataSetChanged();
			}
		}

	}

	private Timer mTimer;
	/**
	 * Seconds left in the countdown; the timer thread reads and lowers it and copies it into each
	 * posted message.
	 */
	private int mInitTimecount;

	/**
	 * Posts the mic time at once and then one less each second, stopping at 0 and repeating 0
	 * after that: a time of 3 posts 3, 2, 1, 0, 0 and so on. Any earlier countdown is cancelled
	 * first; with an empty queue nothing starts and an old countdown keeps going.
	 */
	private void startMicTimer() {

		int time = ProtoInterface.getInstance().getMICTime_jni();
		if (!mMembersList.isEmpty()) {
			cancelTimer();
			mTimer = new Timer();
			mInitTimecount = time;
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The timer thread touches no views; MyHandler formats arg1 into the time
					// text.
					Message msg = mHandler.obtainMessage();
					msg.what = MyHandler.WHAT_MIC_TIMECOUNT;
					msg.arg1 = mInitTimecount;
					msg.sendToTarget();

					if (mInitTimecount > 0) {
						mInitTimecount--;
					}

				}
			}, 0, 1000);
		}

	}

	/**
	 * Expands the member list over the header area (-1 is MATCH_PARENT for both sizes), hides the
	 * chat input bar and swaps the small mic icon for the full mic layout; toggleClosed undoes
	 * each step and clears mToggleShowing.
	 */
	private void toggleOpened() {
		LogUtil.i(TAG, "------toggleOpened------");
		mModeTopToggleImageView.setImageResource(R.drawable.ic_vg_mode_up);
		mModeTopHintLayout.setVisibility(View.GONE);
		mMembersListView.setVisibility(View.VISIBLE);
		findViewById(R.id.single_vg_chatting_main_bottom_bar).setVisibility(View.GONE);
		
		mMicView1.setVisibility(View.GONE);
		mMicLayout.setVisibility(View.VISIBLE);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
		params.setMargins(9, 9, 9, 9);
		mModeTopLayout.setLayoutParams(params);
		
		mToggleShowing = true;
	}

	private void toggleClosed() {
		LogUtil.i(TAG, "------toggleClosed------");
		mModeTopToggleImageView.setImageResource(R.drawable.ic_vg_mode_down);
		mMembersListView.setVisibility(View.GONE);
		findViewById(R.id.single_vg_chatting_main_bottom_bar).setVisibility(View.VISIBLE);
		
		mMicView1.setVisibility(View.VISIBLE);
		mMicLayout.setVisibility(View.GONE);
		
		mModeTopHintLayout.setVisibility(View.VISIBLE);
		mModeTopHintPortraitImageView.setImageResource(R.drawable.ic_queuemode_first);
		// -2 is WRAP_CONTENT, so the header shrinks back to its content height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.setMargins(9, 9, 9, 9);
		mModeTopLayout.setLayoutParams(params);
		
		// Scrolls the chat toward its end using the buffer's count, which can be ahead of the
		// displayed list.
		int count=mTempMessagesList==null?0:mTempMessagesList.size();
		if(count>0){
			mMessagesListView.setSelection(count);
		}
		mToggleShowing = false;
	}

	/**
	 * Draws mMembersList, giving position 0 the first-in-line icon and restoring the layout's own
	 * portrait for every other position so recycled rows do not keep that icon.
	 */
	class MemberAdatper extends BaseAdapter {

		@Override
		public int getCount() {

			return mMembersList == null ? 0 : mMembersList.size();
		}

		@Override
		public VgRoster getItem(int position) {
			return mMembersList == null || mMembersList.isEmpty() ? null
					: mMembersList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			if (convertView == null) {

				convertView = LayoutInflater.from(SingleVgChattingActivity.this)
						.inflate(
								R.layout.single_vg_chatting_main_speakinglist_item,
								null);

				holder = new ViewHolder();
				holder.portrait = (ImageView) convertView
						.findViewById(R.id.single_vg_chatting_main_speakinglist_item_portrait);
				holder.name = (TextView) convertView
						.findViewById(R.id.single_vg_chatting_main_speakinglist_item_name);
				// Keeps the portrait the row was inflated with, so a recycled row that showed the
				// first-in-line icon can be reset.
				holder.defaultPortrait = holder.portrait.getDrawable();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			VgRoster entity = getItem(position);
			if(entity!=null){
				// Name order: card name, then nick, then the session nick from the protocol, which
				// is stored back into the entry. If all are empty a fixed placeholder is shown and
				// mDataChanged is raised, which lets the message timer refresh the chat list on
				// its next tick.
				String nick=entity.getCardName();
				if(TextUtils.isEmpty(nick)){
					nick=entity.getNick();
				}
				LogUtil.i(TAG,"getView:nick:"+nick+",roster:"+entity);
				if(TextUtils.isEmpty(nick)){
					String n = getProtoInterface().getSessionNick_jni(entity.getUid());
					if (n.length() > 0) {
						entity.setNick(n);
						holder.name.setText(n);
					}else{
						holder.name.setText("RC用戶");
						//當昵稱為空時，將動態刷新UI設置爲true
						mDataChanged= true;
					}
					
				}else{
					holder.name.setText(nick);
				}
				
			}
			
			if (position == 0) {
				holder.portrait
						.setImageResource(R.drawable.ic_queuemode_first);
			} else {
				holder.portrait.setImageDrawable(holder.defaultPortrait);
			}

			return convertView;
		}

		class ViewHolder {
			ImageView portrait;
			TextView name;
			android.graphics.drawable.Drawable defaultPortrait;
		}

	}

	/**
	 * Each message fills either the sent or the received half of one row layout, chosen by whether
	 * its sender is the current user; the other half is hidden so a recycled row never shows both.
	 */
	class MessageAdatper extends BaseAdapter {

		@Override
		public int getCount() {

			return mMessagesList == null ? 0 : mMessagesList.size();
		}

		@Override
		public IMMessage getItem(int position) {
			return mMessagesList == null || mMessagesList.isEmpty() ? null
					: mMessagesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			if (convertView == null) {

				convertView = LayoutInflater.from(SingleVgChattingActivity.this)
						.inflate(R.layout.single_vg_chatting_message_item,
								null);

				holder = new ViewHolder();
				holder.nameRceive = (TextView) convertView
						.findViewById(R.id.single_vg_chatting_message_item_name_receive);
				holder.timestampRceive = (TextView) convertView
						.findViewById(R.id.single_vg_chatting_message_item_timestamp_receive);
				holder.messageRceive = (YEditText) convertView
						.findViewById(R.id.single_vg_chatting_message_item_message_receive);
				holder.layoutReceive = convertView
						.findViewById(R.id.single_vg_chatting_message_item_receive_layout);
				holder.timestampSend = (TextView) convertView
						.findViewById(R.id.single_vg_chatting_message_item_timestamp_send);
				holder.messageSend = (YEditText) convertView
						.findViewById(R.id.single_vg_chatting_message_item_message_send);
				holder.layoutSend = convertView
						.findViewById(R.id.single_vg_chatting_message_item_send_layout);

				convertView.setTag(holder);

				// Row-level listeners are cleared; long press is handled on the message text views
				// instead.
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final IMMessage entity = getItem(position);
			if(entity!=null){
				final String textContent=entity.getText();
				
				 // Each bound row overwrites this static, so it holds the text of whichever row
				 // was bound last.
				 UserData.sLastVgChatText=textContent;
				 
				// Sent rows show only time and text; received rows also show the sender's card
				// name, or nick when the card name is empty.
				if (entity.getFrom() == RcApplication.getContext().getUid()) {

					holder.layoutReceive.setVisibility(View.GONE);
					holder.layoutSend.setVisibility(View.VISIBLE);

					holder.timestampSend.setText(DateUtil
							.getChatDateString(entity.getTimestamp()));

					holder.messageSend.setText(textContent);
					holder.messageSend.setRichText(true);
					
					
					// A new long-press listener is attached on every bind and captures this row's
					// text, so a recycled row copies its current message.
					holder.messageSend
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {

									showLongClickMsgDialog(textContent);

									return true;
								}
							});
				} else {
					holder.layoutReceive.setVisibility(View.VISIBLE);
					holder.layoutSend.setVisibility(View.GONE);

					String name =ProtoInterface.getInstance().getSessionCardNick_jni(
							entity.getFrom());
					if(TextUtils.isEmpty(name)){
						name=ProtoInterface.getInstance()
								.getSessionNick_jni(entity.getFrom());
					}

					holder.nameRceive.setText(name);
					holder.timestampRceive.setText(DateUtil
							.getChatDateString(entity.getTimestamp()));

					holder.messageRceive.setText(textContent);
					holder.messageRceive.setRichText(true);
					holder.messageRceive
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {

									showLongClickMsgDialog(textContent);

									return true;
								}
							});
				}
				
				// Clearing the key listeners keeps both rich-text fields from taking typed input.
				holder.messageRceive.setKeyListener(null);
				holder.messageSend.setKeyListener(null);
			}
			

			return convertView;
		}

		class ViewHolder {
			TextView nameRceive;
			TextView timestampRceive;
			YEditText messageRceive;
			View layoutReceive;
			TextView timestampSend;
			YEditText messageSend;
			View layoutSend;
		}
	}

	/**
	 * Rebuilds the roster from the speaker uids and notifies the adapter only when the count
	 * differs; two speakers replaced by two others leave the adapter unnotified.
	 */
	private void updateSpeakingMembersList(List<Integer> uids) {
		int preSize=mMembersList.size();
		getSpeakingMembersList(uids);
		int curSize=mMembersList.size();
		if(preSize!=curSize){
			updateSpeakingMembersList();
		}
		
	}

	private void updateSpeakingMembersList() {
		if (mMemberAdatper == null) {
			mMemberAdatper = new MemberAdatper();
			mMembersListView.setAdapter(mMemberAdatper);
		} else {
			mMemberAdatper.notifyDataSetChanged();
		}
	}

	/**
	 * Binds the adapter on the first call and notifies it afterwards, then jumps to the end so the
	 * newest message is visible; nothing happens while the list is scrolling.
	 */
	private void updateMessagesList() {
		if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			
			LogUtil.i(TAG, "********準備刷新--群聊天--列表*************");
			
			if (mMessageAdatper == null) {
				mMessageAdatper = new MessageAdatper();
				mMessagesListView.setAdapter(mMessageAdatper);
			} else {
				mMessageAdatper.notifyDataSetChanged();
			}

			if (mMessagesList != null && mMessagesList.size() > 0) {
				mMessagesListView.setSelection(mMessagesList.size());
			}
		}
	}

	/**
	 * Opens a one-item menu whose only entry copies the text; position 0 in clickListDialog
	 * matches that entry. Empty text opens nothing.
	 */
	private void showLongClickMsgDialog(final String content) {
		if (!TextUtils.isEmpty(content)) {
			ArrayList<String> values = new ArrayList<String>();
			values.add(getResources().getString(R.string.im_copy_text));

			mListDialog = new RcListDialog(this);
			mListDialog.setValues(values);
			mListDialog.setOnRcPositiveListenerListener(null,
					new RcListDialog.OnRcDialogPositiveListener() {
						@Override
						public void onRcDialogPositive(int position) {
							clickListDialog(content, position);
						}
					});
			mListDialog.show();
		}
	}

	private void clickListDialog(String content, int position) {
		switch (position) {
		case 0:
			copy(content);
			break;

		default:
			break;
		}

	}

	/**
	 * Copies through the android.text.ClipboardManager interface after passing the text through
	 * IMMessageUtil.filterEmotion with 0.
	 */
	private void copy(String content) {
		if (!TextUtils.isEmpty(content)) {
			ClipboardManager cl = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cl.setText(IMMessageUtil.filterEmotion(0, content));

		}
	}

	@Override
	public void onVgMessageArrived(IMMessage imm) {
		LogUtil.d(TAG, "*****頻道的新聊天訊息******");
		Message msg = new Message();
		msg.what = MyHandler.WHAT_NEW_MSG;
		msg.obj = imm;
		if(mHandler!=null){
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		// Does nothing without a channel process. The header toggles the panel only in mode 2, the
		// mic views start or stop speaking, and the queue button joins or leaves the mic queue.
		if (getChannelProcess() == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.single_vg_mode_top:
		case R.id.single_vg_mode_top_toggle:
			int mode = ProtoInterface.getInstance().getCurSytle_jni();
			if (mode == 2) {
				if (mMembersListView.getVisibility() == View.GONE) {
					toggleOpened();
				} else {
					toggleClosed();
				}

			}
			break;
		case R.id.single_vg_mode_top_mic_1_all:
		case R.id.single_vg_mode_top_mic_2_all:
			boolean isSpeaking=RcApplication.getContext().isMicSpeaking();
			if (isSpeaking) {
				stopSpeaking();
			} else {
				// canSay_jni gives 0 when speaking is allowed; any other code clears the speaking
				// flag and is shown through sayOrMicLimitedReason. In mode 2 a user outside the
				// protocol's queue must queue first unless their role allows speaking outside it.
				int reason = ProtoInterface.getInstance().canSay_jni();
				if (reason == 0) {
					int mode2 = ProtoInterface.getInstance().getCurSytle_jni();
					
					if (mode2 == 2
							&& !ProtoInterface.getInstance().inMicQueue(RcApplication.getContext().getUid())) {
						if (!maySpeakOutsideQueue()) {
							RcApplication.getContext().setMicSpeaking(false);
							
							LogUtil.d(TAG, "請先排麥");
							showToast(R.string.vg_queue_first);
							break;
						}
					}

					// The speaking flag and voice sending are set together; stopSpeaking clears
					// both.
					if (getChannelProcess() != null) {
						RcApplication.getContext().setMicSpeaking(true);
						
						getChannelProcess().setSendVoice(true);
					}
					
					mMicView1.setImageResource(R.drawable.ic_mic_focused);
					mMicView2.setText(R.string.vg_stop_speaking);
					mMicView2.setBackgroundResource(R.drawable.bg_mic_red);
					mMicView2.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingBottom());
				} else {
					RcApplication.getContext().setMicSpeaking(false);
					
					showToast(sayOrMicLimitedReason(reason));
				}

			}
			break;
		case R.id.single_vg_mode_queue_all:
			boolean stop = false;
			int mode2 = ProtoInterface.getInstance().getCurSytle_jni();
			if (mode2 == 2) {
				boolean inQueue = ProtoInterface.getInstance().inMicQueue(RcApplication.getContext().getUid());
				// Leaving also stops speaking before the protocol leave call; the button flips
				// back to queue at once instead of waiting for the member-changed event.
				if (inQueue) {
					RcApplication.getContext().setMicSpeaking(false);
					
					stopSpeaking();
					ProtoInterface.getInstance().leaveMicQueue();
					
					mQueueButton.setText(R.string.vg_queue);
					mQueueButton.setBackgroundResource(R.drawable.bg_mic_blue);
					mQueueButton.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingBottom());
					
					
				} else {
					int reason = ProtoInterface.getInstance().canSay_jni();
					// Joining is refused when canSay_jni gives 4 or canJoinMicQueue_jni gives 9 or
					// 10, each shown through sayOrMicLimitedReason; any other canJoinMicQueue_jni
					// result goes on to join.
					if (reason == 4) {
						// 說話被限制
						stop = true;
						LogUtil.i(TAG, "限制排麥(限制說話)");
						showToast(sayOrMicLimitedReason(reason));
					} else {
						reason = ProtoInterface.getInstance()
								.canJoinMicQueue_jni();
						if (reason == 9 || reason == 10) {
							// 排麥被限制
							stop = true;
							LogUtil.i(TAG, "限制排麥");
							showToast(sayOrMicLimitedReason(reason));
						}
					}

					if (!stop) {
						ProtoInterface.getInstance().joinMicQueue();
						
						mQueueButton.setText(R.string.vg_out_queue);
						mQueueButton.setBackgroundResource(R.drawable.bg_mic_red);
						mQueueButton.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mQueueButton.getPaddingBottom());
					}

				}

			}
			break;

		default:
			break;
		}

	}

	private void stopSpeaking() {
		RcApplication.getContext().setMicSpeaking(false);
		if (getChannelProcess() != null) {
			getChannelProcess().setSendVoice(false);
		}
		mMicView1.setImageResource(R.drawable.ic_mic_default);
		mMicView2.setText(R.string.vg_start_speaking);
		mMicView2.setBackgroundResource(R.drawable.bg_mic_blue);
		mMicView2.setPadding(UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingTop(), UnitUtil.dp2px(getApplicationContext(), 20), mMicView2.getPaddingBottom());
	}
	
	/**
	 * Parses the protocol's mic list as a JSON array of objects with a userID field, in queue
	 * order, keeping the card name or the nick if that is empty. The list is cleared first, so an
	 * empty string leaves it empty and a parse error keeps only the entries read before the error.
	 */
	private void getQueueModeMembersList() {
		mMembersList.clear();
		String jsonArray = ProtoInterface.getInstance().getMICList_jni();
		if (!TextUtils.isEmpty(jsonArray)) {
			try {
				JSONArray arry = new JSONArray(jsonArray);
				if (arry != null&&arry.length()>0) {
					int len = arry.length();
					for (int i = 0; i < len; i++) {
						JSONObject jo = arry.getJSONObject(i);
						int uid = jo.getInt("userID");
						String n = ProtoInterface.getInstance().getSessionCardNick_jni(uid);
						if(TextUtils.isEmpty(n)){
							n = ProtoInterface.getInstance().getSessionNick_jni(uid);
						}
						VgRoster entity = new VgRoster();
						entity.setUid(uid);
						entity.setNick(n);
						mMembersList.add(entity);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Speakers get only the card name here; MemberAdatper falls back to nicks when it draws them.
	 */
	private void getSpeakingMembersList(List<Integer> list) {
		mMembersList.clear();
		if (list != null) {
			for (Integer uid : list) {
				String n =ProtoInterface.getInstance().getSessionCardNick_jni(uid);
				VgRoster entity = new VgRoster();
				entity.setUid(uid);
				entity.setNick(n);
				mMembersList.add(entity);
			}
		}
	}

	@Override
	protected void sendImageUrl(String url, long taskId, boolean isUrl) {
	}

	@Override
	public void onVgStatus(int status, Object data) {
		if (status == IVgEvent.CHANGE_CHANNEL_SUCCESS) {
			LogUtil.d(TAG, "*****更改頻道成功******");
			// The speaking flag is cleared here, before the handler runs, so no later check sees
			// the old channel's speaking state. Statuses other than these three are ignored.
			RcApplication.getContext().setMicSpeaking(false);
			Message msg = new Message();
			msg.what = MyHandler.WHAT_CHANGE_CHANNEL_SUCCEED;
			if(mHandler!=null){
				mHandler.sendMessage(msg);
			}
			
		} else if (status == IVgEvent.QUEUEMODE_MEMBER_CHANGED) {
			// Queue changes carry no data, since the handler re-reads the mode and mic list;
			// speaker changes forward the uid list in msg.obj.
			LogUtil.d(TAG, "*****麥成員改變******");
			Message msg = new Message();
			msg.what = MyHandler.WHAT_QUEUEMODE_MEMBER_CHANGED;
			if(mHandler!=null){
				mHandler.sendMessage(msg);
			}
		
		} else if (status == IVgEvent.SPEAKING_MEMBER_CHANGED) {
			LogUtil.d(TAG, "*****說話者列表改變******");
			Message msg = new Message();
			msg.what = MyHandler.WHAT_SPEAKING_MEMBER_CHANGED;
			msg.obj = data;
			if(mHandler!=null){
				mHandler.sendMessage(msg);
			}
		
		}
	}

	@Override
	protected void sendMessage() {

		// Length limit: a role of 100 or more gets -1, others the protocol's maximum, and a
		// maximum of 0 also becomes -1. beforeSend checks the input: 1 stops quietly, 2 reports
		// the text as longer than max, 3 reports an error. Role 50 with a maximum of 200 shows the
		// 200 limit.
		int uId = RcApplication.getContext().getUid();

		int channelId = ProtoInterface.getInstance().getCurChannelID_jni();

		int role = ProtoInterface.getInstance().getRoler_jni(uId,
				channelId);
		int max;
		if (role >= 100) {
			max = -1;
		} else {
			max = ProtoInterface.getInstance().getTextMaxLength_jni();
		}
		max = max == 0 ? -1 : max;

		int cantSetResult = beforeSend(max);
		if (cantSetResult == 1) {
			return;
		} else if (cantSetResult == 2) {
			showToast(String.format(
					getResources().getString(R.string.input_too_long_vg), max));
			return;
		} else if (cantSetResult == 3) {
			showToast(R.string.app_exception);
			return;
		}

		String sendingText = mInputEditText.getSendingText();
		final String lastText = RcApplication.getContext()
				.getLastVgSentMsgContent();
		long lastTime = RcApplication.getContext()
				.getLastVgSentMsgTime();
		// lastText and lastTime change only on result 0, so a failed send does not restart the
		// repeat window.
		boolean isSameText = lastText != null
				&& lastText.equals(sendingText) && (System.currentTimeMillis() - lastTime) <= SAME_TEXT_TIME_LIMITED;

		if (!isSameText) {
			int result = ProtoInterface.getInstance().sendText(
					sendingText);
			CharSequence exception = null;
			// 0 means accepted: the text is recorded as last sent, appended to the buffer as the
			// user's own message (type 3, content type 1), stored app-wide and shown by a refresh
			// 300 ms later. Codes 1 to 9 each map to a toast; any other code shows nothing.
			switch (result) {
			case 0:
				RcApplication.getContext().setLastVgSentMsgTime(System.currentTimeMillis());
				RcApplication.getContext().setLastVgSentMsgContent(sendingText);
				
				IMMessage imm = new IMMessage();
				imm.setUid(RcApplication.getContext().getUid());
				imm.setFrom(RcApplication.getContext().getUid());
				imm.setMessageType(3);
				imm.setContentType(1);
				imm.setText(sendingText);
				imm.setTimestamp(System.currentTimeMillis());
				if(mTempMessagesList==null){
					mTempMessagesList=new VgMsgList();
				}
				mTempMessagesList.add(imm);
				RcApplication.getContext().setVgMsgs(mTempMessagesList.clone());
				
				mInputEditText.setText("");
				
				LogUtil.d(TAG, "*****頻道的傳送聊天訊息******");
				mDataChanged = true;
				mDelayUpdateMsgMills=300;
				startUpdateUIAtRegularTime();
				break;
			case 1:
				exception = getText(R.string.vg_exception_notExists);
				break;
			case 2:
				exception = getText(R.string.vg_exception_forbidden);
				break;
			case 3:
				exception = getText(R.string.vg_exception_cannotSend);
				break;
			case 4:
				exception = getText(R.string.vg_exception_noVgInfo);
				break;
			case 5:
				exception = getText(R.string.vg_exception_managerTypeOnly);
				break;
			case 6:
				exception = getText(R.string.vg_exception_visitorTypeForbidden);
				break;
			case 7:
				exception = String.format(
						getResources().getString(
								R.string.vg_exception_wordNumberLimited), max);
				break;
			case 8:
				int init = ProtoInterface.getInstance().getTextInitWait_jni();
				exception = String.format(
						getResources().getString(R.string.vg_exception_waitTime),
						init);
				break;
			case 9:
				int inter = ProtoInterface.getInstance().getTextInterval_jni();
				exception = String.format(
						getResources().getString(R.string.vg_exception_intervalTime),
						inter);
				break;
			}

			if (exception != null) {
				showToast(exception);
			}
			// afterSend runs for every result, but not when the text is refused as a repeat.
			afterSend();
		} else {
			showToast(R.string.vg_donot_same_text);
		}

	}

	

	@Override
	public void onStyleChanged(int userId) {
		LogUtil.d(TAG, "*****頻道模式改變******");
		Message msg = new Message();
		msg.what = MyHandler.WHAT_CHANGE_MODE;
		if(mHandler!=null){
			mHandler.sendMessage(msg);
		}
		
	}

	/**
	 * The channel-tree and user-list callbacks here are needed by the interfaces but do nothing on
	 * this page; only onUserChanged acts.
	 */
	@Override
	public void onUserAndChannelChanged() {

	}

	@Override
	public void onUserAdded(int userId, int channelId, VgRoster entity) {

	}

	@Override
	public void onUserRemoved(int userId, int channelId) {
	}

	@Override
	public void onUserMoved(int userId, int fromChannelId, int toChannelId) {
	}

	@Override
	public void onUserChanged(int userId, int channelId) {
		 // User changes matter only in mode 2, where the header and list show queued members'
		 // names.
		 if(ProtoInterface.getInstance().getCurSytle_jni() != 2){
			 return;
		 }
		 // Membership is checked in WHAT_CHANGE_USER on the handler, where mMembersList is changed.
		 Message msg = new Message();
		 msg.what=MyHandler.WHAT_CHANGE_USER;
		 msg.arg1=userId;
		 if(mHandler!=null){
			 mHandler.sendMessage(msg);
		 }
		
	}

	@Override
	public void onChannelAdded(int channelId, int parentId, int order) {

	}

	@Override
	public void onChannelRemoved(int channelId, int parentId) {

	}

	@Override
	public void onChannelChanged(int channelId, int parentId) {

	}

	/**
	 * Turns a refusal code from canSay_jni or canJoinMicQueue_jni into text; codes 1, 5 and 8, and
	 * any code outside 1 to 10, get the default string.
	 */
	private String sayOrMicLimitedReason(int reason) {
		int id = R.string.vg_say_limited_reason_default;
		switch (reason) {
		case 1:
			id = R.string.vg_say_limited_reason_default;
			break;
		case 2:
			id = R.string.vg_say_limited_reason_managermode;
			break;
		case 3:
			id = R.string.vg_say_limited_reason_micmode_notfirst;
			break;
		case 4:
			id = R.string.vg_say_limited_reason_say_limited;
			break;
		case 5:
			id = R.string.vg_say_limited_reason_default;
			break;
		case 6:
			id = R.string.vg_say_limited_reason_visitor_limited;
			break;
		case 7:
			id = R.string.vg_say_limited_reason_micmode_miclimited;
			break;
		case 8:
			id = R.string.vg_say_limited_reason_default;
			break;
		case 9:
			id = R.string.vg_say_limited_reason_visitor_queuemiclimited;
			break;
		case 10:
			id = R.string.vg_say_limited_reason_mic_limited;
			break;
		}
		return getResources().getString(id);
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so each call makes a new one; cancelling
	 * the old one first keeps only one refresh timer running.
	 */
	private void resetUpdateUITimer() {
		if (mUpdateUITimer == null) {
			mUpdateUITimer = new Timer();
		} else {
			mUpdateUITimer.cancel();
			mUpdateUITimer = new Timer();
		}
	}


	@Override
	public void onPageChanged(final int page) {
		// Showing page 1 starts the refresh with a 1000 ms first delay; any other page stops it,
		// so nothing is posted while hidden.
		if(page==1){
			
			setCurrentLocalName();
			
			LogUtil.i(TAG, "當前畫面是我----群聊天");
			
			mDelayUpdateMsgMills=1000;
			startUpdateUIAtRegularTime();
		
		}else{
			stopUpdateUIAtRegularTime();
			
		}
	}
	/**
	 * 啓動定時器動態刷新UI
	 */
	private void startUpdateUIAtRegularTime() {
		// The task first runs after mDelayUpdateMsgMills and then every 1200 ms on the timer
		// thread, posting WHAT_UPDATEUI only when UI is enabled and data changed. After a send it
		// runs at 300, 1500, 2700 ms and so on.
		resetUpdateUITimer();
		mUpdateUITimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (mUIEnabled && mDataChanged && mHandler != null) {
					mHandler.sendEmptyMessage(MyHandler.WHAT_UPDATEUI);
				}
			}
		}, mDelayUpdateMsgMills, 1200);
	}

	/**
	 * 取消定時器動態刷新UI
	 */
	private void stopUpdateUIAtRegularTime() {
		if (mUpdateUITimer != null) {
			mUpdateUITimer.cancel();
			mUpdateUITimer=null;
		}
	}


	@Override
	public void onStateChanged(int rcId, int page) {

		// State 3 stops refresh posts, state 2 closes dialogs and stops the timer, and state 1
		// with page 1 restarts the refresh after 1000 ms; other combinations do nothing.
		if(rcId==3){
			mUIEnabled = false;
		}else{
			if(rcId==2){
				closeAllDialogs();
				stopUpdateUIAtRegularTime();
			}else{
				if(rcId==1&&page==1){
					setCurrentLocalName();
					
					LogUtil.i(TAG, "onStateChanged--Now SingleVgChatting");
					mDelayUpdateMsgMills=1000;
					startUpdateUIAtRegularTime();
				}
			}
		}
		
	}

	@Override
	public void onChannelsOrderChanged() {
		
	}

	/**
	 * Dismisses the progress dialog and, if showing, the copy menu; called on destroy and on state
	 * 2.
	 */
	private void closeAllDialogs() {
		closeProgressDialog();
		if(mListDialog!=null&&mListDialog.isShowing()){
			mListDialog.dismiss();
		}
	}

	
	@Override
	protected void uploadImageFinished(long taskId, boolean isUploadImage,
			String progress, String result) {
	}

	@Override
	public void onMicControlled(int operator, boolean bMicMute) {
		// Mute state goes in arg2 as 1 or 0 with the operator in arg1, so MyHandler can stop or
		// restart the countdown.
		Message msg = new Message();
		msg.what=MyHandler.WHAT_MIC_CONTROLLED;
		msg.arg1 = operator;
		msg.arg2 = bMicMute?1:0;
		if(mHandler!=null){
			mHandler.sendMessage(msg);
		}
	}
	
}
