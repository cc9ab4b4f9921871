/*
 * Base for login screens: a subclass calls login, which sets the app phase, logs out any current
 * session, subscribes to link events and starts a native login. onLinkStatus turns each link
 * result into a handler message. On success it unsubscribes, and the handler opens
 * MainActivityGroup and finishes this screen. Each failure sets the phase to 1, then the handler
 * closes the progress dialog, calls the subclass's loginFailed and shows the message as a toast.
 * The handler holds the activity weakly and ignores messages unless the phase is 1, 2 or 3.
 */
package braderix.pack.ui;

import JNI.pack.ProtoEvent;
import JNI.pack.ProtoInterface;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import braderix.proto.ILinkEvent;
import braderix.utils.LogUtil;
import braderix.utils.LoginLogoutUtil;

public  abstract class PreparingLoginAppActivity extends BasicActivity implements
		ILinkEvent {

	private final String TAG = "PreparingLoginAppActivity";

	private MyHandler mHandler;

	/**
	 * 登录
	 * 
	 * @param account
	 *            账号
	 * @param password
	 *            密码
	 * @param inputSuccess
	 *            为 false 时显示进度框
	 * @param passwordEncrypt
	 *            传给 loginRC_jni 的标志
	 */
	protected void login(String account, String password,boolean inputSuccess,boolean passwordEncrypt) {
		// Phase 2 is set before logout and watch, so messages posted during the login pass the
		// handler's phase check.
		RcApplication.getContext().setRcPhase(2);
		ProtoInterface.getInstance().getIMMgr().logoutRC(this);
		ProtoEvent.getInstance().watch(this);
		getProtoInterface().loginRC_jni(account, password, passwordEncrypt,
				"android_" + RcApplication.getContext().getDeviceId_2());

		if (!inputSuccess)
			showProgressDialog(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new MyHandler(this);
		// Revoked on create, so a new instance starts unsubscribed and watching begins only when
		// login runs.
		ProtoEvent.getInstance().revoke(this);
	}

	@Override
	public void onLinkStatus(int status, Object obj) {
		// Statuses not listed are ignored; once onDestroy nulls the handler, no event posts
		// anything.
		if (mHandler != null)
			switch (status) {
			case ILinkEvent.LOGIN_SUCCESS:
				// Watching stops on LOGIN_SUCCESS so that later link events cannot run the success
				// path again.
				ProtoEvent.getInstance().revoke(this);
				if (mHandler != null)
					mHandler.sendEmptyMessageDelayed(
							MyHandler.WHAT_LOGIN_SUCCESSFUL, 0);
				break;
			case ILinkEvent.PASSWD_ERROR:
				// Each failure sets phase 1 before posting, so its message still passes the
				// handler's phase check.
				RcApplication.getContext().setRcPhase(1);
				Message msg = mHandler
						.obtainMessage(MyHandler.WHAT_LOGIN_FAILED,
								"\ufffd\u0734a\ufffde\ufffd`");
				mHandler.sendMessage(msg);
				break;
			case ILinkEvent.SERVER_ERROR:
				RcApplication.getContext().setRcPhase(1);
				msg = mHandler.obtainMessage(MyHandler.WHAT_LOGIN_FAILED,
						"\ufffdl\ufffd\ufffd\ufffde\ufffd`");
				mHandler.sendMessage(msg);
				break;
			case ILinkEvent.NET_BROKEN:
				LogUtil.i(TAG, "Login, netbroken");
				RcApplication.getContext().setRcPhase(1);
				msg = mHandler.obtainMessage(MyHandler.WHAT_LOGIN_FAILED,
						"\ufffdW\ufffdj\ufffd\ufffd\ufffd\ufffd");
				mHandler.sendMessage(msg);
				break;
			case ILinkEvent.TIMEOUT:
				RcApplication.getContext().setRcPhase(1);
				msg = mHandler.obtainMessage(MyHandler.WHAT_LOGIN_FAILED,
						"\ufffdW\ufffdj\ufffd\ufffd\ufffdr");
				mHandler.sendMessage(msg);
				break;
			case ILinkEvent.USER_NONEXIST:
				RcApplication.getContext().setRcPhase(1);
				msg = mHandler.obtainMessage(MyHandler.WHAT_LOGIN_FAILED,
						"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				mHandler.sendMessage(msg);
				break;
			}
	}

	private void loginSucceed() {
		LoginLogoutUtil.reportLoginData();
		closeProgressDialog();
		Intent intent = new Intent(this, MainActivityGroup.class);
		// Brings an existing main screen to the front; finish removes the login screen from the
		// back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivityInRC(intent);
		finish();
	}

	private static class MyHandler extends Handler {

		WeakReference<PreparingLoginAppActivity> mActivity;
		private static final int WHAT_LOGIN_SUCCESSFUL = 2;
		private static final int WHAT_LOGIN_FAILED = 3;

		MyHandler(PreparingLoginAppActivity activity) {
			mActivity = new WeakReference<PreparingLoginAppActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after the phase has moved beyond 1 to 3 are logged and dropped.
			if (RcApplication.getContext().getRcPhase() != 1
					&& RcApplication.getContext().getRcPhase() != 2
					&& RcApplication.getContext().getRcPhase() != 3) {
				LogUtil.i(PreparingLoginAppActivity.class.getSimpleName(),
						"handleMessage,but not LOGIN_READY or LOGINING or LOGIN_SUCCESS");
				return;

			}

			PreparingLoginAppActivity act = mActivity.get();
			if (act == null)
				return;
			switch (msg.what) {
			case WHAT_LOGIN_SUCCESSFUL:
				act.loginSucceed();
				break;
			case WHAT_LOGIN_FAILED:
				act.closeProgressDialog();
				act.loginFailed();
				String errorMsg = (String) msg.obj;
				act.showToast(errorMsg);

				break;
			default:
				// A message code other than the two defined here throws.
				throw new RuntimeException("eeee");
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Unsubscribes, clears the weak reference and nulls the handler, so late link events and
		// queued messages do nothing.
		ProtoEvent.getInstance().revoke(this);
		if (mHandler != null && mHandler.mActivity != null)
			mHandler.mActivity.clear();
		mHandler = null;

		super.onDestroy();
	}
	protected abstract void loginFailed();
}
