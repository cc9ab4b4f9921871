/*
 * Shows a two-level expandable list of Vg entries, each top-level entry holding its children, with
 * a member count per entry, and keeps it in step with channel and user events. Callbacks from the
 * channel process and ChannelManager become Messages for MyHandler, which changes mList and
 * mChannelMembercountArray and sets mDataChanged. A Timer started when page 0 is current posts
 * WHAT_UPDATEUI every 1500 ms while data has changed and the UI is enabled, and the handler then
 * redraws through the adapter. Channel edits are written back to the application-wide store
 * through backupList, and a long press opens a rename flow.
 */
package braderix.pack.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.R;
import braderix.pack.model.Vg;
import braderix.pack.model.VgRoster;
import braderix.proto.ChannelManager;
import braderix.proto.IChannelManagerEvent;
import braderix.proto.IVgEvent;
import braderix.utils.LogUtil;
import braderix.utils.SortUtil;
import braderix.views.RcEditDialog;
import braderix.views.RcListDialog;

/**單VG群組列表*/
public class SingleVgListActivity extends BasicActivity implements IVgEvent, IChannelManagerEvent,
									SingleVgActivityGroup.OnSingleVgPageChangedListener,
									SingleVgActivityGroup.OnSingleVgStateChangedListener{

	private ExpandableListView mListView = null;
	private MyAdapter mAdapter = null;
	/**
	 * Top-level Vg entries, each carrying its own child list. Groups and children shown by
	 * MyAdapter come straight from here, the handler changes it in place, and backupList writes it
	 * back to the application context.
	 */
	private ArrayList<Vg> mList = new ArrayList<Vg>();

	/**
	 * Maps channel id to the number of members counted in that channel. initData builds it from
	 * the roster, and the handler then adjusts it one event at a time instead of reloading.
	 */
	private SparseIntArray mChannelMembercountArray = new SparseIntArray();

	/**
	 * Recreated on every start, because a cancelled Timer cannot schedule again; null while
	 * stopped.
	 */
	private Timer mUpdateUITimer;

	private final String TAG = "SingleVgListActivity";

	/**
	 * Built in onCreate on the creating thread, so its messages are handled on that thread's
	 * looper.
	 */
	private MyHandler mHandler;

	private RcListDialog mListDialog;
	private RcEditDialog mEditDialog;
	/**
	 * Set when rename is picked in the long-press dialog and read later, when the editor's result
	 * comes back in setChannelName.
	 */
	private Vg mEditingChannel;

	/**
	 * True after any handler change that the screen does not show yet. The timer posts a redraw
	 * only while it is true, and each redraw clears it. It starts true so the first tick builds
	 * the adapter.
	 */
	private boolean mDataChanged = true;
	/**
	 * Cleared by state 3 in onStateChanged and set back to true only in onCreate; while false the
	 * timer posts no redraws.
	 */
	private boolean mUIEnabled = true;
	
	//頻道名稱在輸入框中最多允許輸入的字數
	private final int MAX_CHANNELNAME_WORD_COUNT = 46;
	/**
	 * Request code that onActivityResult matches to send the edited text to setChannelName.
	 */
	private final int REQUEST_EDIT_CHANNELNAME = 20;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int rcPhase = RcApplication.getContext().getRcPhase();
		boolean isIntentNull = getIntent() == null;
		LogUtil.i(TAG, "RC phase=" + rcPhase + ", getIntent() is null ? =" +isIntentNull);
		if (isIntentNull) {
			finish();
		}

		// Both flags are reset so that the first timer tick after the page appears redraws the
		// list.
		this.mDataChanged = true;
		this.mUIEnabled = true;
		setContentView(R.layout.single_vg_list_main);
		this.mHandler = new MyHandler(this);
		this.initViews();


		// Both listener registrations are undone in onDestroy. They happen before initData, so
		// events that arrive during loading are queued in the handler rather than lost.
		getChannelProcess().addVgEvent(this);//新增頻道事件的回呼  
		ChannelManager cm = ChannelManager.getInstance();
		cm.addChannelManagerEvent(this);

		this.initData();
	}

	/**
	 * Rebuilds the list and counts from the application snapshot. Each roster entry adds one to
	 * its channel id; for example, rosters in channels 5, 5 and 7 give {5:2, 7:1}. Null values and
	 * values that are not VgRoster are skipped. The adapter is not told here, so callers redraw
	 * afterwards.
	 */
	void initData() {
		this.mList.clear();
		this.mChannelMembercountArray.clear();
		ArrayList<Vg> list = RcApplication.getContext().getVgChannels();
		if (list != null) {
			this.mList.addAll(list);
		}
		VgRoster indexRoster;
		Object obj;
		SparseArray<VgRoster> members = RcApplication.getContext().getVgMembers();

		LogUtil.i(TAG, "initData,channel count:"+this.mList.size()
				+",user count:"+(members != null ? members.size() : 0));

		if (members != null) {
			for (int i = 0, l = members.size(); i < l; i++) {
				obj = members.valueAt(i);
				if (obj == null) {
					continue;
				}
				if (!(obj instanceof VgRoster)) {
					LogUtil.i(TAG, "Not VgRoster.class="+obj.getClass().toString());
					continue;
				}
				indexRoster = (VgRoster) obj;
				if (indexRoster != null) {
					this.mChannelMembercountArray.put(indexRoster.getChannelId(),
							this.mChannelMembercountArray.get(indexRoster.getChannelId(), 0) +1);
				}
			}
		}
	}

	/**
	 * Duplicate check for WHAT_ADD_CHANNEL. A parentId of 0 searches only top-level entries. Any
	 * other value searches only the children of the first top-level entry with that id, so a
	 * channel under an unknown parent is never found.
	 */
	private boolean isChannelExists(int parentId, int channelId) {
		if (this.mList == null) {
			return false;
		}
		if (parentId == 0) {
			Vg indexVg;
			for (int i = 0, l = this.mList.size(); i < l; i ++) {
				indexVg = this.mList.get(i);
				if (indexVg != null && indexVg.getId() == channelId) {
					return true;
				}
			}
		} else {
			ArrayList<Vg> childList;
			Vg childVg;
			for (int i = 0, l = this.mList.size(); i < l; i ++) {
				if (this.mList.get(i).getId() == parentId) {
					childList = this.mList.get(i).getChildren();
					for (int j = 0, c = childList.size(); j < c; j ++) {
						childVg = childList.get(j);
						if (childVg != null && childVg.getId() == channelId) {
							return true;
						}
					}
					break;
				}
			}
		}
		return false;
	}

	/**
	 * The first call creates the adapter and attaches it to the list view. Later calls only notify
	 * it, because the adapter reads mList and the count array directly.
	 */
	private void updateList() {
		LogUtil.i(TAG, "********\u6e96\u5099\u5237\u65b0--\u7fa4\u5217\u8868--\u5217\u8868*************");
		if (this.mAdapter == null) {
			this.mAdapter = new MyAdapter();
			this.mListView.setAdapter(mAdapter);
		} else {
			this.mAdapter.notifyDataSetChanged();
		}
	}

	/**備份群組至全域變數,
	 * 此群組列表用的是mList變數儲存著 */
	private void backupList() {
		// Hands this activity's list to the application context after any channel change, so other
		// screens read the same channel tree.
		RcApplication.getContext().setVgChannels(this.mList);
	}

	private void initViews() {
		this.mListView = (ExpandableListView)findViewById(R.id.single_vg_list_main_list);

	}

	@Override
	protected void onDestroy() {
		// Dialogs are closed and listeners removed before the timer stops. Clearing the handler's
		// weak reference makes any messages still queued find no activity and return.
		this.closeAllDialogs();
		if (this.getChannelProcess() != null) {
			this.getChannelProcess().removeVgEvent(this);
		}
		ChannelManager cm = ChannelManager.getInstance();
		cm.removeChannelManagerEvent(this);

		this.stopUpdateUIAtRegularTime();
		if (mHandler != null && mHandler.mActivity != null) {
			this.mHandler.mActivity.clear();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the rename request is handled; the edited text comes back in the "content" extra,
		// and a cancelled result or missing data changes nothing.
		switch (requestCode) {
			case REQUEST_EDIT_CHANNELNAME:
				if (resultCode == RESULT_OK && data != null) {
					String content = data.getStringExtra("content");
					setChannelName(content);
				}
				break;
		}
	}

	private void showLongClickChannelDialog(final Vg vg) {
		// Long press returns at once for a null entry, for id 1, and when the native role value
		// for this user in that channel is below 150. The dialog is built on the parent activity,
		// and its only option, index 0, is rename.
		if (vg == null || vg.getId() == 1) {	//ID為1的頻道不提供長按功能
			return;
		}
		int selfUid = RcApplication.getContext().getUid();
		int myPowerInChannel = this.getProtoInterface().getRoler_jni(
				selfUid, vg.getId());
		if (myPowerInChannel < 150) {
			return;
		}
		ArrayList<String> values = new ArrayList<String>();
		values.add(this.getResources().getString(R.string.vg_edit_channelname));
		this.mListDialog = new RcListDialog(this.getParent());
		this.mListDialog.setTitle(vg.getName());
		this.mListDialog.setValues(values);
		this.mListDialog.setOnRcPositiveListenerListener(null, new RcListDialog.OnRcDialogPositiveListener() {
			@Override
			public void onRcDialogPositive(int position) {
				clickListDialog(vg, position);
			}
		});
		this.mListDialog.show();
	}

	/**
	 * Position 0 is the only option the dialog offers. The list dialog is closed before the editor
	 * starts, and the target entry is stored for when the result arrives.
	 */
	private void clickListDialog(final Vg vg, int which) {
		switch (which) {
			case 0:
				this.closeDialog(mListDialog);
				mEditingChannel = vg;
				this.editChannelName();
				break;
		}
	}

	/**
	 * An unchanged name is only logged. A different one is sent through the native interface;
	 * mList is not changed here.
	 */
	private void setChannelName(String name) {
		if (mEditingChannel != null) {
			if (mEditingChannel.getName() != null && mEditingChannel.getName().equals(name)) {
				LogUtil.d(TAG,"\u65b0\u820a\u983b\u9053\u540d\u7a31\u4e00\u6a23\uff0c\u4e0d\u8655\u7406");
			} else {
				if (this.getProtoInterface() != null) {
					this.getProtoInterface().setChannelName_jni(mEditingChannel.getId(), name);
				}
			}
		}
	}

	/**
	 * A null current name is sent as an empty string. The extras ask the editor for a single line
	 * of 1 to MAX_CHANNELNAME_WORD_COUNT words that may not be empty. The result returns to
	 * onActivityResult under REQUEST_EDIT_CHANNELNAME.
	 */
	private void editChannelName() {
		if (mEditingChannel != null) {
			String old = this.mEditingChannel.getName();
			if (old == null) {
				old = "";
			}

			Intent intent = new Intent();
			intent.setAction("tw.com.braderix.android.action.TEXT_EDITOR");
			intent.putExtra("title", this.getResources().getString(R.string.channel_name));
			intent.putExtra("empty_allowed", false);
			intent.putExtra("min_words", 1);
			intent.putExtra("max_words", MAX_CHANNELNAME_WORD_COUNT);
			intent.putExtra("singleline", true);
			intent.putExtra("content", old);
			this.startActivityForResultInRC(intent, REQUEST_EDIT_CHANNELNAME);
		}
	}

	@Override
	public void onUserAdded(int userId, int channelId, VgRoster roster) {
		LogUtil.d(TAG,"*****\u6210\u54e1\u5165\u983b\u9053******");
		// Packs the event into a Message so that the count change runs in MyHandler on the
		// handler's looper thread. The roster goes in obj because the handler takes the channel id
		// from it.
		Message msg = new Message();
		msg.what = MyHandler.WHAT_ADD_USER;
		msg.arg1 = userId;
		msg.arg2 = channelId;
		msg.obj = roster;
		if (this.mHandler != null) {
			this.mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onUserRemoved(int userId, int channelId) {
		LogUtil.d(TAG,"*****\u6210\u54e1\u51fa\u983b\u9053******");
		Message msg = new Message();
		msg.what = MyHandler.WHAT_REMOVE_USER;
		msg.arg1 = userId;
		msg.arg2 = channelId;
		if (this.mHandler != null) {
			this.mHandler.sendMessage(msg);
		}
	}

	/** 作用:異動使用者頻道<br>參數:使用者 ID,舊頻道 ID,新頻道 ID<br>回傳:無回傳,有事件 */
	@Override
	public void onUserMoved(int userId, int fromChannelId, int toChannelId) {
		LogUtil.d(TAG,"*****\u6210\u54e1\u63db\u983b\u9053******");
		// A Message has only two int arguments and arg1 holds the user id, so the target channel
		// goes in arg2 and the source channel in a Bundle.
		Message msg = new Message();
		msg.what = MyHandler.WHAT_MOVE_USER;
		msg.arg1 = userId;
		msg.arg2 = toChannelId;
		Bundle bundle = new Bundle();
		bundle.putInt("from_ChannelId", fromChannelId);
		msg.setData(bundle);
		if (this.mHandler != null) {
			this.mHandler.sendMessage(msg);
		}
	}

	/**
	 * User changes do not affect the list or the counts, so they are ignored.
	 */
	@Override
	public void onUserChanged(int userId, int channelId) {}

	@Override
	public void onChannelAdded(int channelId, int parentId, int order) {
		LogUtil.d(TAG,"*****\u65b0\u589e\u983b\u9053******");
		Message msg = new Message();
		msg.what = MyHandler.WHAT_ADD_CHANNEL;
		msg.arg1 = channelId;
		msg.arg2 = parentId;
		if (this.mHandler != null) {
			this.mHandler.sendMessage(msg);
		}
	}

	/** 作用:移除頻道<br>參數:頻道 ID,父頻道 ID<br>回傳:無回傳,有事件 */
	@Override
	public void onChannelRemoved(int channelId, int parentId) {
		LogUtil.d(TAG,"*****\u79fb\u9664\u983b\u9053******");
		Message msg = new Message();
		msg.what = MyHandler.WHAT_REMOVE_CHANNEL;
		msg.arg1 = channelId;
		msg.arg2 = parentId;
		if (this.mHandler != null) {
			this.mHandler.sendMessage(msg);
		}
	}

	/** 作用:頻道改變<br>參數:頻道 ID,父頻道 ID<br>回傳:無回傳,有事件 */
	@Override
	public void onChannelChanged(int channelId, int parentId) {
		LogUtil.d(TAG,"*****\u983b\u9053\u6539\u8b8a******");
		Message msg = new Message();
		msg.what = MyHandler.WHAT_CHANGE_CHANNEL;
		msg.arg1 = channelId;
		msg.arg2 = parentId;
		if (this.mHandler != null) {
			this.mHandler.sendMessage(msg);
		}
	}

	/** 作用:User Channel 改變<br>參數:無<br>回傳:無回傳,有事件 */
	@Override
	public void onUserAndChannelChanged() {
		Log.i(TAG, "onUserAndChannelChanged");
		Message msg = new Message();
		msg.what = MyHandler.WHAT_CHANGE_USER_CHANNEL;
		if (this.mHandler != null) {
			this.mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onVgStatus(int status, Object obj) {
		// CHANGE_CHANNEL_SUCCESS and JOIN_CHANNEL_FAILED are handled the same way: they clear the
		// accessing flag and close the progress dialog. All other statuses are ignored.
		if(status == IVgEvent.CHANGE_CHANNEL_SUCCESS){
			RcApplication.getContext().setAccessingChannel(false);
			this.mHandler.sendEmptyMessage(MyHandler.WHAT_CLOSE_PROGRESSDIALOG);
		} else if (status == IVgEvent.JOIN_CHANNEL_FAILED) {
			RcApplication.getContext().setAccessingChannel(false);
			this.mHandler.sendEmptyMessage(MyHandler.WHAT_CLOSE_PROGRESSDIALOG);
		}
	}

	/**
	 * Static, and it holds the activity only through a weak reference, so queued messages do not
	 * keep a finished activity alive.
	 */
	private static class MyHandler extends Handler {

		/**
		 * Message codes: the event callbacks, the timer, onChannelsOrderChanged and onVgStatus
		 * each post one of these.
		 */
		private final static int WHAT_CLOSE_PROGRESSDIALOG = 20;
		private final static int WHAT_REGET_CHANNELS = 10;
		private final static int WHAT_UPDATEUI = 1;
		private final static int WHAT_ADD_USER = 2;
		private final static int WHAT_REMOVE_USER = 3;
		private final static int WHAT_MOVE_USER = 4;

		private final static int WHAT_CHANGE_USER_CHANNEL = 6;

		private final static int WHAT_ADD_CHANNEL = 7;
		private final static int WHAT_REMOVE_CHANNEL = 8;
		private final static int WHAT_CHANGE_CHANNEL = 9;

		WeakReference<SingleVgListActivity> mActivity;

		MyHandler(SingleVgListActivity activity) {
			mActivity = new WeakReference<SingleVgListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message, including closing the progress dialog, is dropped unless the
			// application phase is 4.
			if (RcApplication.getContext().getRcPhase() != 4) {
				return;
			}
			SingleVgListActivity act = mActivity.get();
			if (act == null) {
				LogUtil.d("SingleVgListActivity", "SingleVgListActivity\u5df2\u88ab\u56de\u6536");
				return;
			}
			switch (msg.what) {
				// Redraw request from the timer; clearing the flag stops further ticks until the
				// next change.
				case WHAT_UPDATEUI: {
					act.updateList();
					act.mDataChanged = false;
					break;
				}
				// The count goes to the roster's own channel id, not to arg2; a message without a
				// VgRoster still marks data changed.
				case WHAT_ADD_USER: {
					if (msg.obj instanceof VgRoster) {
						VgRoster indexRoster = (VgRoster) msg.obj;
						act.mChannelMembercountArray.put(indexRoster.getChannelId(),
								act.mChannelMembercountArray.get(indexRoster.getChannelId(), 0) +1);
					}
					act.mDataChanged = true;
					break;
				}
				// The count never goes below zero: a channel at 0 stays at 0.
				case WHAT_REMOVE_USER: {
					int channelId = msg.arg2;
					int count = act.mChannelMembercountArray.get(channelId, 0);
					if (count > 0) {
						act.mChannelMembercountArray.put(channelId, count -1);
					}
					act.mDataChanged = true;
					break;
				}
				// Moves one member between counts. For example, from channel 5 at 2 to channel 7
				// at 0 gives 5:1 and 7:1; the source is not lowered when already 0.
				case WHAT_MOVE_USER: {
					Bundle bundle = msg.getData();
					int fromChannelId = bundle.getInt("from_ChannelId");
					int toChannelId = msg.arg2;
					int count = act.mChannelMembercountArray.get(fromChannelId, 0);
					if (count > 0) {
						act.mChannelMembercountArray.put(fromChannelId, count -1);
					}
					count = act.mChannelMembercountArray.get(toChannelId, 0);
					act.mChannelMembercountArray.put(toChannelId, count +1);
					act.mDataChanged = true;
					break;
				}
				// Full reload from the application context and an immediate redraw, without
				// waiting for the timer.
				case WHAT_CHANGE_USER_CHANNEL: {
					act.initData();
					act.updateList();
					act.mDataChanged = false;
					break;
				}
				// A channel already present under the same parent is ignored. Details come from
				// the native JSON. Without JSON, every field keeps its default of "" or 0. On a
				// parse error, fields read before the failure keep their values and the rest stay
				// at their defaults.
				case WHAT_ADD_CHANNEL: {
					int channelId = msg.arg1;
					int parentId = msg.arg2;
					if (act.isChannelExists(parentId, channelId)) {
						break;
					}
					Vg vg = new Vg();
					vg.setId(channelId);
					String json = act.getProtoInterface().getChannelInfo_jni(channelId);
					String name = "";
					int order = 0;
					int accessLimit = 0;
					if (!TextUtils.isEmpty(json)) {
						try {
							JSONObject obj = new JSONObject(json);
							name = obj.getString("channelName");
							order = obj.getInt("order");
							accessLimit = obj.getInt("accessLimit");
						} catch (JSONException e) {
							LogUtil.d(act.TAG, "Parser Json(" + json + ").ERROR.");
							e.printStackTrace();
						}
					}
					vg.setName(name);
					vg.setParentId(parentId);
					vg.setOrder(order);
					vg.setAccessLimit(accessLimit);
					// A child goes under the first top-level entry whose id matches parentId. If
					// none matches, the new entry is added nowhere, but the list is still sorted
					// and backed up.
					if (parentId != 0) {
						int size = act.mList.size();
						for (int i = 0; i < size; i ++) {
							if (act.mList.get(i).getId() == parentId) {
								act.mList.get(i).getChildren().add(vg);
								break;
							}
						}
					} else {
						act.mList.add(vg);
					}
					SortUtil.sortVg(act.mList);
					act.backupList();
					act.mDataChanged = true;
					break;
				}
				// An entry must match both id and parent id. A top-level match is removed from
				// mList; otherwise each entry's children are searched.
				case WHAT_REMOVE_CHANNEL: {
					int channelId = msg.arg1;
					int parentId = msg.arg2;
					for (int i = 0, size = act.mList.size(); i < size; i ++) {
						if (act.mList.get(i).getId() == channelId &&
								act.mList.get(i).getParentId() == parentId) {
							act.mList.remove(i);
							break;
						}
						ArrayList<Vg> children = act.mList.get(i).getChildren();
						for (int j = 0, childrenSize = children.size(); j < childrenSize; j ++) {
							if (children.get(j).getId() == channelId &&
									children.get(j).getParentId() == parentId) {
								act.mList.get(i).getChildren().remove(j);
								break;
							}
						}
					}
					act.backupList();
					act.mDataChanged = true;
					break;
				}
				// Unlike add, a JSON parse error breaks out of the switch, so nothing is updated
				// or backed up; parentId is not used.
				case WHAT_CHANGE_CHANNEL: {
					int channelId = msg.arg1;

					String name = "";
					int order = 0;
					int accessLimit = 0;
					String json = act.getProtoInterface().getChannelInfo_jni(channelId);
					try {
						JSONObject obj = new JSONObject(json);
						name = obj.getString("channelName");
						order = obj.getInt("order");
						accessLimit = obj.getInt("accessLimit");
					} catch (JSONException e) {
						LogUtil.d(act.TAG, "Parser Json(" + json + ").ERROR.");
						e.printStackTrace();
						break;
					}

					Vg vg;
					if (act.mList != null) {
						ArrayList<Vg> childrenVg;
						Vg childVg;
						for (int i = 0, size1 = act.mList.size(); i < size1; i ++) {
							vg = act.mList.get(i);
							if (vg.getId() == channelId) {
								vg = act.mList.get(i);
								vg.setName(name);
								vg.setOrder(order);
								vg.setAccessLimit(accessLimit);
								break;
							}
							childrenVg = vg.getChildren();
							for (int j = 0, size2 = childrenVg.size(); j < size2; j ++) {
								childVg = childrenVg.get(j);
								if (childVg.getId() == channelId) {
									childVg = (Vg) act.mList.get(i).getChildren().get(j);
									childVg.setName(name);
									childVg.setOrder(order);
									childVg.setAccessLimit(accessLimit);
									break;
								}
							}
						}
						act.backupList();
						act.mDataChanged = true;
					}
					break;
				}
				// Asks the channel process to rebuild its list, then copies the application list
				// and redraws at once. Member counts are left as they were.
				case WHAT_REGET_CHANNELS: {
					if (act.getChannelProcess() != null) {
						act.getChannelProcess().initChannelsList();
						act.mList.clear();
						ArrayList<Vg> list = RcApplication.getContext().getVgChannels();
						if (list != null) {
							act.mList.addAll(list);
						}
						act.updateList();
						act.mDataChanged = false;
					}
					break;
				}
				case WHAT_CLOSE_PROGRESSDIALOG: {
					act.closeProgressDialog();
					break;
				}
			}
		}
	}

	@Override
	public void onPageChanged(int page) {
		// Page 0 is this list. Becoming current starts the redraw timer; any other page closes
		// dialogs and stops it.
		if (page == 0) {
			this.setCurrentLocalName();
			LogUtil.i(TAG, "\u7576\u524d\u756b\u9762\u662f\u6211----\u7fa4\u5217\u8868");
			this.startUpdateUIAtRegularTime();
		} else {
			this.closeAllDialogs();
			this.stopUpdateUIAtRegularTime();
		}
	}

	/**
	 * A cancelled Timer cannot schedule new tasks, so a fresh one is created every time.
	 */
	private void resetUpdateUITimer() {
		if (this.mUpdateUITimer == null) {
			this.mUpdateUITimer = new Timer();
		} else {
			this.mUpdateUITimer.cancel();
			this.mUpdateUITimer = new Timer();
		}
	}

	/**
	 * The first tick comes 600 ms after start, then one every 1500 ms. The task runs on the
	 * timer's thread, so it only posts a message and leaves all list work to the handler.
	 */
	private void startUpdateUIAtRegularTime() {
		this.resetUpdateUITimer();
		this.mUpdateUITimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (SingleVgListActivity.this.mUIEnabled
						&& SingleVgListActivity.this.mDataChanged) {
					if (SingleVgListActivity.this.mHandler != null) {
						SingleVgListActivity.this.mHandler
								.sendEmptyMessage(MyHandler.WHAT_UPDATEUI);
					}
				}
			}
		}, 600L, 1500L);
	}

	private void stopUpdateUIAtRegularTime() {
		if (this.mUpdateUITimer != null) {
			this.mUpdateUITimer.cancel();
			this.mUpdateUITimer = null;
		}
	}

	@Override
	public void onStateChanged(int state, int page) {
		if (state == 3) {
			this.mUIEnabled = false;
		} else if (state == 2) {
			this.closeAllDialogs();
			this.stopUpdateUIAtRegularTime();
		} else if (state == 1) {
			if (page == 0) {	//當前畫面是列表才開始跑Timer
				this.setCurrentLocalName();
				LogUtil.i(TAG, "onStateChanged--Now SingleVgList");
				this.startUpdateUIAtRegularTime();
			}
		}
	}

	private void closeAllDialogs() {
		this.closeProgressDialog();
		this.closeDialog(mListDialog);
		this.closeDialog(mEditDialog);
	}

	/**
	 * Groups are the top-level entries of mList and children are each entry's child list. Counts
	 * and current-channel markers are read live on every bind.
	 */
	private class MyAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater = null;

		public MyAdapter() {
			this.mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child clicks are handled by listeners on the row view, not through the list's
			// selection.
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Rebinds a recycled group row. Access limit 2 or 3 gives a fixed icon whatever the
		 * expansion; 1 gives a VIP icon that follows expansion; any other value gets the plain
		 * expanded or collapsed icon. The divider is thick when the group is expanded or is the
		 * last row.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder groupHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(RcApplication.getContext()).inflate(
						R.layout.single_vg_list_group_item, null);
				groupHolder = new GroupHolder();
				groupHolder.indicator = (ImageView) convertView
						.findViewById(R.id.single_vg_list_group_item_indicator);
				groupHolder.name = (TextView) convertView
						.findViewById(R.id.single_vg_list_group_item_name);
				groupHolder.line = (ImageView) convertView
						.findViewById(R.id.single_vg_list_group_item_line);
				groupHolder.loaction = (ImageView) convertView
						.findViewById(R.id.single_vg_list_group_item_location);
				groupHolder.count = (TextView) convertView.
						findViewById(R.id.single_vg_list_group_item_count);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			final Vg vg = this.getGroup(groupPosition);
			if (vg == null) {
				return convertView;
			}
			
			final int accessLimit = vg.getAccessLimit();
			
			groupHolder.name.setText(vg.getName());

			if (accessLimit == 2) {//唯讀頻道
				groupHolder.indicator.setImageResource(R.drawable.ic_vg_displayonly);
			} else if (accessLimit == 3) {//一般鎖頻道
				groupHolder.indicator.setImageResource(R.drawable.ic_vg_lock);
			}
			
			if (isExpanded) {
				if (accessLimit == 1) {//VIP頻道
					groupHolder.indicator.setImageResource(R.drawable.ic_vg_vip_expanded);
				}
				if (accessLimit != 1 && accessLimit != 2 && accessLimit != 3) {//不是VIP,也不是唯讀,也不是Lock時
					groupHolder.indicator.setImageResource(R.drawable.ic_vg_expanded);
				}

				groupHolder.line.setImageResource(R.drawable.line_group_item_thick);
				groupHolder.line.setMaxHeight(3);
			} else {
				if (accessLimit == 1) {//VIP頻道
					groupHolder.indicator.setImageResource(R.drawable.ic_vg_vip_collapsed);
				}
				if (accessLimit != 1 && accessLimit != 2 && accessLimit != 3) {//不是VIP,也不是唯讀,也不是Lock時
					groupHolder.indicator.setImageResource(R.drawable.ic_vg_collapsed);
				}

				groupHolder.line.setImageResource(R.drawable.line_group_item_thin);
				groupHolder.line.setMaxHeight(2);
			}

			//如果是最後一個 item，要把Line變粗
			if (groupPosition == this.getGroupCount() - 1) {
				groupHolder.line.setImageResource(R.drawable.line_group_item_thick);
				groupHolder.line.setMaxHeight(3);
			}

			final int id = vg.getId();

			// A group's count adds its own members to all of its children's. For example, 3
			// members plus children with 2 and 1 shows "[6]". Read-only entries (limit 2) hide the
			// count.
			if (accessLimit == 2) {
				groupHolder.count.setVisibility(View.INVISIBLE);
			} else {
				groupHolder.count.setVisibility(View.VISIBLE);
				int allUserCount = mChannelMembercountArray.get(id, 0);
				ArrayList<Vg> children = vg.getChildren();
				for (Vg child: children) {
					allUserCount += mChannelMembercountArray.get(child.getId(), 0);
				}
				groupHolder.count.setText("["+ allUserCount +"]");
			}
			// Read once per bind; the click listener compares against this captured value.
			final int curChannelId = getProtoInterface().getCurChannelID_jni();

			// The location marker shows when this entry is current. It also shows on a collapsed
			// group whose child is current, because that child's row is hidden; when expanded, the
			// child row shows its own marker.
			boolean setLocationVisable = false;
			if (curChannelId == id) {
				setLocationVisable = true;
			} else if(!isExpanded){
				ArrayList<Vg> list = vg.getChildren();
				for (Vg ch : list) {
					if (ch.getId() == curChannelId) {
						setLocationVisable = true;
						break;
					}
				}
			}
			if (setLocationVisable) {
				groupHolder.loaction.setVisibility(View.VISIBLE);
			} else {
				groupHolder.loaction.setVisibility(View.GONE);
			}

			// Only the name text is clickable on a group row. Joining happens only for a channel
			// other than the current one and only when hosted by SingleVgActivityGroup.
			groupHolder.name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (curChannelId != id && getParent() != null &&
							getParent() instanceof SingleVgActivityGroup) {
						((SingleVgActivityGroup)getParent()).accessChannel(false, id, accessLimit);
					}
				}
			});

			groupHolder.name.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showLongClickChannelDialog(vg);
					return true;
				}
			});
			return convertView;
		}

		/**
		 * Views are looked up once per inflated row and cached in its tag.
		 */
		class GroupHolder{
			TextView count;
			ImageView indicator;
			TextView name;
			ImageView line;
			ImageView loaction;
		}

		@Override
		public Vg getGroup(int groupPosition) {
			if (SingleVgListActivity.this.mList == null
					|| SingleVgListActivity.this.mList.isEmpty()
					|| groupPosition >= SingleVgListActivity.this.mList
							.size()) {
				return null;
			}
			return SingleVgListActivity.this.mList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return SingleVgListActivity.this.mList == null ? 0
					: SingleVgListActivity.this.mList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A null child list counts as zero children.
			if (SingleVgListActivity.this.mList.get(groupPosition) != null) {
				ArrayList<Vg> list = SingleVgListActivity.this.mList.get(groupPosition)
						.getChildren();
				if (list == null) {
					return 0;
				}
				return list.size();
			}
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder cHolder = null;
			if (convertView == null) {
				convertView = this.mInflater.inflate(R.layout.single_vg_list_child_item, null);
				cHolder = new ChildHolder();
				cHolder.indicator = (ImageView) convertView
						.findViewById(R.id.single_vg_list_child_item_indicator);
				cHolder.name = (TextView) convertView
						.findViewById(R.id.single_vg_list_child_item_name);
				cHolder.location = (ImageView) convertView
						.findViewById(R.id.single_vg_list_child_item_location);
				cHolder.count = (TextView) convertView.
						findViewById(R.id.single_vg_list_child_item_count);
				convertView.setTag(cHolder);
			} else {
				cHolder = (ChildHolder) convertView.getTag();
			}
			final Vg vg = this.getChild(groupPosition, childPosition);
			if (vg != null) {
				final int id = vg.getId();
				final int accessLimit = vg.getAccessLimit();
				if (accessLimit == 2) {//唯讀,不顯示人數
					cHolder.indicator.setImageResource(R.drawable.ic_vg_displayonly);
					cHolder.count.setVisibility(View.INVISIBLE);
				} else {
					int count = SingleVgListActivity.this.mChannelMembercountArray.get(id, 0);
					cHolder.count.setText("["+ count +"]");
					cHolder.count.setVisibility(View.VISIBLE);

					if (accessLimit == 3) {
						cHolder.indicator.setImageResource(R.drawable.ic_vg_lock);
					} else if(accessLimit == 1) {
						cHolder.indicator.setImageResource(R.drawable.ic_vg_vip_expanded);
					} else {
						cHolder.indicator.setImageResource(R.drawable.ic_vg_expanded);
					}
				}

				cHolder.name.setText(vg.getName());

				final int curChannelId = getProtoInterface().getCurChannelID_jni();
				if (curChannelId == vg.getId()) {
					cHolder.location.setVisibility(View.VISIBLE);
				} else {
					cHolder.location.setVisibility(View.GONE);
				}

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (curChannelId != vg.getId() && getParent() != null &&
								getParent() instanceof SingleVgActivityGroup) {
							((SingleVgActivityGroup)getParent()).accessChannel(false, id, accessLimit);
						}
					}
				});
				convertView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						showLongClickChannelDialog(vg);
						return true;
					}
				});
			}
			return convertView;
		}

		@Override
		public Vg getChild(int groupPosition, int childPosition) {
			if (groupPosition >= SingleVgListActivity.this.mList.size()) {
				return null;
			}
			if (SingleVgListActivity.this.mList.get(groupPosition) == null){
				return null;
			}
			ArrayList<Vg> list = SingleVgListActivity.this
					.mList.get(groupPosition).getChildren();
			if (list == null || list.isEmpty()
					|| childPosition > list.size() - 1) {
				return null;
			}
			return list.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every child id is 0, which is acceptable only because hasStableIds returns false.
			return 0;
		}

		class ChildHolder {
			ImageView indicator;
			TextView name;
			TextView count;
			ImageView location;
		}
	}

	@Override
	public void onChannelsOrderChanged() {
		if (this.mHandler != null) {
			this.mHandler.sendEmptyMessage(MyHandler.WHAT_REGET_CHANNELS);
		}
	}

	/**
	 * Style changes do not affect this list.
	 */
	@Override
	public void onStyleChanged(int userId) {
	}

	/**
	 * Mic control does not affect this list.
	 */
	@Override
	public void onMicControlled(int operator, boolean controlled) {
	}
}
