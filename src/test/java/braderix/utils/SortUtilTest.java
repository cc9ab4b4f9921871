/*
 * Checks SortUtil's two sorts under Robolectric with a plain Application: friends by online state
 * and name, and channel groups with their children by order value.
 */
package braderix.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import braderix.pack.model.Roster;
import braderix.pack.model.Vg;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SortUtilTest {

    private static Roster frd(String nick, int status) {
        Roster r = new Roster();
        r.setNick(nick);
        r.setStatus(status);
        return r;
    }

    private static Vg vg(int id, int order) {
        Vg v = new Vg();
        v.setId(id);
        v.setOrder(order);
        return v;
    }

    @Test
    public void friendsOnlineFirstThenByNameAndChannelsByOrder() {
        Vector<Roster> frds = new Vector<Roster>();
        // Statuses are mixed so the expected order shows both rules: bob (0) and dave (3) come
        // ahead of the -1 entries, and those come by name, alice before carol, though carol was
        // added first.
        frds.add(frd("carol", -1));
        frds.add(frd("bob", 0));
        frds.add(frd("alice", -1));
        frds.add(frd("dave", 3));
        SortUtil.sortFrds(frds);
        assertEquals("bob", frds.get(0).getNick());
        assertEquals("dave", frds.get(1).getNick());
        assertEquals("alice", frds.get(2).getNick());
        assertEquals("carol", frds.get(3).getNick());
        // A null list must be accepted without an exception.
        SortUtil.sortFrds(null);

        ArrayList<Vg> channels = new ArrayList<Vg>();
        Vg hall = vg(1, 2);
        hall.getChildren().add(vg(11, 9));
        hall.getChildren().add(vg(12, 1));
        channels.add(hall);
        channels.add(vg(2, 0));
        // Channel 2 (order 0) must precede hall (order 2), and hall's own children must come out
        // sorted too: 12 (order 1) before 11 (order 9).
        SortUtil.sortVg(channels);
        assertEquals(2, channels.get(0).getId());
        assertEquals(1, channels.get(1).getId());
        assertEquals(12, hall.getChildren().get(0).getId());
        assertEquals(11, hall.getChildren().get(1).getId());
    }
}
