package com.dranovel.market.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.download.DownloadHandler.State;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.stub.StubServer;
import com.dranovel.market.updateapp.UpdateAppsMgr;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the Manage tab's tests share: a fresh start, downloads from the stand-in, waiting, finding a row. */
public final class MgrTestSupport {

	private MgrTestSupport() {
	}

	/**
	 * Before each test: the stand-in server runs, the SD card is there, and the download manager and
	 * the ignore list (process singletons) are made anew for this test's application.
	 */
	public static void start() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		set(DownloadManager.class, "mInstance", null);
		set(DownloadManager.class, "sLooper", null);
		set(UpdateAppsMgr.class, "mInstance", null);
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A catalogue app of the stand-in server (its id, name, package, version and size there). */
	public static AppInfo app(int id, String name, String pName, int verCode, long size) {
		AppInfo app = new AppInfo();
		app.setId(id);
		app.setName(name);
		app.setpName(pName);
		app.setVerCode(verCode);
		app.setFileSize(size);
		app.setDownUrl("http://127.0.0.1:" + StubServer.port() + "/marketing/apk/" + pName + "_" + verCode + ".apk");
		return app;
	}

	/** Downloads the app to the end. */
	public static DownloadInfo downloaded(AppInfo app) throws Exception {
		final DownloadInfo info = new DownloadInfo(app);
		DownloadManager.getInstance().startDownload(info);
		waitFor(() -> info.getState() == State.SUCCESS && DownloadManager.getInstance().getDownloadedList().contains(info));
		return info;
	}

	/** Starts the download and pauses it part way. */
	public static DownloadInfo paused(AppInfo app) throws Exception {
		final DownloadInfo info = new DownloadInfo(app);
		DownloadManager.getInstance().startDownload(info);
		waitFor(() -> info.getFinishedSize() > 0);
		DownloadManager.getInstance().pauseDownload(info);
		waitFor(() -> info.getState() == State.STOP);
		return info;
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			// the main thread's clock moves on too, so delayed posts and frames run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	/** The shown row of a list whose R.id.name reads name, or null. */
	public static View row(ViewGroup list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.name);
			if (text != null && name.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
