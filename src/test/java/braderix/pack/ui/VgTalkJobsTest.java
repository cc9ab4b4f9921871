/*
 * Drives more voice-group jobs through the app's screens: talking and listening, the mic queue,
 * card nicks, invitations, and applying for or quitting membership. The UI tests act through
 * Device.run and wait with until. They read the other accounts' side back from server commands,
 * and heard parses the server's report of voice frames received from the device. The frame-size
 * test skips the screens. It uses XRecorder and XPlayer directly and sees their audio through
 * ShadowAudioTrack listeners and an arrive loop that waits up to 60 s for the audio thread.
 */
package braderix.pack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ElvoTra.Package.XPlayer;
import ElvoTra.Package.XRecorder;
import JNI.pack.ProtoInterface;
import braderix.pack.R;
import standin.Device;

/**
 * More voice-group jobs through the real screens on the device stand-in: talk, listen,
 * the mic queue, the card nick, invitations, applying for and quitting membership; and the audio
 * frame sizes the recorder and player use.
 */
public class VgTalkJobsTest extends JobSteps {

    /**
     * Uid of the logged-in account, used for ProtoInterface queries about queue place, card nick
     * and role.
     */
    private static final int ALICE = 10001;

    /** The voice frames that account heard from the device since the last look, and their level. */
    private static double[] heard(String who) {
        // Captures the frame count and the level; the duration is skipped. A report "voice from
        // the device: 12 frames, 0.96 s, level -20.5 dBFS" gives {12, -20.5}. With no such line
        // the result is {0, 0}. Each call also resets the account's record, which lets callers
        // drain it.
        Matcher m = Pattern.compile("voice from the device: (\\d+) frames, \\S+ s, level (\\S+) dBFS")
                .matcher(server("as " + who + " heard"));
        return m.find() ? new double[] {Integer.parseInt(m.group(1)), Double.parseDouble(m.group(2))} : new double[] {0, 0};
    }

    /** The more menu of the group screen, opened. */
    private static View moreMenu(Device d) throws Exception {
        d.run("click rc_title_bar_right");
        // The popup is the application's latest one, so every call opens a fresh menu and returns
        // its view.
        PopupWindow pw = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return pw.getContentView();
    }

    /** Job 1 and who may speak: anyone in free mode, a manager in mic-queue mode; a visitor is refused in chair mode and must queue first in mic-queue mode. */
    @Test
    public void talkAndWhoMaySpeak() throws Exception {
        Device d = loggedIn("alice");
        join(d, "8801");
        d.run("click single_vg_mode_top_mic_1_all");
        // In 8801's default mode the first click starts speaking at once.
        assertTrue(RcApplication.getContext().isMicSpeaking());
        until(d, () -> {
            double[] voice = heard("bob");
            // A level above -40 dBFS shows that real sound arrived, not silence.
            return voice[0] > 0 && voice[1] > -40;
        });
        d.run("click single_vg_mode_top_mic_1_all", "wait 300");
        assertFalse(RcApplication.getContext().isMicSpeaking());
        // This drain drops frames sent before the stop took effect, so the next reading after 800
        // ms must be 0.
        heard("bob");
        d.run("wait 800");
        assertEquals(0, heard("bob")[0], 0);

        // Bob changes the group's style and alice, a manager, may still speak.
        server("as bob style 2");
        d.run("wait 500", "click single_vg_mode_top_mic_1_all");
        until(d, () -> heard("bob")[0] > 0);
        // back leaves the group screen before the next join.
        d.run("click single_vg_mode_top_mic_1_all", "back", "wait 300");

        server("as carol join 8805");
        server("as carol style 1");
        join(d, "8805");
        d.run("click single_vg_mode_top_mic_1_all");
        // After carol sets style 1, the mic click is refused with the manager-mode reason.
        assertEquals(str(R.string.vg_say_limited_reason_managermode), ShadowToast.getTextOfLatestToast());
        server("as carol style 2");
        // After style 2 the refusal says to queue first, nothing is sent and carol hears no
        // frames.
        d.run("wait 500", "click single_vg_mode_top_mic_1_all", "wait 500");
        assertEquals(str(R.string.vg_queue_first), ShadowToast.getTextOfLatestToast());
        assertFalse(RcApplication.getContext().isMicSpeaking());
        assertEquals(0, heard("carol")[0], 0);
    }

    /** A manager speaking outside the mic queue still can stop speaking after someone queues. */
    @Test
    public void managerSpeakingOutsideTheQueueStopsAfterTheQueueChanges() throws Exception {
        Device d = loggedIn("alice");
        join(d, "8801");
        server("as bob style 2");
        d.run("wait 500", "click single_vg_mode_top_mic_1_all");
        until(d, () -> heard("bob")[0] > 0);
        server("as bob queue");
        Activity chat = page(d, SingleVgActivityGroup.TAG_CHATTING);
        // Bob queuing puts one entry in the speaking list, and alice's button still offers to
        // stop.
        until(d, () -> ((ListView) chat.findViewById(R.id.single_vg_mode_speakinglist)).getCount() == 1);
        assertEquals(str(R.string.vg_stop_speaking), text(chat, R.id.single_vg_mode_top_mic_2_all));
        server("as bob unqueue");
        until(d, () -> ((ListView) chat.findViewById(R.id.single_vg_mode_speakinglist)).getCount() == 0);
        assertEquals(str(R.string.vg_stop_speaking), text(chat, R.id.single_vg_mode_top_mic_2_all));
        // The button still stops speaking after the queue changed twice; the drain and the 800 ms
        // wait then show no frames.
        d.run("click single_vg_mode_top_mic_1_all", "wait 300");
        heard("bob");
        d.run("wait 800");
        assertEquals(0, heard("bob")[0], 0);
    }

    /** Job 2: another member's voice is played on the AudioTrack, not while the sound is off. */
    @Test
    public void listenAndSoundOff() throws Exception {
        final AtomicLong sound = new AtomicLong();
        // A buffer with any nonzero byte adds half its byte count, once, through the early return;
        // all-zero buffers count nothing.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data) {
                if (b != 0) {
                    sound.addAndGet(data.length / 2);
                    return;
                }
            }
        });
        Device d = loggedIn("alice");
        join(d, "8801");
        server("as bob talk 1.5");
        until(d, () -> sound.get() > 0);

        // While sound is on the item offers to turn it off. After the click, a newly opened menu
        // offers to turn it on.
        View menu = moreMenu(d);
        assertEquals(str(R.string.sound_off), text(menu, R.id.single_vg_more_popup_soundoff));
        d.run("click single_vg_more_popup_soundoff");
        assertEquals(str(R.string.sound_on), text(moreMenu(d), R.id.single_vg_more_popup_soundoff));
        d.run("back");
        // Reset after the menu closes, so only buffers written while sound is off count. Two
        // seconds covers bob's one-second talk.
        sound.set(0);
        server("as bob talk 1");
        d.run("wait 2000");
        assertEquals(0, sound.get());

        // Clicking the item again turns sound back on, and bob is heard.
        d.run("click rc_title_bar_right", "click single_vg_more_popup_soundoff");
        server("as bob talk 1");
        until(d, () -> sound.get() > 0);
    }

    /** Job 3: the queue's list, place and header, waiting for the turn, speaking on it, leaving; refusals 10 and 9. */
    @Test
    public void micQueue() throws Exception {
        Device d = loggedIn("alice");
        server("as carol join 8805");
        // Carol queues before alice arrives, so the queue header shows her on joining.
        server("as carol queue");
        join(d, "8805");
        Activity chat = page(d, SingleVgActivityGroup.TAG_CHATTING);
        until(d, () -> text(chat, R.id.single_vg_mode_top_hint).equals("Carol"));
        assertEquals(str(R.string.vg_mode_mic), text(chat, R.id.single_vg_mode_top_name));

        d.run("click single_vg_mode_top", "click single_vg_mode_queue_all");
        ListView queue = (ListView) chat.findViewById(R.id.single_vg_mode_speakinglist);
        // Alice goes behind carol, and the queue button turns into the one for leaving the queue.
        until(d, () -> texts(queue).equals("Carol|Alice|"));
        assertEquals(str(R.string.vg_out_queue), text(chat, R.id.single_vg_mode_queue_all));
        assertTrue(ProtoInterface.getInstance().inMicQueue(ALICE));
        d.run("click single_vg_mode_top_mic_2_all");
        // Alice is not first, so she may not speak yet.
        assertEquals(str(R.string.vg_say_limited_reason_micmode_notfirst), ShadowToast.getTextOfLatestToast());

        server("as carol unqueue");
        until(d, () -> texts(queue).equals("Alice|"));
        // With carol gone alice is first; the click starts speaking, and carol hears frames.
        d.run("click single_vg_mode_top_mic_2_all");
        assertEquals(str(R.string.vg_stop_speaking), text(chat, R.id.single_vg_mode_top_mic_2_all));
        until(d, () -> heard("carol")[0] > 0);

        // Leaving the queue stops speaking and empties the list.
        d.run("click single_vg_mode_queue_all");
        assertEquals(str(R.string.vg_queue), text(chat, R.id.single_vg_mode_queue_all));
        until(d, () -> queue.getCount() == 0);
        assertFalse(ProtoInterface.getInstance().inMicQueue(ALICE));
        assertFalse(RcApplication.getContext().isMicSpeaking());

        server("as carol micmute on");
        d.run("wait 300", "click single_vg_mode_queue_all");
        // Once carol mutes the mic, queuing is refused with the mic-limited reason.
        assertEquals(str(R.string.vg_say_limited_reason_mic_limited), ShadowToast.getTextOfLatestToast());
        // Kept so the wait below can tell when the switch to item 1 has taken effect.
        int channel = ProtoInterface.getInstance().getCurChannelID_jni();
        d.run("click single_vg_main_tag_list", "wait 1500", "click single_vg_list_group_item_name 1");
        until(d, () -> ProtoInterface.getInstance().getCurChannelID_jni() != channel && !ShadowDialog.getLatestDialog().isShowing());
        d.run("wait 1000", "click single_vg_mode_top", "click single_vg_mode_queue_all");
        // In that channel alice is refused as a visitor and stays out of the queue.
        assertEquals(str(R.string.vg_say_limited_reason_visitor_queuemiclimited), ShadowToast.getTextOfLatestToast());
        assertFalse(ProtoInterface.getInstance().inMicQueue(ALICE));
    }

    /** Job 4: the card nick set from the more menu is the server's and shows in the member list. */
    @Test
    public void cardNick() throws Exception {
        Device d = loggedIn("alice");
        join(d, "8801");
        d.run("click single_vg_main_tag_members");
        View members = page(d, SingleVgActivityGroup.TAG_MEMBERS).findViewById(R.id.single_vg_members_main_list);
        until(d, () -> texts(members).equals("Alice|Bob|"));
        d.run("click rc_title_bar_right", "click single_vg_more_popup_editcardnick",
                "type text_editor_main_content Lead singer", "click rc_title_bar_right");
        // The card nick replaces alice's entry in the member list and is also the server's value.
        until(d, () -> texts(members).equals("Lead singer|Bob|"));
        assertEquals("Lead singer", ProtoInterface.getInstance().getSessionCardNick_jni(ALICE));
    }

    /** Job 5: an invitation lands in the inviter's channel; friends invited from the group get it. */
    @Test
    public void invitations() throws Exception {
        Device d = loggedIn("alice");
        server("as bob move 2");
        server("as bob invite alice");
        // Taps the notification by its title, which is the inviter's name.
        tapNotification(d, "Bob");
        assertTrue(d.front() instanceof InvitedJoinVgActivity);
        assertEquals(1, statusBar().size()); // the tapped one was auto-cancel; "RC is running" stays
        d.run("click invited_join_vg_accept");
        until(d, () -> d.front() instanceof SingleVgActivityGroup && ProtoInterface.getInstance().getCurChannelID_jni() > 0);
        // Accepting lands in bob's channel 2, not the hall.
        assertEquals(2, ProtoInterface.getInstance().getCurChannelID_jni());

        d.run("click rc_title_bar_right", "click single_vg_more_popup_invite_join");
        assertTrue(d.front() instanceof FrdSelectorActivity);
        // Selects only row 0 and confirms, so carol gets the invitation and bob does not.
        d.run("row frd_selector_list 0", "click frd_selector_item_checkbox", "click rc_title_bar_right");
        until(d, () -> server("as carol inbox").contains("alice invites you into voice group"));
        assertEquals(str(R.string.invite_sent), ShadowToast.getTextOfLatestToast());
        assertFalse(server("as bob inbox").contains("invites you"));
    }

    /** Job 6: a "members only" refusal leads to the application; the accepted result lets one in. */
    @Test
    public void applyForMembership() throws Exception {
        Device d = loggedIn("alice");
        d.run("type vgs_main_channel_id 2000202", "click vgs_main_join_channel");
        until(d, () -> dialogText().equals(str(R.string.vg_cfm_applyfor_member)));
        d.run("click rc_dialog_bottom_ok", "wait 500");
        assertTrue(d.front() instanceof ApplyforVgMemberActivity);
        d.run("type applyfor_vg_member_content I study there", "click rc_title_bar_right");
        until(d, () -> str(R.string.vg_applyfor_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The application reaches the group's member with the group's name, its id and the typed
        // reason.
        assertTrue(server("as carol inbox").contains("alice applies for membership of Study Group (2000202): I study there"));

        server("as carol approve alice 2000202");
        // Approval makes the device join the group, named Study Group.
        until(d, () -> d.front() instanceof SingleVgActivityGroup && ProtoInterface.getInstance().getCurChannelID_jni() > 0);
        assertEquals("Study Group", ProtoInterface.getInstance().getCurSessionName_jni());
        tapNotification(d, "Study Group");
        assertTrue(d.front() instanceof ApplyforVgMemberResultActivity);
        // The result screen shows the accepted string formatted with the group's name.
        assertEquals(String.format(str(R.string.vg_applyfor_member_accepted), "Study Group"),
                text(d.front(), R.id.applyfor_vg_member_result_text));
        d.run("click applyfor_vg_member_result_join");
        until(d, () -> d.front() instanceof SingleVgActivityGroup);
    }

    /** Job 7: a membership invitation accepted makes one a member; declined, not. */
    @Test
    public void memberInvitation() throws Exception {
        Device d = loggedIn("alice");
        server("as carol memberinvite alice 8805 Come sing with us");
        tapNotification(d, "Open Mic");
        assertTrue(d.front() instanceof InvitedVgMemberActivity);
        assertEquals("Come sing with us", text(d.front(), R.id.invited_vg_member_content2));
        d.run("click invited_vg_member_accept");
        until(d, () -> !(d.front() instanceof InvitedVgMemberActivity)
                && ProtoInterface.getInstance().getSession_jni().contains("\"sessionID\":2000505"));
        assertTrue(server("as carol inbox").contains("alice accepted"));

        server("as carol memberinvite alice 2000202");
        tapNotification(d, "Study Group");
        d.run("click invited_vg_member_decline");
        until(d, () -> server("as carol inbox").contains("alice declined"));
        assertFalse(d.front() instanceof InvitedVgMemberActivity);
        // Declining tells the inviter and adds no entry for 2000202.
        assertFalse(ProtoInterface.getInstance().getSession_jni().contains("\"sessionID\":2000202"));
    }

    /** Job 7: an invitation sent twice and accepted once; the other, accepted too, is refused and lets go of the screen. */
    @Test
    public void memberInvitationAnsweredTwice() throws Exception {
        final Device d = loggedIn("alice");
        server("as carol memberinvite alice 8805 Come");
        server("as carol memberinvite alice 8805 Again");
        tapNotification(d, "Open Mic");
        d.run("click invited_vg_member_accept");
        // The first accept is answered before the second invitation is opened.
        until(d, () -> !(d.front() instanceof InvitedVgMemberActivity) && server("as carol inbox").contains("alice accepted"));
        tapNotification(d, "Open Mic");
        d.run("click invited_vg_member_accept");
        // The second accept ends with the progress dialog closed while the invitation screen is
        // still in front.
        until(d, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(d.front() instanceof InvitedVgMemberActivity);
    }

    /** Job 8: quitting membership from the more menu; the menu then offers to apply. */
    @Test
    public void quitMembership() throws Exception {
        Device d = loggedIn("alice");
        join(d, "8801");
        d.run("click rc_title_bar_right", "click single_vg_more_popup_quitmember", "click rc_dialog_bottom_ok");
        until(d, () -> str(R.string.vg_quiti_member_suc).equals(ShadowToast.getTextOfLatestToast()));
        // After quitting, the role value for the first argument 1 is below 100, and the session
        // JSON no longer lists 2000101.
        assertTrue(ProtoInterface.getInstance().getRoler_jni(ALICE, 1) < 100);
        assertFalse(ProtoInterface.getInstance().getSession_jni().contains("\"sessionID\":2000101"));
        View menu = moreMenu(d);
        // The reopened menu hides the quit item and shows the apply item instead.
        assertEquals(View.GONE, menu.findViewById(R.id.single_vg_more_popup_quitmember).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.single_vg_more_popup_applyformember).getVisibility());
    }

    /** Waits for the audio thread's first block; fails after 60 s, as the jobs' waits do. */
    private static void arrive(List<?> blocks) throws Exception {
        // Polls every 20 ms; the loop stops on the first block or at the 60 s deadline, and the
        // assert then fails if none came.
        for (long end = System.currentTimeMillis() + 60000; blocks.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertFalse("no audio block came in 60 s", blocks.isEmpty());
    }

    /** The recorder's 80 ms blocks at 8 kHz, and the player's frames per rate (others refused); a played block reaches the AudioTrack. */
    @Test
    public void audioFrameSizes() throws Exception {
        final List<Integer> blocks = new CopyOnWriteArrayList<Integer>();
        XRecorder recorder = new XRecorder();
        // 80 ms at 8 kHz is 640 samples, and a 1280-byte block means two bytes per sample. The
        // recorder's buffer must hold at least three blocks.
        assertTrue(recorder.initRecording(8000, 1, pcm -> blocks.add(pcm.length)) >= 3 * 1280);
        recorder.start();
        arrive(blocks);
        // Freed once the first block has arrived; only that block's size is checked.
        recorder.free();
        assertEquals(1280, (int) blocks.get(0));

        XPlayer player = new XPlayer();
        // Pairs of sample rate and frame size in bytes. For each, initPlaying's buffer must hold
        // at least four frames.
        int[][] frames = {{8000, 320}, {16000, 2560}, {48000, 8192}};
        for (int[] f : frames) {
            assertTrue(player.initPlaying(f[0], 1) >= 4 * f[1]);
            assertEquals(f[1], player.getFrameSize());
        }
        try {
            player.initPlaying(44100, 1);
            // fail() throws an AssertionError, which is not a RuntimeException and so is not
            // swallowed by the catch. Only a refusal of 44100 passes.
            fail();
        } catch (RuntimeException expected) {
        }

        final List<byte[]> written = new CopyOnWriteArrayList<byte[]>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Keeps only buffers written at 16000 Hz that start with a nonzero byte, so silent
            // buffers and the other rates' tracks are skipped.
            if (data.length > 0 && data[0] != 0 && format.getSampleRate() == 16000) {
                written.add(data);
            }
        });
        player.initPlaying(16000, 1);
        player.start();
        // One 16 kHz frame of 2560 bytes, all set to 7, so it is nonzero.
        byte[] block = new byte[2560];
        Arrays.fill(block, (byte) 7);
        player.play(block, 0, block.length);
        arrive(written);
        player.free();
        // The frame reaches the AudioTrack as exactly one buffer, byte for byte equal to the
        // input.
        assertEquals(1, written.size());
        assertTrue(Arrays.equals(block, written.get(0)));
    }
}
