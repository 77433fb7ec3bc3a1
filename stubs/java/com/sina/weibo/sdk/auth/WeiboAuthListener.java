/*
 * Stand-in for the Sina Weibo SDK's WeiboAuthListener (the result of an authorisation), written
 * for this build.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	/** 授权成功，values 中带有 Token，见 Oauth2AccessToken.parseAccessToken */
	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
