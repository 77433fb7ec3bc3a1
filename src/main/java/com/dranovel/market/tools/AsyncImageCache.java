/*
 * Loads network images into ImageViews off the UI thread with a shared in-memory LRU cache and an
 * optional on-disk cache. A display call records which key each view should show, serves a memory
 * hit at once, otherwise sets the default image and queues a job on a three-thread pool that reads
 * the disk file or downloads, optionally scales and crops to an oval, caches, and posts the bitmap
 * to the main thread. There it is shown only if the view still wants the same key and the instance
 * is not stopped. Instances are kept per Context; caches, pool and disk settings are static and
 * shared.
 */
package com.dranovel.market.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.Market;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.settings.MarketSettingInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步图片加载：先显示默认图片，再依次从内存缓存、磁盘缓存、网络获取图片
 * 磁盘缓存目录为 <SD>/PhiCommMarket/cache/image/，文件名为 "cache_" + MD5(url)
 */
public class AsyncImageCache {

	private static final String TAG = "AsyncImageCache";

	private static final String CACHE_FILE_PREFIX = "cache_";

	/**
	 * 首页广告栏(ViewPager)的高度，宽高比为2:1
	 */
	public static final int MAX_VIEW_PAGER_HEIGHT = Resources.getSystem().getDisplayMetrics().widthPixels / 2;

	/**
	 * Set by the app; a size or count of 0 or less means that limit is not enforced, and a null
	 * directory turns disk caching off.
	 */
	private static boolean sDiskCacheEnable = false;
	private static String sDiskCacheDir = null;
	private static int sDiskCacheSize = 0;
	private static int sDiskCacheCount = 0;

	/**
	 * Capacity is one eighth of the maximum heap, measured in bytes because sizeOf returns each
	 * bitmap's byte count; e.g. a 64 MB heap allows 8 MB, and a 100x100 ARGB_8888 bitmap counts
	 * 400 x 100 = 40000 bytes.
	 */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/**
	 * Shared by every instance, so at most three images load at once; further jobs wait in the
	 * pool's queue.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

	/**
	 * ImageView may only be touched on the main thread, so results are posted through this
	 * handler.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 每个界面(Context)一个实例，stop之后再次from会重新启用它，持有它的适配器也随之恢复加载
	 */
	private static final Map<Context, AsyncImageCache> sInstances = new WeakHashMap<Context, AsyncImageCache>();

	/**
	 * 每个ImageView当前要显示的图片，列表项复用时旧的加载结果不再显示
	 */
	private final Map<ImageView, String> mViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Volatile because pool threads read it while the UI thread sets it.
	 */
	private volatile boolean mStopped = false;

	public static AsyncImageCache from(Context context) {
		// WeakHashMap is not thread safe, so lookups and inserts are serialized; an entry vanishes
		// once its Context is garbage collected.
		synchronized (sInstances) {
			AsyncImageCache cache = sInstances.get(context);
			if (cache == null) {
				cache = new AsyncImageCache();
				sInstances.put(context, cache);
			}
			// Calling from on a stopped instance re-enables it.
			cache.mStopped = false;
			return cache;
		}
	}

	private AsyncImageCache() {
	}

	/**
	 * 停止加载，已提交的加载结果不再显示
	 */
	public void stop() {
		mStopped = true;
		// Emptying the view map makes every pending result fail the key check in display, even if
		// its job has already finished.
		mViews.clear();
	}

	public static void setDiskCacheEnable(boolean enable) {
		sDiskCacheEnable = enable;
	}

	/**
	 * @param sdRoot SD卡根目录，缓存放在其下的 /PhiCommMarket/cache/image/
	 */
	public static void setDiskCacheDir(String sdRoot) {
		// null disables the disk cache, since loadBitmap and getDiskCacheFilePath both check for
		// it.
		sDiskCacheDir = sdRoot == null ? null : sdRoot + AppConfig.IMAGE_CACHE_PATH;
	}

	public static void setDiskCacheSize(int size) {
		sDiskCacheSize = size;
	}

	public static void setDiskCacheCount(int count) {
		sDiskCacheCount = count;
	}

	/**
	 * 磁盘缓存中某个图片文件的路径，磁盘缓存不可用时返回null
	 */
	public static String getDiskCacheFilePath(String fileName) {
		if (sDiskCacheDir == null) {
			return null;
		}
		// Plain concatenation with no enable check, so a path comes back even while
		// sDiskCacheEnable is false.
		return sDiskCacheDir + fileName;
	}

	/**
	 * 显示网络图片
	 * 
	 * @param useCache 是否使用内存和磁盘缓存
	 * @param view 显示图片的控件
	 * @param defaultResId 加载完成前显示的默认图片，0表示不设置
	 * @param generator 图片的key和url
	 * @param keepInMemory 是否把图片保留在内存缓存中(列表图标为true，大图为false)
	 */
	public void displayImage(boolean useCache, ImageView view, int defaultResId,
			NetworkImageGenerator generator, boolean keepInMemory) {
		// One flag drives memory lookup, disk read and disk write; keepInMemory has effect only
		// when useCache is true, and no scaling or oval crop is applied.
		display(view, defaultResId, generator, useCache, useCache && keepInMemory, useCache,
				useCache, 0, 0, false);
	}

	/**
	 * 显示用户头像
	 * 
	 * @param useCache 是否先从内存缓存中查找
	 * @param keepInMemory 是否把图片保留在内存缓存中
	 * @param width 缩放后的宽度，0表示不缩放
	 * @param height 缩放后的高度，0表示不缩放
	 * @param fromDisk 是否先从磁盘缓存中查找
	 * @param toDisk 是否写入磁盘缓存
	 * @param oval 是否裁剪成椭圆形
	 */
	public void displayPortraitImage(boolean useCache, boolean keepInMemory, ImageView view,
			int defaultResId, int width, int height, NetworkImageGenerator generator,
			boolean fromDisk, boolean toDisk, boolean oval) {
		display(view, defaultResId, generator, useCache, keepInMemory, fromDisk, toDisk, width,
				height, oval);
	}

	private void display(final ImageView view, int defaultResId,
			final NetworkImageGenerator generator, boolean fromMemory,
			final boolean keepInMemory, final boolean fromDisk, final boolean toDisk,
			final int width, final int height, final boolean oval) {
		if (view == null || generator == null) {
			return;
		}
		final String key = generator.key;
		// Recorded before any early return, so a still-running older job for this recycled view no
		// longer matches.
		mViews.put(view, key == null ? "" : key);
		if (fromMemory && key != null) {
			Bitmap bitmap = sMemoryCache.get(key);
			// A memory hit is shown synchronously and queues no job.
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				return;
			}
		}
		if (defaultResId != 0) {
			view.setImageResource(defaultResId);
		}
		// With no URL, or when stopped, the default image stays.
		if (TextUtils.isEmpty(generator.url) || mStopped) {
			return;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Rechecked on the worker because stop may have been called while the job waited
				// in the queue.
				if (mStopped) {
					return;
				}
				Bitmap bitmap = loadBitmap(generator.url, fromDisk, toDisk);
				if (bitmap == null) {
					return;
				}
				// Scaling happens only when both sizes are positive; the oval crop comes after
				// scaling.
				if (width > 0 && height > 0) {
					bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				}
				if (oval) {
					bitmap = BitmapUtiles.toOvalBitmap(bitmap);
				}
				// The transformed bitmap is what gets cached, so a later memory hit for this key
				// returns it at this size and shape.
				if (keepInMemory && key != null) {
					sMemoryCache.put(key, bitmap);
				}
				final Bitmap result = bitmap;
				// The check inside runs on the main thread, after any display or stop call made in
				// between, so only the latest request for a view wins.
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// 控件已被复用显示其他图片，或已停止
						if (!mStopped && key != null && key.equals(mViews.get(view))) {
							view.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * 先读磁盘缓存，没有则从网络下载(并写入磁盘缓存)
	 */
	private static Bitmap loadBitmap(String url, boolean fromDisk, boolean toDisk) {
		File cacheFile = null;
		// A cache file is computed only when disk caching is enabled and a directory is set;
		// otherwise fromDisk and toDisk have no effect.
		if (sDiskCacheEnable && sDiskCacheDir != null) {
			cacheFile = new File(sDiskCacheDir, CACHE_FILE_PREFIX + MD5.Md5(url));
			if (fromDisk && cacheFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				// A file that exists but does not decode falls through to the network and can be
				// overwritten.
				if (bitmap != null) {
					return bitmap;
				}
			}
		}
		// 无图模式：使用移动网络时不从网络加载图片，控件保留默认图片
		if (MarketSettingInfo.getInstance().isNoneImageMode()
				&& HttpMgr.isCurrentNetWorkMobileData(Market.mInstance)) {
			return null;
		}
		// The no-image check sits after the disk read, so cached files still display on mobile
		// data.
		byte[] data = download(url);
		if (data == null) {
			return null;
		}
		// The raw downloaded bytes are saved, not the decoded bitmap, so the file holds exactly
		// what the server sent.
		if (toDisk && cacheFile != null) {
			saveToDisk(cacheFile, data);
		}
		// decodeByteArray returns null for bytes that are not an image, which display treats like
		// a failed load.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static byte[] download(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 5-second connect and 10-second read limits; any non-200 status or IOException yields
			// null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Log.w(TAG, "load image failed: " + url + " " + e);
			return null;
		} finally {
			// The stream is closed and the connection released whatever the outcome.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Synchronized on the class, so pool threads never write and trim the directory at the same
	 * time.
	 */
	private static synchronized void saveToDisk(File cacheFile, byte[] data) {
		File dir = cacheFile.getParentFile();
		// If the directory cannot be created, the image is simply not cached.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(cacheFile);
			fos.write(data);
		} catch (IOException e) {
			// A partly written file is deleted, so a truncated image is never read back as a cache
			// hit.
			cacheFile.delete();
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		// Trimming after each write keeps the directory within its limits.
		trimDiskCache(dir);
	}

	/**
	 * 缓存文件数或总大小超过上限时，从最旧的文件开始删除
	 */
	private static void trimDiskCache(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File file : files) {
			// Every file in the directory counts, not only those with the cache prefix.
			total += file.length();
		}
		int count = files.length;
		// Nothing is deleted when both limits are met or disabled.
		if ((sDiskCacheCount <= 0 || count <= sDiskCacheCount)
				&& (sDiskCacheSize <= 0 || total <= sDiskCacheSize)) {
			return;
		}
		// Oldest lastModified first, so the least recently written files go first.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Long.compare(lhs.lastModified(), rhs.lastModified());
			}
		});
		for (File file : files) {
			if ((sDiskCacheCount <= 0 || count <= sDiskCacheCount)
					&& (sDiskCacheSize <= 0 || total <= sDiskCacheSize)) {
				break;
			}
			// Totals drop with each deletion, so the loop stops as soon as both limits hold; e.g.
			// a limit of 100 files with 102 present removes the two oldest, and a 10 MB limit with
			// 10.5 MB total and a 1 MB oldest file removes only that file.
			total -= file.length();
			count--;
			file.delete();
		}
	}

	/**
	 * 网络图片：key用于缓存和区分控件，url为下载地址
	 */
	public static class NetworkImageGenerator {
		/**
		 * Private, yet read directly by the enclosing class.
		 */
		private final String key;
		private final String url;

		public NetworkImageGenerator(String key, String url) {
			this.key = key;
			this.url = url;
		}
	}

	public static class MD5 {
		public static String Md5(String str) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				// Hashes the UTF-8 bytes of the URL into 16 bytes.
				byte[] bytes = digest.digest(str.getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder();
				for (byte b : bytes) {
					// Each byte is masked to 0..255 and printed as two lowercase hex digits, e.g.
					// -1 becomes ff, so the result is always 32 characters.
					sb.append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			} catch (NoSuchAlgorithmException e) {
				// MD5 and UTF-8 are both required on every Java platform, so these wraps fire only
				// if that guarantee is broken.
				throw new RuntimeException(e);
			} catch (java.io.UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
