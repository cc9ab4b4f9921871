/*
 * Stores saved login accounts and their notification settings in the rc_account SQLite table, one
 * row per uid, and converts rows to and from RcAccount. A single instance, made lazily by
 * getInstance, holds the database taken from RcDbHelperManager; resetInstance drops it so the next
 * getInstance builds a new one. Reads share one pattern: run a query, return null when no rows
 * match, otherwise map the first row or every row through toRcAccount and close the cursor.
 * deleteAccount also clears the user's rows kept by other helpers and the user's shared
 * preferences.
 */
package braderix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;

import java.util.ArrayList;

import braderix.pack.model.RcAccount;
import braderix.pack.ui.RcApplication;
import braderix.utils.SharedPreferencesUtil;

/**
 * 	账号数据操作类
 *
 */
public class AccountDbHelper {

	public static final String ACCOUNT_TABLE_NAME = "rc_account";
	public static final String _ID 					= "_id";
	public static final String UID 					= "uid";
	public static final String ACCOUNT 				= "account";
	public static final String KEY 					= "key";
	public static final String REMEMBER_PASSWORD 	= "remember_password";
	public static final String AUTO_LOGIN 			= "auto_login";
	public static final String LATEST_USER			= "latest_user";
	public static final String LOGIN_TIMESTAMP		= "login_timestamp";
	public static final String SOUND_ENABLED 		= "sound_enabled";
	public static final String VIBRATE_ENABLED 		= "vibrate_enabled";
	public static final String STATUSBAR_REMIND_RNABLED = "statusbar_remind_enabled";
	public static final String STATUSBAR_CONTENT_DISPLAY_ENABLED = "statusbar_content_display_enabled";
	public static final String RINGTONE 				= "ringtone";

	/**
	 * Booleans are stored as INTEGER 1 or 0 and the login timestamp as text; the uid column has no
	 * uniqueness constraint.
	 */
	public static final String CREATE_ACCOUNT_TABLE = "CREATE TABLE IF NOT EXISTS "+ ACCOUNT_TABLE_NAME
			+"("
			+_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			+UID+" INTEGER,"
			+ACCOUNT+" VARCHAR(100),"
			+KEY+" VARCHAR(100),"
			+AUTO_LOGIN+" INTEGER,"
			+REMEMBER_PASSWORD+" INTEGER,"
			+LATEST_USER+" INTEGER,"
			+LOGIN_TIMESTAMP+" VARCHAR(100),"
			+SOUND_ENABLED+" INTEGER,"
			+VIBRATE_ENABLED+" INTEGER,"
			+STATUSBAR_REMIND_RNABLED+" INTEGER,"
			+STATUSBAR_CONTENT_DISPLAY_ENABLED+" INTEGER,"
			+RINGTONE+" INTEGER"
			+")";


	private SQLiteDatabase mDb;
	/**
	 * volatile makes the double-checked lock in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile AccountDbHelper sInstance;
	/**
	 * The Context matters only on the first call; later calls return the existing instance
	 * whatever context is passed.
	 */
	public static AccountDbHelper getInstance(Context context) {
		if(sInstance==null) {
			synchronized (AccountDbHelper.class) {
				if(sInstance==null) {
					sInstance = new AccountDbHelper(context);
				}
			}
		}
		return sInstance;
	}
	public void resetInstance(){
		// Does not close mDb; the next getInstance asks RcDbHelperManager for the database again.
		sInstance = null;
	}
	private AccountDbHelper(Context context) {
		mDb = RcDbHelperManager.getInstance(context).getSQLiteDatabase();
	}

	public void deleteAccount(RcAccount account){
		int uid = account.getUid();
		// Removes every row with this uid, then the same uid's records in the other helpers and
		// preferences. Each helper is fetched with the application context rather than the
		// caller's.
		mDb.delete(ACCOUNT_TABLE_NAME, UID+"=?", new String[]{String.valueOf(uid)});
		//删掉账号之后，要把与该账号相关的其他数据库记录都删掉
		IMMessageDbHelper.getInstance(RcApplication.getContext()).deleteAccount(uid);
		LogDbHelper.getInstance(RcApplication.getContext()).deleteAccount(uid);
		NotificationDbHelper.getInstance(RcApplication.getContext()).deleteAccount(uid);
		PortraitDbHelper.getInstance(RcApplication.getContext()).deleteAccount(uid);
		RecentVgDbHelper.getInstance(RcApplication.getContext()).deleteAccount(uid);
		StrangerDbHelper.getInstance(RcApplication.getContext()).deleteAccount(uid);
		RecentFrdDbHelper.getInstance(RcApplication.getContext()).deleteAccount(uid);

		//删除SharedPreference内的
		SharedPreferencesUtil.getInstance().deleteAccountSp(uid);
	}

	public long insertAccount(RcAccount account){
		ContentValues cv = toContentValues(account);
		// SQLiteDatabase.insert returns the new row id, or -1 on error. Nothing here checks the
		// uid, so inserting an existing uid adds a second row.
		return mDb.insert(ACCOUNT_TABLE_NAME, null, cv);
	}

	public int updateAccount(RcAccount account){
		StringBuffer buffer = new StringBuffer();
		// Only account and key are bound as parameters; the other values are written into the SQL
		// text. Remember-password, auto-login and the timestamp are quoted, for example
		// remember_password='1'; under SQLite type affinity, the INTEGER columns store '1' as 1.
		buffer.append("update ").append(ACCOUNT_TABLE_NAME).append(" set ")
		.append(AccountDbHelper.ACCOUNT).append("=?,")
		.append(AccountDbHelper.KEY).append("=?,")
		.append(AccountDbHelper.REMEMBER_PASSWORD).append("='").append(account.isRememberPassword() ? 1 : 0).append("',")
		.append(AccountDbHelper.AUTO_LOGIN).append("='").append(account.isAutoLogin() ? 1 : 0).append("',")
		.append(AccountDbHelper.LATEST_USER).append("=").append(account.isLatestUser() ? 1 : 0).append(",")
		.append(AccountDbHelper.LOGIN_TIMESTAMP).append("='").append(account.getLoginTimestamp()).append("',")
		.append(AccountDbHelper.SOUND_ENABLED).append("=").append(account.isSoundEnabled() ? 1 : 0).append(",")
		.append(AccountDbHelper.VIBRATE_ENABLED).append("=").append(account.isVibrateEnabled() ? 1 : 0).append(",")
		.append(AccountDbHelper.STATUSBAR_REMIND_RNABLED).append("=").append(account.isStatusbarRemindEnabled() ? 1 : 0).append(",")
		.append(AccountDbHelper.STATUSBAR_CONTENT_DISPLAY_ENABLED).append("=").append(account.isStatusbarContentDisplayEnabled() ? 1 : 0).append(",")
		.append(AccountDbHelper.RINGTONE).append("=").append(account.getRingtone())
		.append(" where ")
		.append(AccountDbHelper.UID).append("=").append(account.getUid());
		try{
			// Updates every row with the account's uid. A disk I/O error is caught here; other SQL
			// exceptions propagate to the caller.
			mDb.execSQL(buffer.toString(), new Object[]{account.getAccount(), account.getKey()});
		}catch(SQLiteDiskIOException e){

		}
		buffer.setLength(0);
		// Returns -1 whether or not the update ran.
		return -1;
	}

	private ContentValues toContentValues(RcAccount account){
		ContentValues cv = new ContentValues();
		cv.put(AccountDbHelper.UID, account.getUid());
		cv.put(AccountDbHelper.ACCOUNT, account.getAccount());
		cv.put(AccountDbHelper.KEY, account.getKey());
		cv.put(AccountDbHelper.REMEMBER_PASSWORD, account.isRememberPassword() ? 1 : 0);
		cv.put(AccountDbHelper.AUTO_LOGIN, account.isAutoLogin() ? 1 : 0);
		cv.put(AccountDbHelper.LATEST_USER, account.isLatestUser() ? 1 : 0);
		cv.put(AccountDbHelper.LOGIN_TIMESTAMP, account.getLoginTimestamp());
		cv.put(AccountDbHelper.SOUND_ENABLED, account.isSoundEnabled() ? 1 : 0);
		cv.put(AccountDbHelper.VIBRATE_ENABLED, account.isVibrateEnabled() ? 1 : 0);
		cv.put(AccountDbHelper.STATUSBAR_REMIND_RNABLED, account.isStatusbarRemindEnabled() ? 1 : 0);
		cv.put(AccountDbHelper.STATUSBAR_CONTENT_DISPLAY_ENABLED, account.isStatusbarContentDisplayEnabled() ? 1 : 0);
		cv.put(AccountDbHelper.RINGTONE, account.getRingtone());
		return cv;
	}

	private RcAccount toRcAccount(Cursor cursor){
		// Expects the cursor to be already positioned on a row.
		if(cursor == null||cursor.isClosed()){
			return null;
		}
		int uid = cursor.getInt(cursor.getColumnIndex(UID));
		String account = cursor.getString(cursor.getColumnIndex(ACCOUNT));
		String key = cursor.getString(cursor.getColumnIndex(KEY));
		// Any stored value other than 1 gives false.
		boolean autoLogin = cursor.getInt(cursor.getColumnIndex(AUTO_LOGIN)) == 1 ? true : false;
		boolean rememberPassword = cursor.getInt(cursor.getColumnIndex(REMEMBER_PASSWORD)) == 1 ? true : false;
		boolean latestUser = cursor.getInt(cursor.getColumnIndex(LATEST_USER)) == 1? true : false;
		String loginTimestamp = cursor.getString(cursor.getColumnIndex(LOGIN_TIMESTAMP));
		boolean soundEnabled = cursor.getInt(cursor.getColumnIndex(SOUND_ENABLED)) == 1 ? true : false;
		boolean vibrateEnabled = cursor.getInt(cursor.getColumnIndex(VIBRATE_ENABLED)) == 1 ? true : false;
		boolean statusbarRemindEnabled = cursor.getInt(cursor.getColumnIndex(STATUSBAR_REMIND_RNABLED)) == 1 ? true:false;
		boolean statusbarContentDisplayEnabled = cursor.getInt(cursor.getColumnIndex(STATUSBAR_CONTENT_DISPLAY_ENABLED))==1 ? true: false;
		int ringtone = cursor.getInt(cursor.getColumnIndex(RINGTONE));

		RcAccount entity = new RcAccount();
		entity.setUid(uid);
		entity.setAccount(account);
		entity.setKey(key);
		entity.setAutoLogin(autoLogin);
		entity.setRememberPassword(rememberPassword);
		entity.setLatestUser(latestUser);
		// A null or empty timestamp leaves RcAccount's default; non-numeric text would make
		// Long.parseLong throw NumberFormatException.
		if(!TextUtils.isEmpty(loginTimestamp))
			entity.setLoginTimestamp(Long.parseLong(loginTimestamp));
		entity.setSoundEnabled(soundEnabled);
		entity.setVibrateEnabled(vibrateEnabled);
		entity.setStatusbarRemindEnabled(statusbarRemindEnabled);
		entity.setStatusbarContentDisplayEnabled(statusbarContentDisplayEnabled);
		entity.setRingtone(ringtone);
		return entity;
	}

	public RcAccount exists(int uid){
		RcAccount entity = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(ACCOUNT_TABLE_NAME)
		.append(" where ").append(UID).append(" =?");
		Cursor cursor = mDb.rawQuery(sql.toString(),new String[]{String.valueOf(uid)});
		if(cursor != null){
			// No match closes the cursor and returns null.
			if(cursor.getCount() < 1){
				if(!cursor.isClosed())
					cursor.close();
			}else{
				// If several rows share the uid, only the first one returned is mapped.
				cursor.moveToNext();
				entity = toRcAccount(cursor);
				cursor.close();
			}
		}
		return entity;
	}

	public RcAccount getLatestAccount(){
		RcAccount entity = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(ACCOUNT_TABLE_NAME)
		.append(" order by ").append(LOGIN_TIMESTAMP).append(" desc limit 1");
		// Picks the newest row by login_timestamp, compared as the stored text; an empty table
		// gives null.
		Cursor cursor = mDb.rawQuery(sql.toString(),new String[]{});
		if(cursor != null){
			if(cursor.getCount() < 1){
				if(!cursor.isClosed())
					cursor.close();
			}else{
				cursor.moveToNext();
				entity = toRcAccount(cursor);
				cursor.close();
			}
		}

		return entity;
	}

	public RcAccount getAccount(String account){
		RcAccount entity = null;
		// Matches the account name exactly; only the first matching row is mapped.
		Cursor cursor = mDb.query(ACCOUNT_TABLE_NAME, null, ACCOUNT+"=?", new String[]{account}, null, null, null);
		if(cursor != null){
			if(cursor.getCount() < 1){
				if(!cursor.isClosed())
					cursor.close();
			}else{
				cursor.moveToNext();
				entity = toRcAccount(cursor);
				cursor.close();
			}
		}
		return entity;
	}

	public ArrayList<RcAccount> getAllAccounts(){
		ArrayList<RcAccount> list = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(ACCOUNT_TABLE_NAME)
		.append(" order by ").append(LOGIN_TIMESTAMP).append(" desc");
		Cursor cursor = mDb.rawQuery(sql.toString(),new String[]{});
		if(cursor != null){
			// Returns null rather than an empty list when the table has no rows, so callers must
			// check for null.
			if(cursor.getCount() < 1){
				if(!cursor.isClosed())
					cursor.close();
			}else{
				// Rows are mapped in descending login_timestamp order.
				list = new ArrayList<RcAccount>();
				while(cursor.moveToNext()){
					RcAccount entity = toRcAccount(cursor);
					list.add(entity);
				}
				cursor.close();
			}
		}

		return list;
	}
}
