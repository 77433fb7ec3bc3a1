/*
 * Describes one installed app by name, package and version for a request. Each of the four fields
 * has a getter and a setter, so an instance can be built field by field before it is sent.
 */
package com.dranovel.market.net;

/**
 * 本机已安装应用的快照，随请求发送给服务器
 */
public class AppSnap {

	/**
	 * 应用名
	 */
	private String name;
	/**
	 * 包名
	 */
	private String pName;
	/**
	 * 版本号
	 */
	private int verCode;
	/**
	 * 版本名
	 */
	private String verName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getpName() {
		return pName;
	}

	public void setpName(String pName) {
		this.pName = pName;
	}

	public int getVerCode() {
		return verCode;
	}

	public void setVerCode(int verCode) {
		this.verCode = verCode;
	}

	public String getVerName() {
		return verName;
	}

	public void setVerName(String verName) {
		this.verName = verName;
	}
}
