package com.dranovel.market.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dranovel.market.ui.MgrTestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.dranovel.market.Market;
import com.dranovel.market.download.DownloadHandler.State;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.stub.StubServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private DownloadManager dm;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// a device with its SD card in: downloads go to <SD>/PhiCommMarket/download/
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		restart();
	}

	/** The manager is a process singleton: a new one, made for this test's application, as after a restart. */
	private void restart() throws Exception {
		Field instance = DownloadManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field looper = DownloadManager.class.getDeclaredField("sLooper");
		looper.setAccessible(true);
		looper.set(null, null);
		dm = DownloadManager.getInstance();
	}

	/** A download from the stand-in to the end: whole file, row in download.db, listener told, download reported. */
	@Test
	public void downloadRunsToTheEnd() throws Exception {
		AppInfo app = app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433);
		DownloadInfo info = new DownloadInfo(app);
		dm.startDownload(info);
		Recorder rec = listen(info);
		waitFor(() -> rec.events.contains("success"));

		assertArrayEquals(fetch(app.getDownUrl()), Files.readAllBytes(new File(info.getDownloadFilePath()).toPath()));
		DownloadInfo row = new DownloadSQL(Market.mInstance, "download.db").query(app.getDownUrl());
		assertEquals(State.SUCCESS, row.getState());
		assertEquals(1153433, row.getFinishedSize());
		assertTrue(dm.getDownloadedList().contains(info));
		// the finished download is reported to data collection
		waitFor(() -> StubServer.posted("/appDown.do").stream().anyMatch(p -> p.body.contains("\"appId\":\"11\"")));
		// the listener hears of the success once
		assertEquals(1, Collections.frequency(rec.events, "success"));
	}

	/** Paused mid-way, then resumed with a Range request: the file ends whole. */
	@Test
	public void pausedDownloadResumesToAWholeFile() throws Exception {
		AppInfo app = app(20, "极速赛车", "com.sample.racing", 18, 6291456);
		DownloadInfo info = new DownloadInfo(app);
		dm.startDownload(info);
		Recorder rec = listen(info);
		for (int i = 0; i < 30000 && info.getFinishedSize() == 0; i++) {
			Thread.sleep(1);
		}
		dm.pauseDownload(info);
		waitFor(() -> rec.events.contains("stop"));
		long paused = info.getFinishedSize();
		assertTrue(paused > 0 && paused < 6291456);
		assertEquals(State.STOP, new DownloadSQL(Market.mInstance, "download.db").query(app.getDownUrl()).getState());

		dm.resumeDownload(info);
		Recorder rec2 = listen(info);
		waitFor(() -> rec2.events.contains("success"));
		assertFalse(rec2.events.contains("failed"));
		assertArrayEquals(fetch(app.getDownUrl()), Files.readAllBytes(new File(info.getDownloadFilePath()).toPath()));
	}

	/** A stopped download whose partial file was deleted starts again from the first byte. */
	@Test
	public void resumeWithoutThePartialFileStartsAgain() throws Exception {
		AppInfo app = app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433);
		DownloadInfo info = new DownloadInfo(app);
		info.setFinishedSize(1000);
		info.setState(State.STOP);
		dm.resumeDownload(info);
		Recorder rec = listen(info);
		waitFor(() -> rec.events.contains("success"));
		assertArrayEquals(fetch(app.getDownUrl()), Files.readAllBytes(new File(info.getDownloadFilePath()).toPath()));
	}

	/** Resumed from a server that ignores Range and sends the whole file with no length: the file starts again and ends whole. */
	@Test
	public void resumeFromAServerIgnoringRangeEndsWhole() throws Exception {
		AppInfo app = app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433);
		byte[] whole = fetch(app.getDownUrl());
		app.setDownUrl(plainServer(whole, null));
		DownloadInfo info = new DownloadInfo(app);
		File file = new File(info.getDownloadFilePath());
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.copyOf(whole, 1000));
		info.setFinishedSize(1000);
		info.setState(State.STOP);
		dm.resumeDownload(info);
		Recorder rec = listen(info);
		waitFor(() -> rec.events.contains("success"));
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
	}

	/** The connection closes before the whole file has come: the download fails and is not shown done. */
	@Test
	public void downloadCutShortFails() throws Exception {
		AppInfo app = app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433);
		app.setDownUrl(plainServer(new byte[1000], null));
		DownloadInfo info = new DownloadInfo(app);
		dm.startDownload(info);
		Recorder rec = listen(info);
		waitFor(() -> rec.events.contains("failed"));
		assertEquals(State.FAILURE, info.getState());
	}

	/** With no SD card the download fails; it does not end the task's thread with an exception. */
	@Test
	public void downloadWithoutSdCardFails() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DownloadInfo info = new DownloadInfo(app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433));
		dm.startDownload(info);
		Recorder rec = listen(info);
		waitFor(() -> rec.events.contains("failed"));
	}

	/**
	 * With the limit at one, the second download waits (WAITING) while the first runs; paused, it stops
	 * and downloads nothing when its turn comes, and resumed it runs to the end. Raising the limit again works.
	 */
	@Test
	public void maxTaskNumberLimitsRunningDownloads() throws Exception {
		dm.setMaxDownloadTaskNum(1);
		// The pool's extra threads leave on their own; until then they could still take a task.
		waitFor(() -> DownloadManager.executor.getPoolSize() <= 1);
		try {
			CountDownLatch hold = new CountDownLatch(1);
			AppInfo firstApp = app(5, "星光视频", "com.sample.starvideo", 88, 6081740);
			firstApp.setDownUrl(plainServer(new byte[6081740], hold));
			DownloadInfo first = new DownloadInfo(firstApp);
			DownloadInfo second = new DownloadInfo(app(12, "宝宝识字", "com.sample.babyword", 7, 2306867));
			dm.startDownload(first);
			dm.startDownload(second);
			waitFor(() -> first.getFinishedSize() > 0);
			assertEquals(State.WAITING, second.getState());
			assertEquals(1, DownloadManager.executor.getActiveCount());

			DownloadHandler queued = second.getHandler();
			dm.pauseDownload(second);
			assertEquals(State.STOP, second.getState());
			hold.countDown();
			waitFor(() -> first.getState() == State.SUCCESS && queued.getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(State.STOP, second.getState());
			assertEquals(0, second.getFinishedSize());
			assertFalse(new File(second.getDownloadFilePath()).exists());

			dm.resumeDownload(second);
			Recorder rec = listen(second);
			waitFor(() -> rec.events.contains("success"));
		} finally {
			dm.setMaxDownloadTaskNum(3);
		}
		assertEquals(3, DownloadManager.executor.getCorePoolSize());
	}

	/** "Download only on Wi-Fi" switched on over mobile data pauses all: the running download and the queued one both end STOP. */
	@Test
	public void pauseAllStopsRunningAndQueuedDownloads() throws Exception {
		dm.setMaxDownloadTaskNum(1);
		// The pool's extra threads leave on their own; until then they could still take a task.
		waitFor(() -> DownloadManager.executor.getPoolSize() <= 1);
		try {
			CountDownLatch hold = new CountDownLatch(1);
			AppInfo firstApp = app(20, "极速赛车", "com.sample.racing", 18, 6291456);
			firstApp.setDownUrl(plainServer(new byte[6291456], hold));
			DownloadInfo first = new DownloadInfo(firstApp);
			DownloadInfo second = new DownloadInfo(app(12, "宝宝识字", "com.sample.babyword", 7, 2306867));
			dm.startDownload(first);
			dm.startDownload(second);
			waitFor(() -> first.getFinishedSize() > 0 && second.getState() == State.WAITING);
			DownloadHandler queued = second.getHandler();
			dm.pauseAllDownloadTask();
			hold.countDown();
			waitFor(() -> first.getState() == State.STOP && queued.getStatus() == AsyncTask.Status.FINISHED);
			assertTrue(first.getFinishedSize() < 6291456);
			assertEquals(State.STOP, second.getState());
			assertEquals(0, second.getFinishedSize());
		} finally {
			dm.setMaxDownloadTaskNum(3);
		}
	}

	/** After a restart, tasks that were queued or running in download.db come back stopped, so they can be resumed. */
	@Test
	public void restartShowsUnfinishedTasksStopped() throws Exception {
		DownloadSQL db = new DownloadSQL(Market.mInstance, "download.db");
		DownloadInfo queued = new DownloadInfo(app(12, "宝宝识字", "com.sample.babyword", 7, 2306867));
		queued.setState(State.STARTED);
		db.insert(queued);
		DownloadInfo running = new DownloadInfo(app(11, "炫彩壁纸", "com.sample.wallpaper", 9, 1153433));
		running.setState(State.DOWNLOADING);
		db.insert(running);
		restart();
		assertEquals(State.STOP, dm.queryDownloadInfo(queued.getDownUrl()).getState());
		assertEquals(State.STOP, dm.queryDownloadInfo(running.getDownUrl()).getState());
	}

	/** The listener a list row would set on the task's ManagerCallBack. */
	private static Recorder listen(DownloadInfo info) {
		Recorder rec = new Recorder();
		((DownloadManager.ManagerCallBack) info.getHandler().getCallBack()).setBaseCallBack(rec);
		return rec;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	/**
	 * A one-request server on loopback that, whatever Range asks, answers 200 with body, no length, and closes.
	 * With hold, the second half of body waits until hold is counted down, so the download is caught midway.
	 */
	private static String plainServer(byte[] body, CountDownLatch hold) throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ss.setSoTimeout(30000);
		new Thread(() -> {
			try (ServerSocket s0 = ss; Socket s = ss.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				}
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes());
				int half = hold == null ? body.length : body.length / 2;
				s.getOutputStream().write(body, 0, half);
				if (hold != null) {
					s.getOutputStream().flush();
					hold.await();
				}
				s.getOutputStream().write(body, half, body.length - half);
			} catch (Exception e) {
			}
		}).start();
		return "http://127.0.0.1:" + ss.getLocalPort() + "/a.apk";
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	static class Recorder extends DownloadCallBack {
		final List<String> events = new ArrayList<String>();

		@Override
		public void onCreate(DownloadInfo entity) {
			events.add("create");
		}

		@Override
		public void onStart(DownloadInfo entity) {
			events.add("start");
		}

		@Override
		public void onStopping(DownloadInfo entity) {
			events.add("stopping");
		}

		@Override
		public void onStop(DownloadInfo entity) {
			events.add("stop");
		}

		@Override
		public void onSuccess(DownloadInfo entity) {
			events.add("success");
		}

		@Override
		public void onFailed(DownloadInfo entity) {
			events.add("failed");
		}

		@Override
		public void onDownloading(DownloadInfo entity, long totalSize) {
			events.add("downloading");
		}

		@Override
		public void onCancel(DownloadInfo entity) {
			events.add("cancel");
		}
	}
}
