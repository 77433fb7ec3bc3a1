/*
 * Stand-in for the WeChat SDK's IWXAPI (the app's link to WeChat), written for this build.
 * WXAPIFactory makes the only implementation; nothing goes over the network.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** 微信是否已安装 */
	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);
}
