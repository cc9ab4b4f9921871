/*
 * Lets the user draw on a DoodleView. The finish button saves the drawing as a file under
 * FileUtil.imagePath() and returns its path and a task id to the caller with RESULT_OK. Leaving by
 * the back button, or finishing with no bitmap, closes the screen without setting a result.
 */
package braderix.pack.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import braderix.encrypt.RCEncrypt;
import braderix.pack.R;
import braderix.utils.FileUtil;
import braderix.views.DoodleView;

/**
 * 涂鸦
 */
public class DoodleActivity extends BasicActivity {

	private DoodleView mDoodleView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doodle);
		initViews();
	}

	private void initViews() {
		mDoodleView = (DoodleView) findViewById(R.id.doodle_body);
		initTitle();
	}

	private void initTitle() {
		TextView right = (TextView) findViewById(R.id.rc_title_bar_right);
		right.setText(R.string.finish);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDoodle();
			}
		});

		TextView title = (TextView) findViewById(R.id.rc_title_bar_title);
		title.setText(R.string.doodle);

		View back = findViewById(R.id.rc_title_bar_left);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets RESULT_CANCELED.
				finish();
			}
		});
	}

	private void finishDoodle() {
		Bitmap bm = mDoodleView.getBitmap();
		if (bm == null) {
			finish();
		} else {
			String path = FileUtil.imagePath();
			// This millisecond value is both the base of the file name and the task_id extra that
			// is returned.
			long taskId = System.currentTimeMillis();
			// The name is "<millis>.jpg" passed through RCEncrypt.xorEncrypt.
			String fileName = RCEncrypt.xorEncrypt(taskId + ".jpg");
			path = path + "/" + fileName;

			if (TextUtils.isEmpty(path)) {
				finish();
			} else {
				FileUtil.saveBitmapToFile(new File(path), bm);
				Intent data = new Intent();
				data.putExtra("path", path);
				data.putExtra("task_id", taskId);
				setResult(RESULT_OK, data);
				finish();
			}
		}

	}
}
