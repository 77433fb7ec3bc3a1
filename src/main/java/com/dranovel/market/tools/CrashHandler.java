/*
 * Captures uncaught exceptions into timestamped log files on external storage and later sends
 * those files to a server. getInstance installs the singleton as the process-wide default handler
 * and remembers the handler it replaces; uncaughtException writes the log and then passes the
 * crash on to that earlier handler. handleCrashLog is called separately: it lists the crash
 * directory and uploads each file on a background thread, deleting only the files the server
 * acknowledges. Both sides use the directory from getCrashDir, which is null when external storage
 * is not mounted, and in that case nothing is saved or uploaded.
 */
package com.dranovel.market.tools;

import android.os.Build;
import android.util.Log;

import com.dranovel.market.AppConfig;
import com.dranovel.market.account.AccountCons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未捕获异常的处理：把崩溃信息保存到 <SD>/PhiCommMarket/crash/，
 * handleCrashLog() 把保存的日志上传到服务器，上传成功后删除
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static CrashHandler sInstance = null;

	/**
	 * The handler that was installed before this one. Crashes are forwarded to it so that the
	 * normal crash handling still runs.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * 第一次获取时注册为默认的未捕获异常处理器
	 */
	public static synchronized CrashHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CrashHandler();
			// The previous handler has to be read before it is replaced, otherwise the link to it
			// would be lost.
			sInstance.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(sInstance);
		}
		return sInstance;
	}

	private CrashHandler() {
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The log is written first, on the crashing thread, because the forwarded handler may end
		// the process.
		saveCrashLog(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private static String getCrashDir() {
		String sdPath = FileUtils.getSDPath();
		// CRASH_PATH is appended directly, and getSDPath returns a path with no trailing slash, so
		// CRASH_PATH has to supply the separator.
		return sdPath == null ? null : sdPath + AppConfig.CRASH_PATH;
	}

	/**
	 * 保存崩溃信息：版本、设备、异常堆栈
	 */
	private void saveCrashLog(Throwable ex) {
		String dir = getCrashDir();
		if (dir == null) {
			return;
		}
		File crashDir = new File(dir);
		if (!crashDir.exists() && !crashDir.mkdirs()) {
			return;
		}
		StringWriter stack = new StringWriter();
		ex.printStackTrace(new PrintWriter(stack));
		// Millisecond precision makes name collisions unlikely, and Locale.US keeps the digits
		// ASCII; names take the form crash-yyyyMMdd-HHmmss-SSS.log.
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
		File file = new File(crashDir, "crash-" + time + ".log");
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			// Key=value header lines come before the stack trace, and the upload sends the whole
			// file as a single text field.
			writer.write("versionName=" + AppConfig.versionName + "\n");
			writer.write("versionCode=" + AppConfig.versionCode + "\n");
			writer.write("channelID=" + AppConfig.channelID + "\n");
			writer.write("model=" + Build.MODEL + "\n");
			writer.write("androidVersion=" + Build.VERSION.RELEASE + "\n");
			writer.write(stack.toString());
		} catch (IOException e) {
			Log.e(TAG, "save crash log failed", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 在后台线程上传保存的崩溃日志，上传成功的日志被删除
	 */
	public void handleCrashLog() {
		final String dir = getCrashDir();
		if (dir == null) {
			return;
		}
		// The file list is taken on the caller's thread and the worker only sees this snapshot, so
		// any log saved afterwards waits for the next call.
		final File[] files = new File(dir).listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (File file : files) {
					// A failed upload leaves the file in place so a later call can retry it.
					// Entries that are not regular files, such as subdirectories, are skipped.
					if (file.isFile() && uploadCrashLog(file)) {
						file.delete();
					}
				}
			}
		}, "CrashLogUpload").start();
	}

	private boolean uploadCrashLog(File file) {
		try {
			// The whole file is read into memory. read may return fewer bytes than requested, so
			// the loop repeats until the buffer is full or the stream ends.
			byte[] data = new byte[(int) file.length()];
			FileInputStream fis = new FileInputStream(file);
			try {
				int offset = 0;
				int len;
				while (offset < data.length && (len = fis.read(data, offset, data.length - offset)) != -1) {
					offset += len;
				}
			} finally {
				fis.close();
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fileName", file.getName()));
			params.add(new BasicNameValuePair("crashLog", new String(data, "UTF-8")));
			HttpPost post = new HttpPost(AccountCons.UPLOAD_CRASH_FILE_URI);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(post);
			// Any status other than 200 counts as a failure, and the file is kept.
			if (response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONObject json = new JSONObject(result);
			// The upload counts as a success only when the response JSON carries the success code
			// under the result-code key. optString does not throw when the key is missing.
			return AccountCons.HTTP_RESULT_CODE_SUCCESSS.equals(json.optString(
					AccountCons.HTTP_RESULT_CODE_IDENTIFICATION));
		} catch (IOException e) {
			Log.e(TAG, "upload crash log failed", e);
		} catch (JSONException e) {
			Log.e(TAG, "upload crash log failed", e);
		}
		// I/O and JSON parse errors are logged and reported as a failure, so the log file is kept
		// for another attempt.
		return false;
	}
}
