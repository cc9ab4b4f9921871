package braderix.pack.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ModelRulesTest {

    /** GroupMgr.initGroups skips a name already listed by testing contains(new RosterGroup(0, name)). */
    @Test
    public void rosterGroupsAreFoundByNameWhateverTheirId() {
        ArrayList<RosterGroup> groups = new ArrayList<RosterGroup>();
        groups.add(new RosterGroup(100, "work"));

        assertTrue(groups.contains(new RosterGroup(0, "work")));
        assertFalse(groups.contains(new RosterGroup(100, "family")));
        assertEquals(new RosterGroup(0, "work").hashCode(), groups.get(0).hashCode());
    }

    /** The login screen lists and matches accounts by the short form of the stored long account. */
    @Test
    public void accountLiteIsTheAccountWithoutItsSuffix() {
        RcAccount account = new RcAccount();
        account.setAccount("alice@braderix.com.tw");
        assertEquals("alice", account.getAccountLite());

        account.setAccount("bob");
        assertEquals("bob", account.getAccountLite());

        account.setAccount(null);
        assertNull(account.getAccountLite());
    }
}
