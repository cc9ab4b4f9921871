/*
 * Keeps one md5 per current user, key id and type in the portrait table, using the database handle
 * that RcDbHelperManager holds. Every query except deleteAccount is limited to the uid from
 * RcApplication's context. putPortrait checks exist and then updates or inserts, which keeps at
 * most one row per key and type as long as writes go through it. allPortraitsToCache copies type-1
 * rows into the CacheUtil maps. The helper is a lazily created singleton that reads the database
 * handle once, so the manager must be opened before the first getInstance.
 */
package braderix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import braderix.pack.ui.RcApplication;
import braderix.utils.CacheUtil;

public class PortraitDbHelper {
	
	public static final String PORTRAIT_TABLE_NAME = "portrait";
	public static final String UID = "uid";
	public static final String KEY_ID = "key_id";
	public static final String TYPE = "type";
	public static final String MD5 = "md5";
	public static final String _ID = "_id";
	
	public static final String CREATE_PORTRAIT_TABLE = "CREATE TABLE IF NOT EXISTS portrait(" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"uid INTEGER," +
			"key_id INTEGER," +
			"type INTEGER," +
			"md5 VARCHAR(100))";
	
	/**
	 * volatile together with the double-checked lock in getInstance means other threads see only a
	 * fully constructed helper.
	 */
	private static volatile PortraitDbHelper sInstance;
	
	private SQLiteDatabase mDb;
	
	public static PortraitDbHelper getInstance(Context context){
		if(sInstance == null){
			synchronized (PortraitDbHelper.class) {
				if(sInstance == null){
					sInstance = new PortraitDbHelper(context);
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * Clears the shared singleton, so the next getInstance builds a new helper that reads the
	 * manager's current database handle again.
	 */
	public void resetInstance(){
		sInstance = null;
	}
	
	private PortraitDbHelper(Context context){
		mDb = RcDbHelperManager.getInstance(context).getSQLiteDatabase();
	}
	
	/**
	 * Returns true when at least one row matches the current uid, key id and type, and false on a
	 * null cursor; the cursor is closed in both branches.
	 */
	public boolean exist(int keyId, int type){
		boolean isExist = true;
		StringBuffer sql = new StringBuffer();
		sql.append("select ").append(KEY_ID)
			.append(" from ").append(PORTRAIT_TABLE_NAME)
			.append(" where ").append(UID).append(" =? and ").append(KEY_ID)
			.append(" =? and ").append(TYPE).append("=?");
		Cursor cursor = mDb.rawQuery(sql.toString(),
				new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(keyId),String.valueOf(type)});
		if(cursor != null && cursor.getCount() > 0){
			cursor.close();
			isExist = true;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			isExist = false;
		}
		return isExist;
	}
	
	public void allPortraitsToCache(){
		// Only type 1 rows are selected, so the type check in the loop always passes for them. A
		// null cursor clears two maps; otherwise entries are added without clearing first, so keys
		// already in the maps stay even when their row is gone.
		Cursor cursor = mDb.query(PortraitDbHelper.PORTRAIT_TABLE_NAME, null, PortraitDbHelper.UID+"=? AND "+PortraitDbHelper.TYPE + "=?", new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(1)}, null, null, null);
		if (cursor == null) {
			CacheUtil.sExistingFriendPortraits.clear();
			CacheUtil.sExistingVgPortraits.clear();
			return;
		}
		while (cursor.moveToNext()) {
			int keyId = cursor.getInt(cursor.getColumnIndex(PortraitDbHelper.KEY_ID));
			String md5 = cursor.getString(cursor.getColumnIndex(PortraitDbHelper.MD5));
			int type = cursor.getInt(cursor.getColumnIndex(PortraitDbHelper.TYPE));
			if (type == 1) {
				// Each row goes into both the existing and the new friend map with the same md5.
				CacheUtil.sExistingFriendPortraits.put(keyId, md5);
				CacheUtil.sNewFriendPortraits.put(keyId, md5);
			}
		}
		cursor.close();
	}
	
	public void putPortrait(int keyId,String md5,int type){
		// A null or empty md5 is ignored, and nothing is written or deleted.
		if(!TextUtils.isEmpty(md5)){
			if(exist(keyId,type)){
				updatePortrait(keyId, md5,type);
			} else {
				insertPortrait(keyId, md5,type);
			}
		}
	}
	
	/**
	 * Removes every row of the given uid, whoever the current user is.
	 */
	public synchronized int deleteAccount(int uid){
		return mDb.delete(PORTRAIT_TABLE_NAME, UID+"=?", new String[]{String.valueOf(uid)});
	}
	
	/**
	 * Inserts without checking for an existing row; returns the new row id, or -1 when
	 * SQLiteDatabase.insert fails.
	 */
	public long insertPortrait(int keyId,String md5,int type){
		ContentValues cv = new ContentValues();
		cv.put(UID, RcApplication.getContext().getUid());
		cv.put(KEY_ID, keyId);
		cv.put(MD5, md5);
		cv.put(TYPE, type);
		return mDb.insert(PORTRAIT_TABLE_NAME, null, cv);
	}
	
	/**
	 * Changes only md5 and returns the number of rows updated.
	 */
	private int updatePortrait(int keyId,String md5,int type){
		ContentValues cv = new ContentValues();
		cv.put(MD5, md5);
		return mDb.update(PORTRAIT_TABLE_NAME, cv, UID+"=? and "+KEY_ID+"=? and "+TYPE+"=?", new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(keyId),String.valueOf(type)});
	}
	
	/**
	 * Returns the number of rows deleted, which is 0 when none matched.
	 */
	public int deletePortrait(int keyId ,int type){
		return mDb.delete(PORTRAIT_TABLE_NAME, UID+"=? and "+KEY_ID+"=? and "+TYPE+"=?", new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(keyId),String.valueOf(type)});
	}

}
