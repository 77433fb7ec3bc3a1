/*
 * Exercises the favourites content provider through ContentResolver. Two rows are inserted, one is
 * queried back by package name, and Utils.deleteFavoritesApps is given an AppInfo carrying only
 * that package. The deletion must remove that row and leave the other in place.
 */
package com.dranovel.market.databases;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dranovel.market.databases.Utils.FavoritesAppColumns;
import com.dranovel.market.net.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesProviderTest {

	/**
	 * Builds a row with the given id, name and package; the version code is fixed at 3 because no
	 * assertion reads it.
	 */
	private static ContentValues favourite(int id, String name, String pName) {
		ContentValues cv = new ContentValues();
		cv.put(FavoritesAppColumns.APPID, id);
		cv.put(FavoritesAppColumns.NAME, name);
		cv.put(FavoritesAppColumns.PNAME, pName);
		cv.put(FavoritesAppColumns.VERCODE, 3);
		return cv;
	}

	/**
	 * Counts the rows whose package column matches, closing the cursor in finally even if getCount
	 * throws.
	 */
	private static int count(ContentResolver cr, String pName) {
		Cursor c = cr.query(FavoritesAppColumns.CONTENT_URI, null, FavoritesAppColumns.PNAME + "=?",
				new String[] { pName }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void insertFindAndDeleteByPackage() {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		cr.insert(FavoritesAppColumns.CONTENT_URI, favourite(1, "闪聊", "com.sample.flashchat"));
		cr.insert(FavoritesAppColumns.CONTENT_URI, favourite(20, "极速赛车", "com.sample.racing"));

		Cursor c = cr.query(FavoritesAppColumns.CONTENT_URI, null, FavoritesAppColumns.PNAME + "=?",
				new String[] { "com.sample.racing" }, null);
		// The cursor starts before the first row, so it must be moved before the getString and
		// getInt reads below.
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals("极速赛车", c.getString(c.getColumnIndex(FavoritesAppColumns.NAME)));
		assertEquals(20, c.getInt(c.getColumnIndex(FavoritesAppColumns.APPID)));
		c.close();

		AppInfo app = new AppInfo();
		app.setpName("com.sample.racing");
		// deleteFavoritesApps returns the number of rows removed, so 1 means exactly the racing
		// entry matched.
		assertEquals(1, Utils.deleteFavoritesApps(context, app));
		assertEquals(0, count(cr, "com.sample.racing"));
		// The other package's row is still there, so the delete matched on package name rather
		// than clearing the table.
		assertEquals(1, count(cr, "com.sample.flashchat"));
	}
}
