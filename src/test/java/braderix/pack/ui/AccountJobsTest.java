/*
 * End-to-end account tests that drive the app's screens through a Device, which runs text commands
 * (type, click, enter, back, wait, launch, notify, server) against view ids, while server(...)
 * reports what the server sees. A test either begins with the JobSteps helpers started, signedIn
 * or loggedIn, or it calls Device.newProcess and seeds the database first. Asynchronous steps are
 * awaited with until. The tests then check the front activity, the toasts, the saved RcAccount
 * rows, the server's "who" answer and the phase held by RcApplication.
 */
package braderix.pack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import JNI.pack.ProtoInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import braderix.db.AccountDbHelper;
import braderix.db.RcDbHelperManager;
import braderix.pack.R;
import braderix.pack.model.RcAccount;
import braderix.service.RcService;
import braderix.utils.ActivityUtil;
import standin.Device;

/**
 * The account jobs through the real screens on the device: log in (with its refusals), the
 * saved accounts, auto-login at the next start, kicked off, log out, quit, and back to the app
 * from the "running" notification.
 */
public class AccountJobsTest extends JobSteps {

    /**
     * Writes one account row straight into the database, without using the login screen. The
     * stored account gets a fixed suffix, while the login field shows the bare name (see the
     * saved-accounts test). The time is the login timestamp that orders the accounts: the larger
     * one is the latest.
     */
    private static void saveAccount(int uid, String account, String key, boolean remember, boolean auto, long time) {
        RcAccount ra = new RcAccount();
        ra.setUid(uid);
        ra.setAccount(account + "@braderix.com.tw");
        ra.setKey(key);
        ra.setRememberPassword(remember);
        ra.setAutoLogin(auto);
        ra.setLoginTimestamp(time);
        RcDbHelperManager.getInstance(RcApplication.getContext()).openOrNot();
        AccountDbHelper.getInstance(RcApplication.getContext()).insertAccount(ra);
    }

    @Test
    public void logInPromptsForEmptyFieldsRefusesBadOnesAndSavesTheAccount() throws Exception {
        final Device d = started();
        d.run("click login_enter");
        // The account is checked before the password, so with both fields empty only the account
        // prompt appears.
        assertEquals(str(R.string.input_account), ShadowToast.getTextOfLatestToast());
        d.run("type login_account alice", "click login_enter");
        assertEquals(str(R.string.input_password), ShadowToast.getTextOfLatestToast());

        // A wrong password is refused: the login screen stays, ready.
        int toasts = ShadowToast.shownToastCount();
        // The toast count is taken before the attempt so that until can wait for exactly one new
        // toast, the refusal.
        d.run("type login_password wrong", "click login_enter");
        until(d, () -> ShadowToast.shownToastCount() > toasts);
        assertTrue(d.front() instanceof LoginActivity);
        // Phase 1 is the value while the login screen is up; the quit test expects 0 once the app
        // has stopped.
        assertEquals(1, RcApplication.getContext().getRcPhase());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(server("who").contains("device: not logged in"));

        // Auto-login checks remember-password too; the keyboard's Go logs in.
        d.run("type login_account alice", "type login_password alice123", "click login_auto_login",
                "enter login_password");
        // The first login may land on the guide or go straight to the main screen, so either one
        // ends the wait; the main group must exist in both cases.
        until(d, () -> d.front() instanceof AppGuideActivity || d.front() instanceof MainActivityGroup);
        assertTrue(ActivityUtil.isActivityExists(MainActivityGroup.class.getCanonicalName()));
        assertTrue(server("who").contains("device: alice"));
        RcAccount saved = AccountDbHelper.getInstance(RcApplication.getContext()).getLatestAccount();
        assertEquals("alice@braderix.com.tw", saved.getAccount());
        // The stored key equals the password value that ProtoInterface holds after login, not the
        // typed text.
        assertEquals(ProtoInterface.getInstance().getPassword_jni(), saved.getKey());
        assertTrue(saved.isRememberPassword());
        assertTrue(saved.isAutoLogin());
    }

    @Test
    public void anInstallFromBeforeTheAccountTableIsUpgradedAndLogsIn() throws Exception {
        Device.newProcess();
        // rc.db as version 6 left it: no account table yet
        SQLiteDatabase old = RcApplication.getContext().openOrCreateDatabase(RcDbHelperManager.DATABASE_NAME, Context.MODE_PRIVATE, null);
        // The tables are created by hand with their old columns and the database is marked version
        // 6, so opening it through the app's helper has to bring it up to the version that has the
        // account table.
        old.execSQL("CREATE TABLE im_message(_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER,uid INTEGER,chatting_id INTEGER,from_uid INTEGER,to_uid INTEGER,message_type INTEGER,content_type INTEGER,text TEXT,media_path TEXT,media_url TEXT,media_size VARCHAR(100),media_duration VARCHAR(100),timestamp VARCHAR(100),read INTEGER,sent_result INTEGER)");
        old.execSQL("CREATE TABLE notification(_id INTEGER PRIMARY KEY AUTOINCREMENT,notification_id INTEGER,uid INTEGER,from_uid INTEGER,from_account VARCHAR(100),from_nick VARCHAR(100),notification_type INTEGER,content TEXT,timestamp VARCHAR(100),need_dealwith INTEGER,have_dealwith INTEGER,read INTEGER)");
        old.execSQL("CREATE TABLE stranger(uid INTEGER,stranger_uid INTEGER,stranger_account VARCHAR(100),stranger_nick VARCHAR(100))");
        old.execSQL("CREATE TABLE recent_voicegroup(_id INTEGER PRIMARY KEY AUTOINCREMENT,voicegroup_id INTEGER,uid INTEGER,voicegroup_name VARCHAR(100),timestamp VARCHAR(100))");
        old.execSQL("CREATE TABLE log(_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,tag VARCHAR(100),message TEXT,timestamp VARCHAR(100))");
        old.setVersion(6);
        old.close();
        // The login must save its account after the upgrade, which needs the new table.
        signedIn("alice");
        assertEquals("alice@braderix.com.tw", AccountDbHelper.getInstance(RcApplication.getContext()).getLatestAccount().getAccount());
    }

    @Test
    public void savedAccountsArePickedClearedAndDeletedAfterConfirmation() throws Exception {
        Device.newProcess();
        // bob is saved with the smaller timestamp and no remembered key; alice gets a larger
        // timestamp and a remembered key, so she is the latest.
        saveAccount(10002, "bob", "bobkey", false, false, 1700000000000L);
        saveAccount(10001, "alice", "alicekey", true, false, 1700000300000L);
        Device d = started();
        // The latest account comes first, its remembered key locked in the field.
        EditText password = (EditText) d.front().findViewById(R.id.login_password);
        assertEquals("alice", text(d.front(), R.id.login_account));
        assertEquals("alicekey", password.getText().toString());
        // A remembered key fills the field and disables it; clearing it empties the field and
        // enables it again.
        assertFalse(password.isEnabled());
        d.run("click login_clear_password");
        assertEquals("", password.getText().toString());
        assertTrue(password.isEnabled());

        // In the account list, index 1 is the older account, so the list is ordered latest first.
        d.run("click login_show_allaccounts", "click rc_dialog_list_text 1");
        assertEquals("bob", text(d.front(), R.id.login_account));
        // bob has no remembered key, so the password field stays empty.
        assertEquals("", password.getText().toString());

        // Deleting asks first; the fields then show the first account left.
        d.run("click login_show_allaccounts", "click rc_dialog_list_operation 0");
        // Operation 0 targets the first, latest account, and the confirmation dialog names it;
        // nothing is deleted before OK.
        assertTrue(dialogText().contains("alice"));
        assertEquals(2, AccountDbHelper.getInstance(RcApplication.getContext()).getAllAccounts().size());
        // The wait lets the deletion and the refresh of the fields finish before the checks.
        d.run("click rc_dialog_bottom_ok", "wait 500");
        ArrayList<RcAccount> left = AccountDbHelper.getInstance(RcApplication.getContext()).getAllAccounts();
        assertEquals(1, left.size());
        assertEquals("bob@braderix.com.tw", left.get(0).getAccount());
        assertEquals("bob", text(d.front(), R.id.login_account));
    }

    @Test
    public void autoLoginThatGetsNoAnswerFallsBackToTheLoginScreen() throws Exception {
        Device.newProcess();
        saveAccount(10001, "alice", "alicekey", true, true, 1700000000000L);
        // The link gets no answer.
        ProtoInterface.getInstance().setNetEnable_jni(false);
        final Device d = Device.boot();
        d.run("wait 3000");
        // The start screen is still in front after 3000 ms, so the timeout is longer than that.
        assertTrue(d.front() instanceof StartActivity);
        until(d, () -> d.front() instanceof LoginActivity);
        assertEquals(str(R.string.login_timeout), ShadowToast.getTextOfLatestToast());
        // The auto-login box stays checked, as it was in the saved account.
        assertTrue(((CheckBox) d.front().findViewById(R.id.login_auto_login)).isChecked());
    }

    @Test
    public void kickedOffOpensTheLoginScreenWithThePrompt() throws Exception {
        Device d = signedIn("alice");
        // The server ends the session. The app then shows the forced-logout prompt over the login
        // screen and closes the main group.
        d.run("server kick");
        until(d, () -> str(R.string.forced_logout_prompt).equals(dialogText()));
        assertTrue(d.front() instanceof LoginActivity);
        assertFalse(ActivityUtil.isActivityExists(MainActivityGroup.class.getCanonicalName()));
    }

    @Test
    public void logOutTellsTheServerAndOpensTheLoginScreen() throws Exception {
        Device d = loggedIn("alice");
        d.run("click main_tags_settings");
        // her friends see her online: the app's IM link is up
        until(d, () -> RcApplication.getContext().getMyportrait() != null && im().isConnected());
        // Kept so the test can show later that the next user gets a different portrait object.
        Object alicePortrait = RcApplication.getContext().getMyportrait();
        d.run("click settings_main_logoutRC");
        until(d, () -> d.front() instanceof LoginActivity && server("who").contains("device: not logged in"));
        assertFalse(ActivityUtil.isActivityExists(MainActivityGroup.class.getCanonicalName()));
        assertEquals(1, RcApplication.getContext().getRcPhase());
        // Another account's inbox on the server gets the offline notice.
        until(d, () -> server("as bob inbox").contains("alice went offline"));
        // The service stays for the next login, whose screens show the new user, not the last one.
        assertNotNull(RcService.getInstance());
        d.run("type login_account bob", "type login_password bob123", "click login_enter");
        until(d, () -> d.front() instanceof MainActivityGroup);
        d.run("click main_tags_settings");
        // The settings page is found by its tab tag, and its nick must show the new user rather
        // than the previous one.
        until(d, () -> text(page(d, MainActivityGroup.TAG_SETTINGS), R.id.settings_main_mynick).equals("Bob"));
        until(d, () -> RcApplication.getContext().getMyportrait() != null);
        assertNotSame(alicePortrait, RcApplication.getContext().getMyportrait());
        d.run("click settings_main_mynick");
        until(d, () -> d.front() instanceof ProfileActivity && text(d.front(), R.id.profile_main_nick).equals("Bob"));
    }

    @Test
    public void quitStopsTheAppAndTheNextStartLogsInAutomatically() throws Exception {
        final Device d = started();
        d.run("type login_account alice", "type login_password alice123", "click login_auto_login", "click login_enter");
        until(d, () -> d.front() instanceof AppGuideActivity);
        // Back leaves the guide, so the settings tab of the main screen can be clicked.
        d.run("back", "click main_tags_settings", "wait 500", "click settings_main_quit");
        // Quit ends with phase 0 and no service instance, and the keep-alive timer field of
        // ProtoInterface, read by reflection, must be null.
        until(d, () -> RcApplication.getContext().getRcPhase() == 0 && RcService.getInstance() == null);
        assertNull(d.front());
        assertNull(ReflectionHelpers.getField(ProtoInterface.getInstance(), "mKeepLiveTimer"));
        assertTrue(server("who").contains("device: not logged in"));

        // The next start finds the saved account with auto-login: no login screen to fill in.
        d.run("launch");
        // The relaunch goes straight to the main screen because the account was saved with
        // auto-login.
        until(d, () -> d.front() instanceof MainActivityGroup);
        assertTrue(server("who").contains("device: alice"));
    }

    @Test
    public void runningNotificationReopensTheMainScreenOnItsCurrentPage() throws Exception {
        Device d = loggedIn("alice");
        d.run("click main_tags_settings", "wait 500");
        MainActivityGroup main = (MainActivityGroup) d.front();
        // Back sends the app to the background and keeps the main group alive.
        d.run("back");
        assertFalse(RcApplication.getContext().isAppForeground());
        d.run("notify 0", "wait 500");
        assertTrue(RcApplication.getContext().isAppForeground());
        // The notification brings back the same MainActivityGroup instance, not a new one.
        assertSame(main, d.front());
        // Pager item 3 is the page that the settings tab had selected before going to the
        // background.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.main_content)).getCurrentItem());
    }
}
