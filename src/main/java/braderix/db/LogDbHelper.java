/*
 * Keeps log entries (uid, tag, message, timestamp) in the log table of the database shared through
 * RcDbHelperManager. One lazily created helper keeps the database handle it received at
 * construction, appends rows and purges them per uid.
 */
package braderix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import braderix.pack.model.RcLog;

public class LogDbHelper {
    public static final String _ID = "_id";
    public static final String UID = "uid";
    public static final String TAG = "tag";
    public static final String MESSAGE = "message";
    public static final String TIMESTAMP = "timestamp";

    public static final String LOG_TABLE_NAME = "log";

    public static final String CREATE_LOG_TABLE = "CREATE TABLE IF NOT EXISTS "
            + LOG_TABLE_NAME + "("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + UID + " INTEGER,"
            + TAG + " VARCHAR(100),"
            + MESSAGE + " TEXT,"
            + TIMESTAMP + " VARCHAR(100))";

    private static volatile LogDbHelper sInstance;
    private SQLiteDatabase mDb;

    public static LogDbHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LogDbHelper.class) {
                if (sInstance == null) {
                    sInstance = new LogDbHelper(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Clears the shared helper so the next getInstance builds one with the database
     * RcDbHelperManager returns at that time.
     */
    public void resetInstance() {
        sInstance = null;
    }

    private LogDbHelper(Context context) {
        mDb = RcDbHelperManager.getInstance(context).getSQLiteDatabase();
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertLog(RcLog log) {
        ContentValues cv = toContentValues(log);
        return mDb.insert(LOG_TABLE_NAME, null, cv);
    }

    /**
     * Returns the number of rows deleted for that uid.
     */
    public int deleteAccount(int uid) {
        return mDb.delete(LOG_TABLE_NAME, UID + "=?", new String[]{String.valueOf(uid)});
    }

    private ContentValues toContentValues(RcLog log) {
        ContentValues cv = new ContentValues();
        cv.put(UID, log.getUid());
        cv.put(TAG, log.getTag());
        cv.put(MESSAGE, log.getMessage());
        cv.put(TIMESTAMP, log.getTimestamp());
        return cv;
    }
}
