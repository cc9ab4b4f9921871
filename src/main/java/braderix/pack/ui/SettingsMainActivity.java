/*
 * Runs the settings screen: it sends each row to a sub-screen or action, shows the signed-in
 * user's portrait and nick, and drives the update check, download and install flow. Background
 * results such as the update check, download completion and profile changes never touch views
 * directly. They post what-codes to MyHandler, which holds the activity weakly and calls back into
 * it on the handler's thread. onCreate registers the profile-change listener, and onDestroy
 * removes it and clears the weak reference so late messages are dropped. Logout and quit disable
 * every row first and share a one-shot flag, so only the first click acts.
 */
package braderix.pack.ui;

import JNI.pack.ProtoEvent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import braderix.im.Fetcher;
import braderix.pack.R;
import braderix.pack.model.Roster;
import braderix.proto.IAccountEvent;
import braderix.proto.IMeChangedEvent;
import braderix.utils.AsyncImageLoader;
import braderix.utils.FileUtil;
import braderix.utils.FriendUtil;
import braderix.utils.IImageCallback;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.LoginLogoutUtil;
import braderix.utils.PkgUtil;
import braderix.utils.SharedPreferencesUtil;
import braderix.utils.UpdateAppUtil;
import braderix.utils.net.DownloadExecutor;
import braderix.utils.net.Downloader;
import braderix.views.RcCommonRowView;
import braderix.views.RcConfirmDialog;
import braderix.views.RcProgressDialog;

/**
 * 
 * BradeRix android
 * 设置页面的主入口
 *
 */
public class SettingsMainActivity extends BasicActivity implements
                                        RcCommonRowView.OnCommonRowLayoutClickListener,
										UpdateAppUtil.OnCheckUpdateListener,
										DownloadExecutor.OnDownloadListener,
										MainActivityGroup.OnMainPageChangedListener,
										IMeChangedEvent,
										View.OnClickListener
{
	private final String TAG = "SettingsMainActivity";

	// 修改IM文字大小的请求码
	private final int REQUEST_EDIT_IMCHATTEXTSIZE = 1;	
		
	private RelativeLayout mMeLayout; 							// 用户信息的布局
	private ImageView mMyPortraitView; 							// 我的头像	
	private TextView mMyNickView; 								// 我的昵称	

	private RcCommonRowView mRemindView; 						// 提醒
	private RcCommonRowView mChatBgView; 						// 聊天背景
	private RcCommonRowView mIMChatTextSizeView; 				// IM聊天文字大小
	private RcCommonRowView mAboutView;							// 关于
	private RcCommonRowView mClearView; 						// 清理/缓存
	private RcCommonRowView mCheckUpdateView;					// 检查更新
	private RcCommonRowView mFeedbackView;						// 软件反馈
	private RcCommonRowView mLogoutView; 						// 登出RC
	private RcCommonRowView mQuitView;							// 退出App

	private Pattern mAndroidFormatEmotionPattern;			// 表情符号解析
	private AsyncImageLoader mAsyncImageLoader; 			// 图片异步加载	

	private int mOldIMChatTextSize;							// 修改IMchat之前的文字大小
	private String[] mIMChatTextSizeValues; 				// IMChat可选的字体大小值

	// Handle Message
	private MyHandler mHandler = new MyHandler(this);

	// App升级使用
	private RcProgressDialog mDownloadingDialog; 			// 升级时下载的进度Dialog
	private RcConfirmDialog mUpdatePromptDialog; 			// App升级提示Dialog

	// 点击过“登出”或“退出”
	private boolean mLeaveRCClicked = false;

	/**
	 * The layout must be set before initViews, because its findViewById calls need the inflated
	 * views; the rounded default portrait set at the end stays visible until setMe in onResume
	 * supplies the real one.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);
		initViews();
		initTitle(0, R.string.settings, 0);
		showNewVersionTips();

		// Registration is undone in onDestroy; while registered, onMeChanged schedules portrait or
		// nick refreshes through mHandler.
		if (getIMMgr() != null)
		{
			// 资料变化的回调
			getIMMgr().addMeChangedEvent(this);
		}
		
		// 设置默认头像
		Drawable initDra = ImageUtil.getRoundedCornerDrawable(getResources().getDrawable( R.drawable.ic_portrait_default), 7.0f);
		mMyPortraitView.setImageDrawable(initDra);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Portrait and nick are reapplied on every resume, so changes made on other screens appear
		// when the user comes back.
		setMe();
	}

	private void setMe()
	{
		setPortrait();
		setNick();
	}
	
	// 显示新版本的红点提示
	private void showNewVersionTips()
	{
        // 清除提示
		mCheckUpdateView.setTips(0);
        // The red dot needs both the app-level new-version flag and the stored preference flag; if
        // either is false, the tip stays cleared by the line above.
        boolean newVersion = RcApplication.getContext().isNewVersion();
        if(newVersion)
        {	
            // 是否需要在检查更新这边显示提示
        	boolean nvtips = SharedPreferencesUtil.getInstance().getBoolean("sp_key_nvtips_after_startrc", false);
            if (nvtips)
            {
                // 显示红点图标
            	mCheckUpdateView.setTips(R.drawable.ic_notify);
            }	
        }
	}
	
	// 文本内表情符号的模式
	protected Pattern getAndroidFormatEmotionPattern()
	{
		// Compiled once and cached; the lazy group 2 captures the src value, and matching ignores
		// case, e.g. <IMG SRC='a.png'/> yields a.png as group 2.
		if (mAndroidFormatEmotionPattern == null)
		{
			mAndroidFormatEmotionPattern = Pattern.compile("(<img src=')(.+?)('/>)", Pattern.CASE_INSENSITIVE);
		}
		return mAndroidFormatEmotionPattern;
	}
	
	private void initViews()
	{
		// 标题 - 设置
		initTitle(0, R.string.settings, 0);
		mMeLayout = (RelativeLayout) findViewById(R.id.settings_main_melayout);
        mMyPortraitView = (ImageView) findViewById(R.id.settings_main_myportrait);
        mMyNickView = (TextView) findViewById(R.id.settings_main_mynick);
		mRemindView = (RcCommonRowView) findViewById(R.id.settings_main_remind);
		mChatBgView = (RcCommonRowView) findViewById(R.id.settings_main_chatbg);
		mIMChatTextSizeView = (RcCommonRowView) findViewById(R.id.settings_main_im_chat_textsize);
		mAboutView = (RcCommonRowView) findViewById(R.id.settings_main_about);
		mClearView = (RcCommonRowView) findViewById(R.id.settings_main_clear);
		mCheckUpdateView = (RcCommonRowView) findViewById(R.id.settings_main_checkupdate);
		mFeedbackView = (RcCommonRowView) findViewById(R.id.settings_main_feedback);
		mQuitView = (RcCommonRowView) findViewById(R.id.settings_main_quit);
		mLogoutView = (RcCommonRowView) findViewById(R.id.settings_main_logoutRC);

		// The me layout reports through the plain onClick path, while every row reports through
		// onRowClick; both callbacks switch on the view id.
		mMeLayout.setOnClickListener(this);
		mRemindView.setOnCommonRowLayoutClickListener(this);
		mChatBgView.setOnCommonRowLayoutClickListener(this);
		mIMChatTextSizeView.setOnCommonRowLayoutClickListener(this);	
		mAboutView.setOnCommonRowLayoutClickListener(this);
		mClearView.setOnCommonRowLayoutClickListener(this);
		mCheckUpdateView.setOnCommonRowLayoutClickListener(this);
		mFeedbackView.setOnCommonRowLayoutClickListener(this);
		mQuitView.setOnCommonRowLayoutClickListener(this);
		mLogoutView.setOnCommonRowLayoutClickListener(this);
		
		setIMChatTextSizeTextView();
	}
	
	// 设置IM聊天文字大小的文字显示 
	private void setIMChatTextSizeTextView()
	{		
		// IMChat可选的字体大小值
		setIMChatTextSizeValues();			
		
		// The stored value is an index into mIMChatTextSizeValues, with default 1 selecting the
		// standard label, which is then placed into the bracketed label string.
		final int size = SharedPreferencesUtil.getInstance().getInt("sp_key_im_chat_textsize", 1);
		String text = mIMChatTextSizeValues[size];
		text = String.format(getResources().getString(R.string.settings_im_chat_textsize_bracket), text);
		mIMChatTextSizeView.setText(text);			
	}

    @Override    
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;
		// Back is always consumed here, so it never finishes this activity; it only moves the app
		// to the background, and only while the logout row reports itself clickable.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			LogUtil.i(TAG, "Back in SettingsMainActivity");
			if (mLogoutView != null && mLogoutView.isClickable())
			{	
				// 离开RaidCall，回到後台
				moveRcToBack();
			}		
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		
		case REQUEST_EDIT_IMCHATTEXTSIZE: // 当前编辑IM字体大小
			// A result without the extra falls back to the old index and counts as no change; only
			// a different index is persisted and the row label redrawn.
			if (resultCode == Activity.RESULT_OK && data != null)
			{	
				int selected = data.getIntExtra("selected", mOldIMChatTextSize);
				
				// 文字大小有所变化
				if (mOldIMChatTextSize != selected)
				{
					SharedPreferencesUtil.getInstance().setChatTextSize(selected);
					setIMChatTextSizeTextView();
				}
			}
			break;

		default:
			break;
		}
	}

	// IMChat可选的字体大小
	private void setIMChatTextSizeValues()
	{
		// Built once; indices 0 to 3 are small, standard, large and extra large, and this order
		// must match the stored preference index and the index the chooser returns.
		if(mIMChatTextSizeValues == null || mIMChatTextSizeValues.length == 0)
		{
			mIMChatTextSizeValues = new String[4];
			mIMChatTextSizeValues[0] = getResources().getString(R.string.small);
			mIMChatTextSizeValues[1] = getResources().getString(R.string.standard);
			mIMChatTextSizeValues[2] = getResources().getString(R.string.large);
			mIMChatTextSizeValues[3] = getResources().getString(R.string.xlarge);
		}
	}
	
	// 修改IM聊天文字的大小
	private void editIMChatTextSize()
	{
		// IMChat可选的字体大小值
		setIMChatTextSizeValues();		
		
		// 保存先前的文字大小
		mOldIMChatTextSize = SharedPreferencesUtil.getInstance().getInt("sp_key_im_chat_textsize", 1);
		// An out-of-range stored index is reset to 0 before it is sent as the preselected choice,
		// e.g. a stored 7 with four values becomes 0, the small label.
		if (mOldIMChatTextSize < 0 || mOldIMChatTextSize >= mIMChatTextSizeValues.length)
		{ 
			mOldIMChatTextSize = 0;
		}		

		// 选择字体大小
		Intent intent = new Intent();
		// The chooser is reached by action string and receives the title, the preselected index
		// and the label array; its answer returns in onActivityResult under
		// REQUEST_EDIT_IMCHATTEXTSIZE.
		intent.setAction("tw.com.braderix.android.action.SINGLE_CHOICE");
		intent.putExtra("title", getResources().getString(R.string.settings_im_chat_textsize));
		intent.putExtra("selected", mOldIMChatTextSize);
		intent.putExtra("values", mIMChatTextSizeValues);
		startActivityForResultInRC(intent, REQUEST_EDIT_IMCHATTEXTSIZE);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.settings_main_melayout: // 自己用户信息的布局
			{	
				// Only uid and account are set, giving the profile screen a minimal Roster that
				// identifies the signed-in user.
				Roster roster = new Roster();
				roster.setUid(RcApplication.getContext().getUid());
				roster.setAccount(RcApplication.getContext().getAccount());
				forwardProfileActivity(roster);
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onRowClick(View v)
	{
		switch (v.getId())
		{
		case R.id.settings_main_remind: // 提醒
		{	
			Intent intent = new Intent(this, SettingsRemindActivity.class);
			startActivityInRC(intent);
		}
		break;

		case R.id.settings_main_chatbg: // 聊天背景
		{	
			Intent intent = new Intent(this, ChangeChatBgActivity.class);
			startActivityInRC(intent);
		}
		break;

		case R.id.settings_main_im_chat_textsize: // IM聊天文字大小
		{ 
			editIMChatTextSize();
		}
		break;

		case R.id.settings_main_about: // 关于
		{	
			Intent intent = new Intent(this, AboutActivity.class);
			startActivityInRC(intent);
		}
		break;

		case R.id.settings_main_clear: // 清理/缓存
		{	
			Intent intent = new Intent(this, SettingsClearActivity.class);
			startActivityInRC(intent);
		}
		break;
		
		case R.id.settings_main_feedback:			// 软件反馈
		{
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivityInRC(intent);	
		}
		break;
		
		// The spinner started here is stopped by MyHandler when the check reports an error, no new
		// version, or an update.
		case R.id.settings_main_checkupdate:		// 检查更新	
		{
			// 检查更新
			checkUpdate();			
            // 旋转的图标
			mCheckUpdateView.setLoading(true);
		}
		break;
		
		case R.id.settings_main_logoutRC: 			// 登出RaidCall
		{
			// Every row is disabled before acting so nothing else can be opened while the session
			// is being left.
			mLogoutView.setLoading(true);
			setAllViewsDisable();
			
			LogUtil.i(TAG, "Click logout");
			
			// mLeaveRCClicked is set here and never reset in this class, so logout runs at most
			// once per activity instance; later clicks only log.
			if (!mLeaveRCClicked)
			{
				mLeaveRCClicked = true;
				LogUtil.d(TAG, "\ufffd\u00d1\ufffd\ufffdc\ufffd\ufffd[\ufffd\u01f3\ufffd]\ufffd\u0584\u04f5\u01f3\ufffd");
				logout();
			}
			else
			{
				LogUtil.d(TAG, "\ufffd\ufffd\ufffd\u0688\ufffd\ufffd\ufffd[\ufffd\u01f3\ufffd]\ufffd\ufffd[\ufffd\u02f3\ufffd]\ufffd\ufffd\ufffd@\ufffd\u03b5\ufffd[\ufffd\u01f3\ufffd]\ufffd\ufffd\ufffd\ufffd\ufffdo\u0427");
			}
		}
		break;
		
		// Quit shares the flag with logout, so once either has run, neither can run again from
		// this screen.
		case R.id.settings_main_quit:				// 退出App
		{
			mQuitView.setLoading(true);
			setAllViewsDisable();
			
			LogUtil.i(TAG, "Click quit");
			
			if (!mLeaveRCClicked)
			{
				mLeaveRCClicked = true;
				LogUtil.d(TAG, "\ufffd\u00d1\ufffd\ufffdc\ufffd\ufffd[\ufffd\u02f3\ufffd]\ufffd\u0584\ufffd\ufffd\u02f3\ufffd");
				quit();
			}
			else
			{
				LogUtil.d(TAG, "\ufffd\ufffd\ufffd\u0688\ufffd\ufffd\ufffd[\ufffd\u01f3\ufffd]\ufffd\ufffd[\ufffd\u02f3\ufffd]\ufffd\ufffd\ufffd@\ufffd\u03b5\ufffd[\ufffd\u02f3\ufffd]\ufffd\ufffd\ufffd\ufffd\ufffdo\u0427");
			}
		}
		break;

		default:
			break;
		}
	}
	
	// 转到Profile页面
	private void forwardProfileActivity(Roster user)
	{
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("roster", user);
		startActivityInRC(intent);
	}
	
	// 设置自己的头像
	private void setPortrait()
	{
		// The app-wide cached portrait is tried first; the async loader is used only when no
		// cached drawable is available.
		Drawable mine = RcApplication.getContext().getMyportrait();
		
		// 圆角
		mine = ImageUtil.getRoundedCornerDrawable(mine, 7.0f);
		
		if(mine != null)
		{
			mMyPortraitView.setImageDrawable(mine);
		}
		else
		{
			// The loader is created lazily and reused by later refreshes, such as the delayed
			// WHAT_REFRESH_PORTRAIT message.
			if(mAsyncImageLoader == null)
			{
				mAsyncImageLoader = new AsyncImageLoader();
			}				
					
			// The loader can return a drawable at once or deliver it later through imageLoaded;
			// both paths cache the unrounded drawable app-wide and show a copy rounded with radius
			// 7.
			Drawable drawable = mAsyncImageLoader.loadDrawable(true,
											 1,
											 RcApplication.getContext().getUid(), 
											 FriendUtil.getPhotoUrl(RcApplication.getContext().getUid()),
											 null,
											 new IImageCallback()
											{
									
												@Override
												public void imageLoaded(
														Drawable imageDrawable,
														ImageView imageView,
														String imageUrl)
												{
													// A failed load falls back to the default portrait,
													// which is then cached and shown just like a real
													// one.
													if(imageDrawable == null)
													{
														imageDrawable = getResources().getDrawable(R.drawable.ic_portrait_default);
													}	
													
													RcApplication.getContext().setMyportrait(imageDrawable);
													
													// 圆角
													imageDrawable = ImageUtil.getRoundedCornerDrawable(imageDrawable, 7.0f);
													
													mMyPortraitView.setImageDrawable(imageDrawable);
												}
												
												// Bitmap results are ignored; only the Drawable
												// overload updates the portrait view.
												@Override
												public void imageLoaded(
														Bitmap imageDrawable,
														ImageView imageView,
														String imageUrl)										
												{
												}
											});
			
			if(drawable != null)
			{
				RcApplication.getContext().setMyportrait(drawable);
				
				// 圆角
				drawable = ImageUtil.getRoundedCornerDrawable(drawable, 7.0f);
				
				mMyPortraitView.setImageDrawable(drawable);
			}
		}
	}
	
	// 设置自己的昵称
	private void setNick()
	{
		// The nick is filled only when getRcPhase() returns 4, the same phase MyHandler requires
		// before it handles any message.
		if (RcApplication.getContext().getRcPhase() == 4)
		{	
			if(RcApplication.getContext().getMe() == null)
			{
				LogUtil.i(TAG, "Get single account info for nick");
				
				// The current time serves as the request id; the callback acts only on a reply
				// carrying this same id and ignores every other reply.
				final long now = System.currentTimeMillis();
				
				// 以自己的uid请求资料
				Fetcher.getInstance().getSingleAccountInfo(RcApplication.getContext().getUid(), now, new IAccountEvent()
				{	
					@Override
					public void onAccountStatus(int code, long requestId, final Roster user)
					{
						// After the matching reply, the entry keyed by this id is removed from the
						// shared account-event map, and the view work is posted to the UI thread.
						if (requestId == now)
						{
							// 移除
							ProtoEvent.getInstance().getAccountEvents().remove(requestId);
							
							runOnUiThread(new Runnable()
							{
	
								@Override
								public void run()
								{
									// A null user leaves the nick view unchanged; a non-null one
									// is cached as me, so later calls take the else branch and
									// read the nick directly.
									if (user != null)
									{
										// 保存我的信息
										RcApplication.getContext().setMe(user);
										
										// 显示昵称
										mMyNickView.setText(user.getDisplayName());
									}
								}
							});
						}
					}
				});
			}
			else
			{
				// 显示昵称
				mMyNickView.setText(RcApplication.getContext().getMe().getNick());
			}
		}
	}

	// 退出App
	private void quit()
	{
		// 退出App
		LoginLogoutUtil.quitApp(true);
	}

	// 登出RC
	private void logout()
	{
		// 登出
		LoginLogoutUtil.logoutApp();
		
		// 发送Broadcast
		Intent br = new Intent("tw.com.braderix.android.action.LOGOUT");
		// The logout broadcast reaches only receivers that hold BROADCAST_PERMISSION.
		RcApplication.getContext().sendBroadcast(br, RcApplication.BROADCAST_PERMISSION);
	}

	// 检查更新
	private void checkUpdate()
	{
		// The check runs off the UI thread; arguments are positional, with index 0 the listener,
		// this activity, and index 1 the force flag, which this method passes as false.
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>()
		{
			@Override
			protected Void doInBackground(Object... arg0)
			{
				// 回调
				UpdateAppUtil.OnCheckUpdateListener listener = (UpdateAppUtil.OnCheckUpdateListener) arg0[0];
				
				// 是否强制更新
				boolean force = (Boolean) arg0[1];
				
				UpdateAppUtil.checkUpdate(listener, force);						
				
				return null;
			}
		};	
		task.execute(new Object[] { this, false });
	}

	@Override
	public void onCheckUpdateResult(UpdateAppUtil.UpdateInfo obj, int err)
	{
		// Converts the result into a handler message so views are touched only on the handler's
		// thread. A null info with err 1 becomes WHAT_ERROR, and with err 0 WHAT_NO_NEWVERSION;
		// any other err with a null info sends nothing. A non-null info becomes WHAT_SHOW_UPDATE,
		// with err carried in arg1.
		Message msg = mHandler.obtainMessage();
		
		if (obj == null)
		{
			if (err == 1)
			{
				msg.what = MyHandler.WHAT_ERROR;
				mHandler.sendMessage(msg);
			}
			else if (err == 0)
			{
				msg.what = MyHandler.WHAT_NO_NEWVERSION;
				mHandler.sendMessage(msg);
			}
		}
		else
		{
			msg.what = MyHandler.WHAT_SHOW_UPDATE;
			msg.arg1 = err;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}

	// 下载新版本
	private void downloadNewVersion(final String url)
	{	
		// The dialog cannot be cancelled, so it stays until MyHandler dismisses it on
		// WHAT_INSTALL_APK. The download is started with id 50, which onDownloadFinished matches
		// and MyHandler turns into the file name 50.apk under FileUtil.downloadPath().
		mDownloadingDialog = new RcProgressDialog(this);
		mDownloadingDialog.setTitle(R.string.downloading_new_version);
		mDownloadingDialog.setCancelable(false);
		mDownloadingDialog.show();
		mDownloadingDialog.setStyle(2);		
		
		// 下载路径
		final String path = FileUtil.downloadPath();
		
		// 下载apk
		Downloader.getInstance(getApplicationContext()).download(url, 50L, Downloader.FileType.APK, path, this);
	}	
	
	@Override
	public void onDownloading(final long taskId, final long finished, final long total, final String path)
	{
		// Progress reports are dropped while no dialog exists; otherwise the update runs on the UI
		// thread.
		if (mDownloadingDialog != null)
		{	
			runOnUiThread(new Runnable()
			{
	
				@Override
				public void run()
				{
					// Multiplying before dividing keeps integer precision, e.g. finished 512 of
					// total 2048 gives 51200 / 2048 = 25; a total of 0 or less leaves 0 and avoids
					// dividing by zero.
					int progress = 0; 
					if(total > 0)
					{	
						//进度百分比
						progress = (int) (finished * 100 / total);
					}	
					LogUtil.i(TAG, "\ufffd\ufffd\ufffdd\ufffd\u00b0\u6c7e\ufffdM\ufffd\ufffd=" + finished + "/" + total + ",\ufffd\ufffd" + progress + "/100");			
					
					// 设置进度
					mDownloadingDialog.setProgress(progress);
				}
			});
		}	
	}
	
	@Override
	public void onDownloadFinished(long taskId, boolean success, String path)
	{
		// Only task id 50, the id used in downloadNewVersion, is handled. The id travels in obj as
		// a boxed Long and success in arg1 as 1 or 0.
		if (taskId == 50)
		{
			Message msg = mHandler.obtainMessage();
			msg.what = MyHandler.WHAT_INSTALL_APK;
			msg.obj = taskId;
			msg.arg1 = success ? 1 : 0;
			mHandler.sendMessage(msg);
		}
	}

	// 显示-更新提示对话框
	private void showUpdatePromptDialog(final UpdateAppUtil.UpdateInfo obj, final boolean force)
	{
		// 实例化对话框
		mUpdatePromptDialog = new RcConfirmDialog(this);
		mUpdatePromptDialog.setTitle(R.string.new_version);
		mUpdatePromptDialog.setOnRcPositiveListenerListener(null, new RcConfirmDialog.OnRcDialogPositiveListener() 
		{	
			@Override
			public void onRcDialogPositive() 
			{
				// Accepting closes the prompt and starts the download from the update's url, which
				// then shows the progress dialog.
				mUpdatePromptDialog.dismiss();	
				
				downloadNewVersion(obj.getUrl());
			}
		});
		mUpdatePromptDialog.setOnRcNegativeListener(null,new RcConfirmDialog.OnRcDialogNegativeListener() 
		{	
			// For a forced update, declining quits the app instead of closing the dialog, and the
			// dialog is made non-cancelable below, so it cannot simply be dismissed.
			@Override
			public void onRcDialogNegative() 
			{
				// 是否强制更新	
				if (force)
				{
					// 退出RaidCall
					LoginLogoutUtil.quitApp(true);
				}
				else
				{	
					mUpdatePromptDialog.dismiss();
				}
			}
		});

		// 标题
		mUpdatePromptDialog.setTitle(R.string.new_version);	
		
		// The force flag also chooses the prompt string; the update message is formatted into
		// whichever string is chosen.
		if (force)
		{
			mUpdatePromptDialog.setText(String.format(getText(R.string.new_version_force_prompt).toString(), obj.getUpdateMessage()));
			mUpdatePromptDialog.setCancelable(false);
		}
		else
		{
			mUpdatePromptDialog.setText(String.format(getText(R.string.new_version_updateinfo_prompt).toString(), obj.getUpdateMessage()));
			mUpdatePromptDialog.setCancelable(true);
		}
		
		// 显示提示对话框
		mUpdatePromptDialog.show();			
	}

	@Override
	public void onPageChanged(int page)
	{
		// Only page 3 is logged; other page changes do nothing here.
		if (page == 3)
		{
			LogUtil.i(TAG, "\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----\ufffdO\ufffd\ufffd--");
		}
	}	

	@Override
	protected void onDestroy()
	{
		// Dialogs are closed before super.onDestroy so none stays attached to the finishing
		// window.
		closeAllDialogs();
		
		if (getIMMgr() != null)
		{	
			// 移除资料变化的回调
			getIMMgr().removeMeChangedEvent(this);
		}	
		
		// Clearing the reference makes any queued or delayed message, such as the 3000 ms portrait
		// refresh, return early in handleMessage.
		if(mHandler != null && mHandler.mActivity != null)
		{
			// 释放对Activity的引用
			mHandler.mActivity.clear();
		}
		
		super.onDestroy();
	}
	
	
	// 关闭所有对话框
	private void closeAllDialogs()
	{
		closeProgressDialog();
		closeDialog(mDownloadingDialog);
	}
	
	@Override
	public void onMeChanged(int type)
	{
		// Type 1 clears the cached portrait so setPortrait must reload it, and waits 3000 ms
		// before refreshing; type 2 refreshes the nick at once; other types do nothing.
		if (type == 1 && mHandler != null)
		{	
			RcApplication.getContext().setMyportrait(null);
			
			// 刷新头像
			mHandler.sendEmptyMessageDelayed(MyHandler.WHAT_REFRESH_PORTRAIT, 3000);
		}
		else if (type == 2 && mHandler != null)
		{	
			// 刷新昵称
			mHandler.sendEmptyMessage(MyHandler.WHAT_REFRESH_NICK);
		}
	}
	
	// 让所有的可点击View失效，要么离开RaidCall退出APP，要么取消绑定，过程当中不能重复点击
	private void setAllViewsDisable()
	{
		mMeLayout.setEnabled(false);
		mRemindView.setEnabled(false);
		mChatBgView.setEnabled(false);
		mIMChatTextSizeView.setEnabled(false);
		mAboutView.setEnabled(false);
		mClearView.setEnabled(false);
		mFeedbackView.setEnabled(false);
		mCheckUpdateView.setEnabled(false);
		mLogoutView.setEnabled(false);
		mQuitView.setEnabled(false);
	}
	
	/**
	 * Holds the activity through a WeakReference so pending messages do not keep a destroyed
	 * activity alive; each what-code maps to one branch of handleMessage.
	 */
	private static class MyHandler extends Handler
	{
		// 出错了，稍后重试
		private final static int WHAT_ERROR = 0x01;
		
		// 显示新版本提示信息
		private final static int WHAT_SHOW_UPDATE = 0x02;  

		// 没有新版本
		private final static int WHAT_NO_NEWVERSION = 0x03;  

		// 安装新版本
		private final static int WHAT_INSTALL_APK = 0x04;  
		
		// 刷新头像
		private final static int WHAT_REFRESH_PORTRAIT = 0x05;
		
		// 刷新昵称
		private final static int WHAT_REFRESH_NICK = 0x06;
		   
        WeakReference<SettingsMainActivity> mActivity;   

        MyHandler(SettingsMainActivity activity)
        {   
        	mActivity = new WeakReference<SettingsMainActivity>(activity);
        }   

        @Override   
        public void handleMessage(Message msg)
        {   
        	// Every message is dropped unless getRcPhase() returns 4 and the activity is still
        	// reachable; a surviving message first closes any progress dialog.
        	if (RcApplication.getContext().getRcPhase() != 4)
        	{
        		return;
        	}
        	
        	SettingsMainActivity act = mActivity.get();
        	if(act == null)
        	{
        		return;
        	}
        	
			// 关闭对话框
			act.closeProgressDialog();
        	
        	if (msg.what == WHAT_ERROR) // 网络似乎不太给力，请稍后重试
        	{		
        		// 停止旋转
        		act.mCheckUpdateView.setLoading(false);
        		
        		// 提示消息
				act.showToast(R.string.network_broken_retry);
        	}
        	else if (msg.what == WHAT_NO_NEWVERSION) // 当前版本已是最新版本，无需升级
    		{
        		// 停止旋转
        		act.mCheckUpdateView.setLoading(false);
        		
        		// 提示消息
				act.showToast(R.string.your_app_latest);
    		}
        	else if (msg.what == WHAT_SHOW_UPDATE) // 显示新版本信息
    		{
        		// 停止旋转
        		act.mCheckUpdateView.setLoading(false);
        		
        		// A null info is ignored; otherwise isForce() decides whether the forced or the
        		// optional prompt is shown.
        		UpdateAppUtil.UpdateInfo obj = (UpdateAppUtil.UpdateInfo) msg.obj;
        		if (obj != null)
        		{
        			// 强制升级
					if (obj.isForce()) 
					{
						// 显示更新提示对话框-AlertDialog
						act.showUpdatePromptDialog(obj, true);
					} 
					else 
					{
						// 显示更新提示对话框-AlertDialog
						act.showUpdatePromptDialog(obj, false);
					}
        		}
    		}
        	else if (msg.what == WHAT_INSTALL_APK) // 安装apk
    		{
				// 下载任务ID
				long taskId = (Long) msg.obj;

				// 结束下载"新版本..."对话框
				if (act.mDownloadingDialog != null && act.mDownloadingDialog.isShowing())
				{
					act.mDownloadingDialog.dismiss();
				}

				// 下载是否成功
				boolean success = (msg.arg1 == 1);

				// The toast only reports a successful download. Installing also requires the file
				// downloadPath()/taskId.apk, e.g. .../50.apk, to exist; otherwise update_failed is
				// shown.
				if (success)
				{
					// 下载完毕
					act.showToast(R.string.download_finished);
				}
				
				// 由TaskId代表存档的文件名，路径
				String path = FileUtil.downloadPath() + "/" + taskId + ".apk";
				if (success && new File(path).exists())
				{
					// 安装新版本
					PkgUtil.installApk(act, path);
				}
				else
				{
					// 更新失败
					act.showToast(R.string.update_failed);
				}		
    		}  
        	else if (msg.what == WHAT_REFRESH_PORTRAIT)
        	{	
        		// 设置头像
        		act.setPortrait();
        	}
        	else if (msg.what == WHAT_REFRESH_NICK)
        	{
        		// 设置昵称
        		act.setNick();
        	}	
        }   
	}
}
