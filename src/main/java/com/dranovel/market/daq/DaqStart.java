/*
 * Holds the fields of one start record: terminal info, an action id, a start time in milliseconds,
 * app id, channel and login info. The constructor fills the defaults, and callers set the rest
 * through plain accessors.
 */
package com.dranovel.market.daq;

import com.dranovel.market.AppConfig;
import com.dranovel.market.account.AuthInfo;
import com.dranovel.market.net.Terminal;

public class DaqStart {
	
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
	private long startTime;
	/**
	 * 应用真实id
	 */
	private String appId;
	/**
	 * 渠道
	 */
	private String chnId;
	
	/**
	 * 用户登陆信息
	 */
	private AuthInfo authInfo;
	
	/**
	 * Defaults are a fresh Terminal, action id 1, the current time and AppConfig.channelID read
	 * once here; appId and authInfo stay null until set.
	 */
	public DaqStart(){
		tInfo = new Terminal();
		actionId = 1;
		startTime =  System.currentTimeMillis();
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

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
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

	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}
}
