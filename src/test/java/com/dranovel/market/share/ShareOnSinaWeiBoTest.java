/*
 * Exercises the two share helpers under Robolectric. The Weibo path runs against the StubServer,
 * which is started once for the whole class, and the test checks the status that AccountHandler
 * recorded. The WeChat path runs against a package registered in the shadow package manager, and
 * its outgoing request is read back from the log. Both helpers answer asynchronously, so the Weibo
 * test idles the main looper until the expected toast appears.
 */
package com.dranovel.market.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dranovel.market.R;
import com.dranovel.market.stub.AccountHandler;
import com.dranovel.market.stub.StubServer;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareOnSinaWeiBoTest {

	/**
	 * Runs once before all tests, so both tests share one server whose recorded statuses can hold
	 * posts from earlier runs.
	 */
	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Test
	public void shareAuthorizesThenPostsStatus() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The nanoTime suffix makes the URL unique to this run, so the last recorded status can
		// only match if this call posted it.
		String uri = "http://127.0.0.1:18080/down/" + System.nanoTime() + ".apk";
		// 未授权：先授权，授权成功后发出带下载地址的微博
		String name = activity.getString(R.string.app_name);
		ShareOnSinaWeiBo.SendToWeiBo(activity, null, R.drawable.ic_launcher, uri, name);
		String success = activity.getString(R.string.share_sina_weibo_send_a_success);
		// Polls up to 200 times, 50 ms apart (about 10 seconds), until the success text is the
		// latest toast. The assert after the loop fails the test if it never came.
		for (int i = 0; i < 200 && !success.equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(success, ShadowToast.getTextOfLatestToast());
		List<String> statuses = AccountHandler.statuses();
		// The expected status is the review title formatted with the app name, then two spaces,
		// then the download URL.
		assertEquals(activity.getString(R.string.share_review_app_title, name) + "  " + uri,
				statuses.get(statuses.size() - 1));
		// Authorization must have stored a token that AccessTokenKeeper reads back as a valid
		// session.
		assertTrue(AccessTokenKeeper.readAccessToken(activity).isSessionValid());
	}

	/** WeChat share of an app whose image is not cached: the page is still sent, without a thumbnail. */
	@Test
	public void wxShareWithoutCachedImageSendsThePage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A package named com.tencent.mm in the shadow PackageManager makes WeChat look installed
		// to the code under test.
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		wx.applicationInfo = new ApplicationInfo();
		wx.applicationInfo.packageName = wx.packageName;
		shadowOf(activity.getPackageManager()).installPackage(wx);
		String name = activity.getString(R.string.app_name);
		ShareOnWX.SendToWX(activity, "http://img.example/none.png", 0, "http://down.example/a.apk", name, 0);
		// The last log line tagged WXAPI describes the request that was sent. Its message title
		// must be the review title built with the app name, even though no thumbnail was
		// available.
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("WXAPI");
		assertTrue(sent.get(sent.size() - 1).msg,
				sent.get(sent.size() - 1).msg.contains("message={title=" + activity.getString(R.string.share_review_title, name)));
	}
}
