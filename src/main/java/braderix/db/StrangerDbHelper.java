/*
 * Stores and reads stranger entries in an SQLite table, scoped to the logged-in user. Every query
 * and the per-stranger delete filter the uid column by RcApplication's current uid, and every
 * insert stamps that uid. A lazily built singleton holds the database handed out by
 * RcDbHelperManager. Rows become Roster objects through toRoster, which also fills in the status,
 * type and group fields. deleteStrangers reads the stored stranger ids first, then deletes the
 * matching ones one by one.
 */
package braderix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import braderix.im.GroupMgr;
import braderix.pack.model.Roster;
import braderix.pack.ui.RcApplication;

public class StrangerDbHelper {

	/**
	 * volatile makes the double-checked locking in getInstance see a fully constructed helper from
	 * any thread.
	 */
	private static volatile StrangerDbHelper sInstance = null;

	/**
	 * The context is used only on the call that builds the instance; later calls ignore it.
	 */
	public static StrangerDbHelper getInstance(Context context) {
		if (sInstance == null) {
			synchronized (StrangerDbHelper.class) {
				if (sInstance == null) {
					sInstance = new StrangerDbHelper(context);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Clears the shared static reference, so the next getInstance builds a new helper and fetches
	 * the database again.
	 */
	public void resetInstance() {
		sInstance = null;
	}

	private StrangerDbHelper(Context context) {
		// The handle is taken once here and reused by every method; resetInstance is the way to
		// pick up a new one.
		mDb = RcDbHelperManager.getInstance(context).getSQLiteDatabase();
	}

	private SQLiteDatabase mDb;

	/**
	 * The argument is the stranger's uid; the owner is always the current user. The result is true
	 * when at least one row matches.
	 */
	public boolean exist(int uid) {
		boolean result = false;
		StringBuffer sb = new StringBuffer();
		sb.append("select ").append(STRANGER_ID).append(" from ")
				.append(STRANGER_TABLE_NAME).append(" where ").append(UID)
				.append(" =? and ").append(STRANGER_ID).append(" =?");
		Cursor c = mDb.rawQuery(
				sb.toString(),
				new String[] { String.valueOf(RcApplication.getContext()
						.getUid()), String.valueOf(uid) });
		// The cursor is closed on both branches, whether or not rows came back.
		if (null != c && c.getCount() > 0) {
			result = true;
			c.close();
		} else {
			if (null != c) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Returns null when nothing matches. If duplicate rows exist, only the first one is read.
	 */
	public Roster queryRoster(int uid) {
		Roster result = null;
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ").append(STRANGER_TABLE_NAME)
				.append(" where ").append(UID).append(" =? and ")
				.append(STRANGER_ID).append(" =?");
		Cursor c = mDb.rawQuery(
				sb.toString(),
				new String[] { String.valueOf(RcApplication.getContext()
						.getUid()), String.valueOf(uid) });
		if (null != c && c.getCount() > 0) {
			// A fresh cursor sits before the first row, so it must move before toRoster reads.
			c.moveToNext();
			result = toRoster(c);
			c.close();
		} else {
			if (null != c) {
				c.close();
			}
		}
		return result;
	}

	public static final String STRANGER_TABLE_NAME = "stranger";

	public static final String _ID = "_id";
	public static final String UID = "uid";
	public static final String STRANGER_ID = "stranger_uid";
	public static final String STRANGER_ACCOUNT = "stranger_account";
	public static final String STRANGER_NICK = "stranger_nick";
	public static final String STRANGER_SIGN = "stranger_sign";

	/**
	 * The table has no key or unique constraint, and _ID is not one of its columns. Inserting the
	 * same stranger twice therefore leaves two rows.
	 */
	public static final String CREATE_IMMESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ STRANGER_TABLE_NAME
			+ "("
			+ UID
			+ " INTEGER"
			+ ","
			+ STRANGER_ID
			+ " INTEGER"
			+ ","
			+ STRANGER_ACCOUNT
			+ " VARCHAR(100)"
			+ ","
			+ STRANGER_NICK
			+ " VARCHAR(100)" + "," + STRANGER_SIGN + " VARCHAR(500))";

	/**
	 * Here uid is the owner, unlike deleteStranger where it is the stranger. All of that owner's
	 * rows go, and the count removed is returned.
	 */
	public synchronized int deleteAccount(int uid) {
		return mDb.delete(STRANGER_TABLE_NAME, this.UID + "=?",
				new String[] { String.valueOf(uid) });
	}

	/**
	 * No existence check is made. SQLiteDatabase.insert returns the new row id, or -1 on failure.
	 */
	public long insertStranger(Roster stranger) {
		ContentValues cv = toContentValues(stranger);
		return mDb.insert(STRANGER_TABLE_NAME, null, cv);
	}

	public int deleteStranger(int uid) {
		return mDb.delete(STRANGER_TABLE_NAME,
				UID + "=? and " + STRANGER_ID + "=?", new String[] {
						String.valueOf(RcApplication.getContext().getUid()),
						String.valueOf(uid) });
	}

	/**
	 * Deletes only stored ids that are also in ids, and sums the row counts. Example: stored
	 * {5,7,9} and ids {7,9,11} delete 7 and 9, and 11 is ignored. Null or empty on either side
	 * returns 0.
	 */
	public int deleteStrangers(Set<Integer> ids) {
		int result = 0;
		ArrayList<Integer> strangerIds = queryRosterIds();
		if (strangerIds != null && !strangerIds.isEmpty() && ids != null
				&& !ids.isEmpty()) {
			for (Integer sId : strangerIds) {
				if (ids.contains(sId)) {
					result += deleteStranger(sId);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null rather than an empty list when the user has no strangers.
	 */
	public ArrayList<Roster> queryRosters() {
		ArrayList<Roster> result = null;
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ").append(STRANGER_TABLE_NAME)
				.append(" where ").append(UID).append(" =?");
		Cursor c = mDb.rawQuery(sb.toString(),
				new String[] { String.valueOf(RcApplication.getContext()
						.getUid()) });
		if (null != c && c.getCount() > 0) {
			result = new ArrayList<Roster>();
			while (c.moveToNext()) {
				Roster roster = toRoster(c);
				result.add(roster);
			}
			c.close();
		} else {
			if (null != c) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Like queryRosters, this yields null when no rows exist.
	 */
	public ArrayList<Integer> queryRosterIds() {
		ArrayList<Integer> result = null;
		StringBuffer sb = new StringBuffer();
		sb.append("select ").append(STRANGER_ID).append(" from ")
				.append(STRANGER_TABLE_NAME).append(" where ").append(UID)
				.append(" =?");
		Cursor c = mDb.rawQuery(sb.toString(),
				new String[] { String.valueOf(RcApplication.getContext()
						.getUid()) });
		if (null != c && c.getCount() > 0) {
			result = new ArrayList<Integer>();
			while (c.moveToNext()) {
				int uid = c.getInt(c.getColumnIndex(STRANGER_ID));
				result.add(uid);
			}
			c.close();
		} else {
			if (null != c) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * The owner uid comes from the application, not from the roster; the roster's own uid fills
	 * stranger_uid.
	 */
	private ContentValues toContentValues(Roster stranger) {
		ContentValues cv = new ContentValues();

		cv.put(UID, RcApplication.getContext().getUid());
		cv.put(STRANGER_ID, stranger.getUid());
		cv.put(STRANGER_ACCOUNT, stranger.getAccount());
		cv.put(STRANGER_NICK, stranger.getNick());
		cv.put(STRANGER_SIGN, stranger.getSign());
		return cv;
	}

	/**
	 * Reads whatever row the cursor is on, so the caller must position it first; a closed cursor
	 * yields null.
	 */
	private Roster toRoster(Cursor c) {
		Roster result = null;
		if (c.isClosed()) {
			return result;
		} else {
			int uid = c.getInt(c.getColumnIndex(STRANGER_ID));
			String account = c.getString(c.getColumnIndex(STRANGER_ACCOUNT));
			String nick = c.getString(c.getColumnIndex(STRANGER_NICK));
			String sign = c.getString(c.getColumnIndex(STRANGER_SIGN));

			result = new Roster();
			result.setUid(uid);
			result.setAccount(account);
			result.setNick(nick);
			result.setSign(sign);
			// strangers are shown offline and typed as stranger entries
			result.setStatus(-1);
			result.setType(4);
			// The group list holds only the stranger group name.
			List<String> groupsNames = new ArrayList<String>();
			groupsNames.add(GroupMgr.STRANGER_NAME);
			result.setGroupNames(groupsNames);
		}
		return result;
	}
}
