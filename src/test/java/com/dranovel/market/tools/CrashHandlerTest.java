/*
 * Drives CrashHandler through the process-wide default uncaught-exception handler. Passing an
 * exception to it writes one file into the crash folder on the SD path. handleCrashLog then posts
 * that file to the StubServer and removes it asynchronously. The wait polls only the folder, and
 * the posted form body is searched for the message.
 */
package com.dranovel.market.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dranovel.market.AppConfig;
import com.dranovel.market.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	/** An uncaught crash is kept under the crash folder; handleCrashLog sends it to the server and clears it. */
	@Test
	public void crashIsKeptThenSentAndCleared() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(FileUtils.getSDPath() + AppConfig.CRASH_PATH);
		// The handler is called directly on the test thread, so it records the crash while the
		// test keeps running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("crash for the test"));
		// The folder must be empty beforehand for the count to be exactly one.
		assertEquals(1, dir.listFiles().length);

		CrashHandler.getInstance().handleCrashLog();
		for (int i = 0; i < 100 && dir.listFiles().length > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, dir.listFiles().length);
		// The body is form-encoded, so the spaces in the message arrive as plus signs.
		assertTrue(StubServer.posted("/marketing_user/crashlog").stream()
				.anyMatch(p -> p.body.contains("crash+for+the+test")));
	}
}
