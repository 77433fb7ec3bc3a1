/*
 * Tests the "apps can be updated" notification that UpdateUtils.setAllUpdateAppsinfo posts once
 * the server list has arrived. Installed versions come from Robolectric's package manager, and the
 * test polls the NotificationManager shadow until exactly one notification is posted. The title is
 * read by inflating the notification's RemoteViews, and its PendingIntent is checked for the
 * UpdateActivity component. The second test changes an installed version after the call, so the
 * count must reflect versions as they stand when the answer is handled, not when the request was
 * sent.
 */
package com.dranovel.market.updateapp;

import static com.dranovel.market.ui.MgrTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.ui.MgrTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilsTest {

	@Before
	public void setUp() throws Exception {
		MgrTestSupport.start();
	}

	/** An older catalogue app installed: the "N apps can be updated" notification counts it and opens the update screen. */
	@Test
	public void notificationOpensTheUpdateScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		install("com.sample.wallpaper", 8);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The work runs asynchronously, so the notification is awaited below rather than expected
		// on return.
		UpdateUtils.setAllUpdateAppsinfo(2);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// contentView is a RemoteViews object; applying it to a fresh FrameLayout inflates it so
		// its title text can be read.
		TextView title = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notify_title);
		assertEquals("1 个应用可以更新", title.getText().toString());
		assertEquals(UpdateActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** An app brought to the server's version while the list is on its way is left out of the count. */
	@Test
	public void notificationSkipsAnAppAlreadyUpToDate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		install("com.sample.wallpaper", 8);
		// Two apps are installed as older versions; weather is then raised to 19 after the request
		// is sent, which the test's premise takes as the server's version.
		install("com.sample.weather", 18);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		UpdateUtils.setAllUpdateAppsinfo(2);
		install("com.sample.weather", 19);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		TextView title = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notify_title);
		// Only wallpaper is still older, so the count is 1 rather than 2.
		assertEquals("1 个应用可以更新", title.getText().toString());
	}

	/**
	 * Unlike the helper in UpdateActivityTest, this one sets no versionName; only versionCode is
	 * compared here.
	 */
	private static void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
