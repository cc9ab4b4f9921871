/*
 * Drives contact management through the screens while the server acts as the other accounts.
 * Results are checked in three places: the local friends list through typeOf, the local
 * notification table read with raw SQL, and the server's record of friendships and blocks parsed
 * from its "who" output. Notification rows are compared as "type/need_dealwith/have_dealwith/read"
 * strings, newest first. Each expected list therefore shows both the order rows were added and how
 * earlier rows change once handled. Actions reach the server and come back asynchronously, so the
 * tests wait with until(...) for the local state before asserting.
 */
package braderix.pack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import braderix.db.IMMessageDbHelper;
import braderix.db.RcDbHelperManager;
import braderix.pack.R;
import braderix.pack.model.Roster;
import standin.Device;

/**
 * Contact jobs through the real screens: search my friends, find an account and ask it, friend
 * requests both ways with their notifications, the chat's "more" menu, a friend's profile and remark.
 */
public class ContactJobsTest extends JobSteps {

    /**
     * Uids of the fixture accounts, as the friends list and message store key them.
     */
    private static final int BOB = 10002;
    private static final int CAROL = 10003;
    private static final int DAVE = 10004;

    /** The type of that account in the friends list (0 friend, 1 blacklisted, 2 asked, 3 blocked), -1 if not there. */
    private static int typeOf(int uid) {
        // findFrd gives null for an account not in the list, which maps to -1.
        Roster r = im().findFrd(uid);
        return r == null ? -1 : r.getType();
    }

    /** From the server's "who": the account's friends (with remarks) and whom it blocks. */
    private static List<String> friendsOf(String account) {
        // The keys include their leading ", " and "; ", so they match only those sections of a
        // "who" line.
        return part(account, ", friends ");
    }

    private static List<String> blocksOf(String account) {
        return part(account, "; blocks ");
    }

    private static List<String> part(String account, String key) {
        for (String line : server("who").split("\n")) {
            // After trimming, a line must begin with the account name followed by " uid", so "bob"
            // does not match a line for "bobby".
            if (line.trim().startsWith(account + " uid") && line.contains(key)) {
                // Takes the text after the key up to the next ";": for "... , friends bob,carol;
                // blocks erin", friendsOf gives [bob, carol] and blocksOf gives [erin]. Items are
                // split on "," and not trimmed.
                String rest = line.substring(line.indexOf(key) + key.length()).split(";")[0];
                return Arrays.asList(rest.split(","));
            }
        }
        // An account that is missing, or has no such section, gives an empty list.
        return Collections.emptyList();
    }

    /** The user's notification rows, newest first: type, need_dealwith, have_dealwith, read. */
    private static List<String> notifications() {
        // Filters on the current uid, so rows of other accounts on this device are left out;
        // descending _id puts the newest first.
        Cursor c = RcDbHelperManager.getInstance(RcApplication.getContext()).getSQLiteDatabase().rawQuery(
                "select notification_type, need_dealwith, have_dealwith, read from notification where uid=? order by _id desc",
                new String[] {String.valueOf(RcApplication.getContext().getUid())});
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // Each row becomes one string such as "4/2/2/1", with the columns in select order.
            rows.add(c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2) + "/" + c.getInt(3));
        }
        c.close();
        return rows;
    }

    /** The notifications tab's unread count, or null when none is shown. */
    private static String badge(Device d) {
        // The tab keeps its number view in a private field; a number view that is not VISIBLE
        // counts as no badge.
        TextView num = ReflectionHelpers.getField(d.front().findViewById(R.id.main_tags_notify), "mNumTextView");
        return num.getVisibility() == View.VISIBLE ? num.getText().toString() : null;
    }

    @Test
    public void searchMyFriendsFiltersAsTypedAndOpensTheChat() throws Exception {
        Device d = onFriendsTab("alice");
        d.run("click search_keyword", "type search_frd_keyword BBY");
        // by remark (Bob's is "Bobby"), in any case
        assertEquals(Arrays.asList("Bobby"), texts(d, R.id.friends_item_name));
        d.run("type search_frd_keyword car");
        assertEquals(Arrays.asList("Carol"), texts(d, R.id.friends_item_name));
        // erin is on the blacklist: never a result
        d.run("type search_frd_keyword erin");
        assertEquals(Collections.emptyList(), texts(d, R.id.friends_item_name));
        // Typing "bo" leaves the friend as row 0, and tapping it opens the chat titled with the
        // remark.
        d.run("type search_frd_keyword bo", "row search_frd_list 0", "wait 500");
        assertTrue(d.front() instanceof ChattingActivity3);
        assertEquals("Bobby", ((TextView) d.front().findViewById(R.id.rc_title_bar_title)).getText().toString());
    }

    @Test
    public void findAnAccountRefusesUnknownSelfAndFriendsAndAsksAStranger() throws Exception {
        final Device d = onFriendsTab("alice");
        d.run("click search_add");
        until(d, () -> d.front() instanceof SearchAccountActivity);
        // Clears earlier toasts, so the wait below ends on this search's toast and not a stale
        // one.
        ShadowToast.reset();
        d.run("type search_account_keyword zed", "click search_account_search");
        until(d, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(str(R.string.im_fr_account_notexists), ShadowToast.getTextOfLatestToast());
        // Searching for oneself answers with a dialog, not a toast; "back" closes it before the
        // next search.
        d.run("type search_account_keyword alice", "click search_account_search");
        TextView said = ShadowDialog.getLatestDialog().findViewById(R.id.rc_dialog_edittext_text);
        assertEquals(str(R.string.im_fr_cannot_add_self), said.getText().toString());
        d.run("back", "type search_account_keyword bob", "click search_account_search");
        // A friend found gives a toast naming the account, and the screen stays on search.
        assertEquals(String.format(str(R.string.im_fr_exists), "bob"), ShadowToast.getTextOfLatestToast());
        assertTrue(d.front() instanceof SearchAccountActivity);

        d.run("type search_account_keyword dave", "click search_account_search");
        until(d, () -> d.front() instanceof InvitingAccountActivity);
        assertEquals("Dave", ((TextView) d.front().findViewById(R.id.inviting_account_main_nick)).getText().toString());
        // Sending the invitation stores one notification row. The account then appears with type
        // 2, and the list shows the inviting signature.
        d.run("type inviting_account_main_invitemessage Hi Dave", "click rc_title_bar_right", "back");
        assertEquals(Arrays.asList("4/2/2/1"), notifications());
        until(d, () -> typeOf(DAVE) == 2);
        d.run("row friends_list 0");
        until(d, () -> texts(d, R.id.friends_item_signature).contains(str(R.string.im_inviting)));
        assertTrue(server("as dave inbox").contains("alice asks to be your friend: Hi Dave"));
    }

    @Test
    public void requestsFromOthersAreDeclinedOrAccepted() throws Exception {
        final Device d = onFriendsTab("alice");
        // The first request, from the blacklisted account, is dropped, so exactly one row and a
        // badge of 1 are expected.
        server("as erin add alice Hi");     // erin is on alice's blacklist: dropped
        server("as dave add alice Hello");
        until(d, () -> !notifications().isEmpty() && badge(d) != null);
        assertEquals(Arrays.asList("3/1/2/2"), notifications());
        assertEquals("1", badge(d));

        // Declining adds a new newest row and changes the request row from 3/1/2/2 to 3/1/1/1. The
        // badge goes, and the account stays out of the list.
        d.run("click main_tags_notify", "click notification_item_simple", "click notification_item_decline");
        final List<String> declined = Arrays.asList("8/2/2/1", "3/1/1/1");
        until(d, () -> notifications().equals(declined) && badge(d) == null);
        assertEquals(-1, typeOf(DAVE));
        assertTrue(server("as dave inbox").contains("alice declined your friend request"));

        // A second request adds a third row; accepting prepends a fourth, and the server then
        // holds the friendship on both sides.
        server("as dave add alice Again");
        until(d, () -> notifications().size() == 3 && texts(d, R.id.notification_item_typename).size() == 3);
        d.run("click notification_item_simple", "click notification_item_accept");
        final List<String> accepted = Arrays.asList("6/2/2/1", "3/1/1/1", "8/2/2/1", "3/1/1/1");
        until(d, () -> notifications().equals(accepted) && typeOf(DAVE) == 0);
        assertTrue(friendsOf("alice").contains("dave"));
        assertTrue(friendsOf("dave").contains("alice"));
    }

    private static void askDave(final Device d) throws Exception {
        // Searches for the account, waits for its invitation screen, sends without a message, then
        // steps back.
        d.run("click search_add", "type search_account_keyword dave", "click search_account_search");
        until(d, () -> d.front() instanceof InvitingAccountActivity);
        d.run("click rc_title_bar_right", "back");
    }

    @Test
    public void myRequestDeclinedThenAcceptedByTheOtherSideThenCleared() throws Exception {
        final Device d = onFriendsTab("alice");
        askDave(d);
        until(d, () -> typeOf(DAVE) == 2);
        // The other side declines: the pending entry leaves the list (typeOf -1), and a reply row
        // is added above the request row.
        server("as dave decline alice");
        until(d, () -> notifications().size() == 2 && typeOf(DAVE) == -1);
        assertEquals(Arrays.asList("9/2/2/2", "4/2/2/1"), notifications());

        askDave(d);
        until(d, () -> typeOf(DAVE) == 2);
        // After a second request, acceptance makes the account a friend (type 0), adds its reply
        // row and raises the badge.
        server("as dave accept alice");
        until(d, () -> notifications().size() == 4 && typeOf(DAVE) == 0
                && badge(d) != null);
        assertEquals(Arrays.asList("7/2/2/2", "4/2/2/1", "9/2/2/2", "4/2/2/1"), notifications());

        // the answers are still unread when the list is cleared
        d.run("click main_tags_notify");
        assertNotNull(badge(d));
        // Clearing from the title bar, confirmed in the dialog, deletes every row of this user and
        // removes the badge.
        d.run("click rc_title_bar_right", "click rc_dialog_bottom_ok");
        assertEquals(Collections.emptyList(), notifications());
        assertNull(badge(d));
    }

    @Test
    public void chatMoreMenuChangesReachTheServerAndTheFriendsList() throws Exception {
        final Device d = onFriendsTab("alice");
        // Steps that reopen the chat with the friend at row 0.0 and open its more menu; reused
        // after each change.
        String[] chatCarol = {"row friends_list 0.0", "wait 500", "click rc_title_bar_right"};
        d.run("row friends_list 0", "row friends_list 0.0", "wait 500", "type chatting_bottombar_input hello",
                "click chatting_bottombar_send", "wait 300");
        // One stored message exists, so removing the history can be seen taking the count to 0.
        assertEquals(1, IMMessageDbHelper.getInstance(RcApplication.getContext()).getTotalCount(CAROL));
        d.run("click rc_title_bar_right", "click chatting_more_popup_remove_chathistory", "click rc_dialog_bottom_ok");
        assertEquals(0, IMMessageDbHelper.getInstance(RcApplication.getContext()).getTotalCount(CAROL));
        d.run("click rc_title_bar_right", "click chatting_more_popup_profile");
        assertTrue(d.front() instanceof ProfileActivity);

        // Blocking keeps the friend in the list with the blocking signature and adds it to the
        // server's blocks.
        d.run("back", "click rc_title_bar_right", "click chatting_more_popup_block", "click rc_dialog_bottom_ok");
        until(d, () -> texts(d, R.id.friends_item_signature).contains(str(R.string.im_blocking)));
        assertTrue(blocksOf("alice").contains("carol"));

        d.run(chatCarol);
        d.run("click chatting_more_popup_unblock", "click rc_dialog_bottom_ok");
        until(d, () -> typeOf(CAROL) == 0);
        // Unblocking restores type 0 and leaves the blacklisted account as the only block.
        assertEquals(Arrays.asList("erin"), blocksOf("alice"));

        d.run(chatCarol);
        // Moving to the blacklist sets type 1 locally and keeps the display name. On the server
        // the friendship is dropped and the account is blocked.
        d.run("click chatting_more_popup_movetoblacklist", "click rc_dialog_bottom_ok");
        until(d, () -> typeOf(CAROL) == 1);
        assertEquals("Carol", im().findFrd(CAROL).getDisplayName());
        assertFalse(friendsOf("alice").contains("carol"));
        assertTrue(blocksOf("alice").contains("carol"));

        // Removing the friend in group 1 drops it locally and from the other side's friend list.
        d.run("row friends_list 1", "row friends_list 1.0", "wait 500", "click rc_title_bar_right",
                "click chatting_more_popup_remove", "click rc_dialog_bottom_ok");
        until(d, () -> typeOf(BOB) == -1);
        assertFalse(friendsOf("bob").contains("alice"));

        // a stranger writes: added from the chat's menu
        server("as dave msg alice hi, I am Dave");
        // A message from a stranger puts it into the list with type 4, in group 2, from whose chat
        // menu it is then asked.
        until(d, () -> typeOf(DAVE) == 4);
        d.run("wait 500", "row friends_list 2", "row friends_list 2.0", "wait 500", "click rc_title_bar_right",
                "click chatting_more_popup_addfriend");
        until(d, () -> d.front() instanceof InvitingAccountActivity);
        d.run("click rc_title_bar_right");
        until(d, () -> typeOf(DAVE) == 2);
        assertTrue(server("as dave inbox").contains("alice asks to be your friend"));
    }

    @Test
    public void remarkOnAFriendsProfileShowsInTheFriendsListAndRecentChats() throws Exception {
        final Device d = onFriendsTab("alice");
        // Sends one message so the friend appears in recent chats, then long-presses the friend
        // and takes the dialog's entry 1 to the profile.
        d.run("row friends_list 0", "row friends_list 0.0", "wait 500", "type chatting_bottombar_input hi",
                "click chatting_bottombar_send", "wait 300", "back", "longrow friends_list 0.0",
                "click rc_dialog_list_text 1");
        final Activity profile = d.front();
        // The introduction is filled in after the screen opens, so its text is waited for before
        // the profile is read.
        until(d, () -> ((TextView) profile.findViewById(R.id.profile_main_introduce_text)).length() > 0);
        assertEquals("Back at six", ((TextView) profile.findViewById(R.id.profile_main_sign_text)).getText().toString());
        assertEquals("Studies at night.", ((TextView) profile.findViewById(R.id.profile_main_introduce_text)).getText().toString());

        // The new remark shows on the profile, then in the friends list, then in the server's
        // record as "carol (Caz)", and as the recent chat's name.
        d.run("click profile_main_remark_edit", "type text_editor_main_content Caz", "click rc_title_bar_right");
        assertEquals("Caz", ((TextView) profile.findViewById(R.id.profile_main_remark_text)).getText().toString());
        d.run("back");
        assertTrue(texts(d, R.id.friends_item_name).contains("Caz"));
        until(d, () -> friendsOf("alice").contains("carol (Caz)"));
        d.run("click friends_main_tags_recent", "wait 300");
        assertEquals(Arrays.asList("Caz"), texts(d, R.id.recent_item_name));
    }
}
