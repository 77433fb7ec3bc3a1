/*
 * Thin wrappers that show a short Toast, either from a string resource id or from a plain message.
 */
package com.dranovel.market.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 简单封装
 */
public class T {

	public static void showShort(Context context, int resId) {
		// Must run on a thread that has a Looper, normally the main thread.
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
