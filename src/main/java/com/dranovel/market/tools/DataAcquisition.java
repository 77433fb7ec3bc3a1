/*
 * Sends analytics events for app start, app stop, finished downloads and finished installs. Each
 * method fills a Daq object with an app id and the current user's auth info, turns it into JSON
 * with Gson, and passes the JSON to DaqMgr.postDaq together with that event's own URL. The auth
 * info comes from getAuthInfo and is null when no user is signed in.
 */
package com.dranovel.market.tools;

import com.dranovel.market.AppConfig;
import com.dranovel.market.Market;
import com.dranovel.market.account.AccountManager;
import com.dranovel.market.account.AuthInfo;
import com.dranovel.market.account.User;
import com.dranovel.market.daq.DaqDownload;
import com.dranovel.market.daq.DaqInstall;
import com.dranovel.market.daq.DaqMgr;
import com.dranovel.market.daq.DaqStart;
import com.google.gson.Gson;

/**
 * 数据采集打点：应用启动、退出、软件下载、软件安装
 */
public class DataAcquisition {

	/**
	 * 退出打点的动作ID
	 */
	private static final int ACTION_ID_STOP = 2;

	/**
	 * 应用启动
	 */
	public static void DataAppStart() {
		DaqStart daq = new DaqStart();
		daq.setAppId(AppConfig.APP_ID);
		daq.setAuthInfo(getAuthInfo());
		// The callback passed is null, so the result of the post is not handled here.
		DaqMgr.postDaq(AppConfig.URL_DAQ_START, new Gson().toJson(daq), null);
	}

	/**
	 * 应用退出
	 */
	public static void DataAppStop() {
		DaqStart daq = new DaqStart();
		// The stop event reuses the start payload type and is told apart by this action id and by
		// its own URL.
		daq.setActionId(ACTION_ID_STOP);
		daq.setAppId(AppConfig.APP_ID);
		daq.setAuthInfo(getAuthInfo());
		DaqMgr.postDaq(AppConfig.URL_DAQ_STOP, new Gson().toJson(daq), null);
	}

	/**
	 * 软件下载完成
	 */
	public static void DataAppDownload(int appId) {
		DaqDownload daq = new DaqDownload();
		// Download and install events send the market's app id as a string, for example 1024
		// becomes "1024".
		daq.setAppId(String.valueOf(appId));
		daq.setAuthInfo(getAuthInfo());
		DaqMgr.postDaq(AppConfig.URL_DAQ_DOWNLOAD, new Gson().toJson(daq), null);
	}

	/**
	 * 下载的软件安装完成
	 */
	public static void DataAppInstall(int appId) {
		DaqInstall daq = new DaqInstall();
		daq.setAppId(String.valueOf(appId));
		daq.setAuthInfo(getAuthInfo());
		DaqMgr.postDaq(AppConfig.URL_DAQ_INSTALL, new Gson().toJson(daq), null);
	}

	/**
	 * 当前登录用户的登录信息，未登录时为null
	 */
	private static AuthInfo getAuthInfo() {
		User user = AccountManager.getInstance(Market.mInstance).getAuthentorUserInfo();
		return user == null ? null : user.getAuthInfo();
	}
}
