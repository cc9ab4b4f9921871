/*
 * Lets the user take a camera photo or pick a gallery image, crops it and hands the cropped file
 * back to the caller. A tap on a row starts the camera or a chooser. onActivityResult sorts each
 * result by request code: camera and gallery results go into crop, and the crop result closes the
 * screen. mTempPictureFileName holds the camera file path from the capture request to its result.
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
import braderix.views.RcCommonRowView;

/**
 * 取得裁剪后的图片: takes a picture with the camera or picks one from the gallery, crops it to
 * the extras "width" x "height" into "output_path", and returns RESULT_OK with "output_path".
 * The extra "title" is the title of the screen. Any other way out returns RESULT_CANCELED.
 */
public class GetCropPictureActivity extends BasicActivity implements
		View.OnClickListener {

	private final String TAG = "GetCropPictureActivity";
	private RcCommonRowView mCameraView;
	private RcCommonRowView mGalleryView;
	/**
	 * Set in startCamera, read in the camera result, and cleared on a failed capture and on every
	 * crop result.
	 */
	private String mTempPictureFileName;
	private String mOutputPath;
	private int mWidth;
	private int mHeight;

	private final int REQUEST_CODE_CAMERA = 1;
	private final int REQUEST_CODE_GALLERY = 2;
	private final int REQUEST_CODE_CROP = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_crop_picture_main);
		Intent intent = getIntent();
		mOutputPath = intent.getStringExtra("output_path");
		// Width and height are 0 when the caller leaves them out; crop passes them to
		// ImageUtil.cropPicture as they are.
		mWidth = intent.getIntExtra("width", 0);
		mHeight = intent.getIntExtra("height", 0);
		initViews(intent.getStringExtra("title"));
	}

	private void initViews(String title) {
		initTitle(getResources().getText(R.string.back), title, null);
		mCameraView = (RcCommonRowView) findViewById(R.id.get_crop_picture_main_camera);
		mGalleryView = (RcCommonRowView) findViewById(R.id.get_crop_picture_main_gallery);
		mCameraView.setOnClickListener(this);
		mGalleryView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_crop_picture_main_camera:
			startCamera();
			break;
		case R.id.get_crop_picture_main_gallery:
			startGallery();
			break;
		default:
			break;
		}
	}

	private void startCamera() {
		if (FileUtil.sdCardAvailable()) {
			// The current time in milliseconds makes the name, so a second capture gets a new
			// file.
			String fileName = System.currentTimeMillis() + ".jpg";
			String path = FileUtil.imagePath();
			File file = new File(path);
			if (!file.exists()) {
				// Creates the image directory and its parents, so the camera has a place to write
				// the file.
				file.mkdirs();
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mTempPictureFileName = path + "/" + fileName;
			// EXTRA_OUTPUT makes the camera write the full picture to this path, which the camera
			// result then reads back.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(mTempPictureFileName)));
			startActivityForResultInRC(intent, REQUEST_CODE_CAMERA);
		} else {
			showToast(R.string.no_sdcard);
		}
	}

	private void startGallery() {
		Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentIntent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(contentIntent, null);
		startActivityForResultInRC(wrapperIntent, REQUEST_CODE_GALLERY);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CAMERA:
			// Crops only when the capture succeeded and a path was recorded; otherwise the path is
			// dropped.
			if (resultCode == RESULT_OK
					&& !TextUtils.isEmpty(mTempPictureFileName)) {
				crop(mTempPictureFileName);
			} else {
				mTempPictureFileName = null;
			}
			break;
		case REQUEST_CODE_GALLERY:
			// A cancelled or failed pick does nothing and shows no toast.
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					LogUtil.d(TAG, "Picture from gallery , uri="
							+ uri.toString());
					Cursor cursor = getContentResolver().query(uri, null, null,
							null, null);
					if (cursor != null && cursor.getCount() >= 1) {
						cursor.moveToFirst();
						// getColumnIndex gives -1 when the provider has no DATA column; the path
						// is then null and the toast below is shown.
						int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						String srcPicturePath = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
						// The cursor is closed before cropping starts, so it is not held while the
						// crop runs.
						cursor.close();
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
			}
			break;
		case REQUEST_CODE_CROP:
			// Success is judged by the output file existing with a non-zero length, not by the
			// result code alone. On failure the screen stays open for another try.
			mTempPictureFileName = null;
			// Without an output path the crop result never closes the screen.
			if (resultCode == RESULT_OK && !TextUtils.isEmpty(mOutputPath)) {
				File file = new File(mOutputPath);
				if (file.exists() && file.length() > 0) {
					Intent result = new Intent();
					result.putExtra("output_path", mOutputPath);
					setResult(RESULT_OK, result);
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	private void crop(String path) {
		// Does nothing if the file is missing.
		File file = new File(path);
		if (file.exists()) {
			// The crop result comes back to onActivityResult under REQUEST_CODE_CROP.
			ImageUtil.cropPicture(Uri.fromFile(file), mOutputPath, false,
					REQUEST_CODE_CROP, this, mWidth, mHeight);
		}
	}
}
