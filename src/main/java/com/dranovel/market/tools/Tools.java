/*
 * Static helpers for an app-store client: reading installed packages and versions, starting
 * installs and launches, reporting RAM and storage size, formatting byte sizes and download
 * counts, checking phone numbers, reading a channel id from a raw resource, and switching a view
 * tree on or off. The class holds no mutable state. Several methods take their context from
 * Market.mInstance or AppConfig.sContext rather than a parameter, so those must be set before such
 * calls. The DownloadInfo and String installApp overloads both end in the Context overload.
 */
package com.dranovel.market.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.Market;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.net.AppSnap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Tools {

	/**
	 * Binary units: each constant is 1024 times the one before.
	 */
	public static final long KB = 1024L;
	public static final long MB = 1024 * KB;
	public static final long GB = 1024 * MB;
	public static final long TB = 1024 * GB;

	public static List<AppSnap> getAllInstalledApk() {
		Context context = Market.mInstance;
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		List<AppSnap> apps = new ArrayList<AppSnap>();

		for (PackageInfo info : packageInfos) {

			// FLAG_SYSTEM is a single bit, so the masked value is 0 for apps the user installed
			// and positive for system apps, which are skipped.
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {

				AppSnap app = new AppSnap();
				app.setName(packageManager.getApplicationLabel(info.applicationInfo).toString());
				app.setpName(info.applicationInfo.packageName);
				app.setVerCode(info.versionCode);
				app.setVerName(info.versionName);
				apps.add(app);
			}
		}

		return apps;
	}
	


	/**
	 * Returns null when the package is not installed instead of throwing.
	 */
	public static PackageInfo getPackageInfo(String pkg) {
		PackageInfo pinfo = null;
		try {
			pinfo = Market.mInstance.getPackageManager()
					.getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		return pinfo;
	}
	
	public static PackageInfo getPackageInfo(Context context, String pkg) {
		PackageInfo pinfo = null;
		try {
			pinfo = context.getPackageManager()
					.getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		return pinfo;
	}

	public static Intent getLanucherIntent(Context ctx, String pkgname,
			boolean reset) {
		PackageManager packageManager = ctx.getPackageManager();
		// Null when the package has no launcher activity; the flag is then not added and null is
		// returned.
		Intent it = packageManager.getLaunchIntentForPackage(pkgname);
		if (reset && it != null) {
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return it;
	}

	public static void installApp(Context ctx, String filename) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filename)),
				"application/vnd.android.package-archive");
		// Needed because the context may not be an Activity, and starting an activity from another
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);

	}

	public static void installApp(DownloadInfo info) {
		if (info != null) {
			String fileName = info.getDownloadFilePath();
			installApp(fileName);
		}
	}

	public static void installApp(String fileName) {
		installApp(AppConfig.sContext, fileName);
	}

	/**
	 * Only checks whether an su binary exists in either of two system paths; any exception leaves
	 * the result false.
	 */
	public static boolean checkIsRoot() {
		boolean isRoot = false;
		try {
			if ((!new File("/system/bin/su").exists())
					&& (!new File("/system/xbin/su").exists())) {
				isRoot = false;
			} else {
				isRoot = true;
			}
		} catch (Exception e) {
		}
		return isRoot;
	}

	public static boolean installAppSilence(String filePath) {
		return false;
	}

	/**
	 * Returns the versionCode declared in the APK file, or -1 when the package manager cannot
	 * parse it.
	 */
	public static int getPackageArchiveInfo(Context context, File file) {
		PackageManager manager = context.getPackageManager();
		String filePath = file.getAbsolutePath();
		PackageInfo info = manager.getPackageArchiveInfo(filePath,
				PackageManager.GET_ACTIVITIES);
		if (info == null) {
			return -1;
		}
		return info.versionCode;
	}

	/**
	 * True only when the package is installed and its installed versionCode is strictly greater
	 * than vercode; getInstallerPackageName throws for unknown packages, which yields false.
	 */
	public static boolean isInstalledApp(Context ctx, String pkgname,
			int vercode) {
		if (pkgname == null) {
			return false;
		}
		try {
			ctx.getPackageManager().getInstallerPackageName(pkgname);
		} catch (Exception e) {
			return false;
		}

		PackageInfo info = getPackageInfo(ctx, pkgname);
		return info.versionCode > vercode;
	}

	/**
	 * Reads the MemTotal line of /proc/meminfo into sizeInfomation[0]; the kernel reports it in
	 * kilobytes. If reflection fails, the initial -1 is returned.
	 */
	public static long getAndroidRamSize() {
		String[] rawInfomation = new String[] { "MemTotal:" };
		long[] sizeInfomation = new long[] { -1 };
		Class<?> proc = null;
		try {
			proc = Class.forName("android.os.Process");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Process.readProcLines is hidden, so it is called through reflection
		try {
			Method m = proc.getMethod("readProcLines", new Class[] {
					String.class, String[].class, long[].class });
			Object s = proc.newInstance();
			m.invoke(s, new Object[] { "/proc/meminfo", rawInfomation,
					sizeInfomation });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sizeInfomation[0];
	}

	/**
	 * Total capacity in bytes of the data partition, as block size times block count.
	 */
	public static long getAndroidRomSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return blockSize * totalBlocks;
	}

	/**
	 * The comparisons are strict, so exactly 1024 stays in bytes and prints "1024.00B". Example:
	 * 1536 is above KB, 1536/1024 = 1.5, result "1.50KB". Zero or negative sizes give "0B".
	 */
	public static String convertBToBig(long size) {
		String retValue = "0B";
		float retFloat = 0;
		String unit = "B";
		if (size > TB) {
			unit = "TB";
			retFloat = size / (float) TB;
		} else if (size > GB) {
			unit = "GB";
			retFloat = size / (float) GB;
		} else if (size > MB) {
			unit = "MB";
			retFloat = size / (float) MB;
		} else if (size > KB) {
			unit = "KB";
			retFloat = size / (float) KB;
		} else if (size > 0) {
			unit = "B";
			retFloat = size;
		}

		// Every positive size divides to a value of at least 1, so the ".00" pattern always shows
		// an integer part.
		if (retFloat > 0) {
			DecimalFormat df = new DecimalFormat(".00");
			retValue = df.format(retFloat) + unit;
		}
		return retValue;
	}

	public static int dipToPixels(Context ctx, float dipValue) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (scale * dipValue);
	}

	/**
	 * Builds a count followed by the times_download string. Decimal results are truncated, not
	 * rounded. Examples: 123456789 gives 1.23… ×10 = 12, so "1.2" plus the hundred-million unit;
	 * 250000 gives 250000/10000 = 25 plus the ten-thousand unit; 12345 gives "1.2" plus the
	 * ten-thousand unit; 9999 is printed as is.
	 */
	public static String calcDownloadTimes(Context ctx, int install) {

		StringBuilder buffer = new StringBuilder();
		if (install >= 100000000) {
			float result = (float) install / 100000000;
			int a = (int) (result * 10);
			float b = a / 10f;
			buffer.append(b + "\u4ebf");
		} else if (install >= 100000 && install < 100000000) {
			int a = install / 10000;
			buffer.append(a + "\u4e07");
		} else if (install >= 10000 && install < 100000) {
			float result = (float) install / 10000;
			int a = (int) (result * 10);
			float b = a / 10f;
			buffer.append(b + "\u4e07");
		} else {
			buffer.append(install);
		}

		buffer.append(ctx.getResources().getString(
				R.string.times_download));
		return buffer.toString();
	}

	public static boolean checkPhone(String numbers) {
		if (numbers == null) {
			return false;
		}

		// Matches an optional leading 0, then 1, a digit 3–8, and nine more digits: eleven digits
		// without the 0. Pattern.matches requires the whole string to match.
		String check = "0{0,1}(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9])[0-9]{8}";
		return Pattern.matches(check, numbers);

	}

	/**
	 * Returns -1 when the package is not found or the lookup fails.
	 */
	public static int getAppVersion(String pkg) {
		int verCode = -1;
		try {

			PackageManager manager = AppConfig.sContext
					.getPackageManager();
			PackageInfo info = manager.getPackageInfo(pkg, 0);
			verCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return verCode;
	}

	public static boolean isSDCardAvailable() {
		boolean available = false;
		try {
			available = android.os.Environment.getExternalStorageState()
					.equals(android.os.Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return available;
	}

	/**
	 * Returns the first line of the raw td resource. If the resource is empty, readLine gives
	 * null; if reading fails, the empty string is kept.
	 */
	public static String readChannelId() {

		Resources res = Market.mInstance.getResources();
		InputStream is = null;
		BufferedReader br = null;
		String result = "";
		try {
			is = res.openRawResource(R.raw.td);
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			result = br.readLine();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		Log.e("gchk","channelId ="+result);
		return result;
	}

	/**
	 * Walks the children recursively. A ListView is disabled and made unclickable, but its rows
	 * are not visited. Other ViewGroups are disabled and then descended into. Leaf views that are
	 * not text, button or image views keep their state.
	 */
	public static void setAllViewDisable(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View childView = group.getChildAt(i);
			if (childView == null) {
				continue;
			} else if (childView instanceof ViewGroup) {
				if (childView instanceof ListView) {
					childView.setEnabled(false);
					childView.setClickable(false);
				} else {
					childView.setEnabled(false);
					setAllViewDisable((ViewGroup) childView);
				}

			} else if (childView instanceof TextView) {
				childView.setEnabled(false);
			} else if (childView instanceof Button) {
				childView.setEnabled(false);
			} else if (childView instanceof ImageView) {
				childView.setEnabled(false);
			}
		}
	}

	/**
	 * Mirrors setAllViewDisable, so a tree disabled by it is switched back on by the same rules.
	 */
	public static void setAllViewEnable(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View childView = group.getChildAt(i);
			if (childView == null) {
				continue;
			} else if (childView instanceof ViewGroup) {
				if (childView instanceof ListView) {
					childView.setEnabled(true);
					childView.setClickable(true);
				} else {
					childView.setEnabled(true);
					setAllViewEnable((ViewGroup) childView);
				}
			} else if (childView instanceof TextView) {
				childView.setEnabled(true);
			} else if (childView instanceof Button) {
				childView.setEnabled(true);
			} else if (childView instanceof ImageView) {
				childView.setEnabled(true);
			}
		}
	}

}
