/*
 * Expandable list that checks download and install actions reported by its
 * DownloadExpandableListAdapter. setAdapter registers this view as the adapter's
 * onDownloadClickListener, and the adapter then calls onDownloadClick with an order code and an
 * optional DownloadInfo. onDownloadClick returns false after showing a prompt through the shared
 * CustomSimpleDiloag, and true otherwise. Downloads are held back on mobile data when the
 * wifi-only setting is on, with an offer to open settings. Installs are held back when the SD card
 * is unavailable or the downloaded file is missing, with an offer to restart the download.
 */
package com.dranovel.market.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.dranovel.market.R;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.settings.MarketSettingInfo;
import com.dranovel.market.tools.CustomSimpleDiloag;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.ui.SettingsActivity;
import com.dranovel.market.ui.adapter.DownloadExpandableListAdapter;

import java.io.File;

/**
 * ExpandableList of downloading or download done.
 * */
public class DownloadExpandableListView extends ExpandableListView implements onDownloadClickListener {
	
	private DownloadExpandableListAdapter mAdapter;
	protected Context mContext;
	protected AlertDialog.Builder mBuilder;
	/**
	 * Shared singleton; each prompt calls initCustomDialog first and then sets its own texts and
	 * button listeners.
	 */
	private CustomSimpleDiloag customSimpleDiloag = CustomSimpleDiloag.getInstance();

	public DownloadExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Kept for starting SettingsActivity from the wifi prompt.
		mContext = context;
	}

	public DownloadExpandableListView(Context context) {
		this(context, null);
	}

	public DownloadExpandableListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public boolean onDownloadClick(int order, Object param) {
		switch (order) {
		case CHECK_DOWNLOAD_CONDITION:
			// only download by wifi, show prompt dialog to go to settings.
			if (HttpMgr.isCurrentNetWorkMobileData(getContext())) {
				boolean isDownloadInWifiOnly = MarketSettingInfo.getInstance()
						.isDownloadInWifiOnly();
				if (isDownloadInWifiOnly) {
					customSimpleDiloag.initCustomDialog(getContext());
					customSimpleDiloag.getTvTitle().setText(R.string.hint);
					customSimpleDiloag.getTvMessage().setText(R.string.resetting_download_in_wifi_only);
					customSimpleDiloag.getBtnPositive().setText(R.string.ok);
					customSimpleDiloag.getBtnNegative().setText(R.string.cancel);
					customSimpleDiloag.getBtnPositive().setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The intent is built with the application context but started from
							// this view's context.
							Intent it = new Intent(mContext.getApplicationContext(), SettingsActivity.class);
							mContext.startActivity(it);
							customSimpleDiloag.getCustomDialog().dismiss();
						}
					});
					customSimpleDiloag.getBtnNegative().setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							customSimpleDiloag.getCustomDialog().dismiss();
						}
					});
					// false tells the adapter the download must not start yet.
					return false;
				}
			}
			break;
		case CHECK_APP_INSTALLATION:
			// A null param skips the install checks, and the method returns true.
			if(param != null) {
				// The param is assumed to be the DownloadInfo of the row being installed.
				final DownloadInfo info = (DownloadInfo) param;
				
				// The SD card is checked before the file, so a missing card is reported ahead of a
				// missing file.
				if(!Tools.isSDCardAvailable()) {
					customSimpleDiloag.initCustomDialog(getContext());
					customSimpleDiloag.getTvTitle().setText(R.string.hint);
					customSimpleDiloag.getTvMessage().setText(R.string.sdcard_inavailable_hint_message);
					customSimpleDiloag.getBtnPositive().setText(android.R.string.ok);
					// This prompt only acknowledges, so the cancel button is hidden.
					customSimpleDiloag.getBtnNegative().setVisibility(View.GONE);
					
					customSimpleDiloag.getBtnPositive().setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							customSimpleDiloag.getCustomDialog().dismiss();
						}
					});
					return false;
				}
				
				final String filePath = info.getDownloadFilePath();
				//要安装的文件不存在，这里要重新下载
				File file = new File(filePath);
				if(!file.exists()) {
					customSimpleDiloag.initCustomDialog(getContext());
					customSimpleDiloag.getTvTitle().setText(R.string.hint);
					customSimpleDiloag.getTvMessage().setText(R.string.install_file_not_exist);
					customSimpleDiloag.getBtnPositive().setText(android.R.string.ok);
					customSimpleDiloag.getBtnNegative().setText(android.R.string.cancel);
					
					customSimpleDiloag.getBtnPositive().setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Redraws the rows, restarts the download, closes the prompt, then
							// refreshes the adapter so the row shows its new state.
							invalidateViews();
							DownloadManager.getInstance().reStartDownload(info);
							customSimpleDiloag.getCustomDialog().dismiss();
							if(mAdapter != null) {
								mAdapter.updateAdapter();
							}
						}
					});
					customSimpleDiloag.getBtnNegative().setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							customSimpleDiloag.getCustomDialog().dismiss();
						}
					});
					return false;
				}
			}
			break;
		default:
			break;
		}
		// Reached for unknown orders and for every check that passed.
		return true;
	}

	/**
	 * Takes the concrete adapter type so that it can register itself; a null adapter is passed to
	 * super but leaves the previous mAdapter in place.
	 */
	public void setAdapter(DownloadExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		if(adapter != null) {
			mAdapter = adapter;
			adapter.setOnDownloadClickListener(this);
		}
	}
}
