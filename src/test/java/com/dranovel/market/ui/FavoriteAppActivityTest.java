/*
 * Checks the favourites round trip: ticking the collect box on an app's detail screen makes a new
 * favourites screen list that app with the empty hint hidden. The row's cancel button then empties
 * the list and shows the hint, and a freshly built favourites screen stays empty.
 */
package com.dranovel.market.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAppActivityTest {

	@Test
	public void favouriteBoxAddsTheAppWhoseRowCancelRemovesIt() {
		StubServer.start();
		AppInfo app = AppDetailActivityTest.app1();
		CheckBox collect = (CheckBox) AppDetailActivityTest.open(app).findViewById(R.id.app_detail_collect_btn);
		collect.performClick();

		// The favourites activity is built only after the click, so it reads the favourite that
		// the detail screen just saved.
		FavoriteAppActivity favourites = Robolectric.buildActivity(FavoriteAppActivity.class).setup().get();
		ListView list = (ListView) favourites.findViewById(R.id.favorite_app_list);
		View hint = favourites.findViewById(R.id.no_favorite_hint);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, hint.getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(app.getName(), AppDetailActivityTest.text(row, R.id.name));

		row.findViewById(R.id.favorite_app_cancel).performClick();
		// Idling the main looper lets any work that the cancel click posted run before the count
		// and the hint are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, hint.getVisibility());

		// 取消收藏后，重新进入收藏页仍为空
		favourites = Robolectric.buildActivity(FavoriteAppActivity.class).setup().get();
		assertTrue(((ListView) favourites.findViewById(R.id.favorite_app_list)).getAdapter().isEmpty());
	}
}
