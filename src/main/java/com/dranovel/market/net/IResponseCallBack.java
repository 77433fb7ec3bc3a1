/*
 * Works like IHttpCallBack but receives a String result. Only onSuccess and onFailure must be
 * overridden, and the other three hooks do nothing by default.
 */
package com.dranovel.market.net;

/**
 * HttpMgr.post的回调，返回解压后的json字符串
 */
public abstract class IResponseCallBack {

	public void onStart() {
	}

	public abstract void onSuccess(String result);

	public abstract void onFailure(String strMsg);

	public void onCancel() {
	}

	/**
	 * 已读字节数与总字节数
	 */
	public void onLoad(int read, int total) {
	}
}
