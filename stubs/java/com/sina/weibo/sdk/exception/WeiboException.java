/*
 * Stand-in for the Sina Weibo SDK's WeiboException (a failed authorisation or API call), written
 * for this build.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
