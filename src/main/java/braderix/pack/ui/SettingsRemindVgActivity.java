/*
 * Shows two on/off toggles, sound and vibrate, for the vg reminders, whose keys use the sp_key_vg_
 * prefix so they stay apart from the IM ones. initViews binds the toggles and makes this activity
 * their listener. initDatas then restores each toggle from a per-user boolean. onCheckedChanged
 * writes each change through the SharedPreferencesUtil setter picked by view id.
 */
package braderix.pack.ui;

import android.os.Bundle;
import android.view.View;

import braderix.pack.R;
import braderix.utils.SharedPreferencesUtil;
import braderix.views.RcToggleLayout;

/**
 * 大厅及频道消息提醒
 *
 */
public class SettingsRemindVgActivity extends BasicActivity implements View.OnClickListener,
        RcToggleLayout.OnCheckedChangedListener {
    private RcToggleLayout mSoundLayout, mVibrateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_remind_vg);
        initViews();
        initDatas();
    }

    /**
     * Both settings default to off when no value is stored. Each key ends in the current user's
     * uid, so accounts do not share them.
     */
    private void initDatas() {
        boolean isChecked = SharedPreferencesUtil.getInstance().getBoolean(
                "sp_key_vg_remind_sound_" + RcApplication.getContext().getUid(), false);
        mSoundLayout.setChecked(isChecked);

        boolean isVibrateChecked = SharedPreferencesUtil.getInstance().getBoolean(
                "sp_key_vg_remind_vibrate_" + RcApplication.getContext().getUid(), false);
        mVibrateLayout.setChecked(isVibrateChecked);
    }

    private void initViews() {
        initTitle(R.string.back, R.string.settings_message_remind_vg, 0);
        mSoundLayout = (RcToggleLayout) findViewById(R.id.settings_remind_vg_sound);
        mVibrateLayout = (RcToggleLayout) findViewById(R.id.settings_remind_vg_vibrate);
        mSoundLayout.setOnCheckedChangedListener(this);
        mVibrateLayout.setOnCheckedChangedListener(this);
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
     * Ids other than the two toggles fall through without a write. Each change is stored as soon
     * as it happens.
     */
    @Override
    public void onCheckedChanged(RcToggleLayout view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.settings_remind_vg_sound:
                SharedPreferencesUtil.getInstance().setVgRemindSoundOn(isChecked);
                break;
            case R.id.settings_remind_vg_vibrate:
                SharedPreferencesUtil.getInstance().setVgRemindVibrateOn(isChecked);
                break;
        }
    }
}
