/*
 * Drives the chat features end to end on a simulated device. Each test logs in as alice through
 * the JobSteps helpers and issues scripted UI steps with d.run. It makes other accounts act
 * through server(...) commands. It then checks the screen, the local message and recent-chat
 * stores, the notification manager and the server's inbox. Helpers read screen state by
 * reflection, such as the front activity's mMessagesList or a row's indicator view, so assertions
 * see what the activity itself holds. Messages, acknowledgements and pushes arrive asynchronously,
 * so such effects are waited on with until(...) before the assertions that depend on them.
 */
package braderix.pack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import braderix.db.IMMessageDbHelper;
import braderix.db.RecentFrdDbHelper;
import braderix.pack.R;
import braderix.pack.model.IMMessage;
import braderix.utils.EmotionUtil;
import braderix.utils.FileUtil;
import braderix.utils.SharedPreferencesUtil;
import braderix.views.YEditText;
import standin.Device;
import standin.WebServer;

/**
 * Chat jobs through the real screens: the friends list, recent chats, a chat with text,
 * emoticons, pictures and doodles, managing messages and a window shake.
 */
public class ChatJobsTest extends JobSteps {

    /**
     * Uids of the two friends; the stores are keyed by them, so stored(BOB) and
     * getUnreadCount(CAROL) read the rows of those chats.
     */
    private static final int BOB = 10002;
    private static final int CAROL = 10003;

    /** Logged in, in the chat with bob (group "Colleagues", row 1.0). */
    private static Device chatWithBob() throws Exception {
        // Taps the second group (index 1) of the friends list, then its first child, and waits for
        // ChattingActivity3 to be in front. The fixed 300 ms pause follows that before callers
        // read shown(d).
        final Device d = onFriendsTab("alice");
        d.run("row friends_list 1", "row friends_list 1.0");
        until(d, () -> d.front() instanceof ChattingActivity3);
        d.run("wait 300");
        return d;
    }

    /** The chat's messages, oldest first, as the screen holds them. */
    private static List<IMMessage> shown(Device d) {
        // Reads the front activity's private list by reflection, so callers must have a chat
        // screen in front. The list returned is the activity's own object, so later reads see its
        // changes.
        return ReflectionHelpers.getField(d.front(), "mMessagesList");
    }

    /** The stored messages of the chat with that friend, oldest first. */
    private static List<IMMessage> stored(int frd) {
        ArrayList<IMMessage> out = new ArrayList<IMMessage>();
        // Loads at most 100 messages of that chat into out, with -1 passed as given. No test here
        // stores more than 23 messages in one chat, so the list is the whole chat.
        IMMessageDbHelper.getInstance(RcApplication.getContext()).loadMoreMessages(frd, 100, -1, out);
        return out;
    }

    private static IMMessage last(List<IMMessage> list) {
        // Throws on an empty list, so callers use it only after a wait or step that leaves at
        // least one message.
        return list.get(list.size() - 1);
    }

    /** The view of the chat's list at that position (0 is the header). */
    private static View row(Device d, int position) {
        ListView list = (ListView) d.front().findViewById(R.id.chatting_main_list);
        // getChildAt takes an index among the views on screen, so the adapter position is shifted
        // by the first visible one: position 22 with 10 first visible gives child 12. A row off
        // screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Whether the chat's row at that position shows the error mark of a message not sent. */
    private static boolean failed(Device d, int position) {
        // The send view keeps its indicator image in a private field; that view being VISIBLE is
        // read as the not-sent mark.
        return ((View) ReflectionHelpers.getField(row(d, position).findViewById(R.id.chatting_item_sendeview),
                "mIndicatorImageView")).getVisibility() == View.VISIBLE;
    }

    /** A page of the friends tab. */
    private static Activity friendsPage(Device d, String tag) {
        // The friends tab is an activity group hosting child activities by tag, so the page is
        // looked up in its LocalActivityManager.
        return ((FriendsMainActivityGroup) page(d, MainActivityGroup.TAG_FRIENDS)).getLocalActivityManager().getActivity(tag);
    }

    private static Notification imNotification() {
        // Reads notification id 2 from Robolectric's shadow of the notification manager. Null
        // means none is posted, which the tests use to check that an open chat posts none and that
        // opening it removes it.
        NotificationManager nm = (NotificationManager) RcApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(2);
    }

    private static File picture(int width, int height) throws Exception {
        // Writes a black PNG of the given size to a fresh temp file; the sent picture (160x120)
        // and the received one (120x160) differ in orientation.
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void friendsListGroupedWithNicksAndOnlineStateThatFollowsPresence() throws Exception {
        Device d = onFriendsTab("alice");
        // bob's presence and details come after the list
        until(d, () -> im().findFrd(BOB).getStatus() != -1 && im().findFrd(BOB).getSign() != null);
        // Taps the first two group rows before their views are read through the adapter.
        d.run("row friends_list 0", "row friends_list 1");
        ExpandableListView list = (ExpandableListView) friendsPage(d, FriendsMainActivityGroup.TAG_FRIENDS).findViewById(R.id.friends_list);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // the roster's group of bob, under its remark; carol in my friends; the blacklist holds erin
        assertEquals("Colleagues", text(a.getGroupView(1, true, null, list), R.id.friends_group_item_name));
        // The count reads online/total: "[1/1]" while the friend is online, "[0/1]" after "as bob
        // offline", as the waits below expect.
        assertEquals("[1/1]", text(a.getGroupView(1, true, null, list), R.id.friends_group_item_count));
        assertEquals("Bobby", text(a.getChildView(1, 0, true, null, list), R.id.friends_item_name));
        assertEquals("Carol", text(a.getChildView(0, 0, true, null, list), R.id.friends_item_name));
        // Group 3, read with isExpanded false, counts one member and none online.
        assertEquals("[0/1]", text(a.getGroupView(3, false, null, list), R.id.friends_group_item_count));
        // nick and signature come from imhelper.im_getlist
        assertEquals("Bob", im().findFrd(BOB).getNick());
        assertEquals("Bass and coffee", im().findFrd(BOB).getSign());

        server("as bob offline");
        // The group view is rebuilt from the adapter on each check, so the wait ends once the
        // presence change has reached the list's data.
        until(d, () -> text(a.getGroupView(1, true, null, list), R.id.friends_group_item_count).equals("[0/1]"));
        server("as bob online");
        until(d, () -> text(a.getGroupView(1, true, null, list), R.id.friends_group_item_count).equals("[1/1]"));
    }

    @Test
    public void recentChatsCountUnreadMessagesUntilTheChatIsOpened() throws Exception {
        final Device d = onFriendsTab("alice");
        d.run("click friends_main_tags_recent");
        ListView list = (ListView) friendsPage(d, FriendsMainActivityGroup.TAG_RECENT).findViewById(R.id.recent_list);
        final RecentFrdDbHelper recent = RecentFrdDbHelper.getInstance(RcApplication.getContext());
        server("as bob msg alice Hi");
        // Waits for the first message to be counted before the second friend writes, so that chat
        // is the older one and sits in row 1 below the newer chat.
        until(d, () -> recent.getUnreadCount(BOB) == 1);
        server("as carol msg alice Dinner?");
        server("as carol msg alice At six");
        until(d, () -> text(list.getChildAt(0), R.id.recent_item_unread_count).equals("2")
                && text(list.getChildAt(1), R.id.recent_item_unread_count).equals("1"));
        View carol = list.getChildAt(0);
        assertEquals("Carol", text(carol, R.id.recent_item_name));
        assertEquals("At six", text(carol, R.id.recent_item_latest_message));
        assertEquals("Bobby", text(list.getChildAt(1), R.id.recent_item_name));

        d.run("row recent_list 0");
        // Opening row 0 shows both of that friend's messages; after that its stored unread count
        // is 0.
        until(d, () -> shown(d).size() == 2);
        assertEquals(0, recent.getUnreadCount(CAROL));
        d.run("back", "wait 300");
        // Back on the list, the cleared chat's count view is GONE, while the other chat still
        // shows its 1.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.recent_item_unread_count).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.recent_item_unread_count).getVisibility());
    }

    @Test
    public void textIsStoredSentAndAcknowledgedAndArrivalsShowInTheChatOrTheStatusBar() throws Exception {
        final Device d = chatWithBob();
        // The service keeps an entry per sent message in sSentMonitorArray until the
        // acknowledgement comes, so an empty array means the confirmation arrived.
        d.run("type chatting_bottombar_input Hello Bob", "click chatting_bottombar_send");
        // bob's client confirmed: nothing is left to time out
        until(d, () -> ((android.util.SparseArray<?>) ReflectionHelpers.getField(RcApplication.getContext().getService(),
                "sSentMonitorArray")).size() == 0);
        IMMessage sent = last(stored(BOB));
        assertEquals("Hello Bob", sent.getText());
        // A stored sent result of 1 is expected once the message is confirmed.
        assertEquals(1, sent.getSentResult());
        assertEquals("Hello Bob", last(shown(d)).getText());
        assertTrue(server("as bob inbox").contains("alice: Hello Bob"));

        server("as bob msg alice Hi Alice");
        until(d, () -> shown(d).size() == 2);
        assertEquals("Hi Alice", last(shown(d)).getText());
        // With the chat open, an arrival is added to the screen's list and no status-bar
        // notification is posted.
        assertNull(imNotification());
        // the app confirmed bob's message
        until(d, () -> server("as bob inbox").contains("alice's client confirms message"));

        // with the chat closed: a status-bar notification, with sound, and vibration when set
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects the shadow of each MediaPlayer created from here on, so the notification sound
        // can be checked by its resource id.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Vibration is a preference; it is switched on before the chat is left, and the wait below
        // expects a 300 ms vibration.
        SharedPreferencesUtil.getInstance().setRemindVibrateOn(true);
        d.run("back");
        server("as carol msg alice Dinner at six?");
        Vibrator vibrator = (Vibrator) RcApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // All three effects are awaited in one condition, as the notification, the sound and the
        // vibration need not come together.
        until(d, () -> imNotification() != null && !players.isEmpty() && shadowOf(vibrator).getMilliseconds() == 300);
        Notification n = imNotification();
        assertEquals("Carol", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dinner at six?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.raw.im_new_msg_notity, players.get(0).getSourceResId());

        // Opening the notification brings up the chat showing the new message, and the
        // notification is gone afterwards.
        d.run("notify 1");
        until(d, () -> "Dinner at six?".equals(last(shown(d)).getText()));
        assertNull(imNotification());
    }

    @Test
    public void emoticonGridPutsIconsIntoTheMessageAndReceivedOnesShowAsIcons() throws Exception {
        final Device d = chatWithBob();
        d.run("click chatting_bottombar_pick_emotion");
        GridView grid = (GridView) d.front().findViewById(R.id.chatting_bottombar_emotions);
        // The grid holds 60 emoticons. Cell 59, the last, must use the drawable at key index 59 of
        // sRes2StringEmotions, so the grid order follows that map.
        assertEquals(60, grid.getCount());
        ImageView cell = (ImageView) grid.getAdapter().getView(59, null, grid).findViewById(R.id.emotions_item_icon);
        assertEquals(EmotionUtil.sRes2StringEmotions.keyAt(59), (int) ReflectionHelpers.getField(cell, "mResource"));

        // Tapping cell 0 puts one ImageSpan into the input rather than plain text.
        d.run("row chatting_bottombar_emotions 0");
        YEditText input = (YEditText) d.front().findViewById(R.id.chatting_bottombar_input);
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        d.run("click chatting_bottombar_send");
        // The outgoing form of emoticon 0 is its text from the map's value, wrapped by
        // packageRcFormatEmotion. The inbox must show that form.
        String smile = EmotionUtil.packageRcFormatEmotion(EmotionUtil.sRes2StringEmotions.valueAt(0));
        until(d, () -> server("as bob inbox").contains("alice: " + smile));

        server("as bob msg alice Great [smile=/{:D][/smile]");
        // Row 2 is the reply: row 0 is the header and row 1 the sent emoticon message.
        until(d, () -> find(row(d, 2).findViewById(R.id.chatting_item_receiveview), YEditText.class) != null);
        YEditText received = find(row(d, 2).findViewById(R.id.chatting_item_receiveview), YEditText.class);
        Spanned text = received.getText();
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        // toString keeps the image code (the drawable id inside <img src=...>) as text, while the
        // span draws the icon over it.
        assertEquals("Great <img src='" + R.drawable.emotion_02 + "'/>", text.toString());
    }

    @Test
    public void pictureFromTheAlbumIsUploadedAndSentAndOnesReceivedAreShownZoomedAndSaved() throws Exception {
        final Device d = chatWithBob();
        File photo = picture(160, 120);
        // The album path: the photo dialog's entry 1 leads to the temp file being picked, and
        // ImageDisplayer previews it before sending.
        d.run("click chatting_bottombar_photo", "click rc_dialog_list_text 1", "picture " + photo);
        until(d, () -> d.front() instanceof ImageDisplayer);
        WebServer web = WebServer.start();
        // Records how long the web server's log already is, so the later indexOf only finds an
        // upload made after this point.
        int seen = web.records().length();
        d.run("click rc_title_bar_right");
        // The message reaching the inbox carries the uploaded picture's URL inside an image tag.
        until(d, () -> server("as bob inbox").contains("[image=http://upload2.voicehub.example/images/"));
        until(d, () -> web.records().indexOf("chat picture", seen) >= 0);
        IMMessage sent = last(stored(BOB));
        // Content type 2 is what a picture message is stored with.
        assertEquals(2, sent.getContentType());
        assertEquals(1, sent.getSentResult());

        server("as bob picture alice " + picture(120, 160));
        until(d, () -> shown(d).size() == 2);
        final IMMessage got = last(shown(d));
        final long task = got.getTaskId();
        // The first tap stores the picture at getReadChatPicturePath(taskId), awaited by file
        // length. The second tap opens it in the viewer.
        d.run("wait 300", "row chatting_main_list 2");         // a tap downloads it, unless it is there
        until(d, () -> new File(FileUtil.getReadChatPicturePath(task)).length() > 0);
        d.run("wait 300", "row chatting_main_list 2");
        until(d, () -> d.front() instanceof ImageDisplayer);
        d.run("pinch image_displayer_src out");
        // Reads the viewer's zoom state by reflection; a pinch out must raise it above 1.5.
        float zoom = ((braderix.views.ZoomState) ReflectionHelpers.getField(d.front(), "mZoomState")).getZoom();
        assertTrue(zoom > 1.5f);
        d.run("click image_displayer_save");
        // Saving writes img_<timestamp>.jpg under the photo path; equal lengths tie the saved file
        // to the downloaded one.
        File saved = new File(FileUtil.photoPath(), "img_" + got.getTimestamp() + ".jpg");
        assertEquals(new File(FileUtil.getReadChatPicturePath(task)).length(), saved.length());
    }

    @Test
    public void doodleIsOfferedDrawnAndSentAsAPicture() throws Exception {
        final Device d = chatWithBob();
        d.run("click chatting_bottombar_photo");
        // The photo dialog lists camera, album and doodle in that order; the doodle step below
        // relies on index 2.
        assertEquals(Arrays.asList(str(R.string.im_camera), str(R.string.im_album), str(R.string.doodle)),
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.rc_dialog_list_text));
        d.run("click rc_dialog_list_text 2", "wait 300");
        assertTrue(d.front() instanceof DoodleActivity);
        // One swipe draws on the doodle body, and the title bar's right button saves it and moves
        // on to ImageDisplayer.
        d.run("swipe doodle_body left", "click rc_title_bar_right");
        // the saved doodle is shown, ready to send
        until(d, () -> d.front() instanceof ImageDisplayer);
        // A non-null mBitmap shows the preview holds the saved doodle as an image.
        assertNotNull(ReflectionHelpers.getField(d.front(), "mBitmap"));
        d.run("click rc_title_bar_right");
        until(d, () -> server("as bob inbox").contains("alice: [image=http://upload2.voicehub.example/images/"));
        assertEquals(2, last(stored(BOB)).getContentType());
    }

    @Test
    public void earlierHistoryLoadsFailedMessagesAreResentOrDeletedTextCopiedLinksOpened() throws Exception {
        final Device d = chatWithBob();
        // Sends 21 texts, one more than the 20 a reopened chat shows, so one header tap later
        // loads exactly the oldest one.
        for (int i = 1; i <= 21; i++) {
            d.run("type chatting_bottombar_input m" + i, "click chatting_bottombar_send");
        }
        // the chat began empty: nothing is earlier than what it shows
        until(d, () -> shown(d).size() == 21);
        // Row 0 is the header; with nothing earlier stored, tapping it only shows the
        // no-more-history toast.
        d.run("row chatting_main_list 0");
        until(d, () -> str(R.string.no_more_history).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, shown(d).size());
        // the header's text takes the header colours (colours, not their resource ids)
        TextView header = (TextView) d.front().findViewById(R.id.chatting_main_header_load_history);
        header.getOnFocusChangeListener().onFocusChange(header, true);
        assertEquals(d.front().getResources().getColor(R.color.font_blue), header.getCurrentTextColor());
        // opened again, the chat shows the latest 20
        d.run("back", "row friends_list 1.0");
        // Reopened from the friends list, the chat loads the 20 newest of the 21.
        until(d, () -> shown(d).size() == 20);
        d.run("row chatting_main_list 0");   // the header, scrolled to
        until(d, () -> shown(d).size() == 21);
        // After one load the oldest message, m1, is at index 0, as shown(d) keeps oldest first.
        assertEquals("m1", shown(d).get(0).getText());
        // Counts toasts before the second tap, so the checks below see exactly one new toast and
        // not an earlier one.
        int toasts = ShadowToast.shownToastCount();
        d.run("row chatting_main_list 0");   // the header, scrolled to
        until(d, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(21, shown(d).size());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(str(R.string.no_more_history), ShadowToast.getTextOfLatestToast());

        // two messages the service marks failed, as its monitor does when no confirmation comes (ChatRulesTest)
        d.run("type chatting_bottombar_input Are you there?", "click chatting_bottombar_send",
                "type chatting_bottombar_input Still there?", "click chatting_bottombar_send");
        // subList(21, 23) picks the two new messages, m1 to m21 taking indexes 0 to 20; each is
        // set to failed with setSentResult(id, 0, false).
        for (IMMessage m : stored(BOB).subList(21, 23)) {
            RcApplication.getContext().getService().setSentResult(m.get_id(), 0, false);
        }
        // Row n holds message n-1 because row 0 is the header, so message 21 is row 22 and message
        // 22 is row 23.
        until(d, () -> failed(d, 22) && failed(d, 23));
        // Entry 0 of row 23's dialog deletes "Still there?", and entry 1 of row 22's dialog
        // resends "Are you there?". That leaves 22 stored messages with the resent one last and
        // its sent result at 1.
        d.run("row chatting_main_list 23", "click rc_dialog_list_text 0", "wait 300");   // delete
        d.run("row chatting_main_list 22", "click rc_dialog_list_text 1");  // resend
        List<IMMessage> all = stored(BOB);
        assertEquals(22, all.size());
        assertEquals("Are you there?", last(all).getText());
        assertEquals(1, last(all).getSentResult());
        // its row loses the error mark
        until(d, () -> "Are you there?".equals(last(shown(d)).getText()) && !failed(d, 22));

        // A long press opens another dialog, whose entry 0 copies the message text to the
        // clipboard.
        d.run("longrow chatting_main_list 22", "click rc_dialog_list_text 0");
        ClipboardManager clipboard = (ClipboardManager) RcApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Are you there?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        server("as bob msg alice see www.example.com");
        until(d, () -> shown(d).size() == 23);
        d.run("wait 300", "row chatting_main_list 23");
        // The check looks for the VIEW action and the http URL in the text the "show" step
        // returns.
        assertTrue(d.run("show").contains("act=android.intent.action.VIEW dat=http://www.example.com"));
    }

    @Test
    public void windowShakeFromAFriendShakesTheOpenChatOrShowsInTheStatusBar() throws Exception {
        final Device d = chatWithBob();
        // The shake animates the chat's main layout; Robolectric's shadow records each animation
        // started on that view.
        View main = d.front().findViewById(R.id.chatting_main_mainlayout);
        server("as bob shake alice");
        until(d, () -> shown(d).size() == 1 && !shadowOf(main).getAnimations().isEmpty());
        // The shake is also stored as a message, with content type 5, and exactly one 700 ms
        // animation is expected.
        assertEquals(5, last(shown(d)).getContentType());
        List<Animation> moves = shadowOf(main).getAnimations();
        assertEquals(1, moves.size());
        assertEquals(700, moves.get(0).getDuration());

        // With the chat closed, the next shake goes to the status bar. The notification text
        // equals the stored message's text, which starts with the sender's nick.
        d.run("back");
        server("as bob shake alice");
        until(d, () -> imNotification() != null);
        assertEquals(last(stored(BOB)).getText(), imNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(last(stored(BOB)).getText().startsWith("Bob"));
    }
}
