/*
 * Lets the user pick friends from a grouped, searchable list and returns the chosen uids to the
 * caller. onCreate reads filter flags from the Intent and copies the IM manager's map of group id
 * to friend list into mAllFrds with those flags applied. It mirrors that map into mFilterFrds,
 * then builds mGroups from GroupMgr. FrdAdapter shows mGroups as headers, each with the friends
 * mFilterFrds holds under that group's id, and typing a keyword rebuilds mFilterFrds and refreshes
 * the adapter. Checkbox clicks toggle uids in mCheckedList and thumbnails in the selected strip,
 * and the right title button sends that list back as the result.
 */
package braderix.pack.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import braderix.im.GroupMgr;
import braderix.pack.R;
import braderix.pack.model.Roster;
import braderix.pack.model.RosterGroup;
import braderix.utils.AccountUtil;
import braderix.utils.AsyncImageLoader;
import braderix.utils.CacheUtil;
import braderix.utils.FriendUtil;
import braderix.utils.IImageCallback;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.UnitUtil;

public class FrdSelectorActivity extends BasicActivity {

	private final String TAG = "FrdSelectorActivity";
	
	private View mTitleBarView;
	private EditText mKeywordEditText;

	private HorizontalScrollView mSelectedContainerScrollView;
	private LinearLayout mSelectedContainer;
	private ExpandableListView mListView;
	
	/**
	 * Maps group id to that group's friends after the offline, stranger and blacklist flags are
	 * applied; every search starts from this map.
	 */
	private ConcurrentHashMap<Integer, Vector<Roster>> mAllFrds = new ConcurrentHashMap<Integer, Vector<Roster>>();
	/**
	 * What the list actually shows: a copy of mAllFrds, or after a search only the matching
	 * friends, keyed by the same group ids.
	 */
	private ConcurrentHashMap<Integer, Vector<Roster>> mFilterFrds = new ConcurrentHashMap<Integer, Vector<Roster>>();
	/**
	 * Group headers in display order; a group missing here is never shown, even if mFilterFrds has
	 * friends under its id.
	 */
	private ArrayList<RosterGroup> mGroups = new ArrayList<RosterGroup>();
	private FrdAdapter mAdapter;
	private AsyncImageLoader mAsyncImageLoader;
	/**
	 * Selected uids in click order, returned to the caller in that order.
	 */
	private ArrayList<Integer> mCheckedList = new ArrayList<Integer>();
	
	/**
	 * Filter flags; getIntentData overwrites them, and each defaults to true when its extra is
	 * absent.
	 */
	private boolean mShowOffline = false;
	private boolean mShowStrangers = false;
	private boolean mShowBlacklist = false;
	private boolean mShowEmptyGroups = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flags must be read first, because copyAllFrds and copyGroups filter by them.
		getIntentData();
		
		mAsyncImageLoader = new AsyncImageLoader();
		// mAllFrds has to be filled before copyGroups, which checks it to drop empty groups.
		copyAllFrds(getIMMgr().getAllFrds(), mAllFrds);
		copyAllFrds(mAllFrds, mFilterFrds);
		copyGroups();
		
		setContentView(R.layout.frd_selector);
		initTitle(R.string.back, R.string.im_select_frd, R.string.ok);
		// initViews needs the inflated layout, and updateList needs the mListView that initViews
		// finds.
		initViews();
		
		updateList();
	}
	
	/**
	 * 取得Intent传来的数据
	 */
	private void getIntentData() {
		Intent intent = getIntent();
		mShowOffline = intent.getBooleanExtra("show_offline", true);
		mShowStrangers = intent.getBooleanExtra("show_strangers", true);
		mShowBlacklist = intent.getBooleanExtra("show_blacklist", true);
		mShowEmptyGroups = intent.getBooleanExtra("show_emptygroups", true);
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews(){
		mTitleBarView = findViewById(R.id.frd_selector_title_bar);
		mKeywordEditText = (EditText)findViewById(R.id.frd_selector_keyword);
		mSelectedContainerScrollView = (HorizontalScrollView)findViewById(R.id.frd_selector_selected_scrollview);
		mSelectedContainer = (LinearLayout)findViewById(R.id.frd_selector_selected);
		mListView = (ExpandableListView)findViewById(R.id.frd_selector_list);
		
		initSearch();
	}
	
	/**
	 * 初始化搜索控件
	 */
	private void initSearch(){
		// Any drag or fling of the list hides the soft keyboard opened for the keyword box.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					hideInputMethod(mKeywordEditText);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		mKeywordEditText.addTextChangedListener(new TextWatcher(){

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
				// A non-empty keyword rebuilds mFilterFrds from mAllFrds, and an empty box
				// restores the full copy. mGroups is not rebuilt, so groups with no match stay as
				// headers with no children.
				if(s != null){
					if(s.length() > 0){
						String keyword = mKeywordEditText.getText().toString();
						filterFrds(keyword);
					} else {
						mFilterFrds.clear();
						copyAllFrds(mAllFrds, mFilterFrds);
					}
					// Creates and attaches the adapter if none is set yet; otherwise it only
					// refreshes the list.
					if(FrdSelectorActivity.this.mAdapter == null) {
						FrdSelectorActivity.this.mAdapter = new FrdAdapter();
						mListView.setAdapter(FrdSelectorActivity.this.mAdapter);
					} else {
						FrdSelectorActivity.this.mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	/**
	 * 搜索联系人
	 * @param keyword
	 */
	private void filterFrds(String keyword) {
		// Matching is a case-insensitive substring test in the default locale, tried on remark,
		// then nick, then short account. The first field that matches adds the friend. Example:
		// keyword "Li" matches nick "alice" because both are lower-cased to "li" and "alice".
		if (TextUtils.isEmpty(keyword)) {
			copyAllFrds(mAllFrds, mFilterFrds);
		} else {
			mFilterFrds.clear();
			// Searches mAllFrds, so friends already hidden by the flags never appear in results. A
			// friend listed in several groups is reached once per group, and addFrd skips the
			// repeats.
			Collection<Vector<Roster>> coll = mAllFrds.values();
			if(coll != null) {
				Iterator<Vector<Roster>> it = coll.iterator();
				if(it != null) {
					while(it.hasNext()) {
						Vector<Roster> list = it.next();
						if(list != null && !list.isEmpty()) {
							Iterator<Roster> ite = list.iterator();
							while(ite.hasNext()) {
								Roster entity = ite.next();
								
								String remark = entity.getRemark();
								String nick = entity.getNick();
								String account = AccountUtil.getShortAccount(entity.getAccount());
								if(remark != null && !"".equals(remark) 
										&& remark.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()))) {
									addFrd(entity);
								} else if(nick != null && !"".equals(nick) 
										&& nick.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()))) {
									addFrd(entity);
								} else if(account != null && !"".equals(account) 
										&& account.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()))) {
									addFrd(entity);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 把联系人加入其所在分组的搜索结果
	 * @param frd
	 */
	private void addFrd(Roster frd) {
		// Files the friend under every group it belongs to, resolving each name to an id through
		// GroupMgr. With no group-name list, or with a null name, the friend goes under group id
		// 1.
		if(frd != null) {
			List<String> list = frd.getGroupNames();
			if(list == null) {
				Vector<Roster> array = mFilterFrds.get(1);
				if(array == null) {
					array = new Vector<Roster>();
					mFilterFrds.put(1, array);
				}
				// The contains check keeps a friend from appearing twice in one group when
				// filterFrds reaches it from several source lists.
				if(!array.contains(frd)) array.add(frd);
			} else {
				for(String string : list) {
					int groupId;
					if(string == null) {
						groupId = 1;
					} else {
						groupId = GroupMgr.getInstance().getGroupId(string);
					}
					Vector<Roster> array = mFilterFrds.get(groupId);
					if(array == null) {
						array = new Vector<Roster>();
						array.add(frd);
						mFilterFrds.put(groupId, array);
					} else if(!array.contains(frd)) {
						array.add(frd);
					}
				}
			}
		}
	}
	
	@Override
	protected void clickTitleRight() {
		super.clickTitleRight();
		
		// The result under "frds" is the uid list in selection order, or an empty list when
		// nothing was picked.
		if(mCheckedList == null) mCheckedList = new ArrayList<Integer>();		
		Intent data = new Intent();
		data.putIntegerArrayListExtra("frds", mCheckedList);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * 刷新列表
	 */
	private void updateList() {
		if(mAdapter == null) {
			mAdapter = new FrdAdapter();
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 获取最新的所有好友的分组列表
	 */
	private void copyGroups(){		
		if(mGroups == null) mGroups = new ArrayList<RosterGroup>();
		// When GroupMgr has no group list, mGroups keeps whatever it held; an empty list clears
		// it.
		if(GroupMgr.getInstance().getGroups() == null) {
			LogUtil.d(TAG, "GroupMgr.groups\ufffd\ufffdnull");
		} else if(GroupMgr.getInstance().getGroups().isEmpty()) {
			LogUtil.d(TAG, "GroupMgr.groups\ufffd\ufffd\ufffd");
			mGroups.clear();
		} else {
			LogUtil.d(TAG, "\ufffd_\u02bc\ufffd}\ufffduGroupMgr.groups\ufffd\ufffdFrdSelectorActivity.mGroups");
			mGroups.clear();
			Iterator<RosterGroup> it = GroupMgr.getInstance().getGroups().iterator();
			while(it.hasNext()){
				RosterGroup rg = it.next();
				int gid = rg.getId();
				// && binds tighter than ||, so each test pairs one flag with its condition. Group
				// 1000 is dropped unless strangers are shown, 1001 unless the blacklist is shown,
				// and groups with no friends in mAllFrds unless empty groups are shown.
				if(!mShowStrangers && gid == 1000
						|| !mShowBlacklist && gid == 1001
						|| !mShowEmptyGroups && (mAllFrds.get(gid) == null || mAllFrds.get(gid).isEmpty())) {
					continue;
				}
					
				mGroups.add(rg);
			}
			LogUtil.d(TAG, "\ufffdY\ufffd\ufffd\ufffd}\ufffduGroupMgr.groups\ufffd\ufffdFriendsActivity.mGroups");
		}
	}
	
	/**
	 * 获取最新的好友信息
	 */
	private void copyAllFrds(ConcurrentHashMap<Integer, Vector<Roster>> src,
			ConcurrentHashMap<Integer, Vector<Roster>> dest){
		if( dest == null ) dest = new ConcurrentHashMap<Integer, Vector<Roster>>();
		// A null source leaves dest untouched, while an empty one clears it.
		if(src == null) {
			LogUtil.d(TAG, "copyAll Frds src\ufffd\ufffdnull");
		} else if(src.isEmpty()) {
			LogUtil.d(TAG, "copyAll Frds src\ufffd\ufffd\ufffd");
			dest.clear();
		} else {
			dest.clear();
			Set<Integer> set = src.keySet();
			Iterator<Integer> it = set.iterator();
			while(it.hasNext()){
				int intt = it.next();
				Vector<Roster> list = src.get(intt);
				// Each group gets a new Vector, so later clearing or adding in dest does not
				// change the source lists; the Roster objects themselves are shared.
				Vector<Roster> newlist = new Vector<Roster>();
				Iterator<Roster> itt = list.iterator();
				while(itt.hasNext()){
					Roster ent = itt.next();
					// Skips a friend with status -1, which getGroupView counts as not online,
					// unless offline friends are shown. It also skips any friend whose group ids
					// include 1000 or 1001 when the matching flag is off. Example: with
					// show_offline false, a status -1 friend is left out of every group.
					if(!mShowOffline && ent.getStatus() == -1
							|| !mShowStrangers && ent.getGroupIds() != null && ent.getGroupIds().contains(1000)
							|| !mShowBlacklist && ent.getGroupIds() != null && ent.getGroupIds().contains(1001)) {
						continue;
					}
					newlist.add(ent);
				}
				dest.put(intt, newlist);
			}
		}
	}
	
	
	
	/**
	 * 点击一项后进行选择
	 * @param frd
	 */
	private void select(Roster frd){
		if(frd != null){
			// Boxed to Integer, so remove below calls remove(Object) and deletes the uid by value
			// rather than the element at that index.
			Integer inte = frd.getUid();
			if(mCheckedList == null) mCheckedList = new ArrayList<Integer>();
			// Toggles, so a second click on the same friend undoes the first. The strip is shown
			// on the first selection and hidden when the last one is removed.
			if(mCheckedList.contains(inte)) {
				removeSelectedView(frd);
				mCheckedList.remove(inte);
				if(mCheckedList.isEmpty()) {
					mSelectedContainerScrollView.setVisibility(View.GONE);			
				}
			} else {
				if(mCheckedList.isEmpty()) {					
					mSelectedContainerScrollView.setVisibility(View.VISIBLE);
				}
				addSelectedView(frd);
				mCheckedList.add(inte);
			}
		}
	}
	
	/**
	 * 把选择的联系人加入选择框
	 * @param frd
	 */
	private void addSelectedView(Roster frd) {
		if(frd != null) {
			// Called without a target view or callback, so only a drawable returned right away is
			// used; otherwise the default portrait shows and nothing here updates it afterwards.
			Drawable drawable = mAsyncImageLoader.loadDrawable(true, 
					1, frd.getUid(), FriendUtil.getPhotoUrl(frd.getUid()), null, null);
			if(drawable == null) 
				drawable = CacheUtil.getDefaultPortraitDrawable();
			drawable = ImageUtil.getRoundedCornerDrawable(drawable, 7.0F);
			ImageView view = new ImageView(this);
			// Thumbnails are two thirds of the list portrait size; a 60 px dimension gives 40 px
			// squares.
			int size = getResources().getDimensionPixelSize(R.dimen.friend_portrait_size) * 2 / 3;
			view.setMaxWidth(size);
			view.setMaxHeight(size);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);
			view.setLayoutParams(lp);
			// The uid tag is how removeSelectedView finds this thumbnail again.
			view.setTag(frd.getUid());
			view.setImageDrawable(drawable);
			view.setPadding(0, 0, 0, UnitUtil.dp2px(getApplicationContext(), 2.0F));
			mSelectedContainer.addView(view);
		}
	}
	
	/**
	 * 把取消选择的联系人从选择框中删除
	 * @param frd
	 */
	private void removeSelectedView(Roster frd) {
		int count = mSelectedContainer.getChildCount();
		// Stops at the first thumbnail tagged with this uid. select never adds the same uid twice,
		// so at most one matches, and breaking also avoids reading children whose indices shifted
		// after the removal.
		for(int i = 0; i < count; i++) {
			View v = mSelectedContainer.getChildAt(i);
			if(v != null && v.getTag() instanceof Integer && ((Integer)v.getTag()) == frd.getUid()) {
				mSelectedContainer.removeViewAt(i);
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops the copied friend data, the selection and the thumbnails when the screen is
		// destroyed.
		if(mCheckedList != null) mCheckedList.clear();
		if(mSelectedContainer != null) mSelectedContainer.removeAllViews();
		if(mGroups != null) mGroups.clear();
		if(mAllFrds != null) mAllFrds.clear();
		if(mFilterFrds != null) mFilterFrds.clear();
	}

	/**
	 * 列表的适配器
	 */
	class FrdAdapter extends BaseExpandableListAdapter {
		/**
		 * Rows are not selectable; picking happens only through the checkbox click listener set in
		 * getChildView.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public Roster getChild(int groupPosition, int childPosition) {
			// Maps positions to data: the group position to a RosterGroup in mGroups, then its id
			// to the friend list in mFilterFrds. Returns null when that group has no list or the
			// index is past its end.
			Roster roster = null;
			RosterGroup group = getGroup(groupPosition);
			if (group != null) {
				Vector<Roster> array = mFilterFrds.get(group.getId());
				if (array != null && childPosition < array.size()) {
					roster = array.get(childPosition);
				}
			}
			return roster;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, so hasStableIds reports false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// 建立界面元素包装类
			FriendHolder holder;
			// Reuses the recycled row and its holder when the list passes one in, inflating only
			// for new rows.
			if (convertView == null) {
				holder = new FriendHolder();

				convertView = LinearLayout.inflate(getApplicationContext(), R.layout.frd_selector_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.frd_selector_item_icon);
				holder.name = (TextView) convertView.findViewById(R.id.frd_selector_item_name);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.frd_selector_item_checkbox);

				convertView.setTag(holder);
			} else {
				holder = (FriendHolder) convertView.getTag();
			}

			//好友的信息分别设置进各个控间里
			final Roster friend = getChild(groupPosition, childPosition);
			if (friend != null) {

				// 加载默认的头像
				if (friend.getStatus() == -1 || friend.getType() == 1 || !getIMMgr().isConnected()) {
					holder.icon.setImageDrawable(CacheUtil.getDefaultPortraitOfflineDrawable());
				} else {
					holder.icon.setImageDrawable(CacheUtil.getDefaultPortraitDrawable());
				}

				// 加载好友的头像
				final FriendHolder holder1 = holder;
				// Tagging the icon with the photo URL lets the callback check that the recycled
				// row still shows this friend before setting the image.
				holder.icon.setTag(FriendUtil.getPhotoUrl(friend.getUid()));
				Drawable drawable = mAsyncImageLoader.loadDrawable(true,
						1, friend.getUid(),
						FriendUtil.getPhotoUrl(friend.getUid()), holder.icon, new IImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
								// A late load for a row since reused for another friend carries a
								// different URL and is ignored.
								if (holder1.icon.getTag().toString().equals(imageUrl)) {
									if (imageDrawable == null) { // 头像图片为空
										// 加载默认的头像
										if (friend.getStatus() == -1 || friend.getType() == 1 || !getIMMgr().isConnected()) {
											imageDrawable = CacheUtil.getDefaultPortraitOfflineDrawable();
										} else {
											imageDrawable = CacheUtil.getDefaultPortraitDrawable();
										}
										imageView.setImageDrawable(imageDrawable);
									} else { // 头像图片不为空
										// 如果好友下线了，把他的头像置灰显示
										if (friend.getStatus() == -1 || friend.getType() == 1 || !getIMMgr().isConnected()) {
											imageDrawable = ImageUtil.toBlackAndWhite(imageDrawable);
										}
										imageDrawable = ImageUtil.getRoundedCornerDrawable(imageDrawable, 7.0F);
										imageView.setImageDrawable(imageDrawable);
									}
								}
							}

							@Override
							public void imageLoaded(Bitmap imageDrawable,
									ImageView imageView, String imageUrl) {

							}
						});
				// 有缓存的图片直接显示
				if (drawable != null) {
					if (friend.getStatus() == -1 || friend.getType() == 1 || !getIMMgr().isConnected()) {
						drawable = ImageUtil.toBlackAndWhite(drawable);
						drawable = ImageUtil.getRoundedCornerDrawable(drawable, 7.0F);
						holder.icon.setImageDrawable(drawable);
					} else {
						drawable = ImageUtil.getRoundedCornerDrawable(drawable, 7.0F);
						holder.icon.setImageDrawable(drawable);
					}
				} 

				if (friend != null) {
					holder.name.setText(friend.getDisplayName());
				}
				
				int uid = friend.getUid();
				// The checkbox state is set from mCheckedList on every bind, so a recycled row
				// never keeps another friend's tick.
				holder.checkbox.setChecked(
						mCheckedList != null 
						&& mCheckedList.contains((uid))
						);
				// A new listener per bind ties the click to this row's friend, and select keeps
				// mCheckedList and the strip in step.
				holder.checkbox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {	
						select(friend);
					}					
				});
			}
			
			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Reads mGroups directly, so the position must lie within mGroups. The count is the
			// filtered list size, or 0 when the group has no list.
			RosterGroup group = mGroups.get(groupPosition);
			if (group != null) {
				Vector<Roster> array = mFilterFrds.get(group.getId());
				if (array != null)
					return array.size();
			}
			return 0;
		}

		@Override
		public RosterGroup getGroup(int groupPosition) {
			// Returns null only when mGroups is null or empty.
			return mGroups == null || mGroups.isEmpty() ? null : mGroups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mGroups == null ? 0 : mGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.friends_group_item, null);
				holder = new GroupHolder();
				holder.indicator = (ImageView) convertView
						.findViewById(R.id.friends_group_item_indicator);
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
				Vector<Roster> array = mFilterFrds.get(group.getId());
				// Counts friends in the filtered list whose status is not -1.
				int onlineCount = 0;
				if (array != null) {
					int size = array.size();
					for (int i = 0; i < size; i++) {
						Roster roster = array.get(i);
						if (roster != null) {
							if (roster.getStatus() != -1)
								onlineCount++;
						}
					}
				}
				// With offline friends shown, the header reads online/total, e.g. "[2/3]" for
				// three friends with one at status -1. Otherwise it shows only the online count,
				// since offline friends were left out.
				if(mShowOffline) {
					holder.count.setText("[" + onlineCount + "/"
							+ getChildrenCount(groupPosition) + "]");
				} else {
					holder.count.setText("[" + onlineCount + "]");
				}
				// Expanded groups get a thick divider and collapsed ones a thin one; the last
				// group always gets the thick one.
				if (isExpanded) {
					holder.indicator.setImageResource(R.drawable.ic_expanded);
					holder.line.setImageResource(R.drawable.line_group_item_thick);
					holder.line.setMaxHeight(3);
				} else {
					holder.indicator
							.setImageResource(R.drawable.ic_collapsed);
					holder.line.setImageResource(R.drawable.line_group_item_thin);
					holder.line.setMaxHeight(2);
				}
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
		
		/**
		 * Holders cache a row's subviews in the convertView tag so recycled rows skip
		 * findViewById.
		 */
		class FriendHolder {
			ImageView icon;
			TextView name;
			CheckBox checkbox;
		}

		class GroupHolder {
			ImageView indicator;
			TextView name;
			TextView count;
			ImageView line;
		}
	}

}
