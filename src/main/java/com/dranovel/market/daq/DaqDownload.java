/*
 * Holds the fields of one download record: terminal info, an action id, a millisecond timestamp,
 * channel, app id, a from value, the downloaded resource id and login info. The constructor fills
 * the defaults, and callers set the rest through plain accessors.
 */
package com.dranovel.market.daq;

import com.dranovel.market.AppConfig;
import com.dranovel.market.account.AuthInfo;
import com.dranovel.market.net.Terminal;

public class DaqDownload {
	/**
	 * 终端信息
	 */
	private Terminal tInfo;
	/**
	 * 动作ID
	 */
	private int actionId;
	/**
	 * 时间，毫秒
	 */
	private long time;
	/**
	 * 渠道
	 */
	private String chnId;
	/**
	 * 应用真实id
	 */
	private String appId;
	
	private String from;
	/**
	 * 下载资源id
	 */
	private int resId;
	
	/**
	 * 用户登陆信息
	 */
	private AuthInfo authInfo;
     
	/**
	 * Defaults are a fresh Terminal, action id 3, the current time and AppConfig.channelID read
	 * once here; appId, from and authInfo stay null and resId stays 0 until set.
	 */
	public DaqDownload(){
		tInfo = new Terminal();
		actionId = 3;
		time = System.currentTimeMillis();
		chnId = AppConfig.channelID;
	}
	
	public Terminal gettInfo() {
		return tInfo;
	}

	public void settInfo(Terminal tInfo) {
		this.tInfo = tInfo;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getChnId() {
		return chnId;
	}

	public void setChnId(String chnId) {
		this.chnId = chnId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}
}
