package com.dranovel.market.ui;

import static com.dranovel.market.ui.ListsTestSupport.appNames;
import static com.dranovel.market.ui.ListsTestSupport.footerHint;
import static com.dranovel.market.ui.ListsTestSupport.footer;
import static com.dranovel.market.ui.ListsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.net.MainAction;
import com.dranovel.market.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

	/**
	 * A list entry with several sub-actions opens one tab per sub-action; each page lists its
	 * apps, ten at a time, and load-more adds the rest.
	 */
	@Test
	public void severalSubActionsOpenTabsWhosePagesListTheirApps() {
		MainAction entry = ListsTestSupport.menuEntry(3, 2);
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class, new Intent()
				.putExtra("MAIN_ACTION", entry).putExtra("URI", AppConfig.URL_APP_BY_SUBACTION)).setup().get();
		ViewPager pager = tabs.findViewById(R.id.viewpager);
		ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.original_tabs)).getChildAt(0);
		assertEquals(3, strip.getChildCount());
		assertEquals("热门", ((TextView) strip.getChildAt(1)).getText().toString());

		// 新品: 11 apps, the first ten, then the last one
		ListView first = pager.getChildAt(0).findViewById(R.id.sinle_rank_list);
		waitFor(() -> appNames(first).size() == 10);
		assertEquals("健康助手", appNames(first).get(0));
		footer(first).performClick();
		waitFor(() -> appNames(first).size() == 11);
		assertEquals("已全部加载", footerHint(first));

		// 热门: its own page, loaded once its tab is selected
		strip.getChildAt(1).performClick();
		ListView second = pager.getChildAt(1).findViewById(R.id.sinle_rank_list);
		waitFor(() -> appNames(second).size() == 10);
		assertEquals("消消乐园", appNames(second).get(0));
	}

	/** A page reply without its app list keeps the apps already shown, and more can be asked for again. */
	@Test
	public void replyWithoutAppListKeepsTheShownApps() {
		MainAction entry = ListsTestSupport.menuEntry(3, 2);
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class, new Intent()
				.putExtra("MAIN_ACTION", entry).putExtra("URI", AppConfig.URL_APP_BY_SUBACTION)).setup().get();
		ListView first = ((ViewPager) tabs.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.sinle_rank_list);
		waitFor(() -> appNames(first).size() == 10);
		StubServer.replies.put("getAppFromActivity", "{}");
		try {
			footer(first).performClick();
			waitFor(() -> "查看更多".equals(footerHint(first)));
		} finally {
			StubServer.replies.remove("getAppFromActivity");
		}
		assertEquals(10, appNames(first).size());
	}
}
