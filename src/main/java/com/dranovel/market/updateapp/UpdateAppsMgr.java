/*
 * Singleton that records ignored app updates in an SQLite table in the "ignore.db" file. Ignoring
 * an app inserts its row, and restoring it deletes every row for that package.
 */
package com.dranovel.market.updateapp;

import com.dranovel.market.Market;
import com.dranovel.market.net.AppInfo;

import java.util.List;

public class UpdateAppsMgr implements IUpdateApps {

	private UpdateAppsSQL database;
	private static UpdateAppsMgr mInstance;

	public static UpdateAppsMgr getInstance() {
		if (mInstance == null) {
			// Created lazily on first use and built from the application instance, so it does not
			// depend on any activity.
			mInstance = new UpdateAppsMgr();
		}
		return mInstance;
	}

	private UpdateAppsMgr() {
		database = new UpdateAppsSQL(Market.mInstance, "ignore.db");
	}

	@Override
	public void IgnoreOneApp(AppInfo appInfo) {
		database.insert(appInfo);
	}

	@Override
	public void IgnoreApps(List<AppInfo> lst) {
		for (AppInfo appInfo : lst) {
			database.insert(appInfo);
		}
	}

	@Override
	public void UnIgnorOneApp(AppInfo appInfo) {
		database.delete(appInfo);
	}

	@Override
	public void UnIgnorApps(List<AppInfo> lst) {
		for (AppInfo appInfo : lst) {
			database.delete(appInfo);
		}
	}

	@Override
	// 检查一个app是否忽略，如果忽略，返回true，反之。
	public boolean checkIsIgnoreAutoUnIgnore(AppInfo appinfo) {
		// The lookup matches both package and version code. When a stored row has a lower version
		// than the incoming one, every row for the package is deleted and false is returned, so a
		// newer release is offered again.
		AppInfo ignoredInfo = database.query(appinfo.getpName(),
				appinfo.getVerCode());
		if (ignoredInfo == null) {
			return false;
		} else {
			if (ignoredInfo.getVerCode() == appinfo.getVerCode() ) {
				return true;
			} else if (ignoredInfo.getVerCode() < appinfo.getVerCode()) {
				database.delete(appinfo);
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public List<AppInfo> getIgnorLst() {
		return database.queryAllList();
	}

}
