/*
 * Carries one download task: the app metadata copied from an AppInfo, the folder the file goes to,
 * how much has arrived, and its State. The AppInfo constructor fills the metadata, sets WAITING
 * with nothing downloaded, and picks a folder under the SD card root. getAppInfo copies the same
 * twelve fields back into an AppInfo. The no-arg constructor leaves every field except state at
 * its default, so the caller fills it through the setters. The handler field links the task to its
 * DownloadHandler.
 */
package com.dranovel.market.download;

import com.dranovel.market.download.DownloadHandler.State;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.tools.FileUtils;

/**
 * 一个下载任务的信息，与download.db中的一行对应
 */
public class DownloadInfo {

	private String downUrl;
	/**
	 * Stays WAITING until something calls setState. STOP and FAILURE are the only states that
	 * couldTaskReDownload accepts.
	 */
	private State state = State.WAITING;
	/**
	 * 下载目录，以"/"结尾；SD卡不可用时为null
	 */
	private String filePath;
	/**
	 * 应用名，列表界面按它找到对应的下载任务
	 */
	private String fileName;
	private String imgUrl;
	/**
	 * Bytes received so far. A new task built from an AppInfo starts at 0.
	 */
	private long finishedSize;
	private long fileSize;
	private String packageName;
	private int appId;
	private int downTm;
	private int verCode;
	private String md5;
	private String brief;
	private String label;
	private String verName;
	private int percent;
	private DownloadHandler handler;

	public DownloadInfo() {
	}

	public DownloadInfo(AppInfo appInfo) {
		downUrl = appInfo.getDownUrl();
		fileName = appInfo.getName();
		imgUrl = appInfo.getImgUrl();
		fileSize = appInfo.getFileSize();
		packageName = appInfo.getpName();
		// AppInfo.id becomes appId here and goes back as id in getAppInfo.
		appId = appInfo.getId();
		downTm = appInfo.getDownTm();
		verCode = appInfo.getVerCode();
		md5 = appInfo.getMd5();
		brief = appInfo.getBrief();
		label = appInfo.getLabel();
		verName = appInfo.getVerName();
		state = State.WAITING;
		finishedSize = 0;
		// When FileUtils.getSDPath returns null, filePath stays null and the task has no folder.
		String sdPath = FileUtils.getSDPath();
		if (sdPath != null) {
			filePath = sdPath + "/PhiCommMarket/download/";
		}
	}

	/**
	 * 把下载任务的信息填入appInfo并返回它
	 */
	public AppInfo getAppInfo(AppInfo appInfo) {
		// integral is not copied, so an AppInfo filled here keeps its own integral value.
		appInfo.setDownUrl(downUrl);
		appInfo.setName(fileName);
		appInfo.setImgUrl(imgUrl);
		appInfo.setFileSize(fileSize);
		appInfo.setpName(packageName);
		appInfo.setId(appId);
		appInfo.setDownTm(downTm);
		appInfo.setVerCode(verCode);
		appInfo.setMd5(md5);
		appInfo.setBrief(brief);
		appInfo.setLabel(label);
		appInfo.setVerName(verName);
		return appInfo;
	}

	/**
	 * 安装包的完整路径：目录 + 应用名 + "_" + 版本号 + ".apk"
	 */
	public String getDownloadFilePath() {
		// For example, filePath "/sd/dl/", fileName "Reader" and verCode 12 give
		// "/sd/dl/Reader_12.apk". filePath must be non-null and end with "/".
		return filePath + fileName + "_" + verCode + ".apk";
	}

	/**
	 * 暂停或失败的任务可以继续下载
	 */
	public boolean couldTaskReDownload() {
		// Every state other than STOP or FAILURE gives false, including WAITING.
		return state == State.STOP || state == State.FAILURE;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public long getFinishedSize() {
		return finishedSize;
	}

	public void setFinishedSize(long finishedSize) {
		this.finishedSize = finishedSize;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getDownTm() {
		return downTm;
	}

	public void setDownTm(int downTm) {
		this.downTm = downTm;
	}

	public int getVerCode() {
		return verCode;
	}

	public void setVerCode(int verCode) {
		this.verCode = verCode;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getVerName() {
		return verName;
	}

	public void setVerName(String verName) {
		this.verName = verName;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public DownloadHandler getHandler() {
		return handler;
	}

	public void setHandler(DownloadHandler handler) {
		this.handler = handler;
	}
}
