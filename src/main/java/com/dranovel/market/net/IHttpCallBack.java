/*
 * AccountAyncTask calls onStart first, then either onSuccess with the body or onFailure, or
 * onCancel when the task is cancelled. onCancel and onLoad do nothing by default.
 */
package com.dranovel.market.net;

/**
 * Http请求的回调，返回原始字节
 */
public abstract class IHttpCallBack {

	public abstract void onStart();

	public abstract void onSuccess(byte[] responseInfo);

	public abstract void onFailure(String strMsg);

	public void onCancel() {
	}

	/**
	 * 已读字节数与总字节数
	 */
	public void onLoad(int read, int total) {
	}
}
