package braderix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import braderix.db.IMMessageDbHelper;
import braderix.pack.ui.RcApplication;

/**
 * All settings of the app, in one preferences file. Callers read with the typed getters and the
 * literal keys; every setter writes the key its readers name. Keys ending in "_" are per user:
 * the current uid is appended.
 */
public class SharedPreferencesUtil {

	private static final String SP_NAME = "rc_preferences";

	private static final String KEY_USER_ID = "sp_key_user_id";
	private static final String KEY_USER_ACCOUNT = "sp_key_user_account";
	private static final String KEY_USER_UPDATE_SESSKEY = "sp_key_user_update_sesskey";
	private static final String KEY_LOGIN_TIME = "sp_key_login_time";
	private static final String KEY_EXCEPTION_TIME = "sp_key_exception_time";
	private static final String KEY_IM_CHAT_TEXTSIZE = "sp_key_im_chat_textsize";
	private static final String KEY_OLD_MAXID = "sp_key_old_maxid_before50";
	private static final String KEY_SCREEN_WIDTH = "sp_key_screen_width";
	private static final String KEY_SCREEN_HEIGHT = "sp_key_screen_height";
	private static final String KEY_VERSION_CODE = "sp_key_version_code";

	private static final String KEY_REMIND_DISPLAY = "sp_key_remind_display_";
	private static final String KEY_REMIND_SOUND = "sp_key_remind_sound_";
	private static final String KEY_REMIND_VIBRATE = "sp_key_remind_vibrate_";
	private static final String KEY_REMIND_HIDE_CONTENT = "sp_key_remind_hide_content_";
	private static final String KEY_VG_REMIND_SOUND = "sp_key_vg_remind_sound_";
	private static final String KEY_VG_REMIND_VIBRATE = "sp_key_vg_remind_vibrate_";

	private static SharedPreferencesUtil sInstance;

	private SharedPreferencesUtil() {
	}

	public static SharedPreferencesUtil getInstance() {
		if (sInstance == null) {
			synchronized (SharedPreferencesUtil.class) {
				if (sInstance == null) {
					sInstance = new SharedPreferencesUtil();
				}
			}
		}
		return sInstance;
	}

	/**
	 * The application's own preferences, looked up on each use (the platform keeps them
	 * loaded).
	 */
	private SharedPreferences sp() {
		return RcApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp().getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return sp().getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return sp().getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		return sp().getString(key, defValue);
	}

	public void setUid(int uid) {
		sp().edit().putInt(KEY_USER_ID, uid).commit();
	}

	/**
	 * The short account.
	 */
	public void setAccount(String account) {
		sp().edit().putString(KEY_USER_ACCOUNT, account).commit();
	}

	public void setUpdateSesskey(String key) {
		sp().edit().putString(KEY_USER_UPDATE_SESSKEY, key).commit();
	}

	public void setLoginTime(long time) {
		sp().edit().putLong(KEY_LOGIN_TIME, time).commit();
	}

	public void setExceptionTime(long time) {
		sp().edit().putLong(KEY_EXCEPTION_TIME, time).commit();
	}

	/**
	 * 0 small ... 3 extra large.
	 */
	public void setChatTextSize(int size) {
		sp().edit().putInt(KEY_IM_CHAT_TEXTSIZE, size).commit();
	}

	public int getScreenWidth() {
		return sp().getInt(KEY_SCREEN_WIDTH, 0);
	}

	public void setScreenWidth(int width) {
		sp().edit().putInt(KEY_SCREEN_WIDTH, width).commit();
	}

	public int getScreenHeight() {
		return sp().getInt(KEY_SCREEN_HEIGHT, 0);
	}

	public void setScreenHeight(int height) {
		sp().edit().putInt(KEY_SCREEN_HEIGHT, height).commit();
	}

	public void setVersionCode(int versionCode) {
		sp().edit().putInt(KEY_VERSION_CODE, versionCode).commit();
	}

	/**
	 * Stores, once, the largest message id there is now under "sp_key_old_maxid_before50":
	 * messages up to it were stored before this version and keep old-style emotions, which
	 * EmotionUtil.checkText converts. Later starts leave the stored id as it is. The database
	 * must be open.
	 */
	public void setMaxIdBefore51() {
		if (!sp().contains(KEY_OLD_MAXID)) {
			int maxId = IMMessageDbHelper.getInstance(RcApplication.getContext()).getMaxId();
			sp().edit().putInt(KEY_OLD_MAXID, maxId).commit();
		}
	}

	public void setRemindDisplayOn(boolean on) {
		putUserBoolean(KEY_REMIND_DISPLAY, on);
	}

	public void setRemindSoundOn(boolean on) {
		putUserBoolean(KEY_REMIND_SOUND, on);
	}

	public void setRemindVibrateOn(boolean on) {
		putUserBoolean(KEY_REMIND_VIBRATE, on);
	}

	public void setRemindHideContentOn(boolean on) {
		putUserBoolean(KEY_REMIND_HIDE_CONTENT, on);
	}

	public void setVgRemindSoundOn(boolean on) {
		putUserBoolean(KEY_VG_REMIND_SOUND, on);
	}

	public void setVgRemindVibrateOn(boolean on) {
		putUserBoolean(KEY_VG_REMIND_VIBRATE, on);
	}

	private void putUserBoolean(String key, boolean value) {
		sp().edit().putBoolean(key + RcApplication.getContext().getUid(), value).commit();
	}

	/**
	 * Removes the per-user settings of an account that is deleted.
	 */
	public void deleteAccountSp(int uid) {
		sp().edit().remove(KEY_REMIND_DISPLAY + uid)
				.remove(KEY_REMIND_SOUND + uid)
				.remove(KEY_REMIND_VIBRATE + uid)
				.remove(KEY_REMIND_HIDE_CONTENT + uid)
				.remove(KEY_VG_REMIND_SOUND + uid)
				.remove(KEY_VG_REMIND_VIBRATE + uid)
				.commit();
	}
}
