/*
 * Lets the user set or clear the chat background image. Both a camera capture and a gallery pick
 * produce a source file path that is passed to crop, and crop asks ImageUtil to write the cropped
 * image to FileUtil.getWriteChatBgPath(). The crop counts as successful only if that file exists
 * and is non-empty; success shows a toast and closes the screen. mTempPictureFileName carries the
 * camera output path from startCamera to onActivityResult. Reset deletes the stored background
 * file.
 */
package braderix.pack.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

import braderix.pack.R;
import braderix.utils.FileUtil;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.UnitUtil;
import braderix.views.RcCommonRowView;

/**
 * 修改聊天背景
 */
public class ChangeChatBgActivity extends BasicActivity implements
		View.OnClickListener {

	private final String TAG = "ChangeChatBgActivity";
	private RcCommonRowView mCameraView;
	private RcCommonRowView mGalleryView;
	private RcCommonRowView mResetView;
	/**
	 * Set before the camera or gallery is launched, and set back to null after a failed result or
	 * a finished crop.
	 */
	private String mTempPictureFileName;

	/**
	 * The three request codes must differ so that onActivityResult can tell the results apart.
	 */
	private final int REQUEST_CODE_CAMERA = 1;
	private final int REQUEST_CODE_GALLERY = 2;
	private final int REQUEST_CODE_CROP = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_chatbg_main);
		initViews();
	}

	private void initViews() {
		initTitle(R.string.back, R.string.im_change_chatbg, 0);
		mCameraView = (RcCommonRowView) findViewById(R.id.change_chatbg_main_camera);
		mGalleryView = (RcCommonRowView) findViewById(R.id.change_chatbg_main_gallery);
		mResetView = (RcCommonRowView) findViewById(R.id.change_chatbg_main_reset);
		mCameraView.setOnClickListener(this);
		mGalleryView.setOnClickListener(this);
		mResetView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_chatbg_main_camera:
			startCamera();
			break;
		case R.id.change_chatbg_main_gallery:
			startGallery();
			break;
		case R.id.change_chatbg_main_reset:
			resetChatBg();
			break;
		default:
			break;
		}
	}

	private void resetChatBg() {
		String path = FileUtil.getWriteChatBgPath();
		// Nothing is shown when the path is empty or no background file exists; a toast appears
		// only after a delete has been attempted.
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file != null && file.exists()) {
				boolean result = file.delete();
				if (result) {
					showToast(R.string.im_reset_chatbg_suc);
				} else {
					showToast(R.string.im_reset_chatbg_failed);
				}
			}
		}
	}

	private void startCamera() {
		if (FileUtil.sdCardAvailable()) {
			// The file name is the current time in milliseconds followed by .jpg.
			String fileName = System.currentTimeMillis() + ".jpg";
			String path = FileUtil.imagePath();
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mTempPictureFileName = path + "/" + fileName;
			// EXTRA_OUTPUT makes the camera app write the photo to this path, which is why the
			// camera result is read from mTempPictureFileName and not from the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(mTempPictureFileName)));
			startActivityForResultInRC(intent, REQUEST_CODE_CAMERA);
		} else {
			showToast(R.string.no_sdcard);
		}
	}

	private void startGallery() {
		String fileName = System.currentTimeMillis() + ".jpg";
		String path = FileUtil.imagePath();
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		mTempPictureFileName = path + "/" + fileName;
		Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentIntent.setType("image/*");
		// A chooser with no title lets the user pick any app that can return an image.
		Intent wrapperIntent = Intent.createChooser(contentIntent, null);
		startActivityForResultInRC(wrapperIntent, REQUEST_CODE_GALLERY);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CAMERA:
			// This branch checks only RESULT_OK and the saved path; crop itself does nothing if
			// the photo file was never written.
			if (resultCode == RESULT_OK
					&& !TextUtils.isEmpty(mTempPictureFileName)) {
				crop(mTempPictureFileName);
			} else {
				mTempPictureFileName = null;
			}
			break;
		case REQUEST_CODE_GALLERY:
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					LogUtil.d(TAG, "Picture from gallery , uri="
							+ uri.toString());
					Cursor cursor = getContentResolver().query(uri, null, null,
							null, null);
					if (cursor != null && cursor.getCount() >= 1) {
						String srcPicturePath;
						try {
							cursor.moveToFirst();
							// Turns the returned content URI into a file path through the DATA
							// column; a missing column gives index -1 and a null path, which ends
							// in the not-found toast.
							int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
							srcPicturePath = index >= 0 ? cursor.getString(index) : null;
						} finally {
							// Closed in finally so the cursor is released even if reading the
							// column throws.
							cursor.close();
						}
						if (!TextUtils.isEmpty(srcPicturePath)) {
							crop(srcPicturePath);
						} else {
							LogUtil.d(TAG, "Gallery srcPicturePath is null");
							showToast(R.string.tryagain_picture_not_found);
						}
					} else {
						if (cursor != null) {
							cursor.close();
						}
						LogUtil.d(TAG, "Gallery cursor is null");
						showToast(R.string.tryagain_picture_not_found);
					}
				} else {
					LogUtil.d(TAG, "Gallery uri=data.getData() is null");
					showToast(R.string.tryagain_picture_not_found);
				}
			} else {
				mTempPictureFileName = null;
			}
			break;
		case REQUEST_CODE_CROP:
			boolean result = false;
			if (resultCode == RESULT_OK) {
				if (!TextUtils.isEmpty(FileUtil.getWriteChatBgPath())) {
					File file = new File(FileUtil.getWriteChatBgPath());
					// Success needs the crop output to exist with at least one byte; an empty file
					// counts as a failure.
					if (file != null && file.exists() && file.length() > 0) {
						result = true;
					}
				}
			}
			if (result) {
				mTempPictureFileName = null;
				showToast(R.string.change_succeed);
				finish();
			} else {
				mTempPictureFileName = null;
			}
			break;
		default:
			break;
		}
	}

	private void crop(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file != null && file.exists()) {
				int w = RcApplication.getContext().getScreenWidth();
				// The target height leaves room for the status bar, 94 dp and 2 px. Example: with
				// an available height of 1920, a status bar of 75 and density 3, 94 dp is 282 px,
				// so h = 1920 - 75 - 282 - 2 = 1561, while w is the full screen width.
				int h = RcApplication.getContext().getAvailableScreenHeight()
						- RcApplication.getContext().getStatusBarHeight()
						- UnitUtil.dp2px(getApplicationContext(), 94) - 2;
				// The crop result comes back to onActivityResult under REQUEST_CODE_CROP.
				ImageUtil.cropPicture(Uri.fromFile(file),
						FileUtil.getWriteChatBgPath(), false, REQUEST_CODE_CROP,
						this, w, h);
			}
		}
	}

}
