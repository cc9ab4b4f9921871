package braderix.pack.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import braderix.pack.R;

/**
 * Page 1 of the main screen. Hosts two child activities as ViewPager pages under a tab row with a
 * slide line: 0 the friends list, 1 the recent chats. Relays its own page changes, and whether the
 * friends page of the main screen is shown, to the children.
 */
public class FriendsMainActivityGroup extends BasicActivityGroup implements View.OnClickListener,
		MainActivityGroup.OnMainPageChangedListener {

	public static final String TAG_FRIENDS = "tag_friends";
	public static final String TAG_RECENT = "tag_recent";

	/**
	 * Implemented by the children that want to know whether they are on screen. page is the page
	 * shown in this group when the state changed.
	 */
	public interface OnFriendsStateChangedListener {
		public static final int STATE_SHOW = 1;
		public static final int STATE_HIDE = 2;

		public void onStateChanged(int newState, int page);
	}

	/**
	 * Implemented by the children to hear every page selection of this group.
	 */
	public interface OnFriendsPageChangedListener {
		public void onPageChanged(int pageIndex);
	}

	private ArrayList<View> mPagerViews;
	private ArrayList<Activity> mChildrenList = null;
	private ViewPager mViewPager;
	private ImageView mTagFriendsImageView;
	private ImageView mTagRecentImageView;
	private ImageView mSlideLineImageView;
	private int mSlideLineLength = 0;
	private int mCurrentPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_main);
		// Half of the screen width, one slot per tab.
		mSlideLineLength = RcApplication.getContext().getScreenWidth() / 2;
		initViews();
	}

	private void initViews() {
		mTagFriendsImageView = (ImageView) findViewById(R.id.friends_main_tags_friends);
		mTagRecentImageView = (ImageView) findViewById(R.id.friends_main_tags_recent);
		mSlideLineImageView = (ImageView) findViewById(R.id.friends_main_tab_line_friend);
		mTagFriendsImageView.setOnClickListener(this);
		mTagRecentImageView.setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.friends_main_content);
		mPagerViews = new ArrayList<View>();

		View view01 = getLocalActivityManager().startActivity(TAG_FRIENDS,
				new Intent(this, FriendsActivity.class)).getDecorView();
		View view02 = getLocalActivityManager().startActivity(TAG_RECENT,
				new Intent(this, RecentActivity.class)).getDecorView();
		mPagerViews.add(view01);
		mPagerViews.add(view02);

		if (mChildrenList == null) {
			mChildrenList = new ArrayList<Activity>();
		} else {
			mChildrenList.clear();
		}
		// The order matches the pages: 0 friends, 1 recent.
		mChildrenList.add(getLocalActivityManager().getActivity(TAG_FRIENDS));
		mChildrenList.add(getLocalActivityManager().getActivity(TAG_RECENT));

		mViewPager.setAdapter(new MainActivityGroup.ViewsPagerAdapter(mPagerViews));
		mViewPager.clearAnimation();
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				changeIconState(position);

				// Every child that implements the listener is told, not only the visible one.
				if (mChildrenList != null && !mChildrenList.isEmpty()) {
					for (Activity act : mChildrenList) {
						if (act instanceof OnFriendsPageChangedListener) {
							((OnFriendsPageChangedListener) act).onPageChanged(position);
						}
					}
				}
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
	 * The current page is sent with the state, so each child can tell whether it is the one on
	 * screen.
	 */
	private void notifyActivityState(int state) {
		if (mChildrenList != null && !mChildrenList.isEmpty()) {
			for (Activity act : mChildrenList) {
				if (act instanceof OnFriendsStateChangedListener) {
					((OnFriendsStateChangedListener) act).onStateChanged(state, mCurrentPosition);
				}
			}
		}
	}

	/**
	 * 主画面翻页时：好友页（1）显示则通知子页面显示，否则隐藏
	 */
	@Override
	public void onPageChanged(int page) {
		if (page == 1) {
			notifyActivityState(OnFriendsStateChangedListener.STATE_SHOW);
		} else {
			notifyActivityState(OnFriendsStateChangedListener.STATE_HIDE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The main screen tells the current page again when it comes back; onPageChanged then
		// sends SHOW.
		notifyActivityState(OnFriendsStateChangedListener.STATE_HIDE);
	}

	@Override
	protected void onDestroy() {
		mPagerViews.clear();
		mViewPager.removeAllViews();
		if (mChildrenList != null) {
			mChildrenList.clear();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves the app to the background, as on the other pages of the main screen.
			moveRcToBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 圖示, 滑動變化
	 */
	private void changeIconState(int i) {
		if (i == 0) {
			mTagFriendsImageView.setImageResource(R.drawable.ic_tab_friend_focused);
			mTagRecentImageView.setImageResource(R.drawable.ic_tab_recent);
		} else if (i == 1) {
			mTagFriendsImageView.setImageResource(R.drawable.ic_tab_friend);
			mTagRecentImageView.setImageResource(R.drawable.ic_tab_recent_focused);
		}

		MainActivityGroup.slideLine(mSlideLineImageView, mSlideLineLength, mCurrentPosition, i);
		// Updated only after the animation is built, because it starts from the old page.
		mCurrentPosition = i;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friends_main_tags_friends:
			mViewPager.setCurrentItem(0, true);
			break;
		case R.id.friends_main_tags_recent:
			mViewPager.setCurrentItem(1, true);
			break;
		default:
			break;
		}
	}
}
