package com.dranovel.market.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.dranovel.market.R;
import com.dranovel.market.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageCacheTest {

	/** An icon from the stand-in: the default picture first, then the image, kept in the disk cache. */
	@Test
	public void showsAnImageFromTheServer() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AsyncImageCache.setDiskCacheDir(FileUtils.getSDPath());
		String url = System.getProperty("market.server") + "/marketing/img/icon/test.png";
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());

		AsyncImageCache.from(RuntimeEnvironment.getApplication()).displayImage(true, view,
				R.drawable.item_default_logo, new AsyncImageCache.NetworkImageGenerator(url, url), true);
		assertEquals(R.drawable.item_default_logo, shadowOf(view.getDrawable()).getCreatedFromResId());
		for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 96); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(96, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertTrue(new File(FileUtils.getSDPath() + "/PhiCommMarket/cache/image/cache_"
				+ AsyncImageCache.MD5.Md5(url)).exists());
	}
}
