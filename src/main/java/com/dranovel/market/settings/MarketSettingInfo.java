/*
 * Read-only access to the settings saved by the settings screen: each getter opens the named
 * SharedPreferences through the application instance and reads one key, supplying a default when
 * the key was never stored. Nothing is cached, so every call sees the latest committed value.
 * Market.mInstance must be set before any getter runs.
 */
package com.dranovel.market.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranovel.market.Market;

/**
 * 读取设置界面(SettingsActivity)保存的各项设置
 */
public class MarketSettingInfo {

	/**
	 * 设置界面使用的配置文件名："包名_preferences"
	 */
	private static final String PREFERENCES_NAME = "com.dranovel.market_preferences";

	public static final String KEY_DOWNLOAD_ONLY_IN_WIFI = "download_only_in_wifi";
	public static final String KEY_AUTO_DOWNLOAD_IN_WIFI = "auto_download_in_wifi";
	public static final String KEY_NONE_IMAGE_MODE = "none_image_mode";
	public static final String KEY_DELETE_AFTER_INSTALL = "delete_after_install";
	public static final String KEY_MAX_DOWNLOAD_TASK_NUM = "max_download_task_num";
	public static final String KEY_OPERATION_AFTER_DOWNLOAD = "operation_after_download";

	/**
	 * 同时下载任务数的默认值
	 */
	private static final int DEFAULT_MAX_DOWNLOAD_TASK_NUM = 3;

	/**
	 * 下载后操作的默认值：提示安装
	 */
	private static final String DEFAULT_OPERATION_AFTER_DOWNLOAD = "hint";

	private static MarketSettingInfo sInstance = null;

	/**
	 * Synchronized so concurrent first calls create a single instance; the instance itself holds
	 * no state.
	 */
	public static synchronized MarketSettingInfo getInstance() {
		if (sInstance == null) {
			sInstance = new MarketSettingInfo();
		}
		return sInstance;
	}

	private MarketSettingInfo() {
	}

	private SharedPreferences getPreferences() {
		return Market.mInstance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 是否仅在wifi下下载
	 */
	public boolean isDownloadInWifiOnly() {
		// Every boolean setting defaults to false, so each feature stays off until the user turns
		// it on.
		return getPreferences().getBoolean(KEY_DOWNLOAD_ONLY_IN_WIFI, false);
	}

	/**
	 * 连上wifi后是否自动继续未完成的下载
	 */
	public boolean autoDownloadOnceConnectWifi() {
		return getPreferences().getBoolean(KEY_AUTO_DOWNLOAD_IN_WIFI, false);
	}

	/**
	 * 是否为无图模式
	 */
	public boolean isNoneImageMode() {
		return getPreferences().getBoolean(KEY_NONE_IMAGE_MODE, false);
	}

	/**
	 * 安装完成后是否删除安装包
	 */
	public boolean deleteApkAfterInstall() {
		return getPreferences().getBoolean(KEY_DELETE_AFTER_INSTALL, false);
	}

	/**
	 * 同时下载的最大任务数
	 */
	public int getMaxDownloadtaskNum() {
		// Read as a string and parsed: an absent key yields "3" and so 3, while stored text that
		// is not a decimal integer makes parseInt throw NumberFormatException.
		String num = getPreferences().getString(KEY_MAX_DOWNLOAD_TASK_NUM,
				String.valueOf(DEFAULT_MAX_DOWNLOAD_TASK_NUM));
		return Integer.parseInt(num);
	}

	/**
	 * 下载完成后的操作，"hint"表示提示安装
	 */
	public String getOperationAfterDownload() {
		// Returns the stored operation name as is; "hint" is used only when nothing is stored.
		return getPreferences().getString(KEY_OPERATION_AFTER_DOWNLOAD,
				DEFAULT_OPERATION_AFTER_DOWNLOAD);
	}
}
