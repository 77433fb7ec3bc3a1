/*
 * Stand-in for the WeChat SDK's WXWebpageObject (a link to share), written for this build.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements IMediaObject {

	public String webpageUrl;

	@Override
	public String toString() {
		return "webpage " + webpageUrl;
	}
}
