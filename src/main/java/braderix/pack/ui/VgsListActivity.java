/*
 * Shows a list of groups. The "type" intent extra picks the source: a ranking fetched over HTTP,
 * recent groups read from the local database, or the user's created/member groups or collected
 * groups from VgUtil. Each loader fills or hands over mVgsList and posts a message to MyHandler,
 * which closes the progress dialog and then creates or refreshes the adapter. Rows load their
 * portraits through AsyncImageLoader and start a session join when tapped. On the recent list a
 * long press offers removal, which deletes the matching database rows and reloads the list. A
 * tapped row stays unclickable until the window regains focus.
 */
package braderix.pack.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import braderix.db.RecentVgDbHelper;
import braderix.pack.ChannelProcess;
import braderix.pack.R;
import braderix.pack.model.RecentVg;
import braderix.pack.model.Vg;
import braderix.proto.IVgEvent;
import braderix.utils.AsyncImageLoader;
import braderix.utils.CacheUtil;
import braderix.utils.DateUtil;
import braderix.utils.IImageCallback;
import braderix.utils.JSONUtil;
import braderix.utils.LogUtil;
import braderix.utils.VgUtil;
import braderix.utils.net.HttpUtil;
import braderix.views.RcListDialog;

/**
 * @brief 群組列表頁面
 *
 */
public class VgsListActivity extends BasicActivity implements IVgEvent{
	private final String TAG = "VgsListActivity";
	/**
	 * The adapter reads this field directly; loaders replace the whole list instead of changing
	 * its contents.
	 */
	private ArrayList<Vg> mVgsList  = new ArrayList<Vg>();
	private VgsListAdapter mAdapter;
	/**
	 * Set from the "type" extra in initVgs; it picks the loader and decides which row fields are
	 * shown.
	 */
	private int mType = 0;	//頁面種類
	private ListView mListView;
	
	
	/**
	 * MyHandler holds only a weak reference to this activity, so pending messages do not keep a
	 * destroyed activity alive.
	 */
	private MyHandler mHandler = new MyHandler(this);
	private AsyncImageLoader mAsyncImageLoader;
	
	private RcListDialog mListDialog;
	/**
	 * The row last tapped, disabled while its join runs; setSomeViewsClickable enables it again.
	 */
	private View mCurConvertView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vgs_list);
		mAsyncImageLoader = new AsyncImageLoader();
		initViews();
		initVgs();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// Regaining focus enables the row that its click handler disabled.
			setSomeViewsClickable();
		}
	}
	
	/**
	 * 初始化讀取群組列表
	 */
	private void initVgs(){
		LogUtil.i(TAG,"");
		if(getIntent() != null){
			mType = getIntent().getIntExtra("type", 0);
			// Types 3 and 4 show a progress dialog and load on a background thread; 5 and 6 call
			// VgUtil on the UI thread; any other value leaves the list empty and sets no adapter.
			switch(mType){
			case 3:
				LogUtil.i(TAG,"");
				getTitleMiddleView().setText(R.string.vg_class_hot);
				showProgressDialog(R.string.loading);
				loadHotVgsList();
				break;
			case 4:
				LogUtil.i(TAG,"");
				getTitleMiddleView().setText(R.string.vg_class_recent);
				showProgressDialog(R.string.loading);
				loadRecentVgsList();
				break;
			case 5:
				LogUtil.i(TAG,"");
				getTitleMiddleView().setText(R.string.vg_class_mine);
				getCreateOrMemberVgs();
				break;
			case 6:
				LogUtil.i(TAG, "");
				getTitleMiddleView().setText(R.string.vg_class_collector);
				getCollectVgs();
				break;
			}
		}
	}
	
	/**
	 * 取得自己創建或加入的群組
	 */
	private void getCreateOrMemberVgs(){
		LogUtil.d(TAG,"Getting create or member");
		// A null result becomes an empty list plus an error message; otherwise the handler binds
		// the adapter.
		mVgsList = VgUtil.getCreateOrMemberVgs();
		if(mVgsList == null){
			//無法取得自己加入或建立的群
			mVgsList = new ArrayList<Vg>();
			mHandler.sendEmptyMessage(MyHandler.WHAT_ERROR);
		}else{
			mHandler.sendEmptyMessage(MyHandler.WHAT_CREATE_MEMBER);
		}
	}
	
	/**
	 * 取得我的收藏群
	 */
	private void getCollectVgs(){
		LogUtil.d(TAG,"Getting collect");
		mVgsList = VgUtil.getCollectVgs();
		if(mVgsList == null){
			//無法取得收集群
			mVgsList = new ArrayList<Vg>();
			mHandler.sendEmptyMessage(MyHandler.WHAT_ERROR);
		}else{
			mHandler.sendEmptyMessage(MyHandler.WHAT_COLLECT);
		}
	}
	
	
	/**
	 * ListView Adapter
	 */
	private class VgsListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Returns 0 for a null list so the ListView simply shows no rows.
			return mVgsList==null?0:mVgsList.size();
		}

		@Override
		public Vg getItem(int position) {
			return (mVgsList == null||mVgsList.isEmpty())?null:mVgsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and caches its child views in a ViewHolder; recycled rows reuse that
			// holder through the view tag.
			if(convertView == null){
				convertView = LayoutInflater.from(VgsListActivity.this).inflate(R.layout.vgs_item, null);
				holder = new ViewHolder();
				
				holder.portrait = (ImageView)convertView.findViewById(R.id.vgs_item_portrait);
				holder.id = (TextView)convertView.findViewById(R.id.vgs_item_id);
				holder.nick = (TextView)convertView.findViewById(R.id.vgs_item_nick);
				holder.onlineCount = (TextView)convertView.findViewById(R.id.vgs_item_online_count);
				holder.timestamp = (TextView)convertView.findViewById(R.id.vgs_item_timestamp);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// Clears the portrait first so a recycled row does not keep showing the previous
			// group's image while the new one loads.
			holder.portrait.setImageResource(R.drawable.transparent);
			
			
			final Vg vg = getItem(position);
			if(vg != null){
				final int workingId = vg.getId();
				// The tag records which URL this row now wants; the callback compares against it
				// and drops a late image that belongs to a group the row no longer shows.
				holder.portrait.setTag(VgUtil.getPhotoUrl(workingId, RcApplication.getContext().getUid()));
				final ViewHolder holder1 = holder;
				Drawable drawable = mAsyncImageLoader.loadDrawable(true, 2,workingId,
						VgUtil.getPhotoUrl(workingId, RcApplication.getContext().getUid()),holder.portrait, new IImageCallback(){

							@Override
							public void imageLoaded(Drawable imageDrawable,
									ImageView imageView, String imageUrl) {
								if(holder1.portrait.getTag().toString().equals(imageUrl)){
									// A failed load (null drawable) falls back to the default
									// group portrait.
									imageDrawable = imageDrawable==null?getResources().getDrawable(R.drawable.ic_vg_portrait_default):imageDrawable;
									setPortraitImageView(imageView, imageDrawable,true);
								}
							}

							@Override
							public void imageLoaded(Bitmap imageDrawable,
									ImageView imageView, String imageUrl) {
								
								
							}
					
				}
						);
				
				// A non-null return means the image was ready at once; otherwise only the callback
				// sets it.
				if(drawable != null){
					setPortraitImageView(holder.portrait, drawable,false);
				}
				
				// Shows the alias ID when it is nonzero, else the real ID: id 1234 with alias 0
				// shows "1234", and with alias 88 shows "88". The same value is used for the join.
				int i = 0;
				if(vg.getAliaseId() == 0){
					i = vg.getId();
				}else{
					i = vg.getAliaseId();
				}
				holder.id.setText(""+i);
				holder.nick.setText(vg.getName());
				// The online count appears only for types 1 to 3; every other type hides it.
				if(mType == 1
						||mType == 2
						||mType == 3){
					holder.onlineCount.setVisibility(View.VISIBLE);
					holder.onlineCount.setText(String.format(getResources().getString(R.string.online_count), vg.getOnlineCount()));
				}else{
					holder.onlineCount.setVisibility(View.GONE);
				}
				
				// Hidden by default, and shown only on type 4 rows that are RecentVg with a
				// nonzero timestamp whose formatted date is not empty.
				holder.timestamp.setVisibility(View.GONE);
				if(mType == 4){
					if(vg instanceof RecentVg){
						long timestamp = ((RecentVg)vg).getTimestamp();
						if(timestamp != 0){
							String tt = DateUtil.getChatDateString(timestamp);
							if(!TextUtils.isEmpty(tt)){
								holder.timestamp.setVisibility(View.VISIBLE);
								holder.timestamp.setText(tt);
							}
						}
					}
				}
				
				final int id = i;
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mCurConvertView = v;
						// Disabling the row blocks repeated taps, and so repeated join calls,
						// until focus returns.
						v.setClickable(false);
						LogUtil.i(TAG,"");
						
						// The join result goes to handleJoinBack, and a result of 3 also closes
						// this screen.
						int flag = getProtoInterface().joinSession_jni(VgsListActivity.this, String.valueOf(id), null);
						handleJoinBack(String.valueOf(id),flag,0);
						
						if(flag == 3){
							finish();
						}
					}
				});
			}
			
			if(mType == 4){
				// Long press is set up only for the recent list; vg may be null, and
				// showLongClickVgDialog then does nothing.
				convertView.setOnLongClickListener(new View.OnLongClickListener () {
					
					@Override
					public boolean onLongClick(View v) {
						showLongClickVgDialog(vg);
						return true;
					}
				});
			}
			
			return convertView;
		}
		
		class ViewHolder{
			ImageView portrait;
			TextView id;
			TextView nick;
			TextView onlineCount;
			TextView timestamp;
		}
		
	}
	
	private void setMyAdapter(){
		LogUtil.i(TAG,""+mType);
		// The first result creates and attaches the adapter; later results only notify it, because
		// the adapter reads mVgsList on each call.
		if(mAdapter == null){
			mAdapter = new VgsListAdapter();
			mListView.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 群組列表Handler
	 *
	 */
	private static class MyHandler extends Handler{
		WeakReference<VgsListActivity> mActivity;
		MyHandler(VgsListActivity activity){
			mActivity = new WeakReference<VgsListActivity>(activity);
		}
		private static final int WHAT_ERROR = 10;
		private static final int WHAT_CLOSE_PROGRESSDIALOG = 11;
		private static final int WHAT_RECENT_VG = 1;
		private static final int WHAT_CREATE_MEMBER = 2;
		private static final int WHAT_COLLECT = 3;
		private static final int WHAT_HOT = 4;
		@Override
		public void handleMessage(Message msg) {
			// Messages are handled only while the application phase is 4 and the activity is still
			// reachable; otherwise they are dropped.
			if(RcApplication.getContext().getRcPhase() == 4){
				VgsListActivity act = mActivity.get();
				if(act == null){
					LogUtil.d("VgsListActivity","");
				}else{
					if(msg.what == WHAT_ERROR){
						act.closeProgressDialog();
						act.showToast(R.string.error);
					}else if(msg.what == WHAT_RECENT_VG){
						// the list read on the worker thread takes the adapter's place here, on the UI thread
						act.mVgsList = (ArrayList<Vg>) msg.obj;
						act.closeProgressDialog();
						act.setMyAdapter();
					}else if(msg.what == WHAT_CLOSE_PROGRESSDIALOG){
						act.closeProgressDialog();
					}else if(msg.what == WHAT_CREATE_MEMBER 
							|| msg.what == WHAT_COLLECT
							|| msg.what == WHAT_HOT){
						act.closeProgressDialog();
						act.setMyAdapter();
					}
				}
			}
			
		}
		
	}
	
	/**
	 * 讀取最近登錄的群組
	 */
	private void loadRecentVgsList(){
		AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>(){

			@Override
			protected Void doInBackground(Integer... params) {
				updateRecentVgsList(params[0]);
				return null;
			}
		};
		// Runs updateRecentVgsList on a background thread with a limit of 50 rows.
		task.execute(50);
	}
	
	
	private void loadHotVgsList(){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... arg0) {
				loadHotVgsData();
				return null;
			}
		};
		task.execute();
	}
	
	/**
	 * Runs on the AsyncTask thread; JSONUtil parses the response into groups, and a null parse
	 * result is reported as an error.
	 */
	private void loadHotVgsData(){
		String result = HttpUtil.sendRequest("http://stats.example/data/TxtBook/group_ranking.php");
		mVgsList = JSONUtil.parserHotVgs(result);
		if(mVgsList == null){
			//取得熱門群失敗
			mVgsList = new ArrayList<Vg>();
			mHandler.sendEmptyMessage(MyHandler.WHAT_ERROR);
		}else{
			mHandler.sendEmptyMessage(MyHandler.WHAT_HOT);
		}
	}
	
	/**
	 * 更新最近登入群組
	 * @param count 顯示上限數量
	 */
	private void updateRecentVgsList(int count){
		ArrayList<Vg> list = new ArrayList<Vg>();
		// Rows for the current uid, newest timestamp first, limited to count rows; the uid is
		// bound as a query argument and count is appended to the SQL.
		final String sql = "select distinct _id,voicegroup_id,voicegroup_alias_id,voicegroup_name,timestamp from " +
				"recent_voicegroup where uid=? order by timestamp desc limit 0,"+count;
		LogUtil.i(TAG,"Get recent vgs,sql="+sql);
		Cursor cursor = RcDbHelperManager.getInstance(VgsListActivity.this).
				getSQLiteDatabase().rawQuery(sql, new String[]{String.valueOf(RcApplication.getContext().getUid())});
		if(cursor != null){
			while(cursor.moveToNext()){
				RecentVg entity = new RecentVg();
				entity.setId(cursor.getInt(cursor.getColumnIndex("voicegroup_id")));
				entity.setAliaseId(cursor.getInt(cursor.getColumnIndex("voicegroup_alias_id")));
				entity.setName(cursor.getString(cursor.getColumnIndex("voicegroup_name")));
				entity.setTimestamp(cursor.getLong(cursor.getColumnIndex(
						"timestamp")));
				list.add(entity);
			}
			cursor.close();
			// The list is posted only when a cursor came back, and the handler swaps it in on the
			// UI thread.
			mHandler.obtainMessage(MyHandler.WHAT_RECENT_VG, list).sendToTarget();
		}
	}
	
	
	private void initViews(){
		mListView = (ListView)findViewById(R.id.vgs_list);
		initTitle(R.string.back,R.string.vg,0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the long-press dialog whenever the activity stops.
		closeAllDialogs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCurConvertView = null;
		// Unregisters this activity from group events and clears the cached group portraits on the
		// SD card.
		ChannelProcess cp = getChannelProcess();
		if(cp != null){
			cp.removeVgEvent(this);
		}
		CacheUtil.clearVgPortraitSDCardCache();
	}
	
	/**
	 * 顯示長按刪除視窗
	 * @param vg
	 */
	private void showLongClickVgDialog(final Vg vg){
		if(vg != null){
			ArrayList<String> values = new ArrayList<String>();
			// The dialog offers a single option, so position 0 is the only choice clickListDialog
			// handles.
			values.add(getResources().getString(R.string.remove));
			
			mListDialog = new RcListDialog(this);
			mListDialog.setTitle(vg.getName());
			mListDialog.setValues(values);
			mListDialog.setOnRcPositiveListenerListener(null, new RcListDialog.OnRcDialogPositiveListener(){
				@Override
				public void onRcDialogPositive(int position) {
					clickListDialog(vg, position);
				}
			});
			mListDialog.show();
		}
	}
	
	/**
	 * 
	 * @param position 選的第幾個項目
	 */
	private void clickListDialog(Vg vg,int position){
		switch(position){
		case 0:
			int sessionId = vg.getId();
			int shortSessionId = vg.getAliaseId();
			// Deletes recent entries matching both the group ID and the alias ID; the list reloads
			// only if at least one row was removed.
			int result = RecentVgDbHelper.getInstance(RcApplication.getContext()).deleteRecentVgs(
					new String[]{String.valueOf(sessionId),String.valueOf(shortSessionId)});
			if(result > 0){
				showProgressDialog(R.string.loading);
				loadRecentVgsList();
			}
			break;
		}
	}
	
	/**
	 * 將之前點擊的convertView設成clickable = true
	 */
	private void setSomeViewsClickable(){
		if(mCurConvertView != null){
			mCurConvertView.setClickable(true);
			mCurConvertView = null;
		}
	}
	
	@Override
	public void onVgStatus(int status, Object obj) {
		// Passes group status events to onVgStatusBasic with this screen's tag.
		onVgStatusBasic(status, obj, 0, TAG, true);
	}
	
	private void closeAllDialogs() {
		closeDialog(mListDialog);
	}
}
