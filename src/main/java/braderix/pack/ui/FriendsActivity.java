/*
 * Shows the user's friends as an expandable list grouped by roster group, with a search header
 * above it. Data arrives from two sources, the groups from GroupMgr and a group-id-to-friends map
 * from the IM manager, and updateUi copies both into mGroups and mAllFrds before FriendsAdapter
 * redraws from them. Refreshes are driven by friend-status events and by page or state callbacks
 * from the parent activity group, mostly through MyHandler on the main thread. mShowing and
 * mDataChanged together decide whether a refresh runs at once or waits until the friends page is
 * shown. Connect-state callbacks toggle the list, progress bar and reconnect button.
 */
package braderix.pack.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import braderix.im.GroupMgr;
import braderix.pack.R;
import braderix.pack.model.Roster;
import braderix.pack.model.RosterGroup;
import braderix.proto.IIMFriendsListEvent;
import braderix.proto.IVgEvent;
import braderix.utils.AsyncImageLoader;
import braderix.utils.CacheUtil;
import braderix.utils.FriendUtil;
import braderix.utils.IImageCallback;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.views.RcConfirmDialog;
import braderix.views.RcListDialog;

public class FriendsActivity extends BasicActivity implements IIMFriendsListEvent,
		FriendsMainActivityGroup.OnFriendsPageChangedListener, FriendsMainActivityGroup.OnFriendsStateChangedListener,
		IVgEvent {
	private final String TAG = "FriendsActivity";

	/**
	 * Snapshot of GroupMgr's groups; the adapter treats list positions as group positions, so this
	 * list's order is the display order.
	 */
	private ArrayList<RosterGroup> mGroups = new ArrayList<RosterGroup>();
	/**
	 * Group id to friends, filled by copyAllFrds, which puts each vector it gets from
	 * getIMMgr().getAllFrds() into this map without copying the vector itself.
	 */
	protected ConcurrentHashMap<Integer, Vector<Roster>> mAllFrds = new ConcurrentHashMap<Integer, Vector<Roster>>();
	private ExpandableListView mListView = null;
	private FriendsAdapter mAdapter = null;
	private ProgressBar mConnectingIMProgressBar;
	private Button mReconnectButton;
	private boolean mWaittingForReconnectIM = false;
	/**
	 * Set true by reconnectIM and cleared by the next connect-state callback, whatever its value.
	 */
	private boolean mConnectingIM = false;

	private AsyncImageLoader mAsyncImageLoader;
	private RcListDialog mListDialog;
	private RcConfirmDialog mConfirmDialog;
	/**
	 * True while page 0 of the friends group is visible; decides whether onFriendStatus refreshes
	 * immediately.
	 */
	private boolean mShowing;
	/**
	 * Set on create and on every friend-status event; cleared only by MyHandler after it runs
	 * updateUi, so the page and state callbacks refresh only stale data.
	 */
	private boolean mDataChanged;
	private MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);
		// Created before registering for friend events, because onFriendStatus sends messages to
		// mHandler.
		mHandler = new MyHandler(this); 
		if (getIMMgr() != null) {
			getIMMgr().addFriendEvent(this);  // 向IMMgr注册好友事件
			getIMMgr().setManualInvite(false); // 设置成非手动邀请
		}

		mAsyncImageLoader = new AsyncImageLoader();
		// Must run before any refresh, since updateFriendsList attaches the adapter to mListView.
		initViews();

		// Forces the first refresh when the friends page is first shown.
		mDataChanged = true;
	}

	/**
	 * Groups are copied first; with no groups it only logs, so friends are not copied and the
	 * adapter is neither created nor notified. obj is either null or an event to notify on
	 * completion; any other type is ignored.
	 */
	private void updateUi(Object obj) {
		copyGroups();
		if (mGroups == null || mGroups.isEmpty()) {
			LogUtil.d(TAG, "Group\ufffd\ufffd\u0563\ufffd\ufffd\ufffd\u02e2\ufffd\ufffdUI");
		} else {
			copyAllFrds();
			if (obj == null) {
				updateFriendsList(null);
			} else if (obj instanceof IIMFriendsListEvent) {
				updateFriendsList((IIMFriendsListEvent) obj);
			}
		}
	}

	/**
	 * 延迟后更新UI
	 */
	private void updateUiDelay(Object obj) {
		// Debounces refreshes: each call cancels the pending delayed WHAT_UPDATEUI and schedules a
		// new one 700 ms later, so a burst of calls yields one refresh carrying the last obj.
		// Pending WHAT_UPDATEUI_EVENT messages are not cancelled.
		Message msg = new Message();
		msg.what = MyHandler.WHAT_UPDATEUI;
		msg.obj = obj;
		mHandler.removeMessages(MyHandler.WHAT_UPDATEUI);
		mHandler.sendMessageDelayed(msg, 700);
	}

	/**
	 * 拷贝组信息
	 */
	private void copyGroups() {
		// A null group list from GroupMgr leaves the previous snapshot untouched, while an empty
		// one clears it; otherwise the contents are replaced in GroupMgr's order.
		if (mGroups == null) {
			mGroups = new ArrayList<RosterGroup>();
		}

		if (GroupMgr.getInstance().getGroups() == null) {
			LogUtil.d(TAG, "GroupMgr.groups\ufffd\ufffdnull");
		} else if (GroupMgr.getInstance().getGroups().isEmpty()) {
			LogUtil.d(TAG, "GroupMgr.groups\ufffd\ufffd\ufffd");
			mGroups.clear();
		} else {
			LogUtil.d(TAG, "\ufffd_\u02bc\ufffd}\ufffduGroupMgr.groups\ufffd\ufffdFriendsActivity.mGroups");
			mGroups.clear();
			for (RosterGroup rg : GroupMgr.getInstance().getGroups()) {
				mGroups.add(rg);
			}
			LogUtil.d(TAG, "\ufffdY\ufffd\ufffd\ufffd}\ufffduGroupMgr.groups\ufffd\ufffdFriendsActivity.mGroups");
		}
	}

	/**
	 * 拷贝好友列表
	 */
	private void copyAllFrds() {
		// Same rules as copyGroups: null keeps the old map, empty clears it, anything else
		// replaces it key by key.
		if (mAllFrds == null) {
			mAllFrds = new ConcurrentHashMap<Integer, Vector<Roster>>();
		}

		if (getIMMgr().getAllFrds() == null) {
			LogUtil.d(TAG, "IMMgr.allFrds\ufffd\ufffdnull");
		} else if (getIMMgr().getAllFrds().isEmpty()) {
			LogUtil.d(TAG, "IMMgr.allFrds\ufffd\ufffd\ufffd");
			mAllFrds.clear();
		} else {
			LogUtil.d(TAG, "\ufffd_\u02bc\ufffd}\ufffduIMMgr.allFrds\ufffd\ufffdFriendsActivity.mAllFrds");
			mAllFrds.clear();
			for (int groupId : getIMMgr().getAllFrds().keySet()) {
				Vector<Roster> frds = getIMMgr().getAllFrds().get(groupId);
				mAllFrds.put(groupId, frds);
			}
			LogUtil.d(TAG, "\ufffdY\ufffd\ufffd\ufffd}\ufffduIMMgr.allFrds\ufffd\ufffdFriendsActivity.mAllFrds");
		}
	}

	/**
	 * Builds the search header and caches the connection-state views; the header takes the list's
	 * first row.
	 */
	private void initViews() {
		mListView = (ExpandableListView) findViewById(R.id.friends_list);

		View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.search, null);
		TextView textView = (TextView) v.findViewById(R.id.search_keyword);
		textView.setHint(R.string.im_fr_search);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent in = new Intent(FriendsActivity.this, SearchFrdActivity.class);
				startActivityInRC(in);
				// The transition is applied on the grandparent activity, so this activity must sit
				// two activity-group levels deep.
				getParent().getParent().overridePendingTransition(R.anim.act_bottom2top_enter, R.anim.act_top_exit);
			}
		});
		Button button = (Button) v.findViewById(R.id.search_add);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The add button opens account search, while tapping the search field opens friend
				// search.
				Intent in = new Intent(FriendsActivity.this, SearchAccountActivity.class);
				startActivityInRC(in);
			}
		});
		// Added here, before updateFriendsList sets the adapter, which older ListView versions
		// require for header views.
		mListView.addHeaderView(v);

		mReconnectButton = (Button) findViewById(R.id.friends_im_reconnect);
		mConnectingIMProgressBar = (ProgressBar) findViewById(R.id.friends_im_connecting);
	}

	/**
	 * The first call creates and attaches the adapter; later calls only notify it. The optional
	 * event is told afterwards so its sender knows the redraw happened.
	 */
	private void updateFriendsList(IIMFriendsListEvent event) {
		LogUtil.d(TAG, "************\ufffd\u0282\ufffd\u02e2\ufffd\u00ba\ufffd\ufffd\u0477\u05bdM\ufffd\u0431\ufffd************");
		if (mAdapter == null) {
			mAdapter = new FriendsAdapter();
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}

		if (event != null) {
			event.onUpdateFinished();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves the whole app to the background instead of finishing this activity; returning
		// true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveRcToBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rosters of type 1 get a toast and no chat. Otherwise the roster and its uid are stored on
	 * the application context, and the chat starts from the oldest parent activity rather than
	 * this one.
	 */
	private void forwardChattingActivity(Roster fr) {
		if (fr.getType() == 1) {
			showToast(R.string.im_fr_cannot_chat_blacklist);
		} else {
			Intent in = new Intent(oldestParentActivity(), ChattingActivity3.class);    // 启动ChattingActivity3聊天窗口
			RcApplication.getContext().setChattingRoster(fr);
			if (fr != null) {
				RcApplication.getContext().setChattingId(fr.getUid());   // 把当前聊天账号赋值给应用级语境，传给ChattingActivity3窗口
			}
			startActivityInRC(in);
		}
	}

	@Override
	protected void onDestroy() {
		if (getIMMgr() != null) {
			getIMMgr().removeFriendEvent(this);
		}
		if (mHandler != null && mHandler.mActivity != null) {
			mHandler.mActivity.clear();
		}
		super.onDestroy();
	}

	/**
	 * 好友状态事件回调
	 */
	public void onFriendStatus(int command, ArrayList<Roster> rosters, int mark, IIMFriendsListEvent event) {
		// Marks data stale for every command, not only 31, so the next page or state callback
		// refreshes.
		mDataChanged = true;

		// Only command 31 is acted on; mark only selects the reason text for the log, with unknown
		// marks falling to the default.
		if (command == 31) {
			String reason;
			switch (mark) {
			case 1:
				reason = "\ufffd\ufffdB\ufffd\ufffd\u05c3";
				break;
			case 2:
				reason = "\ufffd\ufffd\ufffd\u047c\ufffd\ufffdd";
				break;
			case 3:
				reason = "\ufffd\ufffd\ufffd\u0444h\ufffd\ufffd";
				break;
			case 4:
				reason = "\ufffd\ufffd\u0378\ufffd\u05c3";
				break;
			case 5:
				reason = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\u05c3";
				break;

			default:
				reason = "\ufffdo";
				break;
			}
			LogUtil.i2(TAG, "**************\ufffd\ufffd--\ufffd\ufffd\ufffd\ufffd--\ufffd\ufffd--\ufffd\u05bdM--\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05c3\ufffd\ufffd\u052d\ufffd\ufffd=" + reason + "**************");
			// Refreshes immediately when the page is visible or a caller waits for
			// onUpdateFinished; otherwise the refresh waits for the page to show. This message is
			// sent without delay and does not cancel a pending delayed one, so two refreshes can
			// run.
			if (mShowing || event != null) {
				LogUtil.i2(TAG, "**********\u02e2\ufffd\u00ba\ufffd\ufffd\ufffd\ufffd\u0431\ufffd  \u0534\ufffd\ufffd onFriendStatus ********* ");
				Message msg = new Message();
				msg.what = MyHandler.WHAT_UPDATEUI_EVENT;
				msg.obj = event;
				mHandler.sendMessage(msg);	// 直接发送消息，立即执行好友刷新
			}
		}
	}
 
	/**
	 * Required by IIMFriendsListEvent; nothing to do when this activity is the listener.
	 */
	public void onUpdateFinished() {
	}

	/**
	 * May be called off the main thread, so view changes go through runOnUiThread. Values 1, 2 and
	 * 3 map to connected, connecting and disconnected handling; any other value changes no view.
	 */
	public void onIMConnectStateChanged(final int connectState) {
		LogUtil.d(TAG, "\u013f\u01f0IM\ufffdB\ufffd\u04e0\ufffdB=" + connectState + "\ufffd\ufffdFriendsActivity");
		mConnectingIM = false;
		runOnUiThread(new Runnable() {
			public void run() {
				switch (connectState) {
				case 1:
					imConnected();
					break;
				case 2:
					imConnectting();
					break;
				case 3:
					imDisconnected();
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * Shows the list and hides both connection indicators.
	 */
	private void imConnected() {
		mListView.setVisibility(View.VISIBLE);
		mConnectingIMProgressBar.setVisibility(View.GONE);
		mReconnectButton.setVisibility(View.GONE);
	}

	private void imConnectting() {
	}

	/**
	 * Marks every friend offline, then notifies without recopying; the redraw greys portraits by
	 * also checking getIMMgr().isConnected() in getChildView.
	 */
	private void imDisconnected() {
		getIMMgr().setAllFresOffline();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The start time is recorded before loginIM so it precedes the attempt; mConnectingIM stays
	 * true until the next connect-state callback.
	 */
	private void reconnectIM() {
		LogUtil.d(TAG, "IM \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdB");
		mConnectingIM = true;
		getIMMgr().setStartConnectTime(System.currentTimeMillis());
		getIMMgr().loginIM(RcApplication.getContext().getUid(), RcApplication.getContext().getAccount());
	}

	/**
	 * A null roster shows nothing. The order of values fixes the indexes that clickListDialog
	 * switches on: 0 send, 1 profile, 2 delete.
	 */
	private void showLongClickFrdDialog(final Roster roster) {
		if (roster != null) {
			final ArrayList<String> values = new ArrayList<String>();
			values.add(getResources().getString(R.string.im_fr_send_message));
			values.add(getResources().getString(R.string.im_fr_check_profile));
			values.add(getResources().getString(R.string.delete));
			mListDialog = new RcListDialog(getParent());
			mListDialog.setTitle(roster.getDisplayName());
			mListDialog.setValues(values);
			mListDialog.setOnRcPositiveListenerListener(null, new RcListDialog.OnRcDialogPositiveListener() {
				public void onRcDialogPositive(int indexInList) {
					clickListDialog(roster, indexInList);
				}
			});
			mListDialog.show();
		}
	}

	/**
	 * 点击发送信息/查看资料/删除好友等的事件方法
	 */
	private void clickListDialog(final Roster friendData, int which) {
		// which is the position in the list built by showLongClickFrdDialog; reordering either
		// side breaks the mapping.
		switch (which) {
		case 0: // 发送信息
			forwardChattingActivity(friendData);
			break;
		case 1: // 查看资料
			Intent personalInfo = new Intent(this, ProfileActivity.class);
			// Passed as an intent extra, so Roster must be Parcelable or Serializable.
			personalInfo.putExtra("roster", friendData);
			startActivityInRC(personalInfo);
			break;
		case 2: // 删除好友
			// With no oldest parent activity no dialog appears and nothing is removed; removal
			// runs only on the positive button.
			Activity activity = oldestParentActivity();
			if (activity != null) {
				mConfirmDialog = new RcConfirmDialog(activity);
				mConfirmDialog.setOnRcPositiveListenerListener(null, new RcConfirmDialog.OnRcDialogPositiveListener() {
					public void onRcDialogPositive() {
						getIMMgr().removeRelationship(friendData.getUid());
					}
				});
				// cfm_remove is formatted with the friend's display name as its only argument.
				String confirmString = String.format(getResources().getString(R.string.cfm_remove),
						friendData.getDisplayName());
				mConfirmDialog.setText(confirmString);
				mConfirmDialog.show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 当好友页显示的页面改变时的回调方法
	 */
	public void onPageChanged(int pageIndex) {
		// Page 0 is this page. On becoming visible it refreshes after the 700 ms debounce, and
		// only when data is stale; any other page marks it hidden.
		if (pageIndex == 0) {
			setCurrentLocalName();  
			mShowing = true;  
			LogUtil.i(TAG, "\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----\ufffd\ufffd\ufffd\ufffd\ufffd\u0431\ufffd");
			if (mDataChanged) {
				LogUtil.i(TAG, "**********\u02e2\ufffd\u00ba\ufffd\ufffd\ufffd\ufffd\u0431\ufffd  \u0534\ufffd\ufffd onPageChanged ********* ");
				updateUiDelay(null);
			}
		} else {
			mShowing = false;
		}
	}

	public void onStateChanged(int newState, int page) {
		// State 2 closes all dialogs and hides the page. State 1 on page 0 calls updateUi
		// directly, not through MyHandler, so mDataChanged stays set after this path.
		if (newState == 2) {
			closeAllDialogs();
			mShowing = false;
		} else if (newState == 1 && page == 0) {
			LogUtil.i(TAG, "onStateChanged--Now Friends");
			setCurrentLocalName();
			mShowing = true;
			if (mDataChanged) {
				LogUtil.i(TAG, "**********\u02e2\ufffd\u00ba\ufffd\ufffd\ufffd\ufffd\u0431\ufffd  \u0534\ufffd\ufffd onStateChanged ********* ");
				updateUi(null);
			}
		}
	}

	/**
	 * Closes the progress, confirm and list dialogs; the dialog fields may still be null if never
	 * opened.
	 */
	private void closeAllDialogs() {
		closeProgressDialog();
		closeDialog(mConfirmDialog);
		closeDialog(mListDialog);
	}

	/**
	 * Reads mGroups for group rows and mAllFrds, keyed by group id, for child rows; the activity
	 * swaps their contents and then notifies this adapter.
	 */
	class FriendsAdapter extends BaseExpandableListAdapter {

		public FriendsAdapter() {
		}

		/**
		 * Returns null when the group is missing, has no friends entry, or childPosition is past
		 * the vector's end, so callers must handle null.
		 */
		public Roster getChild(int groupPosition, int childPosition) {
			Roster rtn = null;
			RosterGroup g = getGroup(groupPosition);
			if (g != null) {
				Vector<Roster> list = mAllFrds.get(g.getId());
				if (list != null) {
					if (childPosition < list.size()) {
						rtn = list.get(childPosition);
					}
				}
			}
			return rtn;
		}

		/**
		 * Ids are plain positions, which is why hasStableIds returns false.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			FriendHolder holder;
			// Holder pattern: a new row is inflated only without a recycled view, and its child
			// views are kept in the tag.
			if (convertView == null) {
				holder = new FriendHolder();
				convertView = LinearLayout.inflate(getApplicationContext(), R.layout.friends_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.friends_item_icon);
				holder.name = (TextView) convertView.findViewById(R.id.friends_item_name);
				holder.signature = (TextView) convertView.findViewById(R.id.friends_item_signature);
				convertView.setTag(holder);
			} else {
				holder = (FriendHolder) convertView.getTag();
			}

			final Roster friend = getChild(groupPosition, childPosition);
			if (friend != null) {
				// 异步处理头像加载
				holder.icon.setImageResource(R.drawable.transparent);
				holder.icon.setTag(FriendUtil.getPhotoUrl(friend.getUid()));
				final FriendHolder finalHolder = holder;
				// A non-null return is shown below at once; an image delivered later goes through
				// the callback instead.
				Drawable drawable = mAsyncImageLoader.loadDrawable(true, 1, friend.getUid(),
						FriendUtil.getPhotoUrl(friend.getUid()), holder.icon, new IImageCallback() {
							public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
								// Ignores images for a URL this recycled row no longer shows.
								if (finalHolder.icon.getTag().toString().equals(imageUrl)) {
									if (imageDrawable == null) {
										Drawable d;
										// Offline status, type 1 or a dropped connection chooses
										// the offline default portrait when no image was loaded.
										if (friend.getStatus() == -1 || friend.getType() == 1 || !getIMMgr().isConnected()) {
											d = CacheUtil.getDefaultPortraitOfflineDrawable();
										} else {
											d = CacheUtil.getDefaultPortraitDrawable();
										}
										setPortraitImageView(imageView, d, false);
									} else {
										Drawable d;
										if (friend.getStatus() == -1 || friend.getType() == 1 || (!getIMMgr().isConnected())) {
											d = ImageUtil.toBlackAndWhite(imageDrawable);
										} else {
											d = imageDrawable;
										}
										setPortraitImageView(imageView, d, true);
									}
								}
							}

							public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {

							}
						});

				if (drawable != null) {
					// The same greying rule as in the callback, applied to an immediately returned
					// image.
					if (friend.getStatus() == -1 || friend.getType() == 1 || (!getIMMgr().isConnected())) {
						drawable = ImageUtil.toBlackAndWhite(drawable);
					}
					setPortraitImageView(holder.icon, drawable, false);
				}

				if (friend != null) {
					// Types 2 and 3 show fixed status text instead of a signature or session.
					if (friend.getType() == 2) {
						holder.name.setText(friend.getDisplayName());
						holder.signature.setText(getResources().getString(R.string.im_inviting));
					} else if (friend.getType() == 3) {
						holder.name.setText(friend.getDisplayName());
						holder.signature.setText(getResources().getString(R.string.im_blocking));
					} else {
						int curVgId = friend.getCurVgId();
						String vgStr = "";
						boolean hasVg = false;
						// Example: curVgId 1234 with an empty name shows "1234" in black with a
						// location icon and joins that session on tap; curVgId 0 shows the
						// signature in gray.
						if (curVgId != 0) {
							String curVgName = friend.getCurVgName();
							vgStr = !TextUtils.isEmpty(curVgName) ? curVgName : String.valueOf(curVgId);
							hasVg = true;
						} else {
							vgStr = friend.getSign();
						}
						holder.name.setText(friend.getDisplayName());

						Drawable leftDrawable = null;
						int textColor;
						if (hasVg) {
							leftDrawable = getResources().getDrawable(R.drawable.ic_location);
							// setCompoundDrawables draws with the drawable's own bounds, so they
							// must be set first.
							leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
							textColor = getResources().getColor(R.color.black);
							holder.signature.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									LogUtil.i(TAG, "\ufffd\u0282\ufffd\ufffdM\ufffd\ufffd\ufffdZ\ufffd\ufffd\u023a" + curVgId);
									// The session id is passed as a string, and the join result
									// goes to handleJoinBack with that same id.
									final int ret = getProtoInterface().joinSession_jni(FriendsActivity.this,
											String.valueOf(curVgId), null);
									handleJoinBack(String.valueOf(curVgId), ret, 0);
								}
							});
						} else {
							textColor = getResources().getColor(R.color.font_gray);
							// Recycled rows may still carry the join listener of a friend shown
							// earlier, so it is removed here.
							holder.signature.setOnClickListener(null);
						}
						holder.signature.setCompoundDrawables(leftDrawable, null, null, null);
						holder.signature.setText(vgStr);
						holder.signature.setTextColor(textColor);
					}
				}
				// 向convertView添加事件
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						FriendsActivity.this.forwardChattingActivity(friend);
					}
				});
				// 添加长按事件
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View arg0) {
						showLongClickFrdDialog(friend);
						// Returning true consumes the long press, so the click listener does not
						// also fire.
						return true;
					}
				});
			}
			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			// Reads mGroups directly, unlike getGroup; the count includes offline friends.
			RosterGroup g = mGroups.get(groupPosition);
			if (g != null) {
				Vector<Roster> list = mAllFrds.get(g.getId());
				if (list != null) {
					return list.size();
				}
			}
			return 0;
		}

		public RosterGroup getGroup(int groupPosition) {
			// Null for an empty or null list; a position past the end of a non-empty list throws.
			return mGroups == null || mGroups.isEmpty() ? null : mGroups.get(groupPosition);
		}

		public int getGroupCount() {
			return mGroups == null ? 0 : mGroups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.friends_group_item, null);
				holder = new GroupHolder();
				holder.indicator = (ImageView) convertView.findViewById(R.id.friends_group_item_indicator);
				holder.name = (TextView) convertView.findViewById(R.id.friends_group_item_name);
				holder.count = (TextView) convertView.findViewById(R.id.friends_group_item_count);
				holder.line = (ImageView) convertView.findViewById(R.id.friends_group_item_line);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			RosterGroup group = getGroup(groupPosition);
			if (group != null) {
				holder.name.setText(group.getName());
				int count = 0;
				// Counts non-null friends whose status is not -1; example: 5 friends with 2 at -1
				// gives "[3/5]".
				Vector<Roster> list = mAllFrds.get(group.getId());
				if (list != null) {
					for (int i = 0, size = list.size(); i < size; i++) {
						Roster r = list.get(i);
						if (r != null && r.getStatus() != -1) {
							count++;
						}
					}
				}
				holder.count.setText("[" + count + "/" + getChildrenCount(groupPosition) + "]");
				if (isExpanded) {
					holder.indicator.setImageResource(R.drawable.ic_expanded);
					holder.line.setImageResource(R.drawable.line_group_item_thick);
					holder.line.setMaxHeight(3);
				} else {
					holder.indicator.setImageResource(R.drawable.ic_collapsed);
					holder.line.setImageResource(R.drawable.line_group_item_thin);
					holder.line.setMaxHeight(2);
				}

				// The last group always gets the thick line, whether expanded or not.
				if (groupPosition == getGroupCount() - 1) {
					holder.line.setImageResource(R.drawable.line_group_item_thick);
					holder.line.setMaxHeight(3);
				}
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		class GroupHolder {
			ImageView indicator;
			TextView name;
			TextView count;
			ImageView line;
		}

		class FriendHolder {
			ImageView icon;
			TextView name;
			TextView signature;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	/**
	 * Static with a weak reference, so queued messages hold no strong reference to the activity.
	 */
	private static class MyHandler extends Handler {

		private static final int WHAT_UPDATEUI = 0x01;
		private static final int WHAT_UPDATEUI_EVENT = 0x02;
		WeakReference<FriendsActivity> mActivity;

		MyHandler(FriendsActivity activity) {
			mActivity = new WeakReference<FriendsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped unless the application phase is 4; a dropped refresh is not
			// retried, and mDataChanged stays set for the next page or state callback.
			if (RcApplication.getContext().getRcPhase() == 4) {
				final FriendsActivity act = mActivity.get();
				if (act == null) {
					LogUtil.d("FriendsActivity", "FriendsActivity\ufffd\u0471\ufffd\ufffd\ufffd\ufffd\ufffd");
				} else {
					switch (msg.what) {
					// Both kinds refresh the same way; they differ only in how they are sent,
					// delayed and debounced or immediate.
					case WHAT_UPDATEUI_EVENT:
					case WHAT_UPDATEUI:
						act.updateUi(msg.obj);
						act.mDataChanged = false;
						break;

					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * Delegates to the base class with fixed arguments 0 and false.
	 */
	public void onVgStatus(final int command, final Object param) {
		onVgStatusBasic(command, param, 0, TAG, false);
	}
}
