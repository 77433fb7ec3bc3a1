/*
 * Screen that shows the about page with a simple title bar and the installed version name, which
 * it reads from the package manager.
 */
package com.dranovel.market.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dranovel.market.R;

/**
 * 关于：应用名称和版本
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 隐藏标题栏 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_layout);
		new TitleSimpleView(this, R.string.about_title);

		TextView appVersion = (TextView) findViewById(R.id.appVersion);
		try {
			// If the lookup fails, the version text keeps the value it has in the layout.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			appVersion.setText(getString(R.string.about_version_info, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
