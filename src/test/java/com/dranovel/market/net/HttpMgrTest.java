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
		final String[] answer = new String[1];
		HttpMgr.post(AppConfig.URL_APP_BY_TYPE, req, new IResponseCallBack() {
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
		RespAppFromType resp = new Gson().fromJson(answer[0], RespAppFromType.class);
		// 18 software apps in the stand-in's data: the second page of ten holds the last eight
		assertEquals(8, resp.getAppLst().size());
		for (AppInfo app : resp.getAppLst()) {
			assertTrue(app.getDownUrl(), app.getDownUrl().startsWith(AppConfig.URL_PREX + "/"));
		}
	}
}
