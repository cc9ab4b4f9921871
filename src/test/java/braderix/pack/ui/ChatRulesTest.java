package braderix.pack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.SparseArray;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import braderix.db.IMMessageDbHelper;
import braderix.db.RcDbHelperManager;
import braderix.db.RecentFrdDbHelper;
import braderix.pack.R;
import braderix.pack.model.RecentFrd;
import braderix.pack.model.RosterGroup;
import braderix.service.RcService;
import braderix.utils.EmotionUtil;
import braderix.utils.im.IMMessageUtil;
import braderix.views.YEditText;
import standin.Device;

/**
 * The rules the chat jobs rest on: a sent message's state on acknowledgement and time-out, the
 * unread counts of recent chats, emoticons from their text to icons and back, and the friends
 * list's groups.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private static final int ME = 10001;
    private static final int BOB = 10002;
    private static final int CAROL = 10003;

    @Before
    public void openDb() throws Exception {
        Device.newProcess();
        RcApplication.getContext().setUid(ME);
        RcDbHelperManager.getInstance(RcApplication.getContext()).openOrNot();
    }

    private static IMMessageDbHelper messages() {
        return IMMessageDbHelper.getInstance(RcApplication.getContext());
    }

    private static int send(String text) {
        return (int) messages().insertIMMessage(IMMessageUtil.packageTextIMMessage(BOB, ME, BOB, text, 0, 0, 1));
    }

    private static int state(int id) {
        return messages().query(id).getSentResult();
    }

    @Test
    public void sentMessageFailsOnlyWhenNoAcknowledgementComesWithinTenSeconds() {
        int acked = send("acked");
        int late = send("late");
        int upload = send("[image=http://upload2.voicehub.example/images/x][/image]");
        RcService service = new RcService();
        service.setSentResult(acked, 0, true);
        service.setSentResult(late, 0, true);
        service.setSentResult(upload, 77L, true);
        service.removeSentResult(acked);             // its acknowledgement came

        // a check within the ten seconds leaves the waiting ones alone
        ReflectionHelpers.callInstanceMethod(service, "checkSentResult");
        assertEquals(1, state(late));
        // ten seconds later the one still waiting is failed, the acknowledged one not
        SparseArray<Long> pending = ReflectionHelpers.getField(service, "sSentMonitorArray");
        pending.put(late, System.currentTimeMillis() - 10001);
        ReflectionHelpers.callInstanceMethod(service, "checkSentResult");
        assertEquals(2, state(late));
        assertEquals(1, state(acked));
        assertEquals(1, state(upload));
        // a picture whose upload fails is failed at once, through its task
        service.setSentResult(77L, false);
        assertEquals(2, state(upload));
        service.cancelSentMonitorTimer();
    }

    private static void arrived(int frd, int unread, int msgType) {
        RecentFrd rf = new RecentFrd();
        rf.setUid(frd);
        rf.setText("hi");
        rf.setMsgType(msgType);
        rf.setContentType(1);
        rf.setTimestamp(System.currentTimeMillis());
        rf.setUnreadCount(unread);
        RecentFrdDbHelper.getInstance(RcApplication.getContext()).insertRecentFrd(rf);
    }

    @Test
    public void unreadCountsAreKeptPerFriendAndUserAndClearedByReadingTheChat() {
        RecentFrdDbHelper recent = RecentFrdDbHelper.getInstance(RcApplication.getContext());
        arrived(BOB, 2, 1);
        arrived(CAROL, 1, 1);
        RcApplication.getContext().setUid(BOB);
        arrived(CAROL, 5, 1);                        // another account of this phone
        RcApplication.getContext().setUid(ME);
        assertEquals(2, recent.getUnreadCount(BOB));
        assertEquals(2, recent.queryUnreadFrdsCount());   // friends with unread messages, not messages
        // a newer row replaces the friend's row and its count
        arrived(BOB, 3, 1);
        assertEquals(3, recent.getUnreadCount(BOB));
        // opening the chat reads the text messages only
        recent.updateReadState(BOB, 3);
        assertEquals(3, recent.getUnreadCount(BOB));
        recent.updateReadState(BOB, 1);
        assertEquals(0, recent.getUnreadCount(BOB));
        assertEquals(1, recent.queryUnreadFrdsCount());
    }

    @Test
    public void emoticonTextBecomesIconsAndIconsGoOutAsText() {
        String smile = "<img src='" + R.drawable.emotion_01 + "'/>";
        // arriving: known emoticons become the app's image codes, unknown ones stay text
        assertEquals("a " + smile + " [smile=/{zz][/smile]",
                EmotionUtil.convertRcFormat2AndroidFormat("a [smile=/{:)][/smile] [smile=/{zz][/smile]"));

        // going out: the codes become emoticon text, and brackets travel as \t and \u0010
        YEditText input = new YEditText(RcApplication.getContext());
        input.setText("x" + smile + "[y]");
        String sent = input.getSendingText();
        assertEquals("x[smile=/{:)][/smile]\ty\u0010", sent);

        // shown again: an icon over the code, the brackets back
        YEditText shown = new YEditText(RcApplication.getContext());
        shown.setText(sent);
        shown.setRichText(false);
        Spanned text = shown.getText();
        assertEquals("x" + smile + "[y]", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        // copied or listed in recent chats: the emoticon is left out
        assertEquals("x [y]", IMMessageUtil.filterEmotion(0, sent));
    }

    /** GroupMgr.initGroups lists a group once however many friends are in it: contains(new RosterGroup(0, name)). */
    @Test
    public void rosterGroupsAreFoundByNameWhateverTheirId() {
        ArrayList<RosterGroup> groups = new ArrayList<RosterGroup>();
        groups.add(new RosterGroup(100, "work"));
        assertTrue(groups.contains(new RosterGroup(0, "work")));
        assertEquals(new RosterGroup(0, "work").hashCode(), groups.get(0).hashCode());
    }
}
