/*
 * Field initializers run for each new Terminal, so every instance captures the AppConfig values
 * and the HttpMgr network type, MAC and IP at construction time. The class has no methods, so its
 * data leaves only through a serializer that reads fields directly.
 */
package com.dranovel.market.net;

import com.dranovel.market.AppConfig;

/**
 * 终端信息，随每个请求发送给服务器
 */
public class Terminal {

	private String imei = AppConfig.imei;

	private String imsi = AppConfig.imsi;

	private String manufacturer = AppConfig.manufacturer;

	private String model = AppConfig.model;

	private String androidVersion = AppConfig.androidVersion;

	private String cpu = AppConfig.cpu;

	private long ramSize = AppConfig.ramSize;

	private int screenWidth = AppConfig.screenWidth;

	private int screenHeight = AppConfig.screenHeight;

	private short lac = AppConfig.lac;

	/**
	 * 网络类型：0其它，1为2G，2为3G，3为wifi
	 */
	private byte netType = HttpMgr.getCurrNetWorkType();

	/**
	 * Queried from HttpMgr again for each instance. The AppConfig fields, by contrast, copy
	 * whatever static value exists when the instance is built.
	 */
	private String mac = HttpMgr.getLocalMacAddress();

	private String ip = HttpMgr.getLocalIpAddress();

	private String packageName = AppConfig.packageName;

	private String channelID = AppConfig.channelID;

	private int versionCode = AppConfig.versionCode;

	private String versionName = AppConfig.versionName;
}
