/*
 * Settings screen with two rows that clear cached portrait files, one row for
 * rosterIconsLocalPath() and one for vgIconsLocalPath(). A click shows a progress dialog, deletes
 * the directory's files on a new thread, then returns to the UI thread to close the dialog and
 * show a toast with the number of files deleted.
 */
package braderix.pack.ui;

import android.os.Bundle;
import android.view.View;

import braderix.pack.R;
import braderix.utils.FileUtil;
import braderix.views.RcCommonRowView;

public class SettingsClearActivity extends BasicActivity implements View.OnClickListener {

	private RcCommonRowView mPortraitsFrdView;
	private RcCommonRowView mPortraitsVgView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_clear);
		initViews();
	}

	private void initViews() {
		initTitle(R.string.back, R.string.settings_clear_sdcard, 0);
		mPortraitsFrdView = (RcCommonRowView) findViewById(R.id.settings_clear_portraits_frd);
		mPortraitsVgView = (RcCommonRowView) findViewById(R.id.settings_clear_portraits_vg);
		mPortraitsFrdView.setOnClickListener(this);
		mPortraitsVgView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings_clear_portraits_frd : {
				showProgressDialog(R.string.clearing);
				// Deletion runs off the UI thread, and the dialog and toast are posted back with
				// runOnUiThread because views may only be touched there.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						final int count = FileUtil.deleteFilesInDirectory(FileUtil
								.rosterIconsLocalPath());
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								closeProgressDialog();
								String tip = null;
								// Only a count above 1 uses the plural string, so 0 and 1 both use
								// the singular one. For example, a count of 3 fills the plural
								// string with 3.
								if (count > 1)
									tip = getResources().getString(R.string.settings_cleared_portraits_frd_plural);
								else
									tip = getResources().getString(R.string.settings_cleared_portraits_frd_singular);
								tip = String.format(tip, count);
								showToast(tip);
							}
						});
						
					}
				}).start();
				break;
			}
			case R.id.settings_clear_portraits_vg : {
				showProgressDialog(R.string.clearing);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Same flow as the row above, for the vgIconsLocalPath() directory and its
						// own tip strings.
						final int count = FileUtil.deleteFilesInDirectory(FileUtil.vgIconsLocalPath());
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								closeProgressDialog();
								String tip = null;
								if (count > 1)
									tip = getResources().getString(R.string.settings_cleared_portraits_vg_plural);
								else
									tip = getResources().getString(R.string.settings_cleared_portraits_vg_singular);
								tip = String.format(tip, count);
								showToast(tip);
							}
						});
					}
				}).start();
				break;
			}
		}
		
	}
}
