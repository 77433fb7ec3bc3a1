/*
 * Tests the launcher activity Splash on two paths, chosen by the boolean "count" in the app's
 * default preferences. When the flag is unset, the guide pager shows, and its enter button sets
 * the flag and opens MainActivity. When the flag is set, the welcome image shows and MainActivity
 * follows after a delay. A force-close extra makes Splash finish without starting anything.
 */
package com.dranovel.market;

import static com.dranovel.market.ui.MgrTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		HomeTestSupport.start();
		app = RuntimeEnvironment.getApplication();
		// This is the preferences file Splash reads and writes, so the tests can preset or check
		// "count" in it.
		prefs = app.getSharedPreferences("com.dranovel.market_preferences", Context.MODE_PRIVATE);
	}

	/** First run: the background service starts, the guide pages show, the enter button keeps the flag and opens the main screen. */
	@Test
	public void firstRunGuideThenEnter() throws Exception {
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The first service Splash starts must be MarketBackService; getNextStartedService takes
		// the earliest one recorded.
		assertEquals(MarketBackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(View.GONE, splash.findViewById(R.id.welcome).getVisibility());
		ViewPager pager = splash.findViewById(R.id.viewpager);
		assertEquals(5, pager.getAdapter().getCount());

		// Index 4 is the last of the 5 pages; the enter button exists only once that page has been
		// built, so the test polls for it instead of looking it up at once.
		pager.setCurrentItem(4, false);
		waitFor(() -> pager.findViewById(R.id.welcomeUseButton) != null);
		pager.findViewById(R.id.welcomeUseButton).performClick();
		assertTrue(prefs.getBoolean("count", false));
		// Splash finishes asynchronously after the click, so the test waits for that before
		// reading the started intent.
		waitFor(() -> splash.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** Later runs: the welcome image, then the main screen without the guide. */
	@Test
	public void laterRunShowsTheWelcomeImage() throws Exception {
		// commit() writes synchronously, so the flag is in place before Splash reads it during
		// setup.
		prefs.edit().putBoolean("count", true).commit();
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.welcome).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.viewpagerLayout).getVisibility());
		// Right after setup Splash is still open, which shows the move to MainActivity is deferred
		// rather than done in onCreate.
		assertFalse(splash.isFinishing());
		waitFor(() -> splash.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** Sent by the forced self-update: Splash closes at once. */
	@Test
	public void forceCloseCloses() {
		Intent close = new Intent(app, Splash.class).putExtra("isForceClose", true);
		Splash splash = Robolectric.buildActivity(Splash.class, close).setup().get();
		assertTrue(splash.isFinishing());
		// A null next activity means the force-close path started no screen.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
