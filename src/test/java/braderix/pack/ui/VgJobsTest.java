/*
 * Drives the voice-group jobs through the app's screens on a Device set up by JobSteps. Each test
 * logs an account in and acts by command strings given to Device.run, such as "type", "click",
 * "row", "longclick", "back" and "wait". It then polls with until until the front activity,
 * ProtoInterface's channel and session state, or ShadowToast and ShadowDialog show the result.
 * Other accounts are driven through Server.get().command, so the device sees their joins, moves
 * and chat. Helpers read the group list of whichever activity is in front and wait for a channel
 * switch to settle.
 */
package braderix.pack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import JNI.pack.ProtoInterface;
import braderix.pack.R;
import braderix.pack.model.RecentVg;
import braderix.pack.model.Vg;
import braderix.proto.IVgEvent;
import braderix.views.RcEditDialog;
import standin.Device;
import standin.Server;

/** The voice-group jobs, through the real screens on the device stand-in. */
public class VgJobsTest extends JobSteps {

    /** Logged in, in the voice group 8801. */
    private static Device joined(String account) throws Exception {
        // Short id 8801 reaches the same group as full id 2000101, as joinById shows.
        Device d = loggedIn(account);
        join(d, "8801");
        return d;
    }

    private static ProtoInterface pi() {
        return ProtoInterface.getInstance();
    }

    private static Vg listItem(Device d, int position) {
        // Reads from the front activity, so its group list must be showing. Rows of the recent
        // list are RecentVg and can be cast further.
        return (Vg) ((ListView) d.front().findViewById(R.id.vgs_list)).getAdapter().getItem(position);
    }

    private static int listCount(Device d) {
        return ((ListView) d.front().findViewById(R.id.vgs_list)).getAdapter().getCount();
    }

    /** Once in that channel, with its "accessing" dialog closed. */
    private static void inChannel(Device d, int channel) throws Exception {
        // Waits for both the channel id and the latest dialog to close. getLatestDialog must not
        // be null here, so this is called only after a switch has shown a dialog.
        until(d, () -> pi().getCurChannelID_jni() == channel && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** joinSession_jni's codes (1 bad id, 2 a join running, 3 already in, 4 joining) and the failure reasons. */
    @Test
    public void joinCodesAndFailureReasons() throws Exception {
        Device d = loggedIn("alice");
        // "2147483648" is one more than Integer.MAX_VALUE, so it cannot be an int id, and the call
        // returns code 1 even with a null listener.
        assertEquals(1, pi().joinSession_jni(null, "2147483648", null));
        // The vgs page is the activity kept under TAG_VGS in the main group's
        // LocalActivityManager; it takes the join's events as an IVgEvent.
        IVgEvent vgs = (IVgEvent) ((ActivityGroup) d.front()).getLocalActivityManager()
                .getActivity(MainActivityGroup.TAG_VGS);
        // The first call starts joining 8801 (code 4). The second, for 2000101, comes while that
        // join still runs, so it gets 2.
        assertEquals(4, pi().joinSession_jni(vgs, "8801", null));
        assertEquals(2, pi().joinSession_jni(vgs, "2000101", null));
        until(d, () -> d.front() instanceof SingleVgActivityGroup && pi().getCurChannelID_jni() > 0);
        // Once the join has finished, both ids return 3 because they name the group already
        // joined.
        assertEquals(3, pi().joinSession_jni(vgs, "8801", null));
        assertEquals(3, pi().joinSession_jni(vgs, "2000101", null));
    }

    /** Job 1: refusals, then a join by full id; the short id is the same group. */
    @Test
    public void joinById() throws Exception {
        Device d = loggedIn("alice");
        // Counting toasts first shows that exactly one new toast follows. It appears at once,
        // without until, because a 10-digit id is refused before any request is sent.
        int toasts = ShadowToast.shownToastCount();
        d.run("type vgs_main_channel_id 9999999999", "click vgs_main_join_channel");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(str(R.string.input_right_vg_id), ShadowToast.getTextOfLatestToast());
        // 999999 passes that check, but the refusal comes from the server later, hence the wait.
        d.run("type vgs_main_channel_id 999999", "click vgs_main_join_channel");
        until(d, () -> str(R.string.vg_exception_notExists).equals(ShadowToast.getTextOfLatestToast()));
        // 2000202 takes members only, so the join ends in the dialog that offers to apply.
        d.run("type vgs_main_channel_id 2000202", "click vgs_main_join_channel");
        until(d, () -> dialogText().equals(str(R.string.vg_cfm_applyfor_member)));

        d.run("click rc_dialog_bottom_cancel");
        join(d, "2000101");
        ActivityGroup group = (ActivityGroup) d.front();
        assertTrue(group instanceof SingleVgActivityGroup);
        assertTrue(group.getLocalActivityManager().getActivity(SingleVgActivityGroup.TAG_LIST) instanceof SingleVgListActivity);
        assertTrue(group.getLocalActivityManager().getActivity(SingleVgActivityGroup.TAG_CHATTING) instanceof SingleVgChattingActivity);
        assertTrue(group.getLocalActivityManager().getActivity(SingleVgActivityGroup.TAG_MEMBERS) instanceof SingleVgMembersActivity);
        // The current session is the full id even though the group was joined without the short
        // one.
        assertEquals(2000101, RcApplication.getContext().getCurrentSessionId());

        d.run("click rc_title_bar_left", "wait 500", "type vgs_main_channel_id 8801", "click vgs_main_join_channel");
        // Joining the group already joined reopens its screen with the "back" extra set true.
        until(d, () -> d.front() instanceof SingleVgActivityGroup && d.front().getIntent().getBooleanExtra("back", false));
    }

    /** Job 2: mine, collected, recent and hot lists; a row joins its group, which becomes recent. */
    @Test
    public void groupLists() throws Exception {
        Device d = loggedIn("alice");
        d.run("click vgs_main_i_create_layout");
        until(d, () -> listCount(d) > 0);
        assertEquals(1, listCount(d));
        assertEquals("Music Lounge", listItem(d, 0).getName());
        // back returns to the main screen before the next list is opened.
        d.run("back", "click vgs_main_i_collect_layout");
        until(d, () -> listCount(d) > 0);
        assertEquals(1, listCount(d));
        assertEquals("Full House", listItem(d, 0).getName());
        d.run("back", "click vgs_main_hot_layout");
        until(d, () -> listCount(d) > 0);
        assertEquals(5, listCount(d));
        // The first hot row is 8801, with 2 members online.
        assertEquals(8801, listItem(d, 0).getAliaseId());
        assertEquals(2, listItem(d, 0).getOnlineCount());

        // Taken before the row tap, so the recent entry written by that join must carry this time
        // or later.
        long before = System.currentTimeMillis();
        d.run("row vgs_list 0");
        until(d, () -> d.front() instanceof SingleVgActivityGroup && pi().getCurChannelID_jni() > 0);
        assertEquals(2000101, pi().getCurSessionID_jni());
        d.run("click rc_title_bar_left", "wait 500", "click vgs_main_i_recent_layout");
        until(d, () -> listCount(d) > 0);
        // The recent list's first row is the group just joined, known by both its full id and its
        // short id.
        assertEquals(2000101, listItem(d, 0).getId());
        assertEquals(8801, listItem(d, 0).getAliaseId());
        assertTrue(((RecentVg) listItem(d, 0)).getTimestamp() >= before);
    }

    @Test
    public void hotListThatCannotBeFetchedSaysSoAndClosesItsProgressDialog() throws Exception {
        Device d = loggedIn("alice");
        int toasts = ShadowToast.shownToastCount();
        // The proxy port is saved here and restored in finally, so later tests reach the server
        // again even if the wait fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // nothing answers there
        try {
            d.run("click vgs_main_hot_layout");
            until(d, () -> ShadowToast.shownToastCount() > toasts);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(str(R.string.error), ShadowToast.getTextOfLatestToast());
        // The progress dialog opened for the fetch is closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 3 (a member, not a manager): the channel tree, switching, a read-only and a password channel. */
    @Test
    public void channels() throws Exception {
        Device d = joined("carol");
        d.run("click single_vg_main_tag_list");
        // texts joins the page's visible texts with "|", so the hall and Karaoke rows appear in
        // order, each followed by its bracketed value.
        until(d, () -> texts(pageView(d, SingleVgActivityGroup.TAG_LIST)).contains(str(R.string.vg_hall) + "|[2]|Karaoke|[0]|"));
        ArrayList<Vg> tree = RcApplication.getContext().getVgChannels();
        // The flat channel list holds top-level channels only; channel 2's single child sits under
        // getChildren.
        int[] ids = {1, 2, 4, 5, 6};
        assertEquals(ids.length, tree.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], tree.get(i).getId());
        }
        assertEquals(str(R.string.vg_hall), tree.get(0).getName());
        assertEquals(1, tree.get(1).getChildren().size());
        assertEquals("Duets", tree.get(1).getChildren().get(0).getName());

        // Group item 1 is the second top-level channel, id 2.
        d.run("click single_vg_list_group_item_name 1");
        inChannel(d, 2);
        d.run("click single_vg_main_tag_list", "wait 1000", "click single_vg_list_group_item_name 3", "wait 500");
        // Item 3 is a read-only channel: the tap gives only the display-only toast.
        assertEquals(str(R.string.vg_displayonly_prompt), ShadowToast.getTextOfLatestToast());

        // Item 2 is channel 4, which has a password. The wrong "999" brings back the password
        // toast and an open RcEditDialog, and the device stays in channel 2.
        d.run("click single_vg_list_group_item_name 2", "wait 800", "type rc_dialog_edittext_text 999",
                "click rc_dialog_bottom_ok");
        until(d, () -> str(R.string.vg_input_channel_password).equals(ShadowToast.getTextOfLatestToast())
                && ShadowDialog.getLatestDialog() instanceof RcEditDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, pi().getCurChannelID_jni());
        d.run("type rc_dialog_edittext_text 1234", "click rc_dialog_bottom_ok");
        inChannel(d, 4);
        // The accepted password is stored under the session id and channel id joined by a comma.
        assertEquals("1234", RcApplication.getContext().getPwdPassedVgs().get("2000101,4"));

        // Dialogs shown from here on are checked. Leaving channel 4 and coming back must not ask
        // for the password again, so none of them may be an RcEditDialog.
        int asked = ShadowDialog.getShownDialogs().size();
        d.run("click single_vg_main_tag_list", "wait 1000", "click single_vg_list_group_item_name 0");
        inChannel(d, 1);
        d.run("click single_vg_main_tag_list", "wait 1000", "click single_vg_list_group_item_name 2");
        inChannel(d, 4);
        for (Dialog dlg : ShadowDialog.getShownDialogs().subList(asked, ShadowDialog.getShownDialogs().size())) {
            assertFalse(dlg instanceof RcEditDialog);
        }
    }

    /** Job 4: a manager renames a channel through the text editor. */
    @Test
    public void renameChannel() throws Exception {
        Device d = joined("alice");
        // The manager's long click on channel 2 opens a list dialog; its item opens the text
        // editor for the new name.
        d.run("click single_vg_main_tag_list", "wait 1000", "longclick single_vg_list_group_item_name 1", "wait 300",
                "click rc_dialog_list_text", "wait 800");
        assertTrue(d.front() instanceof TextEditorActivity);
        d.run("type text_editor_main_content Sing-along", "click rc_title_bar_right");
        until(d, () -> texts(pageView(d, SingleVgActivityGroup.TAG_LIST)).contains("Sing-along|"));
        // The new name reaches both the server's channel info and entry 1 of the local channel
        // tree.
        assertTrue(pi().getChannelInfo_jni(2).contains("Sing-along"));
        assertEquals("Sing-along", RcApplication.getContext().getVgChannels().get(1).getName());
    }

    /** Job 5: text chat both ways; the same text again within 10 s is refused. */
    @Test
    public void textChat() throws Exception {
        Device d = joined("alice");
        // Each "heard" call reports what the account heard since the last one, so this call
        // empties bob's record before the test.
        Server.get().command("as bob heard");
        d.run("type chatting_bottombar_input Hello everyone", "click chatting_bottombar_send");
        until(d, () -> Server.get().command("as bob heard").contains("alice: Hello everyone"));
        Server.get().command("as bob say Welcome Alice!");
        until(d, () -> {
            String shown = texts(pageView(d, SingleVgActivityGroup.TAG_CHATTING).findViewById(R.id.single_vg_chatting_main_messages_list));
            // Alice's own text, bob's card nick and his text must all be in the chat list.
            return shown.contains("Hello everyone|") && shown.contains("DJ Bob|") && shown.contains("Welcome Alice!|");
        });

        // The same text within 10 s is refused locally; bob's record since the last poll does not
        // contain it.
        d.run("type chatting_bottombar_input Hello everyone", "click chatting_bottombar_send", "wait 500");
        assertEquals(str(R.string.vg_donot_same_text), ShadowToast.getTextOfLatestToast());
        assertFalse(Server.get().command("as bob heard").contains("Hello everyone"));
    }

    /** Job 6: the channel's members by card nick, as they come and go; a row opens a one-to-one chat. */
    @Test
    public void members() throws Exception {
        Device d = joined("alice");
        // Members page opened first; then carol moves into channel 1 and bob leaves and rejoins.
        // The list shows card nicks in order: Alice, DJ Bob, Carol (school).
        d.run("click single_vg_main_tag_members", "wait 1500");
        Server.get().command("as carol move 1");
        Server.get().command("as bob leave");
        Server.get().command("as bob join 8801");
        until(d, () -> texts(pageView(d, SingleVgActivityGroup.TAG_MEMBERS)).equals("Alice|DJ Bob|Carol (school)|"));
        // One who moves out of the channel leaves its list.
        Server.get().command("as bob move 2");
        until(d, () -> texts(pageView(d, SingleVgActivityGroup.TAG_MEMBERS)).equals("Alice|Carol (school)|"));
        // After bob has gone, row 1 is carol, so the one-to-one chat opens for uid 10003.
        d.run("row single_vg_members_main_list 1");
        until(d, () -> d.front() instanceof ChattingActivity3);
        assertEquals(10003, RcApplication.getContext().getVisiableChattingId());
    }

    /** Job 7: back to the main screen, return by the hint bar, leave by the more menu or the hint's close. */
    @Test
    public void leaveAndReturn() throws Exception {
        Device d = joined("alice");
        d.run("click rc_title_bar_left", "wait 1000");
        View main = pageView(d, MainActivityGroup.TAG_VGS);
        // Back on the main screen, the hint bar shows the group's name and the channel it is in.
        assertEquals(View.VISIBLE, main.findViewById(R.id.vgs_main_hint).getVisibility());
        assertEquals("Music Lounge|" + str(R.string.vg_hall) + "|", texts(main.findViewById(R.id.vgs_main_hint)));
        d.run("click vgs_main_hint");
        until(d, () -> d.front() instanceof SingleVgActivityGroup);
        // Leaving from the more menu sets the channel id to 0 and hides the hint.
        d.run("click rc_title_bar_right", "wait 300", "click single_vg_more_popup_quit");
        until(d, () -> d.front() instanceof MainActivityGroup && pi().getCurChannelID_jni() == 0);
        assertEquals(View.GONE, page(d, MainActivityGroup.TAG_VGS).findViewById(R.id.vgs_main_hint).getVisibility());

        join(d, "8801");
        // The hint's close button leaves the group as well.
        d.run("click rc_title_bar_left", "wait 1000", "click vgs_main_hint_close");
        until(d, () -> pi().getCurChannelID_jni() == 0);
        assertEquals(View.GONE, page(d, MainActivityGroup.TAG_VGS).findViewById(R.id.vgs_main_hint).getVisibility());
    }

    /** Job 8: a friend's row shows the group the friend is in; a tap follows the friend there. */
    @Test
    public void followFriend() throws Exception {
        Device d = onFriendsTab("alice");
        d.run("row friends_list 1");
        // After the row tap, the friend's row shows the group the friend is in.
        until(d, () -> texts(pageView(d, MainActivityGroup.TAG_FRIENDS)).contains("Bobby|Music Lounge|"));
        d.run("click friends_item_signature");
        until(d, () -> d.front() instanceof SingleVgActivityGroup && pi().getCurChannelID_jni() > 0);
        // The tap joins that friend's group, whose full id is 2000101.
        assertEquals(2000101, pi().getCurSessionID_jni());
    }
}
