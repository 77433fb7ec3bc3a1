/*
 * Checks AsyncImageCache.displayImage against the StubServer with external storage marked mounted.
 * The view shows the default resource at once, and only later, after the main looper runs, shows
 * the bitmap fetched from the server (96 pixels wide). That bitmap is also written to the disk
 * cache as cache_ plus the MD5 of the URL. The second test stores the no-image preference and
 * shows that no fetch happens on mobile data. Once the shadow network is switched to Wi-Fi, the
 * same call fetches and shows the image.
 */
package com.dranovel.market.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.dranovel.market.R;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.settings.MarketSettingInfo;
import com.dranovel.market.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageCacheTest {

	/** An icon from the stand-in: the default picture first, then the image, kept in the disk cache. */
	@Test
	public void showsAnImageFromTheServer() throws Exception {
		StubServer.start();
		// Storage is marked mounted before getSDPath is read, because the cache file asserted
		// below lives under that path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AsyncImageCache.setDiskCacheDir(FileUtils.getSDPath());
		String url = System.getProperty("market.server") + "/marketing/img/icon/test.png";
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());

		// The same URL is passed as both generator arguments, and its MD5 names the cache file
		// checked at the end.
		AsyncImageCache.from(RuntimeEnvironment.getApplication()).displayImage(true, view,
				R.drawable.item_default_logo, new AsyncImageCache.NetworkImageGenerator(url, url), true);
		// The default picture is set synchronously inside displayImage, so it can be checked
		// before any looper run.
		assertEquals(R.drawable.item_default_logo, shadowOf(view.getDrawable()).getCreatedFromResId());
		// Polls up to 100 times, 50 ms apart. The instanceof test guards the cast while the view
		// still holds a non-bitmap drawable.
		for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 96); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(96, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// The file's existence shows the fetched image was written to the disk cache.
		assertTrue(new File(FileUtils.getSDPath() + "/PhiCommMarket/cache/image/cache_"
				+ AsyncImageCache.MD5.Md5(url)).exists());
	}

	/** No-image mode on mobile data: nothing is fetched and the default picture stays; on Wi-Fi the same call shows the image. */
	@Test
	public void noImageModeFetchesNothingOnMobileData() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AsyncImageCache.setDiskCacheDir(FileUtils.getSDPath());
		Application app = RuntimeEnvironment.getApplication();
		// The flag is committed synchronously so it is stored before displayImage reads the
		// settings. The file name has the packageName_preferences form.
		app.getSharedPreferences("com.dranovel.market_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean(MarketSettingInfo.KEY_NONE_IMAGE_MODE, true).commit();
		// The test relies on the default shadow network being mobile data and asserts it before
		// going on.
		assertTrue(HttpMgr.isCurrentNetWorkMobileData(app));
		String url = System.getProperty("market.server") + "/marketing/img/icon/nomode.png";
		// The URL differs from the first test's, so a file that test cached cannot satisfy the
		// absence check.
		File cached = new File(FileUtils.getSDPath() + "/PhiCommMarket/cache/image/cache_" + AsyncImageCache.MD5.Md5(url));
		ImageView view = new ImageView(app);

		AsyncImageCache.from(app).displayImage(true, view, R.drawable.item_default_logo,
				new AsyncImageCache.NetworkImageGenerator(url, url), true);
		// A fixed 20 rounds (about one second) with no exit condition, since the expected outcome
		// is that nothing changes.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(R.drawable.item_default_logo, shadowOf(view.getDrawable()).getCreatedFromResId());
		// No cache file means no download was made.
		assertFalse(cached.exists());

		// A connected Wi-Fi active network lifts the no-image restriction for the next call on the
		// same view.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		AsyncImageCache.from(app).displayImage(true, view, R.drawable.item_default_logo,
				new AsyncImageCache.NetworkImageGenerator(url, url), true);
		for (int i = 0; i < 100 && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() != 96; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(96, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}
}
