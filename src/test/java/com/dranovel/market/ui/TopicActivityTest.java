package com.dranovel.market.ui;

import static com.dranovel.market.ui.ListsTestSupport.appNames;
import static com.dranovel.market.ui.ListsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.net.MainAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(Arrays.asList("办公效率必备", "周末休闲游戏", "旅行好帮手"), Arrays.asList(
				entry.getChild().get(0).getName(), entry.getChild().get(1).getName(), entry.getChild().get(2).getName()));
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("办公效率必备", ((TextView) row.findViewById(R.id.topic_name)).getText().toString());
		row.performClick();

		Intent next = shadowOf(topics).getNextStartedActivity();
		TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, next).setup().get();
		assertEquals("办公效率必备", ((TextView) detail.findViewById(R.id.topictitle)).getText().toString());
		ListView apps = detail.findViewById(R.id.list);
		waitFor(() -> !appNames(apps).isEmpty());
		assertEquals(Arrays.asList("轻办公", "云邮箱", "随手记账", "快译输入法", "单词达人"), appNames(apps));
		assertEquals(View.VISIBLE, apps.getVisibility());
	}
}
