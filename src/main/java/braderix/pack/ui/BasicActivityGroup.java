/*
 * Abstract ActivityGroup base that gives subclasses lifecycle logging, a three-part title bar,
 * toasts and one tracked progress dialog. Toasts and dialogs use the outermost parent activity
 * while it is alive. Each instance registers a receiver for three close actions in onCreate; the
 * receiver maps an action to a BasicHandler message, and the handler decides whether to route to
 * LoginActivity, finish now or finish after a delay. Instances are added to ActivityUtil on create
 * and removed as they finish. A user leave hint sends the whole task to the back, and
 * startActivityInRC keeps in-app launches from raising that hint.
 */
package braderix.pack.ui;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import braderix.db.RcDbHelperManager;
import braderix.im.IMMgr;
import braderix.pack.ChannelProcess;
import braderix.pack.R;
import braderix.utils.ActivityUtil;
import braderix.utils.LogUtil;
import braderix.views.RcProgressDialog;

public abstract class BasicActivityGroup extends ActivityGroup {

	private final String TAG = "BasicActivityGroup";

	/**
	 * Holds only the most recent toast; each showToast call replaces it.
	 */
	private Toast mToast;

	/**
	 * The one dialog this class tracks; showProgressDialog closes the previous one before
	 * replacing it, and onDestroy dismisses it if it is still showing.
	 */
	private RcProgressDialog mProgressDialog;

	/**
	 * Created in onCreate; both the close receiver and finishDelay post through it.
	 */
	private BasicHandler mBasicHandler;
	/**
	 * Set on registration and nulled on the first unregister, so a later unregister call does
	 * nothing.
	 */
	private CloseRCReceiver mCloseRCReceiver;

	/**
	 * Messages run on the looper of the thread that created it, which is the thread running
	 * onCreate.
	 */
	private static class BasicHandler extends Handler { // holds the activity weakly to avoid leaking it
		/**
		 * Codes start at 1 because CloseRCReceiver uses 0 to mean an unrecognised action.
		 */
		private static final int WHAT_LOGOUT_RC = 1;
		private static final int WHAT_KICKED_RC = 2;
		private static final int WHAT_QUIT_RC = 3;
		private static final int WHAT_FINISH = 4;
		/**
		 * Cleared in onDestroy, after which any queued message, including a delayed finish, finds
		 * null and is ignored.
		 */
		WeakReference<BasicActivityGroup> mActivity;

		BasicHandler(BasicActivityGroup activity) {
			mActivity = new WeakReference<BasicActivityGroup>(activity);
		};

		@Override
		public void handleMessage(Message msg) {
			BasicActivityGroup act = mActivity.get();
			if (act != null) {
				switch (msg.what) {
				// Logout acts only in a top-level activity that is not already finishing; a
				// MainActivityGroup is marked as a normal close, shows its finishing views and
				// launches LoginActivity without the kickoff extra before finishing.
				case WHAT_LOGOUT_RC:
					if (act.shouldBeFinish()) {
						if (act instanceof MainActivityGroup) {
							MainActivityGroup mm = (MainActivityGroup) act;
							mm.setNormalClose(true);
							mm.showFinishingViews();
							act.forwardLoginActivity(mm, false);
						}
						act.finish();
					}
					break;
				// Same as logout, except no finishing views are shown and LoginActivity gets
				// kickoff set to true.
				case WHAT_KICKED_RC:
					if (act.shouldBeFinish()) {
						if (act instanceof MainActivityGroup) {
							MainActivityGroup mm = (MainActivityGroup) act;
							mm.setNormalClose(true);
							act.forwardLoginActivity(mm, true);
						}
						act.finish();
					}
					break;
				// Quit skips the shouldBeFinish check here because finishDelay schedules
				// WHAT_FINISH, and that message runs the check when it arrives 2000 ms later.
				case WHAT_QUIT_RC:
					if (act instanceof MainActivityGroup) {
						MainActivityGroup mm = (MainActivityGroup) act;
						mm.setNormalClose(true);
						mm.showFinishingViews();
						act.finishDelay();
					} else {
						act.finishDelay();
					}
					break;
				// The activity may have become a child or started finishing during the delay, so
				// the state is checked again here.
				case WHAT_FINISH:
					if (act.shouldBeFinish()) {
						act.finish();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RcDbHelperManager.getInstance(getApplicationContext()).openOrNot();
		mBasicHandler = new BasicHandler(this);

		// The window feature request that follows has to come before setContentView, so subclasses
		// must call super.onCreate before setting their layout.
		LogUtil.i(TAG, "---------" + this.getClass().getCanonicalName()
				+ "---------onCreate---------");
		// all have a title, don't show by default.

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Keyed by the canonical class name of the outermost parent, so activities embedded in the
		// same group share a key; a top-level activity uses its own class name.
		ActivityUtil.addActivity(this, oldestParentActivity().getClass()
				.getCanonicalName());

		// Undone in onPause when finishing or in onDestroy, whichever runs first.
		registerCloseRCReceiver();
	}

	protected ProtoInterface getProtoInterface() {
		return ProtoInterface.getInstance();
	}

	/**
	 * Returns null when ProtoInterface has no instance; getIMMgr behaves the same way.
	 */
	protected ChannelProcess getChannelProcess() {
		if (getProtoInterface() != null)
			return getProtoInterface().getChannelProcess();
		return null;
	}

	protected IMMgr getIMMgr() {
		if (getProtoInterface() != null)
			return getProtoInterface().getIMMgr();
		return null;
	}

	/**
	 * 设置TitleBar，参数可不填，若不填则对应View会被隐藏
	 */
	protected void initTitle(CharSequence backText, CharSequence titleText,
			CharSequence rightText) {
		// The layout must contain rc_title_bar_left, rc_title_bar_title and rc_title_bar_right
		// before this is called, because each view is used without a null check.
		Button back = getTitleLeftView();
		if (backText == null) {
			// INVISIBLE rather than GONE keeps the button's space reserved in the bar.
			back.setVisibility(View.INVISIBLE);
			back.setOnClickListener(null);
		} else {
			back.setVisibility(View.VISIBLE);
			back.setText(backText);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickTitleLeft();
				}
			});
		}

		TextView title = getTitleMiddleView();
		if (titleText == null) {
			title.setVisibility(View.INVISIBLE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(titleText);
		}

		Button right = getTitleRightView();
		if (rightText == null) {
			right.setVisibility(View.INVISIBLE);
			right.setOnClickListener(null);
		} else {
			right.setVisibility(View.VISIBLE);
			right.setText(rightText);
			right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickTitleRight();
				}
			});
		}
	}

	/**
	 * 设置TitleBar，0表示对应View隐藏
	 */
	protected void initTitle(int backRes, int titleRes, int rightRes) {
		// A resource id of 0 becomes null; for example, initTitle(R.string.back,
		// R.string.im_change_chatbg, 0) shows the back button and the title and hides the right
		// button.
		initTitle(backRes == 0 ? null : getResources().getText(backRes),
				titleRes == 0 ? null : getResources().getText(titleRes),
				rightRes == 0 ? null : getResources().getText(rightRes));
	}

	/**
	 * 获取TitleBar左侧View
	 */
	protected Button getTitleLeftView() {
		return (Button) findViewById(R.id.rc_title_bar_left);
	}

	/**
	 * 获取TitleBar中间View
	 */
	protected TextView getTitleMiddleView() {
		return (TextView) findViewById(R.id.rc_title_bar_title);
	}

	/**
	 * 获取TitleBar右侧View
	 */
	protected Button getTitleRightView() {
		return (Button) findViewById(R.id.rc_title_bar_right);
	}

	/**
	 * 点击TitleBar左侧时回调，默认finish
	 */
	protected void clickTitleLeft() {
		// Subclasses may override this; the default closes the screen.
		finish();
	}

	/**
	 * 点击TitleBar右侧时回调，子类实现
	 */
	protected void clickTitleRight() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
				+ "------ Focus=" + hasFocus + " ---------");
	}

	protected void setSpinnerProgressBarRCStyle(ProgressBar bar) {
		bar.setIndeterminate(false);
		bar.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.progress_style_spinner));
	}

	protected void showToast(int res) {
		showToast(getResources().getString(res));
	}

	protected void showToast(CharSequence text) {
		// 当所在的ActivityGroup的Parent Activity被销毁的时候，使用当前的Activity
		Activity oldestParent = oldestParentActivity();
		if (oldestParent != null && !oldestParent.isFinishing()) {
			mToast = Toast.makeText(oldestParent, text, Toast.LENGTH_SHORT);
		} else { 
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}

		mToast.show();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
				+ "------onRestart---------");
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
				+ "------onStart---------");
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
				+ "------onResume---------");
		// Paired with moveRcToBack, which sets the flag to false; resuming any activity of this
		// class marks the app as in front.
		RcApplication.getContext().setAppForeground(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
				+ "------onPause---------");

		// Unregistering as soon as the activity is known to be finishing stops close broadcasts
		// from being handled during the rest of its teardown.
		if (this.isFinishing()) {
			LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
					+ "----Finishing--onPause---------");
			ActivityUtil.removeActivity(this);
			unregisterCloseRCReceiver();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
				+ "------onStop---------");

		// Removal is repeated here and again in onDestroy, each time for the same activity.
		if (this.isFinishing()) {
			LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
					+ "----Finishing--onStop---------");
			ActivityUtil.removeActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
				+ "------onDestroy---------");
		// Closed before super.onDestroy so the dialog does not outlive the screen that opened it.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			closeProgressDialog();
		}
		unregisterCloseRCReceiver();
		ActivityUtil.removeActivity(this);

		// Clearing the weak reference disarms any message still queued, including a pending
		// delayed WHAT_FINISH.
		if (mBasicHandler != null && mBasicHandler.mActivity != null) {
			mBasicHandler.mActivity.clear();
		}
		super.onDestroy();
	}

	/**
	 * A top-level activity uses itself as the context and a child uses its outermost parent; if
	 * that activity is finishing, the call returns without showing anything.
	 */
	protected void showProgressDialog(CharSequence title, boolean cancelable) {
		Activity oldestParent = oldestParentActivity();
		Context ctx;
		if (oldestParent == null) { 
			ctx = this;
		} else if (!oldestParent.isFinishing()) { 
									
			ctx = oldestParent;
		} else {
			return;
		}

		// Only one dialog is tracked, so the previous one is closed before the field is
		// overwritten.
		closeProgressDialog();
		mProgressDialog = new RcProgressDialog(ctx);
		mProgressDialog.setTitle(title);
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.show();
		// The style is applied after show.
		mProgressDialog.setStyle(1);
	}

	protected void showProgressDialog(CharSequence title, boolean cancelable,
			long timeout) {
		Activity oldestParent = oldestParentActivity();
		Context ctx;
		if (oldestParent == null) {
			ctx = this;
		} else if (!oldestParent.isFinishing()) { // 当所在的ActivityGroup的Parent Activity被销毁的时候，不能再弹ProgressDialog
			ctx = oldestParent;
		} else {
			return;
		}

		closeProgressDialog();
		mProgressDialog = new RcProgressDialog(ctx);
		mProgressDialog.setTitle(title);
		mProgressDialog.setCancelable(cancelable);
		// Only this variant sets a timeout; the value goes straight to RcProgressDialog.
		mProgressDialog.setTimeout(timeout);
		mProgressDialog.show();
		mProgressDialog.setStyle(1);
	}

	protected void showProgressDialog(CharSequence title) {
		showProgressDialog(title, true);
	}

	protected void showProgressDialog(int res) {
		showProgressDialog(getResources().getString(res));
	}

	protected void showProgressDialog(int res, boolean cancelable) {
		showProgressDialog(getResources().getString(res), cancelable);
	}

	protected void showProgressDialog(int res, boolean cancelable, long timeout) {
		showProgressDialog(getResources().getString(res), cancelable, timeout);
	}

	protected void closeProgressDialog() {
		if (mProgressDialog != null) {
			// Dismisses only a dialog that is showing; the field still refers to the dialog
			// afterwards.
			Context ctx = mProgressDialog.getContext();
			if (ctx != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
	}

	/**
	 * WHAT_FINISH arrives 2000 ms later and checks shouldBeFinish again; nothing is sent if the
	 * handler is null.
	 */
	private void finishDelay() {
		if (mBasicHandler != null)
			mBasicHandler.sendEmptyMessageDelayed(BasicHandler.WHAT_FINISH,
					2000);
	}

	private Activity oldestParentActivity() { // 返回最顶层的Parent Activity，没有则返回自身
		Activity activity;
		// Example: if activity A hosts group B and B hosts child C, a call from C walks from C to
		// B to A and returns A, because A is not a child.
		if (!this.isChild()) {
			activity = this;
		} else {
			activity = getParent();
			while (activity != null && activity.isChild()) {
				activity = activity.getParent();
			}

			// A parent chain that ends in null falls back to this activity, so the result is never
			// null.
			if (activity == null)
				activity = this;
		}
		return activity;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
				+ "------onUserLeaveHint---------");
		// Any user leave hint, such as pressing Home, sends the whole task to the back rather than
		// just this activity.
		moveRcToBack();
	}

	protected void startActivityInRC(Intent intent) {
		// NO_USER_ACTION stops Android from calling onUserLeaveHint on the activity being paused,
		// so moving between the app's own screens does not trigger moveRcToBack; the flag is added
		// to the caller's intent object.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	protected void startActivityInRC(Context context, Intent intent) {
		// A null context falls back to launching from this activity.
		if (context == null)
			startActivityInRC(intent);
		else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			context.startActivity(intent);
		}
	}

	protected void startActivityForResultInRC(Intent intent, int requestCode) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivityForResult(intent, requestCode);
	}

	protected void forwardLoginActivity(Context context, boolean kicked) {
		// Sets the application phase to 1 before the login screen starts.
		RcApplication.getContext().setRcPhase(1);
		Intent intent = new Intent(this, LoginActivity.class);
		if (kicked) {
			// The kickoff extra is present only for a kick; a plain logout leaves it unset.
			intent.putExtra("kickoff", true);
		}
		startActivityInRC(context, intent);
		// Finishes this activity right after launching login.
		finish();
	}

	protected void moveRcToBack() {
		LogUtil.i(TAG, "----------" + this.getClass().getCanonicalName()
				+ "------moveRcToBack---------");
		Activity activity = oldestParentActivity();
		if (activity == null || activity.isFinishing())
			activity = this;
		// moveTaskToBack(true) moves the task even when the chosen activity is not its root; a
		// finishing parent is replaced by this activity.
		activity.moveTaskToBack(true);
		RcApplication.getContext().setAppForeground(false);
	}

	protected int getAppVersionCode() {
		// Returns 0 if the package lookup fails.
		int versionCode = 0;
		PackageManager pm = this.getApplicationContext().getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi != null)
			versionCode = pi.versionCode;
		return versionCode;
	}

	protected String getAppVersionName() {
		PackageManager pm = this.getApplicationContext().getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// If the lookup fails, the localized unknown string is returned instead of null.
		if (pi == null)
			return getResources().getString(R.string.unknown);

		return pi.versionName;
	}

	protected void hideInputMethod(EditText editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the edit text's window token; a null edit text does nothing.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	private boolean shouldBeFinish() {
		// Children embedded in an ActivityGroup and activities already finishing do not finish
		// themselves on close messages.
		return !isChild() && !isFinishing();
	}

	private void registerCloseRCReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("tw.com.braderix.android.action.LOGOUT");
		filter.addAction("tw.com.braderix.android.action.KICKED");
		filter.addAction("tw.com.braderix.android.action.QUIT");
		mCloseRCReceiver = new CloseRCReceiver();
		// Only senders holding RcApplication.BROADCAST_PERMISSION can deliver these actions; a
		// null scheduler makes onReceive run on the main thread.
		registerReceiver(mCloseRCReceiver, filter, RcApplication.BROADCAST_PERMISSION, null);
	}

	private void unregisterCloseRCReceiver() {
		try {
			if (mCloseRCReceiver != null) {
				unregisterReceiver(mCloseRCReceiver);
				mCloseRCReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class CloseRCReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			int what = 0;
			// Any other action leaves what at 0, and the broadcast is dropped.
			if ("tw.com.braderix.android.action.LOGOUT".equals(action))
				what = BasicHandler.WHAT_LOGOUT_RC;
			else if ("tw.com.braderix.android.action.KICKED".equals(action))
				what = BasicHandler.WHAT_KICKED_RC;
			else if ("tw.com.braderix.android.action.QUIT".equals(action))
				what = BasicHandler.WHAT_QUIT_RC;
			// The work is handed to BasicHandler rather than done here, so it goes through the
			// weak reference and is ignored once onDestroy has cleared it.
			if (what != 0 && mBasicHandler != null)
				mBasicHandler.sendEmptyMessage(what); // 只需发出what即可
		}
	}

}
