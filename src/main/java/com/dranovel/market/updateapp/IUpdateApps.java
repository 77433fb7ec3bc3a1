package com.dranovel.market.updateapp;

import com.dranovel.market.net.AppInfo;

import java.util.List;

public interface IUpdateApps {

	/**
	 * 忽略一个app升级，将其从升级列表中移除.
	 * 
	 * @param appInfo
	 *            应用信息.
	 */
	public void IgnoreOneApp(AppInfo appInfo);

	/**
	 * 忽略一批app升级.
	 * 
	 * @param lst
	 *            app列表.
	 */
	public void IgnoreApps(List<AppInfo> lst);

	/**
	 * 恢复一个忽略升级的app，将其移回到升级列表中.
	 * 
	 * @param appInfo
	 *            应用信息.
	 */
	public void UnIgnorOneApp(AppInfo appInfo);

	/**
	 * 恢复一批忽略升级的app.
	 * 
	 * @param lst
	 *            app列表.
	 */
	public void UnIgnorApps(List<AppInfo> lst);

	/**
	 * 检查一个app是否忽略.
	 * 
	 * @param appinfo
	 *            应用信息.
	 */
	public boolean checkIsIgnoreAutoUnIgnore(AppInfo appinfo);

	/**
	 * 获取忽略的app列表.
	 */
	public List<AppInfo> getIgnorLst();
}
