/*
 * Robolectric tests of the navigation drawer on the main screen. setUp resets shared state and
 * starts MainActivity. One test opens the drawer, checks that its entries start the favourites,
 * settings and sign-in screens, and checks that the share dialog closes after a choice. Another
 * checks that confirming clean cache deletes a file in the image cache directory.
 */
package com.dranovel.market;

import static com.dranovel.market.ui.MgrTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dranovel.market.account.LoginActivity;
import com.dranovel.market.tools.CustomSimpleDiloag;
import com.dranovel.market.tools.FileUtils;
import com.dranovel.market.ui.FavoriteAppActivity;
import com.dranovel.market.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DrawerFragmentTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		HomeTestSupport.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work posted to the main looper during start-up before any test looks at the screen.
		shadowOf(main.getMainLooper()).idle();
	}

	/** The side button opens the drawer; its entries open favourites, settings and sign-in, and the share dialog. */
	@Test
	public void entriesOpenTheirScreens() throws Exception {
		final DrawerFragment drawer = (DrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		main.findViewById(R.id.sidesImageView).performClick();
		// the drawer slides open as the screen is drawn
		final View screen = main.getWindow().getDecorView();
		waitFor(() -> {
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
			return drawer.isDrawerOpen();
		});
		// The first visible text in the drawer is the user label.
		assertEquals(main.getString(R.string.drawer_user), HomeTestSupport.texts(drawer.getView()).get(0));

		click(R.id.drawer_favorite_parent);
		// Each click idles the looper, then getNextStartedActivity takes the intent it recorded,
		// so the asserts check one screen each, in order.
		assertEquals(FavoriteAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(R.id.drawer_setting_parent);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(R.id.drawer_user_login_parent);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		click(R.id.drawer_share_parent);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(HomeTestSupport.texts(share.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
				main.getString(R.string.share_to_wx_timeline), main.getString(R.string.share_to_wx_session),
				main.getString(R.string.share_to_sina_weibo))));
		share.findViewById(R.id.share_to_wx_session).performClick();
		// Choosing a share target dismisses the dialog.
		assertFalse(share.isShowing());
	}

	/** Clean cache: once confirmed, the image cache's files go. */
	@Test
	public void cleanCacheEmptiesTheImageCache() throws Exception {
		final File cached = new File(FileUtils.getSDPath() + AppConfig.IMAGE_CACHE_PATH, "cache_test");
		// The cache directory may not exist yet, so it is created first.
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());

		click(R.id.drawer_clean_cache_parent);
		// The confirm button sits on the shared CustomSimpleDiloag instance, which the click above
		// has shown.
		CustomSimpleDiloag.getInstance().getBtnPositive().performClick();
		// Deletion need not finish inside the click, so the test polls until the file is gone.
		waitFor(() -> !cached.exists());
	}

	private void click(int id) {
		View v = main.findViewById(id);
		v.performClick();
		shadowOf(main.getMainLooper()).idle();
	}
}
