/*
 * Request data pairing a new Terminal with the installed-app list from Tools.getAllInstalledApk;
 * both are filled in by field initializers each time an instance is created.
 */
package com.dranovel.market.net.req;

import com.dranovel.market.net.AppSnap;
import com.dranovel.market.net.Terminal;
import com.dranovel.market.tools.Tools;

import java.util.List;

public class GetAppUpdate {

	private Terminal tInfo =  new Terminal();
	
	private List<AppSnap> appLst = Tools.getAllInstalledApk();

	public Terminal gettInfo() {
		return tInfo;
	}

	public void settInfo(Terminal tInfo) {
		this.tInfo = tInfo;
	}

	public List<AppSnap> getAppLst() {
		return appLst;
	}

	public void setAppLst(List<AppSnap> appLst) {
		this.appLst = appLst;
	}
	
}
