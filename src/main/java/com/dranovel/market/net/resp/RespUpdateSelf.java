/*
 * Read-only reply about the store's newest build: version code, update policy, release note and
 * package download address; any policy other than 0, 2 or 3 means prompt.
 */
package com.dranovel.market.net.resp;

/**
 * 商店自身的最新版本
 */
public class RespUpdateSelf {

	/**
	 * 最新版本号
	 */
	private int verCode;
	/**
	 * 更新策略：0不更新，2强制更新，3静默更新，其它提示更新
	 */
	private int policy;
	/**
	 * 更新说明
	 */
	private String message;
	/**
	 * 安装包下载地址
	 */
	private String download;

	public int getVerCode() {
		return verCode;
	}

	public int getPolicy() {
		return policy;
	}

	public String getMessage() {
		return message;
	}

	public String getDownload() {
		return download;
	}
}
