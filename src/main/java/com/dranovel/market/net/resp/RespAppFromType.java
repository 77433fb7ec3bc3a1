/*
 * Response holding one page of app entries, readable only through its getter.
 */
package com.dranovel.market.net.resp;

import com.dranovel.market.net.AppInfo;

import java.util.List;

/**
 * 按分类、搜索词或首页分页取得的应用列表
 */
public class RespAppFromType {

	private List<AppInfo> appLst;

	public List<AppInfo> getAppLst() {
		return appLst;
	}
}
