/*
 * Main screen for joining a VG by typed number, opening the VG list screens, and showing a hint
 * bar for the session the user is still in. onCreate builds the views and registers a receiver for
 * membership-application results. An accepted result goes to MyHandler, which joins that VG and
 * passes the response code to handleJoinBack, as the join button, the IME action and the hint bar
 * also do. onResume fills the hint bar from the native protocol interface and loads the portrait
 * asynchronously. onDestroy unregisters the receiver and clears the handler's activity reference,
 * so any later handler message is dropped.
 */
package braderix.pack.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.R;
import braderix.proto.IVgEvent;
import braderix.utils.AsyncImageLoader;
import braderix.utils.IImageCallback;
import braderix.utils.LogUtil;
import braderix.utils.VgUtil;

public class VgsMainActivity extends BasicActivity implements View.OnClickListener, IVgEvent,
		MainActivityGroup.OnMainPageChangedListener {

	/**
	 * Log tag for this screen; MyHandler logs under the same literal because it is static and
	 * cannot read this field.
	 */
	private final String TAG = "VgsMainActivity";

	private EditText mVgIdEditText = null;
	private Button mJoinChannelButton = null;
	private View mHotImageView = null;
	private View mIRecentImageView = null;
	private View mICreateImageView = null;
	private View mICollectImageView = null;
	private View mHintView = null;
	private ImageView mHintPortraitImageView = null;
	private TextView mHintSessionTextView = null;
	private TextView mHintChannelTextView = null;
	private ImageView mHintCloseImageView = null;

	/**
	 * Created on the main thread in onCreate, so the receiver's messages run on the main thread.
	 * It holds the activity only weakly.
	 */
	private MyHandler mHandler;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
	 * unregisterReceiver throws.
	 */
	private ApplyforVgMemberResultReceiver mApplyforReceiver;
	// 图片加载模块
    private AsyncImageLoader mAsyncImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vgs_main);

		// The handler is created before the receiver is registered, so a broadcast that arrives
		// early still finds a handler to post to.
		mHandler = new MyHandler(this);

		mAsyncImageLoader = new AsyncImageLoader();
		// 初始化View
		initViews();

		// 注册加入VG申请结果的广播
		registerApplyforVgMemberResultReceiver();
	}

	private void registerApplyforVgMemberResultReceiver() {
		IntentFilter applyForVgMemberIntentFilter = new IntentFilter();
		applyForVgMemberIntentFilter.addAction("tw.com.braderix.android.action.APPLYFOR_VG_MEMBER_RESULT");
		mApplyforReceiver = new ApplyforVgMemberResultReceiver();
		// Only senders holding RcApplication.BROADCAST_PERMISSION can deliver here; the null
		// scheduler makes onReceive run on the main thread.
		registerReceiver(mApplyforReceiver, applyForVgMemberIntentFilter, RcApplication.BROADCAST_PERMISSION, null);
	}

	private class ApplyforVgMemberResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("tw.com.braderix.android.action.APPLYFOR_VG_MEMBER_RESULT".equals(action)) {
				// Only accepted applications lead to a join; a rejection, or a missing extra
				// (default false), is ignored. A missing VG id arrives as 0.
				boolean accept = intent.getBooleanExtra("braderix.pack.accept", false);
				if (accept) {
					int vgId = intent.getIntExtra("braderix.pack.vgId", 0);
					Message msg = new Message();
					msg.what = MyHandler.WHAT_APPLYFOR_VGMEMBER_RESULT_BROADCAST;
					msg.arg1 = vgId;
					// msg.what is always set just above, so this test in practice only guards
					// against a null handler.
					if (msg.what != 0 && mHandler != null) {
						mHandler.sendMessage(msg);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		/**
		 * 获取当前Session名称、频道名称及当前ChannelId
		 */
		if (getChannelProcess() != null && getChannelProcess().getValid()) {
			int currentSessionId = RcApplication.getContext().getCurrentSessionId();
			if (currentSessionId != 0) {
				// sessionName直接通过SDK获取
				String sessionName = getProtoInterface().getCurSessionName_jni();
				int currentChannelId = getProtoInterface().getCurChannelID_jni();
				String channelName = "";
				// channelName通过ChannelId，从ChannelInfo中分析获得
				String channelInfo = getProtoInterface().getChannelInfo_jni(currentChannelId);
				try {
					JSONObject jsonObject = new JSONObject(channelInfo);
					channelName = jsonObject.getString("channelName");
				} catch (JSONException e) {
					LogUtil.d(TAG, "Parser Json(" + channelInfo + ").ERROR.");
					e.printStackTrace();
				}
				mHintSessionTextView.setText(sessionName);
				// The literal "hall" is shown as the localized vg_hall string, e.g.
				// {"channelName":"hall"} displays that resource rather than the raw text.
				mHintChannelTextView.setText("hall".equals(channelName) ? getText(R.string.vg_hall) : channelName);
			
				mHintView.setVisibility(View.VISIBLE);
				// The tag holds the same URL given to the loader, so the callback below can ignore
				// a result for a URL the view no longer shows.
				mHintPortraitImageView.setTag(VgUtil.getPhotoUrl(currentSessionId, RcApplication.getContext().getUid()));
				// 异步加载头像图片
				mAsyncImageLoader.loadDrawable(false, 2, currentSessionId,
								VgUtil.getPhotoUrl(currentSessionId, RcApplication.getContext().getUid()), mHintPortraitImageView,
								new IImageCallback() {
									@Override
									public void imageLoaded(Drawable imageDrawable, ImageView imageView,
											String imageUrl) {
										// Drops the result when the view's tag has since changed
										// to another URL, so a slow earlier load cannot overwrite
										// the current portrait.
										if (mHintPortraitImageView.getTag().toString().equals(imageUrl)) {
											// 显示默认图片或者加载好的图片
											if (imageDrawable == null) {
												imageView.setImageResource(R.drawable.ic_vg_portrait_default);
											} else {
												imageView.setImageDrawable(imageDrawable);
											}
										}
									}

									@Override
									public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
									}
								});

			} else {
				mHintView.setVisibility(View.GONE);
			}
		} else {
			mHintView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// 本Activity中获取一次即可，因存在获取为0的情况，所以全不为0才不再获取
		int statusBarHeight = RcApplication.getContext().getStatusBarHeight();
		int availableScreenHeight = RcApplication.getContext().getAvailableScreenHeight();
		// Each value is recomputed only while either cached value is 0, because reads can return 0
		// before layout. For example, a visible frame with top 50 and bottom 1920 stores 50 as the
		// status bar height and 1920 as the available height.
		if (statusBarHeight == 0 || availableScreenHeight == 0) {
			Rect rect = new Rect();
			findViewById(R.id.vgs_main_title_bar).getWindowVisibleDisplayFrame(rect);
			statusBarHeight = rect.top;
			RcApplication.getContext().setStatusBarHeight(statusBarHeight);
			// 计算状态栏高度后，算出应该显示控件的区域范围
			availableScreenHeight = rect.bottom;
			RcApplication.getContext().setAvailableScreenHeight(availableScreenHeight);

		}
	}

	/**
	 * 初始化Views
	 **/
	private void initViews() {
		mVgIdEditText = (EditText) findViewById(R.id.vgs_main_channel_id);
		mJoinChannelButton = (Button) findViewById(R.id.vgs_main_join_channel);
		mHotImageView = findViewById(R.id.vgs_main_hot_layout);
		mIRecentImageView = findViewById(R.id.vgs_main_i_recent_layout);
		mICreateImageView = findViewById(R.id.vgs_main_i_create_layout);
		mICollectImageView = findViewById(R.id.vgs_main_i_collect_layout);
		mHintView = findViewById(R.id.vgs_main_hint);
		mHintCloseImageView = (ImageView) findViewById(R.id.vgs_main_hint_close);
		mHintPortraitImageView = (ImageView) findViewById(R.id.vgs_main_hint_portrait);
		mHintSessionTextView = (TextView) findViewById(R.id.vgs_main_hint_session_name);
		mHintChannelTextView = (TextView) findViewById(R.id.vgs_main_hint_channel_name);

		initTitle(0, R.string.vg, 0);

		mJoinChannelButton.setOnClickListener(this);
		mHotImageView.setOnClickListener(this);
		mIRecentImageView.setOnClickListener(this);
		mICreateImageView.setOnClickListener(this);
		mICollectImageView.setOnClickListener(this);

		mHintView.setOnClickListener(this);
		mHintCloseImageView.setOnClickListener(this);

		initEditorAction();
	}

	/**
	 * 
	 * @description 设置软键盘动作
	 */
	private void initEditorAction() {
		mVgIdEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		mVgIdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the soft keyboard's GO action or a hardware Enter key-down. The key-up
				// does not match, so one press triggers one join. Returning true consumes the
				// event.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					LogUtil.d(TAG, "Click Editor to JOIN");
					// 收起软键盘
					hideInputMethod(mVgIdEditText);
					// 加入输入的vg号码
					checkAndJoinVg();

					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the app to the background instead of finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveRcToBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 隐藏ProgressDialog **/
	@Override
	protected void onPause() {
		super.onPause();
		closeProgressDialog();
	}

	/** 销毁EditText的Listener并注销广播 **/
	@Override
	protected void onDestroy() {
		// Detaches the editor listener, unregisters the receiver registered in onCreate, and
		// clears the weak reference so that queued handler messages find no activity.
		super.onDestroy();
		if (mVgIdEditText != null) {
			mVgIdEditText.setOnEditorActionListener(null);
		}
		unregisterReceiver(mApplyforReceiver);
		
		if(mHandler != null && mHandler.mActivity != null){
			mHandler.mActivity.clear();
		}
	}

	/** 点击监听 **/
	@Override
	public void onClick(View view) {
		// Each list entry opens VgsListActivity with its own "type" extra: hot 3, recent 4,
		// created 5, collected 6.
		switch (view.getId()) {
		case R.id.vgs_main_join_channel:
			LogUtil.d(TAG, "Click button to JOIN");
			checkAndJoinVg();
			break;
		case R.id.vgs_main_i_recent_layout:
			forwardVgsListActivity(4);
			break;
		case R.id.vgs_main_i_create_layout:
			forwardVgsListActivity(5);
			break;
		case R.id.vgs_main_i_collect_layout:
			forwardVgsListActivity(6);
			break;
		case R.id.vgs_main_hot_layout:
			forwardVgsListActivity(3);
			break;
		case R.id.vgs_main_hint:
			// 加入Session
			int responseCode = getProtoInterface().joinSession_jni(this,
					String.valueOf(RcApplication.getContext().getCurrentSessionId()), null);
			handleJoinBack(String.valueOf(RcApplication.getContext().getCurrentSessionId()), responseCode, 0);
			break;
		case R.id.vgs_main_hint_close:
			LogUtil.d(TAG, "Hint\ufffd\ufffd\ufffd\ufffd\ufffd\u02f3\ufffd\ufffdZ\ufffd\ufffd\u023a");
			// Closing the hint leaves the session and hides the bar; onResume hides it again if no
			// session is current.
			leaveSession(false);
			mHintView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/** 加入指定vg号（频道号），然后处理加入结果 **/
	private void checkAndJoinVg() {
		// The text is passed unchecked; an empty or non-numeric entry goes to joinSession_jni as
		// is, and handleJoinBack deals with whatever code it returns.
		String vgId = mVgIdEditText.getText().toString();
		int responseCode = getProtoInterface().joinSession_jni(this, vgId, null);
		handleJoinBack(vgId, responseCode, 0);
	}

	/** 活跃房间列表界面跳转 **/
	private void forwardVgsListActivity(int vgsListType) {
		Intent intent = new Intent(this, VgsListActivity.class);
		intent.putExtra("type", vgsListType);
		startActivityInRC(intent);
	}

	/** 加入Vg时的回调 **/
	@Override
	public void onVgStatus(int code, Object object) {
		// Join results for this screen are handled by the shared base-class routine.
		onVgStatusBasic(code, object, 0, TAG, false);
	}

	/**
	 * handler处理
	 */
	private static class MyHandler extends Handler{
		
		private static final int WHAT_APPLYFOR_VGMEMBER_RESULT_BROADCAST = 1;
		private static final int WHAT_CLOSE_PROGRESSDIALOG = 20;
		
		WeakReference<VgsMainActivity> mActivity;
		
		MyHandler(VgsMainActivity activity){
			mActivity=new WeakReference<VgsMainActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Messages are processed only when the application phase is 4; in any other phase they
			// are dropped without action.
			if (RcApplication.getContext().getRcPhase() == 4) {
				VgsMainActivity act=mActivity.get();
				if(act==null){
					LogUtil.d("VgsMainActivity", "VgsMainActivity\ufffd\u0471\ufffd\ufffd\ufffd\ufffd\ufffd");
					return;
				}
				
				switch (msg.what) {
				case WHAT_APPLYFOR_VGMEMBER_RESULT_BROADCAST:
					// arg1 carries the VG id from the broadcast; it is joined as a string and the
					// response goes to the same handler as a manual join.
					int responseCode = act.getProtoInterface().joinSession_jni(act, String.valueOf(msg.arg1),
							null);
					// 收到广播，加入频道成功和失败的处理
					act.handleJoinBack(String.valueOf(msg.arg1), responseCode, 0);
					break;
				case WHAT_CLOSE_PROGRESSDIALOG:
					act.closeProgressDialog();
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * 当滑动主菜单时
	 */
	@Override
	public void onPageChanged(int position) {
		// Only position 0 has any effect, and that effect is a log line.
		if (position == 0) {
			LogUtil.i(TAG, "\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----\ufffdZ\ufffd\ufffd\u023a--");
		}
	}
}
