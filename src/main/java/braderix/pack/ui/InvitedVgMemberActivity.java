/*
 * Shows an invitation, with the inviter's nick, the session name, an optional reason and a time.
 * It sends the user's answer through the proxy call member.setinvite. onCreate registers the
 * activity for proxy results before loading the intent data and views, and onDestroy unregisters
 * it. replyInvite sends a JSON body with sid and isagree and shows a progress dialog.
 * onProxyArrive answers through handler messages that close the dialog and, on success for this
 * session, finish the screen.
 */
package braderix.pack.ui;

import JNI.pack.ProtoEvent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.R;
import braderix.proto.ResCode;
import braderix.utils.DateUtil;
import braderix.utils.LogUtil;
import braderix.utils.VgUtil;

public class InvitedVgMemberActivity extends BasicActivity implements
		View.OnClickListener, ProtoEvent.IProxyEvent {
	private final String TAG = "InvitedVgMemberActivity";

	private TextView mContent1TextView;
	private TextView mContent2TextView;
	private TextView mTimeTextView;
	private Button mDeclineButton;
	private Button mAcceptButton;

	private String mVgName = null;
	private int mVgId = 0;
	private String mReason = null;

	private int mToId = 0;
	private String mToNick = null;
	private long mTime = 0;

	private MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered first so that replies to member.setinvite reach onProxyArrive; the matching
		// removal is in onDestroy.
		ProtoEvent.getInstance().addProxyEvent(this);
		mHandler = new MyHandler(this);

		setContentView(R.layout.invited_vg_member_main);
		getIntentData();
		initViews();
	}

	private void initViews() {
		initTitle(R.string.back, R.string.invite, 0);

		mContent1TextView = (TextView) findViewById(R.id.invited_vg_member_content1);
		mContent2TextView = (TextView) findViewById(R.id.invited_vg_member_content2);
		mTimeTextView = (TextView) findViewById(R.id.invited_vg_member_time);
		mDeclineButton = (Button) findViewById(R.id.invited_vg_member_decline);
		mAcceptButton = (Button) findViewById(R.id.invited_vg_member_accept);

		if (TextUtils.isEmpty(mReason)) {
			mContent2TextView.setVisibility(View.GONE);
		} else {
			mContent2TextView.setVisibility(View.VISIBLE);
			mContent2TextView.setText(mReason);
		}
		String content1 = String.format(RcApplication.getContext()
				.getResources().getString(R.string.vg_invited_member), mToNick,
				mVgName);
		mContent1TextView.setText(content1);

		// A zero time, the default when the extra is missing, leaves the time row as laid out; an
		// empty formatted date hides the row.
		if (mTime != 0) {
			String timeText = DateUtil.getChatDateString(mTime);
			if (TextUtils.isEmpty(timeText)) {
				mTimeTextView.setVisibility(View.GONE);
			} else {
				mTimeTextView.setVisibility(View.VISIBLE);
				mTimeTextView.setText(String.format(
						getResources().getString(R.string.time_detail),
						timeText));
			}
		}

		mDeclineButton.setOnClickListener(this);
		mAcceptButton.setOnClickListener(this);
		
		// accepting is not offered once the voice channel limit is reached
		if (VgUtil.myVgsCount() >= 20) {
			showToast(R.string.vg_count_limited);
			mAcceptButton.setVisibility(View.GONE);
		} else {
			mAcceptButton.setVisibility(View.VISIBLE);
		}
	}

	private void getIntentData() {
		if (getIntent() != null) {
			mToId = getIntent().getIntExtra("braderix.pack.toId", 0);
			mToNick = getIntent().getStringExtra("braderix.pack.toNick");
			mVgName = getIntent().getStringExtra("braderix.pack.vgName");
			mVgId = getIntent().getIntExtra("braderix.pack.vgId", 0);
			mReason = getIntent().getStringExtra("braderix.pack.reason");
			mTime = getIntent().getLongExtra("braderix.pack.time", 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invited_vg_member_decline:
			// Declining finishes at once without waiting for the reply; accepting waits for
			// onProxyArrive to close the screen.
			replyInvite(0);
			finish();
			break;
		case R.id.invited_vg_member_accept:
			replyInvite(1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ProtoEvent.getInstance().removeProxyEvent(this);
		mToId = 0;
		mToNick = null;
		mVgId = 0;
		mVgName = null;
		mReason = null;

		if (mHandler != null && mHandler.mActivity != null) {
			mHandler.mActivity.clear();
		}
	}

	private void replyInvite(int code) {
		if (code == 1) {
			// Only an acceptance also calls getSession_jni before the reply is sent.
			getProtoInterface().getSession_jni();
		}
		// The dialog stays until a member.setinvite reply arrives and onProxyArrive closes it.
		showProgressDialog(null);
		JSONObject param = new JSONObject();
		try {
			param.put("sid", mVgId);
			// isagree carries the code as given: 1 to accept, 0 to decline. If put throws, the
			// partly filled object is still sent.
			param.put("isagree", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getProtoInterface().protoProxy_jni("member.setinvite",
				param.toString());
	}

	@Override
	public void onProxyArrive(String function, int result, String res, int idd) {
		// Only RES_SUCCESS closes the screen. Any other status closes the progress dialog.
		if ("member.setinvite".equals(function)) {
			if (result == ResCode.RES_SUCCESS) {
				try {
					// On success the reply's sid is compared with this screen's id. With mVgId 77,
					// sid 77 closes the dialog and then finishes, while sid 78 only closes the
					// dialog.
					int sid = new JSONObject(res).getInt("sid");
					if (sid == mVgId) {
						if (mHandler != null) {
							mHandler.sendEmptyMessage(MyHandler.WHAT_CLOSE_PROGRESSDIALOG);
							mHandler.sendEmptyMessage(MyHandler.WHAT_FINISH);
						}
					} else if (mHandler != null) {
						mHandler.sendEmptyMessage(MyHandler.WHAT_CLOSE_PROGRESSDIALOG);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (mHandler != null) {
						if (mHandler != null) {
							mHandler.sendEmptyMessage(MyHandler.WHAT_CLOSE_PROGRESSDIALOG);
							mHandler.sendEmptyMessage(MyHandler.WHAT_FINISH);
						}
					}
				}
			} else if (mHandler != null) {
				mHandler.sendEmptyMessage(MyHandler.WHAT_CLOSE_PROGRESSDIALOG);
			}
		}
	}

	/**
	 * Created with no looper argument in onCreate, so it runs messages on that thread's looper; it
	 * holds the activity weakly.
	 */
	private static class MyHandler extends Handler {
		private static final int WHAT_DECLINE_INVITE = 1;
		private static final int WHAT_ACCEPT_INVITE = 2;
		private static final int WHAT_CLOSE_PROGRESSDIALOG = 20;
		private static final int WHAT_FINISH = 21;

		WeakReference<InvitedVgMemberActivity> mActivity;

		MyHandler(InvitedVgMemberActivity activity) {
			mActivity = new WeakReference<InvitedVgMemberActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// only handled while the application is in phase 4
			if (RcApplication.getContext().getRcPhase() != 4) {
				return;
			}
			// Null when the activity was collected or onDestroy cleared the reference; the message
			// is then dropped.
			InvitedVgMemberActivity act = mActivity.get();
			if (act == null) {
				LogUtil.d("InvitedJoinVgActivity", "InvitedJoinVgActivity\ufffd\u0471\ufffd\ufffd\ufffd\ufffd\ufffd");
				return;
			}

			switch (msg.what) {
			case WHAT_CLOSE_PROGRESSDIALOG:
				act.closeProgressDialog();
				break;
			case WHAT_FINISH:
				act.finish();
				break;
			default:
				break;
			}
		}
	}
}
