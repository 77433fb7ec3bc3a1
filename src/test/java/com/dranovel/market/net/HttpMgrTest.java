package com.dranovel.market.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranovel.market.AppConfig;
import com.dranovel.market.net.req.GetAppFromType;
import com.dranovel.market.net.resp.RespAppFromType;
import com.dranovel.market.stub.StubServer;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpMgrTest {

	/** The second page of the software list, through HttpMgr, the stand-in and Zip. */
	@Test
	public void postGetsOnePageOfATypesApps() throws Exception {
		StubServer.start();
		GetAppFromType req = new GetAppFromType();
		req.setType(AppConfig.MAIN_TYPE_SOFTWARE);
		req.setStart(10);
		req.setNumber(10);
		RespAppFromType resp = new Gson().fromJson(post(AppConfig.URL_APP_BY_TYPE, req), RespAppFromType.class);
		// 18 software apps in the stand-in's data: the second page of ten holds the last eight
		assertEquals(8, resp.getAppLst().size());
		for (AppInfo app : resp.getAppLst()) {
			assertTrue(app.getDownUrl(), app.getDownUrl().startsWith(AppConfig.URL_PREX + "/"));
		}
	}

	/** An answer without a Content-Length (chunked) is read to its end and passed on. */
	@Test
	public void postReadsAChunkedAnswer() throws Exception {
		HttpServer server = chunked(Zip.compress("{\"appLst\":[]}".getBytes("UTF-8")));
		String answer = post("http://127.0.0.1:" + server.getAddress().getPort() + "/", new GetAppFromType());
		server.stop(0);
		assertEquals("{\"appLst\":[]}", answer);
	}

	static String post(String url, Object req) throws Exception {
		final String[] answer = new String[1];
		HttpMgr.post(url, req, new IResponseCallBack() {
			@Override
			public void onSuccess(String result) {
				answer[0] = result;
			}

			@Override
			public void onFailure(String strMsg) {
				answer[0] = "failure: " + strMsg;
			}
		});
		for (int i = 0; i < 100 && answer[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return answer[0];
	}

	/** A loopback server on a free port that answers every request with body, chunked (no Content-Length). */
	public static HttpServer chunked(final byte[] body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}
}
