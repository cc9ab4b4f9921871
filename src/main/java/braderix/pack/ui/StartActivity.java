/*
 * Splash screen that either skips straight to MainActivityGroup when an account and key are
 * already held in memory, or prepares the app and runs an update check before starting the service
 * and signing in. The update check races a 500 ms timer, and claimCheckUpdate lets only the first
 * of the two call doSecondPreparationForRC. That method opens the service and then signs in with
 * the latest stored account, or opens the login screen. A forced update instead shows a prompt
 * that downloads the APK as task 50, shows progress, installs it and finishes. A second timer caps
 * the auto-login wait and falls back to the login screen.
 */
package braderix.pack.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import braderix.db.AccountDbHelper;
import braderix.db.RcDbHelperManager;
import braderix.pack.R;
import braderix.pack.model.RcAccount;
import braderix.utils.ActivityUtil;
import braderix.utils.EmotionUtil;
import braderix.utils.FileUtil;
import braderix.utils.GlobalExceptionHandler;
import braderix.utils.LogUtil;
import braderix.utils.LoginLogoutUtil;
import braderix.utils.PkgUtil;
import braderix.utils.SharedPreferencesUtil;
import braderix.utils.StateUtil;
import braderix.utils.UpdateAppUtil;
import braderix.utils.UserData;
import braderix.utils.net.DownloadExecutor;
import braderix.utils.net.Downloader;
import braderix.views.RcConfirmDialog;
import braderix.views.RcMessageDialog;
import braderix.views.RcProgressDialog;

public class StartActivity extends PreparingLoginAppActivity implements
		UpdateAppUtil.OnCheckUpdateListener, DownloadExecutor.OnDownloadListener {

	private final String TAG = "StartActivity";

	private RcMessageDialog mMsgDialog;

	private RcConfirmDialog mUpdatePromptDialog;

	private RcProgressDialog mDownloadingDialog;

	private RcAccount mRcAccount = null;

	/**
	 * Counts 500 ms ticks, not seconds. With a limit of 6, the seventh tick trips the timeout,
	 * which is about 3 s after scheduling because the first tick fires at once.
	 */
	private int mCheckUpdateTimeCount = 0;

	private int mBindServiceTimeCount = 0;

	/**
	 * Same tick counting: a limit of 10 trips on the eleventh tick, about 5 s after the auto-login
	 * starts.
	 */
	private int mLoginTimeCount = 0;

	// 检查升级的超时秒数
	private final int CHECKUPDATE_TIMEOUT_SECONDS = 6;

	// 绑定服务的超时秒数
	private final int BINDSERVICE_TIMEOUT_SECONDS = 20;

	// 登录超时秒数
	private final int LOGIN_TIMEOUT_SECONDS = 10;

	/**
	 * Set true once setup in onCreate is done and cleared in onDestroy, so an update result
	 * arriving after the screen is gone does nothing.
	 */
	private boolean mInActivity = false;

	/**
	 * Non-null means the current update check is still unclaimed; claimCheckUpdate reads it and
	 * nulls it under the object lock.
	 */
	private Timer mCheckUpdateTimer = null;

	private Timer mServiceTimer = null;

	private Timer mLoginTimer = null;

	private Bitmap mBitmap;

	private void cancelCheckUpdateTimer() {
		if (mCheckUpdateTimer != null) {
			mCheckUpdateTimer.cancel();
			mCheckUpdateTimer = null;
		}
	}

	private void cancelServiceTimer() {
		if (mServiceTimer != null) {
			mServiceTimer.cancel();
			mServiceTimer = null;
		}
	}

	private void cancelLoginTimer() {
		if (mLoginTimer != null) {
			mLoginTimer.cancel();
			mLoginTimer = null;
		}
	}

	// Returns true only for the first of the timeout and the check result to end the check.
	private synchronized boolean claimCheckUpdate() {
		if (mCheckUpdateTimer == null) {
			return false;
		}
		cancelCheckUpdateTimer();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When forwardOrNot has already started the main screen and called finish, none of the
		// splash setup below may run.
		if(forwardOrNot())
			return;
		//先获取一下当前的localName
		String currentUilName = RcApplication.getContext().getCurrentUilName();
		LogUtil.i2(TAG, "Current local name=" + currentUilName);
		doFirstPreparationForRC();
		initViews();
		mInActivity = true;
		checkUpdate();
	}

	private boolean forwardOrNot(){
		boolean ret = false;
		
		// The database has to be usable before the in-memory account state is read.
		RcDbHelperManager.getInstance(getApplicationContext()).openOrNot();
		String account = RcApplication.getContext().getMemoryAccount();
		String key = RcApplication.getContext().getPkey();
		// Only whether a key exists is logged, never its value.
		LogUtil.i2(TAG, "ACCOUNT=" + account + ",KEY=" + (TextUtils.isEmpty(key) ? "" : "***"));
		if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(key)){
			Intent intent = new Intent(StartActivity.this,MainActivityGroup.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivityInRC(intent);
			StartActivity.this.finish();
			
			ret = true;
		}
		
		return ret;
	}
	
	private boolean youAreTheOne() {
		boolean ret = false;
		ArrayList<String> authorizedImeis = new ArrayList<String>();
		authorizedImeis.add("353918058392909");
		authorizedImeis.add("A1000032D0AAAA");
		authorizedImeis.add("358103043330778");
		authorizedImeis.add("860641020691283");
		authorizedImeis.add("A1000020D50099");
		authorizedImeis.add("359614042863550");
		authorizedImeis.add("358217042617256");
		authorizedImeis.add("087375016540633");
		authorizedImeis.add("358537043700045");
		authorizedImeis.add("A0000039782C48");
		authorizedImeis.add("352212042504279");
		authorizedImeis.add("A1000023DA6B0B");
		authorizedImeis.add("354386052308876");
		authorizedImeis.add("351729059681998");
		authorizedImeis.add("866853018683438");
		authorizedImeis.add("990000725204590");
		authorizedImeis.add("352775042753138");
		authorizedImeis.add("357484040355005");
		authorizedImeis.add("355465055502948");
		TelephonyManager TelephonyMgr = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String yourIMEI = TelephonyMgr.getDeviceId();
		for (String authorizedImei : authorizedImeis) {
			if (yourIMEI == null || authorizedImei.equalsIgnoreCase(yourIMEI)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	private void doFirstPreparationForRC() {
		LogUtil.deleteTestLogFiles();
		// A snapshot of the tracked activity names is kept in UserData and logged before the list
		// is cleared below.
		UserData.sAllActivitiesNamesBeforeStartRC = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdRC\ufffdr--All Activities names\n"
				+ ActivityUtil.getAllActivitiesNames();
		LogUtil.d(TAG, UserData.sAllActivitiesNamesBeforeStartRC);
		ActivityUtil.clearActivities();
		// After clearing, this activity is the only tracked one, registered under the class name
		// of its oldest parent activity.
		ActivityUtil.addActivity(this, oldestParentActivity().getClass()
				.getCanonicalName());
		RcApplication.getContext().setRcPhase(0);
		StateUtil.resetAllStaticVariables();
		// 取得版本信息
		try {
			// If the package lookup fails, only the stack trace is printed and version code and
			// name are left unset.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					RcApplication.getContext().getPackageName(), 0);
			RcApplication.getContext().setVersionCode(packageInfo.versionCode);
			RcApplication.getContext().setVersionName(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 建立目录，文件...
		FileUtil.createFolders();
		// 打开数据库
		RcDbHelperManager.getInstance(getApplicationContext()).open();
		// 给Java指定UncaughtException訊息的handler
		Thread.setDefaultUncaughtExceptionHandler(GlobalExceptionHandler.getInstance());
		//还原最大ID
		SharedPreferencesUtil.getInstance().setMaxIdBefore51();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		
		// The bitmap is read from assets; on an IOException it stays null and the view is shown
		// with no image.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ImageView image = new ImageView(this);
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mBitmap = null;
		try {
			InputStream is = getAssets().open("bg_starting_app.jpg");
			mBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			mBitmap = null;
		}
		if (mBitmap != null) {
			image.setImageBitmap(mBitmap);
		}
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		setContentView(image);
	}

	// 开启服务并登录
	private void doSecondPreparationForRC() {
		// The service is opened before login; this runs either from the check timer thread or from
		// the update result callback.
		RcApplication.getContext().openService();
		login();
	}

	/**
	 * 开始检查升级
	 */
	protected void checkUpdate() {
		// Any earlier check timer is dropped so only one timeout can race this check's result.
		cancelCheckUpdateTimer();
		mCheckUpdateTimer = new Timer();
		mCheckUpdateTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (mCheckUpdateTimer != null) {
					LogUtil.i(TAG, "*********\ufffd\ufffd\ufffd\u0699z\ufffd\ufffd\ufffd\ufffd\u00a3\ufffd\ufffd\u0115r=" + mCheckUpdateTimeCount);
					// Each tick increments the shared counter; past the limit, claimCheckUpdate
					// decides whether the timeout or the result owns the next step.
					if (++mCheckUpdateTimeCount > CHECKUPDATE_TIMEOUT_SECONDS) {
						if (claimCheckUpdate()) {
							doSecondPreparationForRC();
						}
					}
				}

			}
		}, 0, 500);
		// The check itself runs off the UI thread. The parameters are this activity as the result
		// listener and true for the no-update tip flag.
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				UpdateAppUtil.OnCheckUpdateListener listener = (UpdateAppUtil.OnCheckUpdateListener) params[0];
				boolean showNoUpdateTipOrNot = (Boolean) params[1];
				UpdateAppUtil.checkUpdate(listener, showNoUpdateTipOrNot);
				return null;
			}
		};
		task.execute(StartActivity.this, true);
	}

	private void bindServiceTimeout() {
		Looper.prepare();
		mMsgDialog = new RcMessageDialog(this);
		mMsgDialog.setOnRcPositiveListenerListener(null,
				new RcMessageDialog.OnRcDialogPositiveListener() {

					@Override
					public void onRcDialogPositive() {
						LoginLogoutUtil.quitApp(false);
					}
				});
		mMsgDialog.setCancelable(false);
		mMsgDialog.setText(R.string.app_exception_restart);
		mMsgDialog.show();
		Looper.loop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The decor view has its laid-out size once the window gains focus. The size is stored
			// both in the application object and in preferences before EmotionUtil.setScale runs.
			int w = getWindow().getDecorView().getWidth();
			int h = getWindow().getDecorView().getHeight();
			RcApplication.getContext().setScreenWidth(w);
			RcApplication.getContext().setScreenHeight(h);
			SharedPreferencesUtil.getInstance().setScreenWidth(w);
			SharedPreferencesUtil.getInstance().setScreenHeight(h);
			EmotionUtil.setScale();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {
		// Back is consumed and ignored, so the user cannot leave the splash screen while setup is
		// running.
		case KeyEvent.KEYCODE_BACK: {
			break;
		}
		default: {
			consumed = super.onKeyDown(keyCode, event);
			break;
		}
		}

		return consumed;
	}

	/**
	 * 取得上次登录的帳號，如果有自動登錄並記住密碼，自動登錄，否則進入登錄界面
	 */
	private void login() {
		// Clears any earlier login timer so a repeated login does not leave two timeouts running.
		cancelLoginTimer();
		mRcAccount = AccountDbHelper.getInstance(getApplicationContext())
				.getLatestAccount();
		boolean autoLogin = false;
		if (mRcAccount != null) {
			autoLogin = mRcAccount.isAutoLogin();
		}
		if (autoLogin) {
			if (mRcAccount != null) {
				// Silent login needs both flags. For example, an account with auto-login on but
				// remember-password off goes to the login screen.
				if (mRcAccount.isRememberPassword()) {
					mLoginTimer = new Timer();
					mLoginTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							if (mLoginTimer != null) {
								LogUtil.i(TAG, "*********\ufffd\ufffd\ufffd\u06b5\ufffd\ufffd\ub8ec\ufffd\u0115r=" + mLoginTimeCount);
								// Once the limit is passed, the timer is stopped. The timeout is
								// skipped only when the app phase is 4.
								if (++mLoginTimeCount > LOGIN_TIMEOUT_SECONDS) {
									cancelLoginTimer();
									if(RcApplication.getContext().getRcPhase() != 4) {
										loginTimeout();
									}
								}
							}
						}

					}, 0, 500);
					// These flags are set before the login call with the stored account and key.
					RcApplication.getContext().setWannaRememberPassword(true);
					RcApplication.getContext().setWannaAutoLogin(true);
					login(mRcAccount.getAccount(), mRcAccount.getKey(), true,
							true);
				} else {
					forwardLoginActivity(StartActivity.this, false);
				}
			} else {
				forwardLoginActivity(StartActivity.this, false);
			}
		} else {
			forwardLoginActivity(StartActivity.this, false);
		}
	}

	@Override
	protected void loginFailed() {
		Log.w(TAG, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
		forwardLoginActivity(StartActivity.this, false);
	}

	private void loginTimeout() {
		// The timeout fires on the Timer thread, so the toast and the fall-back to the login
		// screen are posted to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showToast(R.string.login_timeout);
				loginFailed();
			}
		});
	}

	private void closeAllDialogs() {
		closeDialog(mUpdatePromptDialog);
		closeDialog(mDownloadingDialog);
		closeDialog(mMsgDialog);
	}

	// 升级版本结果
	@Override
	public void onCheckUpdateResult(final UpdateAppUtil.UpdateInfo updateInfo, int errCode) {
		// Stopping the check timer first keeps its timeout from also starting the service for this
		// same check; after the timeout only a forced update is still acted on.
		boolean first = claimCheckUpdate();
		// A result that arrives after onDestroy is ignored, because mInActivity is false by then.
		if (mInActivity) {
			// A forced update is shown even when the timeout already claimed the check. The login
			// timer is stopped first so it cannot open the login screen over the prompt.
			if (updateInfo != null && updateInfo.isForce()) {
				runOnUiThread(new Runnable() {

					public void run() {
						cancelLoginTimer();
						showUpdatePromptDialog(updateInfo, updateInfo.isForce());
					}
				});
			} else {
				// errCode 1 logs a warning and 0 an info line; any other code logs nothing but
				// still continues as below.
				if (errCode == 1) {
					LogUtil.w(TAG, "\ufffd\ufffd\ufffd\u04d5r\ufffdz\ufffd\ufffd\ufffd\ufffd\u00a3\ufffd\ufffdW\ufffdj\ufffd\ufffd\ufffd\ufffd");
				} else if (errCode == 0) {
					LogUtil.i(TAG, "\ufffd\ufffd\ufffd\u04d5r\ufffdz\ufffd\ufffd\ufffd\ufffd\u00a3\ufffd\ufffd]\ufffd\ufffd\ufffd\u00b0\u6c7e");
				}
				// The service is started only when this result, not the timeout, claimed the
				// check.
				if (first) {
					doSecondPreparationForRC();
				}
			}
		}
	}

	private void showUpdatePromptDialog(final UpdateAppUtil.UpdateInfo updateInfo,
			final boolean force) {
		mUpdatePromptDialog = new RcConfirmDialog(this);
		mUpdatePromptDialog.setTitle(R.string.new_version);
		RcConfirmDialog.OnRcDialogPositiveListener positive = new RcConfirmDialog.OnRcDialogPositiveListener() {

			@Override
			public void onRcDialogPositive() {
				mUpdatePromptDialog.dismiss();
				downloadNewVersion(updateInfo.getUrl());
			}
		};
		mUpdatePromptDialog.setOnRcPositiveListenerListener(null, positive);
		RcConfirmDialog.OnRcDialogNegativeListener negative = new RcConfirmDialog.OnRcDialogNegativeListener() {

			@Override
			public void onRcDialogNegative() {
				// Declining a forced update quits the app; declining an optional one just closes
				// the prompt.
				if (force) {
					LoginLogoutUtil.quitApp(true);
				} else {
					mUpdatePromptDialog.dismiss();
				}
			}
		};
		mUpdatePromptDialog.setOnRcNegativeListener(null, negative);
		mUpdatePromptDialog.setTitle(R.string.new_version);
		// A forced prompt cannot be cancelled, so the only ways out are download or quit.
		if (force) {
			mUpdatePromptDialog.setText(String.format(getText(
					R.string.new_version_force_prompt).toString(),
					updateInfo.getUpdateMessage()));
			mUpdatePromptDialog.setCancelable(false);
		} else {
			mUpdatePromptDialog.setText(String.format(getText(
					R.string.new_version_updateinfo_prompt).toString(),
					updateInfo.getUpdateMessage()));
			mUpdatePromptDialog.setCancelable(true);
		}
		mUpdatePromptDialog.show();
	}

	private void downloadNewVersion(String downloadUrl) {
		mDownloadingDialog = new RcProgressDialog(this);
		mDownloadingDialog.setTitle(R.string.downloading_new_version);
		mDownloadingDialog.setCancelable(false);
		mDownloadingDialog.show();
		mDownloadingDialog.setStyle(2);
		// The fixed task id 50 is what onDownloadFinished matches on; this activity receives the
		// progress and finish callbacks.
		Downloader.getInstance(getApplicationContext()).download(downloadUrl,
				50L, Downloader.FileType.APK, FileUtil.downloadPath(), this);

	}

	@Override
	public void onDownloadFinished(long taskId, boolean success,
			String savePath) {
		// Callbacks for other task ids are ignored.
		if (taskId == 50L) {
			if (mDownloadingDialog != null) {
				Context con = mDownloadingDialog.getContext();
				if (con != null) {
					if (mDownloadingDialog.isShowing()) {
						mDownloadingDialog.cancel();
					}
				}

			}
			if (success) {
				showToast(R.string.download_finished);
			}
			// 执行应用程序安装
			String path = FileUtil.downloadPath() + "/" + taskId + ".apk";
			if (success && new File(path).exists()) {
				PkgUtil.installApk(this, path);
			} else {
				showToast(R.string.update_failed);
			}

			// The splash finishes after a task-50 download whether it succeeded or failed.
			finish();
		}
	}

	@Override
	public void onDownloading(long taskId, final long current, final long total,
			String fileSavePath) {
		if (mDownloadingDialog != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int max = 0;
					// Multiplying as long before dividing gives a whole percent; for example,
					// 2,500,000 of 10,000,000 bytes gives 25. A total of zero or less leaves the
					// bar at 0.
					if (total > 0) {
						max = (int) ((current * 100) / total);
					}
					LogUtil.i(TAG, "\ufffd\ufffd\ufffdd\ufffd\u00b0\u6c7e\ufffdM\ufffd\ufffd=" + current + "/" + total + ",\ufffd\ufffd"
							+ max + "/100");
					mDownloadingDialog.setProgress(max);
				}
			});
		}

	}

	@Override
	protected void onDestroy() {
		// All timers are stopped so no later tick calls into the destroyed activity.
		cancelCheckUpdateTimer();
		cancelLoginTimer();
		cancelServiceTimer();
		mInActivity = false;
		closeAllDialogs();
		// The splash bitmap is released here because the view that showed it is being destroyed.
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		super.onDestroy();
	}

}
