/*
 * Holds one saved login account with its login flags and remind settings as plain fields; only
 * getAccountLite computes anything, deriving the short account from account on each call.
 */
package braderix.pack.model;

import braderix.utils.AccountUtil;

/**
 * 登录过的账号，rc_account表中的一行
 * 
 */
public class RcAccount {

    private int uid;

    // 长账号，带后缀
    private String account;

    /**
     * key is stored and returned unchanged; the class neither checks nor transforms it.
     */
    private String key;

    /**
     * rememberPassword and autoLogin are separate flags with no link enforced here, so autoLogin
     * can be true with rememberPassword false.
     */
    private boolean rememberPassword;

    private boolean autoLogin;

    /**
     * latestUser is a plain flag; the class does not clear it on other accounts, so keeping only
     * one true is up to its callers.
     */
    private boolean latestUser;

    private long loginTimestamp;

    /**
     * A new account is stored with these values; they are the same defaults as the remind
     * settings of SettingsRemindIMActivity (sound and status bar on, vibrate off, content shown).
     */
    private boolean soundEnabled = true;

    /**
     * vibrateEnabled has no initializer, so a new account starts with it false while the three
     * other remind flags start true.
     */
    private boolean vibrateEnabled;

    private boolean statusbarRemindEnabled = true;

    private boolean statusbarContentDisplayEnabled = true;

    /**
     * ringtone starts at 0 until set; the class attaches no meaning to the number.
     */
    private int ringtone;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * The account without its suffix, as typed in the login field. Null when account is null.
     */
    public String getAccountLite() {
        // Recomputed on every call, so it follows the latest setAccount with no second field to
        // update.
        return AccountUtil.getShortAccount(account);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean isLatestUser() {
        return latestUser;
    }

    public void setLatestUser(boolean latestUser) {
        this.latestUser = latestUser;
    }

    public long getLoginTimestamp() {
        return loginTimestamp;
    }

    public void setLoginTimestamp(long loginTimestamp) {
        this.loginTimestamp = loginTimestamp;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    public boolean isStatusbarRemindEnabled() {
        return statusbarRemindEnabled;
    }

    public void setStatusbarRemindEnabled(boolean statusbarRemindEnabled) {
        this.statusbarRemindEnabled = statusbarRemindEnabled;
    }

    public boolean isStatusbarContentDisplayEnabled() {
        return statusbarContentDisplayEnabled;
    }

    public void setStatusbarContentDisplayEnabled(boolean statusbarContentDisplayEnabled) {
        this.statusbarContentDisplayEnabled = statusbarContentDisplayEnabled;
    }

    public int getRingtone() {
        return ringtone;
    }

    public void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }

}
