/*
 * Stand-in for the WeChat SDK's WXMediaMessage (a message with its title, description, content
 * and thumbnail), written for this build.
 */
package com.tencent.mm.sdk.openapi;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

public class WXMediaMessage {

	public String title;
	public String description;
	public IMediaObject mediaObject;
	/** 缩略图，JPEG 数据 */
	public byte[] thumbData;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}

	@Override
	public String toString() {
		return "{title=" + title + ", description=" + description + ", " + mediaObject
				+ ", thumb=" + (thumbData == null ? 0 : thumbData.length) + " bytes}";
	}
}
