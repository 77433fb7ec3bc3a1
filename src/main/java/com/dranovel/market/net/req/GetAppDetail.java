/*
 * Request data for one app's details: an app id, default 0, and a Terminal created fresh with each
 * instance.
 */
package com.dranovel.market.net.req;

import com.dranovel.market.net.Terminal;

public class GetAppDetail {
	
	private int appid;
	
	private Terminal tInfo = new Terminal();
	
	public int getAppid() {
		return appid;
	}

	public Terminal gettInfo() {
		return tInfo;
	}

	public void settInfo(Terminal tInfo) {
		this.tInfo = tInfo;
	}

	public void setAppid(int appid) {
		this.appid = appid;
	}

}
