/*
 * Keeps one summary row per friend of the current user in recent_frd: last message id, text,
 * types, unread count, timestamp and display name. Rows are keyed by the current uid from
 * RcApplication plus the friend's uid in frd_id. insertRecentFrd checks exists and then updates or
 * inserts. Unread counts are read per friend or counted across friends, and updateReadState sets
 * them to zero. updateRecentName rewrites names in bulk. Like the other helpers, it is a lazily
 * created singleton holding the handle it took from RcDbHelperManager at construction.
 */
package braderix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import braderix.pack.model.RecentFrd;
import braderix.pack.ui.RcApplication;
import braderix.utils.LogUtil;

public class RecentFrdDbHelper {

	private final String TAG = "RecentFrdDbHelper";
	
	public static final String RECENT_FRD_TABLE_NAME = "recent_frd";
	public static final String _ID = "_id";
	public static final String MSG_ID = "msg_id";
	public static final String UID = "uid";
	public static final String FRD_ID = "frd_id";
	public static final String RECENT_NAME = "recent_name";
	public static final String TEXT = "text";
	public static final String MSG_TYPE = "msg_type";
	public static final String CONTENT_TYPE = "content_type";
	public static final String UNREAD_COUNT = "unread_count";
	public static final String TIMESTAMP = "timestamp";
	public static final String CREATE_RECENT_FRD_TABLE = "CREATE TABLE IF NOT EXISTS recent_frd(" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"msg_id INTEGER," +
			"uid INTEGER," +
			"frd_id INTEGER," +
			"recent_name VARCHAR(100)," +
			"text VARCHAR(100)," +
			"msg_type INTEGER," + 
			"content_type INTEGER," + 
			"unread_count INTEGER," + 
			"timestamp VARCHAR(100))";
	
	private SQLiteDatabase mDb;
	
	private static volatile RecentFrdDbHelper sInstance;
	
	public static RecentFrdDbHelper getInstance(Context context){
		if(sInstance == null){
			synchronized (RecentFrdDbHelper.class) {
				if(sInstance == null){
					sInstance = new RecentFrdDbHelper(context);
				}
			}
		}
		return sInstance;
	}
	
	public void resetInstance(){
		sInstance = null;
	}
	
	private RecentFrdDbHelper(Context context){
		mDb = RcDbHelperManager.getInstance(context).getSQLiteDatabase();
	}
	
	/**
	 * Removes all rows of the given uid, whoever the current user is.
	 */
	public synchronized int deleteAccount(int uid){
		return mDb.delete(RECENT_FRD_TABLE_NAME, UID+"=?", new String[]{String.valueOf(uid)});
	}
	
	/**
	 * frd_id is compared with recentFrd.getUid(), the friend's uid, while the uid column holds the
	 * current user. Returns false for null input or a null cursor.
	 */
	public boolean exists(RecentFrd recentFrd){
		boolean exists = false;
		if(recentFrd == null){
			return false;
		}
		Cursor cursor = mDb.query(RECENT_FRD_TABLE_NAME, new String[]{_ID}, UID+"=? and "+FRD_ID+"=?", new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(recentFrd.getUid())}, null, null, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			exists = count > 0;
		}
		return exists;
	}
	
	/**
	 * recentFrd must not be null, because toContentValues reads it before the existence check.
	 * Returns 0 when an existing row was updated, because the update count is dropped; otherwise
	 * returns the new row id, or -1 on failure.
	 */
	public long insertRecentFrd(RecentFrd recentFrd){
		long result = 0 ;
		ContentValues cv = toContentValues(recentFrd);
		if(exists(recentFrd)){
			updateRecentFrd(recentFrd);
		} else {
			result = mDb.insert(RECENT_FRD_TABLE_NAME, null, cv);
		}
		return  result;
	}
	
	/**
	 * Overwrites every column, including unread_count, with the object's values; returns 0 for
	 * null input.
	 */
	public int updateRecentFrd(RecentFrd recentFrd){
		int rows = 0;
		if(recentFrd != null){
			ContentValues cv = toContentValues(recentFrd);
			rows = mDb.update(RECENT_FRD_TABLE_NAME, cv, UID+"=? and "+FRD_ID+"=?", new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(recentFrd.getUid())});
		}
		return rows;
	}
	
	/**
	 * For ["5","9"] the clause becomes "(?,?)" with args [uid,"5","9"]. Removing the last comma
	 * keeps the list valid. A null or empty array deletes nothing and returns 0.
	 */
	public int deleteRecentFrds(String[] recentIds){
		int rows = 0;
		StringBuffer sb = new StringBuffer();
		if(recentIds != null && recentIds.length > 0){
			sb.append("(");
			// first argument is the current uid, the rest are the friend ids
			String[] args = new String[recentIds.length + 1];
			args[0] = String.valueOf(RcApplication.getContext().getUid());
			for(int i = 0; i < recentIds.length; i++){
				sb.append("?").append(",");
				args[i + 1] = String.valueOf(recentIds[i]);
			}
			sb.deleteCharAt(sb.lastIndexOf(","));
			sb.append(")");
			rows = mDb.delete(RECENT_FRD_TABLE_NAME, UID+"=? and "+FRD_ID+" in "+sb.toString(), args);
		}
		return rows;
	}
	
	/**
	 * Returns unread_count from the first matching row, or 0 when no row matches.
	 */
	public int getUnreadCount(int frdId) {
        Cursor cursor = mDb.query(RECENT_FRD_TABLE_NAME, new String[] { UNREAD_COUNT}, UID+"=? AND "+FRD_ID+"=?", new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(frdId)}, null, null, null);
        int unreadCount = 0;
        
        if (cursor != null) {
            if (cursor.moveToNext()) {
            	unreadCount = cursor.getInt(cursor.getColumnIndex(UNREAD_COUNT));
            }
        }
        
        if (!cursor.isClosed()) {
        	cursor.close();
        }
        
        return unreadCount;
    }
	
	/**
	 * Values are written into the SQL text. For uid 3, friend 8 and type 1 it runs "update
	 * recent_frd set unread_count=0 where uid=3 and frd_id=8 and msg_type=1". A row whose msg_type
	 * differs keeps its count. Nothing runs when mDb is null.
	 */
	public void updateReadState(int frdId,int msgType){
		StringBuffer sbf = new StringBuffer();
		sbf.append("update ").append(RECENT_FRD_TABLE_NAME)
			.append(" set ").append(UNREAD_COUNT).append("=").append(0)
			.append(" where ").append(UID).append("=").append(String.valueOf(RcApplication.getContext().getUid()))
			.append(" and ").append(FRD_ID).append("=").append(frdId)
			.append(" and ").append(MSG_TYPE).append("=").append(msgType);
		LogUtil.d(TAG, "updateReadState SQL="+sbf.toString());
		if(mDb !=null){
			mDb.execSQL(sbf.toString());
		}
		sbf.setLength(0);
	}
	
	// 获取未读好友数
	public int queryUnreadFrdsCount(){
		int rows = 0;
		// Counts matching rows, one per friend, not the sum of their unread counts.
		Cursor cursor = mDb.query(RECENT_FRD_TABLE_NAME, new String[]{UNREAD_COUNT}, UID+"=? and "+UNREAD_COUNT+">?", new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(0)}, null, null, null);
		if(cursor == null){
			return 0;
		}
		rows = cursor.getCount();
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return rows;
	}
	
	// 获取某个好友的未读消息数
	public int queryUnreadMsgsCount(int frdId){
		int count = 0;
		Cursor cursor = mDb.query(RECENT_FRD_TABLE_NAME, new String[]{UNREAD_COUNT}, UID+"=? and "+FRD_ID+"=?", new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(frdId)}, null, null, null);
		if(cursor == null){
			return 0;
		}
		if(cursor.moveToNext()){
			count = cursor.getInt(cursor.getColumnIndex(UNREAD_COUNT));
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return count;
	}
	
	/**
	 * The uid column gets the current user, while the object's getUid fills frd_id.
	 */
	private ContentValues toContentValues(RecentFrd recentFrd){
		ContentValues cv = new ContentValues();
		cv.put(MSG_ID, recentFrd.getMsg_id());
		cv.put(UID, RcApplication.getContext().getUid());
		cv.put(FRD_ID, recentFrd.getUid());
		cv.put(RECENT_NAME, recentFrd.getRecentName());
		cv.put(TEXT, recentFrd.getText());
		cv.put(MSG_TYPE, recentFrd.getMsgType());
		cv.put(CONTENT_TYPE, recentFrd.getContentType());
		cv.put(UNREAD_COUNT, recentFrd.getUnreadCount());
		cv.put(TIMESTAMP, recentFrd.getTimestamp());
		return cv;
	}
	
	/**
	 * Keys are friend ids and values are new names. Each entry runs its own update, and the
	 * returned count is their sum. A null or empty array returns 0.
	 */
	public int updateRecentName(SparseArray<String> nameList){
		int rows = 0;
		if(nameList == null){
			return rows;
		}
		int size = nameList.size();
		if(size < 1){
			return rows;
		}
		for(int i=0;i<size;i++){
			int frdId = nameList.keyAt(i);
			String frdName = nameList.valueAt(i);
			ContentValues cv = new ContentValues();
			cv.put(RECENT_NAME, frdName);
			rows += mDb.update(RECENT_FRD_TABLE_NAME, cv, UID+"=? and "+FRD_ID+"=?", new String[]{String.valueOf(RcApplication.getContext().getUid()),String.valueOf(frdId)});
		}
		return rows;
	}
}
