/*
 * Shows one image from a local path in a pinch-zoom view, and lets the user copy it to the photo
 * folder or hand its path back to the caller. onCreate reads the path and options from the
 * launching intent, then handleImage loads the bitmap. When keep_default is false, handleImage
 * first compresses the image into a per-task file and applies the stored rotation angle. setImage
 * then shares one ZoomState between the view and its touch listener. The title buttons return the
 * current path through setResult, and onDestroy recycles the bitmap.
 */
package braderix.pack.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

import braderix.pack.R;
import braderix.utils.FileUtil;
import braderix.utils.ImageUtil;
import braderix.views.ImageZoomView;
import braderix.views.RcMessageDialog;
import braderix.views.SimpleZoomListener;
import braderix.views.ZoomState;

public class ImageDisplayer extends BasicActivity {
	/**
	 * Result codes passed to setResult by the title buttons.
	 */
	public interface ACTION {
		final public static int BACK = 1;
		final public static int SAVE = 2;
		final public static int SEND = 3;
	}

	/**
	 * Mode read from the "function" extra; it decides whether the title bar shows a send button
	 * and whether the right button returns a result.
	 */
	public interface FUNCTION {
		final public static int DISPLAY = 50;
		final public static int SEND = 51;
	}

	/**
	 * When true the image is shown as stored; when false it is compressed and re-rotated into a
	 * new file, and mLocalPath is switched to that file.
	 */
	private boolean mKeepDefault;
	private int mFunction;

	private long mTaskId;
	private String mLocalPath;

	private Bitmap mBitmap;

	private ImageZoomView mSrcView;

	private ZoomState mZoomState;
	private SimpleZoomListener mZoomListener;

	private ImageView mSaveView;

	private Button mLeftButton;
	private Button mRightButton;

	/**
	 * Timestamp used in the saved file name; zero means none was passed, so savePicture fills it
	 * with the current time on the first save.
	 */
	private long mTagTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_displayer);
		// Views must be looked up before handleImage runs, because setImage writes into mSrcView.
		initViews();
		if (getIntent() != null) {
			mTaskId = getIntent().getLongExtra("task_id", 0);
			mLocalPath = getIntent().getStringExtra("path");
			// Defaults to true, so a caller that omits the extra gets the image shown unmodified.
			mKeepDefault = getIntent().getBooleanExtra("keep_default", true);
			mTagTime = getIntent().getLongExtra("tag_time", 0);
			mFunction = getIntent().getIntExtra("function", FUNCTION.DISPLAY);

			handleImage();
		}
		// Runs after the extras are read because the title depends on mFunction; without an intent
		// mFunction stays 0, which matches neither DISPLAY (50) nor SEND (51).
		initTitleViews();
	}

	private void handleImage() {

		if (mKeepDefault) {
			mBitmap = ImageUtil.getBitmapByPath(mLocalPath);
		} else {
			// The angle is read from the original file before mLocalPath is replaced by the
			// compressed copy.
			int degree = ImageUtil.readRotateAngel(mLocalPath);

			// compress
			if (!TextUtils.isEmpty(mLocalPath)) {
				// The copy goes to a path derived from mTaskId, and mLocalPath is switched to it,
				// so both saving and the returned result use the copy.
				String destPath = FileUtil.getReadChatPicturePath(mTaskId);
				mBitmap = ImageUtil.zoomBitmap4IMSend(mLocalPath, destPath);
				mLocalPath = destPath;
			}

			// rotate
			if (degree != 0 && mBitmap != null) {
				mBitmap = ImageUtil.rotaingImageView(degree, mBitmap);
				File file = new File(mLocalPath);
				file.delete();
				FileUtil.saveBitmapToFile(new File(mLocalPath), mBitmap);
			}
		}

		// A null bitmap covers a missing or unreadable file and an empty path on the compress
		// branch; the zoom view is then left unset.
		if (mBitmap == null) {
			showToast(R.string.picture_not_exists);
		} else {
			setImage();
		}
	}

	private void initViews() {
		mSrcView = (ImageZoomView) findViewById(R.id.image_displayer_src);
		mSaveView = (ImageView) findViewById(R.id.image_displayer_save);
		mSaveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePicture();
			}
		});
	}

	private void savePicture() {
		// Reusing one tag time makes a second save hit the exists check below instead of writing a
		// duplicate, e.g. mTagTime 1000 always gives photoPath()/img_1000.jpg.
		if (mTagTime == 0) {
			mTagTime = System.currentTimeMillis();
		}
		String newFilePath = FileUtil.photoPath() + "/img" + "_" + mTagTime + ".jpg";
		File newFile = new File(newFilePath);
		if (newFile.exists()) {
			showToast(R.string.picture_already_exists);
		} else {
			// Copies the file at mLocalPath, which is the compressed copy when keep_default was
			// false, not the bitmap in memory.
			boolean success = FileUtil.copyFile(mLocalPath, newFilePath);
			if (success) {
				RcMessageDialog dlg = new RcMessageDialog(this);
				dlg.setText(String.format(getResources().getString(R.string.save_succ_detail), newFilePath) + "\n");
				dlg.show();
			} else {
				showToast(R.string.save_failed);
			}
		}
	}

	private void initTitleViews() {
		mLeftButton = (Button) findViewById(R.id.rc_title_bar_left);
		mRightButton = (Button) findViewById(R.id.rc_title_bar_right);

		// DISPLAY shows only a back button; SEND also shows a send button on the right.
		if (mFunction == FUNCTION.DISPLAY) {
			initTitle(R.string.back, 0, 0);
		} else if (mFunction == FUNCTION.SEND) {
			initTitle(R.string.back, 0, R.string.send);
		}
	}

	@Override
	protected void clickTitleLeft() {
		// The path is returned even on back, so the caller learns the compressed copy's location
		// when one was made.
		Intent data = new Intent();
		data.putExtra("path", mLocalPath);
		setResult(ACTION.BACK, data);
		finish();
	}

	@Override
	protected void clickTitleRight() {
		super.clickTitleRight();

		// In DISPLAY mode the right button does nothing beyond the base handling.
		if (mFunction == FUNCTION.SEND) {
			Intent data = new Intent();
			data.putExtra("path", mLocalPath);
			data.putExtra("task_id", mTaskId);
			setResult(ACTION.SEND, data);
			finish();
		}
	}

	/**
	 * showing the image
	 */
	private void setImage() {
		if (mBitmap != null) {
			mSrcView.setImage(mBitmap);
			// One ZoomState is shared by the view, which reads it, and the touch listener, which
			// updates it.
			mZoomState = new ZoomState();
			mSrcView.setZoomState(mZoomState);
			mZoomListener = new SimpleZoomListener();
			mZoomListener.setZoomState(mZoomState);
			mSrcView.setOnTouchListener(mZoomListener);
			mSrcView.setVisibility(View.VISIBLE);
			resetZoomState();
		}
	}

	private void resetZoomState() {
		// Centres the pan at 0.5 on both axes at zoom 1, then notifies observers of the new state.
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check keeps the bitmap from being recycled twice.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
