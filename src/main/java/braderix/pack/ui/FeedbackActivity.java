/*
 * Collects a user's feedback text, limits it to 400 counted units while typing, and posts it with
 * device and version details from a background task. onCreate builds the views and attaches the
 * length watcher. The right title button reads the text, closes the screen and starts the task.
 * reportFeedbackInfo builds a file name and a line-based body, Base64-encodes and then URL-encodes
 * the body, and sends both as request parameters.
 */
package braderix.pack.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;

import braderix.pack.R;
import braderix.utils.Base64Util;
import braderix.utils.DateUtil;
import braderix.utils.LogUtil;
import braderix.utils.StringUtil;
import braderix.utils.net.HttpUtil;

public class FeedbackActivity extends BasicActivity {

	private final String TAG = "FeedbackActivity";

	/**
	 * The limit is checked against StringUtil.getASCLength of the text, not against String.length.
	 */
	private final int MAX_WORD_COUNT = 400;

	private EditText mContentEditText;
	private TextView mWordCountTextView;

	/** 用户反馈信息 */
	private String mContent;
	/**
	 * Cleared in onCreate and set on the first call to reportFeedbackInfo, so any later call on
	 * this instance sends nothing.
	 */
	private boolean mFeedbackSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_main);
		mFeedbackSent = false;
		initViews();
		showInputMethodDelay(mContentEditText);
	}

	private void initViews() {
		initTitle(R.string.back, R.string.feedback, R.string.send);
		mContentEditText = (EditText) findViewById(R.id.feedback_main_content);
		mWordCountTextView = (TextView) findViewById(R.id.feedback_main_wordcount);
		mWordCountTextView.setText("0/400");
		handleWordCount();
	}

	@Override
	protected void clickTitleRight() {
		super.clickTitleRight();
		// The text is copied into mContent before finish(), because the background task reads this
		// field and not the view.
		mContent = mContentEditText.getText().toString();
		if (TextUtils.isEmpty(mContent)) {
			showToast(R.string.input_content);
		} else {
			showToast(R.string.thx_feedback);
			// The screen closes before the upload starts, so it never waits for the network; the
			// anonymous task keeps a reference to this activity until it ends.
			finish();
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {
					reportFeedbackInfo();
					return null;
				}
			};
			task.execute();
		}
	}

	private void handleWordCount() {
		mContentEditText.addTextChangedListener(new TextWatcher() {
			// Holds the text as it was before each edit, so an edit over the limit can be undone.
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
					// For example, pasting at 398 units to reach 410 restores the 398-unit
					// snapshot. That setText runs this watcher again with text inside the limit,
					// which rewrites the counter.
					if (length <= MAX_WORD_COUNT) {
						mWordCountTextView.setText(length + "/" + MAX_WORD_COUNT);
					} else {
						// 超出字数时恢复为修改前的内容，并将光标移到末尾
						mContentEditText.setText(now);
						
						// Moves the cursor to the end of the restored text; this is skipped when
						// the snapshot is empty.
						if (now.length() > 0) {
							CharSequence text = mContentEditText.getText();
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

	/**
	 * 上送用户反馈信息
	 */
	private void reportFeedbackInfo() {
		if (!mFeedbackSent) {
			mFeedbackSent = true;
			String account = RcApplication.getContext().getAccount();
			int uid = RcApplication.getContext().getUid();
			String cInfo = "";
			String lang = "";
			String timestamp = DateUtil.getLogFileNameDateString(System.currentTimeMillis());
			int versionCode = RcApplication.getContext().getVersionCode();
			String versionName = RcApplication.getContext().getVersionName();
			// 文件名记录 timestamp_versionCode_account_uid
			StringBuffer sb = new StringBuffer();
			// For example, versionCode 12, account "a" and uid 7 give "<timestamp>_12_a_7".
			sb.append(timestamp).append("_").append(versionCode).append("_").append(account).append("_").append(uid);
			// 文件内容按行记录：版本号，客户端版本，厂商，model，android 版本，时间戳，反馈信息，其间以空行占位
			StringBuffer content = new StringBuffer();
			// Each value sits on a fixed line, and empty strings keep their slots. The feedback
			// goes last with no trailing newline, so it may span several lines.
			content.append(cInfo).append("\n");
			content.append(versionCode).append("\n");
			content.append(lang).append("\n");
			content.append(versionName).append("\n");
			content.append("").append("\n");
			content.append(android.os.Build.BRAND).append("\n");
			content.append("\n");
			content.append(android.os.Build.MODEL).append("\n");
			content.append(lang).append("\n");
			content.append(android.os.Build.VERSION.SDK_INT + "\t" + android.os.Build.VERSION.RELEASE).append("\n");
			content.append("").append("\n");
			content.append(timestamp).append("\n");
			content.append("").append("\n");
			content.append(mContent);
			LogUtil.d(TAG, "" + content.toString());
			LogUtil.i(TAG, "Feedback ,thread id=" + Thread.currentThread().getId());

			HashMap<String, String> paras = new HashMap<String, String>();
			paras.put("fileName", sb.toString());
			// URL-encoding after Base64 keeps '+', '/' and '=' intact in form parameters.
			String encodedContent = URLEncoder.encode(Base64Util.encode(content.toString()));
			paras.put("content", encodedContent);
			// This is a blocking call on the task's thread. The response is only logged, and
			// mFeedbackSent stays set even if the send fails.
			String response = HttpUtil.sendRequest("https://dev.example/logs/user_feedback/post.php", paras);
			LogUtil.d(TAG, "" + response);
		}
	}
}
