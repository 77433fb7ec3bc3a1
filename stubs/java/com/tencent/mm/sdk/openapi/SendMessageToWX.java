/*
 * Stand-in for the WeChat SDK's SendMessageToWX (sending a message to a chat or the timeline),
 * written for this build.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {

		/** 发送到聊天 */
		public static final int WXSceneSession = 0;
		/** 发送到朋友圈 */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public String toString() {
			return "transaction=" + transaction + " scene="
					+ (scene == WXSceneTimeline ? "timeline" : "session") + " message=" + message;
		}
	}
}
