/*
 * Runs SettingsActivity under Robolectric and checks what its controls change elsewhere. Check
 * boxes read back through MarketSettingInfo, the max-downloads dialog sets the pool size of
 * DownloadManager's executor, and the new-version row leads, through StubServer, to a downloaded
 * package whose notification opens an installer intent. The last test polls with its own waitFor,
 * which also moves the main looper's clock forward.
 */
package com.dranovel.market.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.settings.MarketSettingInfo;
import com.dranovel.market.stub.StubServer;
import com.dranovel.market.tools.CustomSimpleDiloag;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private SettingsActivity start() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Each check box tapped on the screen is saved where MarketSettingInfo reads it. */
	@Test
	public void tappedCheckBoxesAreReadBackBySettingInfo() {
		SettingsActivity activity = start();
		MarketSettingInfo info = MarketSettingInfo.getInstance();
		// All four flags must start false in a fresh test application, because each tap below
		// toggles its flag and the asserts expect true afterwards.
		assertFalse(info.isDownloadInWifiOnly() || info.autoDownloadOnceConnectWifi()
				|| info.isNoneImageMode() || info.deleteApkAfterInstall());

		activity.findViewById(R.id.download_only_in_wifi).performClick();
		activity.findViewById(R.id.auto_download_in_wifi).performClick();
		activity.findViewById(R.id.none_image_mode).performClick();
		activity.findViewById(R.id.delete_after_install).performClick();

		assertTrue(info.isDownloadInWifiOnly());
		assertTrue(info.autoDownloadOnceConnectWifi());
		assertTrue(info.isNoneImageMode());
		assertTrue(info.deleteApkAfterInstall());
	}

	/** The max-downloads dialog: the chosen number becomes DownloadManager's limit and is kept. */
	@Test
	public void maxDownloadsChoiceSetsTheLimit() {
		SettingsActivity activity = start();
		activity.findViewById(R.id.max_download_task_num).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first single-choice entry is the value 1 that the asserts expect, and the positive
		// button confirms the choice.
		dialog.findViewById(R.id.single_choice_first).performClick();
		dialog.findViewById(R.id.btnPositive).performClick();

		// Both the live executor limit and the stored setting are checked, so the choice takes
		// effect now and is kept.
		assertEquals(1, DownloadManager.executor.getMaximumPoolSize());
		assertEquals(1, MarketSettingInfo.getInstance().getMaxDownloadtaskNum());
		assertFalse(dialog.isShowing());
	}

	/** "Check new version" against the stand-in's newer version: the row shows it, the package downloads, the "downloaded" notification offers its install. */
	@Test
	public void newVersionIsDownloadedAndOfferedForInstall() throws Exception {
		StubServer.start();
		// External storage is reported as mounted before the activity starts, so the package
		// download has storage to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final SettingsActivity activity = start();
		activity.findViewById(R.id.available_new_version).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The row's hint becomes visible once the version check has answered.
				return activity.findViewById(R.id.hint).getVisibility() == View.VISIBLE;
			}
		});
		// Confirms the dialog that offers the new version; the notification waits below depend on
		// this click.
		CustomSimpleDiloag.getInstance().getBtnPositive().performClick();

		// the progress notification gives way to the "downloaded, tap to install" one
		final NotificationManager nm = (NotificationManager) AppConfig.sContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Notification 10010 first shows progress without a content intent, so waiting for
				// a content intent waits for the finished "tap to install" notification.
				Notification n = shadowOf(nm).getNotification(10010);
				return n != null && n.contentIntent != null;
			}
		});
		// The intent saved inside the PendingIntent is the one that a tap on the notification
		// would start.
		Intent install = shadowOf(shadowOf(nm).getNotification(10010).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A file length of 2621440 bytes shows that the download ran to the end and that the
		// intent points at the saved package.
		assertEquals(2621440, new File(install.getData().getPath()).length());
	}

	/**
	 * Runs up to 200 rounds, each moving the main looper's clock 100 ms ahead and sleeping 50 ms
	 * of real time for background threads, then asserts so that a timeout fails the test.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			// the clock moves too: the notification's refresh is a delayed message
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}
}
