/*
 * Background service that acts on package and connectivity events sent in through the event_action
 * extra, and runs a repeating check for app updates. Package adds, changes and replaces refresh
 * the update list and record the installed version. If the setting allows, they also delete the
 * downloaded APK on a single worker thread. Removals only refresh the update count. Connectivity
 * changes can restart downloads on Wi-Fi, broadcast ACTION_NETWORK_STATE_CHANGE and bring the
 * update check forward, and that check runs on a static HandlerThread and posts itself again.
 */
package com.dranovel.market;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.settings.MarketSettingInfo;
import com.dranovel.market.updateapp.UpdateActivity;
import com.dranovel.market.updateapp.UpdateUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MarketBackService extends Service {
	private static final String TAG = "MarketBackService";

	SharedPreferences preferences;
	/**
	 * One thread runs the APK deletions in the order they are submitted, so two deletions never
	 * overlap.
	 */
	private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
	private PackageManager mPackageManager;
	/**
	 * Created once per process in the static block, so the thread outlives the service; onDestroy
	 * only removes the pending task.
	 */
	static Handler handler;
	static {
		// 更新提示检查在后台线程执行，不占用也不降低主线程的优先级
		HandlerThread thread = new HandlerThread("AppUpdateTips");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPackageManager = this.getPackageManager();
		preferences = this.getSharedPreferences("com.dranovel.market_preferences", Context.MODE_PRIVATE);

		//进行“应用程序更新”提示检查---仅进行提示
		handler.post(appUpdateTipsTask);
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy...");
		
		super.onDestroy();
		handler.removeCallbacks(appUpdateTipsTask);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onstartCommand...");
		
		dispatchServiceWork(intent);

		// START_STICKY can restart the service with a null intent, which dispatchServiceWork
		// ignores.
		return START_STICKY;
	}

	private void dispatchServiceWork(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getStringExtra("event_action");
		if (action == null) {
			return;
		}

		Log.e(TAG, "dispatch action: " + action);

		// Intent 选定的 action（程序包已经被添加、程序包已经被改变以及程序包已经被替换）
		if (TextUtils.equals(action, Intent.ACTION_PACKAGE_ADDED) || TextUtils.equals(action, Intent.ACTION_PACKAGE_CHANGED)
				|| TextUtils.equals(action, Intent.ACTION_PACKAGE_REPLACED)) {
			// Refreshes the update list and the displayed count before handling the package
			// itself.
			UpdateUtils.setAllUpdateAppsinfo(1);
			UpdateActivity.UpdateAppsSum();
			String pName = intent.getStringExtra("package_name");
			if (pName != null) {
				// 记录安装信息
				this.setDataAppInstallAcquisition(pName);
				
				// Deletion is queued on the executor, so this call returns without waiting for it.
				if (MarketSettingInfo.getInstance().deleteApkAfterInstall()) {
					Log.e(TAG, "add runnable into threadpool: " + pName);
					
					singleThreadExecutor.execute(new ClearInstalledApkRunnable(pName));
				}
			}
		} else if(TextUtils.equals(action, Intent.ACTION_PACKAGE_REMOVED)){
			UpdateUtils.setActualUpdateAppsinfo();
			UpdateActivity.UpdateAppsSum();
		} else if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
			// 当前默认网络发生变化
			ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            // Without active network info nothing is started, but the state broadcast below still
            // goes out.
            if (info != null && info.isAvailable()) {
                // 网络连接上wifi后自动下载使能打开
                if (MarketSettingInfo.getInstance().autoDownloadOnceConnectWifi()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        Log.e(TAG, "Start all download task");

                        DownloadManager dm = DownloadManager.getInstance();
                        dm.startAllDownloadTask();  
                    }
                }
            }
            
            Intent networkStateIntent = new Intent();
            networkStateIntent.setAction(AppConfig.ACTION_NETWORK_STATE_CHANGE);
            getApplicationContext().sendBroadcast(networkStateIntent);
            
            NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi != null && mWifi.isConnected()) {
            	// Once Wi-Fi is connected, the pending check is replaced by one 10 s later, so
            	// only one check stays queued.
            	handler.removeCallbacks(appUpdateTipsTask);
            	handler.postDelayed(appUpdateTipsTask, 10000L);
            }
		}
	}
	
	//进行“应用程序更新”提示检查---仅进行提示
	private Runnable appUpdateTipsTask = new Runnable() {
		public void run() {
			// Runs on the HandlerThread and lowers its priority on each run.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			try {
				// With no stored time the default is now, so the difference is about 0 and no
				// check runs. A time stored 25 hours ago gives 90000000 ms, which is more than
				// 86400000, and on Wi-Fi triggers the full check.
				long TipsUpdateTime = preferences.getLong("AppUpdateTipsTime", System.currentTimeMillis());
				//当前时间间隔
				if(System.currentTimeMillis() - TipsUpdateTime > 86400000L){
					//当前网络WiFi
			        if(HttpMgr.isCurrentNetWorkWifi()){
						//检查所有已安装的应用程序是否为最新版本
						UpdateUtils.setAllUpdateAppsinfo(2);
			        }
				}
				
				//每隔一段时间重新检查
				handler.removeCallbacks(appUpdateTipsTask);
				// The next run is 600000 ms (10 minutes) later. If anything above throws, the
				// catch skips this repost, and the cycle waits for onCreate or a Wi-Fi change to
				// post it again.
				handler.postDelayed(appUpdateTipsTask, 600000L);
			} catch (Exception e) {
				Log.d(TAG, "RunningThread InterruptedException");
			}
		}
	};
	
	/**
	 * Records the installed versionCode with DownloadManager; if the package cannot be found, the
	 * exception is logged and nothing is recorded.
	 */
	public void setDataAppInstallAcquisition(String pckname){
   	PackageInfo packageInfo = null;
       try {
           packageInfo = mPackageManager.getPackageInfo(pckname, 0);
           DownloadManager dm = DownloadManager.getInstance();
           dm.setDataAcquisition(pckname, packageInfo.versionCode);
       } catch (Exception e) {
           Log.e(TAG, "find clear apk installation info failed...");
           
           e.printStackTrace();
       }
	}
	
	class ClearInstalledApkRunnable implements Runnable {

		private String packageName = null;

		ClearInstalledApkRunnable(String pname) {
			packageName = pname;
		}

		public void run() {
			if (packageName == null) {
				Log.e(TAG, "packageName is null, return...");
				
				return;
			}

			Log.e(TAG, "PackageName of clear apk: " + packageName);

			// Stays -1 if the lookup fails; the path lookup still runs with that value.
			int verCode = -1;
			try {
				PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0);
				verCode = packageInfo.versionCode;
				Log.e(TAG, "clear apk installed and verCode: " + verCode);
			} catch (Exception e) {
				Log.e(TAG, "find clear apk installation info failed...");
				
				e.printStackTrace();
			}

			DownloadManager dm = DownloadManager.getInstance();
			// A null path means no APK is known for this package and version, so nothing is
			// deleted.
			String apkFilePath = dm.getRemoveApkFilePath(packageName, verCode);
			if (apkFilePath != null) {
				Log.e(TAG, "find apk file in market database: " + apkFilePath);

				File file = new File(apkFilePath);
				if (file.exists()) {
					file.delete();

					Log.e(TAG, "deleted apk successfully...");
				} else {
					Log.e(TAG, "apk file not find...");
				}
			}
		}
	}
}
