/*
 * Stand-in for the WeChat SDK's WXAPIFactory, written for this build. Whether WeChat is installed
 * is the package manager's answer for its package; sendReq hands the message to the log, with no
 * network and no WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class WXAPIFactory {

	private static final String TAG = "WXAPI";

	/** 微信的包名 */
	private static final String WX_PACKAGE = "com.tencent.mm";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPIImpl(context.getApplicationContext(), appId);
	}

	private static class WXAPIImpl implements IWXAPI {

		private final Context context;
		private String appId;

		WXAPIImpl(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return isWXAppInstalled();
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null || !isWXAppInstalled()) {
				return false;
			}
			Log.i(TAG, "sendReq appId=" + appId + " " + req);
			return true;
		}
	}
}
