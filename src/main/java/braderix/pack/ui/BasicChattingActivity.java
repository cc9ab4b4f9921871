/*
 * Base class for chat screens: it drives the bottom input bar (a length-guarded text box, send by
 * keyboard or button, an emotion grid, a picture picker) and moves chat images to and from a
 * server. A picked picture goes from the camera, gallery or doodle screen to an ImageDisplayer
 * preview, then to sendPicture. sendPicture hashes the image on a pool thread, asks the server
 * whether that hash exists, and posts messages to MyHandler to send the image URL and, when
 * needed, upload the file. Download and upload listeners also report progress through MyHandler,
 * which finds the chat view by task id in two maps that subclasses fill through the in/out cache
 * methods. Subclasses must call initBasicChattingViews before initEmotionViews, which uses
 * mSendButton and mInputEditText, and they implement sendMessage, sendImageUrl and
 * uploadImageFinished.
 */
package braderix.pack.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.encrypt.RCEncrypt;
import braderix.encrypt.XmlParse;
import braderix.pack.R;
import braderix.utils.EmotionUtil;
import braderix.utils.FileUtil;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.StringUtil;
import braderix.utils.net.DownloadExecutor;
import braderix.utils.net.Downloader;
import braderix.utils.net.HttpUtil;
import braderix.utils.net.NetUtil;
import braderix.utils.net.UploadExecutor;
import braderix.utils.net.Uploader;
import braderix.views.RcListDialog;
import braderix.views.YChatReceiveView;
import braderix.views.YChatSendView;
import braderix.views.YEditText;

public abstract class BasicChattingActivity extends BasicActivity {
	private final String TAG = BasicChattingActivity.class.getSimpleName();

	/**
	 * Upper bound checked against StringUtil.getASCLength of the input, not against its char
	 * count.
	 */
	private final int MAX_WORDS = 5000;

	protected YEditText mInputEditText;
	protected Button mSendButton;

	protected ImageView mPhotoImageView;
	protected ImageView mEmotionImageView;

	protected int mTextSelectionStart;
	protected int mTextSelectionEnd;

	private MyHandler mHandler;

	/**
	 * Runs sendImage, which makes a blocking HTTP request, off the main thread; up to 7 sends can
	 * run at once.
	 */
	private ExecutorService mThreadPool = Executors.newFixedThreadPool(7);

	private final int REQUEST_CODE_CAMERA = 1;
	private final int REQUEST_CODE_GALLERY = 2;
	private final int REQUEST_CODE_DISPLAY = 3;
	private final int REQUEST_CODE_DOODLE = 4;
	/**
	 * Set in clickListDialog before the camera starts and read back in onActivityResult. It is the
	 * camera's output file, so the result Intent is not needed to find the photo.
	 */
	protected String mPhotoTempPath;
	/**
	 * Task id stamped with System.currentTimeMillis() when the camera or gallery is opened and
	 * carried to the preview and send steps for that picture.
	 */
	protected long mPhotoTaskId;
	private RcListDialog mListDialog;
	protected GridView mEmotionGridView;
	protected int mInputLength;

	/**
	 * Views keyed by task id. The download listener and MyHandler look them up to update progress
	 * or set the finished image; an id with no entry is skipped.
	 */
	private LongSparseArray<YChatReceiveView> mDownloadingViews = new LongSparseArray<YChatReceiveView>();
	private LongSparseArray<YChatSendView> mUploadingViews = new LongSparseArray<YChatSendView>();
	/**
	 * Task ids added in sendImage once the server answers 200; a list, so the same id can appear
	 * more than once.
	 */
	private ArrayList<Long> mReadyToUploadTasKIds = new ArrayList<Long>();

	/**
	 * Returns false for an empty list without searching it; otherwise the long boxes to Long for
	 * contains.
	 */
	protected boolean isReadyTask(long taskId) {
		if (mReadyToUploadTasKIds != null && !mReadyToUploadTasKIds.isEmpty()) {
			return mReadyToUploadTasKIds.contains(taskId);
		}
		return false;
	}

	protected void inReadyTasks(long taskId) {
		if (mReadyToUploadTasKIds != null) {
			mReadyToUploadTasKIds.add(taskId);
		}
	}

	/**
	 * The long argument boxes to Long, so remove(Object) is chosen (a long cannot narrow to the
	 * int index overload) and only the first matching entry is removed.
	 */
	protected void outReadyTasks(long taskId) {
		if (mReadyToUploadTasKIds != null) {
			mReadyToUploadTasKIds.remove(taskId);
		}
	}

	/**
	 * Task id 0 is never cached, and isDownloading answers false for it, so views without an id
	 * cannot be matched.
	 */
	protected void inDownloadCache(long taskId, YChatReceiveView view) {
		if (taskId != 0) {
			mDownloadingViews.put(taskId, view);
		}
	}

	protected void outDownloadCache(long taskId) {
		mDownloadingViews.remove(taskId);
	}

	/**
	 * Unlike the download cache, any id is accepted here, including 0.
	 */
	protected void inUploadCache(long taskId, YChatSendView view) {
		mUploadingViews.put(taskId, view);
	}

	protected void outUploadCache(long taskId) {
		mUploadingViews.remove(taskId);
	}

	protected boolean isDownloading(long taskId) {
		if (taskId != 0) {
			return mDownloadingViews.get(taskId) != null;
		}
		return false;
	}

	protected boolean isUploading(long taskId) {

		return mUploadingViews.get(taskId) != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new MyHandler(this);
	}

	/**
	 * Uses findViewById, so it must run after the subclass has set its content view.
	 */
	protected void initBasicChattingViews() {
		mSendButton = (Button) findViewById(R.id.chatting_bottombar_send);
		mInputEditText = (YEditText) findViewById(R.id.chatting_bottombar_input);

		initEditorAction();

		handleWordCount();

	}

	/**
	 * Sends on the IME send action or on a hardware Enter key. Checking ACTION_DOWN means one
	 * Enter press sends once, not on both key down and key up. Returning true consumes the event
	 * so no newline is inserted.
	 */
	private void initEditorAction() {
		mInputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					sendMessage();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Keeps a copy of the text before each edit and rolls back any edit that pushes the length
	 * past MAX_WORDS. Example: text at 5000 plus one typed character measures 5001, so the text
	 * reverts to the 5000 version, the cursor moves to the end and a toast shows. setText
	 * re-enters the watcher, but the restored text is within the limit, so it does not loop.
	 */
	private void handleWordCount() {
		mInputEditText.addTextChangedListener(new TextWatcher() {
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
				if (s != null && StringUtil.getASCLength(s.toString()) > MAX_WORDS) {
					mInputEditText.setText(now);
					if(now.length()>0){
						Editable etext = mInputEditText.getText();
						if(etext instanceof Spannable){
							Spannable spanText = (Spannable) etext;
							Selection.setSelection(spanText, etext.length());
						}
					}
					showToast(R.string.input_too_long_basic);
				}

			}
		});
	}

	/**
	 * The picture source dialog opens only when FileUtil reports an SD card, because photos are
	 * written under FileUtil.imagePath().
	 */
	protected void initPictureViews() {
		mPhotoImageView = (ImageView) findViewById(R.id.chatting_bottombar_photo);
		mPhotoImageView.setVisibility(View.VISIBLE);
		mPhotoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (FileUtil.sdCardAvailable()) {
					showPictrueSourceDialog();
				} else {
					showToast(R.string.im_no_sdcard_sendimage);
				}
			}

		});

	}

	/**
	 * Finds the view itself if initPictureViews never ran, then hides it and drops its click
	 * listener.
	 */
	protected void resetPictureViews() {
		if (mPhotoImageView == null) {
			mPhotoImageView = (ImageView) findViewById(R.id.chatting_bottombar_photo);
		}
		mPhotoImageView.setVisibility(View.GONE);
		mPhotoImageView.setOnClickListener(null);
	}

	/**
	 * Items are added in the order camera, album, doodle; clickListDialog's position switch
	 * depends on this order.
	 */
	private void showPictrueSourceDialog() {
		ArrayList<String> values = new ArrayList<String>();
		values.add(this.getResources().getString(R.string.im_camera));
		values.add(this.getResources().getString(R.string.im_album));
		values.add(this.getResources().getString(R.string.doodle));

		mListDialog = new RcListDialog(this);
		mListDialog.setValues(values);

		mListDialog.setOnRcPositiveListenerListener(null, new RcListDialog.OnRcDialogPositiveListener() {
			@Override
			public void onRcDialogPositive(int position) {
				clickListDialog(position);
			}
		});

		mListDialog.show();
	}

	/**
	 * Each branch dismisses the dialog before starting its activity; results return to
	 * onActivityResult under the matching request code.
	 */
	private void clickListDialog(int position) {
		switch (position) {
		case 0:// 相机
			mListDialog.dismiss();
			if (FileUtil.sdCardAvailable()) {
				// The task id doubles as the base of the photo's file name, so the saved file and
				// the send task share one value.
				mPhotoTaskId = System.currentTimeMillis();
				String fileName = mPhotoTaskId + ".jpg";
				String path = FileUtil.imagePath();
				File file = new File(path);
				// The camera app needs the target directory to exist before it can write
				// EXTRA_OUTPUT.
				if (!file.exists()) {
					file.mkdirs();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				mPhotoTempPath = path + "/" + RCEncrypt.xorEncrypt(fileName);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoTempPath)));
				startActivityForResultInRC(intent, REQUEST_CODE_CAMERA);
			} else {
				showToast(R.string.im_no_sdcard_sendimage);
			}
			break;
		case 1:// 图库
			mListDialog.dismiss();
			// The gallery result carries only a content URI, so the task id is stamped now and
			// reused when the result arrives.
			mPhotoTaskId = System.currentTimeMillis();
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResultInRC(intent, REQUEST_CODE_GALLERY);
			break;
		case 2:// 涂鸦
			mListDialog.dismiss();
			Intent dooIntt = new Intent(BasicChattingActivity.this, DoodleActivity.class);
			startActivityForResultInRC(dooIntt, REQUEST_CODE_DOODLE);
			break;
		}
	}

	private void showEmotionGridView(boolean animation) {
		if (animation) {
			Animation ta = AnimationUtils.makeInAnimation(this, false);
			ta.setDuration(500);
			mEmotionGridView.setAnimation(ta);
		}
		mEmotionGridView.setVisibility(View.VISIBLE);
	}

	private void hideEmotionGridView(boolean animation) {
		if (animation) {
			Animation ta = AnimationUtils.makeOutAnimation(this, true);
			ta.setDuration(500);
			mEmotionGridView.setAnimation(ta);
		}
		mEmotionGridView.setVisibility(View.GONE);
	}

	/**
	 * Camera, gallery and doodle results go to the ImageDisplayer preview; only the preview result
	 * (REQUEST_CODE_DISPLAY) starts an actual send.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				showPicture(mPhotoTempPath, mPhotoTaskId);
			}
			break;
		case REQUEST_CODE_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();
					// Resolves the content URI to a file path through the DATA column. The path is
					// null when the provider has no such column, and the cursor is closed on both
					// branches.
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					if (cursor != null && cursor.getCount() >= 1) {
						cursor.moveToFirst();
						int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						String path = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
						cursor.close();
						showPicture(path, mPhotoTaskId);
					} else {
						if (cursor != null) {
							cursor.close();
						}
						LogUtil.d(TAG, "Gallery cursor is null");
						showToast(R.string.tryagain_picture_not_found);
					}
				}
			}
			break;
		case REQUEST_CODE_DISPLAY:
			// The preview returns custom result codes: 1 deletes the file at the returned path, 3
			// sends the image at that path with the returned task id, which defaults to 0 when
			// absent.
			switch (resultCode) {
			case 1:
				LogUtil.i(TAG, "");
				if (data != null) {
					String path = data.getStringExtra("path");
					if (!TextUtils.isEmpty(path)) {
						File file = new File(path);
						if (file.exists()) {
							boolean deleted = file.delete();
							LogUtil.i(TAG, "" + path + "" + deleted);
						}
					}
				}
				break;
			case 3:
				LogUtil.i(TAG, "");
				if (data != null) {
					long taskId = data.getLongExtra("task_id", 0);
					String path = data.getStringExtra("path");
					if (!TextUtils.isEmpty(path)) {
						sendPicture(path, taskId);
					}
				}
				break;
			default:
				break;
			}
			break;
		case REQUEST_CODE_DOODLE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String path = data.getStringExtra("path");
					long taskId = data.getLongExtra("task_id", 0);
					// Both a path and a nonzero task id are required before previewing a doodle.
					if (!TextUtils.isEmpty(path) && taskId != 0) {
						showPicture(path, taskId);
					}
				}
			}
			break;
		}
	}

	/**
	 * Opens the preview screen; its result comes back under REQUEST_CODE_DISPLAY and decides
	 * whether the picture is sent.
	 */
	private void showPicture(String path, long taskId) {
		Intent intent = new Intent(BasicChattingActivity.this, ImageDisplayer.class);
		intent.putExtra("path", path);
		intent.putExtra("task_id", taskId);
		intent.putExtra("keep_default", false);
		intent.putExtra("function", 51);
		startActivityForResultInRC(intent, REQUEST_CODE_DISPLAY);
	}

	protected void initEmotionViews() {
		mEmotionImageView = (ImageView) findViewById(R.id.chatting_bottombar_pick_emotion);
		mEmotionGridView = (GridView) findViewById(R.id.chatting_bottombar_emotions);
		// When this activity is hosted inside a parent activity, the parent is used as the
		// adapter's context.
		SimpleAdapter adapter = new SimpleAdapter(getParent() == null ? this : getParent(), EmotionUtil.sEmotions4Display, R.layout.emotions_item, new String[] { "emo" },
				new int[] { R.id.emotions_item_icon });
		mEmotionGridView.setAdapter(adapter);
		mEmotionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Selection ends may be reversed after a backward drag, so they are ordered so
				// that start is never greater than end before replace.
				int s = mInputEditText.getSelectionStart();
				int e = mInputEditText.getSelectionEnd();
				mTextSelectionStart = s < e ? s : e;
				mTextSelectionEnd = s < e ? e : s;

				// Maps grid position to a resource id by index, which relies on the display list
				// and sRes2StringEmotions sharing one order.
				int resId = EmotionUtil.sRes2StringEmotions.keyAt(i);
				mInputEditText.getText().replace(mTextSelectionStart, mTextSelectionEnd, EmotionUtil.packageAndroidFormatEmotion(resId));
				mInputEditText.setRichText(false);
				Editable etext = mInputEditText.getText();
				if(!TextUtils.isEmpty(etext)){
					if(etext instanceof Spannable){
						Spannable spanText = (Spannable) etext;
						// Places the cursor 23 chars past the insertion start, clamped to the text
						// length. Example: start 10 in a 30-char text gives 33, clamped to 30.
						Selection.setSelection(spanText, mTextSelectionStart + 23 <= etext.length() ? mTextSelectionStart + 23 : etext.length());
					}
				}

			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendMessage();
			}
		});

		mInputEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideEmotionGridView(false);
			}
		});
		mInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					hideEmotionGridView(false);
				}
			}
		});

		// 輸入框的監聽
		mInputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		// Hides the soft keyboard first so it and the grid are not both open; the click toggles
		// the grid between shown and hidden.
		mEmotionImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideInputMethod(mInputEditText);
				if (mEmotionGridView.getVisibility() == View.GONE) {
					showEmotionGridView(true);
				} else if (mEmotionGridView.getVisibility() == View.VISIBLE) {
					hideEmotionGridView(false);
				}
			}
		});

	}

	/**
	 * Returns -1 when the text may be sent, 1 when it is empty, 2 when it is longer than
	 * maxInputLength, and 3 when YEditText.length() reports -1. Passing -1 skips the length
	 * checks. Example: max 10 with 12 chars gives 2.
	 */
	protected int beforeSend(int maxInputLength) {
		int result = -1;
		Editable s = mInputEditText.getText();
		if (s.toString().length() <= 0) {
			result = 1;
		} else {
			if (maxInputLength != -1) {
				int len = mInputEditText.length();
				if (len == -1) {
					result = 3;
				} else {
					if (len > maxInputLength) {
						result = 2;
					}
				}

			}
		}

		return result;
	}

	/**
	 * Clearing the text also fires the text watchers; empty text passes the length guard.
	 */
	protected void afterSend() {
		mInputEditText.setText("");
		hideEmotionGridView(false);
	}

	/**
	 * Back first closes the emotion grid, then the open list dialog; only when neither is showing
	 * does the key reach the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mEmotionGridView != null) {
				if (mEmotionGridView.getVisibility() == View.VISIBLE) {
					hideEmotionGridView(false);
					return true;
				}
			}
			if(mListDialog != null){
				if(mListDialog.isShowing()){
					mListDialog.dismiss();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideEmotionGridView(false);
		hideInputMethod(mInputEditText);
        if(mListDialog != null){
            if(mListDialog.isShowing()){
                mListDialog.dismiss();
            }
        }
	}

	/**
	 * 
	 * @param url
	 *            远程图片的路径
	 * @param taskId
	 *            图片的文件名
	 * @param goDownload
	 *            是否需要进行下载
	 */
	protected Bitmap loadImage(String url, long taskId, boolean goDownload) {
		Bitmap bitmap = null;
		if (!FileUtil.sdCardAvailable()) {
			return brokenBitmap();
		} else {
			String path = FileUtil.getReadChatPicturePath(taskId);
			File file = new File(path);
			if (file.exists() && file.length() > 0) {
				LogUtil.i(TAG, "" + taskId);
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e1) {
					LogUtil.w(TAG, "" + taskId + "");
					e1.printStackTrace();
					if (goDownload) {
						downloadImage(url, taskId);
					} else {
						return brokenBitmap();
					}
					// Reached only when goDownload is true, so the caller gets null while the
					// download runs.
					return bitmap;
				}
				Bitmap bm = ImageUtil.getBitmapByFileInputStream(fis);
				if (bm == null || bm.getWidth() <= 0 || bm.getHeight() <= 0) {
					LogUtil.w(TAG, "" + taskId + "");
					boolean result = false;
					if (file.exists()) {
						result = file.delete();
						LogUtil.d(TAG, "" + file.getAbsolutePath() + "" + result);
					}
					if (goDownload) {
						downloadImage(url, taskId);
					}
					bitmap = brokenBitmap();
					return bitmap;
				} else {
					bitmap = ImageUtil.zoomBitmapFitScreen(bm);
					return bitmap;
				}
			} else {
				if (goDownload) {
					downloadImage(url, taskId);
				}
			}
		}
		return bitmap;
	}

	/**
	 * 下载图片
	 * 
	 * @param url
	 * @param taskId
	 */
	protected void downloadImage(final String url, long taskId) {
		LogUtil.i(TAG, "" + url);
		Downloader.getInstance(getApplicationContext()).download(url, taskId, Downloader.FileType.IMAGE, FileUtil.imagePath(), new DownloadExecutor.OnDownloadListener() {
			@Override
			public void onDownloading(long taskId, long finished, long total, String path) {
				Message msg = new Message();
				msg.what = MyHandler.WHAT_DOWNLOADING;
				Bundle data = new Bundle();
				data.putLong("task_id", taskId);
				data.putLong("finished", finished);
				data.putLong("total", total);
				data.putString("path", path);
				msg.setData(data);
				if (mHandler != null) {
					mHandler.sendMessage(msg);
				}
			}

			@Override
			public void onDownloadFinished(long taskId, boolean isSuccess, String path) {
				YChatReceiveView increateView = mDownloadingViews.get(taskId, null);
				if (increateView == null) {
					outDownloadCache(taskId);
				} else {
					if (isSuccess) {
						// A success resets the failure count so later downloads of the same task
						// start from zero.
						mDownloadFailedCount.delete(taskId);
						File file = new File(path);
						if (file.exists() && file.length() > 0) {
							LogUtil.w(TAG, "" + taskId);
							Bitmap bm = ImageUtil.getBitmapByFile(file);
							if (bm == null || bm.getWidth() <= 0 || bm.getHeight() <= 0) {
								increateView.setSrc(R.drawable.ic_im_image_broken);
							} else {
								bm = ImageUtil.zoomBitmapFitScreen(bm);
								if (bm == null) {
									increateView.setSrc(R.drawable.ic_im_image_broken);
								} else {
									increateView.setSrc(bm);
								}
								increateView.setSrc(bm);
							}

						} else {
							LogUtil.w(TAG, "" + taskId);
							int count = mDownloadFailedCount.get(taskId, 0);
							count++;
							mDownloadFailedCount.put(taskId, count);
							LogUtil.w(TAG, "" + taskId + "" + count);
							if (count < FAILED_MAX) {
								downloadImage(url, taskId);
							} else {
								increateView.setSrc(R.drawable.ic_im_image_broken);
								mDownloadFailedCount.delete(taskId);
							}
						}
						outDownloadCache(taskId);
					} else {
						LogUtil.w(TAG, "" + taskId);
						int count = mDownloadFailedCount.get(taskId, 0);
						count++;
						mDownloadFailedCount.put(taskId, count);
						LogUtil.w(TAG, "" + taskId + "" + count);
						if (count < FAILED_MAX) {
							downloadImage(url, taskId);
						} else {
							increateView.setSrc(R.drawable.ic_im_image_broken);
							mDownloadFailedCount.delete(taskId);
							outDownloadCache(taskId);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		closeAllDialogs();
	}

	/**
	 * Clearing the handler's weak reference makes any message still queued find no activity and be
	 * ignored.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDownloadingViews.clear();
		mDownloadFailedCount.clear();
		mUploadingViews.clear();
		if (mHandler != null) {
			if (mHandler.mActivity != null) {
				mHandler.mActivity.clear();
			}
		}
	}

	/**
	 * Hands the work to the pool because sendImage decodes, hashes and makes a network call.
	 */
	protected void sendPicture(final String path, final long taskId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				sendImage(path, taskId);
			}
		};
		mThreadPool.execute(runnable);
	}

	/**
	 * Hashes the image, asks the server whether it already has that hash, and on retcode 200 posts
	 * the send steps to MyHandler. With data 0 it posts WHAT_SEND_URL with upload true and then
	 * WHAT_UPLOAD_PICTURE; with data 1 only WHAT_SEND_URL with upload false; other values post
	 * nothing. A failed decode or any retcode other than 200 posts WHAT_FAILED_SENDPICTURE.
	 */
	private void sendImage(String path, long taskId) {
		// 1. 从SD卡根据路径获取图片，然后得到MD5
		Bitmap bm = ImageUtil.getBitmapByPath(path);
		String md5 = "";
        if(bm == null){
            if(mHandler != null){
                mHandler.sendEmptyMessage(MyHandler.WHAT_FAILED_SENDPICTURE);
            }
            return;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The hash covers the PNG re-encoding of the decoded pixels, not the file's bytes. The
            // bitmap is recycled right after to free its memory on this worker thread.
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bytes = baos.toByteArray();
            md5 = StringUtil.getMd5(bytes);
            LogUtil.i(TAG, "" + md5);
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        }
		// 2. 通过发射图片路径拿到SEVER上的MD5，判断图片是否存在
		String url = NetUtil.getCheckImageMd5Url(md5);
		String response = HttpUtil.sendRequest(url);
		LogUtil.d(TAG, "" + response);
		JSONObject obj = XmlParse.getXmlJson(response);
		// Stays 0 when the reply does not parse or has no valid retcode, which leads to the
		// failure branch.
		int retCode = 0;
		if (obj != null) {
			try {
				retCode = Integer.parseInt(obj.getString("retcode"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (retCode == 200) {
			try {
				// Marked ready before data is parsed, so the id is listed even if parsing data
				// then throws.
				inReadyTasks(taskId);
				url = NetUtil.getUploadImageUrl(md5);
				int data = Integer.parseInt(obj.getString("data"));
				if (data == 0) {
					LogUtil.i(TAG, "" + md5);
					// 发送Url，然后刷新界面显示
					LogUtil.i(TAG, "Function sendImage: md5=" + md5 + ",taskId=" + taskId);
					Message msg = new Message();
					msg.what = MyHandler.WHAT_SEND_URL;
					Bundle bundle = new Bundle();
					bundle.putString("", md5);
					bundle.putLong("task_id", taskId);
					bundle.putBoolean("upload", true);
					msg.setData(bundle);
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
					// 上传图片
					LogUtil.i(TAG, "taskId=" + taskId);
					LogUtil.i(TAG, "Function sendImage:  url=" + url + ",taskId=" + taskId + ",path=" + path);
					msg = new Message();
					msg.what = MyHandler.WHAT_UPLOAD_PICTURE;
					bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putLong("task_id", taskId);
					bundle.putString("path", path);
					msg.setData(bundle);
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
				} else if (data == 1) {
					// 直接发送Url，然后刷新界面
					LogUtil.i(TAG, "" + md5 + "");
					Message msg = new Message();
					msg.what = MyHandler.WHAT_SEND_URL;
					Bundle bundle = new Bundle();
					bundle.putString("", md5);
					bundle.putLong("task_id", taskId);
					bundle.putBoolean("upload", false);
					msg.setData(bundle);
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
            if(mHandler != null){
                mHandler.sendEmptyMessage(MyHandler.WHAT_FAILED_SENDPICTURE);
            }
		}
	}

	/**
	 * Uploads the file with PUT. Progress goes to MyHandler. On finish a registered view is set to
	 * 100 and its progress is hidden, then it is removed from mUploadingViews. Every branch ends
	 * in uploadImageFinished with the same arguments, whether or not a view was registered.
	 */
	private void uploadPicture(String uploadUrl, long taskId, String path) {
		LogUtil.i(TAG, "\ufffd_\u02bc\u02b9\ufffd\ufffdUploader\ufffd\u03c2\ufffd\ufffdD\u01ac,url=" + uploadUrl + "taskId=" + taskId + ",path=" + path);
		Uploader.getInstance(getApplicationContext()).upload(uploadUrl, taskId, path, "PUT", new UploadExecutor.OnUploadListener() {
			@Override
			public void onUploading(long taskId, long finished, long total, String url, String path) {
				Bundle data = new Bundle();
				data.putLong("task_id", taskId);
				data.putLong("finished", finished);
				data.putLong("total", total);
				data.putString("url", url);
				data.putString("path", path);
				Message msg = new Message();
				msg.what = MyHandler.WHAT_UPLOADING;
				msg.setData(data);
				if (mHandler != null) {
					mHandler.sendMessage(msg);
				}
			}

			@Override
			public void onUploadFinished(long taskId, boolean isSuccess, String url, String path) {
				YChatSendView sendView = mUploadingViews.get(taskId, null);
				if (sendView != null) {
					sendView.setProgress(100);
					sendView.setProgress(false);
				}
				if (sendView == null) {
					uploadImageFinished(taskId, isSuccess, url, path);
				} else {
					outUploadCache(taskId);
					if (isSuccess) {
						File file = new File(path);
						if (file.exists() && file.length() > 0) {
							LogUtil.w(TAG, "" + taskId);
							uploadImageFinished(taskId, isSuccess, url, path);
						} else {
							LogUtil.w(TAG, "" + taskId);
							uploadImageFinished(taskId, isSuccess, url, path);
						}
					} else {
						LogUtil.w(TAG, "" + taskId);
						uploadImageFinished(taskId, isSuccess, url, path);
					}
				}
			}
		});
	}

	/**
	 * Invoked by both the keyboard send action and the send button.
	 */
	protected abstract void sendMessage();

    /**
     * Runs on the UI thread through WHAT_FAILED_SENDPICTURE, since sendImage runs on a pool thread
     * and cannot show a toast itself.
     */
    private void failedInSendPicture(){
        LogUtil.e(TAG, "");
        showToast(R.string.im_error_sendimage);
    }

	/**
	 * Called on the UI thread with a URL built from the image hash; uploadTask is true when an
	 * upload of the file follows.
	 */
	protected abstract void sendImageUrl(String url, long taskId, boolean uploadTask);

	/**
	 * 上传完成
	 * 
	 * @param taskId
	 * @param isSuccess
	 * @param url
	 * @param path
	 */
	protected abstract void uploadImageFinished(long taskId, boolean isSuccess, String url, String path);

	/**
	 * Decodes the broken-image drawable fresh on each call. The purgeable and input-shareable
	 * options let older platforms reclaim the pixel memory.
	 */
	protected Bitmap brokenBitmap() {
		InputStream fis = getResources().openRawResource(R.drawable.ic_im_image_broken);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inInputShareable = true;
		options.inPurgeable = true;
		return BitmapFactory.decodeStream(fis, null, options);
	}

	protected Bitmap defaultBitmap() {
		InputStream fis = getResources().openRawResource(R.drawable.ic_im_image_default);
		BitmapFactory.Options options = new BitmapFactory.Options();
		return BitmapFactory.decodeStream(fis, null, options);
	}

	/**
	 * Per-task download failure count used by the retry logic in downloadImage; entries are
	 * deleted on success or when retries stop.
	 */
	private LongSparseArray<Integer> mDownloadFailedCount = new LongSparseArray<Integer>();
	private final int FAILED_MAX = 5;

	private void closeAllDialogs() {
		closeDialog(mListDialog);
	}

	/**
	 * Holds the activity weakly so messages still queued do not keep a destroyed activity alive.
	 * Every case runs on the main looper and reaches the activity's private members.
	 */
	private static class MyHandler extends Handler {
		private static final int WHAT_SEND_URL = 1;
		private static final int WHAT_UPLOAD_PICTURE = 2;
		private static final int WHAT_UPLOADING = 3;
		private static final int WHAT_DOWNLOADING = 4;
        private static final int WHAT_FAILED_SENDPICTURE = 10;

		WeakReference<BasicChattingActivity> mActivity;

		MyHandler(BasicChattingActivity activity) {
			mActivity = new WeakReference<BasicChattingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BasicChattingActivity act = mActivity.get();
			if (act != null) {
				switch (msg.what) {
				case WHAT_SEND_URL:
					LogUtil.i("BasicChattingActivity", "Send url in handler");
					Bundle bundle = msg.getData();
					if (bundle != null) {
						String md5 = bundle.getString("");
						long taskId = bundle.getLong("task_id");
						boolean upload = bundle.getBoolean("upload");
						LogUtil.i("BasicChattingActivity", "Send url in handler, md5=" + md5 + ",taskId=" + taskId + ",uploadTask=" + upload);
						bundle.clear();
						act.sendImageUrl(NetUtil.getSendImageUrl(md5), taskId, upload);
					} else {
						LogUtil.i("BasicChattingActivity", "Send url in handler, bundle is null");
					}
					break;
				case WHAT_UPLOAD_PICTURE:
					LogUtil.i("BasicChattingActivity", "Upload picture in handler");
					bundle = msg.getData();
					if (bundle != null) {
						String url = bundle.getString("url");
						long taskId = bundle.getLong("task_id");
						String path = bundle.getString("path");
						LogUtil.i("BasicChattingActivity", "Upload picture in handler, url=" + url + ",taskId=" + taskId + ",path=" + path);
						bundle.clear();
						act.uploadPicture(url, taskId, path);
					} else {
						LogUtil.i("BasicChattingActivity", "Upload picture in handler, bundle is null");
					}
					break;
				case WHAT_UPLOADING:
					bundle = msg.getData();
					long taskId = bundle.getLong("task_id");
					long finished = bundle.getLong("finished");
					long total = bundle.getLong("total");
					// The multiplication is done in long before dividing, so small fractions are
					// not truncated to zero. Example: 512 of 2048 gives 100*512/2048 = 25.
					int value = (int) (100 * finished / total);
					LogUtil.i2("BasicChattingActivity", "Uploading, progress=" + finished + "/" + total + ",that is " + value + "/100");
					YChatSendView sendView = act.mUploadingViews.get(taskId, null);
					// content type 2 is an image; upload progress is capped at 98 until finished
					if (sendView != null && sendView.getContentType() == 2) {
						sendView.setProgress(true);
						// The bar reaches 100 only in onUploadFinished.
						if (value >= 98) {
							sendView.setProgress(98);
						} else {
							sendView.setProgress(value);
						}
					}
					break;
				case WHAT_DOWNLOADING:
					bundle = msg.getData();
					long tId = bundle.getLong("task_id");
					long finishedD = bundle.getLong("finished");
					long totalD = bundle.getLong("total");
					int valueD = (int) (100 * finishedD / totalD);
					LogUtil.i2("BasicChattingActivity", "Downloading ,progress=" + finishedD + "/" + totalD + ",that is " + valueD + "/100");
					YChatReceiveView increateView = act.mDownloadingViews.get(tId, null);
					if (increateView != null && increateView.getContentType() == 2) {
						// At 100 the progress is reset and hidden; lower values show it.
						if (valueD >= 100) {
							increateView.setProgress(0);
							increateView.setProgress(false);
						} else {
							increateView.setProgress(valueD);
							increateView.setProgress(true);
						}
					}
					break;
				case WHAT_FAILED_SENDPICTURE:
					LogUtil.i("BasicChattingActivity", "Failed. Send picture in handler");
					act.failedInSendPicture();
				default:
					break;
				}
			}
		}
	}
}
