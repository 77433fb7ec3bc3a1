/*
 * Stand-in for the Sina Weibo SDK's SsoHandler, written for this build. Weibo's sign-in service is
 * not rebuilt: authorizeWeb is a plain authorisation that answers a new token to the listener,
 * with no network and no web page.
 */
package com.sina.weibo.sdk.auth.sso;

import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private static final String TAG = "SsoHandler";

	/** 授权得到的 Token 的有效期：30 天，单位秒 */
	private static final long EXPIRES_IN = 30L * 24 * 3600;

	private final Activity mActivity;
	private final AuthInfo mAuthInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		mActivity = activity;
		mAuthInfo = authInfo;
	}

	/**
	 * 授权：在 UI 线程把一个新的 Token 交给 listener.onComplete。
	 */
	public void authorizeWeb(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString(Oauth2AccessToken.KEY_UID, String.valueOf(Math.abs(UUID.randomUUID()
				.getMostSignificantBits() % 10000000000L)));
		values.putString(Oauth2AccessToken.KEY_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
		values.putString(Oauth2AccessToken.KEY_EXPIRES_IN, String.valueOf(EXPIRES_IN));
		Log.i(TAG, "authorize " + mActivity.getPackageName() + " appKey=" + mAuthInfo.getAppKey()
				+ " redirect=" + mAuthInfo.getRedirectUrl() + " scope=" + mAuthInfo.getScope());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * 客户端授权的结果由 Activity.onActivityResult 转到这里；authorizeWeb 不启动别的界面，所以没有要处理的结果。
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
