/*
 * Stand-in for the WeChat SDK's WXTextObject (a text to share), written for this build.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements IMediaObject {

	public String text;

	@Override
	public String toString() {
		return "text " + text;
	}
}
