/*
 * Stand-in for the WeChat SDK's BaseReq (a request to WeChat), written for this build.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	/** 请求的唯一标识 */
	public String transaction;
}
