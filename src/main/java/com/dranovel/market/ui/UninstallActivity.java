/*
 * Lists the user-installed apps other than this one, each with its total storage size, and opens
 * the system app-details screen for a tapped app. onResume and the retry listener call appTotal,
 * which filters the installed packages and hands off to countNum, which posts the first package to
 * mHandler. mHandler measures one package per message through a reflected getPackageSizeInfo call.
 * The stats callback appends a GetAppInfo, advances the shared currIndex, pings refreshHandler and
 * posts the next package. refreshHandler fills the list only once currIndex reaches the end,
 * sorting by size ascending.
 */
package com.dranovel.market.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.net.req.GetAppInfo;
import com.dranovel.market.ui.adapter.UninstallAdapter;
import com.dranovel.market.view.DataLoadingProgressView;
import com.dranovel.market.view.DownloadListView;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;
import com.viewinject.annotation.event.OnItemClick;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("HandlerLeak")
@ContentView(R.layout.uninstall)
public class UninstallActivity extends Activity implements DataLoadingProgressView.ReLoadingListener {
	@ViewInject(R.id.uninstall_list)
	private DownloadListView uninstall;
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.search)
	private ImageView search;
	@ViewInject(R.id.total)
	private TextView total;
	@ViewInject(R.id.no_uninstall_hint)
	private TextView noUninstallHint;
	@ViewInject(R.id.uninstall_loading_progress)
	private DataLoadingProgressView mLoadingProgress;
	@ViewInject(R.id.backImageView)
	private LinearLayout backImageView;
	/**
	 * Non-system packages to measure, in the order getInstalledPackages returned them; it is null
	 * until the first appTotal, which onResume relies on to tell a first load from one still
	 * running.
	 */
	private List<PackageInfo> installedPackages = null;
	/**
	 * Measured apps, replaced with a new list by each countNum; the adapter and the click handler
	 * both index into it, and it is sorted in place once complete.
	 */
	private List<GetAppInfo> applications = null;
	private Dialog dialog = null;
	private TextView dialogText;
	@ViewInject(R.id.framelayout)
	private FrameLayout frameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		search.setVisibility(View.GONE);
		// Only the views are prepared here; loading starts in onResume, which always follows
		// onCreate.
		mLoadingProgress.setVisibility(View.VISIBLE);
		mLoadingProgress.setOnRefreshListener(this);
	}

	@OnClick(R.id.backImageView)
	public void backImageView(View v) {
		finish();
	}

	/**
	 * The position maps straight into applications because the adapter was given that same sorted
	 * list. The app-details screen is opened rather than an uninstall intent, so the user removes
	 * the app from there.
	 */
	@OnItemClick(R.id.uninstall_list)
	public void uninstallItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		Uri packageURI = Uri.parse("package:"
				+ applications.get(position).getPackageName());
		Intent uninstallIntent = new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
		startActivity(uninstallIntent);
	}

	/**
	 * Shows a non-cancelable loading dialog stretched to the full screen width; the dialog and its
	 * text view are kept in fields.
	 */
	public void showDialog() {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.app_del_dialog, null);

		dialogText = (TextView) layout.findViewById(R.id.del_dialog_textview);
		dialogText.setText(R.string.app_loading);
		dialogText.setTextColor(getResources().getColor(
				R.color.download_round_color));
		dialog = new Dialog(this, R.style.FullScreenProcessDialog);
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("onResume", "onResume");
		try {
			// Each resume rebuilds the list from scratch, so returning from the settings screen
			// after an uninstall shows the current set of apps. A chain still measuring is left to
			// finish, so that two chains never share currIndex and applications.
			if (installedPackages != null && currIndex < installedPackages.size()) {
				return;
			}
			currIndex = 0;
			appTotal();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("onRestart", "onRestart");
	}

	/**
	 * Created on the first completed load and reused afterwards, so later loads only swap in the
	 * new list.
	 */
	private UninstallAdapter uninstallAdapter;
	/**
	 * Created along with the activity, so it handles messages on the main thread, which is where
	 * the views are touched. Message 1001 arrives once per measured package, but only the one that
	 * finds currIndex at the end of installedPackages fills the list.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1001) {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					Log.e("gchk", "not main thread");
				} else {
					Log.e("gchk", "is main thread");
				}
				if ((currIndex >= installedPackages.size())
						&& ((applications != null)
						& (applications.size() > 0))) {
					total.setVisibility(View.VISIBLE);
					total.setText(getString(R.string.uninstall_app_total,
							applications.size() + ""));
					// Ascending by total size: apps of 5000, 1200 and 300000 bytes are listed as
					// 1200, 5000, 300000.
					Collections.sort(applications,
							new Comparator<GetAppInfo>() {
								@Override
								public int compare(GetAppInfo lhs,
										GetAppInfo rhs) {
									return Long.valueOf(lhs.getSize() + "")
											.compareTo(
													Long.valueOf(rhs
															.getSize() + "")); // 升序
								}
							});
					if (uninstallAdapter == null) {
						uninstallAdapter = new UninstallAdapter(
								UninstallActivity.this, applications, uninstall);
						uninstall.setAdapter(uninstallAdapter);
						frameLayout.setBackgroundColor(getResources().getColor(
								R.color.white));
					} else {
						// Each load builds a fresh applications list, so the existing adapter must
						// be handed the new one.
						uninstallAdapter.notify(applications);
						frameLayout.setBackgroundColor(getResources().getColor(
								R.color.white));
					}
					mLoadingProgress.setLoadSuccess();
				}
			}

		}

	};
	/**
	 * Index of the next package to measure, shared by both handlers and the stats callback; it
	 * equals installedPackages.size() when a load is complete.
	 */
	private int currIndex = 0;

	/**
	 * Rebuilds installedPackages from the package manager and starts measuring, or shows the empty
	 * hint when nothing qualifies. Callers set currIndex to 0 first.
	 */
	public void appTotal() {
		List<PackageInfo> packageInfoLst = getPackageManager()
				.getInstalledPackages(0);
		title.setText(R.string.uninstall_app);
		installedPackages = new ArrayList<PackageInfo>();
		for (PackageInfo info : packageInfoLst) {
			// FLAG_SYSTEM is a single bit, so the masked value is 0 for user-installed apps; this
			// app's own package is left out as well.
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0
					&& (!getApplication().getPackageName().equals(
							info.packageName))) {
				installedPackages.add(info);

			}
		}
		// With no packages there is nothing to measure, so the chain is never started and the
		// empty state replaces the list.
		if (installedPackages.size() <= 0) {
			frameLayout.setBackgroundColor(getResources().getColor(
					R.color.topic_background));
			total.setVisibility(View.GONE);
			uninstall.setVisibility(View.GONE);
			noUninstallHint.setVisibility(View.VISIBLE);
			mLoadingProgress.setLoadSuccess();
		} else {
			countNum();
		}

	}

	/**
	 * Measures one package per message of type 1. The next message is posted only from the stats
	 * callback, so packages are measured strictly one after another.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				final PackageInfo info = (PackageInfo) msg.obj;
				try {
					// getPackageSizeInfo is looked up by reflection rather than called directly.
					// If the lookup or the call throws, the chain stops at this package and the
					// failure is shown with its retry.
					Method getPackageSizeInfo = getPackageManager().getClass()
							.getMethod("getPackageSizeInfo", String.class,
									IPackageStatsObserver.class);
					getPackageSizeInfo.invoke(getPackageManager(),
							info.packageName, new IPackageStatsObserver.Stub() {

								@Override
								public void onGetStatsCompleted(
										PackageStats pStats, boolean succeeded)
										throws RemoteException {
									// A platform that no longer measures packages answers with no stats;
									// the app is then listed with size 0.
									if (pStats == null) {
										pStats = new PackageStats(info.packageName);
									}
									long cacheSize = pStats.cacheSize;
									long datasize = pStats.dataSize;
									long codesize = pStats.codeSize;
									long externalDataSize = pStats.externalDataSize;
									// Cache size is read but not counted: data of 2 MB, code of 10
									// MB and external data of 1 MB give 13 MB whatever the cache
									// holds.
									long totalsize = datasize + codesize
											+ externalDataSize;
									GetAppInfo appInfo = new GetAppInfo();
									appInfo.setPackageName(info.packageName);
									appInfo.setAppName(info.applicationInfo
											.loadLabel(getPackageManager())
											+ "");
									appInfo.setIcon(info.applicationInfo
											.loadIcon(getPackageManager()));
									appInfo.setVersion(info.versionName);
									appInfo.setSize(totalsize);
									Log.v(appInfo.getAppName(),
											"totalsize-->" + totalsize + "   "
													+ info.packageName);
									applications.add(appInfo);
									// Counted before the refresh is sent, so the main thread's
									// completion check sees this package as done.
									currIndex++;
									refreshHandler.sendEmptyMessage(1001);
									// Query the next package once this one is done
									if (currIndex < installedPackages.size()) {
										Message msg = new Message();
										msg.what = 1;
										msg.obj = installedPackages
												.get(currIndex);
										mHandler.sendMessage(msg);
									}

									Log.v(appInfo.getAppName(), "currIndex-->"
											+ currIndex + " "
											+ "totalsize-->" + totalsize);
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
					mLoadingProgress.setLoadFailState();
				}
			}
		};
	};

	/**
	 * Needs a non-empty installedPackages and an in-range currIndex. appTotal guarantees the first
	 * by calling this only after its empty check, and callers reset currIndex to 0.
	 */
	public void countNum() {
		title.setText(R.string.uninstall_app);
		applications = new ArrayList<GetAppInfo>();
		Message msg = new Message();
		msg.what = 1;
		msg.obj = installedPackages.get(currIndex);
		mHandler.sendMessage(msg);
	}

	@Override
	public void onReLoading() {
		total.setVisibility(View.GONE);
		mLoadingProgress.setLoadingState();
		currIndex = 0;
		appTotal();
	}
}
