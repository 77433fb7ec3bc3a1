package com.dranovel.market.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranovel.market.stub.StubServer;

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
}
