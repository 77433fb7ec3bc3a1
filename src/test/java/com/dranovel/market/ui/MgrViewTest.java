/*
 * Drives the Manage tab's MgrView inside a bare activity, with StubServer running. Downloads are
 * prepared through MgrTestSupport before the view is shown, rows are found by their name text, and
 * started screens are read back from the activity's shadow. Each test starts with the download and
 * update singletons reset and the update list null, so state from one test does not reach the
 * next.
 */
package com.dranovel.market.ui;

import static com.dranovel.market.ui.MgrTestSupport.app;
import static com.dranovel.market.ui.MgrTestSupport.downloaded;
import static com.dranovel.market.ui.MgrTestSupport.paused;
import static com.dranovel.market.ui.MgrTestSupport.row;
import static com.dranovel.market.ui.MgrTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.updateapp.UpdateActivity;
import com.dranovel.market.updateapp.UpdateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MgrViewTest {

	private Activity activity;
	private MgrView mgr;

	@Before
	public void setUp() throws Exception {
		MgrTestSupport.start();
		// The update list is cleared because the badge reads it; a list left in this static by an
		// earlier test would change what a test sees.
		UpdateUtils.mUpdateAppsinfolist = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Builds a new MgrView, makes its view the content so that findViewById on the activity
	 * reaches the list, and resumes it as its host would before the list is looked up.
	 */
	private ExpandableListView show() {
		mgr = new MgrView(activity, null);
		activity.setContentView(mgr.getView());
		mgr.onResume();
		return activity.findViewById(R.id.list);
	}

	/**
	 * A paused download is in the downloading group; its button resumes it, and once done it shows in the
	 * downloaded group, where a tap opens its detail (also after the tab was left and shown again).
	 */
	@Test
	public void finishedDownloadShowsInTheDownloadedGroup() throws Exception {
		DownloadInfo info = paused(app(20, "极速赛车", "com.sample.racing", 18, 6291456));
		ExpandableListView list = show();
		// Pausing and then resuming checks that rows still appear after the tab was left and shown
		// again.
		mgr.onPause();
		mgr.onResume();
		waitFor(() -> row(list, "极速赛车") != null);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 0 holds the download in progress, here the paused one, and group 1 holds the
		// finished ones.
		assertEquals(1, adapter.getChildrenCount(0));

		// The tap on the row's parent area resumes the download, and the wait holds until the
		// download has moved into group 1.
		row(list, "极速赛车").findViewById(R.id.dwn_parent).performClick();
		waitFor(() -> adapter.getChildrenCount(1) == 1);
		assertEquals(0, adapter.getChildrenCount(0));
		// assertSame proves that the adapter holds the very DownloadInfo object the test created.
		assertSame(info, adapter.getChild(1, 0));

		// After the move between groups, the row is looked up again rather than reusing the
		// earlier view.
		waitFor(() -> row(list, "极速赛车") != null);
		View row = row(list, "极速赛车");
		int position = list.getPositionForView(row);
		// performItemClick needs the row's flat position and id, and both are taken from the list
		// itself.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Intent detail = next();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("com.sample.racing", ((AppInfo) detail.getExtras().getSerializable("AppInfo")).getpName());
	}

	/** The header opens favourites, updates and uninstall; a long press on the list opens the delete screen. */
	@Test
	public void entriesOpenTheirScreens() throws Exception {
		downloaded(app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433));
		ExpandableListView list = show();
		waitFor(() -> row(list, "炫彩壁纸") != null);

		activity.findViewById(R.id.collection).performClick();
		assertEquals(FavoriteAppActivity.class.getName(), next().getComponent().getClassName());
		activity.findViewById(R.id.download_update).performClick();
		assertEquals(UpdateActivity.class.getName(), next().getComponent().getClassName());
		activity.findViewById(R.id.uninstall).performClick();
		assertEquals(UninstallActivity.class.getName(), next().getComponent().getClassName());

		View row = row(list, "炫彩壁纸");
		// The long-press listener is called directly with id 0 instead of simulating a long press
		// through touch events.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		assertEquals(DownloadDelAcitvity.class.getName(), next().getComponent().getClassName());
	}

	/** The updates entry shows how many installed apps the server has newer versions of. */
	@Test
	public void updateBadgeCountsTheUpdates() throws Exception {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.sample.wallpaper";
		old.versionCode = 8;
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = old.packageName;
		// Version 8 of a package that StubServer offers at version 9 (as app 11 above) gives
		// exactly one update, which the badge must show as "1".
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		UpdateUtils.setAllUpdateAppsinfo(1);
		// The update list is filled asynchronously, so the view is shown only once the list is
		// non-null.
		waitFor(() -> UpdateUtils.mUpdateAppsinfolist != null);

		show();
		TextView badge = activity.findViewById(R.id.update_num);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}

	/**
	 * Pops the next intent that the activity started, so successive calls return the started
	 * screens in order.
	 */
	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}
}
