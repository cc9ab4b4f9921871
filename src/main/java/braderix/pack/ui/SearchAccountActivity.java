/*
 * Screen where the user types an account and looks it up before moving on to an inviting screen.
 * The search button and a search or Enter action from the keyboard both go through
 * tryToSearchAccount, which rejects empty input. searchAccount stops on the user's own account or
 * on an existing roster entry. Otherwise it asks Fetcher, whose callback closes the progress
 * dialog on the UI thread and then shows a not-found toast or opens InvitingAccountActivity.
 */
package braderix.pack.ui;

import JNI.pack.ProtoEvent;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import braderix.im.Fetcher;
import braderix.pack.R;
import braderix.pack.model.Roster;
import braderix.proto.IAccountEvent;
import braderix.utils.AccountUtil;
import braderix.views.RcMessageDialog;

public class SearchAccountActivity extends BasicActivity implements
		OnClickListener {

	private final String TAG = "SearchAccountActivity";

	private Button mSearchButton;

	private EditText mKeywordEditText;

	private RcMessageDialog mMsgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_account_main);
		initViews();

	}

	private void initViews() {
		mKeywordEditText = (EditText) findViewById(R.id.search_account_keyword);
		mSearchButton = (Button) findViewById(R.id.search_account_search);
		mSearchButton.setOnClickListener(this);

		initTitle(R.string.back, R.string.im_fr_add, 0);
		initEditorAction();
		showInputMethodDelay(mKeywordEditText);
	}

	private void initEditorAction() {
		mKeywordEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mKeywordEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Counts only the key-down of Enter, so its key-up does not start a second search;
				// event is null for plain IME actions, hence the null test first.
				boolean isEnterKey = (event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event
						.getAction() == KeyEvent.ACTION_DOWN);
				if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnterKey) {
					hideInputMethod(mKeywordEditText);
					tryToSearchAccount();
					handled = true;
				}
				return handled;
			}
		});
	}

	private void searchAccount(String account) {
		// Compares the short form of the typed text with the logged-in account to block adding
		// oneself; account is never null from tryToSearchAccount, which only passes non-empty
		// text.
		if (account != null
				&& RcApplication.getContext().getAccount()
						.equals(AccountUtil.getShortAccount(account))) {
			mMsgDialog = new RcMessageDialog(SearchAccountActivity.this);
			mMsgDialog.setText(R.string.im_fr_cannot_add_self);
			mMsgDialog.show();
			return;
		}
		final String longAccount = AccountUtil.getLongAccount(account);
		Roster roster = getIMMgr().findFrd(longAccount);
		if (account != null
				&& account.equals(RcApplication.getContext().getAccount())) {
			return;
		}
		// Rosters of type 2 and 4 may still be searched and invited again
		if (roster != null) {
			if (roster.getType() != 2
					&& roster.getType() != 4) {
				showToast(String.format(getResources().getString(
						R.string.im_fr_exists), account));
				return;
			}
		}
		long tag = System.currentTimeMillis();
		Fetcher.getInstance().getAccountInfoByAccount(account, tag,
						new IAccountEvent() {
							@Override
							public void onAccountStatus(final int err, long tag,
									final Roster roster) {
								// Dialog and toast work is posted with runOnUiThread, so it runs
								// on the main thread whatever thread delivers this callback.
								ProtoEvent.getInstance().setSearchAccountEvent(null);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeProgressDialog();
										if (roster == null) {
											showToast(R.string.im_fr_account_notexists);
										} else {
											forwardInvitingActivity(roster);
										}
									}
								});
							}
						});
		// Shown after the request is issued; the callback dismisses it whether or not a roster
		// came back.
		showProgressDialog(R.string.searching);
	}

	@Override
	protected void onStop() {
		super.onStop();

		closeAllDialogs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_account_search:
			tryToSearchAccount();
			break;
		default:
			break;
		}
	}

	private void tryToSearchAccount() {
		String account = mKeywordEditText.getText().toString();
		if (TextUtils.isEmpty(account)) {
			showToast(R.string.input_account);
		} else {
			searchAccount(account);
		}
	}

	private void forwardInvitingActivity(Roster roster) {
		Intent intent = new Intent(SearchAccountActivity.this,
				InvitingAccountActivity.class);
		// The roster travels under the key roster, so the receiving activity must read that same
		// key.
		intent.putExtra("roster", roster);
		startActivityInRC(intent);
	}

	private void closeAllDialogs() {
		closeDialog(mMsgDialog);
	}

}
