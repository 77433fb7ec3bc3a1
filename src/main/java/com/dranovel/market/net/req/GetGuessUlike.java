/*
 * Request data pairing a Terminal created per instance with an app id, default 0, set by the
 * caller.
 */
package com.dranovel.market.net.req;

import com.dranovel.market.net.Terminal;

public class GetGuessUlike {
	
	private Terminal tInfo = new Terminal();
	
	private int appid;

	public int getAppid() {
		return appid;
	}

	public void setAppid(int appid) {
		this.appid = appid;
	}

	public Terminal gettInfo() {
		return tInfo;
	}

	public void settInfo(Terminal tInfo) {
		this.tInfo = tInfo;
	}

	
}
