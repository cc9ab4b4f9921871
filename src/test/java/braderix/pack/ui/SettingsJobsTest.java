/*
 * Drives the settings jobs end to end on the phone from JobSteps, which boots it and offers the
 * shared steps. Most tests begin on the settings tab of a logged-in account; the start-time update
 * tests boot the phone themselves after setting the web server's update answer. Each test acts
 * through device command strings, then checks screens, toasts, the dialog in front, status-bar
 * notifications, files on disk and the web server's record log. The @After method clears the
 * update keys so an answer set by one test does not reach the next.
 */
package braderix.pack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import braderix.pack.R;
import braderix.utils.FileUtil;
import braderix.views.ScrollViewGroup;
import standin.Device;
import standin.WebServer;

/**
 * The settings jobs from the start, through the real screens: alice signs in, leaves
 * the guide and opens the settings tab.
 */
public class SettingsJobsTest extends JobSteps {

    @After
    public void updateAnswerFromTheFile() throws Exception {
        // These are the keys a test sets, either directly through update or through the device's
        // "http update" command.
        for (String key : new String[] {"versionCode", "versionForcedUpdating", "file"}) {
            WebServer.start().update(key, null);
        }
    }

    /** Alice on the settings tab. */
    private static Device settings() throws Exception {
        Device d = loggedIn("alice");
        // loggedIn has already waited for the main screen; the 300 ms gives the tab switch time
        // before the next click.
        d.run("click main_tags_settings", "wait 300");
        return d;
    }

    @Test
    public void myProfileEditsAreSavedByTheServerAndTheNewPortraitIsShown() throws Exception {
        Device d = settings();
        d.run("click settings_main_melayout");
        Activity profile = d.front();
        // The grade comes from the server after the profile opens, so it is polled; the points
        // line is read only once the grade has arrived.
        until(d, () -> text(profile, R.id.profile_main_grade).equals(str(R.string.grade_detail, 26)));
        assertEquals(str(R.string.jifen_detail, 7260), text(profile, R.id.profile_main_jifen));

        // A one-letter nick is refused by the editor; a longer one goes to the server.
        d.run("click profile_main_nick_edit", "type text_editor_main_content A", "click rc_title_bar_right");
        // A one-letter nick keeps the editor in front, so that edit never leaves the screen.
        assertTrue(d.front() instanceof TextEditorActivity);
        // The list position of region key 392, used below as the index of the single-choice item
        // to click.
        int japan = Region.getInstance().getRegion().indexOfKey(392);
        WebServer web = WebServer.start();
        // The log's length now, so each indexOf(..., seen) below matches only records made after
        // this point.
        int seen = web.records().length();
        // Each text editor confirms with the title bar's right button; the 1100 ms waits let the
        // single-choice list open before an item is clicked; the birthday is picked by its visible
        // texts, then OK; the portrait is taken through the camera from bg_t.jpg.
        d.run("type text_editor_main_content Alice Liddell", "click rc_title_bar_right",
                "click profile_main_sign_edit", "type text_editor_main_content Off to the beach", "click rc_title_bar_right",
                "click profile_main_introduce_edit", "type text_editor_main_content Hello from Alice", "click rc_title_bar_right",
                "click profile_main_sex_edit", "wait 1100", "click single_choice_item_text 1", "click rc_title_bar_right",
                "click profile_main_region_edit", "wait 1100", "click single_choice_item_text " + japan, "click rc_title_bar_right",
                "click profile_main_birthday_edit", "click \"1995\"", "click \"7\"", "click \"24\"", "click rc_dialog_bottom_ok",
                "click profile_main_portrait_edit", "click get_crop_picture_main_camera", "picture src/main/assets/bg_t.jpg", "picture");
        // The portrait upload is the last edit in the run above, so its record for uid 10001 is
        // what the test waits for.
        until(d, () -> web.records().indexOf("portrait of uid 10001", seen) >= 0);

        // Opened again, the profile shows what the server now holds.
        d.run("back", "click settings_main_melayout");
        Activity again = d.front();
        assertTrue(again instanceof ProfileActivity);
        // The portrait loads after the screen opens and is the last field to be checked for; until
        // also swallows the cast or null errors portraitWidth throws before a bitmap is set.
        until(d, () -> portraitWidth(again) == 100);
        assertEquals("Alice Liddell", text(again, R.id.profile_main_nick));
        assertEquals("Off to the beach", text(again, R.id.profile_main_sign_text));
        assertEquals("Hello from Alice", text(again, R.id.profile_main_introduce_text));
        // Choice 1 of the sex list shows as male.
        assertEquals(str(R.string.male), text(again, R.id.profile_main_sex_text));
        assertEquals(Region.getInstance().getRegion(392), text(again, R.id.profile_main_region_text));
        // Only the date before the parenthesis is compared.
        assertTrue(text(again, R.id.profile_main_birthday_text).startsWith("1995-7-24("));
        assertEquals(100, portraitWidth(again));
    }

    /**
     * Throws a RuntimeException while the image view holds no bitmap drawable, which until treats
     * as not yet.
     */
    private static int portraitWidth(Activity profile) {
        return ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profile_main_portrait)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void remindSwitchesAreKeptAndDecideStatusBarSoundVibrationAndContent() throws Exception {
        Device d = settings();
        // Every media player the app creates is collected, so the list's size counts the sounds
        // played.
        final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // Its shadow reports the last vibration's length, 0 if there was none.
        Vibrator vibrator = (Vibrator) RcApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Status bar off: a message makes only the sound (on by default).
        d.run("click settings_main_remind", "click settings_remind_im", "click settings_remind_im_display",
                "server as bob msg alice First");
        until(d, () -> sounds.size() == 1);
        // One notification is already there, so this message added none while the display switch
        // is off.
        assertEquals(1, statusBar().size());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // Status bar on, sound off, vibration on, content hidden.
        d.run("click settings_remind_im_display", "click settings_remind_im_sound", "click settings_remind_im_vibrate",
                "click settings_remind_im_hid_content", "server as bob msg alice Secret");
        // the app posts the notification before it vibrates, on its IM thread
        until(d, () -> statusBar().size() == 2 && shadowOf(vibrator).getMilliseconds() > 0);
        // Index 0 is the notification that was there before; index 1 is this message's.
        Notification im = statusBar().get(1);
        // With content hidden, the generic arrived text shows instead of the message.
        assertEquals(str(R.string.im_new_message_arrived), im.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Still 1: with sound off, no new player was created.
        assertEquals(1, sounds.size());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // Kept: the screens opened again show the switches as left; so do the voice group's.
        d.run("back", "click settings_remind_vg", "click settings_remind_vg_sound", "back", "click settings_remind_im");
        Activity im2 = d.front();
        // In ids order: display on, sound off, vibrate on, content hidden on; mIsOn is read by
        // reflection from each switch view.
        boolean[] expected = {true, false, true, true};
        int[] ids = {R.id.settings_remind_im_display, R.id.settings_remind_im_sound, R.id.settings_remind_im_vibrate,
                R.id.settings_remind_im_hid_content};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], (boolean) ReflectionHelpers.getField(im2.findViewById(ids[i]), "mIsOn"));
        }
        d.run("back", "click settings_remind_vg");
        // One click turned the voice group's sound switch on; its untouched vibrate switch reads
        // off.
        assertTrue((boolean) ReflectionHelpers.getField(d.front().findViewById(R.id.settings_remind_vg_sound), "mIsOn"));
        assertFalse((boolean) ReflectionHelpers.getField(d.front().findViewById(R.id.settings_remind_vg_vibrate), "mIsOn"));
    }

    /** Bob writes; alice opens the chat from the status bar. */
    private static ListView chatWithBob(Device d) throws Exception {
        d.run("server as bob msg alice Hello there");
        // Two means the one from before plus bob's message; "notify 1" then taps the message's, so
        // the helper needs exactly one notification in place first.
        until(d, () -> statusBar().size() == 2);
        d.run("notify 1");
        until(d, () -> d.front() instanceof ChattingActivity3);
        return (ListView) d.front().findViewById(R.id.chatting_main_list);
    }

    @Test
    public void chatBackgroundTakenByTheCameraIsShownInTheChatUntilReset() throws Exception {
        Device d = settings();
        // The camera picture is cropped and saved as the chat background, and a success toast
        // shows.
        d.run("click settings_main_chatbg", "click change_chatbg_main_camera", "picture src/main/assets/bg_t.jpg", "picture");
        assertEquals(str(R.string.change_succeed), ShadowToast.getTextOfLatestToast());
        File bg = new File(FileUtil.getWriteChatBgPath());
        BitmapFactory.Options crop = new BitmapFactory.Options();
        // Decoding fills crop.outWidth and outHeight with the saved file's size.
        BitmapFactory.decodeFile(bg.getPath(), crop);
        // Wider than 16 px, so it cannot be mistaken for the chat's own 16 px background.
        assertTrue(crop.outWidth > 16);

        ListView list = chatWithBob(d);
        // The chat list's background is a bitmap of the saved file's exact size.
        assertEquals(crop.outWidth, ((BitmapDrawable) list.getBackground()).getBitmap().getWidth());
        assertEquals(crop.outHeight, ((BitmapDrawable) list.getBackground()).getBitmap().getHeight());

        // Reset: the file goes, and the chat has its own background again (drawable cd, 16px).
        d.run("back", "click settings_main_chatbg", "click change_chatbg_main_reset");
        assertEquals(str(R.string.im_reset_chatbg_suc), ShadowToast.getTextOfLatestToast());
        d.run("back");
        // Checked after leaving the screen, once the reset has removed the file.
        assertFalse(bg.exists());
        list = chatWithBob(d);
        assertEquals(16, ((BitmapDrawable) list.getBackground()).getBitmap().getWidth());
    }

    @Test
    public void chatMessagesTakeTheChosenTextSize() throws Exception {
        Device d = settings();
        // Choice 3 is expected to map to the xlarge chat text size; the wait lets the list open
        // first.
        d.run("click settings_main_im_chat_textsize", "wait 1100", "click single_choice_item_text 3", "click rc_title_bar_right");
        ListView list = chatWithBob(d);
        // The message row may be drawn after the chat opens, so it is polled.
        until(d, () -> find(list, "Hello there") != null);
        TextView message = find(list, "Hello there");
        // Both are pixel sizes, compared with a 0.01 tolerance.
        assertEquals(RcApplication.getContext().getResources().getDimension(R.dimen.im_chat_textsize_xlarge),
                message.getTextSize(), 0.01f);
    }

    @Test
    public void clearingPortraitsEmptiesTheFriendsCacheOnly() throws Exception {
        Device d = settings();
        for (String name : new String[] {"10002.png", "10003.png"}) {
            // Two one-byte files are enough for the clear step to count and delete.
            Files.write(new File(FileUtil.rosterIconsLocalPath(), name).toPath(), new byte[] {1});
        }
        // Counts everything in the directory, files already there included, since the toast
        // reports that total.
        int cached = new File(FileUtil.rosterIconsLocalPath()).list().length;
        File vgIcon = new File(FileUtil.vgIconsLocalPath(), "2000101.png");
        // A voice-group icon in its own directory, which clearing friends' portraits must leave in
        // place.
        Files.write(vgIcon.toPath(), new byte[] {1});
        // The count before, so until waits for a toast this click produces.
        int toasts = ShadowToast.shownToastCount();
        d.run("click settings_main_clear", "click settings_clear_portraits_frd");
        until(d, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(str(R.string.settings_cleared_portraits_frd_plural, cached), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(FileUtil.rosterIconsLocalPath()).list().length);
        assertTrue(vgIcon.exists());
    }

    @Test
    public void updateCheckAtStartWithAForcedUpdateBlocksSignInAndDecliningQuits() throws Exception {
        // Both keys are set before boot, so the start-time check gets the forced answer.
        WebServer.start().update("versionCode", "78");
        WebServer.start().update("versionForcedUpdating", "78");
        Device d = Device.boot();
        // "Bug fixes." is the update text from the server's answer, formatted into the prompt.
        String forced = str(R.string.new_version_force_prompt, "Bug fixes.");
        until(d, () -> dialogText().equals(forced));
        assertTrue(d.front() instanceof StartActivity);
        // It can't be dismissed, and no sign-in starts behind it.
        d.run("back", "wait 500");
        assertTrue(d.front() instanceof StartActivity);
        assertEquals(forced, dialogText());
        // Declining quits: the app stops within 5 s (2 s, then up to 3 s for the keep-alive task).
        d.run("click rc_dialog_bottom_cancel");
        // The phase reads 6 right after declining and drops to 0 once the app has stopped, with no
        // activity in front.
        assertEquals(6, RcApplication.getContext().getRcPhase());
        until(d, () -> RcApplication.getContext().getRcPhase() == 0);
        assertNull(d.front());
    }

    @Test
    public void forcedUpdateAtStartWhoseDownloadFailsInstallsNothing() throws Exception {
        WebServer.start().update("versionCode", "78");
        WebServer.start().update("versionForcedUpdating", "78");
        // The answer points the download at Missing.apk.
        WebServer.start().update("file", "Missing.apk");
        Device d = Device.boot();
        until(d, () -> dialogText().equals(str(R.string.new_version_force_prompt, "Bug fixes.")));
        d.run("click rc_dialog_bottom_ok");
        until(d, () -> d.front() == null);
        assertEquals(str(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        // The device's "show" output has no install intent, so no installer was opened.
        assertFalse(d.run("show").contains("application/vnd.android.package-archive"));
    }

    @Test
    public void updateCheckFromSettingsTellsTheLatestOrDownloadsTheNewVersionForTheInstaller() throws Exception {
        Device d = settings();
        int toasts = ShadowToast.shownToastCount();
        d.run("click settings_main_checkupdate");
        until(d, () -> ShadowToast.shownToastCount() > toasts);
        // With the default answer the app reports it is up to date.
        assertEquals(str(R.string.your_app_latest), ShadowToast.getTextOfLatestToast());

        String optional = str(R.string.new_version_updateinfo_prompt, "Bug fixes.");
        // Set through the device's command because the app is running, then the check is run
        // again.
        d.run("http update versionCode 78", "click settings_main_checkupdate");
        until(d, () -> dialogText().equals(optional));
        d.run("click rc_dialog_bottom_ok");
        until(d, () -> d.front() == null);
        String out = d.run("show");
        // The app saves the download as 50.apk in its download directory.
        File apk = new File(FileUtil.downloadPath(), "50.apk");
        // ISO-8859-1 maps each byte to one char, so the two strings are equal only if the files
        // match byte for byte.
        assertEquals(new String(Files.readAllBytes(new File("stubs/Client.apk").toPath()), "ISO-8859-1"),
                new String(Files.readAllBytes(apk.toPath()), "ISO-8859-1"));
        // The system's installer is in front with the downloaded file.
        assertNull(d.front());
        // The "show" output lists the VIEW intent with the file's URI and the package-archive
        // type.
        assertTrue(out.contains("android.intent.action.VIEW file://" + apk.getPath()));
        assertTrue(out.contains("typ=application/vnd.android.package-archive"));
    }

    @Test
    public void updateCheckFromSettingsWithAnAnswerItCannotReadAsksToRetry() throws Exception {
        Device d = settings();
        int toasts = ShadowToast.shownToastCount();
        // The forced-update field "soon" is not a version the app can read, so it answers with the
        // retry toast.
        d.run("http update versionCode 78", "http update versionForcedUpdating soon", "click settings_main_checkupdate");
        until(d, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(str(R.string.network_broken_retry), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackNeedsATextAndReachesTheServer() throws Exception {
        Device d = settings();
        d.run("click settings_main_feedback", "click rc_title_bar_right");
        // An empty text is refused with a toast and the feedback screen stays in front.
        assertEquals(str(R.string.input_content), ShadowToast.getTextOfLatestToast());
        assertTrue(d.front() instanceof FeedbackActivity);
        WebServer web = WebServer.start();
        int seen = web.records().length();
        // Kept so the finally block restores it whether or not the steps inside fail.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // plain http reaches nothing: the feedback goes over https
        try {
            d.run("type feedback_main_content Please add dark mode", "click rc_title_bar_right");
            assertFalse(d.front() instanceof FeedbackActivity);
            until(d, () -> web.records().indexOf("Please add dark mode", seen) >= 0);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Besides the text, the feedback's record must hold this header line.
        assertTrue(web.records().indexOf("_77_alice_10001:\n", seen) >= 0);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Device d = settings();
        d.run("click settings_main_about");
        // The about screen formats the app's version into its description string.
        assertEquals(str(R.string.version_description, "1.7.7"), text(d.front(), R.id.about_version));
    }

    @Test
    public void guideSwipesThroughItsPagesAndItsLastButtonClosesIt() throws Exception {
        // signedIn leaves the new user's guide in front.
        Device d = signedIn("alice");
        Activity guide = d.front();
        assertTrue(guide instanceof AppGuideActivity);
        ScrollViewGroup pages = (ScrollViewGroup) guide.findViewById(R.id.app_guider_main_content);
        // The guide has three pages.
        assertEquals(3, pages.getChildCount());
        // The indicator has a dot per page.
        assertTrue(guide.findViewById(R.id.app_guider_main_indicator).getWidth() > 0);
        // Each swipe moves one page; 500 ms lets the scroll end before the index is read.
        d.run("swipe app_guider_main_content", "wait 500");
        assertEquals(1, pages.getCurrentScreenIndex());
        d.run("swipe app_guider_main_content", "wait 500");
        assertEquals(2, pages.getCurrentScreenIndex());
        // On the last page, its button closes the guide and the main screen comes to the front.
        d.run("click guider_lastone_btn");
        assertTrue(d.front() instanceof MainActivityGroup);
    }
}
