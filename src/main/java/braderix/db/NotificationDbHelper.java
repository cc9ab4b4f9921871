/*
 * Persists notifications in the notification table of the database shared through
 * RcDbHelperManager, through one lazily created helper that keeps the SQLiteDatabase it received
 * at construction. Notifications are inserted through toContentValues, flagged as read or handled
 * by primary key, counted while unread and deleted per uid; bulk deletes and the unread count use
 * the logged-in uid from RcApplication. Flags are coded integers: read is 1 for read and 2 for
 * unread, and need_dealwith and have_dealwith are 1 for true and 2 for false.
 */
package braderix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import braderix.pack.model.Notification;
import braderix.pack.ui.RcApplication;

public class NotificationDbHelper {
    public static final String _ID = "_id";
    public static final String UID = "uid";
    public static final String FROM_UID = "from_uid";
    public static final String FROM_ACCOUNT = "from_account";
    public static final String FROM_NICK = "from_nick";
    public static final String NOTIFICATION_TYPE = "notification_type";
    public static final String CONTENT = "content";
    public static final String TIMESTAMP = "timestamp";
    public static final String READ = "read";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NEED_DEALWITH = "need_dealwith";
    public static final String HAVE_DEALWITH = "have_dealwith";

    public static final String NOTIFICATION_TABLE_NAME = "notification";

    public static final String CREATE_NOTIFICATION_TABLE = "CREATE TABLE IF NOT EXISTS "
            + NOTIFICATION_TABLE_NAME
            + "("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + NOTIFICATION_ID + " INTEGER,"
            + UID + " INTEGER,"
            + FROM_UID + " INTEGER,"
            + FROM_ACCOUNT + " VARCHAR(100),"
            + FROM_NICK + " VARCHAR(100),"
            + NOTIFICATION_TYPE + " INTEGER,"
            + CONTENT + " TEXT,"
            + TIMESTAMP + " VARCHAR(100),"
            + NEED_DEALWITH + " INTEGER,"
            + HAVE_DEALWITH + " INTEGER,"
            + READ + " INTEGER)";

    private static volatile NotificationDbHelper sInstance;
    private SQLiteDatabase mDb;

    public static NotificationDbHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NotificationDbHelper.class) {
                if (sInstance == null) {
                    sInstance = new NotificationDbHelper(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Clears the shared helper so the next getInstance builds a new one; references obtained
     * earlier keep their old database handle.
     */
    public void resetInstance() {
        sInstance = null;
    }

    private NotificationDbHelper(Context context) {
        mDb = RcDbHelperManager.getInstance(context).getSQLiteDatabase();
    }

    public synchronized int deleteAccount(int uid) {
        return mDb.delete(NOTIFICATION_TABLE_NAME, UID + "=?",
                new String[]{String.valueOf(uid)});
    }

    public synchronized long insertNotification(Notification notif) {
        ContentValues cv = toContentValues(notif);
        return mDb.insert(NOTIFICATION_TABLE_NAME, null, cv);
    }

    /**
     * Sets read to 1 on the row with this primary key regardless of uid and returns the number of
     * rows changed, 0 when the id is unknown.
     */
    public synchronized int updateNotificationRead(int _id) {
        ContentValues cv = new ContentValues();
        cv.put(READ, 1);// 已读
        return mDb.update(NOTIFICATION_TABLE_NAME, cv, _ID + "=?",
                new String[]{String.valueOf(_id)});
    }

    /**
     * Sets have_dealwith to 1 by primary key without returning how many rows changed.
     */
    public synchronized void updateNotificationHaveDealWith(int _id) {
        ContentValues cv = new ContentValues();
        cv.put(HAVE_DEALWITH, 1);// 已处理离开
        mDb.update(NOTIFICATION_TABLE_NAME, cv, _ID
                + "=?", new String[]{String.valueOf(_id)});
    }

    /**
     * Deletes the current uid's notifications whose need_dealwith is 1 and have_dealwith is 2,
     * that is, rows flagged as needing handling but not marked handled.
     */
    public synchronized void deleteUselessNotifications() {
        mDb.delete(NOTIFICATION_TABLE_NAME, UID + "=? and "
                + NEED_DEALWITH + "=? and " + HAVE_DEALWITH + "=?", new String[]{
                String.valueOf(RcApplication.getContext().getUid()), String.valueOf(1), String.valueOf(2)});
    }

    /**
     * Removes every notification of the logged-in uid, whereas deleteAccount takes the uid as an
     * argument.
     */
    public synchronized void deleteAllNotifications() {
        mDb.delete(NOTIFICATION_TABLE_NAME, UID + "=?",
                new String[]{String.valueOf(RcApplication.getContext().getUid())});
    }

    /**
     * Booleans are stored as 1 or 2 rather than 1 or 0, and read is copied from the model
     * unchanged.
     */
    private ContentValues toContentValues(Notification notif) {
        ContentValues cv = new ContentValues();
        cv.put(UID, notif.getUid());
        cv.put(FROM_UID, notif.getFromUid());
        cv.put(FROM_ACCOUNT, notif.getFromAccount());
        cv.put(FROM_NICK, notif.getFromNick());
        cv.put(NOTIFICATION_ID, notif.getNotificationId());
        cv.put(NOTIFICATION_TYPE, notif.getNotificationType());
        cv.put(NOTIFICATION_TYPE, notif.getNotificationType());
        cv.put(CONTENT, notif.getContent());
        cv.put(TIMESTAMP, notif.getTimestamp());
        cv.put(READ, notif.getRead());
        cv.put(NEED_DEALWITH, notif.isNeedDealWith() ? 1 : 2);
        cv.put(HAVE_DEALWITH, notif.isHaveDealWith() ? 1 : 2);
        return cv;
    }

    /**
     * Counts distinct notification_id values among the current uid's unread rows (read=2); because
     * the filter fixes read, repeated rows of one notification count once. Example: unread rows
     * with ids 4, 4 and 6 give 2.
     */
    public int queryUnreadNotificationsCount() {
        int count = 0;

        StringBuilder sql = new StringBuilder();
        sql.append("select distinct ").append(NOTIFICATION_ID).append(",")
                .append(READ).append(" from ").append(NOTIFICATION_TABLE_NAME)
                .append(" where ").append(UID).append("=? and ")
                .append(READ).append("=?");
        Cursor cursor = mDb.rawQuery(sql.toString(), new String[]{String.valueOf(RcApplication.getContext().getUid()),
                String.valueOf(2)});
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }
}
