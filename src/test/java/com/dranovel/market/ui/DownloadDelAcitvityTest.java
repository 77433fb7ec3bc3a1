/*
 * Drives the download-deletion screen over downloads prepared by MgrTestSupport. Rows are checked
 * in an ExpandableListView, the delete button opens the CustomSimpleDiloag singleton, and its
 * positive button starts the deletion. Each test then waits for the overlay to hide or the
 * activity to finish, and compares DownloadManager's lists and the files on disk. Deleting
 * everything finishes the screen, even when it was paused and stopped while deleting.
 */
package com.dranovel.market.ui;

import static com.dranovel.market.ui.MgrTestSupport.app;
import static com.dranovel.market.ui.MgrTestSupport.downloaded;
import static com.dranovel.market.ui.MgrTestSupport.paused;
import static com.dranovel.market.ui.MgrTestSupport.row;
import static com.dranovel.market.ui.MgrTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.tools.CustomSimpleDiloag;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloadDelAcitvityTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, ahead of any download the test prepares.
		MgrTestSupport.start();
	}

	/** The checked download goes (task, row and file) after the confirm; the unchecked one stays, and so does the screen. */
	@Test
	public void deletesTheCheckedOnes() throws Exception {
		DownloadInfo keep = downloaded(app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433));
		DownloadInfo gone = downloaded(app(12, "宝宝识字", "com.sample.babyword", 7, 2306867));
		DownloadDelAcitvity activity = Robolectric.buildActivity(DownloadDelAcitvity.class).setup().get();
		// The main looper is idled once so the list is filled before rows are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = activity.findViewById(R.id.list);

		// Checking a single row must update the selection count shown at the top.
		row(list, "宝宝识字").findViewById(R.id.selete_item).performClick();
		assertEquals("已选择 1 项", ((TextView) activity.findViewById(R.id.selete_number)).getText().toString());
		activity.findViewById(R.id.delete_btn).performClick();
		// The confirm dialog is a singleton, so its positive button is reached through getInstance
		// rather than through the activity.
		CustomSimpleDiloag.getInstance().getBtnPositive().performClick();
		View overlay = activity.findViewById(R.id.del_dialog_layout);
		// With a partial delete the screen stays open, so the overlay hiding is the signal that
		// deleting has ended.
		waitFor(() -> overlay.getVisibility() == View.GONE);

		// Only the unchecked download remains, in the manager, on disk and in the list.
		assertEquals(Arrays.asList(keep), DownloadManager.getInstance().getDownloadedList());
		assertFalse(new File(gone.getDownloadFilePath()).exists());
		assertTrue(new File(keep.getDownloadFilePath()).exists());
		// Group 1, which here holds the finished downloads, keeps one child.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
		assertFalse(activity.isFinishing());
	}

	/** Select all over both groups (a paused and a finished download): both go and the empty screen closes. */
	@Test
	public void deletingAllClosesTheScreen() throws Exception {
		// A paused and a finished download put one entry in each group, so select all has to span
		// both groups.
		paused(app(20, "极速赛车", "com.sample.racing", 18, 6291456));
		downloaded(app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433));
		DownloadDelAcitvity activity = Robolectric.buildActivity(DownloadDelAcitvity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		activity.findViewById(R.id.selete_all).performClick();
		assertEquals("已选择 2 项", ((TextView) activity.findViewById(R.id.selete_number)).getText().toString());
		activity.findViewById(R.id.delete_btn).performClick();
		CustomSimpleDiloag.getInstance().getBtnPositive().performClick();
		// When nothing is left the activity finishes itself, which is the condition to wait for.
		waitFor(() -> activity.isFinishing());

		assertTrue(DownloadManager.getInstance().getDownloadingList().isEmpty());
		assertTrue(DownloadManager.getInstance().getDownloadedList().isEmpty());
	}

	/** Left (Home) as the deleting starts: the deletes that end meanwhile still count, so all go and the screen closes. */
	@Test
	public void deletingGoesOnWhileAway() throws Exception {
		downloaded(app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433));
		downloaded(app(12, "宝宝识字", "com.sample.babyword", 7, 2306867));
		ActivityController<DownloadDelAcitvity> controller = Robolectric.buildActivity(DownloadDelAcitvity.class).setup();
		DownloadDelAcitvity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		activity.findViewById(R.id.selete_all).performClick();
		activity.findViewById(R.id.delete_btn).performClick();
		CustomSimpleDiloag.getInstance().getBtnPositive().performClick();
		// Pausing and stopping right after the confirm sends the screen to the background while
		// deletes are still finishing. Those deletes must still count for the empty screen to
		// close.
		controller.pause().stop();
		waitFor(() -> activity.isFinishing());
		assertTrue(DownloadManager.getInstance().getDownloadedList().isEmpty());
	}
}
