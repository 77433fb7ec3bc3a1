/*
 * Request asking for the store's newest build; the terminal info it carries includes the current
 * version.
 */
package com.dranovel.market.net.req;

import com.dranovel.market.net.Terminal;

/**
 * 查询商店自身的最新版本，终端信息中带有当前版本
 */
public class GetUpdateSelf {

	private Terminal tInfo = new Terminal();

	public Terminal gettInfo() {
		return tInfo;
	}

	public void settInfo(Terminal tInfo) {
		this.tInfo = tInfo;
	}
}
