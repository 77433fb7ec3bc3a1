/*
 * Stand-in for ShareSDK's entry class, written for this build. No share service is rebuilt:
 * initSDK only notes in the log that sharing was set up.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {

	private static final String TAG = "ShareSDK";

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
		Log.d(TAG, "initSDK " + context.getPackageName());
	}
}
