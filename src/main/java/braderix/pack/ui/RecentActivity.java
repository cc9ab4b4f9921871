/*
 * Keeps the recent-chat list on screen in step with the database. Everything that changes the list
 * goes through updateRecentList, which refills mRecentFrds in place and then tells the adapter to
 * redraw. IM events arrive off the UI thread and are queued on MyHandler, which runs one reload
 * for each burst of events. Page and state changes from the activity group either reload the list
 * or close the open dialogs. Each row opens the chat on click and offers removal from the table on
 * long click.
 */
package braderix.pack.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import braderix.db.RcDbHelperManager;
import braderix.db.RecentFrdDbHelper;
import braderix.im.IIMMessage;
import braderix.pack.R;
import braderix.pack.model.IMMessage;
import braderix.pack.model.RecentFrd;
import braderix.pack.model.Roster;
import braderix.proto.IRecentFrdEvent;
import braderix.utils.AsyncImageLoader;
import braderix.utils.CacheUtil;
import braderix.utils.DateUtil;
import braderix.utils.FriendUtil;
import braderix.utils.IImageCallback;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.im.IMMessageUtil;
import braderix.views.RcListDialog;

/**
 * 最近聊天: page 1 of the friends tab. Lists the current user's rows of table recent_frd, newest
 * first, with portrait, name, latest message, time and unread count. It reloads on recent-friend
 * events and new messages, and whenever its page is shown.
 */
public class RecentActivity extends BasicActivity implements IRecentFrdEvent, IIMMessage,
		FriendsMainActivityGroup.OnFriendsPageChangedListener,
		FriendsMainActivityGroup.OnFriendsStateChangedListener {

	private final String TAG = "RecentActivity";

	private ListView mListView;
	private RecentAdapter mAdapter;
	/**
	 * The adapter's only data. It is cleared and refilled in place and never replaced, so the
	 * adapter always reads the current contents.
	 */
	private ArrayList<RecentFrd> mRecentFrds = new ArrayList<RecentFrd>();
	private AsyncImageLoader mAsyncImageLoader;
	/**
	 * Kept so that closeAllDialogs can close the remove dialog when the page is left.
	 */
	private RcListDialog mListDialog;
	private MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent);
		// Created before the listeners are registered below, because their callbacks post to
		// mHandler straight away.
		mHandler = new MyHandler(this);
		mAsyncImageLoader = new AsyncImageLoader();

		mListView = (ListView) findViewById(R.id.recent_list);
		// The adapter has to exist before updateRecentList runs, since that method ends with
		// mAdapter.notifyDataSetChanged.
		mAdapter = new RecentAdapter();
		mListView.setAdapter(mAdapter);

		if (getIMMgr() != null) {
			getIMMgr().addRecentFrdEvent(this);
			getIMMgr().addIMMessageEvent(this);
		}
		updateRecentList();
	}

	/**
	 * Reads the list again from the database. A friend's profile (status, type) is copied into
	 * the row first; the row's own fields then take their place.
	 */
	private void updateRecentList() {
		// Clearing first makes a reload replace the rows instead of appending to them.
		mRecentFrds.clear();
		final String sql = "select * from recent_frd where uid=? order by timestamp desc";
		Cursor cursor = RcDbHelperManager.getInstance(getApplicationContext()).getSQLiteDatabase()
				.rawQuery(sql, new String[] { String.valueOf(RcApplication.getContext().getUid()) });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				RecentFrd rf = new RecentFrd();
				int frdId = cursor.getInt(cursor.getColumnIndex(RecentFrdDbHelper.FRD_ID));
				if (getIMMgr() != null) {
					// Without an IM manager no profile is copied, and the row carries only the
					// columns read below.
					rf.setBase(getIMMgr().findFrd(frdId));
				}
				rf.setUid(frdId);
				rf.setMsg_id(cursor.getLong(cursor.getColumnIndex(RecentFrdDbHelper.MSG_ID)));
				rf.setRecentName(cursor.getString(cursor.getColumnIndex(RecentFrdDbHelper.RECENT_NAME)));
				rf.setText(cursor.getString(cursor.getColumnIndex(RecentFrdDbHelper.TEXT)));
				rf.setMsgType(cursor.getInt(cursor.getColumnIndex(RecentFrdDbHelper.MSG_TYPE)));
				rf.setContentType(cursor.getInt(cursor.getColumnIndex(RecentFrdDbHelper.CONTENT_TYPE)));
				rf.setUnreadCount(cursor.getInt(cursor.getColumnIndex(RecentFrdDbHelper.UNREAD_COUNT)));
				rf.setTimestamp(cursor.getLong(cursor.getColumnIndex(RecentFrdDbHelper.TIMESTAMP)));
				mRecentFrds.add(rf);
			}
			// When the query returns no cursor, the list stays empty but the adapter is still
			// notified below.
			cursor.close();
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the chat as the friends list does. An entry that is no friend is marked a stranger
	 * (4) or invalid (5) by getFrd.
	 */
	private void forwardChattingActivity(RecentFrd rf) {
		Roster fr = getFrd(rf);
		// Type 1 is treated as blacklisted, as the toast text shows, and no chat is opened.
		if (fr.getType() == 1) {
			showToast(R.string.im_fr_cannot_chat_blacklist);
		} else {
			Intent in = new Intent(oldestParentActivity(), ChattingActivity3.class);
			// The chat target is passed through the application context rather than the intent.
			RcApplication.getContext().setChattingRoster(fr);
			RcApplication.getContext().setChattingId(fr.getUid());
			startActivityInRC(in);
		}
	}

	/**
	 * 長按顯示移除視窗
	 */
	private void showLongClickRecentDialog(final RecentFrd rf) {
		ArrayList<String> values = new ArrayList<String>();
		values.add(getResources().getString(R.string.remove));
		mListDialog = new RcListDialog(oldestParentActivity());
		mListDialog.setTitle(rf.getDisplayName());
		mListDialog.setValues(values);
		mListDialog.setOnRcPositiveListenerListener(null, new RcListDialog.OnRcDialogPositiveListener() {
			public void onRcDialogPositive(int indexInList) {
				// The dialog holds a single value, "remove", at index 0.
				if (indexInList == 0) {
					int rows = RecentFrdDbHelper.getInstance(RcApplication.getContext()).deleteRecentFrds(
							new String[] { String.valueOf(rf.getUid()) });
					// Only a delete that removed rows triggers a reload; otherwise the list stays
					// as shown.
					if (rows > 0) {
						updateRecentList();
					}
				}
			}
		});
		mListDialog.show();
	}

	private void closeAllDialogs() {
		closeProgressDialog();
		closeDialog(mListDialog);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves the app to the background instead of finishing this activity.
			moveRcToBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here means the IM manager stops calling into this activity once it is
		// destroyed.
		if (getIMMgr() != null) {
			getIMMgr().removeRecentFrdEvent(this);
			getIMMgr().removeIMMessageEvent(this);
		}
		if (mHandler != null && mHandler.mActivity != null) {
			// Clearing the weak reference makes the handler drop any reload that was queued before
			// destroy.
			mHandler.mActivity.clear();
		}
		super.onDestroy();
	}

	/**
	 * BasicActivity.onResume leaves the current screen to this page: it is recorded when the page
	 * is shown.
	 */
	@Override
	public void onPageChanged(int pageIndex) {
		// Page 1 is this page. Showing it records the screen name and reloads the list.
		if (pageIndex == 1) {
			setCurrentLocalName();
			LogUtil.i(TAG, "onPageChanged--Now Recent");
			updateRecentList();
		} else {
			// Any other page closes the progress dialog and the remove dialog, so they are not
			// left open over that page.
			closeAllDialogs();
		}
	}

	@Override
	public void onStateChanged(int newState, int page) {
		// State 2 closes the dialogs just as leaving the page does. State 1 reloads only while
		// page 1 is the one shown.
		if (newState == 2) {
			closeAllDialogs();
		} else if (newState == 1 && page == 1) {
			setCurrentLocalName();
			LogUtil.i(TAG, "onStateChanged--Now Recent");
			// A chat opened from here may have read the messages meanwhile.
			updateRecentList();
		}
	}

	/*************************************************************************************************
	 * Implements IRecentFrdEvent and IIMMessage. They arrive off the UI thread.
	 ************************************************************************************************/

	@Override
	public void onRecentFrdChanged(int event, SparseArray<Object> obj) {
		// Removing the pending message before sending a new one merges a burst into one reload:
		// five events before the handler runs give one query.
		mHandler.removeMessages(MyHandler.WHAT_UPDATEUI);
		mHandler.sendEmptyMessage(MyHandler.WHAT_UPDATEUI);
	}

	/**
	 * type 1 = arrived, 2 = sent here; unreadFriendsCount is not used by this list.
	 */
	@Override
	public void onMessage(int type, IMMessage imm, int unreadFriendsCount) {
		mHandler.removeMessages(MyHandler.WHAT_UPDATEUI);
		mHandler.sendEmptyMessage(MyHandler.WHAT_UPDATEUI);
	}

	/**
	 * Send errors do not change any row, so there is nothing to reload.
	 */
	@Override
	public void onMessageError(ArrayList<Integer> errorIDs) {
	}

	private static class MyHandler extends Handler {

		private static final int WHAT_UPDATEUI = 1;
		/**
		 * A weak reference, so queued messages do not keep a finished activity alive.
		 */
		WeakReference<RecentActivity> mActivity;

		MyHandler(RecentActivity activity) {
			mActivity = new WeakReference<RecentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored unless the app is running (phase 4) and the activity is alive.
			if (RcApplication.getContext().getRcPhase() != 4) {
				return;
			}
			RecentActivity act = mActivity.get();
			// A null here means the activity was destroyed or its reference was cleared in
			// onDestroy.
			if (act != null && msg.what == WHAT_UPDATEUI) {
				act.updateRecentList();
			}
		}
	}

	class RecentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRecentFrds.size();
		}

		@Override
		public RecentFrd getItem(int position) {
			return mRecentFrds.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so an id names a different entry after a reload reorders the
			// rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recent_item, null);
				holder = new RecentHolder();
				holder.portrait = (ImageView) convertView.findViewById(R.id.recent_item_portrait);
				holder.name = (TextView) convertView.findViewById(R.id.recent_item_name);
				holder.timestamp = (TextView) convertView.findViewById(R.id.recent_item_timestamp);
				holder.image = (ImageView) convertView.findViewById(R.id.recent_item_latest_message_image);
				holder.message = (TextView) convertView.findViewById(R.id.recent_item_latest_message);
				holder.unreadCount = (TextView) convertView.findViewById(R.id.recent_item_unread_count);
				// The holder is stored on the row so that a recycled row skips the findViewById
				// lookups.
				convertView.setTag(holder);
			} else {
				holder = (RecentHolder) convertView.getTag();
			}

			// Final so the listeners below can capture it. They are set again on each bind, so a
			// recycled row opens the entry it now shows.
			final RecentFrd rf = getItem(position);
			setPortrait(holder, rf);
			holder.name.setText(rf.getDisplayName());
			holder.timestamp.setText(DateUtil.getNotificationDateString(rf.getTimestamp()));
			// A picture is shown as the picture mark only.
			if (rf.getContentType() == 2) {
				holder.image.setVisibility(View.VISIBLE);
				// Cleared because a recycled row may still hold an earlier entry's text.
				holder.message.setText("");
			} else {
				holder.image.setVisibility(View.GONE);
				holder.message.setText(TextUtils.isEmpty(rf.getText()) ? ""
						: IMMessageUtil.filterEmotion((int) rf.getMsg_id(), rf.getText()));
			}
			if (rf.getUnreadCount() > 0) {
				holder.unreadCount.setVisibility(View.VISIBLE);
				holder.unreadCount.setText(String.valueOf(rf.getUnreadCount()));
			} else {
				// Hidden explicitly, since a recycled row may still show an earlier count.
				holder.unreadCount.setVisibility(View.GONE);
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					forwardChattingActivity(rf);
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					showLongClickRecentDialog(rf);
					// Returning true consumes the long press, so no click, and no chat, follows
					// it.
					return true;
				}
			});
			return convertView;
		}

		/**
		 * As in the friends list, the portrait is grey when the entry is offline, blacklisted or
		 * IM is not connected. The URL tag lets a late download check that a recycled row still
		 * shows the same entry.
		 */
		private void setPortrait(final RecentHolder holder, RecentFrd rf) {
			// Computed once at bind time. The download callback uses this same value even if the
			// status changes before the image arrives.
			final boolean gray = rf.getStatus() == -1 || rf.getType() == 1 || getIMMgr() == null
					|| !getIMMgr().isConnected();
			String url = FriendUtil.getPhotoUrl(rf.getUid());
			// The tag is set before loading starts, so the callback can compare against it.
			holder.portrait.setTag(url);
			Drawable drawable = mAsyncImageLoader.loadDrawable(true, 1, rf.getUid(), url, holder.portrait,
					new IImageCallback() {
						public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
							// Example: a row is bound to entry A, then recycled for entry B before
							// A's portrait arrives. The tag now holds B's URL, so A's image is
							// dropped.
							if (holder.portrait.getTag().toString().equals(imageUrl) && imageDrawable != null) {
								setPortraitImageView(imageView,
										gray ? ImageUtil.toBlackAndWhite(imageDrawable) : imageDrawable, true);
							}
						}

						public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
						}
					});
			// A null drawable means the portrait is not available yet. The default portrait stands
			// in until the callback replaces it.
			if (drawable == null) {
				drawable = gray ? CacheUtil.getDefaultPortraitOfflineDrawable() : CacheUtil.getDefaultPortraitDrawable();
			} else if (gray) {
				drawable = ImageUtil.toBlackAndWhite(drawable);
			}
			setPortraitImageView(holder.portrait, drawable, false);
		}
	}

	/**
	 * Cached views of one row, stored as the row's tag.
	 */
	static class RecentHolder {
		ImageView portrait;
		TextView name;
		TextView timestamp;
		ImageView image;
		TextView message;
		TextView unreadCount;
	}
}
