/*
 * Base for page views that build their widget tree once and expose it through getView. The
 * constructor stores the context and immediately calls the abstract onCreateView, so a subclass's
 * version runs before that subclass's own field initializers and constructor body.
 */
package com.dranovel.market.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.download.DownloadManager.ManagerCallBack;
import com.dranovel.market.net.HttpMgr;

import java.util.List;

public abstract class BaseView {

	public Context context;
	private View view;

	/**
	 * 解除正在下载的任务与界面之间的回调关联
	 */
	public void onPause() {
		List<DownloadInfo> downl = DownloadManager.getInstance()
				.getDownloadingList();
		// Only downloads with a handler are touched; the base callback is cleared only on
		// ManagerCallBack instances, while the tag is cleared on any callback.
		for(DownloadInfo info:downl){
			DownloadHandler handler = info.getHandler();
			if(handler != null){
				DownloadCallBack callBack = handler.getCallBack();
				if(callBack instanceof ManagerCallBack){
					ManagerCallBack callBackEx = (ManagerCallBack)callBack;
					if(callBackEx.getBaseCallBack() !=null ){
						callBackEx.setBaseCallBack(null);
					}
				}
				callBack.setTag(null);
			}
		}
	}

	public BaseView(Context context) {
		this.context = context;
		view = onCreateView(getLayoutInflater());
	}

	public View getView() {
		return view;
	}

	public abstract void onResume();

	public abstract void onDestroy();

	public abstract View onCreateView(LayoutInflater mi);

	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(context);
	}

	public void showOfflineHintInView() {
		// With the network up the hint is shown with false; offline, the flag passed is whatever
		// isDataLoaded reports.
		if (HttpMgr.isCurrNetworkAvailable(context)) {
			showOfflineHintInView(false);
		} else {
			showOfflineHintInView(isDataLoaded());
		}
	}
	
	public void disableView() {

	}
	public void enableView(){
		
	}
	protected abstract boolean isDataLoaded();
	public abstract void showOfflineHintInView(boolean isDataLoaded);
}
