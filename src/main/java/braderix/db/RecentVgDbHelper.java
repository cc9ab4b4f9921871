/*
 * Records the current user's recently used voice groups in recent_voicegroup and matches a group
 * by its id or its alias id. insertOrUpdateRecentVg looks for a row with the uid and either id,
 * then calls updateRecentVg or insertRecentVg. Every write stamps the row with the current time in
 * milliseconds. Like the other helpers, it is a lazily created singleton that shares the manager's
 * handle.
 */
package braderix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import braderix.pack.model.Vg;
import braderix.pack.ui.RcApplication;

public class RecentVgDbHelper {

	public static final String RECENT_VG_TABLE_NAME = "recent_voicegroup";

	public static final String _ID = "_id";
	public static final String VG_ID = "voicegroup_id";
	public static final String VG_ALIAS_ID = "voicegroup_alias_id";
	public static final String UID = "uid";
	public static final String VG_NAME = "voicegroup_name";
	public static final String TIMESTAMP = "timestamp";
	
	public static final String CREATE_RECENT_VG_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ RECENT_VG_TABLE_NAME + "(" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ VG_ID + " INTEGER," 
			+ VG_ALIAS_ID + " INTEGER," 
			+ UID + " INTEGER," + VG_NAME
			+ " VARCHAR(100)," + TIMESTAMP
			+ " VARCHAR(100))";
	
	private static volatile RecentVgDbHelper sInstance;
	
	private SQLiteDatabase mDb;
	
	public static RecentVgDbHelper getInstance(Context context){
		if(sInstance == null){
			synchronized (RecentVgDbHelper.class) {
				if(sInstance == null){
					sInstance = new RecentVgDbHelper(context);
				}
			}
		}
		return sInstance;
	}
	
	public void resetInstance(){
		sInstance = null;
	}
	
	private RecentVgDbHelper(Context context){
		mDb = RcDbHelperManager.getInstance(context).getSQLiteDatabase();
	}
	
	/**
	 * The lookup matches voicegroup_id to the id or voicegroup_alias_id to the alias id. The
	 * update it triggers also matches voicegroup_id to the alias id. vg must not be null.
	 */
	public void insertOrUpdateRecentVg(Vg vg){
		String selection = UID+"=? and ("+VG_ID + "=? or " + VG_ALIAS_ID + "=?)";
		Cursor cursor = mDb.query(RECENT_VG_TABLE_NAME, new String[]{_ID}, selection, new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(vg.getId()),String.valueOf(vg.getAliaseId())}, null, null, null);
		if(cursor != null && cursor.getCount() > 0){
			updateRecentVg(vg);
		} else {
			insertRecentVg(vg);
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}
	
	/**
	 * Removes all rows of the given uid, whoever the current user is.
	 */
	public synchronized int deleteAccount(int uid){
		return mDb.delete(RECENT_VG_TABLE_NAME, UID+"=?", new String[]{String.valueOf(uid)});
	}
	
	/**
	 * Inserts without checking for a matching row; returns the row id, or -1 on failure.
	 */
	public long insertRecentVg(Vg vg){
		ContentValues cv = toContentValues(vg);
		return mDb.insert(RECENT_VG_TABLE_NAME, null, cv);
	}


	/**
	 * Updates rows whose voicegroup_id equals either id, or whose voicegroup_alias_id equals the
	 * alias id. For example, id 100 and alias 7 give "in (100,7)". These values are written into
	 * the SQL text; only the uid and the alias id compared against voicegroup_alias_id are bound.
	 */
	public int updateRecentVg(Vg vg) {
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(vg.getId()).append(",").append(vg.getAliaseId()).append(")");
		ContentValues cv = toContentValues(vg);
		return mDb.update(RECENT_VG_TABLE_NAME, cv, UID + "=? and (" + VG_ID + " in "+sb.toString() + " or " + VG_ALIAS_ID + "=?)", new String[]{String.valueOf(RcApplication.getContext().getUid()), String.valueOf(vg.getAliaseId())});
	}
	
	/**
	 * Matches voicegroup_id only, not the alias id. For ["4","11"] the clause is "(?,?)" with args
	 * [uid,"4","11"]. A null or empty array returns 0.
	 */
	public int deleteRecentVgs(String[] recentIds){
		int rows = 0;
		StringBuffer sb = new StringBuffer();
		if(recentIds != null && recentIds.length > 0){
			sb.append("(");
			// first argument is the current uid, the rest are the group ids
			String[] args = new String[recentIds.length + 1];
			args[0] = String.valueOf(RcApplication.getContext().getUid());
			for(int i = 0; i < recentIds.length; i++){
				sb.append("?").append(",");
				args[i + 1] = String.valueOf(recentIds[i]);
			}
			sb.deleteCharAt(sb.lastIndexOf(","));
			sb.append(")");
			rows = mDb.delete(RECENT_VG_TABLE_NAME, UID+"=? and "+VG_ID+" in "+sb.toString(), args);
		}
		return rows;
	}
	
	/**
	 * timestamp is the time of the write, not a field of vg, so every update refreshes it.
	 */
	private ContentValues toContentValues(Vg vg){
		ContentValues cv = new ContentValues();
		cv.put(UID, RcApplication.getContext().getUid());
		cv.put(VG_ID, vg.getId());
		cv.put(VG_ALIAS_ID, vg.getAliaseId());
		cv.put(VG_NAME, vg.getName());
		cv.put(TIMESTAMP, System.currentTimeMillis());
		return cv;
	}
}
