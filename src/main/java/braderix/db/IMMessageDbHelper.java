/*
 * Stores and edits chat messages in the im_message table of the database shared through
 * RcDbHelperManager, and limits most reads and writes to the logged-in uid from RcApplication. One
 * lazily built instance keeps the SQLiteDatabase it received at construction. insertIMMessage
 * first marks the chat partner as a recent contact and then writes the row built by
 * toContentValues, while query and loadMoreMessages turn rows back into IMMessage objects through
 * convertCursorToIMMessage. Flag columns use coded integers: sent_result is 1 for success and 2
 * for failure, read is 1 for read and 2 for unread, and recent is 0 for a recent contact and 1
 * otherwise.
 */
package braderix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import braderix.pack.model.IMMessage;
import braderix.pack.ui.RcApplication;
import braderix.utils.LogUtil;

public class IMMessageDbHelper {
    private static final String TAG = IMMessageDbHelper.class.getSimpleName();

    public static final String _ID = "_id";
    public static final String MESSAGE_ID = "message_id";
    public static final String UID = "uid"; // 界面的用户id
    public static final String CHATTING_ID = "chatting_id";// 聊天对象id
    public static final String FROM = "from_uid"; // 发送者
    public static final String TO = "to_uid"; // 接收者
    public static final String MESSAGE_TYPE = "message_type"; // 消息类型
    public static final String CONTENT_TYPE = "content_type"; // 消息内容类型，文字，图片，声音...
    public static final String TEXT = "text";
    public static final String TIMESTAMP = "timestamp";
    public static final String MEDIA_PATH = "media_path"; // 本地媒体文件路径
    public static final String MEDIA_URL = "media_url"; // 媒体文件URL
    public static final String MEDIA_SIZE = "media_size";
    public static final String MEDIA_DURATION = "media_duration";
    public static final String READ = "read"; // 消息已读状态
    public static final String TASK_ID = "task_id"; // 通讯任务id(若有媒体文件需下载/上传)
    public static final String SENT_RESULT = "sent_result"; // 发送结果
    public static final String RECENT = "recent"; // 是否是最近联系人

    public static final String IMMESSAGE_TABLE_NAME = "im_message";

    /**
     * Timestamp, media size and media duration are declared as VARCHAR although the model holds
     * them as longs; convertCursorToIMMessage parses them back with Long.parseLong, so these
     * columns must hold decimal numbers.
     */
    public static final String CREATE_IMMESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + IMMESSAGE_TABLE_NAME + "("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," //主键id
            + MESSAGE_ID + " INTEGER," //消息id
            + UID + " INTEGER," //用户id
            + CHATTING_ID + " INTEGER," //聊天对象id
            + FROM + " INTEGER," // 发送者
            + TO + " INTEGER," // 接收者
            + MESSAGE_TYPE + " INTEGER," // 消息类型
            + CONTENT_TYPE + " INTEGER," // 消息内容类型，文字，图片，声音...
            + TEXT + " TEXT," // 消息内容
            + MEDIA_PATH + " TEXT," // 本地媒体文件路径
            + MEDIA_URL + " TEXT," //媒体文件URL
            + MEDIA_SIZE + " VARCHAR(100)," // 媒体文件大小
            + MEDIA_DURATION + " VARCHAR(100)," // 媒体文件时长
            + TIMESTAMP + " VARCHAR(100)," //消息时间戳
            + READ + " INTEGER," //消息已读状态
            + TASK_ID + " VARCHAR(50)," // 通讯任务id
            + SENT_RESULT + " INTEGER," // 发送结果
            + RECENT + " INTEGER)"; // 是否是最近联系人

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile IMMessageDbHelper sInstance;
    private SQLiteDatabase mDb;

    /**
     * Builds the helper on the first call only; later calls ignore context and return the same
     * object until resetInstance clears it.
     */
    public static IMMessageDbHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (IMMessageDbHelper.class) {
                if (sInstance == null) {
                    sInstance = new IMMessageDbHelper(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Drops the shared instance so the next getInstance call builds a new helper with the database
     * RcDbHelperManager returns at that time; helpers already handed out keep their old mDb.
     */
    public void resetInstance() {
        sInstance = null;
    }

    /**
     * Captures the database handle once; every method here except loadMoreMessages works through
     * it.
     */
    private IMMessageDbHelper(Context context) {
        mDb = RcDbHelperManager.getInstance(context).getSQLiteDatabase();
    }

    /**
     * Runs updateRecentState first, so older rows of this conversation with recent=1 become
     * recent=0, and then inserts the new row; returns the new row id, or -1 if
     * SQLiteDatabase.insert fails.
     */
    public synchronized long insertIMMessage(IMMessage imm) {
        ArrayList<Integer> chattingIds = new ArrayList<Integer>();
        chattingIds.add(imm.getChattingId());
        updateRecentState(chattingIds, true);// 更新为最近联系人

        ContentValues cv = toContentValues(imm);
        return mDb.insert(IMMESSAGE_TABLE_NAME, null, cv);
    }

    /**
     * Matches on the message_id column within the current uid; because an int argument selects the
     * int overload below, callers must pass a long to reach this one.
     */
    public synchronized void updateSentResult(long messageId, boolean success) {
        //update im_message set sent_result=1 where uid=? and message_id=?
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ").append(IMMESSAGE_TABLE_NAME)
                .append(" set ").append(SENT_RESULT).append("=")
                .append(success ? 1 : 2)
                .append(" where ").append(UID).append("=").append(RcApplication.getContext().getUid())
                .append(" and ").append(MESSAGE_ID).append("=").append(messageId);
        LogUtil.d(TAG, "updateSendResult SQL=" + buffer.toString());
        mDb.execSQL(buffer.toString());
        buffer.setLength(0);
    }

    /**
     * Matches on the local primary key _id instead of message_id.
     */
    public synchronized void updateSentResult(int _id, boolean success) {
        //update im_message set sent_Result=1 where uid=? and _id=?
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ").append(IMMESSAGE_TABLE_NAME)
                .append(" set ").append(SENT_RESULT).append("=")
                .append(success ? 1 : 2)
                .append(" where ").append(UID).append("=").append(RcApplication.getContext().getUid())
                .append(" and ").append(_ID).append("=").append(_id);
        LogUtil.d(TAG, "updateSendResult SQL=" + buffer.toString());
        mDb.execSQL(buffer.toString());
        buffer.setLength(0);
    }

    /**
     * Returns without running any statement when the list is null or empty.
     */
    public synchronized void updateSentResult(ArrayList<Integer> _ids, boolean success) {
        if (_ids == null || _ids.isEmpty()) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        // Each id is followed by a comma and the last comma is trimmed, so [4, 9] becomes "(4,9)".
        sb.append("(");// 与SQL in 相关
        for (Integer id : _ids) {
            sb.append(id).append(",");
        }

        if (',' == sb.charAt(sb.length() - 1)) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");

        //update im_message set sent_Result=1 where uid=? and _id in (1,2,3,4,5,6)
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ").append(IMMESSAGE_TABLE_NAME)
                .append(" set ").append(SENT_RESULT).append("=")
                .append(success ? 1 : 2)
                .append(" where ").append(UID).append("=").append(RcApplication.getContext().getUid())
                .append(" and ").append(_ID).append(" in ").append(sb.toString());
        LogUtil.d(TAG, "updateSendResult SQL=" + buffer.toString());
        mDb.execSQL(buffer.toString());
        buffer.setLength(0);
    }

    /**
     * Changes only rows that are in the opposite state: recent=true sets recent=0 where recent=1,
     * and recent=false sets recent=1 where recent=0. Null or empty lists do nothing.
     */
    public synchronized void updateRecentState(ArrayList<Integer> chattingIds, boolean recent) {
        if (chattingIds != null && !chattingIds.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            sb.append("(");// 与SQL in 相关
            for (Integer id : chattingIds) {
                sb.append(id).append(",");
            }

            if (',' == sb.charAt(sb.length() - 1)) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(")");

            //update im_message set recent=0 where uid=? and chatting_id in (1,2,3,4,5,6) and recent=1
            StringBuffer buffer = new StringBuffer();
            buffer.append("update ").append(IMMESSAGE_TABLE_NAME)
                    .append(" set ").append(RECENT).append("=")
                    .append(recent ? 0 : 1)
                    .append(" where ").append(UID).append("=").append(RcApplication.getContext().getUid())
                    .append(" and ").append(CHATTING_ID).append(" in ").append(sb.toString())
                    .append(" and ").append(RECENT).append("=")
                    .append(!recent ? 0 : 1);
            LogUtil.d(TAG, "updateRecentState SQL=" + buffer.toString());
            mDb.execSQL(buffer.toString());
            buffer.setLength(0);
            sb.setLength(0);
        }
    }

    // 修改表,一次修改多个
    public void setNotFrdsNoRecent(Set<Integer> cids) {
        // Does nothing for null or empty cids; otherwise every conversation of the current uid
        // that is recent (recent=0) and whose chatting_id is not in cids loses its recent mark.
        // Example: cids {5, 7} with recent rows for chatting ids 5, 9 and 9 yields [9, 9], so
        // chatting 9 gets recent=1 while 5 stays recent; a repeated id only repeats a value inside
        // the IN clause.
        if (cids == null || cids.isEmpty()) {
            return;
        }
        Iterator<Integer> it = cids.iterator();

        StringBuffer sb = new StringBuffer();
        sb.append("(");// 与SQL in 相关
        while (it.hasNext()) {
            int cid = it.next();
            sb.append(cid).append(",");
        }

        if (',' == sb.charAt(sb.length() - 1)) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");

        //select chatting_id from im_message where  uid=? and recent=0 and chatting_id not in (1,2,3,4)
        StringBuffer sql = new StringBuffer();
        sql.append("select ").append(CHATTING_ID).append(" from ").append(IMMESSAGE_TABLE_NAME)
                .append(" where ").append(UID).append("=").append(RcApplication.getContext().getUid())
                .append(" and ").append(RECENT).append("=0")
                .append(" and ").append(CHATTING_ID).append(" not in ").append(sb.toString());
        Cursor cursor = mDb.rawQuery(sql.toString(), null);

        sql.setLength(0);
        sb.setLength(0);

        // A cursor with no rows is only closed; updateRecentState runs only when at least one
        // chatting id was found.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                // 不进行操作
            } else {
                ArrayList<Integer> chattingIds = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    int cid = cursor.getInt(cursor.getColumnIndex(CHATTING_ID));
                    chattingIds.add(cid);
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                updateRecentState(chattingIds, false);// 不再是最近联系人
            }
        }
    }

    /**
     * Marks unread rows (read=2) as read (read=1) for one conversation and one message type of the
     * current uid, and skips the statement when mDb is null.
     */
    public synchronized void updateReadState(int chattingId, int messageType) { // message_type=1,3(获取softtext,image的聊天记录，即文字聊天、表情)
        //update im_message set read=1 where uid =100 and chatting_id=100 and message_type=1 and read=2
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ").append(IMMESSAGE_TABLE_NAME)
                .append(" set ").append(READ).append("=").append(1)
                .append(" where ").append(UID).append("=").append((String.valueOf(RcApplication.getContext().getUid())))
                .append(" and ").append(CHATTING_ID).append("=").append(chattingId)
                .append(" and ").append(MESSAGE_TYPE).append("=").append(messageType)
                .append(" and ").append(READ).append("=").append(2);
        LogUtil.d(TAG, "updateReadState SQL=" + buffer.toString());
        if (mDb != null) {
            mDb.execSQL(buffer.toString());
        }
        buffer.setLength(0);
    }

    /**
     * Leaves _id to AUTOINCREMENT. recent is stored inverted (true becomes 0) to match
     * updateRecentState and convertCursorToIMMessage, and task_id is stored as text.
     */
    private ContentValues toContentValues(IMMessage msg) {
        ContentValues cv = new ContentValues();
        cv.put(UID, msg.getUid());
        cv.put(CHATTING_ID, msg.getChattingId());
        cv.put(FROM, msg.getFrom());
        cv.put(TO, msg.getTo());
        cv.put(MESSAGE_ID, msg.getMessageId());
        cv.put(MESSAGE_TYPE, msg.getMessageType());
        cv.put(CONTENT_TYPE, msg.getContentType());
        cv.put(TEXT, msg.getText());
        cv.put(MEDIA_PATH, msg.getMediaPath());
        cv.put(MEDIA_URL, msg.getMediaUrl());
        cv.put(MEDIA_SIZE, msg.getMediaSize());
        cv.put(MEDIA_DURATION, msg.getMediaDuration());
        cv.put(TIMESTAMP, msg.getTimestamp());
        cv.put(READ, msg.getRead());
        cv.put(SENT_RESULT, msg.getSentResult());
        cv.put(RECENT, msg.isRecent() ? 0 : 1);
        cv.put(TASK_ID, String.valueOf(msg.getTaskId()));

        return cv;
    }

    /**
     * Looks up the row by primary key regardless of uid and returns null when none exists, because
     * convertCursorToIMMessage yields null for an empty cursor; the moveToNext is needed because a
     * fresh cursor sits before its first row.
     */
    public IMMessage query(int _id) {
        Cursor cursor = mDb.query(IMMESSAGE_TABLE_NAME, null, _ID + "=?", new String[]{String.valueOf(_id)}, null,
                null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
        }

        IMMessage imm = convertCursorToIMMessage(cursor);

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return imm;
    }

    /**
     * Reads the row the cursor currently points at, so callers must position the cursor first.
     * Timestamp, media size and media duration go through Long.parseLong and throw
     * NumberFormatException on null or non-numeric text; recent 0 maps back to true.
     */
    private IMMessage convertCursorToIMMessage(Cursor cursor) {
        IMMessage imm = null;
        if (cursor != null && cursor.getCount() > 0) {
            int _id = cursor.getInt(cursor.getColumnIndex(_ID));
            int chattingId = cursor.getInt(cursor.getColumnIndex(CHATTING_ID));
            int fromUid = cursor.getInt(cursor.getColumnIndex(FROM));
            int toUid = cursor.getInt(cursor.getColumnIndex(TO));
            long msgId = cursor.getLong(cursor.getColumnIndex(MESSAGE_ID));
            int msgType = cursor.getInt(cursor.getColumnIndex(MESSAGE_TYPE));
            String textContent = cursor.getString(cursor.getColumnIndex(TEXT));
            int contentType = cursor.getInt(cursor.getColumnIndex(CONTENT_TYPE));
            int uid = cursor.getInt(cursor.getColumnIndex(UID));
            String timestamp = cursor.getString(cursor.getColumnIndex(TIMESTAMP));
            String mediaPath = cursor.getString(cursor.getColumnIndex(MEDIA_PATH));
            String mediaUrl = cursor.getString(cursor.getColumnIndex(MEDIA_URL));
            String mediaSize = cursor.getString(cursor.getColumnIndex(MEDIA_SIZE));
            String mediaDuration = cursor.getString(cursor.getColumnIndex(MEDIA_DURATION));
            int read = cursor.getInt(cursor.getColumnIndex(READ));
            int sentResult = cursor.getInt(cursor.getColumnIndex(SENT_RESULT));
            int recent = cursor.getInt(cursor.getColumnIndex(RECENT));
            long taskId = cursor.getLong(cursor.getColumnIndex(TASK_ID));

            imm = new IMMessage();
            imm.set_id(_id);
            imm.setChattingId(chattingId);
            imm.setFrom(fromUid);
            imm.setTo(toUid);
            imm.setMessageId(msgId);
            imm.setMessageType(msgType);
            imm.setText(textContent);
            imm.setContentType(contentType);
            imm.setUid(uid);
            imm.setTimestamp(Long.parseLong(timestamp));
            imm.setMediaPath(mediaPath);
            imm.setMediaUrl(mediaUrl);
            imm.setMediaSize(Long.parseLong(mediaSize));
            imm.setMediaDuration(Long.parseLong(mediaDuration));
            imm.setRead(read);
            imm.setSentResult(sentResult);
            imm.setRecent(recent == 0 ? true : false);
            imm.setTaskId(taskId);
        }

        return imm;
    }

    /**
     * Deletes one whole conversation of the current uid and returns the number of rows removed.
     */
    public synchronized int deleteIMMessages(int chattingId) {
        return mDb.delete(IMMESSAGE_TABLE_NAME, UID + "=? and " + CHATTING_ID + "=?",
                new String[]{String.valueOf(RcApplication.getContext().getUid()), String.valueOf(chattingId)});
    }

    /**
     * Deletes by message_id within the current uid; if several rows share that id, all of them are
     * removed.
     */
    public synchronized int deleteIMMessage(long messageId) {
        return mDb.delete(IMMESSAGE_TABLE_NAME, UID + "=? and " + MESSAGE_ID + "=?",
                new String[]{String.valueOf(RcApplication.getContext().getUid()), String.valueOf(messageId)});
    }

    /**
     * Removes every message of the given uid, which need not be the logged-in one.
     */
    public synchronized int deleteAccount(int uid) {
        return mDb.delete(IMMESSAGE_TABLE_NAME, UID + "=?", new String[]{String.valueOf(uid)});
    }

    /**
     * Counts one conversation's messages for the current uid by fetching only _id and reading the
     * cursor size; stays 0 if no cursor comes back.
     */
    public int getTotalCount(int chattingId) {
        int count = 0;

        Cursor cursor = mDb.query(IMMESSAGE_TABLE_NAME, new String[]{_ID}, UID
                        + "=? AND " + CHATTING_ID + "=?",
                new String[]{String.valueOf(RcApplication.getContext().getUid()), String.valueOf(chattingId)}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Returns the largest _id in the table across all users. On an empty table it inserts a
     * throwaway row with uid -1, deletes it again and returns its row id; with AUTOINCREMENT that
     * id is never reused, so the next real insert gets a larger one. Example: a never-used table
     * yields 1 here and the next message gets _id 2. A failed insert makes the result -1.
     */
    public int getMaxId() {
        if (isEmpty()) {
            IMMessage imm = new IMMessage();
            imm.setTimestamp(System.currentTimeMillis());
            imm.setUid(-1);

            long rowId = insertIMMessage(imm);
            try {
                mDb.delete(IMMESSAGE_TABLE_NAME, UID + "=?", new String[]{"-1"});
            } catch (Exception e) {
                e.printStackTrace();
            }

            return Long.valueOf(rowId).intValue();
        }

        int maxId = 0;

        Cursor c = mDb.rawQuery("select max(_id) as maxId from " + IMMESSAGE_TABLE_NAME + "",
                null);
        if (c != null && c.moveToNext()) {
            maxId = c.getInt(c.getColumnIndex("maxId"));
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return maxId;
    }

    /**
     * True when the table holds no rows for any uid, or when the query returns no cursor.
     */
    private boolean isEmpty() {
        Cursor c = mDb.query(IMMESSAGE_TABLE_NAME, new String[]{_ID}, null, null, null, null, null);
        boolean isEmpty = !(c != null && c.getCount() >= 1);

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return isEmpty;
    }

    /**
     * Pages backwards through message types 1 and 3 of one conversation. The inner query takes the
     * limitSize newest rows by timestamp, limited to _id below mark_id when mark_id is positive,
     * and the outer query reorders them oldest-first before they are appended to imms. Example:
     * mark_id 12 and limitSize 10 load up to ten rows with _id under 12, and the earliest one's
     * _id is returned, which callers can pass as the next mark_id.
     */
    public int loadMoreMessages(int chattingId, int limitSize,
                                int mark_id, ArrayList<IMMessage> imms) {
        //select * from (select * from im_message where uid=? and (message_type=? or message_type=?) and chatting_id=? and _id<12 order by timestamp desc limit 10) order by timestamp asc
        String sql = "select * from " + IMMESSAGE_TABLE_NAME
                + " where " + UID + "=?"
                + " and (" + MESSAGE_TYPE + "=?"
                + " or " + MESSAGE_TYPE + "=?)"
                + " and " + CHATTING_ID + "=?"
                + (mark_id <= 0 ? "" : (" and " + _ID + "<" + mark_id))
                + " order by " + TIMESTAMP + " desc limit " + limitSize;
        sql = "select * from (" + sql + ") order by " + TIMESTAMP + " asc";
        // Queries the database RcDbHelperManager currently returns rather than mDb; limitSize and
        // mark_id are concatenated into the SQL, while the uid, the two message types and
        // chattingId are bound as arguments.
        Cursor c = RcDbHelperManager.getInstance(RcApplication.getContext()).getSQLiteDatabase().rawQuery(sql,
                new String[]{String.valueOf(RcApplication.getContext().getUid()), String.valueOf(1),
                        String.valueOf(3), String.valueOf(chattingId)});
        if (c != null) {
            if (imms == null) {
                imms = new ArrayList<>();
            }
            while (c.moveToNext()) {
                IMMessage imm = convertCursorToIMMessage(c);
                imms.add(imm);
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }

            // imms.get(0) is the first element of the whole list, so the returned marker comes
            // from this page only when the caller passed an empty list; with nothing loaded into
            // an empty list, mark_id is returned unchanged.
            if (imms != null && !imms.isEmpty()) {
                IMMessage imm = imms.get(0);
                if (imm != null) {
                    mark_id = imm.get_id();
                }
            }
        }

        return mark_id;
    }
}
