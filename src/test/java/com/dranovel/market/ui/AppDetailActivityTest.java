/*
 * Exercises AppDetailActivity against the StubServer with a mounted SD card. The tests cover
 * several paths: details and recommendations loading into the page, a reload offer for an unknown
 * app id, download then install from one button, the resume button after a failed download, and a
 * download deleted while the page is paused. The page and open helpers build the launch Intent
 * with the AppInfo serialized under the key "AppInfo". waitUntil idles the main looper until a
 * condition holds. Download state is kept in the DownloadManager singleton, so a second page for
 * the same URL sees the first page's finished download.
 */
package com.dranovel.market.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.download.DownloadHandler.State;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {

	@Before
	public void setUp() {
		// Runs before each test, so every page loads from the StubServer and downloads land under
		// the SD folder.
		StubServer.start();
		// 插着SD卡的设备：下载到 <SD>/PhiCommMarket/download/
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The stand-in's app 1 as the lists hand it over. */
	static AppInfo app1() {
		// These values must match the StubServer's app 1, since the install check compares the APK
		// file with the name, verCode and fileSize set here.
		AppInfo info = new AppInfo();
		info.setId(1);
		info.setName("闪聊");
		info.setpName("com.sample.flashchat");
		info.setVerCode(36);
		info.setFileSize(5452595);
		info.setDownUrl(System.getProperty("market.server") + "/marketing/apk/com.sample.flashchat_36.apk");
		return info;
	}

	/**
	 * setup drives the activity through create, start and resume, so the page is live when
	 * returned.
	 */
	static AppDetailActivity open(AppInfo info) {
		return page(info).setup().get();
	}

	/**
	 * Returns the controller without starting it, for tests that pause and resume the page
	 * themselves.
	 */
	static ActivityController<AppDetailActivity> page(AppInfo info) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("AppInfo", info);
		intent.putExtras(bundle);
		return Robolectric.buildActivity(AppDetailActivity.class, intent);
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 600 rounds of 50 ms (about 30 seconds) leaves room for whole downloads. The final
		// assert fails the test if the condition never held.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStandInsDetailsOfTheApp() throws Exception {
		final AppDetailActivity a = open(app1());
		final View page = a.findViewById(R.id.app_detail_page);
		// Waiting for the page to turn visible lets the detail request finish before any of its
		// texts are read.
		waitUntil(() -> page.getVisibility() == View.VISIBLE);

		assertEquals("闪聊", text(page, R.id.app_detail_title));
		assertEquals("社交", text(page, R.id.app_detail_label));
		assertTrue(text(page, R.id.expand_text).startsWith("闪聊是一款即时通讯应用"));
		assertEquals("3.2.1", text(page, R.id.expand_bottom_title));
		assertTrue(((ViewGroup) a.findViewById(R.id.thumbnail_container)).getChildCount() > 0);
		final ViewGroup likes = (ViewGroup) a.findViewById(R.id.recommand_app_container);
		// The recommendations get their own wait, apart from the details.
		waitUntil(() -> likes.getChildCount() > 0);

		// 猜你喜欢中的应用打开它自己的详情页
		likes.getChildAt(0).performClick();
		// The clicked recommendation must start another detail page carrying an AppInfo whose id
		// is not 1.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(((AppInfo) next.getSerializableExtra("AppInfo")).getId() != 1);
	}

	/** An app the server has no details for: the page offers a reload. */
	@Test
	public void appWithoutDetailsOffersReload() throws Exception {
		AppInfo info = app1();
		info.setId(9999);
		// The reload view is looked up inside loading_progress, where it is nested.
		final View reload = open(info).findViewById(R.id.loading_progress).findViewById(R.id.refresh_view);
		waitUntil(() -> reload.getVisibility() == View.VISIBLE);
	}

	@Test
	public void buttonDownloadsTheAppThenInstallsIt() throws Exception {
		AppDetailActivity a = open(app1());
		final Button button = (Button) a.findViewById(R.id.app_detail_download_btn);
		assertEquals(a.getString(R.string.state_download), button.getText().toString());

		button.performClick();
		// Both conditions are required: the button visible and showing the install label, which
		// only comes after the download ends.
		waitUntil(() -> button.getVisibility() == View.VISIBLE
				&& button.getText().toString().equals(a.getString(R.string.state_install)));

		assertInstallsTheDownload(a);

		// 再次打开详情页：已下载的应用直接安装
		AppDetailActivity again = open(app1());
		// No wait here: the new page reads the finished download for the same URL from
		// DownloadManager when it opens.
		assertEquals(a.getString(R.string.state_install),
				((Button) again.findViewById(R.id.app_detail_download_btn)).getText().toString());
		assertInstallsTheDownload(again);
	}

	/** A download that fails: the page offers 继续 in place of 暂停. */
	@Test
	public void failedDownloadOffersResume() throws Exception {
		AppInfo info = app1();
		// This download URL must end in FAILURE state, which the assert below checks through
		// DownloadManager.
		info.setDownUrl(System.getProperty("market.server") + "/marketing/apk/com.sample.flashchat_1.apk");
		AppDetailActivity a = open(info);
		a.findViewById(R.id.app_detail_download_btn).performClick();
		final View resume = a.findViewById(R.id.app_download_resume_btn);
		waitUntil(() -> resume.getVisibility() == View.VISIBLE);
		// Download records are looked up by download URL.
		assertEquals(State.FAILURE, DownloadManager.getInstance().queryDownloadInfo(info.getDownUrl()).getState());
		assertEquals(View.GONE, a.findViewById(R.id.app_download_pause_btn).getVisibility());
	}

	/** A finished download deleted on another screen: back on the page, its button downloads anew. */
	@Test
	public void downloadDeletedElsewhereStartsAgain() throws Exception {
		MgrTestSupport.start();
		AppInfo app = MgrTestSupport.app(2, "微言社区", "com.sample.weiyan", 14, 3250585);
		DownloadInfo done = MgrTestSupport.downloaded(app);
		// The page is set up and then paused, so the deletion happens while it is in the
		// background.
		ActivityController<AppDetailActivity> page = page(app).setup().pause();
		DownloadManager.getInstance().deleteDownload(done);
		// Deletion completes asynchronously. Waiting until the URL has no record ensures the page
		// resumes only after it is gone.
		waitUntil(() -> DownloadManager.getInstance().queryDownloadInfo(app.getDownUrl()) == null);
		// After resuming, a click must start a fresh download, which ends with exactly one
		// finished entry.
		page.resume().get().findViewById(R.id.app_detail_download_btn).performClick();
		waitUntil(() -> DownloadManager.getInstance().getDownloadedList().size() == 1);
	}

	private static void assertInstallsTheDownload(AppDetailActivity a) {
		// 下载完成后的自动安装提示（设置为 hint 时）不算，只看按钮发出的
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.app_detail_download_btn).performClick();
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install Intent uses the standard APK MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The file is named after name_verCode: app1's name with 36 gives the name checked here,
		// and the length must equal fileSize 5452595.
		assertEquals("闪聊_36.apk", apk.getName());
		assertEquals(5452595, apk.length());
	}
}
