package com.dranovel.market.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranovel.market.daq.DaqMgr;
import com.dranovel.market.net.HttpMgrTest;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataAcquisitionTest {

	/** The start post reaches the stand-in's data-collection address, with the channel id and the device. */
	@Test
	public void startPostReachesTheServer() throws Exception {
		StubServer.start();
		int before = StubServer.posted("/marketingCollect/appStart.do").size();
		DataAcquisition.DataAppStart();
		List<StubServer.Posted> posts = StubServer.posted("/marketingCollect/appStart.do");
		for (int i = 0; i < 100 && posts.size() == before; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			posts = StubServer.posted("/marketingCollect/appStart.do");
		}
		String body = posts.get(posts.size() - 1).body;
		assertTrue(body, body.contains("\"actionId\":1"));
		assertTrue(body, body.contains("\"chnId\":\"1001\""));
		assertTrue(body, body.contains("\"packageName\":\"com.dranovel.market\""));
	}

	/** An answer without a Content-Length (chunked) is read and passed on as a success. */
	@Test
	public void chunkedAnswerIsASuccess() throws Exception {
		HttpServer server = HttpMgrTest.chunked("{\"status\":\"001\"}".getBytes("UTF-8"));
		List<String> got = postDaq("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		server.stop(0);
		assertEquals(Arrays.asList("success: {\"status\":\"001\"}"), got);
	}

	/** A post that gets no body is one failure, with no success before it. */
	@Test
	public void failedPostIsOneFailure() throws Exception {
		StubServer.start();
		List<String> got = postDaq("http://127.0.0.1:" + StubServer.port() + "/none");
		assertEquals(1, got.size());
		assertTrue(got.get(0), got.get(0).startsWith("failure: "));
	}

	/** Posts through DaqMgr and gives the callbacks received, once the first has come. */
	private static List<String> postDaq(String url) throws Exception {
		final List<String> got = new ArrayList<String>();
		DaqMgr.postDaq(url, "{}", new IResponseCallBack() {
			@Override
			public void onSuccess(String result) {
				got.add("success: " + result);
			}

			@Override
			public void onFailure(String strMsg) {
				got.add("failure: " + strMsg);
			}
		});
		for (int i = 0; i < 100 && got.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return got;
	}
}
