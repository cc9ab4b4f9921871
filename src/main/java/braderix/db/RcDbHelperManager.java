/*
 * Owns the app's single SQLite database, rc.db, and hands its handle to the per-table helper
 * singletons. open builds the SQLiteOpenHelper and gets a writable database, which runs onCreate
 * for a new file or onUpgrade when the stored version is below 21. The helpers read
 * getSQLiteDatabase once in their constructors, so open or openOrNot must run before their first
 * getInstance. close resets every helper singleton and the manager's own, then closes the
 * database, so the next session starts with a new manager that must be opened again.
 */
package braderix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import braderix.utils.LogUtil;

public class RcDbHelperManager {

	private final String TAG = "RcDbHelperManager";

	public static final String DATABASE_NAME = "rc.db";
	public static final int DATABASE_VERSION = 21;
	
	private SQLiteDatabase mDb = null;
	
	private Context mContext = null;
	
	/**
	 * Set once by the double-checked lock in getInstance; the context from that first call is
	 * kept, and later calls ignore their argument.
	 */
	public static volatile RcDbHelperManager sInstance;
	
	private RcDbHelper mRcDbHelper = null;
	
	private RcDbHelperManager(Context context){
		mContext = context;
	}
	
	public static RcDbHelperManager getInstance(Context context){
		if(sInstance == null){
			synchronized (RcDbHelperManager.class) {
				if(sInstance == null){
					sInstance = new RcDbHelperManager(context);
				}
			}
		}
		return sInstance;
	}
	
	public void resetInstance(){
		sInstance = null;
	}
	
	/**
	 * Each call builds a new open helper and replaces mDb without closing the old handle;
	 * openOrNot is the guarded entry point.
	 */
	public void open(){
		LogUtil.i2(TAG, "DATABASE_NAME="+DATABASE_NAME+",DATABASE_VERSION="+DATABASE_VERSION);
		mRcDbHelper = new RcDbHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		mDb = mRcDbHelper.getWritableDatabase();
	}
	
	/**
	 * Reopens only when there is no handle yet or the current one has been closed.
	 */
	public void openOrNot(){
		if(mDb == null || !mDb.isOpen()){
			open();
		}
	}
	
	/**
	 * Resetting runs first so that no helper singleton keeps the handle closeDb is about to close.
	 */
	public void close(){
		resetDbHelpersInstances();
		closeDb();
	}
	
	/**
	 * mDb is set to null before the open helper is closed, so a later openOrNot reopens. Any
	 * exception is logged and swallowed.
	 */
	private void closeDb(){
		if(mDb != null){
			try {
				mDb.close();
				mDb = null;
				mRcDbHelper.close();
			} catch (Exception e) {
				LogUtil.e(TAG,"\ufffdP\ufffd]\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdr\ufffd\ufffd\ufffde");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each getInstance here builds the helper first if it is absent, then clears it. The manager's
	 * own singleton is cleared last, so a later getInstance returns a new, unopened manager.
	 */
	private void resetDbHelpersInstances(){
		AccountDbHelper.getInstance(mContext).resetInstance();
		IMMessageDbHelper.getInstance(mContext).resetInstance();
		LogDbHelper.getInstance(mContext).resetInstance();
		NotificationDbHelper.getInstance(mContext).resetInstance();
		PortraitDbHelper.getInstance(mContext).resetInstance();
		RecentVgDbHelper.getInstance(mContext).resetInstance();
		StrangerDbHelper.getInstance(mContext).resetInstance();
		RecentFrdDbHelper.getInstance(mContext).resetInstance();
		resetInstance();
	}
	
	public SQLiteDatabase getSQLiteDatabase(){
		return mDb;
	}
	
	private class RcDbHelper extends SQLiteOpenHelper{

		public RcDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS im_message(_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER,uid INTEGER,chatting_id INTEGER,from_uid INTEGER,to_uid INTEGER,message_type INTEGER,content_type INTEGER,text TEXT,media_path TEXT,media_url TEXT,media_size VARCHAR(100),media_duration VARCHAR(100),timestamp VARCHAR(100),read INTEGER,task_id VARCHAR(50),sent_result INTEGER,recent INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS notification(_id INTEGER PRIMARY KEY AUTOINCREMENT,notification_id INTEGER,uid INTEGER,from_uid INTEGER,from_account VARCHAR(100),from_nick VARCHAR(100),notification_type INTEGER,content TEXT,timestamp VARCHAR(100),need_dealwith INTEGER,have_dealwith INTEGER,read INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS stranger(uid INTEGER,stranger_uid INTEGER,stranger_account VARCHAR(100),stranger_nick VARCHAR(100),stranger_sign VARCHAR(500))");
			db.execSQL(RecentVgDbHelper.CREATE_RECENT_VG_TABLE);
			db.execSQL("CREATE TABLE IF NOT EXISTS log(_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,tag VARCHAR(100),message TEXT,timestamp VARCHAR(100))");
			db.execSQL("CREATE TABLE IF NOT EXISTS rc_account(_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,account VARCHAR(100),key VARCHAR(100),auto_login INTEGER,remember_password INTEGER,latest_user INTEGER,login_timestamp VARCHAR(100),sound_enabled INTEGER,vibrate_enabled INTEGER,statusbar_remind_enabled INTEGER,statusbar_content_display_enabled INTEGER,ringtone INTEGER)");
			db.execSQL(PortraitDbHelper.CREATE_PORTRAIT_TABLE);
			db.execSQL(RecentFrdDbHelper.CREATE_RECENT_FRD_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 5) {
				db.execSQL("CREATE TABLE IF NOT EXISTS log(_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,tag VARCHAR(100),message TEXT,timestamp VARCHAR(100))");
			}
			if (oldVersion < 7) {
				db.execSQL("CREATE TABLE IF NOT EXISTS rc_account(_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,account VARCHAR(100),key VARCHAR(100),auto_login INTEGER,remember_password INTEGER,latest_user INTEGER,login_timestamp VARCHAR(100),sound_enabled INTEGER,vibrate_enabled INTEGER,statusbar_remind_enabled INTEGER,statusbar_content_display_enabled INTEGER,ringtone INTEGER)");
			}
			if (oldVersion < 9) {
				String sql = "alter table stranger add stranger_sign varchar(500)";
				db.execSQL(sql);
			}
			if (oldVersion < 11) {
				String sql = "alter table im_message add recent INTEGER";
				db.execSQL(sql);
			}
			if (oldVersion < 13) {
				db.execSQL(PortraitDbHelper.CREATE_PORTRAIT_TABLE);
			}
			if (oldVersion < 15) {
				String sql = "alter table im_message add task_id VARCHAR(50)";
				db.execSQL(sql);
			}
			if (oldVersion < 17) {
				String sql = "alter table "+RecentVgDbHelper.RECENT_VG_TABLE_NAME + " add "+RecentVgDbHelper.VG_ALIAS_ID +" INTEGER";
				db.execSQL(sql);
			}
			// Versions below 7 get rc_account from the earlier step, so the rename of account runs
			// only for 7 through 18 and never after that create.
			if (oldVersion >= 7 && oldVersion < 19) {
				String sql = "alter table account rename to rc_account";
				db.execSQL(sql);
			}
			if (oldVersion <21) {
				db.execSQL(RecentFrdDbHelper.CREATE_RECENT_FRD_TABLE);
			}
		}
		
	}

}
