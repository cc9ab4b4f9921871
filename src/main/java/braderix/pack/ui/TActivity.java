/*
 * Pass-through activity that reopens the activity named as current in the application, or
 * MainActivityGroup when that one is not tracked, then finishes itself. It forwards the
 * "braderix.pack.t" bundle extra under the key given by the "braderix.pack.tag" extra, so the
 * target receives the payload under a key the caller chose.
 */
package braderix.pack.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import braderix.utils.ActivityUtil;
import braderix.utils.LogUtil;

public class TActivity extends BasicActivity {

	private boolean forwarded = false;

	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!forwarded) {
			forward();
		} else {
			finish();
		}
	}

	void forward() {
		Bundle bundle = null;
		String tag = null;

		if (getIntent() != null) {
			bundle = getIntent().getBundleExtra("braderix.pack.t");
			tag = getIntent().getStringExtra("braderix.pack.tag");
		}
		Intent broadcastIntent = new Intent();
		int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		String currentLocalName = RcApplication.getContext().getCurrentUilName();
		LogUtil.i2("TActivity", "current local = " + currentLocalName);
		// The stored current name is replaced with MainActivityGroup when ActivityUtil does not
		// track an activity by that name.
		if(!ActivityUtil.isActivityExists(currentLocalName)){
			LogUtil.i2("TActivity", currentLocalName + " not exists,get new one.");
			currentLocalName = MainActivityGroup.class.getCanonicalName();
		}
		LogUtil.i2("TActivity", "new current local = " + currentLocalName);
		if (!TextUtils.isEmpty(currentLocalName)) {
			// Reached when even the fallback is not tracked; the target then starts without the
			// task-reset flag.
			if (!ActivityUtil.isActivityExists(currentLocalName)) {
				flag = Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
			}
			broadcastIntent.setFlags(flag);
			broadcastIntent.setComponent(new ComponentName(getPackageName(),
					currentLocalName));
			// The bundle is passed only when a tag is given, since the tag is used as the extra's
			// key.
			if (!TextUtils.isEmpty(tag)) {
				broadcastIntent.putExtra(tag, bundle);
			}
		
			// With this flag the paused activity does not get onUserLeaveHint for this switch.
			broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(broadcastIntent);
		}

		// Finishes whether or not an activity was started, so this screen never stays on the
		// stack.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	void initViews() {
		// requestWindowFeature has to run before setContentView below, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView image = new ImageView(TActivity.this);
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mBitmap = null;
		try {
			InputStream is = getAssets().open("bg_t.jpg");
			mBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			mBitmap = null;
		}
		if (mBitmap != null) {
			image.setImageBitmap(mBitmap);
		}
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		setContentView(image);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		forwarded = false;
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

}
