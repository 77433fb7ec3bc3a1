/*
 * Plain holder for one locally installed app as shown in a list: package name, label, version
 * string, size and icon. The five-argument constructor fills every field. The empty constructor
 * leaves the strings and icon null and size zero, for filling through the setters.
 */
package com.dranovel.market.net.req;

import android.graphics.drawable.Drawable;

/**
 * 
 * 本地应用信息,用于显示本地应用软件列表
 * 
 */
public class GetAppInfo {
	/**
	 * 应用名
	 */
	private String appName;

	/**
	 * 包名
	 */
	private String packageName;

	/**
	 * 应用版本
	 */
	private String version;

	/**
	 * 应用大小
	 */
	private long size;

	/**
	 * 应用ICON
	 */
	private Drawable icon;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Parameter order differs from field order: packageName comes before appName.
	 */
	public GetAppInfo(String packageName, String appName, String version,
			long size, Drawable icon) {
		super();
		this.packageName = packageName;
		this.appName = appName;
		this.version = version;
		this.size = size;
		this.icon = icon;
	}

	public GetAppInfo() {

	}
}
