package com.dranovel.market;

import static com.dranovel.market.ui.MgrTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.stub.StubServer;
import com.dranovel.market.tools.CustomSimpleDiloag;
import com.dranovel.market.tools.NotificationHandler;
import com.dranovel.market.ui.AppDetailActivity;
import com.dranovel.market.ui.CommonWebActivity;
import com.dranovel.market.ui.MgrTestSupport;
import com.dranovel.market.ui.SearchListView;
import com.dranovel.market.ui.SingleLineActivity;
import com.dranovel.market.ui.TabActivity;
import com.dranovel.market.ui.TopicActivity;
import com.dranovel.market.updateapp.UpdateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		HomeTestSupport.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		list = main.findViewById(R.id.recommend_rank_list);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 2);
	}

	/** The home page from the stand-in: banner captions, the four menu names, the first apps; load-more appends the rest. */
	@Test
	public void homePageAndLoadMore() throws Exception {
		List<String> texts = HomeTestSupport.texts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(
				"新机到手，这些应用先装上", "专题", "礼包", "必备", "榜单", "消消乐园", "闪聊")));
		ViewPager banner = list.findViewById(R.id.viewpager);
		banner.setCurrentItem(banner.getCurrentItem() + 1);
		assertEquals("全新赛道，限时礼包", ((TextView) main.findViewById(R.id.viewpagertext)).getText().toString());

		final HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		assertEquals(20, adapter.getWrappedAdapter().getCount());
		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.findViewById(R.id.listview_footer_content) != null);
		list.findViewById(R.id.listview_footer_content).performClick();
		waitFor(() -> adapter.getWrappedAdapter().getCount() == 30);
		assertEquals("宝宝拼图", ((AppInfo) adapter.getWrappedAdapter().getItem(29)).getName());
		assertEquals(main.getString(R.string.listview_footer_hint_finish),
				((TextView) list.findViewById(R.id.listview_footer_hint_textview)).getText().toString());
	}

	/** A load-more reply without an app list leaves the list as it was. */
	@Test
	public void loadMoreReplyWithoutAppsKeepsTheList() throws Exception {
		StubServer.replies.put("getselfAppinfo", "{}");
		try {
			list.setSelection(list.getCount() - 1);
			waitFor(() -> list.findViewById(R.id.listview_footer_content) != null);
			list.findViewById(R.id.listview_footer_content).performClick();
			waitFor(() -> main.getString(R.string.listview_footer_hint_normal).equals(
					((TextView) list.findViewById(R.id.listview_footer_hint_textview)).getText().toString()));
			assertEquals(20, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		} finally {
			StubServer.replies.clear();
		}
	}

	/** The menus open by their type (topics, web page, one list, tabs); a banner opens its list, or its app's detail. */
	@Test
	public void menusAndBannersOpenTheirScreens() {
		int[] buttons = { R.id.tab_main_button_1, R.id.tab_main_button_2, R.id.tab_main_button_3, R.id.tab_main_button_4 };
		Class<?>[] screens = { TopicActivity.class, CommonWebActivity.class, SingleLineActivity.class, TabActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			list.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		ViewPager banner = list.findViewById(R.id.viewpager);
		shadowOf(main.getMainLooper()).idle();
		shownBanner(banner).performClick();
		assertEquals(SingleLineActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		banner.setCurrentItem(banner.getCurrentItem() + 1, false);
		shadowOf(main.getMainLooper()).idle();
		shownBanner(banner).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("极速赛车", ((AppInfo) detail.getSerializableExtra("AppInfo")).getName());
	}

	/** The home page is kept for when the server can't be reached, for three days. */
	@Test
	public void homePageIsCached() throws Exception {
		waitFor(() -> MarketMainFrameCache.readMainFrameFromCache(main) != null);
		assertEquals("消消乐园", MarketMainFrameCache.readMainFrameFromCache(main).getBottom().get(0).getName());
		main.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putLong("LoadMainFrameTime",
				System.currentTimeMillis() - MarketMainFrameCache.MAINFRAME_AVAILABLE_TIME - 1000).commit();
		assertNull(MarketMainFrameCache.readMainFrameFromCache(main));
	}

	/** Back once shows the hint and stays; Back again closes and drops the home page. */
	@Test
	public void backTwiceCloses() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.back_app), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertNull(AppConfig.mHomePageResp);
	}

	/** The search bar opens the search screen; the hint turns to the next of the server's hot words every 2 s. */
	@Test
	public void searchBarAndHotWords() {
		main.findViewById(R.id.title_search_parent).performClick();
		assertEquals(SearchListView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		TextView hot = main.findViewById(R.id.hot_key);
		List<String> words = AppConfig.mHomePageResp.getKey();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(HomeFragment.HOTKEY_UPDATE_TIME));
		String word = hot.getText().toString();
		assertTrue(word, words.contains(word));
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(HomeFragment.HOTKEY_UPDATE_TIME));
		assertEquals(words.get(words.indexOf(word) + 1), hot.getText().toString());
	}

	/** A home page without hot words: the hint keeps its text as the 2 s turns come. */
	@Test
	public void noHotWords() {
		AppConfig.mHomePageResp.getKey().clear();
		TextView hot = main.findViewById(R.id.hot_key);
		String word = hot.getText().toString();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(HomeFragment.HOTKEY_UPDATE_TIME));
		assertEquals(word, hot.getText().toString());
	}

	/** The stand-in has a newer version with the optional policy: a dialog offers it, Cancel closes it. */
	@Test
	public void newVersionIsOffered() throws Exception {
		final CustomSimpleDiloag dialog = CustomSimpleDiloag.getInstance();
		waitFor(() -> dialog.getCustomDialog() != null && dialog.getCustomDialog().isShowing());
		assertEquals(main.getString(R.string.market_update_dialog_title), dialog.getTvTitle().getText().toString());
		assertTrue(dialog.getTvMessage().getText().toString().startsWith("1.1.0 新版本"));
		dialog.getBtnNegative().performClick();
		assertFalse(dialog.getCustomDialog().isShowing());
	}

	/** The network lost: the connectivity broadcast goes through the service to the home page's offline hint. */
	@Test
	public void connectivityChangeShowsTheOfflineHint() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setActiveNetworkInfo(null);
		// the device has a Wi-Fi radio, now disconnected
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		View hint = ((View) list.getParent().getParent()).findViewById(R.id.offline_hint);
		assertEquals(View.GONE, hint.getVisibility());

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(main.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MarketBackService.class, service).create().startCommand(0, 1);
		shadowOf(main.getMainLooper()).idle();
		assertEquals(View.VISIBLE, hint.getVisibility());
	}

	/** The update check the service posts at its start leaves the main thread's priority as it was. */
	@Test
	public void serviceKeepsTheMainThreadPriority() {
		Robolectric.buildService(MarketBackService.class).create();
		shadowOf(main.getMainLooper()).idle();
		assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
	}

	/** A device without Wi-Fi: a connectivity change still reaches the offline hint. */
	@Test
	public void connectivityChangeWithoutWifi() {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setActiveNetworkInfo(null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		Intent change = new Intent().putExtra("event_action", ConnectivityManager.CONNECTIVITY_ACTION);
		Robolectric.buildService(MarketBackService.class, change).create().startCommand(0, 1);
		shadowOf(main.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).findViewById(R.id.offline_hint).getVisibility());
	}

	/** Closed on the Manage tab and opened anew: the home starts on the first tab, and the drawer pauses that one. */
	@Test
	public void reopenedHomeActsOnTheFirstTab() throws Exception {
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
		main.finish();
		controller.pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.tab_main_button_1) != null);
		main.findViewById(R.id.sidesImageView).performClick();
		assertFalse(main.findViewById(R.id.tab_main_button_1).isEnabled());
	}

	/** The download notification opens the main screen on the Manage tab. */
	@Test
	public void downloadNotificationOpensTheManageTab() {
		AppInfo app = MgrTestSupport.app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433);
		NotificationHandler.getHandler().obtainMessage(NotificationHandler.MSG_START, new DownloadInfo(app)).sendToTarget();
		shadowOf(main.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();

		controller.newIntent(open);
		controller.pause().resume();
		assertEquals(3, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
	}

	/**
	 * An app installed: the package broadcast reaches the background service, which fetches the
	 * updates anew; the Manage tab counts the new update.
	 */
	@Test
	public void packageAddedRefreshesTheUpdateCount() throws Exception {
		waitFor(() -> UpdateUtils.mUpdateAppsinfolist != null);
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo old = new PackageInfo();
		old.packageName = "com.sample.wallpaper";
		old.versionCode = 8;
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = old.packageName;
		shadowOf(app.getPackageManager()).installPackage(old);

		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sample.wallpaper"));
		// Robolectric keeps only the actions of a manifest receiver's filters, so a broadcast with
		// data doesn't reach them: hand it to the receivers the manifest registers for it
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(added);
		assertEquals(2, receivers.size());
		for (BroadcastReceiver receiver : receivers) {
			receiver.onReceive(app, added);
		}
		assertEquals("安装成功com.sample.wallpaper", ShadowToast.getTextOfLatestToast());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MarketBackService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.sample.wallpaper", service.getStringExtra("package_name"));
		Robolectric.buildService(MarketBackService.class, service).create().startCommand(0, 1);
		waitFor(() -> UpdateUtils.mUpdateAppsinfolist.getAppLst().size() == 1);

		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
		TextView badge = main.findViewById(R.id.update_num);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}

	/** The banner page on show. */
	private static View shownBanner(ViewPager banner) {
		for (int i = 0; i < banner.getChildCount(); i++) {
			if (banner.getChildAt(i).getLeft() == banner.getScrollX()) {
				return banner.getChildAt(i);
			}
		}
		return null;
	}
}
