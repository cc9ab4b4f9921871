/*
 * Base class for the app's screens. onCreate opens the database helper, creates a weakly
 * referencing handler, records the top-level activity name, drops the window title, registers the
 * activity with ActivityUtil and listens for logout, kick and quit broadcasts. Those broadcasts
 * and voice-group join results become handler messages, so finishing, forwarding to login and
 * opening the group screen run on the UI thread. Title, toast, dialog and keyboard helpers go
 * through oldestParentActivity, so nested child activities use their top-level host. The lifecycle
 * callbacks undo the registrations when the activity finishes or is destroyed.
 */
package braderix.pack.ui;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import braderix.db.RcDbHelperManager;
import braderix.db.StrangerDbHelper;
import braderix.im.IMMgr;
import braderix.pack.ChannelProcess;
import braderix.pack.ISessionEvent;
import braderix.pack.R;
import braderix.pack.model.Roster;
import braderix.proto.ChannelManager;
import braderix.proto.IVgEvent;
import braderix.utils.ActivityUtil;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.RcEnum;
import braderix.views.RcConfirmDialog;
import braderix.views.RcDialog2;
import braderix.views.RcProgressDialog;

public abstract class BasicActivity extends Activity {

	private final String TAG = "BasicActivity";

	/**
	 * The one progress dialog this activity tracks. Every showProgressDialog variant closes the
	 * previous one before replacing it. closeProgressDialog only dismisses it and keeps the
	 * reference, so isProgressDialogShowing still works afterwards.
	 */
	protected RcProgressDialog mProgressDialog;
	private Toast mToast;
	/**
	 * Set in registerCloseRCReceiver and reset to null after unregistering, so a second unregister
	 * call is skipped.
	 */
	private CloseRCReceiver mCloseRCReceiver;
	/**
	 * Null until onCreate runs, which is why finishDelay and onVgStatusBasic check it before
	 * posting.
	 */
	private BasicHandler mBasicHandler = null;

	/**
	 * Stores the top-level activity's canonical name in the application. Empty names and TActivity
	 * are skipped, so TActivity is never recorded as the current UI name.
	 */
	protected void setCurrentLocalName(){
		String cur = oldestParentActivity().getClass().getCanonicalName();
		if(!TextUtils.isEmpty(cur) && !TActivity.class.getCanonicalName().equals(cur)){
			RcApplication.getContext().setCurrentUiName(cur);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls openOrNot on the database helper manager before the subclass's own onCreate code
		// runs.
		RcDbHelperManager.getInstance(getApplicationContext()).openOrNot();
		// Created on the UI thread, so every message it handles runs there. It holds only a weak
		// reference to this activity.
		mBasicHandler = new BasicHandler(this);
		setCurrentLocalName();
		LogUtil.i(TAG, "----------" + getClass().getCanonicalName()+ "------onCreate---------");
		// requestWindowFeature must precede setContentView, so subclasses have to call
		// super.onCreate before inflating their layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registered under the top-level activity's name, so every child of one group shares that
		// name.
		ActivityUtil.addActivity(this,oldestParentActivity().getClass().getCanonicalName());
		// Undone in onPause when finishing, or in onDestroy.
		registerCloseRCReceiver();
	}
	/**
	 * The next two getters return null when this singleton is null.
	 */
	protected ProtoInterface getProtoInterface(){
		return ProtoInterface.getInstance();
	}
	protected ChannelProcess getChannelProcess() {
		return getProtoInterface() != null ? getProtoInterface().getChannelProcess()
				: null;
	}
	protected IMMgr getIMMgr() {
		return getProtoInterface() != null ? getProtoInterface().getIMMgr() : null;
	}
	/**
	 * A null argument hides that view with INVISIBLE, which keeps its layout space, and clears the
	 * button's listener so a hidden button cannot fire. Non-null text shows the view and routes
	 * clicks to clickTitleLeft or clickTitleRight, which subclasses override. The layout must
	 * contain the three title-bar ids, or the lookups return null and setVisibility throws.
	 */
	protected void initTitle(CharSequence left, CharSequence middle, CharSequence right) {
		Button leftV = getTitleLeftView();
		if (left == null) {
			leftV.setVisibility(View.INVISIBLE);
			leftV.setOnClickListener(null);
		} else {
			leftV.setVisibility(View.VISIBLE);
			leftV.setText(left);
			leftV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickTitleLeft();
				}
			});
		}

		// The middle title is plain text, so it gets no click listener.
		TextView middleV = getTitleMiddleView();
		if (middle == null) {
			middleV.setVisibility(View.INVISIBLE);
		} else {
			middleV.setVisibility(View.VISIBLE);
			middleV.setText(middle);
		}

		Button rightV = getTitleRightView();
		if (right == null) {
			rightV.setVisibility(View.INVISIBLE);
			rightV.setOnClickListener(null);
		} else {
			rightV.setVisibility(View.VISIBLE);
			rightV.setText(right);
			rightV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickTitleRight();
				}
			});
		}
	}
	/**
	 * A resource id of 0 means hide. For example, initTitle(R.string.back, R.string.title, 0)
	 * shows the left and middle views and hides the right one.
	 */
	protected void initTitle(int left, int middle, int right) {
		CharSequence vleft = left == 0 ? null : getResources().getText(left);
		CharSequence vmiddle = middle == 0 ? null : getResources().getText(middle);
		CharSequence vright = right == 0 ? null : getResources().getText(right);
		initTitle(vleft, vmiddle, vright);
	}
	protected Button getTitleLeftView() {
		return (Button) findViewById(R.id.rc_title_bar_left);
	}
	protected TextView getTitleMiddleView() {
		return (TextView) findViewById(R.id.rc_title_bar_title);
	}
	protected Button getTitleRightView() {
		return (Button) findViewById(R.id.rc_title_bar_right);
	}
	/**
	 * By default the left title button behaves like back and finishes this activity.
	 */
	protected void clickTitleLeft() {
		finish();
	}

	protected void clickTitleRight() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
				+ "------ Focus=" + hasFocus+ " ---------");
	}

	/**
	 * Replaces the bar's indeterminate drawable with the app's spinner drawable.
	 */
	protected void setSpinnerProgressBarRCStyle(ProgressBar progressBar){
		progressBar.setIndeterminate(false);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_style_spinner));
	}
	protected void showToast(int resId) {
		showToast(getResources().getString(resId));
	}
	protected void showToast(CharSequence msg) {
		// The top-level activity is the toast's context. The new toast replaces mToast, and
		// earlier toasts are not cancelled.
		mToast = Toast.makeText(oldestParentActivity(), msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Any previous dialog is closed first, so at most one tracked dialog is showing. The one flag
	 * controls both the back key and touches outside the dialog, and both are set after show.
	 */
	protected void showProgressDialog(CharSequence msg, boolean cancelable) {
		closeProgressDialog();
		Activity host = oldestParentActivity();
		mProgressDialog = new RcProgressDialog(host);
		mProgressDialog.setTitle(msg);
		mProgressDialog.show();
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.setCanceledOnTouchOutside(cancelable);
		mProgressDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
	}
	/**
	 * Same as the two-argument version, except the timeout is passed to the dialog before it is
	 * shown.
	 */
	protected void showProgressDialog(CharSequence msg, boolean cancelable, long timeout) {
		closeProgressDialog();
		Activity host = oldestParentActivity();
		mProgressDialog = new RcProgressDialog(host);
		mProgressDialog.setTitle(msg);
		mProgressDialog.setTimeout(timeout);
		mProgressDialog.show();
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.setCanceledOnTouchOutside(cancelable);
		mProgressDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	/**
	 * The message-only and resource-id-only overloads default to cancelable.
	 */
	protected void showProgressDialog(CharSequence msg) {
		showProgressDialog(msg, true);
	}
	protected void showProgressDialog(int resId) {
		showProgressDialog(getResources().getString(resId));
	}
	protected void showProgressDialog(int resId, boolean cancelable) {
		showProgressDialog(getResources().getString(resId), cancelable);
	}

	protected void showProgressDialog(int resId, boolean cancelable, long timeout) {
		showProgressDialog(getResources().getString(resId), cancelable, timeout);
	}

	/**
	 * Can be called repeatedly. A null, already dismissed or never-shown dialog is left untouched.
	 */
	protected void closeProgressDialog() {
		//加入context是否存在的判断
		if (mProgressDialog != null) {
			Context ctx = mProgressDialog.getContext();
			if (ctx != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
	/**
	 * Applies the same dismiss rules to a dialog the caller owns.
	 */
	protected void closeDialog(RcDialog2 dialog){
		if (dialog != null) {
			Context ctx = dialog.getContext();
			if (ctx != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
	protected boolean isProgressDialogShowing() {
		return mProgressDialog != null && mProgressDialog.isShowing();
	}
	
	/** you can use like this :<br>set Tip in xml, TextView textv = (TextView) findViewById(R.id.person_detail_signature_value); setTextColorState(textv,getResources().getColor(R.color.person_detail_value),getResources().getColor(R.color.gray));**/
	protected void setTextColorState(final TextView view, final int focused, final int def) {
		// Replaces any focus listener already on the view. The colour changes only on focus
		// changes, so the starting colour comes from the layout.
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean focus) {
				if (focus) {
					view.setTextColor(focused);
				} else {
					view.setTextColor(def);
				}
			}
		});
	}

	/**
	 * Posts WHAT_FINISH after 2000 ms. When it arrives, the handler finishes only if
	 * shouldBeFinish still holds and the activity is still referenced.
	 */
	private void finishDelay() {
		if (mBasicHandler != null) {
			mBasicHandler.sendEmptyMessageDelayed(BasicHandler.WHAT_FINISH, 2000);
		}
	}
	/**
	 * Follows getParent while each activity is itself a child. For C embedded in B embedded in A,
	 * it returns A. A non-child activity returns itself.
	 */
	protected Activity oldestParentActivity() {
		Activity ret = this;
		if (isChild()) {
			Activity tmp = getParent();
			while (tmp != null && tmp.isChild()) {
				tmp = tmp.getParent();
			}
			if (tmp != null) {
				ret = tmp;
			}
		}
		return ret;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
				+ "------onRestart---------");
	}
	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
				+ "------onStart---------");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// RecentActivity and SingleVgMembersActivity skip the name update, the log and the
		// foreground flag here.
		if(RecentActivity.class.getCanonicalName().equals(getClass().getCanonicalName()) || SingleVgMembersActivity.class.getCanonicalName().equals(getClass().getCanonicalName())){
			//搞本身的use2insert太麻烦，放在RecentActivity,SingleVgMembersActivity这里总控，有乱的地方再加
		}else{
			setCurrentLocalName();
			LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
					+ "------onResume---------");
			// Marks the app as foreground. moveRcToBack sets this back to false.
			RcApplication.getContext().setAppForeground(true);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
				+ "------onPause---------");
		// A finishing activity is cleaned up already here. onStop and onDestroy repeat the
		// removal, and the nulled receiver field makes the second unregister a no-op.
		if (isFinishing()) {
			LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
					+ "----Finishing--onPause---------");
			closeProgressDialog();
			ActivityUtil.removeActivity(this);
			unregisterCloseRCReceiver();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
				+ "------onStop---------");
		// Closed on every stop, not only when finishing, so the dialog does not stay up after the
		// screen leaves view.
		closeProgressDialog();
		if (isFinishing()) {
			LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
					+ "----Finishing--onStop---------");
			ActivityUtil.removeActivity(this);
		}
	}
	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
				+ "------onDestroy---------");
		unregisterCloseRCReceiver();
		ActivityUtil.removeActivity(this);
		// Clearing the weak reference makes queued messages, such as a delayed finish, find no
		// activity and do nothing.
		if(mBasicHandler != null && mBasicHandler.mActivity != null){
			mBasicHandler.mActivity.clear();
		}
		super.onDestroy();
	}
	/**
	 * 该方法的使用场景主要是为了将程序推到后台，切换到桌面</br>
	 * 最好不要实现该方法</br>
	 * 优先级要大于onPause
	 */
	protected void onUserLeaveHint() {
		// When the user leaves, for example with the home key, the whole task is sent back. The
		// exception is when the top-level activity is LoginActivity or StartActivity.
		super.onUserLeaveHint();
		LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
				+ "------onUserLeaveHint---------");
		Activity act = oldestParentActivity();
		if (act instanceof LoginActivity || act instanceof StartActivity) {
			return;
		}
		moveRcToBack();
	}
	protected void startActivityInRC(Intent intent){
		// keep the current activity from getting onUserLeaveHint (which would move RC to back)
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}
	/**
	 * A null context falls back to starting from this activity. Either way the intent gets the
	 * no-user-action flag.
	 */
	protected void startActivityInRC(Context context,Intent intent){
		if(context == null){
			startActivityInRC(intent);
		}else{
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			context.startActivity(intent);
		}
	}
	/**
	 * Adds the same flag so starting for a result does not send the task back.
	 */
	protected void startActivityForResultInRC(Intent intent,int requestCode){
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivityForResult(intent, requestCode);
	}
	protected void moveRcToBack(){
		LogUtil.i(TAG, "----------" + getClass().getCanonicalName()
				+ "------moveRcToBack---------");
		// Passing true moves the task back even if this activity is not the task root.
		oldestParentActivity().moveTaskToBack(true);
		RcApplication.getContext().setAppForeground(false);
	}
	/**get app.versionCode，i think it will not throw an exception*/
	protected int getAppVersionCode() throws PackageManager.NameNotFoundException{
		// Reads this app's own package info with no extra flags.
		PackageManager pm = getApplicationContext().getPackageManager();
		PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
		return pi.versionCode;
	}
	/**get app.versionName，i think it will not throw an exception*/
	protected String getAppVersionName() throws PackageManager.NameNotFoundException{
		PackageManager pm = getApplicationContext().getPackageManager();
		PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
		return pi.versionName;
	}
	protected void hideInputMethod(EditText view){
		if (null != view) {
			// Uses the application context's input service and the view's window token. A null
			// view is ignored.
			InputMethodManager imm = ((InputMethodManager) getApplicationContext()
					.getSystemService(INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	protected void showInputMethod(EditText view){
		if (null != view) {
			InputMethodManager imm = ((InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE));
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	/**delay 700ms,because when this activity resume.view maybe is invisible.so light show keyboard failed, single click must two times<br>so that delay some ms.单位是毫秒*/
	protected void showInputMethodDelay(final EditText view){
		// The timer fires once after 700 ms and cancels itself so its thread ends. It then posts
		// the focus and keyboard calls to the UI thread, because views may only be changed there.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
						showInputMethod(view);
					}
				});
			}
		},700);
	}
	
	/**just the portrait for friend or group<br>use2people*/
	protected void setPortraitImageView(ImageView view,Drawable d,boolean hadAnimation){
		// Rounds the corners with radius 7. When animated, the image fades in from alpha 0 to 1
		// over 400 ms.
		Drawable radis = ImageUtil.getRoundedCornerDrawable(d, 7);
		if(hadAnimation){
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(400);
			view.setAnimation(anim);
		}
	     view.setImageDrawable(radis);
	}
	protected void forwardLoginActivity(Context context,boolean kicked){
        // Sets the application's phase to 1 before leaving for login.
        RcApplication.getContext().setRcPhase(1);
        Intent intent = new Intent(BasicActivity.this,LoginActivity.class);
        if (kicked) {
            // The kickoff extra is added only when kicked, so LoginActivity sees it missing
            // otherwise.
            intent.putExtra("kickoff", true);
        }
        startActivityInRC(context,intent);
        // The calling activity finishes right after login starts.
        finish();
	}
	/**
	 * Static with a weak reference so queued messages do not keep a destroyed activity alive.
	 * Broadcasts feed codes 1 to 3, finishDelay feeds 4 and onVgStatusBasic feeds 5 and 6. Every
	 * message is dropped once the activity is gone.
	 */
	private static class BasicHandler extends Handler {
		private static final int WHAT_LOGOUT_RC = 1;
		private static final int WHAT_KICKED_RC = 2;
		private static final int WHAT_QUIT_RC = 3;
		private static final int WHAT_FINISH = 4;
		private static final int WHAT_JOIN_SESSION_SUCCESS = 5;
		private static final int WHAT_JOIN_CHANNEL_FAILED = 6;
		private static final int WHAT_CLOSE_PROGRESSDIALOG = 20;
		WeakReference<BasicActivity> mActivity;
		BasicHandler(BasicActivity a) {
			mActivity = new WeakReference<BasicActivity>(a);
		}
		@Override
		public void handleMessage(Message msg) {
			BasicActivity act = mActivity.get();
			if (act != null) {
				switch (msg.what) {
				case WHAT_LOGOUT_RC:
					// Only a top-level activity that is not already finishing reacts, so embedded
					// children leave this to their group. MainActivityGroup also opens login
					// first, without the kickoff extra.
					if (act.shouldBeFinish()) {
						if(MainActivityGroup.class.getCanonicalName().equals(act.getClass().getCanonicalName())){
							act.forwardLoginActivity(act, false);
						}
						act.finish();
					}
					break;
				case WHAT_KICKED_RC:
					// Same as logout, except the login screen gets the kickoff extra.
					if (act.shouldBeFinish()) {
						if(MainActivityGroup.class.getCanonicalName().equals(act.getClass().getCanonicalName())){
							act.forwardLoginActivity(act, true);
						}
						act.finish();
					}
					break;
				case WHAT_FINISH:
					if (act.shouldBeFinish()) {
						act.finish();
					}
					break;
				// Every branch finishes after the 2-second delay. LoginActivity first shows its
				// finishing views.
				case WHAT_QUIT_RC:
				{
					String name = act.getClass().getCanonicalName();
					if (StartActivity.class.getCanonicalName().equals(name)) {
						act.finishDelay();
					} else if (LoginActivity.class.getCanonicalName().equals(name)) {
						LoginActivity aa = (LoginActivity) act;
						aa.showFinishingViews();
						act.finishDelay();
					} else {// other
						act.finishDelay();
					}
					break;
				}
				// Closes the join dialog and opens the group screen. src gets a default value and
				// is replaced by the message's src when that is non-empty. inviter_id is added
				// only when non-zero.
				case WHAT_JOIN_SESSION_SUCCESS:
					LogUtil.i(BasicActivity.class.getSimpleName(), "\u9032\u5165\u8a9e\u97f3\u7fa4\u6210\u529f");
					act.closeProgressDialog();
					Intent intent = new Intent(act,
							SingleVgActivityGroup.class);

					Bundle data = msg.getData();
					int inviterId = data.getInt("inviter_id");
					intent.putExtra("src", BasicActivity.class.getSimpleName() + ", join vg suc.");
					if (inviterId != 0) {
						intent.putExtra("inviter_id", inviterId);
					}
					String src =  data.getString("src");
					if(!TextUtils.isEmpty(src)){
						intent.putExtra("src", src);
					}
					act.startActivityInRC(intent);
					// The caller finishes only when onVgStatusBasic was asked to.
					if(data.getBoolean("finish", false)){
						act.finish();
					}
				break;
				case WHAT_JOIN_CHANNEL_FAILED:
					LogUtil.i(BasicActivity.class.getSimpleName(), "\u9032\u5165\u8a9e\u97f3\u7fa4[\u983b\u9053]\u5931\u6557");
					act.closeProgressDialog();
					
					// Only an Integer reason is handled. NOTMEMBER offers to apply for membership of
					// the current session with no vg name; every other code shows its mapped
					// reason as a toast.
					if(msg.obj instanceof Integer){
						int objInt = (Integer) msg.obj;
						if (objInt == ISessionEvent.NOTMEMBER) {
							// prompt whether apply to be a member of
							// the vg.
							int vgId = act.getProtoInterface().getCurSessionID_jni();
							act.notVgMember(vgId, null);
						}else{
							act.showToast(RcEnum.getJoinChannelFailedReason(objInt));
						}
					}
					break;
				case WHAT_CLOSE_PROGRESSDIALOG:
					act.closeProgressDialog();
					break;
				}
			}
		}

	}

	/**
	 * True only for a top-level activity that is not already finishing.
	 */
	private boolean shouldBeFinish() {
		return !isChild() && !isFinishing();
	}
	/**
	 * Only senders holding RcApplication.BROADCAST_PERMISSION reach this receiver. With a null
	 * scheduler, onReceive runs on the main thread.
	 */
	private void registerCloseRCReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("tw.com.braderix.android.action.LOGOUT");
		filter.addAction("tw.com.braderix.android.action.KICKED");
		filter.addAction("tw.com.braderix.android.action.QUIT");
		mCloseRCReceiver = new CloseRCReceiver();
		registerReceiver(mCloseRCReceiver, filter, RcApplication.BROADCAST_PERMISSION, null);
	}
	private void unregisterCloseRCReceiver(){
		LogUtil.i(TAG, "\u6e96\u5099\u89e3\u9664\u8a3b\u518acloseRCReceiver");
		try{
			if(mCloseRCReceiver != null){
				unregisterReceiver(mCloseRCReceiver);
				mCloseRCReceiver = null;
				LogUtil.i(TAG, "\u6210\u529f\u89e3\u9664\u8a3b\u518acloseRCReceiver");
			}
		}catch (Exception e){//just prevent java.lang.IllegalArgumentException: Receiver not registered
			LogUtil.i(TAG, "\u89e3\u9664\u8a3b\u518acloseRCReceiver\u6642\u7570\u5e38");
			e.printStackTrace();
		}
	}
	/**
	 * Inner class so it can post to this activity's handler.
	 */
	private class CloseRCReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A what of 0 marks an unmatched action, which is ignored.
			int what = 0;
			if ("tw.com.braderix.android.action.LOGOUT".equals(action)) {
				what = BasicHandler.WHAT_LOGOUT_RC;
			} else if ("tw.com.braderix.android.action.KICKED".equals(action)) {
				what = BasicHandler.WHAT_KICKED_RC;
			} else if ("tw.com.braderix.android.action.QUIT".equals(action)) {
				what = BasicHandler.WHAT_QUIT_RC;
			}
			if (what != 0 && mBasicHandler != null) {
				mBasicHandler.sendEmptyMessage(what);
			}
		}
	}

	/**
	 * leftover is the code the join attempt returned. Only 1 (invalid id) closes the progress
	 * dialog. 2 leaves any dialog up and shows a toast. 3 brings the group screen forward with
	 * back set to true. 4 shows the cancelable join dialog. Any other value does nothing.
	 */
	protected void handleJoinBack(String sidText,int leftover,int inviterId){
		// process join back
		switch(leftover){
		case 1:// wrong vgId
			LogUtil.i2(TAG, "Wrong sid");
			closeProgressDialog();
			showToast(R.string.input_right_vg_id);
			break;
		case 2:// already joining
			LogUtil.i2(TAG, "Already joining,please wait");
			showToast(R.string.accessing_prompt);
			break;
		case 3:// already in session
			LogUtil.i2(TAG, "Already in session.");
			// turn to voice group
			Intent intent = new Intent(oldestParentActivity(), SingleVgActivityGroup.class);
			// NEW_TASK with BROUGHT_TO_FRONT reuses the group screen already running rather than
			// stacking a fresh one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.putExtra("src", this.getClass().getCanonicalName() + ", trytojoinvg, getvalid is available..");
			intent.putExtra("inviter_id", inviterId);

			intent.putExtra("back", true);
			startActivityInRC(intent);
			break;
		case 4:
			LogUtil.i2(TAG, "Starting joining.");
			// show progress bar
			showJoinVgProgressDialog(sidText);
			break;
		}
	}
	/**
	 * The activity stops listening for vg events before handling the status, so one join result is
	 * acted on once. Only JOIN_SESSION_SUCCESS and JOIN_CHANNEL_FAILED (each posted to the
	 * handler) do more; any other status just removes the listener.
	 */
	protected void onVgStatusBasic(int status, Object errorReason, int inviterId, String src, boolean finish){
		ChannelProcess cp = getProtoInterface().getChannelProcess();
		if (cp != null && this instanceof IVgEvent) {
			cp.removeVgEvent((IVgEvent) this);
		}
		// Both handled statuses clear the accessing-vg flag before posting. The UI work then
		// happens in the handler.
		if(status == IVgEvent.JOIN_SESSION_SUCCESS){
			RcApplication.getContext().setAccessingVg(false);
			if (mBasicHandler != null) {
				 Message msg = new Message();
				 msg.what = BasicHandler.WHAT_JOIN_SESSION_SUCCESS;
				 Bundle data = new Bundle();
				 data.putInt("inviter_id",	inviterId);
				 data.putString("src", src);
				 data.putBoolean("finish", finish);
				 msg.setData(data);
				 mBasicHandler.sendMessage(msg);
			}
		}else if(status == IVgEvent.JOIN_CHANNEL_FAILED){
			RcApplication.getContext().setAccessingVg(false);
			if (mBasicHandler != null) {
				 Message msg = new Message();
				 msg.what = BasicHandler.WHAT_JOIN_CHANNEL_FAILED;
				 msg.obj = errorReason;
				 mBasicHandler.sendMessage(msg);
			}
		}
	}
	/** prompt whether apply for the vg  */
	protected void notVgMember(final int vgId, final String vgName){
		// The positive button opens ApplyforVgMemberActivity with the id and name. The name may be
		// null, as it is when the handler calls this.
		RcConfirmDialog dlg = new RcConfirmDialog(oldestParentActivity());
		dlg.setOnRcPositiveListenerListener(getResources().getText(R.string.vg_applyfor_member),
			new RcConfirmDialog.OnRcDialogPositiveListener() {
				@Override
				public void onRcDialogPositive() {
					Intent intent = new Intent(oldestParentActivity(), ApplyforVgMemberActivity.class);
					intent.putExtra("vg_name", vgName);
					intent.putExtra("vg_id", vgId);
					startActivityInRC(intent);
				}
			});
		dlg.setText(R.string.vg_cfm_applyfor_member);
		dlg.show();
	}
	/**
	 * Returns true only for 1 to 10 digits whose value is between 1 and Integer.MAX_VALUE. For
	 * example, "123" passes. "0" and "" fail. "12345678901" fails on length. "4294967295" fails as
	 * larger than 2147483647. "0000000000" passes the length and digit checks but parses to 0 and
	 * fails. Every failure shows the same toast.
	 */
	protected boolean checkVgId(String vgIdString){
		boolean ret = false;
		if ("0".equals(vgIdString)) {
			Toast.makeText(this, R.string.input_right_vg_id, Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(vgIdString) || vgIdString.length() > 10
				|| !TextUtils.isDigitsOnly(vgIdString)) {
			// not accessible vgIdString
			Toast.makeText(this, R.string.input_right_vg_id, Toast.LENGTH_SHORT)
					.show();
		}else{
			// At most 10 digits always fit in a long, so this parse cannot overflow.
			long longid = Long.valueOf(vgIdString);
			if (longid > Integer.MAX_VALUE || longid == 0) {
				Toast.makeText(this, R.string.input_right_vg_id,
						Toast.LENGTH_SHORT).show();
			} else {
				ret = true;
			}
		}
		
		return ret;
	}
	/**
	 * Shown as cancelable and then locked, so only the dialog's Cancel button can end it. Cancel
	 * leaves the session only while a group join is still in progress.
	 */
	private void showJoinVgProgressDialog(String vgIdString){
		closeProgressDialog();
		showProgressDialog(String.format(getResources().getString(R.string.accessing_vg_detail), vgIdString) ,true);
		mProgressDialog.setCancelButton(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		//negative for cancel
		mProgressDialog.setOnRcNegativeListener(null, new RcProgressDialog.OnRcDialogNegativeListener() {
			@Override
			public void onRcDialogNegative() {
				if(RcApplication.getContext().isAccessingVg()){
					leaveSession(true);
				}
			}
		});
	}
	/**
	 * The flags are cleared on the calling thread before the teardown starts. Channel teardown and
	 * cache clearing run off the UI thread. The dialog is closed back on the UI thread afterwards.
	 * With bySelf true, no quitting dialog is shown, but onPostExecute still closes whatever
	 * dialog is open.
	 */
	protected void leaveSession(boolean bySelf){
		if (!bySelf) {
			// show quiting progressbar
			showProgressDialog(R.string.quiting);
		}
		RcApplication.getContext().setAccessingVg(false);
		RcApplication.getContext().setAccessingChannel(false);
		RcApplication.getContext().setMicSpeaking(false);
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				getProtoInterface().destroyChannelProcess();
				//必须先destroy这个才能clear下面的cache，因为在jni的notifyUpdateChDict里面还需要使用到这些数据
				RcApplication.getContext().clearVgCaches();
				ChannelManager.getInstance().getChannelEventsList().clear();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				closeProgressDialog();
			}
		};
		task.execute();
	}
	/**
	 * Returns the IMMgr friend record when one exists for the uid. Otherwise it changes and
	 * returns the roster passed in, with type 4 if the uid is in the in-memory stranger list or
	 * the stranger table, and type 5 if not. A null roster returns null.
	 */
	protected Roster getFrd(Roster roster) {
		Roster tmp = null;
		if (roster == null) {
			return tmp;
		}
		tmp = roster;
		int uid = tmp.getUid();
		Roster frd = getIMMgr().findFrd(uid);
		if (frd != null) {
			tmp = frd;
		} else {
			// 先在临时的stranger列表中寻找
			boolean exist = RcApplication.getContext().getStrangerRosters().indexOfKey(uid)>=0 
					? true
					: false;
			// 再从sqlite中的临时表stranger中找
			if (!exist) {
				exist = StrangerDbHelper.getInstance(
						RcApplication.getContext()).exist(uid);
			}

			if (exist) {
				// stranger
				tmp.setType(4);
			} else {
				// invalid friend
				tmp.setType(5);
			}
		}
		
		return tmp;
	}
}
