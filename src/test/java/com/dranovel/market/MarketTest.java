/*
 * Checks that starting the application under Robolectric fills the app's static state: the
 * application instance is set, AppConfig holds the channel, version, screen and server values, and
 * the download manager begins with nothing downloading.
 */
package com.dranovel.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dranovel.market.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	/** The application starts: AppConfig reads the device facts, the channel id and the servers. */
	@Test
	public void applicationStarts() {
		assertSame(RuntimeEnvironment.getApplication(), Market.mInstance);
		assertEquals("1001", AppConfig.channelID);
		assertEquals(10, AppConfig.versionCode);
		assertTrue(AppConfig.screenWidth > 0);
		// The home URL must begin with the server address from the "market.server" system property
		// plus a slash; the URL itself is the failure message, so a mismatch shows it.
		assertTrue(AppConfig.URL_HOME, AppConfig.URL_HOME.startsWith(System.getProperty("market.server") + "/"));
		assertTrue(DownloadManager.getInstance().getDownloadingList().isEmpty());
	}
}
