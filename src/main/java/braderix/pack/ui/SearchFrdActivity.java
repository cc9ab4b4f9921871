/*
 * Lets the user search their friends by keyword. Each edit of the keyword loads the full friend
 * list from getIMMgr() into mSearchSourceList if that list is empty, filters it by remark,
 * nickname or short account into mSearchResultList, and SearchFriendsAdapter draws that list in
 * the ListView, which stays hidden while the keyword is empty. Tapping a row opens a chat.
 * Long-pressing a row offers chat, profile or delete: chat and profile finish this activity at
 * once, while delete finishes it only after the user confirms. The cancel button clears the search
 * and closes the screen with a slide animation.
 */
package braderix.pack.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import braderix.pack.R;
import braderix.pack.model.Roster;
import braderix.proto.IVgEvent;
import braderix.utils.AccountUtil;
import braderix.utils.AsyncImageLoader;
import braderix.utils.CacheUtil;
import braderix.utils.FriendUtil;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.views.RcConfirmDialog;
import braderix.views.RcListDialog;

/**
 * @description 查找好友
 */
public class SearchFrdActivity extends BasicActivity implements View.OnClickListener, IVgEvent {
	
	private final String TAG = "SearchFrdActivity";
	private Button mSearchCancelButton = null;
	private ListView mSearchListView = null;
	private SearchFriendsAdapter mSearchAdapter = null;
	private EditText mSearchKeywordEditText = null;
	/**
	 * Rows the adapter reads directly. It is always refilled in place with clear() and addAll(),
	 * so the adapter keeps the same list object and only needs notifyDataSetChanged().
	 */
	private ArrayList<Roster> mSearchResultList = null;
	/**
	 * Copy of the friend list that each keystroke filters. It is loaded only when empty and is
	 * cleared when the keyword becomes empty or on cancel, so the next search reads the friends
	 * again.
	 */
	private ArrayList<Roster> mSearchSourceList = null;
	private MyHandler mHandler = null; 
	private AsyncImageLoader mAsyncImageLoader;
	private RcListDialog mListDialog;
	private RcConfirmDialog mConfirmDialog;
	
	/**
	 * Both lists are created here, before onCreate, so the text watcher and the adapter never see
	 * them as null.
	 */
	public SearchFrdActivity() {
		mSearchResultList = new ArrayList<Roster>();
		mSearchSourceList = new ArrayList<Roster>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_frd_main);
		mHandler = new MyHandler(SearchFrdActivity.this);
		mAsyncImageLoader = new AsyncImageLoader();
		initViews();
	}


	@Override
	protected void onPause() {
		super.onPause();
		hideInputMethod(mSearchKeywordEditText);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this clear, a message handled later finds no activity behind the weak reference
		// and returns early.
		if (mHandler != null && mHandler.mActivity != null)
			mHandler.mActivity.clear();
	}

	private void initViews() {
		mSearchCancelButton = (Button) this.findViewById(R.id.search_frd_cancel);
		mSearchListView = (ListView) this.findViewById(R.id.search_frd_list);
		mSearchKeywordEditText = (EditText) this.findViewById(R.id.search_frd_keyword);
		initSearch();
		mSearchCancelButton.setOnClickListener(this);
		showInputMethodDelay(mSearchKeywordEditText);
	}

	
	
	
	private void initSearch() {
		// 监听好友列表的滚动事件，隐藏软键盘
		mSearchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only touch-dragging or flinging hides the keyboard; returning to idle leaves it
				// as it is.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					hideInputMethod(mSearchKeywordEditText);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		
		});

		mSearchKeywordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// For a non-empty keyword the results are filtered again from scratch; an empty
				// keyword takes the else branch below.
				if (s != null) {
					if (s.length() > 0) {
						String keyword = mSearchKeywordEditText.getText().toString();
						if (getIMMgr() != null) {
							// The source is loaded once per search. For example, typing "a" then
							// "ab" loads the friends on "a" and filters the same copy on "ab".
							if (mSearchSourceList.isEmpty())
								mSearchSourceList.addAll(getIMMgr().allFrdstoList());
							ArrayList<Roster> list = filterFriendsList(mSearchSourceList, keyword);
							mSearchResultList.clear();
							mSearchResultList.addAll(list);
						}
						else {
							mSearchResultList.clear();
						}
						// The adapter is created and attached on the first non-empty keyword;
						// after that a refresh is enough.
						if (mSearchAdapter == null) {
							mSearchAdapter = new SearchFriendsAdapter();
							mSearchListView.setAdapter(mSearchAdapter);
						}
						else {
							mSearchAdapter.notifyDataSetChanged();
						}
						mSearchListView.setVisibility(View.VISIBLE);
					}
					else {
						// Clearing the keyword hides the list, refills the results with every
						// friend and empties the source, so the next keystroke loads the friends
						// again.
						mSearchListView.setVisibility(View.GONE);
						mSearchResultList.clear();
						mSearchSourceList.clear();
						if (getIMMgr() != null)
							mSearchResultList.addAll(getIMMgr().allFrdstoList());
					}
				}
			}
		});
	}
	
	/**
	 * 
	 * @param sourceList 好友列表
	 * @param keyword 搜索关键字
	 * @return 过滤后的列表
	 */
	private ArrayList<Roster> filterFriendsList(ArrayList<Roster> sourceList, String keyword) {
		// An empty keyword returns the source list itself, not a copy; afterTextChanged only calls
		// this with non-empty text.
		if (TextUtils.isEmpty(keyword))
			return sourceList;
		ArrayList<Roster> resultList = new ArrayList<Roster>();
		for (Roster entity : sourceList) {
			if (entity == null)
				continue;
			// Rosters of type 1 or 4 never match. Type 1 is also the type that
			// forwardChattingActivity refuses with the blacklist toast.
			if (entity.getType() == 1 || entity.getType() == 4)
				continue;
			// The match is a case-insensitive substring test in the default locale, tried in the
			// order remark, nick, short account. The first hit adds the entry, and the contains
			// check keeps duplicates in the source out of the result. For example, the keyword
			// "Li" matches nick "alice".
			String remark = entity.getRemark(); // 备注
			String nick = entity.getNick(); // 昵称
			String account = AccountUtil.getShortAccount(entity.getAccount()); // 帐号
			/*
			 * 包含以下三种任一项均显示
			 * 备注
			 * 昵称
			 * 帐号
			 */
			if (remark != null && !"".equals(remark) && remark.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault())) && !resultList.contains(entity))
				resultList.add(entity);
			else if (nick != null && !"".equals(nick) && nick.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault())) && !resultList.contains(entity))
				resultList.add(entity);
			else if (account != null && !"".equals(account) && account.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault())) && !resultList.contains(entity))
				resultList.add(entity);
		}
		return resultList;
	}
	
	/**
	 * 好友列表长按
	 * @param roster
	 */
	private void showLongClickFrdDialog(final Roster roster) {
		// A null roster shows no dialog.
		if (roster != null) {
			ArrayList<String> values = new ArrayList<String>();
			// The order of these three entries must match cases 0, 1 and 2 in clickListDialog.
			values.add(getResources().getString(R.string.im_fr_send_message));
			values.add(getResources().getString(R.string.im_fr_check_profile));
			values.add(getResources().getString(R.string.delete));
			mListDialog = new RcListDialog(SearchFrdActivity.this);
			mListDialog.setTitle(roster.getDisplayName());
			mListDialog.setValues(values);
			mListDialog.setOnRcPositiveListenerListener(null, new RcListDialog.OnRcDialogPositiveListener() {
				
				@Override
				public void onRcDialogPositive(int which) {
					clickListDialog(roster, which);
				}
			});
			mListDialog.show();
		}
	}
	
	private void clickListDialog(final Roster roster, int position) {
		switch (position) {
			case 0 : {// 发送消息
				forwardChattingActivity(roster);
				finish();
				break;
			}
			case 1 : {// 查看资料
				Intent intent = new Intent(SearchFrdActivity.this, ProfileActivity.class);
				intent.putExtra("roster", roster);
				startActivityInRC(intent);
				finish();
				break;
			}
			case 2 : {// 删除
				// The confirm dialog is built on oldestParentActivity(); if that returns null,
				// delete does nothing.
				Activity activity = oldestParentActivity();
				if (activity != null) {
					mConfirmDialog = new RcConfirmDialog(activity);
					mConfirmDialog.setOnRcPositiveListenerListener(null, new RcConfirmDialog.OnRcDialogPositiveListener() {

						@Override
						public void onRcDialogPositive() {
							// Removal is keyed by the roster's uid, and this screen closes right
							// after the request.
							getIMMgr().removeRelationship(roster.getUid());
							finish();
						}
					});
					String confirmDelText = String.format(getResources().getString(R.string.cfm_remove), roster.getDisplayName());
					mConfirmDialog.setText(confirmDelText);
					mConfirmDialog.show();
				}
				break;
			}
		}
	}

	/**
	 * 打开与好友的聊天界面
	 * @param roster 聊天好友
	 */
	private void forwardChattingActivity(Roster roster) {
		// Type 1 rosters get a toast and no chat. Any other roster is stored as the app-wide
		// chatting roster and id before ChattingActivity3 starts.
		if (roster.getType() == 1) {
			showToast(R.string.im_fr_cannot_chat_blacklist);
		}
		else {
			Intent chattingIntent = new Intent(oldestParentActivity(), ChattingActivity3.class);
			RcApplication.getContext().setChattingRoster(roster);
			if (roster != null)
				RcApplication.getContext().setChattingId(roster.getUid());
			startActivityInRC(chattingIntent);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.search_frd_cancel : {
			// Setting empty text fires afterTextChanged's empty branch, which refills the results;
			// the two clears below then empty both lists before the screen closes.
			mSearchKeywordEditText.setText("");
			mSearchResultList.clear();
			mSearchSourceList.clear();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.finish();
			overridePendingTransition(R.anim.act_top2bottom_enter, R.anim.act_bottom_exit);
			break;
		}
		}
	}

	class SearchFriendsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null result list counts as zero rows.
			return mSearchResultList == null ? 0 : mSearchResultList.size();
		}

		@Override
		public Roster getItem(int position) {
			return mSearchResultList == null ? null : mSearchResultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New row views are inflated once and their child views cached in a ViewHolder tag;
			// recycled views reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LinearLayout.inflate(SearchFrdActivity.this
						.getApplicationContext(), R.layout.friends_item,
						 null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.friends_item_icon);
				holder.name = (TextView) convertView
						.findViewById(R.id.friends_item_name);
				holder.sign = (TextView) convertView
						.findViewById(R.id.friends_item_signature);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			final Roster friend = getItem(position);
			
			// The icon is tagged with the friend's photo URL, which ties the view to this friend
			// while rows are recycled.
			holder.icon.setTag(FriendUtil.getPhotoUrl(friend.getUid()));
			// A cached portrait is turned black and white when the friend's status is -1 or the IM
			// connection is down. Without a cached image, a default portrait is used, chosen by
			// status alone.
			Drawable cacheDrawable = mAsyncImageLoader.loadDrawable(true, 1, friend.getUid(), null, null, null);
			if (cacheDrawable != null) {
				if (friend.getStatus() == -1 || !getIMMgr().isConnected())
					cacheDrawable = ImageUtil.toBlackAndWhite(cacheDrawable);
				setPortraitImageView(holder.icon, cacheDrawable, false);
			}
			else {
				cacheDrawable = friend.getStatus() == -1 ? CacheUtil.getDefaultPortraitOfflineDrawable() : CacheUtil.getDefaultPortraitDrawable();
				setPortraitImageView(holder.icon, cacheDrawable, false);
			}
			if (friend != null) {
				if (friend.getNick() != null)
					holder.name.setText(friend.getNick());
				else
					holder.name.setText(friend.getAccount());
				String signature;
				final int curVgId = friend.getCurVgId();
				boolean hasVid = false;
				// A non-zero curVgId shows its name, or the number itself when the name is empty,
				// in black with a location icon, and a tap joins it. Otherwise the friend's
				// signature is shown in gray and is not clickable.
				if (curVgId != 0) {
					String curVgName = friend.getCurVgName();
					if (!TextUtils.isEmpty(curVgName))
						signature = curVgName;
					else
						signature = String.valueOf(curVgId);
					hasVid = true;
				}
				else {
					signature = friend.getSign();
					hasVid = false;
				}
				// The display name replaces the nick or account text set just above.
				holder.name.setText(friend.getDisplayName());
				int sign_color;
				Drawable dra = null;
				if(hasVid) {
					dra = SearchFrdActivity.this.getResources().getDrawable(R.drawable.ic_location);
					// setCompoundDrawables draws using the drawable's own bounds, so without
					// setBounds the icon would have zero size.
					dra.setBounds(0, 0, dra.getIntrinsicWidth(), dra.getIntrinsicHeight());
					sign_color = getResources().getColor(R.color.black);
					holder.sign.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LogUtil.i(TAG, "\ufffd\u0282\ufffd\ufffdM\ufffd\ufffd\ufffdZ\ufffd\ufffd\u023a" + curVgId);
							// Joins through the JNI protocol with the id as a string and passes
							// the result code to handleJoinBack.
							int result = getProtoInterface().joinSession_jni(SearchFrdActivity.this, String.valueOf(curVgId), null);
							handleJoinBack(String.valueOf(curVgId), result, 0);
						}
					});
				}
				else {
					sign_color= getResources().getColor(R.color.font_gray);
					// The listener is removed because a recycled row may still carry one from a
					// row that had a curVgId.
					holder.sign.setOnClickListener(null);
				}
				holder.sign.setCompoundDrawables(dra, null, null, null);
				holder.sign.setText(signature);
				holder.sign.setTextColor(sign_color);
			}
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The friend is looked up again before chatting, because the filtered list is
					// a snapshot and the friend may have been removed since.
					Roster entity = getIMMgr().findFrd(friend.getUid());
					if (entity == null)
						showToast(R.string.im_fr_notexists);
					else {
						forwardChattingActivity(friend);
						finish();
					}
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showLongClickFrdDialog(friend);
					return true;
				}
			});
			return convertView;
		}
		
		class ViewHolder {
			ImageView icon;
			TextView name;
			TextView sign;
		}
	}
	

	private static class MyHandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep a finished activity in memory.
		 */
		WeakReference<SearchFrdActivity> mActivity;
	
		MyHandler(SearchFrdActivity activity) {
			mActivity = new WeakReference<SearchFrdActivity>(activity);
		}
	
		public void handleMessage(Message msg) {
			// The activity is looked up only when the app phase equals 4; if it is gone, the
			// handler logs and returns.
			int phase = RcApplication.getContext().getRcPhase();
			if (phase == 4){
				SearchFrdActivity act = mActivity.get();
				if (act == null) {
					LogUtil.d("SearchFrdActivity", "SearchFrdActivity\ufffd\u0471\ufffd\ufffd\ufffd\ufffd\ufffd");
					return;
				}
				int what = msg.what;
			}
		}
	}
	
	

	@Override
	public void onVgStatus(final int type, final Object object) {
		// All status events go to the shared handler in BasicActivity, tagged with this screen's
		// TAG.
		onVgStatusBasic(type, object, 0, TAG, true);
	}

	
}
