/*
 * Tests UninstallActivity's list of removable apps, using packages registered in Robolectric's
 * package manager. Each registered package carries PackageStats, and the screen measures sizes
 * asynchronously, so every test idles the main looper before it asserts. The expected list leaves
 * out system-flagged packages and the app itself, orders apps by ascending size, and shows the
 * total count. The row's uninstall button and the row itself start the platform's delete screen
 * and app-details screen for that package. The install helper registers a package and can withhold
 * its stats to mimic a platform that reports no size.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UninstallActivityTest {

	/** The installed user apps (no system app, not this one), smallest first, with the total; row and button open the system screens. */
	@Test
	public void listsInstalledUserApps() throws Exception {
		// Chess has code size 5000 and notes 1200, with the same data size of 100, so notes comes
		// first; the clock carries FLAG_SYSTEM and is expected to be left out.
		install("com.sample.chess", "象棋", 5000, 0);
		install("com.sample.notes", "便签", 1200, 0);
		install("com.android.sysclock", "时钟", 10, ApplicationInfo.FLAG_SYSTEM);

		UninstallActivity activity = Robolectric.buildActivity(UninstallActivity.class).setup().get();
		// Idling runs the posted size results, so the list is complete before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = activity.findViewById(R.id.uninstall_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("com.sample.notes", ((GetAppInfo) list.getAdapter().getItem(0)).getPackageName());
		assertEquals("com.sample.chess", ((GetAppInfo) list.getAdapter().getItem(1)).getPackageName());
		assertEquals("共 2 个应用", ((TextView) activity.findViewById(R.id.total)).getText().toString());

		// Position 1 is chess once the list is sorted; this clicks that row's uninstall button.
		list.getAdapter().getView(1, null, list).findViewById(R.id.unninstallApp).performClick();
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.sample.chess", delete.getDataString());

		// This calls the list's item-click listener for position 0 (notes) directly, with no row
		// view.
		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.sample.notes", details.getDataString());
	}

	/** Resumed again while the sizes are still being measured: each app is listed once. */
	@Test
	public void resumeWhileMeasuringListsEachAppOnce() throws Exception {
		install("com.sample.chess", "象棋", 5000, 0);
		install("com.sample.notes", "便签", 1200, 0);

		ActivityController<UninstallActivity> controller = Robolectric.buildActivity(UninstallActivity.class).setup();
		// Two extra resumes land before the size measurements are delivered, so any resume that
		// added apps without clearing the old ones would leave more than two rows.
		controller.pause().resume();
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, ((ListView) controller.get().findViewById(R.id.uninstall_list)).getAdapter().getCount());
	}

	/** A platform that gives no size: the app is listed all the same, as size 0. */
	@Test
	public void appWithoutSizeIsListed() throws Exception {
		install("com.sample.chess", "象棋", 5000, 0);
		// A negative code size makes the helper withhold the stats, so this app's size query gets
		// no answer.
		install("com.sample.notes", "便签", -1, 0);

		UninstallActivity activity = Robolectric.buildActivity(UninstallActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = activity.findViewById(R.id.uninstall_list);
		assertEquals(2, list.getAdapter().getCount());
		// With no stats the app counts as size 0, which also places it first.
		assertEquals(0, ((GetAppInfo) list.getAdapter().getItem(0)).getSize());
	}

	/** Installs a user or system app; a negative codeSize gives it no size stats. */
	private static void install(String pkg, String label, long codeSize, int flags) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// FLAG_INSTALLED is always added so the package counts as installed; the flags argument
		// adds FLAG_SYSTEM or nothing.
		info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = codeSize;
		stats.dataSize = 100;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
		if (codeSize < 0) {
			// the platform then answers the size query with no stats
			Field map = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
			map.setAccessible(true);
			((Map<?, ?>) map.get(null)).remove(pkg);
		}
	}
}
