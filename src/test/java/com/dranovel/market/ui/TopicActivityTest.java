/*
 * Robolectric tests of the topic screens, fed by a stub server. TopicActivity is built from a menu
 * entry passed as the "MAIN_ACTION" extra and lists that entry's child topics. Clicking a row only
 * records an intent, so each test builds TopicDetailActivity from that intent itself. The detail
 * list fills on another thread, so every check on it polls with waitFor instead of asserting
 * straight after setup. The later tests reuse this path to check that icons reload after the
 * static image cache is emptied, and that a row's download button first downloads the app and then
 * starts the installer on the saved file.
 */
package com.dranovel.market.ui;

import static com.dranovel.market.ui.ListsTestSupport.appNames;
import static com.dranovel.market.ui.ListsTestSupport.waitFor;
import static com.dranovel.market.ui.MgrTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.net.MainAction;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.view.RoundProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {

	/** The home page's topic entry lists its topics; a topic opens its page, which lists its apps. */
	@Test
	public void topicEntryListsTopicsAndTopicListsItsApps() {
		MainAction entry = ListsTestSupport.menuEntry(1, 1);
		TopicActivity topics = Robolectric.buildActivity(TopicActivity.class,
				new Intent().putExtra("MAIN_ACTION", entry)).setup().get();
		ListView list = topics.findViewById(R.id.list);
		// The fixture's own child names are checked first, so a failure here points at the test
		// data rather than at the screen.
		assertEquals(Arrays.asList("办公效率必备", "周末休闲游戏", "旅行好帮手"), Arrays.asList(
				entry.getChild().get(0).getName(), entry.getChild().get(1).getName(), entry.getChild().get(2).getName()));
		assertEquals(3, list.getAdapter().getCount());
		// The row is built straight from the adapter with no convertView, because Robolectric does
		// not lay the ListView out. The click reaches the row's own listener, so the adapter has
		// to set one for the next intent to exist.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("办公效率必备", ((TextView) row.findViewById(R.id.topic_name)).getText().toString());
		row.performClick();

		// Robolectric only records the intent TopicActivity asked to start; nothing is launched,
		// hence the explicit build on the next line.
		Intent next = shadowOf(topics).getNextStartedActivity();
		TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, next).setup().get();
		assertEquals("办公效率必备", ((TextView) detail.findViewById(R.id.topictitle)).getText().toString());
		ListView apps = detail.findViewById(R.id.list);
		// The app list arrives from the stub server after setup, so an immediate check would see
		// an empty list.
		waitFor(() -> !appNames(apps).isEmpty());
		assertEquals(Arrays.asList("轻办公", "云邮箱", "随手记账", "快译输入法", "单词达人"), appNames(apps));
		assertEquals(View.VISIBLE, apps.getVisibility());
	}

	/** Back on a topic page from another screen: its rows still load their icons. */
	@Test
	public void rowsLoadIconsAfterComingBack() {
		TopicActivity topics = Robolectric.buildActivity(TopicActivity.class,
				new Intent().putExtra("MAIN_ACTION", ListsTestSupport.menuEntry(1, 1))).setup().get();
		ListView list = topics.findViewById(R.id.list);
		list.getAdapter().getView(0, null, list).performClick();
		ActivityController<TopicDetailActivity> detail = Robolectric.buildActivity(TopicDetailActivity.class,
				shadowOf(topics).getNextStartedActivity()).setup();
		ListView apps = detail.get().findViewById(R.id.list);
		waitFor(() -> !appNames(apps).isEmpty());
		// A pause and resume stands in for leaving the detail screen and coming back to it.
		detail.pause().resume();

		// icons no longer in memory are fetched again when a row is shown
		((LruCache<?, ?>) ReflectionHelpers.getStaticField(AsyncImageCache.class, "sMemoryCache")).evictAll();
		// Header rows come first in a ListView's adapter, so position getHeaderViewsCount() is the
		// first app row.
		ImageView icon = apps.getAdapter().getView(apps.getHeaderViewsCount(), null, apps).findViewById(R.id.icon);
		// A BitmapDrawable of width 96 shows the icon was fetched and decoded again after the
		// eviction.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 96);
	}

	/** A topic row's download button downloads the app; then its 安装 starts the installer on the downloaded file. */
	@Test
	public void topicRowInstallsItsDownloadedApp() throws Exception {
		MgrTestSupport.start();
		TopicActivity topics = Robolectric.buildActivity(TopicActivity.class,
				new Intent().putExtra("MAIN_ACTION", ListsTestSupport.menuEntry(1, 1))).setup().get();
		ListView list = topics.findViewById(R.id.list);
		list.getAdapter().getView(0, null, list).performClick();
		TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
				shadowOf(topics).getNextStartedActivity()).setup().get();
		ListView apps = detail.findViewById(R.id.list);
		// row returns null until the list holds a row with that name.
		MgrTestSupport.waitFor(() -> row(apps, "轻办公") != null);
		row(apps, "轻办公").findViewById(R.id.dwn_parent).performClick();
		// The row is looked up again on each poll, and null is tolerated, so a refreshed list does
		// not fail the wait.
		MgrTestSupport.waitFor(() -> row(apps, "轻办公") != null && ((RoundProgressBar) row(apps, "轻办公")
				.findViewById(R.id.dwn_icon)).getState() == RoundProgressBar.IconState.SUCCESS);

		// the installer starts from AppConfig.sContext, the application of this process's first test;
		// the install offered after the download doesn't count, only the button's
		ShadowInstrumentation started = Shadow.extract(((ActivityThread) ReflectionHelpers.getField(
				((ContextWrapper) AppConfig.sContext).getBaseContext(), "mMainThread")).getInstrumentation());
		ReflectionHelpers.callInstanceMethod(started, "clearNextStartedActivities");
		row(apps, "轻办公").findViewById(R.id.dwn_parent).performClick();
		// With the earlier intents cleared, the only one left is the one from the second button
		// click.
		Intent install = ReflectionHelpers.callInstanceMethod(started, "getNextStartedActivity");
		// This is the MIME type the installer is started with for an APK file.
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The file name starts with the app's name and an underscore, and the file is not empty.
		assertTrue(apk.getName().startsWith("轻办公_"));
		assertTrue(apk.length() > 0);
	}
}
