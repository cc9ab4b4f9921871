/*
 * Shows the app version on the about screen, falling back to the unknown string when the package
 * lookup throws.
 */
package braderix.pack.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import braderix.pack.R;

/**
 * 关于: shows the version of the app.
 */
public class AboutActivity extends BasicActivity {

	private TextView mVersionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initTitle(R.string.back, R.string.about, 0);
		mVersionView = (TextView) findViewById(R.id.about_version);

		String versionName;
		try {
			versionName = getAppVersionName();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = getResources().getString(R.string.unknown);
		}
		// String.format puts versionName, or that fallback text, into the format specifier of
		// version_description.
		mVersionView.setText(String.format(getResources().getString(R.string.version_description), versionName));
	}
}
