/*
 * Lets the user write a friend request message to the account passed in as a serialized Roster,
 * and send it. initViews shows the nick and account, plus a portrait loaded asynchronously. A text
 * watcher keeps the message within 132 units as counted by StringUtil.getASCLength. Sending checks
 * the 500-friend limit, sends the request through the IM manager, stores a local notification and
 * reports it to the manager before closing. Tapping the portrait opens the profile for the same
 * roster.
 */
package braderix.pack.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import braderix.db.NotificationDbHelper;
import braderix.im.GroupMgr;
import braderix.pack.R;
import braderix.pack.model.Notification;
import braderix.pack.model.Roster;
import braderix.utils.AccountUtil;
import braderix.utils.AsyncImageLoader;
import braderix.utils.FriendUtil;
import braderix.utils.IImageCallback;
import braderix.utils.StringUtil;
import braderix.views.RcMessageDialog;

public class InvitingAccountActivity extends BasicActivity implements
		View.OnClickListener {
	private ImageView mPortraitImageView;

	private TextView mNickTextView;
	private TextView mAccountTextView;

	private EditText mInviteMessageEditText;
	private TextView mWordCountTextView;

	private Roster mRoster;

	private AsyncImageLoader mAsyncImageLoader;

	/**
	 * Limit on the message length, in the units returned by StringUtil.getASCLength, shown as
	 * len/132.
	 */
	private final int MAX_WORD_COUNT = 132;

	/**
	 * Kept so that onStop can close the friend-limit dialog if it is still showing.
	 */
	private RcMessageDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.inviting_account_main);

		getRoster();
		initViews();
		// Runs after initViews, which is where mInviteMessageEditText is assigned.
		showInputMethodDelay(mInviteMessageEditText);
	}

	private void getRoster() {
		if (getIntent() != null) {
			mRoster = (Roster) getIntent()
					.getSerializableExtra("roster");
		}
	}

	private void initViews() {
		initTitle(R.string.back, R.string.im_fr_add, R.string.send);

		mPortraitImageView = (ImageView) findViewById(R.id.inviting_account_main_portrait);
		mNickTextView = (TextView) findViewById(R.id.inviting_account_main_nick);
		mAccountTextView = (TextView) findViewById(R.id.inviting_account_main_account);
		mInviteMessageEditText = (EditText) findViewById(R.id.inviting_account_main_invitemessage);
		mWordCountTextView = (TextView) findViewById(R.id.inviting_account_main_wordcount);
		// Starting count for an empty message; afterTextChanged updates it.
		mWordCountTextView.setText("0/" + MAX_WORD_COUNT);
		mPortraitImageView.setImageResource(R.drawable.ic_portrait_default);

		if (mRoster != null) {
			mNickTextView.setText(mRoster.getNick());
			mAccountTextView.setText(mRoster.getAccount());

			// portrait
			mAsyncImageLoader = new AsyncImageLoader();
			// A non-null return is applied at once below; the Drawable callback sets the image
			// later, and only when it receives a non-null drawable.
			Drawable drawable = mAsyncImageLoader.loadDrawable(true,
					1, mRoster.getUid(), FriendUtil.getPhotoUrl(mRoster.getUid()),
					mPortraitImageView, new IImageCallback() {

						@Override
						public void imageLoaded(Bitmap imageDrawable,
								ImageView imageView, String imageUrl) {
						}

						@Override
						public void imageLoaded(Drawable imageDrawable,
								ImageView imageView, String imageUrl) {
							if (imageDrawable != null) {
								imageView.setImageDrawable(imageDrawable);
							}
						}
					});
			if (drawable != null) {
				mPortraitImageView.setImageDrawable(drawable);
			}
		}

		// word count
		handleWordCount();

		mPortraitImageView.setOnClickListener(this);
	}

	@Override
	protected void clickTitleRight() {
		super.clickTitleRight();
		// At 500 or more friends no request is sent; the dialog explains why and the screen stays
		// open.
		if (getIMMgr().getFrdsCount() >= 500) {
			mDialog = new RcMessageDialog(InvitingAccountActivity.this);
			mDialog.setText(R.string.im_fr_max_friends_count);
			mDialog.show();
		} else {
			// Any existing roster entry for this uid is removed before the new request is sent.
			getIMMgr().removeRoster(mRoster.getUid());

			getIMMgr().setManualInvite(true);
			getIMMgr().askToBeFriend(mRoster.getUid(), null,
					mInviteMessageEditText.getText().toString(),
					GroupMgr.MYFRIENDS_NAME, null, mRoster.getAccount());

			// A local notification records the sent request: it belongs to the current user, has
			// no sender, uses type 4 and does not need handling.
			Notification notif = new Notification();
			notif.setUid(RcApplication.getContext().getUid());
			notif.setFromUid(0);
			notif.setFromAccount(null);
			notif.setFromNick(null);
			notif.setNotificationType(4);
			notif.setRead(2);
			notif.setTimestamp(System.currentTimeMillis());
			String content = "\ufffd\ufffd\u0548\ufffd\ufffd\ufffd\ufffd\ufffd"
					+ AccountUtil.getBothNickAccountString(mRoster)
					+ "\ufffd\ufffd\ufffd\ufffd\ufffd";
			notif.setContent(content);
			notif.setNeedDealWith(false);
			notif.setHaveDealWith(false);

			notif.setRead(1);
			// The id returned by the insert is set on the object, so onNotificationsChanged
			// receives the stored record.
			long notitifcationId = NotificationDbHelper
					.getInstance(RcApplication.getContext())
					.insertNotification(notif);
			notif.setNotificationId(notitifcationId);
			getIMMgr().onNotificationsChanged(notif);

			showToast(R.string.im_fr_request_sent);
			finish();
		}
	}

	private void handleWordCount() {
		mInviteMessageEditText.addTextChangedListener(new TextWatcher() {
			// Holds the text from just before each change, so an over-long edit can be rolled
			// back.
			String now = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				now = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					int len = StringUtil.getASCLength(s.toString());
					// E.g. a length of 120 shows 120/132, while 133 restores the previous text.
					if (len <= MAX_WORD_COUNT) {
						mWordCountTextView.setText(len + "/" + MAX_WORD_COUNT);
					} else {
						// too long: restore the previous text and move the cursor to its end
						mInviteMessageEditText.setText(now);
						// setText runs this watcher again, but the restored text is within the
						// limit, so the second pass only updates the count; the cursor is moved
						// only when the restored text is not empty.
						if (now.length() > 0) {
							CharSequence text = mInviteMessageEditText
									.getText();
							if (text instanceof Spannable) {
								Spannable spanText = (Spannable) text;
								Selection.setSelection(spanText, text.length());
							}
						}
						showToast(R.string.input_too_long_basic);
					}
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closing dialogs when the screen stops keeps them from outliving the visible activity.
		closeAllDialogs();
	}

	private void closeAllDialogs() {
		closeDialog(mDialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inviting_account_main_portrait:
			forwardProfileActivity();
			break;
		}
	}

	private void forwardProfileActivity() {
		Intent intent = new Intent(this, ProfileActivity.class);
		// The same roster object is passed on, with read_only set to true.
		intent.putExtra("roster", mRoster);
		intent.putExtra("read_only", true);
		startActivityInRC(intent);
	}
}
