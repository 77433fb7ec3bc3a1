/*
 * Tests UpdateActivity's expandable list, where group 0 holds apps that can be updated and group 1
 * holds ignored apps. The catalogue comes from the stub server that MgrTestSupport.start sets up
 * before each test, and installed versions come from Robolectric's package manager. An installed
 * older version of a catalogue app should appear in group 0, and "ignore" should move it to group
 * 1 and into UpdateAppsMgr's ignore list. With nothing older installed, the no_updates hint shows
 * instead. The lists are filled asynchronously, so each test waits on a view's visibility before
 * reading the adapter.
 */
package com.dranovel.market.updateapp;

import static com.dranovel.market.ui.MgrTestSupport.row;
import static com.dranovel.market.ui.MgrTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ExpandableListAdapter;

import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.ui.MgrTestSupport;
import com.dranovel.market.view.DownloadExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	/**
	 * tearDown calls this unconditionally, so every test has to assign it.
	 */
	private ActivityController<UpdateActivity> controller;

	@Before
	public void setUp() throws Exception {
		MgrTestSupport.start();
	}

	/** The screen's lists are static and emptied when it is destroyed, as when it is left. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** An older version of a catalogue app is installed: it is listed for update, and "ignore" moves it to the ignored group for good. */
	@Test
	public void listsTheUpdateAndIgnoresIt() throws Exception {
		// Version 8 is installed as the older one, which is the premise of this test.
		install("com.sample.wallpaper", 8);
		controller = Robolectric.buildActivity(UpdateActivity.class).setup();
		UpdateActivity activity = controller.get();
		DownloadExpandableListView list = activity.findViewById(R.id.list);
		// The list becomes visible only once the catalogue has been compared, so the adapter is
		// read after that.
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals("com.sample.wallpaper", ((AppInfo) adapter.getChild(0, 0)).getpName());
		assertEquals(0, adapter.getChildrenCount(1));

		// The row is found by the display name of the adapter's first update.
		row(list, ((AppInfo) adapter.getChild(0, 0)).getName()).findViewById(R.id.ignore).performClick();

		// The same adapter object is read again, so the move shows up without fetching a new
		// adapter.
		assertEquals(0, adapter.getChildrenCount(0));
		assertEquals(1, adapter.getChildrenCount(1));
		// The ignore list lives in the UpdateAppsMgr singleton, not only in the screen's adapter.
		assertEquals("com.sample.wallpaper", UpdateAppsMgr.getInstance().getIgnorLst().get(0).getpName());
	}

	/** Nothing older installed: the empty hint shows. */
	@Test
	public void noUpdatesShowsTheHint() throws Exception {
		controller = Robolectric.buildActivity(UpdateActivity.class).setup();
		UpdateActivity activity = controller.get();
		View hint = activity.findViewById(R.id.no_updates);
		// The hint, not the list, signals that the comparison has finished when there are no
		// updates.
		waitFor(() -> hint.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
	}

	/**
	 * Registers a package with a given versionCode and a matching versionName, for example 8 gives
	 * "1.8".
	 */
	private static void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = "1." + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
