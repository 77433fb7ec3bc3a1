/*
 * One app entry from a list reply and the source for DownloadInfo. DownloadInfo copies every field
 * except integral, storing id as appId. Because the class is Serializable, instances can travel in
 * an Intent extra or a Bundle.
 */
package com.dranovel.market.net;

import java.io.Serializable;

/**
 * 应用列表中的一项应用信息（字段名即协议中的json键）
 */
public class AppInfo implements Serializable {

	/**
	 * Kept at 1, so adding or removing fields still lets older serialized copies be read. Changing
	 * this value breaks reading them.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 应用id
	 */
	private int id;
	/**
	 * 应用名
	 */
	private String name;
	/**
	 * 图标地址
	 */
	private String imgUrl;
	/**
	 * 包名
	 */
	private String pName;
	/**
	 * 下载地址
	 */
	private String downUrl;
	/**
	 * 安装包md5
	 */
	private String md5;
	/**
	 * 标签
	 */
	private String label;
	/**
	 * 版本号
	 */
	private int verCode;
	/**
	 * 版本名
	 */
	private String verName;
	/**
	 * 安装包大小，字节
	 */
	private long fileSize;
	/**
	 * 下载次数
	 */
	private int downTm;
	/**
	 * 积分
	 */
	private int integral;
	/**
	 * 简介
	 */
	private String brief;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getpName() {
		return pName;
	}

	public void setpName(String pName) {
		this.pName = pName;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Part of the downloaded file's name in DownloadInfo.getDownloadFilePath, so version 12 gives
	 * a name ending in "_12.apk".
	 */
	public int getVerCode() {
		return verCode;
	}

	public void setVerCode(int verCode) {
		this.verCode = verCode;
	}

	public String getVerName() {
		return verName;
	}

	public void setVerName(String verName) {
		this.verName = verName;
	}

	/**
	 * A long, so sizes above about 2 GB fit. DownloadInfo.fileSize takes the value unchanged.
	 */
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getDownTm() {
		return downTm;
	}

	public void setDownTm(int downTm) {
		this.downTm = downTm;
	}

	/**
	 * The only field that DownloadInfo does not copy in either direction.
	 */
	public int getIntegral() {
		return integral;
	}

	public void setIntegral(int integral) {
		this.integral = integral;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}
}
