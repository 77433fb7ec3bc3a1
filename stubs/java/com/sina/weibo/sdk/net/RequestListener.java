/*
 * Stand-in for the Sina Weibo SDK's RequestListener (the answer of a Weibo API call), written for
 * this build.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

	/** 请求成功，response 为服务器的回复 */
	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
