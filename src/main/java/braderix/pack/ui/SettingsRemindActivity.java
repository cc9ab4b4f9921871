/*
 * Shows the message-reminder settings menu, made of two rows that each open their own screen. The
 * row with id settings_remind_im starts SettingsRemindIMActivity, and the row settings_remind_vg
 * starts SettingsRemindVgActivity, both through startActivityInRC. A click on the view with id
 * rc_title_bar_left finishes the activity.
 */
package braderix.pack.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import braderix.pack.R;
import braderix.views.RcCommonRowView;

/**
 * 设置消息提醒页
 *
 */
public class SettingsRemindActivity extends BasicActivity implements View.OnClickListener,
        RcCommonRowView.OnCommonRowLayoutClickListener {
    /**
     * Both rows use this activity as their row-click listener, so onRowClick tells them apart by
     * view id.
     */
    private RcCommonRowView mRemindIMView, mRemindVgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_remind);
        initViews();
        initDatas();
    }

    /**
     * Has no body, so this page loads no stored settings of its own.
     */
    private void initDatas() {

    }

    private void initViews() {
        initTitle(R.string.back, R.string.settings_remind, 0);
        mRemindIMView = (RcCommonRowView) findViewById(R.id.settings_remind_im);
        mRemindVgView = (RcCommonRowView) findViewById(R.id.settings_remind_vg);
        mRemindIMView.setOnCommonRowLayoutClickListener(this);
        mRemindVgView.setOnCommonRowLayoutClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rc_title_bar_left:
                finish();
                break;
        }
    }

    @Override
    public void onRowClick(View v) {
        // Ids other than the two rows fall through and nothing is opened.
        switch (v.getId()) {
            case R.id.settings_remind_im:
                Intent intent = new Intent(this, SettingsRemindIMActivity.class);
                startActivityInRC(intent);
                break;
            case R.id.settings_remind_vg:
                intent = new Intent(this, SettingsRemindVgActivity.class);
                startActivityInRC(intent);
                break;
        }
    }
}
