/*
 * Tests SelfDwnHandler, an AsyncTask that downloads a URL to a file and reports through a DwnCb
 * callback. A 404 from the stub server should end in onFailed. A chunked answer with no
 * Content-Length should be saved whole under UPDATE_PATH, named from the app name and the version
 * number passed in. The callbacks write result, and download polls until it is set.
 */
package com.dranovel.market.updateself;

import static com.dranovel.market.ui.MgrTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.dranovel.market.R;
import com.dranovel.market.net.HttpMgrTest;
import com.dranovel.market.stub.StubServer;
import com.dranovel.market.ui.MgrTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelfDwnHandlerTest {

	/**
	 * result is volatile because the callback writes it on another thread while waitFor reads it
	 * on the test thread.
	 */
	private volatile String result;

	@Before
	public void setUp() throws Exception {
		MgrTestSupport.start();
	}

	/** The server has no such file (404): the download reports a failure. */
	@Test
	public void errorStatusFails() throws Exception {
		download("http://127.0.0.1:" + StubServer.port() + "/marketing/apk/com.sample.none_1.apk");
		assertEquals("failed", result);
	}

	/** A chunked answer without a Content-Length is saved whole. */
	@Test
	public void chunkedAnswerIsSaved() throws Exception {
		// The server is stopped in finally so its port is released even when the download or the
		// wait fails.
		HttpServer server = HttpMgrTest.chunked(new byte[5000]);
		try {
			download("http://127.0.0.1:" + server.getAddress().getPort() + "/self.apk");
		} finally {
			server.stop(0);
		}
		assertEquals("success", result);
		String name = RuntimeEnvironment.getApplication().getString(R.string.app_name);
		// The name is the app name followed by "_11.apk", 11 being the version passed to the
		// handler; the length matches the 5000 bytes served.
		assertEquals(5000, new File(SelfDwnHandler.UPDATE_PATH + name + "_11.apk").length());
	}

	private void download(String url) throws Exception {
		new SelfDwnHandler(url, 11, new DwnCb() {
			@Override
			public void onStart() {
			}

			@Override
			public void onDownloading(long download_size, long file_size) {
			}

			@Override
			public void onSuccess() {
				result = "success";
			}

			@Override
			public void onFailed() {
				result = "failed";
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		waitFor(() -> result != null);
	}
}
