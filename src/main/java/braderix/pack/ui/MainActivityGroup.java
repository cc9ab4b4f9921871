package braderix.pack.ui;

import JNI.pack.ProtoEvent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import braderix.db.NotificationDbHelper;
import braderix.pack.R;
import braderix.proto.ILinkEvent;
import braderix.proto.INotificationEvent;
import braderix.utils.LogUtil;
import braderix.utils.LoginLogoutUtil;
import braderix.utils.SharedPreferencesUtil;
import braderix.utils.net.NetUtil;
import braderix.views.RcNavView;

/**
 * The main screen after login. Its four pages are child activities shown in a ViewPager: 0 voice
 * groups, 1 friends, 2 notifications, 3 settings, under a tab row with a slide line. Entering it
 * is the running phase (4). Page changes are relayed to every child.
 */
public class MainActivityGroup extends BasicActivityGroup implements View.OnClickListener,
		INotificationEvent, ILinkEvent {

	private final String TAG = "MainActivityGroup";

	public static final String TAG_VGS = "tag_vgs";
	public static final String TAG_FRIENDS = "tag_friends";
	public static final String TAG_NOTIFICATIONS = "tag_notifications";
	public static final String TAG_SETTINGS = "tag_settings";

	/**
	 * Implemented by the pages to hear every page selection. The current page is told again
	 * whenever the main screen comes to the front.
	 */
	public interface OnMainPageChangedListener {
		public void onPageChanged(int page);
	}

	private ArrayList<View> mPagerViews;
	private ArrayList<Activity> mChildrenList = null;
	private ViewPager mViewPager;
	private RcNavView mTagVgView;
	private RcNavView mTagFrdView;
	private RcNavView mTagNotifyView;
	private RcNavView mTagSettingsView;
	private ImageView mSlideLineImageView;
	private int mSlideLineLength = 0;
	private int mCurrentPosition = 0;
	private TextView mNetworkTipsView;
	private ProgressBar mProgressBar;

	private NetworkStateReceiver mNetworkStateReceiver;
	private MyHandler mHandler;
	// 登出、被踢或退出时关闭
	private boolean mNormalClose = false;
	// 登出或退出中，画面不再接受点击
	private boolean mFinishing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entering the main screen is the running phase. It is set before the pages are created,
		// because their handlers drop messages in any other phase.
		RcApplication.getContext().setRcPhase(4);
		setContentView(R.layout.main_1);
		mHandler = new MyHandler(this);
		// One quarter of the screen width, one slot per tab.
		mSlideLineLength = RcApplication.getContext().getScreenWidth() / 4;

		initViews();

		if (getIMMgr() != null) {
			getIMMgr().addNotificationEvent(this);
		}
		// Link events are watched for the kick-off while the main screen lives.
		ProtoEvent.getInstance().watch(this);
		registerNetworkStateReceiver();

		updateNetworkTips();
		showAppGuideOrNot();
	}

	/**
	 * Must run after setContentView. Each page is a child activity started in the local activity
	 * manager; its decor view becomes the pager page. The tags must stay distinct, because
	 * getActivity looks the children up by tag.
	 */
	private void initViews() {
		mNetworkTipsView = (TextView) findViewById(R.id.main_network_tips);
		mProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
		mSlideLineImageView = (ImageView) findViewById(R.id.main_line);
		mTagVgView = (RcNavView) findViewById(R.id.main_tags_vg);
		mTagFrdView = (RcNavView) findViewById(R.id.main_tags_frd);
		mTagNotifyView = (RcNavView) findViewById(R.id.main_tags_notify);
		mTagSettingsView = (RcNavView) findViewById(R.id.main_tags_settings);
		mTagVgView.setOnClickListener(this);
		mTagFrdView.setOnClickListener(this);
		mTagNotifyView.setOnClickListener(this);
		mTagSettingsView.setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.main_content);
		mPagerViews = new ArrayList<View>();

		View view01 = getLocalActivityManager().startActivity(TAG_VGS,
				new Intent(this, VgsMainActivity.class)).getDecorView();
		View view02 = getLocalActivityManager().startActivity(TAG_FRIENDS,
				new Intent(this, FriendsMainActivityGroup.class)).getDecorView();
		View view03 = getLocalActivityManager().startActivity(TAG_NOTIFICATIONS,
				new Intent(this, NotificationsActivity.class)).getDecorView();
		View view04 = getLocalActivityManager().startActivity(TAG_SETTINGS,
				new Intent(this, SettingsMainActivity.class)).getDecorView();

		mPagerViews.add(view01);
		mPagerViews.add(view02);
		mPagerViews.add(view03);
		mPagerViews.add(view04);

		if (mChildrenList == null) {
			mChildrenList = new ArrayList<Activity>();
		} else {
			mChildrenList.clear();
		}

		// The order matches the pages.
		mChildrenList.add(getLocalActivityManager().getActivity(TAG_VGS));
		mChildrenList.add(getLocalActivityManager().getActivity(TAG_FRIENDS));
		mChildrenList.add(getLocalActivityManager().getActivity(TAG_NOTIFICATIONS));
		mChildrenList.add(getLocalActivityManager().getActivity(TAG_SETTINGS));

		mViewPager.setAdapter(new ViewsPagerAdapter(mPagerViews));
		mViewPager.clearAnimation();
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				changeTagsState(position);
				notifyPageChanged(position);
				// Leaving or entering the notifications page may have changed what is read.
				updateUnreadNotificationsCount();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Every child that implements the listener is told, not only the one on screen.
	 */
	private void notifyPageChanged(int position) {
		if (mChildrenList != null && !mChildrenList.isEmpty()) {
			for (Activity act : mChildrenList) {
				if (act instanceof OnMainPageChangedListener) {
					((OnMainPageChangedListener) act).onPageChanged(position);
				}
			}
		}
	}

	/**
	 * 标签图示、文字颜色及滑线变化
	 */
	private void changeTagsState(int i) {
		int color = getResources().getColor(R.color.font_tab);
		int focusedColor = getResources().getColor(R.color.font_tab_focused);
		mTagVgView.setIcon(i == 0 ? R.drawable.ic_vg_focused : R.drawable.ic_vg);
		mTagVgView.setTextColor(i == 0 ? focusedColor : color);
		mTagFrdView.setIcon(i == 1 ? R.drawable.ic_friends_focused : R.drawable.ic_friends);
		mTagFrdView.setTextColor(i == 1 ? focusedColor : color);
		mTagNotifyView.setIcon(i == 2 ? R.drawable.ic_messages_focused : R.drawable.ic_messages);
		mTagNotifyView.setTextColor(i == 2 ? focusedColor : color);
		mTagSettingsView.setIcon(i == 3 ? R.drawable.ic_settings_focused : R.drawable.ic_settings);
		mTagSettingsView.setTextColor(i == 3 ? focusedColor : color);

		slideLine(mSlideLineImageView, mSlideLineLength, mCurrentPosition, i);
		// Updated only after the animation is built, because it starts from the old page.
		mCurrentPosition = i;
	}

	/**
	 * Moves the slide line of a tab row from one slot to another; length is one slot's width.
	 * FriendsMainActivityGroup moves its own the same way.
	 */
	static void slideLine(ImageView line, int length, int from, int to) {
		int top = line.getTop();
		TranslateAnimation anim = new TranslateAnimation(from * length, to * length, top, top);
		anim.setFillAfter(true);
		anim.setDuration(300);
		line.startAnimation(anim);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_tags_vg:
			mViewPager.setCurrentItem(0, true);
			break;
		case R.id.main_tags_frd:
			mViewPager.setCurrentItem(1, true);
			break;
		case R.id.main_tags_notify:
			mViewPager.setCurrentItem(2, true);
			break;
		case R.id.main_tags_settings:
			mViewPager.setCurrentItem(3, true);
			break;
		default:
			break;
		}
	}

	/**
	 * The unread count of notifications on the notifications tab; nothing is shown at 0.
	 */
	private void updateUnreadNotificationsCount() {
		int count = NotificationDbHelper.getInstance(RcApplication.getContext())
				.queryUnreadNotificationsCount();
		if (count > 0) {
			mTagNotifyView.setNum(String.valueOf(count));
		} else {
			mTagNotifyView.setNumGone();
		}
	}

	private void updateNetworkTips() {
		mNetworkTipsView.setVisibility(NetUtil.isNetworkAvailable() ? View.GONE : View.VISIBLE);
	}

	/**
	 * 新版本第一次进入时显示引导页。AppGuideActivity records the version it was shown for.
	 */
	private void showAppGuideOrNot() {
		int guidedVersionCode = SharedPreferencesUtil.getInstance().getInt("sp_key_version_code", 0);
		if (guidedVersionCode < RcApplication.getContext().getVersionCode()) {
			Intent intent = new Intent(this, AppGuideActivity.class);
			startActivityInRC(intent);
		}
	}

	/**
	 * Called with true before a logout, a kick-off or a quit closes this screen.
	 */
	public void setNormalClose(boolean normalClose) {
		mNormalClose = normalClose;
	}

	/**
	 * While logging out or quitting: the screen takes no more touches and shows a progress bar.
	 */
	public void showFinishingViews() {
		mFinishing = true;
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mFinishing) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves the app to the background instead of finishing the main screen.
			moveRcToBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only one page is resumed with the group (the last started): as in a tab host, that is
		// the page shown, so its onResume runs; every page hears the current page again.
		getLocalActivityManager().startActivity(new String[] {TAG_VGS, TAG_FRIENDS, TAG_NOTIFICATIONS,
				TAG_SETTINGS}[mCurrentPosition], mChildrenList.get(mCurrentPosition).getIntent());
		notifyPageChanged(mCurrentPosition);
		updateUnreadNotificationsCount();
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "normal close=" + mNormalClose);
		if (getIMMgr() != null) {
			getIMMgr().removeNotificationEvent(this);
		}
		ProtoEvent.getInstance().revoke(this);
		if (mNetworkStateReceiver != null) {
			unregisterReceiver(mNetworkStateReceiver);
			mNetworkStateReceiver = null;
		}
		// Clearing the weak reference turns any queued handler messages into no-ops.
		if (mHandler != null && mHandler.mActivity != null) {
			mHandler.mActivity.clear();
		}

		mPagerViews.clear();
		mViewPager.removeAllViews();
		if (mChildrenList != null) {
			mChildrenList.clear();
		}
		super.onDestroy();
	}

	private void registerNetworkStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(NetUtil.ACTION_NETWORK_STATE);
		mNetworkStateReceiver = new NetworkStateReceiver();
		registerReceiver(mNetworkStateReceiver, filter);
	}

	private class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && NetUtil.ACTION_NETWORK_STATE.equals(intent.getAction())) {
				updateNetworkTips();
			}
		}
	}

	/*************************************************************************************************
	 * Implements INotificationEvent
	 ************************************************************************************************/

	@Override
	public void onNotificationStatus(int status, Object obj) {
		if (status == INotificationEvent.NOTIFICATION_ARRIVED) {
			mHandler.sendEmptyMessage(MyHandler.WHAT_UPDATE_NOTIFICATIONS_COUNT);
		}
	}

	/*************************************************************************************************
	 * Implements ILinkEvent
	 ************************************************************************************************/

	@Override
	public void onLinkStatus(int status, Object obj) {
		// 被踢下线
		if (status == ILinkEvent.KICKOFF) {
			mHandler.sendEmptyMessage(MyHandler.WHAT_KICKED);
		}
	}

	private static class MyHandler extends Handler {

		private static final int WHAT_UPDATE_NOTIFICATIONS_COUNT = 1;
		private static final int WHAT_KICKED = 2;
		WeakReference<MainActivityGroup> mActivity;

		MyHandler(MainActivityGroup activity) {
			mActivity = new WeakReference<MainActivityGroup>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored unless the app is running (phase 4) and the screen is alive.
			if (RcApplication.getContext().getRcPhase() != 4) {
				return;
			}
			MainActivityGroup act = mActivity.get();
			if (act == null) {
				return;
			}
			switch (msg.what) {
			case WHAT_UPDATE_NOTIFICATIONS_COUNT:
				act.updateUnreadNotificationsCount();
				break;
			case WHAT_KICKED:
				// The session is closed here as at a logout; the KICKED broadcast then closes
				// every screen and this one opens the login screen with the kick-off prompt.
				LoginLogoutUtil.logoutApp();
				act.sendBroadcast(new Intent(RcApplication.KICKED_ACTION), RcApplication.BROADCAST_PERMISSION);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The pages are the cached decor views; instantiateItem and destroyItem only add and remove
	 * them, so each child keeps its state while off screen. FriendsMainActivityGroup uses it too.
	 */
	static class ViewsPagerAdapter extends PagerAdapter {

		private ArrayList<View> mPagerViews;

		ViewsPagerAdapter(ArrayList<View> pagerViews) {
			mPagerViews = pagerViews;
		}

		@Override
		public int getCount() {
			return mPagerViews == null ? 0 : mPagerViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mPagerViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mPagerViews.get(position));
			return mPagerViews.get(position);
		}
	}
}
