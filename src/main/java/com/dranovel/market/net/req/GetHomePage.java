/*
 * Builds each request with a fresh Terminal and the installed-app list returned by
 * Tools.getAllInstalledApk at construction time; either can be replaced through the setters
 * afterwards.
 */
package com.dranovel.market.net.req;

import com.dranovel.market.net.AppSnap;
import com.dranovel.market.net.Terminal;
import com.dranovel.market.tools.Tools;

import java.util.List;

/**
 * 
 * 默认首页数据请求类--客户端将本地安装包的各项属性添加到请求协议中一起发送至服务器
 * 
 */
public class GetHomePage {

	private Terminal tInfo;

	private List<AppSnap> appLst;

	public GetHomePage() {
		super();
		this.tInfo = new Terminal();
		this.appLst = Tools.getAllInstalledApk();
	}

	public List<AppSnap> getAppLst() {
		return appLst;
	}

	public void setAppLst(List<AppSnap> appLst) {
		this.appLst = appLst;
	}

	public Terminal gettInfo() {
		return tInfo;
	}

	public void settInfo(Terminal tInfo) {
		this.tInfo = tInfo;
	}

}
