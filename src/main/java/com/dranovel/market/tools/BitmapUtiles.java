/*
 * Static bitmap helpers: they decode an image from a content Uri or a file path, mask a bitmap to
 * an oval, and encode a bitmap as Base64 PNG text. The methods keep no state and do not call each
 * other. convertFileToBitmap is the only one that depends on other code: when given a bare name it
 * asks AsyncImageCache for the disk-cache path.
 */
package com.dranovel.market.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理工具
 */
public class BitmapUtiles {

	/**
	 * 从Uri读取图片，失败返回null
	 */
	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		// Declared outside the try so the finally block can close the stream both when decoding
		// finishes and when openInputStream throws.
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			// decodeStream returns null when the data cannot be decoded as an image, so callers
			// get null both for a missing file and for unreadable content.
			return BitmapFactory.decodeStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 把图片裁剪成椭圆形(正方形图片即为圆形)
	 */
	public static Bitmap toOvalBitmap(Bitmap bitmap) {
		// ARGB_8888 gives the output an alpha channel, which is needed so that pixels outside the
		// oval stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Clears the new bitmap to fully transparent before the mask is drawn.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawOval(new RectF(rect), paint);
		// SRC_IN keeps source pixels only where the oval has already laid down alpha, which cuts
		// the image to the oval shape; this only works because the oval is drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 图片转为Base64字符串(PNG)，用于上传
	 */
	public static String bitmapToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality value of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Base64.DEFAULT inserts line breaks into the output, so the receiver has to accept
		// wrapped text.
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * 读取图片文件；只给出文件名时(如"cache_"+MD5)，在图片缓存目录中查找
	 */
	public static Bitmap convertFileToBitmap(String fileName) {
		String path = fileName;
		// A name without any '/' is treated as a cache key: for example "cache_abc" is resolved
		// through AsyncImageCache, while "/sdcard/a.png" is used as it is. A null name skips this
		// step and is caught by the null check below.
		if (fileName != null && fileName.indexOf('/') < 0) {
			path = AsyncImageCache.getDiskCacheFilePath(fileName);
		}
		if (path == null) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
