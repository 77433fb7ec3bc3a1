/*
 * Response holding the recommended app list, readable only through its getter.
 */
package com.dranovel.market.net.resp;

import com.dranovel.market.net.AppInfo;

import java.util.List;

/**
 * 猜你喜欢的应用列表
 */
public class RespGuessUlike {

	private List<AppInfo> appLst;

	public List<AppInfo> getAppLst() {
		return appLst;
	}
}
