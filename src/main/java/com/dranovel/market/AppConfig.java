/*
 * Central app-wide settings: server and data-collection URLs built from system properties, local
 * storage paths, and device and package details read once when the class loads. The device fields
 * call through sContext, so Market.mInstance must already be set before anything touches
 * AppConfig. Creating an instance runs initApp, which picks category type codes by server and sets
 * up the image cache, crash-log upload and the install, download and update managers.
 */
package com.dranovel.market;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.install.InstallManager;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.resp.RespHomePage;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.CrashHandler;
import com.dranovel.market.tools.FileUtils;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.updateapp.UpdateAppsMgr;

public class AppConfig {

	/**
	 * Static fields initialize in source order, so this is read before the device fields below; if
	 * Market.mInstance is still null, the first of them to use it fails class initialization.
	 */
	public static final Context sContext = Market.mInstance;
	
	/**
	 * 联网成功后返回的主页数据
	 */
	public static RespHomePage mHomePageResp = null;
	
	/**
	 * 服务器域名，开发和上线时需注意修改
	 */
	private static final String RELEASE_SERVER_IP = System.getProperty("market.server", "https://www.market.example"); // 正式版地址
	/**
	 * Used only in initApp's comparison against URL_PREX, so it matters only when the
	 * market.server property is set to exactly this string.
	 */
	private static final String DEBUG_SERVER_IP = "http://203.0.113.183"; // 测试版地址
	
	// 主分类的类型字段，测试版和正式版取值不同
	public static int MAIN_TYPE_SOFTWARE = 49;
	/**
	 * These category codes are not final: they hold the release values until the constructor's
	 * initApp runs, which may switch the software and game codes to test values.
	 */
	public static int MAIN_TYPE_GAME = 50;
	// 软件或游戏的二级分类的类型字段
	public static int SOFTWARE_TYPE_BOYS = 30;
	public static int SOFTWARE_TYPE_GIRLS = 31;
	public static int GAME_TYPE_SINGLE = 32;
	public static int GAME_TYPE_NETWORK = 33;
		
	/**
	 * 项目地址前缀
	 */
	public static final String URL_PREX = RELEASE_SERVER_IP;
	
	public static final String URL_MID = URL_PREX + "/marketing/phone!";
	
	public static final String URL_END = ".action";
	
	/**
	 * 首页数据接口url
	 */
	public static final String URL_HOME = URL_MID + "getIndex" + URL_END;
	
	/**
	 * 分类列表url
	 */
	public static final String URL_APP_TYPE = URL_MID + "getAPPType" + URL_END;
	/**
	 * 分类下软件列表url
	 */
	public static final String URL_APP_BY_TYPE = URL_MID + "getAppFromType" + URL_END;
	
	/**
	 * 活动下软件列表url
	 */
	public static final String URL_APP_BY_SUBACTION = URL_MID + "getAppFromActivity" + URL_END;

	/**
	 * 分类下软件详情接口url
	 */
	public static final String URL_APP_DETAIL = URL_MID + "getAppDetail" + URL_END;
	
	/**
	 * 根据已安装软件的包名获得相应的更新软件列表
	 */
	public static final String URL_APP_UPDATE = URL_MID + "getUpdateApp" + URL_END;
	
	/**
	 * 主页的软件列表数据接口url
	 */
	public static final String URL_HOME_APP = URL_MID + "getselfAppinfo" + URL_END;
	
	/**
	 * 更新商店软件自身数据url
	 */
	public static final String URL_UPDATE_SELF = URL_MID + "updateSelfAPK" + URL_END;

	/**
	 * 首页必安装软件列表接口url
	 */
	public static final String URL_NECESSARY_APP = URL_MID + "installAppMust" + URL_END;
	
	/**
	 * 猜你喜欢接口url
	 */
	public static final String URL_GUESS_ULIKE = URL_MID + "getLike" + URL_END;
	
	/**
	 * Data-collection endpoints use their own host from the daq.server property, independent of
	 * URL_PREX, e.g. URL_DAQ_VIEW = that host + "/marketingCollect/seeApp.do".
	 */
	public static final String URL_DAQ = System.getProperty("daq.server", "http://203.0.113.159:8080") + "/marketingCollect";
	public static final String URL_DAQ_VIEW = URL_DAQ + "/seeApp.do"; // 软件被浏览
	public static final String URL_DAQ_DOWNLOAD = URL_DAQ + "/appDown.do"; // 软件被下载
	public static final String URL_DAQ_INSTALL = URL_DAQ + "/appInstall.do"; // 软件被安装
	public static final String URL_DAQ_START = URL_DAQ  + "/appStart.do"; // 软件被打开
	public static final String URL_DAQ_STOP = URL_DAQ + "/appClose.do"; // 软件被关闭
	
	/**
	 * 服务器下载url
	 */
	public static final String APP_DOWN_URI = URL_PREX + "/marketing/intergralShopping/wap/downapk.jsp";
	
	/**
	 * 应用相关常量定义
	 */
	public static final int MAX_DOWNLOAD_NUM = 3;
	
	public static final String APP_INFO = "AppInfo";
	
	public static final String APP_ID = "";
		
	public static final String ACTION_NETWORK_STATE_CHANGE = "com.dranovel.market.NETWORK_STATE_CHANGED";
	
	public static final String CRASH_PATH = "/PhiCommMarket/crash/";
	
	public static final String DATABASE_DEFAULT_NAME = "market";
	
	public static final String FILE_ROOT = "/PhiCommMarket/";
	
	/**
	 * Storage paths all hang off FILE_ROOT; RENEWAL_NAME, for example, is FILE_ROOT +
	 * "renewal/update".
	 */
	public static final String DOWNLOAD_PATH = FILE_ROOT + "download/";
	
	public static final String RENEWAL_PATH = FILE_ROOT + "renewal/";
	
	public static final String RENEWAL_NAME = RENEWAL_PATH+"update";
	
	public static final String IMAGE_CACHE_PATH = FILE_ROOT + "cache/image/";

	public static final short lac = 00;
	
	public static final String manufacturer = Build.MANUFACTURER;
	
	public static final String model = Build.MODEL;

	public static final String androidVersion = Build.VERSION.RELEASE;
	
	/**
	 * Screen size is captured once at class load and, being final, never reflects later display
	 * changes.
	 */
	public static final int screenWidth = sContext.getResources().getDisplayMetrics().widthPixels;
	
	public static final int screenHeight = sContext.getResources().getDisplayMetrics().heightPixels;
	
	public static final long ramSize = Tools.getAndroidRamSize();
	
	/**
	 * Subscriber and device IDs are read once through TelephonyManager at class load and kept for
	 * the life of the process.
	 */
	public static final String imsi = ((TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
	
	public static final String imei = ((TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	
	public static final String cpu = Build.HARDWARE;
	
	public static final String packageName = sContext.getPackageName();
	
	public static final String channelID = Tools.readChannelId();
	
	/**
	 * Package info is looked up by this app's own package name; it is fetched separately for
	 * versionCode and versionName.
	 */
	public static final int versionCode = Tools.getPackageInfo(sContext, packageName).versionCode;
	
	public static final String versionName = Tools.getPackageInfo(sContext, packageName).versionName;
	
	/**
	 * By the time this runs, all static fields above are already initialized, so initApp can read
	 * URL_PREX.
	 */
	public AppConfig (){
		initApp();
	}
	
	private void initApp(){
		// Only an exact string match selects the test codes: with market.server set to
		// DEBUG_SERVER_IP, MAIN_TYPE_SOFTWARE becomes 48 and MAIN_TYPE_GAME 45.
		if(URL_PREX.equals(DEBUG_SERVER_IP)){ // 测试版
			MAIN_TYPE_SOFTWARE = 48;
			MAIN_TYPE_GAME = 45;
		}else{ // 正式版
			MAIN_TYPE_SOFTWARE = 49;
			MAIN_TYPE_GAME = 50;
		}
		AsyncImageCache.setDiskCacheEnable(true);
		AsyncImageCache.setDiskCacheDir(FileUtils.getSDPath());
		// 60 * 1024 * 1024 = 62,914,560 bytes, alongside a limit of 500 cached files.
		AsyncImageCache.setDiskCacheSize(60 * 1024 * 1024);
		AsyncImageCache.setDiskCacheCount(500);
		CrashHandler crashHandler = CrashHandler.getInstance();
		// Stored crash logs are handled only while the current network is Wi-Fi; on other networks
		// they are left for a later start.
		if(HttpMgr.getCurrNetWorkType() == HttpMgr.NETWORK_TYPE_WIFI){ 
			crashHandler.handleCrashLog();
		}		
		// Each manager is obtained here in this order, at app-config construction rather than on
		// first use elsewhere.
		InstallManager.getInstance();
		DownloadManager.getInstance();
		UpdateAppsMgr.getInstance();
	}
}
