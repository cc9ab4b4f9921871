/*
 * Shows an invitation to join a session and lets the user decline or accept it. onCreate reads the
 * inviter, the session name, the session id and optional extra text from the intent before
 * initViews formats them into two text views. Accepting calls joinSession_jni with the id as a
 * string and passes its return code to handleJoinBack; the screen closes itself only on code 3.
 * Status events go to onVgStatusBasic. A handler holding the activity weakly closes the progress
 * dialog on message 20.
 */
package braderix.pack.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import braderix.pack.R;
import braderix.proto.IVgEvent;
import braderix.utils.LogUtil;

public class InvitedJoinVgActivity extends BasicActivity implements
		View.OnClickListener, IVgEvent {
	private final String TAG = "InvitedJoinVgActivity";
	
	private TextView mContent1TextView;
	private TextView mContent2TextView;
	private Button mCancelButton;
	private Button mAcceptButton;
	
	private int mInviterId = 0;
	private String mInviterName = null;
	private String mVgName = null;
	private int mVgId = 0;
	private String mAddition = null;
	
	private MyHandler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invited_join_vg_main);
		mHandler = new MyHandler(this);
		// Intent data must be read before initViews, which formats the text from these fields.
		getIntentData();
		initViews();
	}
	
	private void initViews() {
		initTitle(R.string.back, R.string.invite, 0);
		
		mContent1TextView = (TextView) findViewById(R.id.invited_join_vg_content1);
		mContent2TextView = (TextView) findViewById(R.id.invited_join_vg_content2);
		mCancelButton = (Button) findViewById(R.id.invited_join_vg_cancel);
		mAcceptButton = (Button) findViewById(R.id.invited_join_vg_accept);
		
		// The extra text row is hidden when the addition extra is missing or empty.
		if(TextUtils.isEmpty(mAddition)) {
			mContent2TextView.setVisibility(View.GONE);
		} else {
			mContent2TextView.setVisibility(View.VISIBLE);
			mContent2TextView.setText(mAddition);
		}
		// If inviter_name or vg_name is missing, that value is formatted into the string as null.
		String content1 = String.format(RcApplication.getContext()
				.getResources().getString(R.string.vg_invited_join),
				mInviterName, mVgName);
		mContent1TextView.setText(content1);
		
		mCancelButton.setOnClickListener(this);
		mAcceptButton.setOnClickListener(this);
	}
	
	private void getIntentData() {
		if (getIntent() != null) {
			mInviterId = getIntent().getIntExtra("inviter_id", 0);
			mInviterName = getIntent().getStringExtra("inviter_name");
			mVgName = getIntent().getStringExtra("vg_name");
			mVgId = getIntent().getIntExtra("vg_id", 0);
			mAddition = getIntent().getStringExtra("addition");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invited_join_vg_cancel:
			finish();
			break;
		case R.id.invited_join_vg_accept:
			LogUtil.i(TAG, "\ufffd\u0282\ufffd\ufffdM\ufffd\ufffd\ufffdZ\ufffd\ufffd\u023a"+mVgId);
			// The id is sent as its decimal string, e.g. vg_id 1234 becomes "1234".
			int nRet = getProtoInterface().joinSession_jni(this,
					String.valueOf(mVgId), null);
			// The return code goes to the shared handling first; only code 3 finishes the screen
			// here, and any other code leaves it open.
			handleJoinBack(String.valueOf(mVgId), nRet, 0);
			if(nRet == 3) {
				finish();
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onVgStatus(final int retCode, final Object obj) {
		// Delegates to the shared handling, passing the inviter id and this class's log tag.
		onVgStatusBasic(retCode, obj, mInviterId, TAG, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mInviterId = 0;
		mInviterName = null;
		mVgName = null;
		mVgId = 0;
		mAddition = null;
		// Clearing the weak reference makes any message still queued on the handler return early
		// instead of touching this activity.
		if(mHandler != null && mHandler.mActivity != null) {
			mHandler.mActivity.clear();
		}
	}
	/**
	 * Static, holding the activity only weakly, so queued messages do not keep a finished activity
	 * alive.
	 */
	private static class MyHandler extends
			Handler {
		/**
		 * The only message code this handler acts on; other codes are ignored.
		 */
		private static final int WHAT_CLOSE_PROGRESSDIALOG = 20;

		WeakReference<InvitedJoinVgActivity> mActivity;

		MyHandler(InvitedJoinVgActivity activity) {
			mActivity = new WeakReference<InvitedJoinVgActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// only handled while the application is in phase 4
			if(RcApplication.getContext().getRcPhase() != 4) {
				return;
			}
			// Null when the activity was collected or onDestroy cleared the reference; the message
			// is then dropped.
			InvitedJoinVgActivity act = mActivity.get();
			if (act == null) {
				LogUtil.d("InvitedJoinVgActivity", "InvitedJoinVgActivity\ufffd\u0471\ufffd\ufffd\ufffd\ufffd\ufffd");
				return;
			}

			switch (msg.what) {
			case WHAT_CLOSE_PROGRESSDIALOG:
				act.closeProgressDialog();
				break;
			default:
				break;
			}
		}
	}
}
