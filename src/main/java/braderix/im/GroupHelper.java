/*
 * Keeps the set of group names found in a JRoster's items for one user jid, with four legacy node
 * names removed. addGroup adds only names not already present. setGroup and the fake-jid methods
 * only log an error and change no state. clear empties the set and resets the jid.
 */
package braderix.im;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import braderix.utils.LogUtil;

public class GroupHelper {

	public final static String OLD_MYFRIEND_NODE = "myfriendnode_braderix_friend";
	public final static String OLD_BLACKLIST_NODE = "Block";
	public final static String OLD_BLACKLIST_NODE2 = "blocknode_braderix_friend#";
	public final static String OLD_STRANGER_NODE = "strangernode_braderix_friend";
	public final static int FAKE_JID = 0x7fffffff;

	private int _jid = 0;
	Set<String> _groupList = new HashSet<String>();

	/**
	 * Replaces any earlier contents. Null names are skipped, but each item's group list itself
	 * must be non-null here.
	 */
	public void groupsInit(int jid, JRoster roster) {
		_jid = jid;
		_groupList.clear();
		Map<Integer, JRosterItem> items = roster.getItems();
		for (Iterator<Map.Entry<Integer, JRosterItem>> it = items.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<Integer, JRosterItem> pair = it.next();
			@SuppressWarnings("unused")
			int iUid = pair.getKey();
			JRosterItem rosterItem = pair.getValue();
			List<String> groupList = rosterItem.getGroups();
			for (int i = 0; i < groupList.size(); i++) {
				String group = groupList.get(i);
				if (group != null) {
					_groupList.add(group);
				}
			}
		}

		// Legacy names are removed after collecting, so they never stay even when items list them.
		_groupList.remove(OLD_MYFRIEND_NODE);
		_groupList.remove(OLD_BLACKLIST_NODE);
		_groupList.remove(OLD_BLACKLIST_NODE2);
		_groupList.remove(OLD_STRANGER_NODE);

	}

	/**
	 * Appends in HashSet order, unsorted, and does not clear ret first.
	 */
	void getGroupList(List<String> ret) {
		for (Iterator<String> it = _groupList.iterator(); it.hasNext();) {
			ret.add(it.next());
		}
	}

	/**
	 * Returns false for a name already held. The follow-up addFakeJidtoGroup only logs.
	 */
	public boolean addGroup(String strGroup) {
		if (isInGroupList(strGroup)) {
			return false;
		}
		_groupList.add(strGroup);
		addFakeJidtoGroup(strGroup);
		return true;
	}

	public void setGroup(int toJid, String to) {
		LogUtil.e("GroupHelper", "------Exception----setGroup-------");
	}

	void clear() {
		_groupList.clear();
		_jid = 0;
	}

	boolean isInGroupList(String group) {
		return _groupList.contains(group);
	}

	void addFakeJidtoGroup(String to) {
		LogUtil.e("GroupHelper", "------Exception----addFakeJidtoGroup-------");
	}

	void SetFakeJidGroup(String strGroupRemove, String strGroupAdd) {
		LogUtil.e("GroupHelper", "------Exception----SetFakeJidGroup-------");
	}

}
