/*
 * Exercises the Soft and Game home tabs the way the home screen uses them. Each test builds a
 * SoftView or GameView in a bare activity, resumes it, and reads apps from its list adapters while
 * polling the main looper. Before every test the home page is fetched from StubServer and stored
 * in AppConfig.mHomePageResp, and any reply overrides in StubServer.replies are cleared
 * afterwards. The checks cover which app ids each page lists, the category table and its detail
 * screen, footer retry after a failure, icons after a pause, replies with missing lists, and the
 * must-have list's section headers.
 */
package com.dranovel.market.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.req.GetHomePage;
import com.dranovel.market.net.resp.RespHomePage;
import com.dranovel.market.stub.StubServer;
import com.dranovel.market.ui.adapter.PinnedHeaderListAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Soft and Game home tabs, built as the home screen builds them, against the stand-in server
 * (its apps 1-18 are software, 19-30 games).
 */
@RunWith(RobolectricTestRunner.class)
public class SoftGameViewTest {

	private Activity activity;

	@BeforeClass
	public static void startServer() {
		// Started once for the whole class, so every test shares the same server.
		StubServer.start();
	}

	@Before
	public void loadHomePage() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 首页数据给出软件、游戏的类型号（推荐页加载后即如此）
		final String[] home = new String[1];
		// The callback only stores the raw JSON, and it is parsed on the test thread after the
		// wait.
		HttpMgr.post(AppConfig.URL_HOME, new GetHomePage(), new IResponseCallBack() {
			@Override
			public void onSuccess(String result) {
				home[0] = result;
			}

			@Override
			public void onFailure(String msg) {
			}
		});
		waitFor(() -> home[0] != null);
		// Gson parses the reply into the RespHomePage type that AppConfig holds for the tabs.
		AppConfig.mHomePageResp = new Gson().fromJson(home[0], RespHomePage.class);
	}

	@After
	public void ownReplies() {
		// Clearing the overrides after each test keeps a failing or empty reply from reaching the
		// next test.
		StubServer.replies.clear();
	}

	@Test
	public void softPagesShowSoftware() {
		SoftView soft = new SoftView(activity);
		// Ids 1 to 18 are the software range, and "系统输入" must be the first subtype shown in the
		// category table.
		List<AppInfo> ranking = showPages(soft, R.id.ranking_list, R.id.btn_sort, R.id.sort_container,
				R.id.btn_necessary, R.id.software_necessary_list, 1, 18, "系统输入");
		// 最后一行排行也能打开详情
		ListView list = (ListView) soft.getView().findViewById(R.id.ranking_list);
		// One row sits ahead of the apps, so with n apps position n is the last app; for example,
		// with 10 apps, position 10 is the tenth app.
		list.performItemClick(null, ranking.size(), 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ranking.get(ranking.size() - 1).getId(),
				((AppInfo) intent.getSerializableExtra("AppInfo")).getId());
	}

	@Test
	public void gamePagesShowGamesAndCategoryOpensItsApps() {
		GameView game = new GameView(activity);
		showPages(game, R.id.game_rank_list, R.id.btn_game_sort, R.id.game_sort_container,
				R.id.btn_game_necessary, R.id.game_necessary_list, 19, 30, "益智休闲");

		// 分类：第一个子类（益智休闲）打开分类详情，其页列出该子类的游戏
		game.getView().findViewById(R.id.btn_game_sort).performClick();
		ViewGroup table = (ViewGroup) game.getView().findViewById(R.id.game_sort_container);
		// Child 0 of the table is not a category row, so child 1 is the first category, the same
		// one whose label showPages checks.
		table.getChildAt(1).findViewById(R.id.left_sort_infor).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppSortDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The detail activity is built with the started intent, so it receives the chosen
		// category.
		Activity detail = Robolectric.buildActivity(AppSortDetailActivity.class, intent).setup().get();
		final ListView list = (ListView) detail.findViewById(R.id.sinle_rank_list);
		waitFor(() -> !apps(list).isEmpty());
		List<Integer> ids = new ArrayList<Integer>();
		for (AppInfo app : apps(list)) {
			ids.add(app.getId());
		}
		// StubServer's data has exactly two games, ids 19 and 29, in that category.
		assertEquals(2, ids.size());
		assertTrue(ids.contains(19) && ids.contains(29));
	}

	/** A ranking page that fails: the footer says so, and a tap on it loads the page. */
	@Test
	public void softRankingPageThatFailsCanBeLoadedAgain() {
		SoftView soft = new SoftView(activity);
		activity.setContentView(soft.getView());
		soft.onResume();
		final ListView ranking = (ListView) soft.getView().findViewById(R.id.ranking_list);
		// The first page holds 10 of the 18 software apps, so one more page should bring the count
		// to 18.
		waitFor(() -> apps(ranking).size() == 10);
		// A null reply for getAppFromType makes the next page request fail, and the footer must
		// then show the error hint.
		StubServer.replies.put("getAppFromType", null);
		ListsTestSupport.footer(ranking).performClick();
		waitFor(() -> activity.getString(R.string.listview_footer_hint_error).equals(ListsTestSupport.footerHint(ranking)));
		// Once the override is gone, the same footer tap retries, and the remaining 8 apps load.
		StubServer.replies.clear();
		ListsTestSupport.footer(ranking).performClick();
		waitFor(() -> apps(ranking).size() == 18);
	}

	/** After a pause and resume, rows loaded later still get their icons. */
	@Test
	public void softRankingIconsLoadAfterAPause() {
		SoftView soft = new SoftView(activity);
		activity.setContentView(soft.getView());
		soft.onResume();
		final ListView ranking = (ListView) soft.getView().findViewById(R.id.ranking_list);
		waitFor(() -> apps(ranking).size() == 10);
		// The pause and resume are the step whose effect on later icon loading this test checks.
		soft.onPause();
		soft.onResume();
		// 一个从未显示过的图标
		String base = "http://127.0.0.1:" + StubServer.port() + "/marketing/";
		// System.nanoTime() in the icon URL gives a URL that has not been fetched before, so the
		// icon must be loaded anew.
		StubServer.replies.put("getAppFromType", "{\"appLst\":[{\"id\":1,\"name\":\"新图标\",\"pName\":\"com.sample.newicon\",\"downUrl\":\""
				+ base + "apk/com.sample.newicon_1.apk\",\"imgUrl\":\"" + base + "img/icon/" + System.nanoTime() + ".png\"}]}");
		ListsTestSupport.footer(ranking).performClick();
		waitFor(() -> apps(ranking).size() == 11);
		// Position 11 is the new app: one leading row plus the 10 apps loaded earlier.
		final ImageView icon = (ImageView) ranking.getAdapter().getView(11, null, ranking).findViewById(R.id.icon);
		// Waits until the icon holds a bitmap that is 96 pixels wide.
		waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 96);
	}

	/** Replies without a category or must-have list: both pages open again. */
	@Test
	public void gamePagesWhoseReplyHasNoListOpenAgain() {
		// Empty JSON objects carry neither a category list nor a must-have list, which is the case
		// under test.
		StubServer.replies.put("getAPPType", "{}");
		StubServer.replies.put("installAppMust", "{}");
		GameView game = new GameView(activity);
		activity.setContentView(game.getView());
		game.onResume();
		final ListView ranking = (ListView) game.getView().findViewById(R.id.game_rank_list);
		waitFor(() -> !apps(ranking).isEmpty());
		final View progress = game.getView().findViewById(R.id.game_loading_progress);
		// Each page is opened twice, so the second opening follows a reply that lacked its list.
		for (int tab : new int[] { R.id.btn_game_sort, R.id.btn_game_necessary, R.id.btn_game_sort, R.id.btn_game_necessary }) {
			game.getView().findViewById(tab).performClick();
			// Each tap must end with the progress view gone before the next page is opened.
			waitFor(() -> progress.getVisibility() == View.GONE);
		}
	}

	@Test
	public void mustHaveListHasSectionHeaders() {
		SoftView soft = new SoftView(activity);
		soft.onResume();
		soft.getView().findViewById(R.id.btn_necessary).performClick();
		final ListView list = (ListView) soft.getView().findViewById(R.id.software_necessary_list);
		// Waits until an adapter is set on the must-have list, then reads the adapter.
		waitFor(() -> list.getAdapter() != null);
		PinnedHeaderListAdapter adapter = (PinnedHeaderListAdapter) list.getAdapter();
		// 每个分组的第一行显示分组标题（标签），组内其余行不显示
		List<Object> labels = new ArrayList<Object>();
		String previous = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			String label = ((AppInfo) adapter.getItem(i)).getLabel();
			// A row starts a group when its label differs from the previous one; the first row
			// always does, because previous starts as null.
			boolean first = !label.equals(previous);
			assertEquals(first ? View.VISIBLE : View.GONE,
					row.findViewById(R.id.list_item_header_container).getVisibility());
			if (first) {
				assertEquals(label, ((TextView) row.findViewById(R.id.list_item_header_content)).getText().toString());
				labels.add(label);
			}
			previous = label;
		}
		// At least two groups are needed for the header check to mean anything, and the collected
		// labels must equal getSections in the same order.
		assertTrue(labels.size() > 1);
		assertEquals(labels, java.util.Arrays.asList(adapter.getSections()));
	}

	/** Resumes the tab as the home screen does, then opens each of its three pages in turn. */
	private List<AppInfo> showPages(BaseView tab, int rankingId, int sortBtn, int sortTableId,
			int necessaryBtn, int necessaryId, int firstId, int lastId, String firstSubType) {
		// The content view is set before onResume, in the order the home screen uses.
		activity.setContentView(tab.getView());
		tab.onResume();
		final ListView ranking = (ListView) tab.getView().findViewById(rankingId);
		waitFor(() -> !apps(ranking).isEmpty());
		assertOfType(apps(ranking), firstId, lastId);

		tab.getView().findViewById(sortBtn).performClick();
		final ViewGroup table = (ViewGroup) tab.getView().findViewById(sortTableId);
		// More than one child means at least one category row follows child 0.
		waitFor(() -> table.getChildCount() > 1);
		assertEquals(firstSubType,
				((TextView) table.getChildAt(1).findViewById(R.id.btn_left_label)).getText().toString());

		tab.getView().findViewById(necessaryBtn).performClick();
		final ListView necessary = (ListView) tab.getView().findViewById(necessaryId);
		waitFor(() -> !apps(necessary).isEmpty());
		assertOfType(apps(necessary), firstId, lastId);
		assertEquals(View.VISIBLE, necessary.getVisibility());
		return apps(ranking);
	}

	/**
	 * Fails with the app's name if its id lies outside the inclusive range firstId to lastId.
	 */
	private static void assertOfType(List<AppInfo> apps, int firstId, int lastId) {
		for (AppInfo app : apps) {
			assertTrue(app.getName(), app.getId() >= firstId && app.getId() <= lastId);
		}
	}

	/**
	 * Collects only AppInfo items, so rows holding anything else are skipped, and a null adapter
	 * gives an empty list.
	 */
	private static List<AppInfo> apps(ListView list) {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof AppInfo) {
				apps.add((AppInfo) list.getItemAtPosition(i));
			}
		}
		return apps;
	}

	/**
	 * Idles the main looper and sleeps 25 ms per round, up to 200 rounds (about 5 s of sleep),
	 * then asserts so that a timeout fails the test.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
