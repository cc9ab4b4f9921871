/*
 * Runs under Robolectric against SharedPreferencesUtil's singleton. One test writes each setting
 * through its setter and reads it back by raw key or through RcApplication, including the per-user
 * remind switches and their removal by deleteAccountSp. The other fills the message table and
 * checks that setMaxIdBefore51 records the largest id on its first call and leaves it alone on
 * later ones.
 */
package braderix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import braderix.db.IMMessageDbHelper;
import braderix.db.RcDbHelperManager;
import braderix.pack.model.IMMessage;
import braderix.pack.ui.RcApplication;
import standin.Device;

/**
 * Each setter writes the key its readers name (missing setters/keys would lose the value).
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilTest {

    @Before
    public void newProcess() throws Exception {
        // Device.newProcess resets the app's statics, closes the database and rebuilds its
        // singletons, so each test begins as a fresh process.
        Device.newProcess();
    }

    @Test
    public void settingsReadBackUnderTheirKeys() {
        SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance();
        sp.setUid(4711);
        sp.setAccount("alice");
        sp.setUpdateSesskey("key=1");
        sp.setLoginTime(1000L);
        sp.setExceptionTime(2000L);
        sp.setChatTextSize(3);
        sp.setScreenWidth(480);
        sp.setScreenHeight(800);
        // Every read below passes a default that differs from the value set (0 for 4711, 1 for 3),
        // so a setter writing some other key fails the assert instead of passing on the default.
        assertEquals(4711, sp.getInt("sp_key_user_id", 0));
        assertEquals("alice", sp.getString("sp_key_user_account", ""));
        assertEquals("key=1", sp.getString("sp_key_user_update_sesskey", ""));
        assertEquals(1000L, sp.getLong("sp_key_login_time", 0));
        assertEquals(2000L, sp.getLong("sp_key_exception_time", 0));
        assertEquals(3, sp.getInt("sp_key_im_chat_textsize", 1));
        assertEquals(480, sp.getScreenWidth());
        assertEquals(800, sp.getScreenHeight());
        // RcApplication reads the uid back from the settings
        assertEquals(4711, RcApplication.getContext().getUid());

        // remind switches are per user: the setters append the current uid
        sp.setRemindDisplayOn(false);
        sp.setRemindSoundOn(false);
        sp.setRemindVibrateOn(true);
        sp.setRemindHideContentOn(true);
        sp.setVgRemindSoundOn(true);
        sp.setVgRemindVibrateOn(true);
        assertFalse(sp.getBoolean("sp_key_remind_display_4711", true));
        assertFalse(sp.getBoolean("sp_key_remind_sound_4711", true));
        assertTrue(sp.getBoolean("sp_key_remind_vibrate_4711", false));
        assertTrue(sp.getBoolean("sp_key_remind_hide_content_4711", false));
        assertTrue(sp.getBoolean("sp_key_vg_remind_sound_4711", false));
        assertTrue(sp.getBoolean("sp_key_vg_remind_vibrate_4711", false));

        // deleting the account drops its switches
        sp.deleteAccountSp(4711);
        // With the switch gone, getBoolean falls back to its default true, not the false stored
        // before; the next line checks a vg switch the same way from the other side.
        assertTrue(sp.getBoolean("sp_key_remind_display_4711", true));
        assertFalse(sp.getBoolean("sp_key_vg_remind_vibrate_4711", false));
    }

    @Test
    public void maxIdBeforeTheUpgradeIsStoredOnceUnderItsKey() {
        // newProcess closed the database, so the helper manager is opened again before any insert.
        RcDbHelperManager.getInstance(RcApplication.getContext()).open();
        IMMessageDbHelper helper = IMMessageDbHelper.getInstance(RcApplication.getContext());
        IMMessage imm = new IMMessage();
        imm.setUid(1);
        helper.insertIMMessage(imm);
        // The test takes insertIMMessage's return value as the id of the row just added, so the
        // stored maximum must be this second row's id, not the first's.
        long last = helper.insertIMMessage(imm);

        SharedPreferencesUtil.getInstance().setMaxIdBefore51();
        // read as RcApplication.getBefore50MaxId does
        assertEquals(last, SharedPreferencesUtil.getInstance().getInt("sp_key_old_maxid_before50", -1));

        // later starts keep it, so newer messages are not taken for old ones
        helper.insertIMMessage(imm);
        SharedPreferencesUtil.getInstance().setMaxIdBefore51();
        assertEquals(last, SharedPreferencesUtil.getInstance().getInt("sp_key_old_maxid_before50", -1));
    }
}
