/*
 * Answers network questions from the application-wide Market.mInstance context and sends JSON
 * requests through HttpAyncTask. getCurrNetWorkType sorts the active connection into wifi, 3G, 2G
 * or other, and the availability and download checks build on it. post serializes a request object
 * with Gson and runs the task on AsyncTask's thread pool. It then decompresses the reply with
 * Zip.uncompress and passes it on as a trimmed string.
 */
package com.dranovel.market.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dranovel.market.Market;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Http通信管理类
 * 
 */
public class HttpMgr {
	/** 类名 */
	private static final String TAG = HttpMgr.class.getName();

	public static final byte NETWORK_TYPE_OTHER = 0x00; // 其它网络类型
	public static final byte NETWORK_TYPE_2G = 0x01; // 2G网络
	public static final byte NETWORK_TYPE_3G = 0x02; // 3G网络
	public static final byte NETWORK_TYPE_WIFI = 0x03; // Wifi网络

	/**
	 * 获取当前网络类型,目前返回4种（wifi, 3g, 2g, and others）
	 * 
	 * @return
	 */
	public static byte getCurrNetWorkType() {
		// With no active network, info is null and the result stays NETWORK_TYPE_OTHER, the same
		// value as an unrecognized connection type.
		byte netStatus = NETWORK_TYPE_OTHER;
		ConnectivityManager connectMgr = (ConnectivityManager) Market.mInstance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();

		if (info != null) {
			int netType = info.getType();

			/** wifi status */
			if (netType == ConnectivityManager.TYPE_WIFI) {
				netStatus = NETWORK_TYPE_WIFI;
			}
			/** Mobile data network */
			else if (netType == ConnectivityManager.TYPE_MOBILE) {
				int netSubType = info.getSubtype();
				// Only these four subtypes count as 3G; every other mobile subtype, including any
				// not listed here such as LTE, is reported as 2G.
				if (netSubType == TelephonyManager.NETWORK_TYPE_UMTS
						|| netSubType == TelephonyManager.NETWORK_TYPE_HSDPA
						|| netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
					netStatus = NETWORK_TYPE_3G;
				} else {
					/** 2G status */
					netStatus = NETWORK_TYPE_2G;
				}
			} else {
				/** unknow status */
				netStatus = NETWORK_TYPE_OTHER;
			}
		}
		return netStatus;
	}

	/**
	 * 获取本地mac地址
	 * 
	 * @return String
	 */
	public static String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) Market.mInstance.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * 获取本地ip地址
	 * 
	 * @return String
	 */
	public static String getLocalIpAddress() {
		// Returns the first non-loopback address in interface enumeration order, which may be IPv4
		// or IPv6; returns null if there is none or if enumeration throws SocketException.
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}

	/**
	 * 判断当前是否为wifi状态
	 * 
	 * @return
	 */
	public static boolean isCurrWifiAvailable(Context context) {
		// The context argument is not used here or in isCurrNetworkAvailable; the application
		// context is read instead.
		ConnectivityManager connectMgr = (ConnectivityManager) Market.mInstance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info != null) {
			int netType = info.getType();
			/** wifi status */
			if (netType == ConnectivityManager.TYPE_WIFI) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * 判断当前是否有可用网络连接, 有则此方法返回true, 否则返回false
	 * 
	 * @return
	 */
	public static boolean isCurrNetworkAvailable(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) Market.mInstance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		// Any active network counts, without checking whether it is connected.
		if (info == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 当前网络是否可下载
	 * 
	 * @return
	 */
	public static boolean canDownload() {
		// Only a missing network returns false; the non-wifi branch always allows download because
		// isAutoDownSetting is fixed at true.
		boolean ret = isCurrNetworkAvailable(Market.mInstance);
		if (ret) {
			byte netType = getCurrNetWorkType();
			if (netType == HttpMgr.NETWORK_TYPE_WIFI) {
				ret = true;
			} else {
				boolean isAutoDownSetting = true;
				if (isAutoDownSetting) {
					ret = true;
				} else {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * A null reply becomes onFailure, while a reply that fails to decompress becomes
	 * onSuccess(null), so a callBack's onSuccess must accept null.
	 */
	public static <T> void post(String url, Object request,
			final IResponseCallBack callBack) {
		String content = genContent(request);
		
		Log.i(TAG, "request = " + content);
		
		IHttpCallBack mCallBack = new IHttpCallBack() {

			@Override
			public void onSuccess(byte[] responseInfo) {
				if (responseInfo == null) {
					if (callBack != null)
						callBack.onFailure("response info is null");
				} else {
					byte[] result = Zip.uncompress(responseInfo);
					if (result == null) {
						Log.e(TAG, "uncompress result cause error");
						if (callBack != null)
							callBack.onSuccess(null);
					} else {
						// new String uses the platform default charset, and trim removes leading
						// and trailing whitespace before the text is logged and passed on.
						String str = new String(result).trim();
						Log.i(TAG, "post result =" + str);
						if (callBack != null)
							callBack.onSuccess(str);
						}
				}
				
			}

			public void onFailure(String strMsg) {
				if (callBack != null)
					callBack.onFailure(strMsg);
			}

			public void onStart() {
				if (callBack != null)
					callBack.onStart();
			}

			public void onCancel() {
				if (callBack != null)
					callBack.onCancel();
			}

			@Override
			public void onLoad(int read, int count) {
				if(callBack != null)
					callBack.onLoad(read, count);
			}
		};

		HttpAyncTask task = new HttpAyncTask(url, content, mCallBack);

		// Running on THREAD_POOL_EXECUTOR lets several requests proceed in parallel instead of
		// queuing on AsyncTask's serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 将请求对象转成json字符串
	 * 
	 * @param obj
	 * @return String
	 */
	private static String genContent(Object obj) {
		// A new Gson is built per call; with Gson's defaults, null fields are left out of the
		// JSON.
		Gson gson = new Gson();
		return gson.toJson(obj);
	}
	public static boolean isCurrentNetWorkMobileData(Context context){
		// Any available network other than wifi counts as mobile data, including types that
		// getCurrNetWorkType reports as other.
		return isCurrNetworkAvailable(context)&&!isCurrentNetWorkWifi();
	}
	public static boolean isCurrentNetWorkWifi(){
		return NETWORK_TYPE_WIFI==getCurrNetWorkType();
	}
}
