/*
 * Stand-in for the Sina Weibo SDK's Oauth2AccessToken (the token an authorisation answers),
 * written for this build.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	public static final String KEY_UID = "uid";
	public static final String KEY_ACCESS_TOKEN = "access_token";
	/** 有效期，秒 */
	public static final String KEY_EXPIRES_IN = "expires_in";

	private String uid;
	private String token;
	/** 过期时刻，毫秒 */
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	/**
	 * 从授权结果中取出 Token；没有时得到的 Token 无效。
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		// Only uid, access_token and expires_in are read; the SDK's own token also takes a refresh
		// token from the bundle, which this stub neither parses nor keeps.
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		if (values != null) {
			accessToken.setUid(values.getString(KEY_UID));
			accessToken.setToken(values.getString(KEY_ACCESS_TOKEN));
			String expiresIn = values.getString(KEY_EXPIRES_IN);
			if (!TextUtils.isEmpty(expiresIn)) {
				try {
					accessToken.setExpiresTime(System.currentTimeMillis()
							+ Long.parseLong(expiresIn) * 1000);
				} catch (NumberFormatException e) {
					accessToken.setExpiresTime(0);
				}
			}
		}
		return accessToken;
	}

	/** 有 Token 且未过期 */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
