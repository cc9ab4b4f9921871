package braderix.pack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import JNI.pack.ProtoInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import braderix.db.RcDbHelperManager;
import braderix.db.RecentFrdDbHelper;
import braderix.pack.R;
import braderix.pack.model.IMMessage;
import braderix.pack.model.RecentFrd;
import braderix.utils.SharedPreferencesUtil;
import standin.Device;

/**
 * The main screen and its friends tab, through the real screens: the running phase set on entry,
 * the page and state relays down to the pages, and the recent-chats list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private static final int ME = 1001;

    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
    }

    private static void addRecent(int uid, int frdId, String text, long timestamp, int unread) {
        RcApplication.getContext().setUid(uid);
        RecentFrd rf = new RecentFrd();
        rf.setUid(frdId);
        rf.setRecentName("frd" + frdId);
        rf.setText(text);
        rf.setMsgType(1);
        rf.setContentType(1);
        rf.setTimestamp(timestamp);
        rf.setUnreadCount(unread);
        RecentFrdDbHelper.getInstance(RcApplication.getContext()).insertRecentFrd(rf);
        RcApplication.getContext().setUid(ME);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenEntersRunningPhaseAndRelaysPagesToTheFriendsTab() {
        RcApplication app = RcApplication.getContext();
        app.setRcPhase(3);
        app.setUid(ME);
        RcDbHelperManager.getInstance(app).openOrNot();
        addRecent(ME, 2001, "hi", 1700000000000L, 0);

        ActivityController<MainActivityGroup> controller = Robolectric.buildActivity(MainActivityGroup.class).setup();
        MainActivityGroup main = controller.get();
        assertEquals(4, app.getRcPhase());
        // A version newer than the guided one shows the guide.
        assertEquals(AppGuideActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        FriendsMainActivityGroup friendsMain = (FriendsMainActivityGroup) main.getLocalActivityManager()
                .getActivity(MainActivityGroup.TAG_FRIENDS);
        RecentActivity recent = (RecentActivity) friendsMain.getLocalActivityManager()
                .getActivity(FriendsMainActivityGroup.TAG_RECENT);

        // Main page 1 shows the friends tab on its friends list.
        app.setCurrentUiName(null);
        main.findViewById(R.id.main_tags_frd).performClick();
        assertEquals(FriendsActivity.class.getCanonicalName(), app.getCurrentUilName());

        // Its page 1 is the recent chats, which record themselves as the current screen.
        friendsMain.findViewById(R.id.friends_main_tags_recent).performClick();
        assertEquals(RecentActivity.class.getCanonicalName(), app.getCurrentUilName());

        // Leaving the friends tab hides its pages: their dialogs close.
        ListView list = (ListView) recent.findViewById(R.id.recent_list);
        list.getAdapter().getView(0, null, list).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        main.findViewById(R.id.main_tags_settings).performClick();
        assertFalse(dialog.isShowing());

        // Coming back to the front tells the pages the current page again.
        main.findViewById(R.id.main_tags_frd).performClick();
        controller.pause().stop();
        app.setCurrentUiName(null);
        controller.restart().resume();
        assertEquals(RecentActivity.class.getCanonicalName(), app.getCurrentUilName());

        // Kicked off: the session closes and the login screen opens with the prompt.
        main.onLinkStatus(10, 0);
        idle();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("kickoff", false));
        assertTrue(main.isFinishing());

        // The guide records the version it was shown for; the next main screen does not show it.
        SharedPreferencesUtil.getInstance().setVersionCode(app.getVersionCode());
        MainActivityGroup again = Robolectric.buildActivity(MainActivityGroup.class).create().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void recentChatsListNewestFirstWithUnreadCountsAndFollowNewMessages() {
        RcApplication app = RcApplication.getContext();
        app.setRcPhase(4);
        app.setUid(ME);
        RcDbHelperManager.getInstance(app).openOrNot();
        addRecent(ME, 2001, "older", 1700000000000L, 0);
        addRecent(ME, 2002, "newer", 1700000300000L, 3);
        addRecent(1002, 2003, "someone else's", 1700000600000L, 1);

        RecentActivity recent = Robolectric.buildActivity(RecentActivity.class).setup().get();
        ListView list = (ListView) recent.findViewById(R.id.recent_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertRow(list, 0, "frd2002", "newer", 3);
        assertRow(list, 1, "frd2001", "older", 0);

        // A message from 2001 arrives: its row is stored first, then the listeners are told.
        addRecent(ME, 2001, "newest", 1700000900000L, 1);
        ProtoInterface.getInstance().getIMMgr().notifyNewIMMessage(1, new IMMessage(), 2);
        idle();
        assertEquals(2, adapter.getCount());
        assertRow(list, 0, "frd2001", "newest", 1);
        assertRow(list, 1, "frd2002", "newer", 3);

        // A tap opens the chat with that entry.
        adapter.getView(0, null, list).performClick();
        Intent chat = shadowOf(recent).getNextStartedActivity();
        assertEquals(ChattingActivity3.class.getName(), chat.getComponent().getClassName());
        assertEquals(2001, app.getChattingId());
    }

    private static void assertRow(ListView list, int position, String name, String message, int unread) {
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.recent_item_name)).getText().toString());
        assertEquals(message, ((TextView) row.findViewById(R.id.recent_item_latest_message)).getText().toString());
        TextView count = (TextView) row.findViewById(R.id.recent_item_unread_count);
        if (unread > 0) {
            assertEquals(View.VISIBLE, count.getVisibility());
            assertEquals(String.valueOf(unread), count.getText().toString());
        } else {
            assertEquals(View.GONE, count.getVisibility());
        }
    }
}
