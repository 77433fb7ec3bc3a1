package com.dranovel.market.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.net.req.GetAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UninstallActivityTest {

	/** The installed user apps (no system app, not this one), smallest first, with the total; row and button open the system screens. */
	@Test
	public void listsInstalledUserApps() {
		install("com.sample.chess", "象棋", 5000, 0);
		install("com.sample.notes", "便签", 1200, 0);
		install("com.android.sysclock", "时钟", 10, ApplicationInfo.FLAG_SYSTEM);

		UninstallActivity activity = Robolectric.buildActivity(UninstallActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = activity.findViewById(R.id.uninstall_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("com.sample.notes", ((GetAppInfo) list.getAdapter().getItem(0)).getPackageName());
		assertEquals("com.sample.chess", ((GetAppInfo) list.getAdapter().getItem(1)).getPackageName());
		assertEquals("共 2 个应用", ((TextView) activity.findViewById(R.id.total)).getText().toString());

		list.getAdapter().getView(1, null, list).findViewById(R.id.unninstallApp).performClick();
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.sample.chess", delete.getDataString());

		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.sample.notes", details.getDataString());
	}

	private static void install(String pkg, String label, long codeSize, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = codeSize;
		stats.dataSize = 100;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
	}
}
