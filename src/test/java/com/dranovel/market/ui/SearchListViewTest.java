package com.dranovel.market.ui;

import static com.dranovel.market.ui.ListsTestSupport.appNames;
import static com.dranovel.market.ui.ListsTestSupport.footerHint;
import static com.dranovel.market.ui.ListsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dranovel.market.R;
import com.dranovel.market.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchListViewTest {

	private SearchListView search;

	@Before
	public void open() {
		StubServer.start();
		search = Robolectric.buildActivity(SearchListView.class).setup().get();
	}

	/** A word of the apps' names finds those apps, most downloaded first, and no more. */
	@Test
	public void searchFindsTheAppsWhoseNamesHoldTheWord() {
		((EditText) search.findViewById(R.id.search_edit)).setText("乐");
		search.findViewById(R.id.search_button).performClick();
		ListView list = search.findViewById(R.id.search_rank_list);
		waitFor(() -> !appNames(list).isEmpty());
		assertEquals(Arrays.asList("消消乐园", "欢乐斗地主", "悦听音乐"), appNames(list));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.search_keyword_parent).getVisibility());
		assertEquals("已全部加载", footerHint(list));
	}

	/** A word that no app holds shows the empty view (the keyboard's search action starts it). */
	@Test
	public void searchWithNoMatchShowsTheEmptyView() {
		EditText edit = search.findViewById(R.id.search_edit);
		edit.setText("没有这个应用");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> search.findViewById(R.id.search_isEmpty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, search.findViewById(R.id.search_rank_list).getVisibility());
	}
}
