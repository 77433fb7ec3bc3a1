/*
 * A ListView for the download list that takes over the download-click callbacks of any
 * DownloadAdapter attached through setAdapter, and checks them in onDownloadClick. Each check
 * either passes and returns true, or sets up a prompt through customSimpleDiloag and returns
 * false. The prompt's buttons then dismiss it, open SettingsActivity, or restart the download
 * through DownloadManager. All three constructors lead into the three-argument one, so mContext is
 * set whichever one is used.
 */
package com.dranovel.market.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranovel.market.R;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.settings.MarketSettingInfo;
import com.dranovel.market.tools.CustomSimpleDiloag;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.ui.SettingsActivity;
import com.dranovel.market.ui.adapter.DownloadAdapter;

import java.io.File;

/**
 * 下载列表
 * 实现{@link onDownloadClickListener}用来响应各种按钮事件
 *
 */
public class DownloadListView extends ListView implements onDownloadClickListener {

	/**
	 * Taken from getInstance() when the view is built. Every prompt below calls initCustomDialog
	 * and then overwrites the title, message, button texts and listeners left by the previous
	 * prompt.
	 */
	private CustomSimpleDiloag  customSimpleDiloag =CustomSimpleDiloag.getInstance();
	protected AlertDialog.Builder mBuilder;
	protected Context mContext;

	public DownloadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mContext = context;
	}

	/**
	 * Chains through the two-argument constructor to the three-argument one, which already turns
	 * off over-scroll and stores the context.
	 */
	public DownloadListView(Context context) {
		this(context, null);
		super.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public DownloadListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		super.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Only a DownloadAdapter gets this view as its click listener. Any other adapter is shown,
		// but its clicks never reach onDownloadClick.
		if (adapter != null && adapter instanceof DownloadAdapter) {
			((DownloadAdapter) adapter).setOnDownloadClickListener(this);
		}
	}

	@Override
	public boolean onDownloadClick(int order, Object data) {
		// Starts as true and is cleared only in the branches that set up a prompt. An unknown
		// order, null data or a passed check therefore all return true.
		boolean ret = true;
		switch (order) {
		case CHECK_DOWNLOAD_CONDITION:

			// Example: on mobile data with the Wi-Fi-only setting on, the user is prompted and
			// false is returned. On mobile data with it off, or on a non-mobile connection, the
			// check passes.
			if (HttpMgr.isCurrentNetWorkMobileData(getContext())) {
				boolean isDownloadInWifiOnly = MarketSettingInfo.getInstance().isDownloadInWifiOnly();
				if(isDownloadInWifiOnly)
				{
				customSimpleDiloag.initCustomDialog(getContext());
	   			customSimpleDiloag.getTvTitle().setText(R.string.hint);
	   			customSimpleDiloag.getTvMessage().setText(R.string.resetting_download_in_wifi_only);
	   			customSimpleDiloag.getBtnPositive().setText(R.string.ok);
	   			customSimpleDiloag.getBtnNegative().setText(R.string.cancel);
	   			customSimpleDiloag.getBtnPositive().setOnClickListener(new OnClickListener() {
	   				
	   				@Override
	   				public void onClick(View v) {

		   			    Intent intent = new Intent(mContext.getApplicationContext(),SettingsActivity.class);
						    mContext.startActivity(intent);
		   			    customSimpleDiloag.getCustomDialog().dismiss();
	   				}
	   			});
	   			customSimpleDiloag.getBtnNegative().setOnClickListener(new OnClickListener() {
	   				
	   				@Override
	   				public void onClick(View v) {
	   				    customSimpleDiloag.getCustomDialog().dismiss();
	   				}
	   			});
				ret = false;
				}
			}
			break;
		case CHECK_APP_INSTALLATION:
			if (data != null) {
				// Declared final so that the restart button's listener can pass this same
				// DownloadInfo to reStartDownload.
				final DownloadInfo info = (DownloadInfo) data;
				if (Tools.isSDCardAvailable()) {
					String strDownloadFilePath = info.getDownloadFilePath();
					File downLoadFile = new File(strDownloadFilePath);
					// Only a file missing from an available SD card leads to the restart prompt;
					// an existing file passes the check.
					if (!downLoadFile.exists()) {
						customSimpleDiloag.initCustomDialog(getContext());
			   			customSimpleDiloag.getTvTitle().setText(R.string.hint);
			   			customSimpleDiloag.getTvMessage().setText(R.string.install_file_not_exist);
			   			customSimpleDiloag.getBtnPositive().setText(android.R.string.ok);
			   			customSimpleDiloag.getBtnNegative().setText(android.R.string.cancel);
			   			customSimpleDiloag.getBtnPositive().setOnClickListener(new OnClickListener() {
			   				
			   				@Override
			   				public void onClick(View v) {
                                 // Redraws the visible rows before the restart is requested and
                                 // the dialog is dismissed.
                                 DownloadListView.this.invalidateViews();
								 DownloadManager.getInstance().reStartDownload(info);
			   			         customSimpleDiloag.getCustomDialog().dismiss();
			   				}
			   			});
			   			customSimpleDiloag.getBtnNegative().setOnClickListener(new OnClickListener() {
			   				
			   				@Override
			   				public void onClick(View v) {
                                 customSimpleDiloag.getCustomDialog().dismiss();
			   			      }
			   			});
						ret = false;
					}
				} else {
					customSimpleDiloag.initCustomDialog(getContext());
		   			customSimpleDiloag.getTvTitle().setText(R.string.hint);
		   			customSimpleDiloag.getTvMessage().setText(R.string.sdcard_inavailable_hint_message);
		   			customSimpleDiloag.getBtnPositive().setText(android.R.string.ok);
		   			// Hides the negative button, so this prompt has one button, and that button
		   			// only dismisses it.
		   			customSimpleDiloag.getBtnNegative().setVisibility(View.GONE);
		   			customSimpleDiloag.getBtnPositive().setOnClickListener(new OnClickListener() {
		   				
		   				@Override
		   				public void onClick(View v) {
		   				customSimpleDiloag.getCustomDialog().dismiss();
		   				}
		   			});
					ret = false;
				}
			}
			break;
		default:
		}
		return ret;
	}
}
