/*
 * Describes one app's detail page as parsed from the server reply. The class has no setters, so
 * its fields get their values only from the parser that fills them by name.
 */
package com.dranovel.market.net;

/**
 * 应用详情（字段名即协议中的json键）
 */
public class AppDetail {

	/**
	 * 应用名
	 */
	private String apkName;
	/**
	 * 标签
	 */
	private String label;
	/**
	 * 安装包大小，字节
	 */
	private long fileSize;
	/**
	 * 应用介绍
	 */
	private String desc;
	/**
	 * 版本名
	 */
	private String verName;
	/**
	 * 截图地址，以逗号分隔
	 */
	private String shotImg;
	/**
	 * 图标地址
	 */
	private String iconUrl;
	/**
	 * 包名
	 */
	private String pName;
	/**
	 * 版本号
	 */
	private int verCode;
	/**
	 * 下载地址
	 */
	private String downUrl;

	public String getApkName() {
		return apkName;
	}

	public String getLabel() {
		return label;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getDesc() {
		return desc;
	}

	public String getVerName() {
		return verName;
	}

	/**
	 * Returns the raw comma-separated string, which callers must split to get each screenshot
	 * address.
	 */
	public String getShotImg() {
		return shotImg;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getpName() {
		return pName;
	}

	public int getVerCode() {
		return verCode;
	}

	public String getDownUrl() {
		return downUrl;
	}
}
