/*
 * Shows the About screen: the back arrow in the title bar closes the page, and the version line is
 * filled in from the installed package.
 */
package net.torverex.android.library;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.library.widget.TitleLayout;
import net.torverex.android.singlezone.library.R;

/**
 * 关于：应用名称、版本、邮箱和网址
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TitleLayout titleView = (TitleLayout) findViewById(R.id.about_titleView);
		titleView.setLeftImageViewOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView version = (TextView) findViewById(R.id.version_name);
		try {
			// The version name is read from this app's own package info. If the lookup fails, the
			// exception is only printed, and the text view keeps whatever its layout gave it.
			version.setText("版本：" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
