/*
 * Runs the login screen: it fills the form from stored account history, keeps the checkboxes and
 * password field in step with the chosen account, and hands credentials to the inherited login
 * call. onCreate loads all accounts, preselects the first, builds the views and fills the form.
 * The selection then changes in three ways: a pick from the history dialog, account text typed to
 * match an entry, or a deletion that reloads the list. The application's phase value decides
 * whether the screen finishes at once, whether the login button acts, and how the back key
 * behaves. A flag from the starting intent shows a forced-logout dialog once the window first
 * gains focus.
 */
package braderix.pack.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;

import braderix.db.AccountDbHelper;
import braderix.pack.R;
import braderix.pack.model.RcAccount;
import braderix.utils.AccountUtil;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.LoginLogoutUtil;
import braderix.views.RcConfirmDialog;
import braderix.views.RcListDialog;
import braderix.views.RcMessageDialog;

/**
 * 登录界面.
 */
public class LoginActivity extends PreparingLoginAppActivity implements
		View.OnClickListener {
	private final String TAG = "LoginActivity";

	// 背景图.
	private View mMainView;

	private EditText mAccountEditText = null;
	private EditText mPasswordEditText = null;
	private Button mLoginButton = null;

	private ImageView mShowAllAccountsImageView = null;
	private ImageView mClearPasswordImageView = null;

	private CheckBox mRememberPasswordCheckBox = null;
	private CheckBox mAutoLoginCheckBox = null;

	/**
	 * History entry whose data fills the form; null when there is no history, in which case
	 * initDatas resets every field.
	 */
	private RcAccount mSelectedAccount = null;
	private ArrayList<RcAccount> mAllAccountsList = null;

	private RcListDialog mListDialog = null;

	private Bitmap mBgBitmap = null;
	private boolean mIsRegistered = false;

	/**
	 * When true, tryToLogin sends the selected account's stored key instead of the typed text;
	 * only initDatas sets it true, and only while an account is selected.
	 */
	private boolean mHaveRememberPassword = false;
	private boolean mHaveAutoLogin = false;

	/**
	 * Last account text the watcher handled, so a repeat event, such as initDatas writing back the
	 * same text, causes no second lookup.
	 */
	private String mCurrentAccountString = "";

	public ProgressBar mLoginQuitProgressBar;
	/**
	 * Set from the intent's kickoff extra and cleared once the dialog has shown or the activity
	 * stops, so the dialog appears at most once per flag.
	 */
	private boolean mWillShowKickedOffDialog = false;
	private boolean mWillShowKickedOffDialogWhenFocused = true;

	private MyHandler mHandler;
	/**
	 * Holds the activity weakly so queued messages do not keep a finished screen alive; onDestroy
	 * clears the reference.
	 */
	private static class MyHandler extends Handler {
		private static final int WHAT_BINDSERVICETIMEOUT = 1;

		WeakReference<LoginActivity> mActivity;

		MyHandler(LoginActivity activity) {
			mActivity = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity act = mActivity.get();
			act.closeProgressDialog();
			if (msg.what == WHAT_BINDSERVICETIMEOUT) {
				act.bindServiceTimeout();
			}
		}
	}

	/**
	 * Counts back presses once the phase is 3 or more; set far negative after quitting so later
	 * presses stay under the threshold.
	 */
	private int mBackCount = 0;

	private Timer mServiceTimer = null;
	private int mBindServiceTimeCount = 0;
	private final int BINDSERVICE_TIMEOUT_SECONDS = 20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int phase = RcApplication.getContext().getRcPhase();
		boolean getintentisnull = getIntent() == null ? true : false;
		LogUtil.i(TAG, "RC phase=" + phase + ", getIntent() is null ? ="
				+ getintentisnull);

		// Phase 0 or 6, or no intent, ends the screen; the rest of onCreate still runs in the same
		// call.
		if (phase == 0 || phase == 6
				|| getintentisnull) {// 异常状态直接结束.
			finish();
		}

		mHandler = new MyHandler(this);

		setContentView(R.layout.login2);

		// The flag is true only when the extra is present and true; a missing extra counts as
		// false.
		if (getIntent() != null && getIntent().hasExtra("kickoff")) {
			if (getIntent().getBooleanExtra("kickoff", false)) {
				mWillShowKickedOffDialog = true;
			} else {
				mWillShowKickedOffDialog = false;
			}
		} else {
			mWillShowKickedOffDialog = false;
		}

		// 读取所有的账号信息.
		mAllAccountsList = AccountDbHelper.getInstance(getApplicationContext())
				.getAllAccounts();

		// 如果有所有账号.
		if (mAllAccountsList != null && !mAllAccountsList.isEmpty()) {
			// The first entry of the list returned by the helper is preselected, so its data fills
			// the form on start.
			mSelectedAccount = mAllAccountsList.get(0);
		} else {
			mSelectedAccount = null;
		}

		// 初始化控件
		initViews();

		// 初始化数据.
		initDatas(true);

	}

	/**
	 * Shows a prompt that cannot be dismissed with back; its only action quits the app with false.
	 */
	private void bindServiceTimeout() {
		RcMessageDialog msgDlg = new RcMessageDialog(this);
		msgDlg.setOnRcPositiveListenerListener(null,
				new RcMessageDialog.OnRcDialogPositiveListener() {

					@Override
					public void onRcDialogPositive() {
						LoginLogoutUtil.quitApp(false);
					}
				});
		msgDlg.setCancelable(false);
		msgDlg.setText(R.string.app_exception_restart);
		msgDlg.show();
	}
	

	private void cancelServiceTimer() {
		if (mServiceTimer != null) {
			mServiceTimer.cancel();
			mServiceTimer = null;
		}
	}

	private RcMessageDialog mForcedDialog;

	protected void showKickedOffDialog() {
		// A new dialog is built only when none is showing, so repeated calls do not stack
		// forced-logout prompts.
		if (mForcedDialog == null || !mForcedDialog.isShowing()) {
			mForcedDialog = new RcMessageDialog(this);
			mForcedDialog.setText(R.string.forced_logout_prompt);
			mForcedDialog.setOnRcPositiveListenerListener(null,
					new RcMessageDialog.OnRcDialogPositiveListener() {
						@Override
						public void onRcDialogPositive() {
							mForcedDialog.dismiss();
						}
					});
			mForcedDialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	// 当该Activity获得焦点或失去焦点时调用本方法.
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// mIsRegistered turns true on the first focus gain and false again in onDestroy.
			if (!mIsRegistered) {
				mIsRegistered = true;
			}

			// 被踢下线时，获得焦点后再显示对话框
			if (mWillShowKickedOffDialog && mWillShowKickedOffDialogWhenFocused) {
				mWillShowKickedOffDialog = false;
				showKickedOffDialog();
			}
		}
	}

	/** 初始化各控件. */
	private void initViews() {
		mLoginQuitProgressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
		setSpinnerProgressBarRCStyle(mLoginQuitProgressBar);

		mLoginQuitProgressBar.setVisibility(View.GONE);

		// 背景.
		mMainView = findViewById(R.id.login_main);
		// If the decoded bitmap is null, the layout falls back to the raw resource; a bitmap that
		// is used is recycled in onDestroy.
		mBgBitmap = ImageUtil.readBitmap(R.drawable.bg_login);

		if (mBgBitmap == null) {
			// 直接指向资源
			mMainView.setBackgroundResource(R.drawable.bg_login);
		} else {
			mMainView.setBackgroundDrawable(new BitmapDrawable(getResources(),
					mBgBitmap));
		}

		// 文本框.
		mAccountEditText = (EditText) findViewById(R.id.login_account);
		mPasswordEditText = (EditText) findViewById(R.id.login_password);

		// 图标.
		mShowAllAccountsImageView = (ImageView) findViewById(R.id.login_show_allaccounts);
		mClearPasswordImageView = (ImageView) findViewById(R.id.login_clear_password);

		// 登陆按钮.
		mLoginButton = (Button) findViewById(R.id.login_enter);

		// 选择框.
		mRememberPasswordCheckBox = (CheckBox) findViewById(R.id.login_remember_password);
		mAutoLoginCheckBox = (CheckBox) findViewById(R.id.login_auto_login);

		// 自动登陆和记住密码是关联的.
		mRememberPasswordCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecking remember also unchecks auto-login, so auto-login is never
						// left on without a saved password.
						if (isChecked == false) {
							mAutoLoginCheckBox.setChecked(false);
						}
					}
				});

		mAutoLoginCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking auto-login forces remember on, the mirror of the rule above.
						if (isChecked) {
							mRememberPasswordCheckBox.setChecked(true);
						}
					}
				});

		// 添加监听.
		if (mAllAccountsList != null && !mAllAccountsList.isEmpty()) {
			// The history icon is shown and clickable only when at least one account is stored.
			mShowAllAccountsImageView.setVisibility(View.VISIBLE);

			mShowAllAccountsImageView.setOnClickListener(this);
		} else {
			mShowAllAccountsImageView.setVisibility(View.GONE);
		}
		mClearPasswordImageView.setOnClickListener(this);

		mLoginButton.setOnClickListener(this);

		mAccountEditText.addTextChangedListener(new TextWatcher() {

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
				// 判断是否是账号历史中有的账号.
				String now = s.toString();
				// initDatas(true) writes the account text, which fires this watcher again; equal
				// text stops here instead of rerunning the lookup.
				if (now != null && now.equals(mCurrentAccountString)) {
					// 一样的就没必要往下了.
				} else {
					mCurrentAccountString = now;
					if (mAllAccountsList != null && !mAllAccountsList.isEmpty()) {
						boolean found = false;
						// There is no break, so if several entries share the same text, the last
						// match ends up selected; initDatas(false) leaves the account text alone
						// to avoid recursion.
						for (RcAccount entity : mAllAccountsList) {
							// 一样的
							if (now != null
									&& now.equals(entity.getAccountLite())) {
								found = true;
								mSelectedAccount = entity;

								// 有信息.
								initDatas(false);
							}
						}
						// Text matching no stored account drops any saved password without moving
						// focus; with an empty history nothing is changed.
						if (!found) {
							// 没有密码.
							clearPassword(false);
						}
					}
				}
			}
		});

		mPasswordEditText.addTextChangedListener(new TextWatcher() {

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
				// 有输入密码，就显示X.
				if (s.toString() != null && s.length() > 0) {
					// The clear icon is visible only while the password field has text.
					mClearPasswordImageView.setVisibility(View.VISIBLE);
				} else {// 无密码，隐藏
					mClearPasswordImageView.setVisibility(View.GONE);
				}
			}
		});
		initEditorAction();// 初始化登陆EditorAction
	}

	public void showFinishingViews() {
		setAllViewsDisable();
		mLoginQuitProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 禁用所有控件.
	 */
	private void setAllViewsDisable() {
		mAccountEditText.setEnabled(false);
		mShowAllAccountsImageView.setEnabled(false);

		mPasswordEditText.setEnabled(false);
		mClearPasswordImageView.setEnabled(false);

		mRememberPasswordCheckBox.setEnabled(false);
		mAutoLoginCheckBox.setEnabled(false);

		mLoginButton.setEnabled(false);
	}

	private void initEditorAction() {
		// Makes the keyboard's action key read "Go", which triggers the listener below.
		mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		mPasswordEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// 输入法点了前往键或回车.
						if ((actionId == EditorInfo.IME_ACTION_GO)
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event
										.getAction() == KeyEvent.ACTION_DOWN)) {
							// 收键盘.
							hideInputMethod(mPasswordEditText);

							// Only the Go action or an Enter key-down triggers login; Enter key-up
							// returns false and passes through, so one press logs in once.
							tryToLogin();
							return true;
						} else {
							return false;
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Dispatches the three listeners registered in initViews; other ids are ignored.
		switch (v.getId()) {
		case R.id.login_show_allaccounts:
			// 弹出所有用户的列表框.
			if (mAllAccountsList != null && !mAllAccountsList.isEmpty()) {
				showAccountsHistory();
			}
			break;

		case R.id.login_clear_password:
			clearPassword(true);
			break;

		case R.id.login_enter:
			LogUtil.d(TAG, "\ufffdc\ufffd\ufffd[\ufffd\ufffd\ufffd\ufffd]\ufffd\ufffd\ufffd\u0282\ufffd\ufffd\ufffd\ufffd");
			// Login proceeds only in phases 0, 1 or 2; any other phase is just logged.
			if (RcApplication.getContext().getRcPhase() == 0
					|| RcApplication.getContext().getRcPhase() == 1
					|| RcApplication.getContext().getRcPhase() == 2) {
				tryToLogin();
			} else {
				LogUtil.e(TAG, "\ufffd\ufffd\ufffd\u0735\ufffd\ufffd\ufffd,phase=" + RcApplication.getContext().getRcPhase());
			}
			break;

		default:
			break;
		}
	}

	/** 清除保存密码. */
	private void clearPassword(boolean focus) {
		// Dropping the remembered flag makes the next login send the typed password, and the field
		// is enabled again after initDatas disabled it.
		mHaveRememberPassword = false;
		mPasswordEditText.setEnabled(true);
		mPasswordEditText.setText("");
		if (focus) {
			mPasswordEditText.requestFocus();
			showInputMethod(mPasswordEditText);
		}
	}

	/**
	 * 显示账号历史列表.
	 */
	private void showAccountsHistory() {
		// 找到下拉列表.
		ArrayList<String> values = new ArrayList<String>();
		// Labels are built in list order, so a dialog position is also the index into
		// mAllAccountsList.
		for (RcAccount entity : mAllAccountsList) {
			values.add(entity.getAccountLite());
		}
		mListDialog = new RcListDialog(this);
		mListDialog.setTitle(R.string.account_select);
		mListDialog.setValues(values);
		mListDialog.setOperationImageResourceId(R.drawable.ic_delete_selector);
		mListDialog.setOnRcPositiveListenerListener(null,
				new RcListDialog.OnRcDialogPositiveListener() {

					@Override
					public void onRcDialogPositive(int position) {
						clickListDialog(position);
					}
				});
		mListDialog.setOnRcOperationListener(new RcListDialog.OnRcListDialogOperationListener() {

					@Override
					public void onRcListDialogOperation(int position) {
						// The list dialog is closed before the confirmation appears, so only one
						// dialog is up at a time.
						closeAllDialogs();
						// 删除
						if (mAllAccountsList != null) {
							RcAccount ra = mAllAccountsList.get(position);
							if (ra != null) {
								showDeleteAccountConfirmDialog(ra);
							}
						}
					}
				});
		mListDialog.show();
	}

	protected void showDeleteAccountConfirmDialog(final RcAccount ra) {
		RcConfirmDialog dlg = new RcConfirmDialog(this);
		dlg.setOnRcPositiveListenerListener(null,
				new RcConfirmDialog.OnRcDialogPositiveListener() {

					@Override
					public void onRcDialogPositive() {
						deleteAccount(ra);
					}
				});
		// The confirmation resource is a format string whose placeholder receives the account's
		// short name.
		String text = String
				.format(getResources().getString(
						R.string.confirm_deleteaccount), ra.getAccountLite());
		dlg.setText(text);
		dlg.show();
	}

	private void deleteAccount(final RcAccount ra) {
		showProgressDialog(R.string.deleting);
		// The delete and reload run off the UI thread; the form is refreshed only in
		// onPostExecute, which runs on the UI thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				AccountDbHelper.getInstance(getApplicationContext())
						.deleteAccount(ra);
				// 重新获取所有账号
				mAllAccountsList = AccountDbHelper.getInstance(
						getApplicationContext()).getAllAccounts();
				// As in onCreate, the first remaining account becomes the selection, or none when
				// the list is empty.
				if (mAllAccountsList != null && !mAllAccountsList.isEmpty()) {
					mSelectedAccount = mAllAccountsList.get(0);
				} else {
					mSelectedAccount = null;
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Refreshing here keeps view changes on the main thread after the background work
				// is done.
				afterAccountDeleted();
			};
		};
		task.execute();
	}

	private void afterAccountDeleted() {
		closeProgressDialog();
		initDatas(true);
		// The history icon follows the new list, hiding once the last account is deleted.
		if (mAllAccountsList != null && !mAllAccountsList.isEmpty()) {
			mShowAllAccountsImageView.setVisibility(View.VISIBLE);
		} else {
			mShowAllAccountsImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 点击列表之后触发.
	 * 
	 * @param position
	 *            点了哪个.
	 */
	private void clickListDialog(int position) {
		// The position comes from the list dialog, whose labels match this list's order.
		mSelectedAccount = mAllAccountsList.get(position);
		initDatas(true);
	}

	/** 尝试登陆. */
	private void tryToLogin() {
		// 请输入归一化后的账号!
		String account = mAccountEditText.getText().toString();
		// An empty account stops with a toast before the password is read.
		if (TextUtils.isEmpty(account)) {
			// 弹出提示"请输入账号!"
			LogUtil.d(TAG, "\ufffd\ufffd\u0316\ufffd\ufffd\ufffd");
			showToast(R.string.input_account);
		} else {
			// 请输入密码!
			String password = mPasswordEditText.getText().toString();
			if (TextUtils.isEmpty(password)) {
				// 弹出提示"请输入密码!"
				LogUtil.d(TAG, "\ufffd\u0734a\ufffd\ufffd\ufffd");
				showToast(R.string.input_password);
			} else {
				// 执行到这里，说明account为非空，密码为非空。
				RcApplication.getContext().setWannaRememberPassword(
						mRememberPasswordCheckBox.isChecked());
				// Both checkbox states are stored in the application context before login is
				// called.
				RcApplication.getContext().setWannaAutoLogin(
						mAutoLoginCheckBox.isChecked());

				// 有密码
				if (mHaveRememberPassword) {
					// 进行登陆.
					login(AccountUtil.getLongAccount(account),
							mSelectedAccount.getKey(), false, true);
				} else {
					// Without a saved password, the typed text is sent with the last flag false;
					// the branch above instead sends the selected account's stored key with true.
					login(AccountUtil.getLongAccount(account), password, false,
							false);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first dismisses a showing forced-logout dialog; only when none is showing does the
		// phase rule apply.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogUtil.i(TAG, " Back in LoginActivity.First, check if I have logined RC successfully.");
			if (mForcedDialog != null && mForcedDialog.isShowing()) {
				mForcedDialog.dismiss();
			} else {
				// Example at phase 3: presses with count 0, 1, 2 and 3 are ignored, and the fifth
				// press (count 4) quits and leaves the count at -999. At a phase below 3, every
				// press quits.
				if (RcApplication.getContext().getRcPhase() >= 3
						&& mBackCount <= 3) {
					// 已进入RC且返回次数不超过3次，不做处理.
					LogUtil.i(TAG, " Back in LoginActivity.In RC or backcount <= x.Do nothing." + mBackCount);
				} else {
					// 否则退出应用.
					mBackCount = -1000;
					LoginLogoutUtil.quitApp(true);
				}
				mBackCount++;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the flag here keeps a pending forced-logout dialog from appearing after the
		// screen comes back.
		mWillShowKickedOffDialog = false;
		closeAllDialogs();
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled before the superclass teardown; cancelServiceTimer does nothing
		// when no timer is set.
		cancelServiceTimer();
		super.onDestroy();
		
		if (mBgBitmap != null) {
			mBgBitmap.recycle();// 释放内存空间
		}
		mIsRegistered = false;

		// Clearing the weak reference means the handler's later messages no longer reach this
		// activity.
		if(mHandler != null&&mHandler.mActivity!=null){
			mHandler.mActivity.clear();
		}
		
	}

	/** 填充数据. */
	private void initDatas(boolean setAccountText) {
		// setAccountText is false when the call comes from the account watcher, which already
		// holds that text.
		if (mSelectedAccount != null) {
			if (setAccountText) {
				mAccountEditText.setText(mSelectedAccount.getAccountLite());
			}
			// Both checkboxes take the stored flags; their listeners run and keep the
			// remember/auto pairing consistent.
			mHaveRememberPassword = mSelectedAccount.isRememberPassword();
			mHaveAutoLogin = mSelectedAccount.isAutoLogin();

			mRememberPasswordCheckBox.setChecked(mHaveRememberPassword);
			mAutoLoginCheckBox.setChecked(mHaveAutoLogin);
			if (mHaveRememberPassword) {
				mPasswordEditText.setText(mSelectedAccount.getKey());
				// A remembered key fills the field and locks it; the clear icon unlocks it through
				// clearPassword.
				mPasswordEditText.setEnabled(false);
			} else {
				// 没有密码.
				clearPassword(true);
			}
		} else {
			// With no selection, the form is reset to empty and the password is editable, so the
			// user must type both values.
			mAccountEditText.setText("");
			mPasswordEditText.setText("");
			mPasswordEditText.setEnabled(true);

			mRememberPasswordCheckBox.setChecked(false);
			mAutoLoginCheckBox.setChecked(false);
			mHaveRememberPassword = false;
		}
	}

	/**
	 * 登录失败.
	 */
	@Override
	protected void loginFailed() {
		// Overrides the inherited failure hook and closes the progress dialog so the form can be
		// used again.
		Log.w(TAG, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
		closeProgressDialog();
	}

	private void closeAllDialogs() {
		// Closes the history and forced-logout dialogs through the inherited closeDialog, used on
		// stop and before a delete confirmation.
		closeDialog(mListDialog);
		closeDialog(mForcedDialog);
	}
}
