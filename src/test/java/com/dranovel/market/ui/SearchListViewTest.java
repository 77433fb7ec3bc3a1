package com.dranovel.market.ui;

import static com.dranovel.market.ui.ListsTestSupport.appNames;
import static com.dranovel.market.ui.ListsTestSupport.footerHint;
import static com.dranovel.market.ui.ListsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchListViewTest {

	private SearchListView search;

	@Before
	public void open() {
		StubServer.start();
		search = Robolectric.buildActivity(SearchListView.class).setup().get();
	}

	/** A word of the apps' names finds those apps, most downloaded first, and no more; Back returns to the panel, then leaves. */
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

		// Back goes back to the hot-word panel first, then leaves
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_keyword_parent).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertFalse(search.isFinishing());
		search.findViewById(R.id.backImageView).performClick();
		assertTrue(search.isFinishing());
	}

	/** A second search while the first one's results are on screen: a tap on an old row before the new results come does no harm. */
	@Test
	public void secondSearchWhileResultsAreShown() {
		EditText edit = search.findViewById(R.id.search_edit);
		ListView list = search.findViewById(R.id.search_rank_list);
		edit.setText("乐");
		search.findViewById(R.id.search_button).performClick();
		waitFor(() -> appNames(list).size() == 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the frame that lays the rows out
		edit.setText("相机");
		search.findViewById(R.id.search_button).performClick();
		View row = list.getChildAt(2);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.getLeft() + 1, row.getTop() + 1, 0));
		waitFor(() -> appNames(list).equals(Arrays.asList("美颜相机")));
	}

	/** The four "guess you like" slots show apps; a slot opens its app's page. */
	@Test
	public void guessYouLikeSlotOpensItsApp() {
		TextView first = search.findViewById(R.id.search_guessulike_text_1);
		waitFor(() -> first.getText().length() > 0);
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_guessulike).getVisibility());
		assertTrue(((TextView) search.findViewById(R.id.search_guessulike_text_4)).getText().length() > 0);
		search.findViewById(R.id.search_guessulike_layout_1).performClick();
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.getText().toString(), ((AppInfo) detail.getSerializableExtra("AppInfo")).getName());
	}

	/** A reply with more apps than slots fills the four slots with the first four. */
	@Test
	public void guessYouLikeWithMoreThanFourAppsFillsTheFourSlots() {
		StubServer.replies.put("getLike", "{appLst:[{name:'甲'},{name:'乙'},{name:'丙'},{name:'丁'},{name:'戊'}]}");
		try {
			SearchListView more = Robolectric.buildActivity(SearchListView.class).setup().get();
			TextView fourth = more.findViewById(R.id.search_guessulike_text_4);
			waitFor(() -> fourth.getText().toString().equals("丁"));
		} finally {
			StubServer.replies.remove("getLike");
		}
	}

	/** A word that no app holds shows the empty view (the keyboard's search action starts it). */
	@Test
	public void searchWithNoMatchShowsTheEmptyView() {
		EditText edit = search.findViewById(R.id.search_edit);
		edit.setText("没有这个应用");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> search.findViewById(R.id.search_isEmpty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, search.findViewById(R.id.search_rank_list).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.search_loading_progress).getVisibility());
	}
}
