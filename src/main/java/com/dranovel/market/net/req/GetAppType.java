/*
 * Request data carrying a type number, default 0, and a Terminal created fresh with each instance.
 */
package com.dranovel.market.net.req;

import com.dranovel.market.net.Terminal;

public class GetAppType {
	
	private int type;
	
	private Terminal tInfo = new Terminal();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Terminal gettInfo() {
		return tInfo;
	}

	public void settInfo(Terminal tInfo) {
		this.tInfo = tInfo;
	}
}
