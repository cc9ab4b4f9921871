/*
 * Shows the current user's notifications from the local database, newest first, in a list whose
 * rows expand to show details and, for rows that need action, offer accept and decline buttons for
 * friend requests. Each resume, clear-all or arriving-notification event reruns the query and
 * installs a fresh adapter on the new cursor, then closes the old one. Callbacks registered with
 * the IM manager are passed through a handler that holds the activity weakly, so the list refresh
 * runs on the thread that created the activity. mDoingId records the row whose accept or decline
 * is pending, so that a later matching event can mark that row as dealt with. mReadNotis overlays
 * the rows opened since the last query, so their icons stay gray until the cursor is replaced.
 */
package braderix.pack.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import braderix.db.NotificationDbHelper;
import braderix.db.RcDbHelperManager;
import braderix.im.GroupMgr;
import braderix.pack.R;
import braderix.pack.model.Notification;
import braderix.pack.model.Roster;
import braderix.proto.INotificationEvent;
import braderix.utils.AccountUtil;
import braderix.utils.DateUtil;
import braderix.utils.LogUtil;
import braderix.utils.RcEnum;
import braderix.views.RcConfirmDialog;

public class NotificationsActivity extends BasicActivity implements
		INotificationEvent, MainActivityGroup.OnMainPageChangedListener {

	private final String TAG = "NotificationsActivity";

	private Cursor mCursor;
	/**
	 * Row count of the latest query; clickTitleRight uses it to refuse to clear an empty list.
	 */
	private int mCount;

	private ListView mListView = null;
	private NotificationAdapter mAdapter = null;
	private MyHandler mHandler = new MyHandler(this);

	private RcConfirmDialog mDialog;

	/**
	 * Id of the notification whose accept or decline request is pending, with 0 meaning none; a
	 * refresh after an arrival resets it to 0.
	 */
	private long mDoingId = 0;
	/**
	 * Keyed by notification _id, it marks rows opened under the current adapter so bindView shows
	 * them as read although the cursor still holds the old value; it is cleared whenever a new
	 * adapter is set and in onStop.
	 */
	private SparseBooleanArray mReadNotis = new SparseBooleanArray();
	/**
	 * Accept or decline button tapped last; it is made unclickable during its request and made
	 * clickable again when the window regains focus.
	 */
	private View mLastClickedView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_main);

		// Paired with removeNotificationEvent in onDestroy, so the activity is registered only
		// between create and destroy.
		if (getIMMgr() != null)
			getIMMgr().addNotificationEvent(this);
		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requeries on every resume, so changes made while the screen was hidden appear.
		updateNotificationsList();
	}

	private void initViews() {
		initTitle(0, R.string.notification, R.string.clear);
		mListView = (ListView) findViewById(R.id.notifications_list);

	}

	@Override
	protected void clickTitleRight() {
		super.clickTitleRight();
		// Example: with mCount 0 a toast appears and no dialog opens; with 3 rows the confirm
		// dialog opens, and only its positive button runs deleteAllNotifications.
		if (mCount < 1) {
			showToast(R.string.noti_nothing);
		} else {
			mDialog = new RcConfirmDialog(this);
			mDialog.setOnRcPositiveListenerListener(null,
					new RcConfirmDialog.OnRcDialogPositiveListener() {

						@Override
						public void onRcDialogPositive() {
							deleteAllNotifications();
						}

					});
			mDialog.setText(R.string.noti_clear);
			mDialog.show();
		}

	}

	/**
	 * Selects all rows for the current uid ordered by timestamp descending, so the newest come
	 * first, and swaps the cursor; if rawQuery returns null, only the count drops to 0 and the
	 * adapter is left as it was.
	 */
	private void updateNotificationsList() {
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append("notification")
				.append(" where ").append("uid").append("=?")
				.append(" order by ").append("timestamp")
				.append(" desc");
		LogUtil.i(TAG, "\ufffd@\u0221\u04cd\u03e2\ufffd\ufffdsql=" + sql.toString());

		// Held so it can be closed only after the new adapter has replaced it, which keeps the
		// list from binding a closed cursor.
		Cursor oldCursor = mCursor;
		mCursor = RcDbHelperManager
				.getInstance(getApplicationContext())
				.getSQLiteDatabase()
				.rawQuery(
						sql.toString(),
						new String[] { String.valueOf(RcApplication
								.getContext().getUid()) });
		if (mCursor == null) {
			mCount = 0;
			closeProgressDialog();
		} else {
			mCount = mCursor.getCount();
			closeProgressDialog();
			setMyAdapter();
			if (oldCursor != null && !oldCursor.isClosed())
				oldCursor.close();
		}
	}

	/**
	 * Runs when the window regains focus, such as after the progress dialog goes away, so the
	 * tapped button can be used again.
	 */
	private void setSomeViewsClickable() {
		if (mLastClickedView != null) {
			mLastClickedView.setClickable(true);
			mLastClickedView = null;
		}
	}

	/**
	 * A new adapter is built for each query, with autoRequery false, so the list changes only
	 * through updateNotificationsList; the read overlay is cleared because the new cursor already
	 * carries the values written by updateNotificationRead.
	 */
	private void setMyAdapter() {
		mAdapter = new NotificationAdapter(this, mCursor, false);
		mListView.setAdapter(mAdapter);

		if (mReadNotis != null)
			mReadNotis.clear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the app to the background instead of finishing this screen; other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveRcToBack();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			setSomeViewsClickable();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeAllDialogs();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The button reference is dropped and the read overlay cleared whenever the screen stops
		// being visible.
		mLastClickedView = null;

		if (mReadNotis != null)
			mReadNotis.clear();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before unregistering; clearing the handler's weak reference makes
		// queued messages find no activity and return.
		closeCursor();
		if (getIMMgr() != null)
			getIMMgr().removeNotificationEvent(this);

		if (mHandler != null && mHandler.mActivity != null)
			mHandler.mActivity.clear();

		super.onDestroy();
	}

	private void closeAllDialogs() {
		closeProgressDialog();
		closeDialog(mDialog);
	}

	private void closeCursor() {
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		mCursor = null;
	}

	/**
	 * Deletes in the database first, then requeries so the list empties, then tells the IM manager
	 * that notifications changed.
	 */
	private void deleteAllNotifications() {
		NotificationDbHelper.getInstance(RcApplication.getContext())
				.deleteAllNotifications();
		updateNotificationsList();
		getIMMgr().onNotificationsChanged();
	}

	@Override
	public void onNotificationStatus(int status, Object obj) {
		if (obj != null && obj instanceof Notification) {
			Notification noti = (Notification) obj;
			int type = noti.getNotificationType();
			if (type == 8 || type == 6) {
				closeProgressDialog();
				if (mDoingId != 0)
					NotificationDbHelper
							.getInstance(RcApplication.getContext())
							.updateNotificationHaveDealWith(
									Long.valueOf(mDoingId).intValue());
			}

		}
		if (status == INotificationEvent.NOTIFICATION_ARRIVED)
			mHandler.sendEmptyMessage(MyHandler.WHAT_UPDATEUI);

	}

	@Override
	public void onPageChanged(int page) {
		if (page == 2)
			LogUtil.i(TAG, "\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----\u0368\u05aa--");
	}

	/**
	 * Static, holding only a weak reference, so queued messages do not keep the activity alive.
	 */
	private static class MyHandler extends Handler {

		WeakReference<NotificationsActivity> mActivity;
		private static final int WHAT_UPDATEUI = 1;
		private static final int WHAT_CLOSE_PROGRESSDIALOG = 2;

		MyHandler(NotificationsActivity activity) {
			mActivity = new WeakReference<NotificationsActivity>(activity);

		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped unless the app phase is 4, and also once the activity has been
			// collected.
			if (RcApplication.getContext().getRcPhase() != 4)
				return;

			NotificationsActivity act = mActivity.get();
			if (act == null)
				return;
			if (msg.what == WHAT_UPDATEUI) {
				// Clearing the pending id on refresh keeps a later type 6 or 8 event from marking
				// the same row again.
				act.mDoingId = 0;
				act.updateNotificationsList();
			} else if (msg.what == WHAT_CLOSE_PROGRESSDIALOG) {
				act.closeProgressDialog();
			}
		}

	}

	/**
	 * Inner class, so it reads and writes mReadNotis, mDoingId and mLastClickedView of the
	 * activity directly.
	 */
	class NotificationAdapter extends CursorAdapter {

		private LayoutInflater mInflater = null;
		private Context mContext;

		public NotificationAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
			mContext = context;
			mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView; recycled views reuse it.
			final ViewHolder holder = (ViewHolder) view.getTag();

			final int _id = cursor.getInt(cursor
					.getColumnIndex("_id"));
			int type = cursor.getInt(cursor
					.getColumnIndex("notification_type"));

			final int fromUid = cursor.getInt(cursor
					.getColumnIndex("from_uid"));
			String fromAccount = cursor.getString(cursor
					.getColumnIndex("from_account"));
			String fromNick = cursor.getString(cursor
					.getColumnIndex("from_nick"));

			String content = cursor.getString(cursor
					.getColumnIndex("content"));
			String timestamp = cursor.getString(cursor
					.getColumnIndex("timestamp"));
			int read = cursor.getInt(cursor
					.getColumnIndex("read"));
			int needDealWith = cursor
					.getInt(cursor
							.getColumnIndex("need_dealwith"));
			int haveDealWith = cursor
					.getInt(cursor
							.getColumnIndex("have_dealwith"));

			// Example: cursor read 2 for _id 5 with mReadNotis holding 5 gives read 1, so the icon
			// is gray; only read == 2 gives the red icon.
			if (mReadNotis != null && mReadNotis.get(_id))
				read = 1;
			holder.icon
					.setImageResource(read == 2 ? R.drawable.ic_icon_red
							: R.drawable.ic_icon_gray);

			holder.typename.setText(RcEnum.getNotificationTypeName(type));
			holder.timestamp.setText("["
					+ DateUtil.getNotificationDateString(Long
							.parseLong(timestamp)) + "]");
			// Types 2 and 3 build the text from the sender's nick and account through format
			// strings; the other listed types show content as it is.
			switch (type) {
			case 1:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
				holder.hint.setText(content);
				holder.content.setText(content);
				break;
			case 2:
			case 3:
				String displayName = AccountUtil.getBothNickAccountString(
						fromNick, fromAccount);
				holder.hint.setText(String.format(
						getResources().getString(R.string.im_invited),
						displayName));
				holder.content.setText(String.format(getResources().getString(
						R.string.im_invited_detail), displayName, content));
				break;
			}

			// Every bind resets the row to collapsed, because views are recycled and the expanded
			// state is not stored.
			holder.toggle.setImageResource(R.drawable.ic_collapsed);
			holder.detail.setVisibility(View.GONE);

			holder.simple.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (holder.detail.getVisibility() == View.GONE) {
						holder.toggle.setImageResource(R.drawable.ic_expanded);
						holder.detail.setVisibility(View.VISIBLE);
						// A row is marked read only when it is expanded; the icon and overlay
						// change only if the update reports at least one changed row.
						if (NotificationDbHelper
								.getInstance(getApplicationContext())
								.updateNotificationRead(_id) > 0) {
							holder.icon
									.setImageResource(R.drawable.ic_icon_gray);
							if (mReadNotis != null)
								mReadNotis.put(_id, true);
						}
					} else {
						holder.toggle.setImageResource(R.drawable.ic_collapsed);
						holder.detail.setVisibility(View.GONE);
					}
				}
			});

			// Listeners are reassigned on each bind, so a recycled button acts on this row's
			// fromUid and _id.
			if (needDealWith == 1) {
				holder.decline.setVisibility(View.VISIBLE);
				holder.accept.setVisibility(View.VISIBLE);
				holder.decline
						.setOnClickListener(new Button.OnClickListener() {

							@Override
							public void onClick(View v) {
								mLastClickedView = v;
								holder.decline.setClickable(false);
								// Any local friend entry is removed before declining; the progress
								// dialog times out after 10 seconds, and mDoingId lets the reply
								// event mark this row.
								Roster exist = getIMMgr().findFrd(fromUid);
								if (exist != null) {
									getIMMgr().removeLocalFrd(exist);
								}
								showProgressDialog(R.string.doing, false,
										10 * 1000L);
								mDoingId = _id;
								getIMMgr().declineToBeFriend(fromUid, 1);

							}

						});
				holder.accept.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						mLastClickedView = v;
						holder.accept.setClickable(false);
						// Accept likewise removes the local entry first, then requests friendship
						// into the group named by GroupMgr.MYFRIENDS_NAME.
						Roster exist = getIMMgr().findFrd(fromUid);
						if (exist != null) {
							getIMMgr().removeLocalFrd(exist);
						}
						showProgressDialog(R.string.doing, false, 10 * 1000L);
						mDoingId = _id;
						getIMMgr().acceptToBeFriend(fromUid, null,
								GroupMgr.MYFRIENDS_NAME);

					}
				});
			} else {
				holder.decline.setVisibility(View.GONE);
				holder.accept.setVisibility(View.GONE);
				holder.decline.setOnClickListener(null);
				holder.accept.setOnClickListener(null);
			}

			// This check runs after the needDealWith branch, so a dealt-with row hides its buttons
			// even when need_dealwith is 1.
			if (haveDealWith == 1) {
				holder.decline.setVisibility(View.GONE);
				holder.accept.setVisibility(View.GONE);
				holder.decline.setOnClickListener(null);
				holder.accept.setOnClickListener(null);
			}

		}

		/**
		 * Inflates without attaching to the parent; the holder caches the lookups so bindView
		 * needs no findViewById.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.notification_item, parent,
					false);
			final ViewHolder holder = new ViewHolder();
			holder.simple = (RelativeLayout) view
					.findViewById(R.id.notification_item_simple);
			holder.detail = (LinearLayout) view
					.findViewById(R.id.notification_item_detail);

			holder.icon = (ImageView) view
					.findViewById(R.id.notification_item_icon);

			holder.typename = (TextView) view
					.findViewById(R.id.notification_item_typename);
			holder.hint = (TextView) view
					.findViewById(R.id.notification_item_hint);
			holder.toggle = (ImageView) view
					.findViewById(R.id.notification_item_toggle);
			holder.timestamp = (TextView) view
					.findViewById(R.id.notification_item_timestamp);

			holder.content = (TextView) view
					.findViewById(R.id.notification_item_content);
			holder.decline = (Button) view
					.findViewById(R.id.notification_item_decline);
			holder.accept = (Button) view
					.findViewById(R.id.notification_item_accept);

			view.setTag(holder);

			return view;
		}

		class ViewHolder {
			RelativeLayout simple;
			LinearLayout detail;

			ImageView icon;
			TextView typename;
			TextView hint;
			ImageView toggle;
			TextView timestamp;
			TextView content;
			Button decline;
			Button accept;

		}

	}

}
