/*
 * Lets the user ask to join the group given by the vg_id extra, with a reason of limited length.
 * onCreate registers the screen for proxy replies, fills in the group id, portrait and name, adds
 * the length check and opens the keyboard; onDestroy removes the registration. The title bar's
 * right button calls send, which posts a member.join request through the JNI proxy, and
 * onProxyArrive closes the progress dialog and the screen when the reply arrives.
 */
package braderix.pack.ui;

import JNI.pack.ProtoEvent;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.R;
import braderix.proto.ResCode;
import braderix.utils.AsyncImageLoader;
import braderix.utils.IImageCallback;
import braderix.utils.StringUtil;
import braderix.utils.VgUtil;

/**
 * vg申请加入
 * 
 */
public class ApplyforVgMemberActivity extends BasicActivity implements ProtoEvent.IProxyEvent {

    private ImageView mVgPortraitView;

    private TextView mNameView;

    private TextView mIdView;

    private EditText mContentView;

    private TextView mWordsView;

    /**
     * Zero means no group was passed; send then only closes the screen.
     */
    private int mVgId;

    private AsyncImageLoader mAsyncImageLoader;

    /**
     * This limit applies to the length that StringUtil.getASCLength reports for the text, not to
     * String.length.
     */
    private final int MAX_WORD_COUNT = 80;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.applyfor_vg_member);

        // Registered here and removed in onDestroy, so replies reach this screen only while it
        // exists.
        ProtoEvent.getInstance().addProxyEvent(this);

        initViews();

        initData();

        handleWordCount();

        showInputMethodDelay(mContentView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ProtoEvent.getInstance().removeProxyEvent(this);
    }

    private void initData() {
        if (getIntent() != null) {
            // A missing extra gives 0, which leaves the id, portrait and name views unfilled.
            mVgId = getIntent().getIntExtra("vg_id", 0);
            if (mVgId != 0) {
                mIdView.setText(String.valueOf(mVgId));

                getVgPortrait();

                String vgName = getIntent().getStringExtra("vg_name");
                // When the intent carries no name, it is read from the sname field of the session
                // info JSON. A parse error or a missing field leaves the name null, and the label
                // then shows nothing.
                if (TextUtils.isEmpty(vgName)) {
                    String info = getProtoInterface().getSessionInfo(mVgId);
                    if (!TextUtils.isEmpty(info)) {
                        try {
                            JSONObject obj = new JSONObject(info);
                            if (obj.has("sname"))
                                vgName = obj.getString("sname");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                mNameView.setText(vgName);
            }
        }
    }

    private void getVgPortrait() {
        if (mAsyncImageLoader == null)
            mAsyncImageLoader = new AsyncImageLoader();

        // The tag holds the URL being requested, so the callback can ignore an image that arrives
        // for any other URL.
        mVgPortraitView.setTag(VgUtil.getPhotoUrl(mVgId, RcApplication.getContext().getUid()));
        // A non-null return is shown at once. Otherwise the callback sets the image later and
        // falls back to the default portrait when the loaded drawable is null.
        Drawable drawable = mAsyncImageLoader.loadDrawable(true, 2, mVgId,
                VgUtil.getPhotoUrl(mVgId, RcApplication.getContext().getUid()), mVgPortraitView, new IImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {

                        if (mVgPortraitView.getTag().toString().equals(imageUrl)) {
                            if (imageDrawable == null) {
                                imageView.setImageResource(R.drawable.ic_vg_portrait_default);
                            } else {
                                imageView.setImageDrawable(imageDrawable);
                            }
                        }
                    }

                    @Override
                    public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {

                    }
                });

        if (drawable != null) {
            mVgPortraitView.setImageDrawable(drawable);
        }
    }

    private void initViews() {
        initTitle(R.string.back, R.string.vg_applyfor_member, R.string.send);

        mVgPortraitView = (ImageView) findViewById(R.id.applyfor_vg_member_portrait);

        mNameView = (TextView) findViewById(R.id.applyfor_vg_member_vg_name);

        mIdView = (TextView) findViewById(R.id.applyfor_vg_member_vg_id);

        mContentView = (EditText) findViewById(R.id.applyfor_vg_member_content);

        mWordsView = (TextView) findViewById(R.id.applyfor_vg_member_words);
        // The counter shows 0/80 before any input.
        mWordsView.setText("0/" + MAX_WORD_COUNT);
    }

    @Override
    protected void clickTitleRight() {
        super.clickTitleRight();

        send();
    }

    private void handleWordCount() {
        mContentView.addTextChangedListener(new TextWatcher() {
            // Holds the text as it was just before the latest edit, so that an edit over the limit
            // can be undone.
            String now = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                now = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    int length = StringUtil.getASCLength(s.toString());
                    if (length <= MAX_WORD_COUNT) {
                        mWordsView.setText(length + "/" + MAX_WORD_COUNT);
                    } else {
                        // Restoring the previous text fires this watcher again, and that pass
                        // finds an allowed length and updates the counter. For example, with the
                        // limit at 80, an edit that brings the measured length to 81 reverts the
                        // text to its 80-unit version and shows a toast.
                        mContentView.setText(now);
                        // After setText, the cursor is placed explicitly at the end of the
                        // restored text.
                        if (now.length() > 0) {
                            CharSequence text = mContentView.getText();
                            // 因为我们不能保证text一定是Spannable,所以这里要判断以下,否则可能会出异常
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

    private void send() {
        // With no group id there is nothing to send, so the screen just closes.
        if (mVgId == 0) {
            finish();
        } else {
            // The dialog stays up until onProxyArrive handles the member.join reply.
            showProgressDialog(R.string.sending);

            JSONObject param = new JSONObject();
            try {
                param.put("sid", mVgId);// 群群id
                param.put("reason", mContentView.getText().toString());// 验证原因
                // Joins the version name and code with an underscore; for example, name 2.1 and
                // code 15 give "2.1_15".
                param.put("version", RcApplication.getContext().getVersionName() + "_"
                        + RcApplication.getContext().getVersionCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // member.join
            getProtoInterface().protoProxy_jni("member.join", param.toString());
        }
    }

    @Override
    public void onProxyArrive(String method, int resCode, String res, int idd) {
        // Only member.join replies are handled. Every reply closes the dialog and the screen:
        // RES_SUCCESS means sent, RES_APPLY_AUTO_REJECT means auto-rejected, and any other code
        // is shown as a failure.
        if ("member.join".equals(method)) {
            if (resCode == ResCode.RES_SUCCESS) {
                // Dialog, toast and finish calls are posted with runOnUiThread so that they run on
                // the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        showToast(R.string.vg_applyfor_sent);
                        finish();
                    }
                });
            } else if (resCode == ResCode.RES_APPLY_AUTO_REJECT) {// 被自动拒绝
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        showToast(R.string.vg_applyfor_auto_reject);
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        showToast(R.string.vg_applyfor_sendfailed);
                        finish();
                    }
                });
            }
        }
    }

}
