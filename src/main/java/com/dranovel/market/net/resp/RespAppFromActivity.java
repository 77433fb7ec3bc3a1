/*
 * Response holding a list of app entries, readable only through its getter.
 */
package com.dranovel.market.net.resp;

import com.dranovel.market.net.AppInfo;

import java.util.List;

/**
 * 活动下的应用列表，也是可更新应用的列表
 */
public class RespAppFromActivity {

	private List<AppInfo> appLst;

	public List<AppInfo> getAppLst() {
		return appLst;
	}
}
