/*
 * Shows the outcome of a request to join a group, read from three intent extras: the group id, its
 * name and whether the request was accepted. An accepted result shows a join button that calls
 * joinSession_jni and passes the returned code to handleJoinBack; a declined result hides the
 * button. Group status events go to onVgStatusBasic, and MyHandler holds the screen through a weak
 * reference so that it can close the progress dialog without keeping a destroyed activity alive.
 */
package braderix.pack.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import braderix.pack.R;
import braderix.proto.IVgEvent;
import braderix.utils.LogUtil;

/**
 * vg验证审核结果
 * 
 */
public class ApplyforVgMemberResultActivity extends BasicActivity implements IVgEvent {

    private TextView mTextView;

    private Button mJoinView;

    private Button mCloseView;

    private int mVgId;

    private String mVgName;

    private boolean mAccept;

    private MyHandler mHandler;

    private final String TAG = "ApplyforVgMemberResultActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new MyHandler(this);

        setContentView(R.layout.applyfor_vg_member_result);

        initData();

        // Must run after initData, because the title, the text and the join button depend on the
        // extras it reads.
        initViews();
    }

    private void initData() {
        if (getIntent() != null) {
            mVgId = getIntent().getIntExtra("braderix.pack.vgId", 0);
            mVgName = getIntent().getStringExtra("braderix.pack.vgName");
            // Missing extras give id 0, a null name and a declined result.
            mAccept = getIntent().getBooleanExtra("braderix.pack.accept", false);
        }
    }

    private void initViews() {
        initTitle(getResources().getText(R.string.back), mVgName, null);

        mTextView = (TextView) findViewById(R.id.applyfor_vg_member_result_text);

        mJoinView = (Button) findViewById(R.id.applyfor_vg_member_result_join);

        mCloseView = (Button) findViewById(R.id.applyfor_vg_member_result_cancel);
        mCloseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        if (mAccept) {
            // The group name fills the placeholder in the accepted or declined message.
            mTextView.setText(String.format(getResources().getString(R.string.vg_applyfor_member_accepted), mVgName));
            mJoinView.setVisibility(View.VISIBLE);
            mJoinView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int ret = getProtoInterface().joinSession_jni(ApplyforVgMemberResultActivity.this,
                            String.valueOf(mVgId), null);
                    handleJoinBack(String.valueOf(mVgId), ret, 0);

                    // Only a return of 3 closes the screen; any other value leaves it open after
                    // handleJoinBack has processed it.
                    if (ret == 3) {
                        finish();
                    }

                }
            });
        } else {
            mTextView.setText(String.format(getResources().getString(R.string.vg_applyfor_member_declined), mVgName));
            mJoinView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVgStatus(int vgState, Object object) {
        onVgStatusBasic(vgState, object, 0, TAG, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVgId = 0;
        mVgName = null;
        mAccept = false;
        if (mHandler != null && mHandler.mActivity != null) {
            // Once the weak reference is cleared, any later message returns early instead of
            // touching this activity.
            mHandler.mActivity.clear();
        }
    }

    private static class MyHandler extends Handler {
        private static final int WHAT_CLOSE_PROGRESSDIALOG = 20;

        WeakReference<ApplyforVgMemberResultActivity> mActivity;

        MyHandler(ApplyforVgMemberResultActivity activity) {
            this.mActivity = new WeakReference<ApplyforVgMemberResultActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored unless the application's phase is 4.
            if (RcApplication.getContext().getRcPhase() != 4) {
                return;
            }

            ApplyforVgMemberResultActivity act = mActivity.get();
            if (act == null) {
                LogUtil.d("VgsMainActivity", "VgsMainActivity\ufffd\u0471\ufffd\ufffd\ufffd\ufffd\ufffd");
                return;
            }

            switch (msg.what) {
                case WHAT_CLOSE_PROGRESSDIALOG:
                    act.closeProgressDialog();
                    break;
            }
        }
    }

}
