package com.dranovel.market;

import static com.dranovel.market.ui.MgrTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start as a first-run user sees it (README "Start"): the stand-in server, the launcher
 * activity with its guide pages, the enter button, then the main screen with the stand-in's home
 * page. It prints the texts on screen and saves screenshots under target/start/. Surefire's default
 * includes leave it out of the test run; run it with
 * mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		HomeTestSupport.start();
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ViewPager guide = splash.findViewById(R.id.viewpager);
		for (int i = 0; i < guide.getAdapter().getCount(); i++) {
			guide.setCurrentItem(i, false);
			shadowOf(splash.getMainLooper()).idle();
			show(splash, "guide-" + (i + 1));
		}
		System.out.println("[start] tap: " + ((android.widget.Button) guide.findViewById(R.id.welcomeUseButton)).getText());
		guide.findViewById(R.id.welcomeUseButton).performClick();
		waitFor(() -> splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final ListView list = main.findViewById(R.id.recommend_rank_list);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 2);
		show(main, "main");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[start] dialog: " + HomeTestSupport.texts(dialog.getWindow().getDecorView()).toString().replace('\n', ' '));
		}
	}

	/** Prints the texts on screen and saves the screen as target/start/NAME.png. */
	private static void show(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("[start] " + name + ": " + HomeTestSupport.texts(decor));
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/start");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("[start] screenshot: target/start/" + name + ".png");
	}
}
