/*
 * Shows a list of AppInfo entries as rows with name, label, size, download count, brief, icon and
 * a round progress button that reflects each app's download or install state. getView reuses row
 * views through an ItemHolder stored as the view tag, then looks up any DownloadInfo for the app's
 * download URL. It points that download's callback at the holder through a WeakReference, so later
 * status changes redraw the visible row. HolderCallBack forwards each download event to the
 * holder, which accepts it only when the file name matches its app name. Clicking the button
 * starts, pauses, resumes, installs or opens the app, depending on the state the button currently
 * shows.
 */
package com.dranovel.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.AsyncImageCache.NetworkImageGenerator;
import com.dranovel.market.tools.FileUtils;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.view.RoundProgressBar;
import com.dranovel.market.view.RoundProgressBar.IconState;
import com.dranovel.market.view.onDownloadClickListener;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 基本应用列表的adapter
 */
public class SingleLineAdapter extends DownloadAdapter {

	/**
	 * Reads the AppInfo from the clicked view's tag and starts the app's launcher intent by
	 * package name, so the view's tag must be an AppInfo.
	 */
	private View.OnClickListener onOpen = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AppInfo info = (AppInfo) v.getTag();
			Intent it = Tools.getLanucherIntent(context, info.getpName(), false);
			context.startActivity(it);
		}
	};
	private Context context;
	private List<AppInfo> listData;
	private AsyncImageCache asyncImageCache;

	public SingleLineAdapter(Context context, List<AppInfo> list, AsyncImageCache asyncImageCache) {
		this.context = context;
		this.listData = list;
		this.asyncImageCache = asyncImageCache;
	}
	
	@Override
	public int getCount() {
		// Assumes listData is non-null; only getItem guards against a null list.
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing when the list is null or the position is out of range.
		AppInfo info = null;
		try {
			info = listData == null ? null : listData.get(position);
		} catch (IndexOutOfBoundsException e) {
		}
		return info;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AppInfo info = listData.get(position);
		final ItemHolder holder;
		// A new row builds its holder, injects its views and draws without download info. A
		// recycled row calls update, which clears the previous row's download info first.
		if (convertView == null) 
		{
			holder = new ItemHolder(info,info.getName());
			convertView = View.inflate(context, R.layout.single_line_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
			holder.refresh();
		} 
		else 
		{
			holder = (ItemHolder) convertView.getTag();
			holder.update(info);
		}
		
		// The lookup is keyed by download URL; null leaves the row showing only installed-package
		// state.
		DownloadInfo d_info = DownloadManager.getInstance().queryDownloadInfo(info.getDownUrl());
		if (d_info != null)
		{
			DownloadHandler handler = d_info.getHandler();
			if (handler != null)
			{
				//update item ui when status change
				DownloadCallBack callBack = handler.getCallBack();
				// Only a ManagerCallBack gets HolderCallBack as its base callback. An existing
				// HolderCallBack is kept, so repeated binds do not stack new ones.
				if (callBack instanceof DownloadManager.ManagerCallBack) 
				{
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					DownloadCallBack cb = managerCallBack.getBaseCallBack();
					if (cb == null || cb instanceof HolderCallBack == false)
					{
						managerCallBack.setBaseCallBack(new HolderCallBack());
					}
				}
				// The tag is replaced on every bind, so events reach the holder now showing this
				// download; the weak reference does not keep a recycled holder alive.
				callBack.setTag(new WeakReference<Object>(holder));
			}
			
			// Applies the current download state at once instead of waiting for the next event.
			holder.updateDownloadInfo(d_info);
		}
		
		return convertView;
	}
	
	/**
	 * Replaces the backing list before redrawing, so getCount and getView read the new data.
	 */
	public void notifyDataSetChanged(List<AppInfo> list) {
		this.listData = list;
		super.notifyDataSetChanged();
	}

	//callback that updates the bound item when the download status changes
	private class HolderCallBack extends DownloadCallBack{
		
		/**
		 * Does nothing if getView never set a tag or the holder was collected. The holder itself
		 * drops events whose file name differs from its app.
		 */
		private void updateItem(DownloadInfo info){
			if(getTag() == null) return;
			@SuppressWarnings("unchecked")
			WeakReference<Object> holderRef = (WeakReference<Object>) getTag();
			if(holderRef == null) return;
			Object tempHolder = holderRef.get();
			if(tempHolder != null && tempHolder instanceof ItemHolder){
				ItemHolder tarHolder = (ItemHolder) tempHolder;
				tarHolder.updateDownloadInfo(info);
			}
		}

		@Override
		public void onCreate(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk", "onCreate");
		}

		/**
		 * Progress events update the row without logging, since they arrive repeatedly while
		 * downloading.
		 */
		@Override
		public void onDownloading(DownloadInfo info, long speed) {
			updateItem(info);
		}

		@Override
		public void onStop(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk", "onStop");
		}

		@Override
		public void onFailed(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk", "onFailed");
		}

		@Override
		public void onSuccess(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk", "onSuccess");
		}

		@Override
		public void onCancel(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk", "onCancel");
		}

		@Override
		public void onStart(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk", "onStart");
		}

		@Override
		public void onStopping(DownloadInfo info) {
			updateItem(info);
		}
		
	}

	/**
	 * View fields are filled from single_line_item by ViewUtils.inject. info and d_info are the
	 * state that refresh draws, and appName filters incoming download events.
	 */
	private class ItemHolder{

		@ViewInject(R.id.icon)
		ImageView icon;
		@ViewInject(R.id.name)
		TextView name;
		@ViewInject(R.id.label)
		TextView label;
		@ViewInject(R.id.size)
		TextView size;
		@ViewInject(R.id.times)
		TextView times;
		@ViewInject(R.id.dwn_icon)
		RoundProgressBar pb;
		@ViewInject(R.id.desc)
		TextView brief;
		
		private AppInfo info;
		private DownloadInfo d_info;
		private String appName;

		/**
		 * The action depends on the button's displayed state, so it follows whatever refresh last
		 * drew.
		 */
		@OnClick(R.id.dwn_parent)
		void click(View view)
		{
			if (view.getId() == R.id.dwn_parent)
			{
				IconState state = pb.getState();
				switch (state) //judge download status to control ui
				{
				case NONE:
				case UPDATE:
					//detect whether there is the environment for download
				if (mDownloadClickListener != null)
					{
						if (mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null) == false){
							break;
						}
					}
					
					// The new download is built from this row's AppInfo. Notifying the adapter
					// rebinds rows, so getView can attach the callback to it.
					DownloadInfo info = new DownloadInfo(this.info);
					DownloadManager.getInstance().startDownload(info);
					notifyDataSetChanged();
					break;
				case WAITING:
				case DOWNLOADING:
					DownloadManager.getInstance().pauseDownload(d_info);
					notifyDataSetChanged();
					break;
				case STOP:
				case FAILURE:
					if (mDownloadClickListener != null)
					{
						if (mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null) == false){
							break;
						}
					}
					// With no file path recorded, the SD card path plus DOWNLOAD_PATH is filled in
					// when an SD path exists. Otherwise the download resumes with its path still
					// null.
					if (TextUtils.equals(d_info.getFilePath(), null))
					{
						String sdPath = FileUtils.getSDPath();
						if (!TextUtils.equals(sdPath, null))
						{
							d_info.setFilePath(FileUtils.getSDPath() + AppConfig.DOWNLOAD_PATH);
						}
					}
					DownloadManager.getInstance().resumeDownload(d_info);
					notifyDataSetChanged();
					break;
				case SUCCESS:
					if (mDownloadClickListener != null)
					{
						// Installation runs only when a listener exists and returns true for
						// CHECK_APP_INSTALLATION; with no listener the click has no effect.
						if (mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_APP_INSTALLATION, d_info)){
							//invoke system installer to install apk.if return true,or has been processed by external program
							Tools.installApp(d_info);
						}
					}
					break;
				case INSTALL:
					//open installed application
					if (this.info != null)
					{
						Intent intent = Tools.getLanucherIntent(view.getContext(), this.info.getpName(), true);
						view.getContext().startActivity(intent);
					}
					break;
				default:
					break;
				}
			}
		}
		
		public ItemHolder(AppInfo info,String name) {
			this.info = info;
			appName = name;
		}
		
		/**
		 * Events can arrive after the holder was rebound to another app, so a mismatched file name
		 * is ignored and the row keeps its own state.
		 */
		public void updateDownloadInfo(DownloadInfo info) {
			if (appName.equals(info.getFileName()))
			{
				d_info = info;
				refresh();
			}
		}

		/**
		 * Clears d_info so the row first shows installed or none state; getView then supplies
		 * matching download info if there is any.
		 */
		public void update(AppInfo info) {
			this.info = info;
			d_info = null;
			appName = info.getName();
			refresh();
		}

		/**
		 * Download state takes precedence. Without it, the state comes from comparing the
		 * installed package's version.
		 */
		public void refresh() {
			//according to status of download to show ui
			IconState state = IconState.NONE;
			int percent = 0;
			if (d_info != null)
			{
				switch (d_info.getState()) {
				// A finished download shows SUCCESS (install) when the app is missing or older,
				// and INSTALL (open) otherwise. Example: verCode 12 against installed 10 gives
				// SUCCESS.
				case SUCCESS: //according to version to distinguish update from install 
					PackageInfo pi = Tools.getPackageInfo(d_info.getPackageName());
					if (pi != null)
					{
						if (info.getVerCode() > pi.versionCode)
						{
							state = IconState.SUCCESS;  
						}
						else
						{
							state = IconState.INSTALL;
						}
					}
					else
					{
						state = IconState.SUCCESS;
					}
					
					break;
				case DOWNLOADING:
					state = IconState.DOWNLOADING;
					break;
				case STOPPING:
					state = IconState.STOPPING;
					break;
				case STOP:
					state = IconState.STOP;
					break;
				case FAILURE:
					state = IconState.FAILURE;
					break;
				case WAITING:
					state = IconState.WAITING;
					break;
				case CANCELLED:
					state = IconState.CANCELLED;
					break;
				default:
					break;
				}
				
				// Multiplying before dividing keeps precision: 3,000,000 of 12,000,000 gives
				// 300,000,000 / 12,000,000 = 25. A negative size leaves percent at 0.
				if (d_info.getFileSize() == 0) //unknown size shows no percentage
				{
					percent = 0;
				}
				else if (d_info.getFileSize() > 0)
				{
					percent = (int)(d_info.getFinishedSize() * 100 / d_info.getFileSize());
				}
			}
			else if (info != null) //not exist downloadinfo,must havn't been downloaded or deleted
			{
				PackageInfo pInfo = Tools.getPackageInfo(info.getpName());
				if (pInfo != null)
				{
					if (info.getVerCode() > pInfo.versionCode)
					{
						state = IconState.UPDATE;
					}
					else
					{
						state = IconState.INSTALL;
					}
				}
				else
				{
					state = IconState.NONE;					
				}
			}
			
			pb.setArgs(state,percent);
			
			if (info != null)
			{
				//change text of UI
				name.setText(info.getName()); //name of resource
				label.setText(info.getLabel());
				times.setText(Tools.calcDownloadTimes(context, info.getDownTm()));
				size.setText(Tools.convertBToBig(info.getFileSize()));
				// Clears the text for a null or empty brief, so a recycled row does not keep the
				// previous app's brief.
				if(TextUtils.isEmpty(info.getBrief())){
					brief.setText("");
				}else{
					brief.setText(info.getBrief());
				}
				//image of resource
				asyncImageCache.displayImage(true, icon, R.drawable.item_default_logo, 
						new NetworkImageGenerator(info.getImgUrl(), info.getImgUrl()), true);
			}
		}
	}
}
