/*
 * Holds the ordered RosterGroup list for the logged-in user. initGroups rebuilds it from a
 * JRoster, sorts the custom groups by name and keeps the fixed groups at the ends. getGroupId maps
 * a name back to its id. The names of the three fixed groups, and the singleton itself, are set in
 * the static initializer.
 */
package braderix.im;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import braderix.pack.model.RosterGroup;

public class GroupMgr {
	public static String MYFRIENDS_NAME;
	public static String STRANGER_NAME ;
	public static String BLACKLIST_NAME;

	public final static int MYFRIENDS_ID = 1;
	public final static int STRANGER_ID = 1000;
	public final static int BLACKLIST_ID = 1001;
	public static final int FAKE_JID = 0x7fffffff;
	/**
	 * Names in this list are never turned into groups by initGroups.
	 */
	public static  ArrayList<String> sUselessGroups = new ArrayList<String>();
	private static GroupMgr sInstance = null;
	private int myUid;
	public int getMyUid() {
		return myUid;
	}

	public void setMyUid(int myUid) {
		this.myUid = myUid;
	}

	private ArrayList<RosterGroup> groups = new ArrayList<RosterGroup>();

	private GroupMgr() {
	}

	static {
		sUselessGroups.add("myfriendnode_braderix_friend");
		sUselessGroups.add("Block");
		sUselessGroups.add("blocknode_braderix_friend");
		sUselessGroups.add("strangernode_braderix_friend");
		MYFRIENDS_NAME = "\ufffd\u04b5\u013a\ufffd\ufffd\ufffd";
		STRANGER_NAME = "\u0130\ufffd\ufffd\ufffd\ufffd";
		BLACKLIST_NAME = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
		sInstance = new GroupMgr();
	}

	public static GroupMgr getInstance() {
		return sInstance;
	}

	/**
	 * Returns the live list, not a copy; callers such as initGroups change it outside this lock.
	 */
	public synchronized ArrayList<RosterGroup> getGroups() {
		return groups;
	}

	public synchronized void setGroups(ArrayList<RosterGroup> allGroups) {
		this.groups = allGroups;
	}

	/**
	 * Linear scan by name. A null or unknown name falls back to 1, the friends group id.
	 */
	public int getGroupId(String groupName) {
		if (null != GroupMgr.getInstance().getGroups() && null != groupName) {
			Iterator<RosterGroup> iterator = GroupMgr.getInstance().getGroups()
					.iterator();
			RosterGroup entity = null;
			while (iterator.hasNext()) {
				entity = iterator.next();
				if (groupName.equals(entity.getName())) {
					return entity.getId();
				}
			}
			return 1;
		} else {
			return 1;
		}
	}

	/**
	 * An existing list is cleared in place, so references taken earlier from getGroups see the new
	 * contents.
	 */
	public void initGroups(int jid, JRoster roster) {
		myUid = jid;
		if (null != GroupMgr.getInstance().getGroups()) {
			GroupMgr.getInstance().getGroups().clear();
		} else {
			GroupMgr.getInstance().setGroups(new ArrayList<RosterGroup>());
		}
		Map<Integer, JRosterItem> items = roster.getItems();
		Iterator<Map.Entry<Integer, JRosterItem>> it = items.entrySet()
				.iterator();
		// custom groups are numbered from 100 upwards
		int index = 100;
		while (it.hasNext()) {
			Map.Entry<Integer, JRosterItem> pair = it.next();
			JRosterItem rosterItem = pair.getValue();
			List<String> groupList = rosterItem.getGroups();
			if (groupList == null) {
				continue;
			}

			for (int i = 0; i < groupList.size(); i++) {
				String group = groupList.get(i);

				if (group != null) {
					if (MYFRIENDS_NAME.equals(group)) {
						continue;
					}
					// The duplicate check depends on RosterGroup.equals matching this probe, whose
					// id is 0.
					if (!GroupMgr.getInstance().getGroups()
							.contains(new RosterGroup(0, group))) {
						// index grows only when a group is added, so ids run consecutively. If "b"
						// is found before "a", b gets 100 and a gets 101.
						if (!sUselessGroups.contains(group)) {
							GroupMgr.getInstance().getGroups()
									.add(new RosterGroup(index++, group));
						}
					}
				}
			}
		}
		// Sorts by name without renumbering, so after sorting a(101) comes before b(100). Null
		// names compare as equal.
		Collections.sort(GroupMgr.getInstance().getGroups(),
				new Comparator<RosterGroup>() {
					public int compare(RosterGroup lhs, RosterGroup rhs) {
						if (lhs == null || rhs == null) {
							return 0;
						} else if (lhs.getName() == null
								|| rhs.getName() == null) {
							return 0;
						}
						return lhs.getName().compareTo(rhs.getName());
					}
				});
		// The fixed groups are added after sorting, so friends stays first and stranger and
		// blacklist stay last.
		GroupMgr.getInstance().getGroups()
				.add(0, new RosterGroup(MYFRIENDS_ID, MYFRIENDS_NAME));
		GroupMgr.getInstance().getGroups()
				.add(new RosterGroup(STRANGER_ID, STRANGER_NAME));
		GroupMgr.getInstance().getGroups()
				.add(new RosterGroup(BLACKLIST_ID, BLACKLIST_NAME));
	}

	public void clear() {
		myUid = 0;
		if (null != GroupMgr.getInstance().getGroups()) {
			GroupMgr.getInstance().getGroups().clear();
		}
	}
}
