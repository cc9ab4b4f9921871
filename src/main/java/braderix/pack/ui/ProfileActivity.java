/*
 * Shows one user's profile and, when it is the signed-in user's own, lets each field be edited.
 * onCreate reads a uid and/or a Roster from the Intent, builds the views, fills them from the
 * passed Roster and asks Fetcher for fresh account data, which setRoster merges into mRoster.
 * Edits go out to editor activities or a date dialog. A changed value is sent through
 * ProtoInterface, and the field's spinner replaces its edit icon. The IM manager later calls
 * onMeChanged, which posts to MyHandler so the matching set method copies the new value from the
 * app's own Roster and restores the icon; a portrait change instead goes crop, upload, then a
 * delayed reload.
 */
package braderix.pack.ui;

import JNI.pack.ProtoEvent;
import JNI.pack.ProtoInterface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import braderix.db.RecentFrdDbHelper;
import braderix.im.Fetcher;
import braderix.im.GradeMgr;
import braderix.pack.R;
import braderix.pack.model.Roster;
import braderix.proto.IAccountEvent;
import braderix.proto.IMeChangedEvent;
import braderix.utils.AsyncImageLoader;
import braderix.utils.CacheUtil;
import braderix.utils.DateUtil;
import braderix.utils.FileUtil;
import braderix.utils.FriendUtil;
import braderix.utils.IImageCallback;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.StringUtil;
import braderix.utils.net.NetUtil;
import braderix.utils.net.UploadExecutor;
import braderix.utils.net.Uploader;
import braderix.views.RcDateDialog;
import braderix.views.RcListDialog;

/**
 * Registered with the IM manager as an IMeChangedEvent listener in onCreate, and used as the click
 * listener for the edit icons wired in initViews.
 */
public class ProfileActivity extends BasicActivity implements View.OnClickListener, IMeChangedEvent {
	private final String TAG = "ProfileActivity";
	/**
	 * Created before the change listener is registered; the refresh methods skip posting while it
	 * is null.
	 */
	private MyHandler mHandler;
	private ImageView mPortraitImageView, mPortraitEditImageView;
	private ImageView mNickEditImageView;
	private TextView mNickTextView;
	private TextView mAccountTextView;
	private AsyncImageLoader mAsyncImageLoader;
	private Bitmap mMainTopBitmap;
	/**
	 * Uid of the profile shown; 0 means none was given. It may be filled from mRoster in
	 * checkRoster or from the fetched roster in initDatas.
	 */
	private int mRosterUid;
	private Roster mRoster;
	private String mTempPortraitFileName = null;
	/**
	 * Path the crop activity writes the cropped portrait to; reset to null after a failed crop or
	 * once an upload ends, so the next crop builds a fresh path.
	 */
	private String mTempPortraitFileName4CropOutput = null;

	private ProgressBar mEditingPortraitProgressBar, mEditingSignProgressBar,
			mEditingSexProgressBar, mEditingBirthdayProgressBar,
			mEditingAreaProgressBar, mEditingNickProgressBar,
			mEditingIntroduceProgressBar;
	/**
	 * Word limits passed as min_words and max_words extras to the text editor activity; only the
	 * nick gets a minimum.
	 */
	private final int MIN_NICK_WORD_COUNT = 2;
	private final int MAX_NICK_WORD_COUNT = 32;
	private final int MAX_REMARK_WORD_COUNT = 30;
	private final int MAX_SIGN_WORD_COUNT = 252;
	private final int MAX_INTRODUCE_WORD_COUNT = 252;

	private ImageView mGradeIconView;
	private TextView mGradeView;
	private TextView mJifenView;
	private TextView mRemarkTextView;
	private ImageView mRemarkEditImageView;
	private TextView mSignTextView;
	private ImageView mSignEditImageView;
	private TextView mSexTextView;
	private ImageView mSexEditImageView;
	private TextView mBirthdayTextView;
	private ImageView mBirthdayEditImageView;
	private TextView mAreaTextView;
	private ImageView mAreaEditImageView;
	private TextView mIntroduceTextView;
	private ImageView mIntroduceEditImageView;

	/**
	 * Created on demand in editBirthday and closed in onStop through closeAllDialogs.
	 */
	private RcDateDialog mDateDialog;
	private RcListDialog mListDialog;
	/**
	 * Choice arrays built lazily by editSex and editArea; setSex and setArea skip their text
	 * update while these are null.
	 */
	private String[] mSexValues;
	private String[] mAreaValues;

	/**
	 * Values captured when an editor opens; onActivityResult compares the returned value with them
	 * and sends nothing when it is unchanged.
	 */
	private String mOldSign;
	private String mOldIntroduce;
	private int mOldSex;
	private int mOldAreaSelected;
	private String mOldRemark;
	private String mOldNick;

	/**
	 * Request codes that tell apart the results arriving in onActivityResult.
	 */
	private final int REQUEST_CODE_GET_CROP_PICTURE = 1;
	private final int REQUEST_EDIT_NICK = 10;
	private final int REQUEST_EDIT_REMARK = 11;
	private final int REQUEST_EDIT_SIGN = 12;
	private final int REQUEST_EDIT_INTRODUCE = 13;
	private final int REQUEST_EDIT_SEX = 14;
	private final int REQUEST_EDIT_AREA = 15;

	/**
	 * Set from the read_only extra; when true, checkEditable hides every edit icon, even on the
	 * user's own profile.
	 */
	private boolean mIsReadOnly = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView adds the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.profile_main);

		// The handler exists before registering, so a change event arriving right away can be
		// posted.
		mHandler = new MyHandler(this);
		if (getIMMgr() != null) {
			getIMMgr().addMeChangedEvent(this);
		}

		// Order matters: the Intent is read first, and checkRoster fills in the uid. initViews
		// needs mRoster for isMyself, and initDatas needs the views. checkEditable runs last so it
		// can hide icons that initViews made visible.
		getRoster();
		checkRoster();
		initViews();
		initDatas();
		checkEditable();
	}

	private void checkEditable() {
		if (mIsReadOnly) {
			mPortraitEditImageView.setVisibility(View.GONE);
			mNickEditImageView.setVisibility(View.GONE);
			mRemarkEditImageView.setVisibility(View.GONE);
			mSignEditImageView.setVisibility(View.GONE);
			mSexEditImageView.setVisibility(View.GONE);
			mBirthdayEditImageView.setVisibility(View.GONE);
			mAreaEditImageView.setVisibility(View.GONE);
			mIntroduceEditImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 检查是否传入好友uid或者roster对象
	 */
	private void checkRoster() {
		// 如果既没有传入uid也没有传入对象，则直接退出
		if (mRoster == null && mRosterUid == 0) {
			// finish() does not end this call. onCreate still runs its remaining steps, and
			// initDatas does nothing because the uid stays 0.
			finish();
		} else // 不全为null
		{
			// 传入了roster对象，但是没有传入uid，则需要取得uid
			if (mRoster != null && mRosterUid == 0) {
				mRosterUid = mRoster.getUid();
			}
		}
	}

	/**
	 * True only when a Roster is present and the uid matches the signed-in user's uid. With only a
	 * uid passed in, this stays false until setRoster creates mRoster.
	 */
	private boolean isMyself() {
		if (mRoster != null) {
			return mRosterUid == RcApplication.getContext().getUid();
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dialogs are closed here so none stays open once the activity is no longer visible.
		closeAllDialogs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMainTopBitmap != null) {
			mMainTopBitmap.recycle();
		}
		// Clearing the weak reference makes any still-queued message find no activity and do
		// nothing. One example is the portrait reload posted 3000 ms after an upload.
		if (mHandler != null && mHandler.mActivity != null) {
			mHandler.mActivity.clear();
		}
	}

	private void initDatas() {
		if (mRosterUid != 0) {
			showProgressDialog(R.string.loading);
			// The request time doubles as the tag. The callback ignores answers whose tag differs,
			// so only the reply to this request is used.
			final long now = System.currentTimeMillis();
			Fetcher.getInstance().getSingleAccountInfo(mRosterUid, now,
					new IAccountEvent() {
						public void onAccountStatus(int event, long tag,
								final Roster roster) {
							if (tag == now) {
								// The answered tag is removed from the shared event table before
								// the UI work is posted; the progress dialog opened above is
								// closed on the UI thread.
								ProtoEvent.getInstance().getAccountEvents()
										.remove(tag);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeProgressDialog();
										if (mRosterUid == 0 && roster != null) {
											mRosterUid = roster.getUid();
										}
										setRoster(roster);
									}
								});
							}
						}
					});

			// Until the reply arrives, the views are filled from the Roster passed in the Intent;
			// a null remark is shown as an empty string.
			if (mRoster != null) {
				mNickTextView.setText(mRoster.getNick());
				mAccountTextView.setText(mRoster.getAccount());
				String remark = mRoster.getRemark();
				if (remark == null) {
					remark = "";
				}
				mRemarkTextView.setText(remark);
				mSignTextView.setText(mRoster.getSign());
				setGradeJifen();
			}
			// The portrait is requested for the uid whether or not a Roster was passed.
			setPortrait();
		}
	}

	/**
	 * The points value drives all three views. GradeMgr maps it to a grade, and the grade picks
	 * the icon; the icon stays unchanged when GradeMgr returns no bitmap.
	 */
	private void setGradeJifen() {
		if (mRoster != null) {
			int jifen = mRoster.getJifen();
			mJifenView.setText(String.format(getResources().getString(
					R.string.jifen_detail), jifen));
			int grade = GradeMgr.getInstance().getGradeFromPoint(jifen);
			mGradeView.setText(String.format(getResources().getString(
					R.string.grade_detail), grade));
			Bitmap bmp = GradeMgr.getInstance().getGradeIconByGrade(grade);
			if (bmp != null) {
				mGradeIconView.setImageBitmap(bmp);
			}

		}
	}

	/**
	 * Loads the portrait for mRosterUid through AsyncImageLoader and rounds its corners with
	 * radius 7. On the user's own profile it also stores the drawable as the app-wide portrait,
	 * then ends the editing state by hiding the spinner and showing the edit icon. MyHandler runs
	 * it again after an upload.
	 */
	private void setPortrait() {
		LogUtil.i(TAG, "\ufffd\ufffd\ufffd\u068f\u013eW\u00b7\ufffd\u02eb@\u0221\ufffd\ufffd\ufffd^\ufffdN");
		// The loader is created once and reused by later reloads.
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
		}
		mAsyncImageLoader.fetchNewPortrait(
				true,
				1,
				mRosterUid,
				FriendUtil.getPhotoUrl(mRosterUid),
				mPortraitImageView,
				new IImageCallback() {

					public void imageLoaded(Drawable imageDrawable,
							ImageView imageView, String imageUrl) {
						LogUtil.i(TAG, "\ufffd@\u0221\ufffd\ufffd\ufffd^\ufffdN\ufffd\u0601\ufffd");
						if (imageDrawable != null) {
							imageDrawable = ImageUtil.getRoundedCornerDrawable(
									imageDrawable, 7.0f);
							imageView.setImageDrawable(imageDrawable);
							if (mRosterUid == RcApplication.getContext()
									.getUid()) {
								RcApplication.getContext().setMyportrait(
										imageDrawable);
								mEditingPortraitProgressBar
										.setVisibility(View.GONE);
								mPortraitEditImageView
										.setVisibility(View.VISIBLE);
							}
						}
					}

					// The Bitmap variant of the callback is empty; only the Drawable variant
					// updates the view.
					public void imageLoaded(Bitmap imageDrawable,
							ImageView imageView, String imageUrl) {
					}
				}, null);
	}

	/**
	 * Reads the three Intent extras; uid defaults to 0 and read_only to false when absent.
	 */
	private void getRoster() {
		if (getIntent() != null) {
			mRosterUid = getIntent().getIntExtra("uid", 0);
			mRoster = (Roster) getIntent().getSerializableExtra("roster");
			mIsReadOnly = getIntent().getBooleanExtra("read_only", false);
		}
	}

	private void setRosterOnUi() {
		// Only a sex of 1 shows male; any other value shows female.
		int sex = mRoster.getSex();
		if (sex == 1) {
			mSexTextView.setText(R.string.male);
		} else {
			mSexTextView.setText(R.string.female);
		}
		String bir = DateUtil.getReasonableDate(mRoster.getBirthday());
		// The month and day of the normalized date pick a constellation resource id. 0 means none,
		// and the text then ends in empty parentheses.
		int[] arr = DateUtil.getYMDArray(bir);
		int conint = DateUtil.getConstellation(arr[1], arr[2]);
		String s = (conint == 0) ? "" : getResources().getString(conint);
		mBirthdayTextView.setText(bir + "(" + s + ")");
		setAreaOnUi(mRoster.getArea());
		mIntroduceTextView.setText(mRoster.getIntroduce());
		setGradeJifen();
	}

	/**
	 * An area of 0 is shown as region 158, the same code editArea preselects when the stored area
	 * is not found.
	 */
	private void setAreaOnUi(int area) {
		if (area == 0) {
			area = 158;
		}
		mAreaTextView.setText(Region.getInstance().getRegion(area));
	}

	/**
	 * Merges a fetched Roster into mRoster field by field instead of replacing it. The remark is
	 * not copied, so the one from the Intent's Roster is kept. A null argument changes nothing.
	 */
	private void setRoster(Roster roster) {
		if (roster == null) {
			return;
		}
		if (mRoster == null) {
			mRoster = new Roster();
		}

		mRoster.setUid(roster.getUid());
		mRoster.setAccount(roster.getAccount());
		mRoster.setNick(roster.getNick());
		mRoster.setSign(roster.getSign());

		mRoster.setSex(roster.getSex());
		mRoster.setArea(roster.getArea());
		mRoster.setBirthday(roster.getBirthday());
		mRoster.setIntroduce(roster.getIntroduce());
		// 被查看好友的等级和积分
		mRoster.setJifen(roster.getJifen());

		// mRoster is non-null by now, so isMyself can turn true here even when only a uid was
		// passed. In that case the merged Roster becomes the app's own.
		if (isMyself()) {
			RcApplication.getContext().setMe(mRoster);
		}

		if (mRoster != null) {
			setRosterOnUi();
		}
	}

	private void initViews() {
		initTitle(R.string.back, R.string.profile_personal, 0);
		mPortraitImageView = (ImageView) findViewById(R.id.profile_main_portrait);
		mPortraitEditImageView = (ImageView) findViewById(R.id.profile_main_portrait_edit);
		mEditingPortraitProgressBar = (ProgressBar) findViewById(R.id.profile_main_portrait_editing);
		setSpinnerProgressBarRCStyle(mEditingPortraitProgressBar);
		mNickTextView = (TextView) findViewById(R.id.profile_main_nick);
		mNickEditImageView = (ImageView) findViewById(R.id.profile_main_nick_edit);
		mEditingNickProgressBar = (ProgressBar) findViewById(R.id.profile_main_nick_editing);
		setSpinnerProgressBarRCStyle(mEditingNickProgressBar);
		mAccountTextView = (TextView) findViewById(R.id.profile_main_account);
		mGradeIconView = (ImageView) findViewById(R.id.profile_main_gradeicon);
		mGradeView = (TextView) findViewById(R.id.profile_main_grade);
		mJifenView = (TextView) findViewById(R.id.profile_main_jifen);
		mRemarkTextView = (TextView) findViewById(R.id.profile_main_remark_text);
		mRemarkEditImageView = (ImageView) findViewById(R.id.profile_main_remark_edit);
		mSignTextView = (TextView) findViewById(R.id.profile_main_sign_text);
		mSignEditImageView = (ImageView) findViewById(R.id.profile_main_sign_edit);
		mEditingSignProgressBar = (ProgressBar) findViewById(R.id.profile_main_sign_editing);
		setSpinnerProgressBarRCStyle(mEditingSignProgressBar);
		mSexTextView = (TextView) findViewById(R.id.profile_main_sex_text);
		mSexEditImageView = (ImageView) findViewById(R.id.profile_main_sex_edit);
		mEditingSexProgressBar = (ProgressBar) findViewById(R.id.profile_main_sex_editing);
		setSpinnerProgressBarRCStyle(mEditingSexProgressBar);
		mBirthdayTextView = (TextView) findViewById(R.id.profile_main_birthday_text);
		mBirthdayEditImageView = (ImageView) findViewById(R.id.profile_main_birthday_edit);
		mEditingBirthdayProgressBar = (ProgressBar) findViewById(R.id.profile_main_birthday_editing);
		setSpinnerProgressBarRCStyle(mEditingBirthdayProgressBar);
		mAreaTextView = (TextView) findViewById(R.id.profile_main_region_text);
		mAreaEditImageView = (ImageView) findViewById(R.id.profile_main_region_edit);
		mEditingAreaProgressBar = (ProgressBar) findViewById(R.id.profile_main_region_editing);
		setSpinnerProgressBarRCStyle(mEditingAreaProgressBar);
		mIntroduceTextView = (TextView) findViewById(R.id.profile_main_introduce_text);
		mIntroduceEditImageView = (ImageView) findViewById(R.id.profile_main_introduce_edit);
		mEditingIntroduceProgressBar = (ProgressBar) findViewById(R.id.profile_main_introduce_editing);
		// Each progress bar gets the same spinner style; a bar replaces its field's edit icon
		// while a change is pending.
		setSpinnerProgressBarRCStyle(mEditingIntroduceProgressBar);
		// 是否是自己
		if (isMyself()) // 是自己
		{
			// 没有备注
			findViewById(R.id.profile_main_remark_layout).setVisibility(
					View.GONE);
			findViewById(R.id.profile_main_remark_line).setVisibility(View.GONE);

			// On the user's own profile, every field except the remark gets a visible edit icon
			// wired to onClick, and the points line and its separator are shown.
			mSignEditImageView.setVisibility(View.VISIBLE);
			mSexEditImageView.setVisibility(View.VISIBLE);
			mBirthdayEditImageView.setVisibility(View.VISIBLE);
			mAreaEditImageView.setVisibility(View.VISIBLE);
			mIntroduceEditImageView.setVisibility(View.VISIBLE);
			mPortraitEditImageView.setVisibility(View.VISIBLE);
			mNickEditImageView.setVisibility(View.VISIBLE);
			mJifenView.setVisibility(View.VISIBLE);
			findViewById(R.id.profile_main_separate).setVisibility(View.VISIBLE);

			mPortraitEditImageView.setOnClickListener(this);
			mNickEditImageView.setOnClickListener(this);
			mSignEditImageView.setOnClickListener(this);
			mSexEditImageView.setOnClickListener(this);
			mBirthdayEditImageView.setOnClickListener(this);
			mAreaEditImageView.setOnClickListener(this);
			mIntroduceEditImageView.setOnClickListener(this);
		} else {
			// On another user's profile only the remark icon gets a click listener; the other
			// icons keep their layout visibility and are not wired.
			mJifenView.setVisibility(View.GONE);
			findViewById(R.id.profile_main_separate).setVisibility(View.GONE);
			mRemarkEditImageView.setOnClickListener(this);
		}
	}

	/**
	 * Does nothing when the current remark is non-null and equal to the new one. Otherwise the
	 * remark, with null turned into an empty string, is stored on mRoster, sent through the IM
	 * manager and shown.
	 */
	private void setNewRemark(String newRemark) {
		if (mRoster.getRemark() != null && newRemark.equals(mRoster.getRemark())) {
			LogUtil.d(TAG, "\ufffd\ufffd\ufffdf\ufffd\ufffd\ufffd]\u04bb\ufffd\u04e3\ufffd\ufffd\ufffd\u030e\ufffd\ufffd");
		} else {
			if (newRemark == null) {
				newRemark = "";
			}
			mRoster.setRemark(newRemark);
			getIMMgr().setRemark(mRosterUid, newRemark);
			mRemarkTextView.setText(newRemark);
			// 更新最近联系人里面的备注
			Roster exist = getIMMgr().findFrd(mRosterUid);
			// Runs only for an existing friend. The list is re-sorted and flushed with code 5, and
			// the recent-contacts database gets the new display name. Listeners are then told with
			// code 2; both maps hold the one uid mapped to getDisplayName().
			if (exist != null) {
				exist.setRemark(newRemark);

				ArrayList<Roster> frds = new ArrayList<Roster>();
				frds.add(mRoster);
				getIMMgr().sortFrds(mRoster);
				getIMMgr().onFlushFriendList(frds, 5);

				SparseArray<String> nickMap = new SparseArray<String>();
				SparseArray<Object> safeNickMap = new SparseArray<Object>();
				nickMap.put(exist.getUid(), exist.getDisplayName());
				safeNickMap.put(exist.getUid(), exist.getDisplayName());
				RecentFrdDbHelper.getInstance(RcApplication.getContext())
						.updateRecentName(nickMap);
				getIMMgr().onRecentFrdChanged(
						2,
						safeNickMap);
			}

		}
	}

	/**
	 * 获取裁剪后的头像
	 */
	private void getCropPicture() {
		// Fixed 100 by 100 crop size, passed as width and height.
		int w = 100;
		int h = 100;
		// A new output path is built only when none is pending, for example
		// <imagePath>/123456p.jpg from the current millisecond count. The folder is created first
		// if it is missing.
		if (TextUtils.isEmpty(mTempPortraitFileName4CropOutput)) {
			String path = FileUtil.imagePath();
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			mTempPortraitFileName4CropOutput = FileUtil.imagePath()
					+ "/"
					+ System.currentTimeMillis() + "p" + ".jpg";
		}
		Intent intent = new Intent(this, GetCropPictureActivity.class);
		intent.putExtra(
				"title",
				getResources().getString(
						R.string.portrait));
		intent.putExtra("width", w);
		intent.putExtra("height", h);
		intent.putExtra("output_path", mTempPortraitFileName4CropOutput);
		startActivityForResultInRC(intent, REQUEST_CODE_GET_CROP_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_GET_CROP_PICTURE:
			// 失败
			if (resultCode != RESULT_OK || data == null) {
				// A cancelled or failed crop clears both temp paths, so the next attempt builds
				// new ones.
				mTempPortraitFileName = null;
				mTempPortraitFileName4CropOutput = null;
			} else {
				// The path is read back from the result, and the upload starts only when it is
				// non-empty. The spinner stays until setPortrait runs after the change event.
				mTempPortraitFileName4CropOutput = data
						.getStringExtra("output_path");
				if (!TextUtils.isEmpty(mTempPortraitFileName4CropOutput)) {
					mPortraitEditImageView.setVisibility(View.GONE);
					mEditingPortraitProgressBar.setVisibility(View.VISIBLE);
					uploadPortrait(mTempPortraitFileName4CropOutput);
				}
			}
			break;
		case REQUEST_EDIT_NICK:
			if (resultCode == RESULT_OK && data != null) {
				String content = data.getStringExtra("content");
				// Only a changed nick is sent; the spinner then stays until the change event
				// triggers setNick. Sign and introduce below follow the same pattern.
				if (mOldNick == null || !mOldNick.equals(content)) {
					ProtoInterface.getInstance().setNick_jni(content);
					mNickEditImageView.setVisibility(View.GONE);
					mEditingNickProgressBar.setVisibility(View.VISIBLE);
				}
			}
			break;
		case REQUEST_EDIT_REMARK:
			if (resultCode == RESULT_OK && data != null) {
				String content = data.getStringExtra("content");
				// Remarks are applied locally at once by setNewRemark, without waiting for a
				// change event.
				setNewRemark(content);
			}
			break;
		case REQUEST_EDIT_SIGN:
			if (resultCode == RESULT_OK && data != null) {
				String content = data.getStringExtra("content");
				if (mOldSign == null || !mOldSign.equals(content)) {
					ProtoInterface.getInstance().setSign_jni(content);
					mSignEditImageView.setVisibility(View.GONE);
					mEditingSignProgressBar.setVisibility(View.VISIBLE);
				}
			}
			break;
		case REQUEST_EDIT_INTRODUCE:
			if (resultCode == RESULT_OK && data != null) {
				String content = data.getStringExtra("content");
				if (mOldIntroduce == null || !mOldIntroduce.equals(content)) {
					ProtoInterface.getInstance().setIntroduce_jni(content);
					mIntroduceEditImageView.setVisibility(View.GONE);
					mEditingIntroduceProgressBar.setVisibility(View.VISIBLE);
				}
			}
			break;
		case REQUEST_EDIT_SEX:
			if (resultCode == RESULT_OK && data != null) {
				// The old choice is the default, so a result without the extra counts as
				// unchanged.
				int selected = data.getIntExtra("selected", mOldSex);
				if (mOldSex != selected) {
					ProtoInterface.getInstance().setSex_jni(selected);
					mSexEditImageView.setVisibility(View.GONE);
					mEditingSexProgressBar.setVisibility(View.VISIBLE);
				}
			}
			break;
		case REQUEST_EDIT_AREA:
			if (resultCode == RESULT_OK && data != null) {
				int selected = data.getIntExtra("selected", mOldAreaSelected);
				if (mOldAreaSelected != selected) {
					// The picker returns a list index, and keyAt turns it into the region code
					// that is sent. For example, index 3 sends the code stored at position 3 of
					// Region's map.
					int code = Region.getInstance().getRegion().keyAt(selected);
					ProtoInterface.getInstance().setArea_jni(code);
					mAreaEditImageView.setVisibility(View.GONE);
					mEditingAreaProgressBar.setVisibility(View.VISIBLE);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 上传头像
	 */
	private void uploadPortrait(String destPicturePath) {
		// Uploads the cropped file with PUT to the portrait URL. Success needs both the flag and a
		// non-empty file at desPath, and then reports change type 1, the code onMeChanged maps to
		// refreshPortrait. Any failure shows a toast.
		Uploader.getInstance(getApplicationContext()).upload(
				NetUtil.getUploadPortraitUrl(), -1, destPicturePath, "PUT",
				new UploadExecutor.OnUploadListener() {

					@Override
					public void onUploadFinished(long ownerId, boolean success,
							String oriPath, String desPath) {
						if (success) {
							File file = new File(desPath);
							if (file.exists() && file.length() > 0) {
								LogUtil.i(TAG, "\ufffd\u03c2\ufffd\ufffd\ufffd\ufffd^\ufffdN\ufffd\u0279\ufffd");
								getIMMgr().notifyMeChanged(1);
							} else {
								LogUtil.i(TAG, "\ufffd\u03c2\ufffd\ufffd\ufffd\ufffd^\ufffdN\u02a7\ufffd\ufffd");
								showToast(R.string.change_failed);
							}
						} else {
							LogUtil.i(TAG, "\ufffd\u03c2\ufffd\ufffd\ufffd\ufffd^\ufffdN\u02a7\ufffd\ufffd");
							showToast(R.string.change_failed);
						}
						// Both temp files are deleted and their paths cleared after every upload,
						// successful or not.
						FileUtil.deleteFile(mTempPortraitFileName);
						FileUtil.deleteFile(mTempPortraitFileName4CropOutput);
						mTempPortraitFileName = null;
						mTempPortraitFileName4CropOutput = null;
					}

					@Override
					public void onUploading(long ownerId, final long current,
							final long total, String oriPath, String desPath) {
						runOnUiThread(new Runnable() {
							public void run() {
								// Progress is only logged; for example, 512 of 2048 bytes gives
								// 512 * 100 / 2048 = 25.
								int percent = (int) (current * 100 / total);
								LogUtil.i(TAG, "\ufffd\u03c2\ufffd\ufffdM\ufffd\ufffd=" + current + "/" + total
										+ ",\ufffd\ufffd" + percent + "/100");
							}
						});
					}
				});
	}

	/**
	 * Drops the cached portrait entry for the user, hashes the local png to update the stored MD5,
	 * and deletes that file. It then posts WHAT_SET_PORTRAIT with a 3000 ms delay, so setPortrait
	 * fetches the image again.
	 */
	private void refreshPortrait() {
		CacheUtil.sExistingFriendPortraits.delete(RcApplication.getContext()
				.getUid());
		String path = FileUtil.rosterIconsLocalPath()
				+ "/"
				+ RcApplication.getContext().getUid() + ".png";
		File file = new File(path);
		if (file != null && file.exists()) {
			byte[] data = FileUtil.getBytes(path);
			if (data != null) {
				String md5 = StringUtil.getMd5(data);
				if (!TextUtils.isEmpty(md5)) {
					getIMMgr().updatePortraitMD5(md5);
				}
			}
			file.delete();
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(MyHandler.WHAT_SET_PORTRAIT, 3000);
		}
	}

	/**
	 * Each refresh method only posts its WHAT code to MyHandler. The UI work runs later in the
	 * matching set method, on the thread that created the handler, the UI thread here.
	 */
	private void refreshNick() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MyHandler.WHAT_SET_NICK);
		}
	}

	private void refreshSign() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MyHandler.WHAT_SET_SIGN);
		}
	}

	private void refreshIntroduce() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MyHandler.WHAT_SET_INTRODUCE);
		}
	}

	private void refreshSex() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MyHandler.WHAT_SET_SEX);
		}
	}

	private void refreshArea() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MyHandler.WHAT_SET_AREA);
		}
	}

	private void refreshBirthday() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MyHandler.WHAT_SET_BIRTHDAY);
		}
	}

	/**
	 * Each set method copies one field from the app's own Roster into mRoster and its view. It
	 * then hides the field's spinner and shows its edit icon, even when no own Roster is
	 * available.
	 */
	private void setNick() {
		Roster me = RcApplication.getContext().getMe();
		if (me != null) {
			String nick = me.getNick();
			mRoster.setNick(nick);
			mNickTextView.setText(nick);
		}
		mEditingNickProgressBar.setVisibility(View.GONE);
		mNickEditImageView.setVisibility(View.VISIBLE);
	}

	private void setSign() {
		Roster me = RcApplication.getContext().getMe();
		if (me != null) {
			String sign = me.getSign();
			mRoster.setSign(sign);
			mSignTextView.setText(sign);
		}
		mEditingSignProgressBar.setVisibility(View.GONE);
		mSignEditImageView.setVisibility(View.VISIBLE);
	}

	private void setIntroduce() {
		Roster me = RcApplication.getContext().getMe();
		if (me != null) {
			String introduce = me.getIntroduce();
			mRoster.setIntroduce(introduce);
			mIntroduceTextView.setText(introduce);
		}
		mEditingIntroduceProgressBar.setVisibility(View.GONE);
		mIntroduceEditImageView.setVisibility(View.VISIBLE);
	}

	private void setSex() {
		Roster me = RcApplication.getContext().getMe();
		if (me != null) {
			int sex = me.getSex();
			mRoster.setSex(sex);
			if (mSexValues != null) {
				// mSexValues holds female at index 0 and male at index 1, and it exists only once
				// editSex has run; before that the text is not updated.
				mSexTextView.setText(mSexValues[sex]);
			}
		}
		mEditingSexProgressBar.setVisibility(View.GONE);
		mSexEditImageView.setVisibility(View.VISIBLE);
	}

	private void setArea() {
		Roster me = RcApplication.getContext().getMe();
		if (me != null) {
			int area = me.getArea();
			mRoster.setArea(area);
			// Likewise, the area text is refreshed only once editArea has filled mAreaValues.
			if (mAreaValues != null) {
				setAreaOnUi(area);
			}
		}
		mEditingAreaProgressBar.setVisibility(View.GONE);
		mAreaEditImageView.setVisibility(View.VISIBLE);
	}

	private void setBirthday() {
		Roster me = RcApplication.getContext().getMe();
		if (me != null) {
			String birthday = me.getBirthday();
			mRoster.setBirthday(birthday);
			// Same date formatting as setRosterOnUi; a null birthday leaves the old text in place.
			if (birthday != null) {
				String bir = DateUtil.getReasonableDate(birthday);
				int[] arr = DateUtil.getYMDArray(bir);
				int conint = DateUtil.getConstellation(arr[1], arr[2]);
				String s = (conint == 0) ? "" : getResources().getString(
						conint);
				mBirthdayTextView.setText(bir + "(" + s + ")");
			}
		}
		mEditingBirthdayProgressBar.setVisibility(View.GONE);
		mBirthdayEditImageView.setVisibility(View.VISIBLE);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_main_portrait_edit:
			// The portrait icon also checks isMyself, and cropping needs the SD card.
			if (isMyself()) // 是自己
			{
				LogUtil.d(TAG, "Edit portrait clicked");
				if (FileUtil.sdCardAvailable()) {
					getCropPicture();
				} else {
					showToast(R.string.im_fr_no_sdcard_editportrait);
				}
			}
			break;
		case R.id.profile_main_nick_edit:
			LogUtil.d(TAG, "Edit nick clicked");
			editNick();
			break;
		case R.id.profile_main_remark_edit:
			LogUtil.d(TAG, "Edit remark clicked");
			editRemark();
			break;
		case R.id.profile_main_sign_edit:
			LogUtil.d(TAG, "Edit sign clicked");
			editSign();
			break;
		case R.id.profile_main_sex_edit:
			LogUtil.d(TAG, "Edit sex clicked");
			editSex();
			break;
		case R.id.profile_main_birthday_edit:
			LogUtil.d(TAG, "Edit birthday clicked");
			editBirthday();
			break;
		case R.id.profile_main_region_edit:
			LogUtil.d(TAG, "Edit area clicked");
			editArea();
			break;
		case R.id.profile_main_introduce_edit:
			LogUtil.d(TAG, "Edit introduce clicked");
			editIntroduce();
			break;
		default:
			break;
		}
	}

	/**
	 * The list dialog goes through closeDialog; the date dialog is cancelled only while it is
	 * showing.
	 */
	private void closeAllDialogs() {
		closeDialog(mListDialog);
		if (mDateDialog != null && mDateDialog.isShowing()) {
			mDateDialog.cancel();
		}
	}

	private void editNick() {
		// The current value is saved, with null as an empty string, so onActivityResult can skip
		// unchanged results.
		mOldNick = mRoster.getNick();
		if (mOldNick == null) {
			mOldNick = "";
		}
		Intent intent = new Intent();
		intent.setAction("tw.com.braderix.android.action.TEXT_EDITOR");
		intent.putExtra("title", getResources().getString(
				R.string.nick));
		// The extras ask the editor for a non-empty, single-line nick of 2 to 32 words, without
		// leading or trailing spaces.
		intent.putExtra("empty_allowed", false);
		intent.putExtra("min_words", MIN_NICK_WORD_COUNT);
		intent.putExtra("max_words", MAX_NICK_WORD_COUNT);
		intent.putExtra("singleline", true);
		intent.putExtra("content", mOldNick);
		intent.putExtra("prefixespace_valid", false);
		intent.putExtra("suffixspace_valid", false);

		startActivityForResultInRC(intent, REQUEST_EDIT_NICK);
	}

	private void editRemark() {
		mOldRemark = mRoster.getRemark();
		if (mOldRemark == null) {
			mOldRemark = "";
		}
		Intent intent = new Intent();
		intent.setAction("tw.com.braderix.android.action.TEXT_EDITOR");
		intent.putExtra("title", getResources().getString(
				R.string.remark));
		intent.putExtra("empty_allowed", true);
		intent.putExtra("max_words", MAX_REMARK_WORD_COUNT);
		intent.putExtra("singleline", true);
		intent.putExtra("content", mOldRemark);
		startActivityForResultInRC(intent, REQUEST_EDIT_REMARK);
	}

	private void editSign() {
		mOldSign = mRoster.getSign();
		
		if (mOldSign == null) {
			mOldSign = "";
		}
		Intent intent = new Intent();
		intent.setAction("tw.com.braderix.android.action.TEXT_EDITOR");
		intent.putExtra("title", getResources().getString(
				R.string.sign));
		intent.putExtra("empty_allowed", true);
		intent.putExtra("max_words", MAX_SIGN_WORD_COUNT);
		// Sign and introduce open as multi-line editors with 5 lines shown and at most 5.
		intent.putExtra("singleline", false);
		intent.putExtra("default_lines", 5);
		intent.putExtra("max_lines", 5);
		intent.putExtra("content", mOldSign);
		startActivityForResultInRC(intent, REQUEST_EDIT_SIGN);
	}

	private void editIntroduce() {
		mOldIntroduce = mRoster.getIntroduce();
		if (mOldIntroduce == null) {
			mOldIntroduce = "";
		}
		Intent intent = new Intent();
		intent.setAction("tw.com.braderix.android.action.TEXT_EDITOR");
		intent.putExtra("title", getResources().getString(
				R.string.introduce));
		intent.putExtra("empty_allowed", true);
		intent.putExtra("max_words", MAX_INTRODUCE_WORD_COUNT);
		intent.putExtra("singleline", false);
		intent.putExtra("default_lines", 5);
		intent.putExtra("max_lines", 5);
		intent.putExtra("content", mOldIntroduce);
		startActivityForResultInRC(intent, REQUEST_EDIT_INTRODUCE);
	}

	private void editSex() {
		// The choices are built once, with female at index 0 and male at 1, which matches
		// setRosterOnUi where 1 means male.
		if (mSexValues == null || mSexValues.length == 0) {
			mSexValues = new String[] {
					getResources().getString(R.string.female),
					getResources().getString(R.string.male) };
		}

		mOldSex = mRoster.getSex();
		// A stored sex outside the array, such as -1 or 2, is preselected as index 0.
		if (mOldSex < 0 || mOldSex >= mSexValues.length) {
			mOldSex = 0;
		}

		Intent intent = new Intent();
		intent.setAction("tw.com.braderix.android.action.SINGLE_CHOICE");
		intent.putExtra("title", getResources().getString(
				R.string.gender));
		intent.putExtra("selected", mOldSex);
		intent.putExtra("values", mSexValues);
		startActivityForResultInRC(intent, REQUEST_EDIT_SEX);
	}

	private void editBirthday() {
		// No second dialog is built while one is showing.
		if (mDateDialog == null || !mDateDialog.isShowing()) {
			String date = mRoster.getBirthday();
			LogUtil.i(TAG, "\ufffd\u07b8\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd:" + date);
			// Defaults to 1900-1-1 when no birthday is stored. A stored value such as 1990-05-17
			// splits on '-' into year 1990, month 5 and day 17, and each part passes through
			// DateUtil's range helpers.
			int year = 1900;
			int monthOfYear = 1;
			int dayOfMonth = 1;
			if (date != null) {
				String[] array = date.split("-");
				year = Integer.parseInt(array[0]);
				year = DateUtil.getReasonableYear(year);
				monthOfYear = Integer.parseInt(array[1]);
				monthOfYear = DateUtil.getReasonableMonth(monthOfYear);
				dayOfMonth = Integer.parseInt(array[2]);
				dayOfMonth = DateUtil.getReasonableDay(year, monthOfYear, dayOfMonth);
			}

			mDateDialog = new RcDateDialog(this);
			mDateDialog.setYear(year);
			mDateDialog.setMonth(monthOfYear);
			mDateDialog.setDay(dayOfMonth);
			mDateDialog.setOnRcPositiveListenerListener(null,
					new RcDateDialog.OnRcDialogPositiveListener() {
						public void onRcDialogPositive(int year, int month,
								int day) {
							// Nothing is sent when the picked date matches the stored birthday;
							// otherwise the spinner shows until the change event runs setBirthday.
							if (DateUtil.sameBirthday(year, month, day,
									mRoster.getBirthday())) {
								LogUtil.d(TAG, "\ufffd\ufffd\ufffdf\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\u04e3\ufffd\ufffd\ufffd\u030e\ufffd\ufffd");
							} else {
								mBirthdayEditImageView.setVisibility(View.GONE);
								mEditingBirthdayProgressBar
										.setVisibility(View.VISIBLE);
								ProtoInterface.getInstance().setBirth_jni(year,
										month, day);

							}
						}
					});
			mDateDialog.setCanceledOnTouchOutside(true);
			mDateDialog.show();
		}
	}

	private void editArea() {
		if (mAreaValues == null || mAreaValues.length == 0) {
			mAreaValues = Region.getInstance().getRegionNamesArray();
		}

		// The index of the stored area code in Region's map. A missing code gives a negative
		// index, which becomes 0.
		mOldAreaSelected = Region.getInstance().getRegion()
				.indexOfKey(mRoster.getArea());
		if (mOldAreaSelected < 0 || mOldAreaSelected >= mAreaValues.length) {
			mOldAreaSelected = 0;
		}

		Intent intent = new Intent();
		intent.setAction("tw.com.braderix.android.action.SINGLE_CHOICE");
		intent.putExtra("title", getResources().getString(
				R.string.area));
		// An old index of 0 preselects the index of region 158 instead. onActivityResult still
		// compares against 0, so confirming that default sends its code.
		intent.putExtra("selected", mOldAreaSelected == 0 ? Region
				.getInstance().getRegion().indexOfKey(158) : mOldAreaSelected);
		intent.putExtra("values", mAreaValues);
		startActivityForResultInRC(intent, REQUEST_EDIT_AREA);
	}

	@Override
	public void onMeChanged(int type) {
		// Change type codes map to refresh methods: 1 portrait, 2 nick, 3 sign, 4 sex, 5 birthday,
		// 6 area, 7 introduce. Other codes are ignored.
		if (type == 1) {
			refreshPortrait();
		} else if (type == 2) {
			refreshNick();
		} else if (type == 3) {
			refreshSign();
		} else if (type == 7) {
			refreshIntroduce();
		} else if (type == 4) {
			refreshSex();
		} else if (type == 6) {
			refreshArea();
		} else if (type == 5) {
			refreshBirthday();
		}
	}

	/**
	 * Static, holding only a weak reference, so queued messages do not keep the activity reachable
	 * after it is gone.
	 */
	private static class MyHandler extends Handler {
		/**
		 * These message codes are the handler's own and differ from onMeChanged's type codes; for
		 * example, introduce is type 7 but WHAT 4.
		 */
		private static final int WHAT_SET_PORTRAIT = 1;
		private static final int WHAT_SET_NICK = 2;
		private static final int WHAT_SET_SIGN = 3;
		private static final int WHAT_SET_INTRODUCE = 4;
		private static final int WHAT_SET_SEX = 5;
		private static final int WHAT_SET_AREA = 6;
		private static final int WHAT_SET_BIRTHDAY = 7;
		WeakReference<ProfileActivity> mActivity;

		MyHandler(ProfileActivity activity) {
			mActivity = new WeakReference<ProfileActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// A reference cleared in onDestroy drops the message.
			ProfileActivity act = mActivity.get();
			if (act != null) {
				switch (msg.what) {
				case WHAT_SET_PORTRAIT:
					act.setPortrait();
					break;
				case WHAT_SET_NICK:
					act.setNick();
					break;
				case WHAT_SET_SIGN:
					act.setSign();
					break;
				case WHAT_SET_INTRODUCE:
					act.setIntroduce();
					break;
				case WHAT_SET_SEX:
					act.setSex();
					break;
				case WHAT_SET_AREA:
					act.setArea();
					break;
				case WHAT_SET_BIRTHDAY:
					act.setBirthday();
					break;
				default:
					break;
				}
			}
		}
	}

}
