/*
 * Checks three settings rules under Robolectric, each test starting from Device.newProcess. The
 * first rule is how UpdateAppUtil.checkUpdate's answer from a local WebServer becomes a status, an
 * UpdateInfo and the application's new-version flag when the app is version 77. The second is how
 * the profile's nick and signature editors, opened as TextEditorActivity from the intents
 * ProfileActivity starts, trim, accept or refuse text by its length. The third is when
 * ChannelManager.vgMessageArrived plays a sound or vibrates, depending on SharedPreferencesUtil's
 * remind switches. The update test routes HTTP through the JVM proxy properties and restores the
 * port and the server's keys in a finally block.
 */
package braderix.pack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import braderix.pack.R;
import braderix.pack.model.Roster;
import braderix.proto.ChannelManager;
import braderix.utils.SharedPreferencesUtil;
import braderix.utils.UpdateAppUtil;
import standin.Device;
import standin.WebServer;

/**
 * The rules the settings jobs rest on: what the update answer makes of the app's version, the
 * length checks of the profile's editors, and the voice group's remind switches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Before
    public void newProcess() throws Exception {
        // Runs before every test, so uid, version code and switches set by one test start over in
        // the next.
        Device.newProcess();
    }

    /** One check, off the main thread as the app makes it: {status, info}. */
    private static Object[] check() throws Exception {
        // Index 0 gets the status and index 1 the UpdateInfo; a final array lets the anonymous
        // listener hand values back to this method.
        final Object[] result = new Object[2];
        Thread t = new Thread() {
            @Override
            public void run() {
                UpdateAppUtil.checkUpdate(new UpdateAppUtil.OnCheckUpdateListener() {
                    @Override
                    public void onCheckUpdateResult(UpdateAppUtil.UpdateInfo info, int status) {
                        result[0] = status;
                        result[1] = info;
                    }
                }, false);
            }
        };
        // join makes the caller wait for run to end, so result is read only after the listener has
        // had its chance to write; if checkUpdate never calls back on that thread, both slots stay
        // null.
        t.start();
        t.join();
        return result;
    }

    @Test
    public void updateAnswerGivesNoneOptionalOrForcedUpdateForVersion77() throws Exception {
        WebServer web = WebServer.start();
        // Every server key the test changes, so the finally block can set each one back to null.
        String[] keys = {"versionCode", "versionForcedUpdating", "needUpdate", "testUpdate", "testUrl", "url"};
        // http.proxyHost and http.proxyPort are the JVM's HTTP proxy properties; together they
        // send the update request to the local WebServer.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // 77 is the installed version that every answer below is compared with.
        RcApplication.getContext().setVersionCode(77);
        try {
            System.setProperty("http.proxyPort", String.valueOf(web.port()));
            Object[] r = check();
            // With the server's default answer there is no update: status 0, no info, and the
            // new-version flag stays false.
            assertEquals(0, r[0]);
            assertNull(r[1]);
            assertFalse(RcApplication.getContext().isNewVersion());

            // 78 is above 77, so the answer becomes an optional update: status -1 and an info that
            // is not forced. Even with "url" set empty, the info still carries the default
            // download address.
            web.update("versionCode", "78");
            web.update("url", "");
            r = check();
            UpdateAppUtil.UpdateInfo info = (UpdateAppUtil.UpdateInfo) r[1];
            assertEquals(-1, r[0]);
            assertFalse(info.isForce());
            assertEquals("Bug fixes.", info.getUpdateMessage());
            assertEquals("http://update.voicechat.example/download/Client.apk", info.getUrl());
            assertTrue(RcApplication.getContext().isNewVersion());

            // A forced-updating version equal to the offered 78 turns the same update into a
            // forced one; it is cleared right after so that the list cases start unforced.
            web.update("versionForcedUpdating", "78");
            assertTrue(((UpdateAppUtil.UpdateInfo) check()[1]).isForce());
            web.update("versionForcedUpdating", null);

            // Listed versions must update: "needUpdate" from the url, "testUpdate" from the test url.
            web.update("needUpdate", "[{\"version\":76}]");
            // A list holding only 76 leaves 77 unforced, and adding 77 forces it, so only the
            // running version's presence in the list counts.
            assertFalse(((UpdateAppUtil.UpdateInfo) check()[1]).isForce());
            web.update("needUpdate", "[{\"version\":76},{\"version\":77}]");
            assertTrue(((UpdateAppUtil.UpdateInfo) check()[1]).isForce());
            // A test list naming 77 forces the update and swaps the download address for the test
            // url.
            web.update("testUpdate", "[{\"version\":77}]");
            web.update("testUrl", "http://update.voicechat.example/download/Test.apk");
            info = (UpdateAppUtil.UpdateInfo) check()[1];
            assertTrue(info.isForce());
            assertEquals("http://update.voicechat.example/download/Test.apk", info.getUrl());

            // No answer at all.
            ServerSocket closed = new ServerSocket(0);
            // Opening port 0 and closing it gives a port where nothing listens, so the request
            // fails. The status is 1, and the new-version flag drops back to false although the
            // previous check had set it true.
            closed.close();
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            r = check();
            assertEquals(1, r[0]);
            assertFalse(RcApplication.getContext().isNewVersion());
        } finally {
            // Puts the proxy back on the server and clears every key, so later tests get the
            // default answers even if an assertion failed.
            System.setProperty("http.proxyPort", String.valueOf(web.port()));
            for (String key : keys) {
                web.update(key, null);
            }
        }
    }

    private static TextEditorActivity editor(ProfileActivity profile, int edit) {
        // Under Robolectric the click only records the started intent. getNextStartedActivity
        // consumes it, so each editor needs its own click.
        profile.findViewById(edit).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        // The editor is built from the recorded intent, so it receives the same extras the profile
        // sent.
        return Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
    }

    /** Types the text and taps OK; the text returned, or null if the editor refused it. */
    private static String ok(TextEditorActivity editor, String text) {
        ((EditText) editor.findViewById(R.id.text_editor_main_content)).setText(text);
        editor.findViewById(R.id.rc_title_bar_right).performClick();
        // The editor accepted the text only if it is finishing; its result intent then carries the
        // text under "content".
        return editor.isFinishing() ? shadowOf(editor).getResultIntent().getStringExtra("content") : null;
    }

    @Test
    public void profileEditorsTakeNicksOf2To32AndSignsUpTo252() {
        // The roster carries the same uid as the application, so the profile shown is the user's
        // own.
        RcApplication.getContext().setUid(10001);
        Roster me = new Roster();
        me.setUid(10001);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("roster", me)).setup().get();

        // The refusal toast is this string formatted with the bounds 2 and 32.
        String between = RcApplication.getContext().getString(R.string.input_too_long_between, 2, 32);
        assertNull(ok(editor(profile, R.id.profile_main_nick_edit), ""));
        // " A " trims to "A", which counts 1 and so falls below 2; the refusal shows the between
        // toast.
        assertNull(ok(editor(profile, R.id.profile_main_nick_edit), " A "));
        assertEquals(between, ShadowToast.getTextOfLatestToast());
        // Spaces around the nick are dropped; a wide character counts two.
        assertEquals("Al", ok(editor(profile, R.id.profile_main_nick_edit), "  Al\u3000"));
        assertEquals("\u611b", ok(editor(profile, R.id.profile_main_nick_edit), "\u611b"));
        // More than 32 can't be typed: the text stays as it was.
        TextEditorActivity nick = editor(profile, R.id.profile_main_nick_edit);
        EditText field = (EditText) nick.findViewById(R.id.text_editor_main_content);
        // The field holds 31 characters, and appending a wide one would make 33, over 32, so the
        // append is dropped whole.
        field.setText("0123456789012345678901234567890");
        field.append("\u611b");
        assertEquals("0123456789012345678901234567890", field.getText().toString());

        // The signature may be empty, and can't be longer than 252.
        assertEquals("", ok(editor(profile, R.id.profile_main_sign_edit), ""));
        StringBuilder sign = new StringBuilder();
        // 253 characters is one over 252; setting them in one go is refused, and the field keeps
        // "short" instead of a shortened text.
        for (int i = 0; i < 253; i++) {
            sign.append('s');
        }
        field = (EditText) editor(profile, R.id.profile_main_sign_edit).findViewById(R.id.text_editor_main_content);
        field.setText("short");
        field.setText(sign);
        assertEquals("short", field.getText().toString());
    }

    @Test
    public void voiceGroupTextsSoundAndVibrateOnlyWhenTheUserSwitchedThemOn() {
        // Collects a shadow for each MediaPlayer the app creates, so the list's size counts the
        // sounds that were started.
        final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
        // Every media source reports a 500 ms duration with no preparation delay, so the app's
        // player can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        Vibrator vibrator = (Vibrator) RcApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        RcApplication.getContext().setUid(10001);

        // Off unless switched on.
        ChannelManager.getInstance().vgMessageArrived(10002, "hi");
        assertEquals(0, sounds.size());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        SharedPreferencesUtil.getInstance().setVgRemindSoundOn(true);
        ChannelManager.getInstance().vgMessageArrived(10002, "hi");
        assertEquals(1, sounds.size());
        // The sound comes from the raw new-message resource, and turning on sound alone does not
        // vibrate.
        assertEquals(R.raw.im_new_msg_notity, sounds.get(0).getSourceResId());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        SharedPreferencesUtil.getInstance().setVgRemindVibrateOn(true);
        ChannelManager.getInstance().vgMessageArrived(10002, "hi");
        // With vibrate also on, the phone vibrates for 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // The switches are alice's: another user on this phone keeps the defaults.
        RcApplication.getContext().setUid(10003);
        ChannelManager.getInstance().vgMessageArrived(10002, "hi");
        assertEquals(2, sounds.size());
    }
}
