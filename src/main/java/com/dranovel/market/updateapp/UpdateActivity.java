/*
 * Shows the apps that have updates available, together with the apps whose updates the user chose
 * to ignore, as two expandable groups. loading() hides the list, shows the progress view and calls
 * loadUpdateApps(), which posts a request to the server. On success it drops every app that
 * UpdateAppsMgr reports as ignored, reads the ignore list, and stores both lists in the static
 * listGroups. Index 0 holds the updates and index 1 holds the ignored apps. loaded() then builds
 * or refreshes the adapter from listGroups. The static UpdateAppsSum() prunes both groups against
 * the installed packages.
 */
package com.dranovel.market.updateapp;

import com.dranovel.market.AppConfig;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovel.market.BaseActivity;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.download.DownloadManager.ManagerCallBack;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.AppSnap;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.req.GetAppUpdate;
import com.dranovel.market.net.resp.RespAppFromActivity;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.ui.AppDetailActivity;
import com.dranovel.market.ui.TitleSimpleView;
import com.dranovel.market.view.DelProDialog;
import com.dranovel.market.view.DownloadExpandableListView;
import com.google.gson.Gson;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.update_activity)
public class UpdateActivity extends BaseActivity {
	@ViewInject(R.id.list)
	private DownloadExpandableListView listView;
	private UpdateAdapter mAdatper;
	private AppInfo appInfo;
	private TitleSimpleView titleSimpleView;
	private AsyncImageCache asyncImageCache;
	/**
	 * Static, so every instance of this screen and UpdateAppsSum() share it. Once filled it holds
	 * exactly two lists, and loaded() and isDataLoaded() read indices 0 and 1 without checking the
	 * size.
	 */
	private static List<List<AppInfo>> listGroups; // 存放升级app列表、忽略app列表
	@ViewInject(R.id.no_updates)
	private TextView no_updates;
	/**
	 * Set true in onStart and false when a response or failure arrives; while it is true,
	 * loadUpdateApps() posts nothing.
	 */
	private boolean isLoading = false;
	@ViewInject(R.id.progress_view)
	private View progressView;
	@ViewInject(R.id.refresh_view)
	private View refreshView;
	@ViewInject(R.id.refresh)
	private ImageView refreshBtn;
	@ViewInject(R.id.offline_hint)
	private View mOfflineHint;

	private DelProDialog delProDialog;

	/**
	 * 打开wifi设置
	 */
	@OnClick(R.id.wifiSetting)
	public void switchToNetworkSetting(View view) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_SETTINGS);
		startActivity(intent);
	}

	/**
	 * 刷新数据
	 */
	@OnClick(R.id.refresh)
	public void refreshData(View view) {
		// With no groups yet, a refetch from the server is needed; otherwise the cached groups are
		// only re-rendered.
		if ((null == listGroups) || (listGroups.size() == 0)) {
			loading();
		} else {
			loaded();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		titleSimpleView = new TitleSimpleView(this,
				getString(R.string.update_avaliable));

		asyncImageCache = AsyncImageCache.from(this);
		delProDialog = new DelProDialog(this, R.string.app_loading, progressView);
		appInfo = new AppInfo();

		// Created only when null, so a later instance reuses the same list object, which onDestroy
		// empties.
		if (null == listGroups) {
			listGroups = new ArrayList<List<AppInfo>>();
		}

		loading();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is re-fed the static groups because UpdateAppsSum() can change them while
		// this screen is not in front.
		if(mAdatper != null) {
			mAdatper.updateAdapter(listGroups);
			mAdatper.notifyDataSetChanged();
		}
		refreshOfflineHint();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 移除本界面注册的所有监听器
		List<DownloadInfo> downloading = DownloadManager.getInstance()
				.getDownloadingList();
		for (DownloadInfo downloadInfo : downloading) {
			DownloadHandler downloadHandler = downloadInfo.getHandler();
			if (downloadHandler != null) {
				DownloadCallBack baseCallBack = downloadHandler.getCallBack();
				if (baseCallBack instanceof ManagerCallBack) {
					ManagerCallBack managerCallBack = (ManagerCallBack) baseCallBack;
					if (managerCallBack.getBaseCallBack() != null) {
						managerCallBack.setBaseCallBack(null);
					}
					if (managerCallBack.getCancelCallBack() != null) {
						managerCallBack.setCancelCallBack(null);
					}
				}
				if (baseCallBack != null) {
					baseCallBack.setTag(null);
				}
			}
		}
		List<DownloadInfo> downloaded = DownloadManager.getInstance()
				.getDownloadedList();
		for (DownloadInfo downloadedInfo : downloaded) {
			DownloadHandler downloadHandler = downloadedInfo.getHandler();
			if (downloadHandler != null) {
				DownloadCallBack baseCallBack = downloadHandler.getCallBack();
				if (baseCallBack instanceof ManagerCallBack) {
					ManagerCallBack managerCallBack = (ManagerCallBack) baseCallBack;
					if (managerCallBack.getBaseCallBack() != null) {
						managerCallBack.setBaseCallBack(null);
					}
					if (managerCallBack.getCancelCallBack() != null) {
						managerCallBack.setCancelCallBack(null);
					}
				}
				if (baseCallBack != null) {
					baseCallBack.setTag(null);
				}
			}
		}
		Log.i("gchk", "删除界面移除了所有监听器");
	}

	@Override
	public void onDestroy() {
		if (asyncImageCache != null) {
			asyncImageCache.stop();
			asyncImageCache = null;
		}
		if (null != listGroups) {
			// Clearing, not nulling, empties the shared lists, so the next onCreate must fetch
			// again before loaded() can read index 0.
			listGroups.clear();
		}
		super.onDestroy();
	}

	private void loading() {
		listView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		delProDialog.setLayoutVisibility(View.VISIBLE);
		refreshView.setVisibility(View.GONE);
		no_updates.setVisibility(View.GONE);

		// The visibility changes come first so the spinner is showing while the request runs.
		loadUpdateApps();
	}

	private static boolean checkLstIsNull(List<AppInfo> lst) {
		if ((lst == null) || (lst.size() == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Must only run after both groups are in listGroups, because get(0) and get(1) would throw on
	 * a shorter list.
	 */
	private void loaded() {
		progressView.setVisibility(View.GONE);
		delProDialog.setLayoutVisibility(View.GONE);
		refreshView.setVisibility(View.GONE);
		List<AppInfo> updateLst = listGroups.get(0);
		List<AppInfo> ignoreLst = listGroups.get(1);

		if (checkLstIsNull(updateLst) && checkLstIsNull(ignoreLst)) {
			listView.setVisibility(View.GONE);
			no_updates.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			no_updates.setVisibility(View.GONE);

			// The adapter and click listener are set up once; later loads only swap the data in.
			if (mAdatper == null) {
				// ListView handle elements.
				mAdatper = new UpdateAdapter(listGroups, asyncImageCache, this,
						titleSimpleView);
				listView.setAdapter(mAdatper);

				listView.setOnChildClickListener(new OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// groupPosition indexes listGroups directly, so a tap in group 0 opens an
						// update and a tap in group 1 opens an ignored app. The app is passed
						// under the key "AppInfo".
						appInfo = listGroups.get(groupPosition).get(
								childPosition);
						Intent intent = new Intent(UpdateActivity.this,
								AppDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("AppInfo", appInfo);
						intent.putExtras(bundle);
						startActivity(intent);

						return true;
					}
				});
			} else {
				mAdatper.updateAdapter(listGroups);
			}
			// Every group is expanded each time, so both sections stay open after a reload.
			for (int i = 0; i < listGroups.size(); i++) {
				listView.expandGroup(i);
			}

			listView.setGroupIndicator(null);// 将前方默认的展开符号取消，也就是讲那个小箭头去掉。
		}
	}

	private void loadError() {
		// Without cached data the refresh view is offered; with cached data the old list stays
		// visible and the failure is not shown.
		if ((null == listGroups) || (listGroups.size() == 0)) {
			listView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			delProDialog.setLayoutVisibility(View.GONE);
			refreshView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
			delProDialog.setLayoutVisibility(View.GONE);
			refreshView.setVisibility(View.GONE);
		}
	}

	// 请求服务器端更新app列表信息.
	private void loadUpdateApps() {
		if (!isLoading) {
			HttpMgr.post(AppConfig.URL_APP_UPDATE, new GetAppUpdate(),
					new IResponseCallBack() {

						@Override
						public void onStart() {
							isLoading = true;
						}

						@Override
						public void onSuccess(String result) {
							RespAppFromActivity respUpdateApps = new Gson()
									.fromJson(result, RespAppFromActivity.class);
							if ((respUpdateApps != null)
									&& (respUpdateApps.getAppLst() != null)) {
								List<AppInfo> updateAppLst = new ArrayList<AppInfo>();
								UpdateAppsMgr updateAppsMgr = UpdateAppsMgr
										.getInstance();
								for (AppInfo appInfo : respUpdateApps
										.getAppLst()) {
									// checkIsIgnoreAutoUnIgnore can delete stale ignore rows as a
									// side effect. Reading getIgnorLst() only after this loop
									// means those deleted apps are left out of the ignored group.
									if (updateAppsMgr.checkIsIgnoreAutoUnIgnore(appInfo) == false) {
										updateAppLst.add(appInfo);
									}
								}
								// refresh update numbers.
								titleSimpleView
										.setTitle(getString(R.string.update_avaliable)
												+ " ( "
												+ updateAppLst.size() + " ) ");

								List<AppInfo> ignoreLst = updateAppsMgr
										.getIgnorLst();

								// The groups are replaced in place rather than by a new list,
								// because the adapter and other instances hold this same object.
								listGroups.clear();
								listGroups.add(updateAppLst);
								listGroups.add(ignoreLst);

								loaded();
							} else {
								// A null response or a null app list is handled the same way as a
								// network failure.
								loadError();
							}
							isLoading = false;
						}

						@Override
						public void onFailure(String error) {
							loadError();
							isLoading = false;
						}
					});
		}
	}

	/**
	 * 计算更新app数量函数.
	 */
	public static void UpdateAppsSum() {
		// Does nothing until the groups have been loaded, or when both of them are empty.
		if ((null != listGroups) && (listGroups.size() != 0)) {
			if (checkLstIsNull(listGroups.get(0))
					&& checkLstIsNull(listGroups.get(1))) {
				return;
			}
			List<AppSnap> installApps = Tools.getAllInstalledApk();
			installApps.get(0).getpName();

			// The loop walks a copy, so removing from the real list inside it does not disturb the
			// iteration. An entry is dropped once the installed version code is at least the
			// offered one. For example, installed 12 against offered 12 is removed, while
			// installed 12 against offered 13 stays.
			for (AppInfo appInfo : new ArrayList<AppInfo>(listGroups.get(0))) {
				for (int i = 0; i < installApps.size(); i++) {
					if (installApps.get(i).getpName().toString()
							.equals(appInfo.getpName().toString())) {
						if (installApps.get(i).getVerCode() >= appInfo
								.getVerCode()) {

							listGroups.get(0).remove(appInfo);
							break;
						}
					}
				}
			}
			// The same pruning applies to the ignored group, so ignored apps that have since been
			// updated by other means also disappear.
			for (AppInfo appInfo : new ArrayList<AppInfo>(listGroups.get(1))) {
				for (int i = 0; i < installApps.size(); i++) {
					if (installApps.get(i).getpName().toString()
							.equals(appInfo.getpName().toString())) {
						if (installApps.get(i).getVerCode() >= appInfo
								.getVerCode()) {
							listGroups.get(1).remove(appInfo);
							break;
						}
					}
				}
			}
		}

	}

	@Override
	public void showOfflineHint(boolean show) {
		super.showOfflineHint(show);
		// The hint view is checked for null before use.
		if (mOfflineHint != null) {
			if (show) {
				mOfflineHint.setVisibility(View.VISIBLE);
			} else {
				mOfflineHint.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean isDataLoaded() {
		if(listGroups != null  && !listGroups.isEmpty()) {
			List<AppInfo> updateLst = listGroups.get(0);
			List<AppInfo> ignoreLst = listGroups.get(1);
			// Data counts as loaded when either group has at least one app, which matches the
			// condition under which loaded() shows the list.
			if((updateLst != null  && !updateLst.isEmpty()) || (ignoreLst != null  && !ignoreLst.isEmpty())) {
				return true;
			}
		}
		return false;
	}
}
