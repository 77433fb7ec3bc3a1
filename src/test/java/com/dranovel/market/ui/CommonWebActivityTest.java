/*
 * Launches CommonWebActivity with a home-page menu entry from ListsTestSupport passed as the "url"
 * extra. It then checks that the shadow WebView last loaded that entry's URL and that the title
 * bar shows the entry's expected title.
 */
package com.dranovel.market.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.net.MainAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {

	/** The home page's web entry opens its page under a title bar named after it. */
	@Test
	public void webEntryOpensItsPage() {
		MainAction entry = ListsTestSupport.menuEntry(2, 0);
		CommonWebActivity web = Robolectric.buildActivity(CommonWebActivity.class,
				new Intent().putExtra("url", entry)).setup().get();
		assertEquals(entry.getUrl(), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("礼包", ((TextView) web.findViewById(R.id.title)).getText().toString());
	}
}
