/*
 * Shows four on/off toggles for instant-message reminders (display, sound, vibrate and hide
 * content) and stores them through SharedPreferencesUtil. onCreate finds the toggles and registers
 * this activity as their listener. initDatas then sets each toggle from a stored boolean whose key
 * ends in the current user's uid. Each later change goes through onCheckedChanged to the setter
 * that matches the view id.
 */
package braderix.pack.ui;

import android.os.Bundle;
import android.view.View;

import braderix.pack.R;
import braderix.utils.SharedPreferencesUtil;
import braderix.views.RcToggleLayout;

/**
 * 设置消息提醒页
 *
 */
public class SettingsRemindIMActivity extends BasicActivity implements View.OnClickListener,
        RcToggleLayout.OnCheckedChangedListener {
    private RcToggleLayout mDisplayLayout, mSoundLayout, mVibrateLayout, mHideContentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_remind_im);
        initViews();
        initDatas();
    }

    /**
     * Each key carries the uid, so every account has its own settings. When nothing is stored,
     * display and sound start on and vibrate and hide-content start off. For example, a uid of 42
     * reads "sp_key_remind_display_42" and defaults to true.
     */
    private void initDatas() {
        boolean isChecked = SharedPreferencesUtil.getInstance().getBoolean(
                "sp_key_remind_display_" + RcApplication.getContext().getUid(), true);
        mDisplayLayout.setChecked(isChecked);

        isChecked = SharedPreferencesUtil.getInstance().getBoolean(
                "sp_key_remind_sound_" + RcApplication.getContext().getUid(), true);
        mSoundLayout.setChecked(isChecked);

        isChecked = SharedPreferencesUtil.getInstance().getBoolean(
                "sp_key_remind_vibrate_" + RcApplication.getContext().getUid(), false);
        mVibrateLayout.setChecked(isChecked);

        isChecked = SharedPreferencesUtil.getInstance().getBoolean(
                "sp_key_remind_hide_content_" + RcApplication.getContext().getUid(), false);
        mHideContentLayout.setChecked(isChecked);
    }

    /**
     * Listeners are registered here, before initDatas calls setChecked. Whether restoring the
     * stored state also reports back through onCheckedChanged therefore depends on RcToggleLayout.
     */
    private void initViews() {
        initTitle(R.string.back, R.string.settings_message_remind_im, 0);
        mDisplayLayout = (RcToggleLayout) findViewById(R.id.settings_remind_im_display);
        mSoundLayout = (RcToggleLayout) findViewById(R.id.settings_remind_im_sound);
        mVibrateLayout = (RcToggleLayout) findViewById(R.id.settings_remind_im_vibrate);
        mHideContentLayout = (RcToggleLayout) findViewById(R.id.settings_remind_im_hid_content);
        mDisplayLayout.setOnCheckedChangedListener(this);
        mSoundLayout.setOnCheckedChangedListener(this);
        mVibrateLayout.setOnCheckedChangedListener(this);
        mHideContentLayout.setOnCheckedChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rc_title_bar_left:
                finish();
                break;
        }
    }

    /**
     * A toggle with any other id is ignored. Each value is written as soon as it changes, with no
     * separate save step when the page is left.
     */
    @Override
    public void onCheckedChanged(RcToggleLayout view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.settings_remind_im_display:
                SharedPreferencesUtil.getInstance().setRemindDisplayOn(isChecked);
                break;
            case R.id.settings_remind_im_sound:
                SharedPreferencesUtil.getInstance().setRemindSoundOn(isChecked);
                break;
            case R.id.settings_remind_im_vibrate:
                SharedPreferencesUtil.getInstance().setRemindVibrateOn(isChecked);
                break;
            case R.id.settings_remind_im_hid_content:
                SharedPreferencesUtil.getInstance().setRemindHideContentOn(isChecked);
                break;
        }
    }
}
