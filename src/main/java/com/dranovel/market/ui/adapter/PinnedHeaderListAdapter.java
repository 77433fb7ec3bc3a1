/*
 * Binds a list of apps into rows grouped under section headers, with a pinned header at the top of
 * the list and a download button on each row. The section titles and the ascending list of each
 * section's first row work as a pair: getSectionForPosition searches the start positions and
 * getPositionForSection reads them. Both the headers inside the rows and the pinned header come
 * from that mapping. Each row's ItemHolder shows an app and, when a download exists for its URL,
 * that download's progress; getView hooks a HolderCallBack into the download so its events reach
 * the holder. Clicking the download icon starts, pauses, resumes, installs or opens the app,
 * depending on the icon state shown.
 */
package com.dranovel.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.FileUtils;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.ui.AppDetailActivity;
import com.dranovel.market.view.PinnedHeaderListView;
import com.dranovel.market.view.RoundProgressBar;
import com.dranovel.market.view.onDownloadClickListener;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class PinnedHeaderListAdapter extends DownloadAdapter implements SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter,AbsListView.OnScrollListener{
	
	/**
	 * Starts at -1. getPinnedHeaderState hides the header when asked about this exact position,
	 * and resets the field to -1 on every other call.
	 */
	private int mLocationPosition;
	private Context mContext;
	private LayoutInflater mInflater;
	private List<AppInfo> mDataSource;
	/**
	 * Section titles; entry i is the header text for the section starting at entry i of
	 * mSectionPos.
	 */
	private List<String> mSections;
	/**
	 * First row position of each section, parallel to mSections; it must be ascending for the
	 * binary search in getSectionForPosition.
	 */
	private List<Integer> mSectionPos;
	private AsyncImageCache mAsyncImageCache;
	
	
	public PinnedHeaderListAdapter(Context context,
			List<AppInfo> dataSource,List<String> sections,List<Integer> sectionPositions,AsyncImageCache asyncImageCache){
		mLocationPosition= -1;
		mContext=context;
		mInflater=LayoutInflater.from(context);
		
		mDataSource=dataSource;
		mSections=sections;
		mSectionPos=sectionPositions;
		
		mAsyncImageCache=asyncImageCache;
	}

	@Override
	public int getCount() {
		return mDataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AppInfo info=(AppInfo)getItem(position);
		int section=getSectionForPosition(position);
		ItemHolder holder;
		// Returns a null view when the entry is null or its position falls in no section, such as
		// a row before the first section start.
		if(info!=null&&section>=0){
			// A new row gets a holder that is bound once by refresh. A recycled row reuses its
			// holder, and update clears the old download info before showing the new app.
			if(convertView==null){
				holder = new ItemHolder(info,info.getName());
				convertView = mInflater.inflate(R.layout.pinned_header_listview_item, null);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				holder.refresh();
			}else{
				holder=(ItemHolder) convertView.getTag();
				holder.update(info);
			}
			
			DownloadInfo d_info=DownloadManager.getInstance().queryDownloadInfo(info.getDownUrl());
			if (d_info != null) {
				DownloadHandler handler = d_info.getHandler();
				if (handler != null) {
					DownloadCallBack callBack = handler.getCallBack();
					if (callBack instanceof DownloadManager.ManagerCallBack) {
						DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
						if (managerCallBack.getBaseCallBack() == null) {
							// Only the first bind installs a HolderCallBack; later binds reuse it
							// and only retarget its tag below.
							managerCallBack.setBaseCallBack(new HolderCallBack());
						}
					}
					// The holder is held through a weak reference, so the download keeps no row
					// alive. If the row is later recycled to another app, updateDownloadInfo drops
					// events whose file name no longer matches.
					callBack.setTag(new WeakReference<Object>(holder));
				}
				holder.updateDownloadInfo(d_info);
			}
			
			LinearLayout headerParent = (LinearLayout) convertView.findViewById(R.id.list_item_header_container);
			TextView headerText = (TextView) convertView.findViewById(R.id.list_item_header_content);
			
			// The row's own header shows only on the first row of a section; with starts [0,5,9],
			// rows 0, 5 and 9 show it.
			if(getPositionForSection(section)==position){
				headerParent.setVisibility(View.VISIBLE);
				headerText.setText(mSections.get(section));
			}else{
				headerParent.setVisibility(View.GONE);
			}
			
			// A new listener is set on each bind so it captures this row's current AppInfo for the
			// detail screen.
			convertView.findViewById(R.id.list_item_body_content).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, AppDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("AppInfo", info);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			});
		}else{
			convertView=null;
		}
		return convertView;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Lets the list move its pinned header whenever the first visible row changes.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	/**
	 * Picks the pinned header state for the first visible row from the section starts. The row
	 * just before the next section's start reports 2, so the header can be pushed up.
	 */
	@Override
	public int getPinnedHeaderState(int position) {
		// 0: header hidden, 1: header visible, 2: header pushed up by the next section
		if (position < 0||(mLocationPosition!= -1&&mLocationPosition == position)) {
			return 0;
		}
		// Clearing here means a recorded location hides the header only until a different position
		// is asked about.
		mLocationPosition= -1;
		int section =getSectionForPosition(position);
		int nextSectionPosition =getPositionForSection(section + 1);
		// With starts [0,5,9], position 4 is in section 0 and the next section starts at 5, so 4
		// gives 2 while 3 gives 1. In the last section getPositionForSection(section + 1) is -1,
		// so every row gives 1.
		if (nextSectionPosition!= -1&&position == nextSectionPosition - 1) {
			return 2;
		}
		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) { 
		int section=getSectionForPosition(position);
        String title=(String) getSections()[section];
        
		((TextView)header.findViewById(R.id.list_header_view_content)).setText(title);
	}

	@Override
	public Object[] getSections() {
		// Copies the titles into a new array on each call.
		return mSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections give -1, which getPinnedHeaderState reads as no next section.
		if(section<0||section>=mSections.size()){
			return -1;
		}

		return mSectionPos.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Positions outside the data give -1, which getView treats as no row.
		if(position<0||position>=getCount()){
			return -1;
		}
		// With starts [0,5,9], position 5 is found at index 1 and gives section 1. Position 7 is
		// absent, so binarySearch returns -(2)-1 = -3, and -(-3)-2 = 1, the section whose start
		// comes before it.
		int index= Arrays.binarySearch(mSectionPos.toArray(), position);
		return index>=0?index:-index-2;
	}
	/**
	 * Caches one row's views. appName is matched against download file names.
	 */
	private class ItemHolder {
		
		/**
		 * Filled by ViewUtils.inject from the row layout in getView; refresh reads these views, so
		 * injection must come first.
		 */
		@ViewInject(R.id.dwn_icon)
		private RoundProgressBar pb;
		@ViewInject(R.id.icon)
		ImageView icon;
		@ViewInject(R.id.name)
		TextView name;
		@ViewInject(R.id.label)
		TextView label;
		@ViewInject(R.id.times)
		TextView times;
		@ViewInject(R.id.size)
		TextView size;
		@ViewInject(R.id.desc)
		TextView brief;

		private AppInfo info;
		/**
		 * Download shown by this row; null until updateDownloadInfo accepts one, and cleared by
		 * update when the row is recycled.
		 */
		private DownloadInfo d_info;
		/**
		 * Compared with DownloadInfo file names; set from the app name on construction and on
		 * every update.
		 */
		private String appName;

		public ItemHolder(AppInfo info,String name) {
			super();
			this.info = info;
			appName=name;
		}
		
		public void updateDownloadInfo(DownloadInfo info) {
			// Events for another app are ignored, for example from a download bound to this holder
			// before its row was recycled.
			if(appName.equals(info.getFileName())){
				d_info = info;
				refresh();
			}
		}
		
		/**
		 * Acts on the state currently drawn by the progress icon, not on the download's own state.
		 */
		@OnClick(R.id.dwn_parent)
		void click(View v) {
			int id=v.getId();
			if(id==R.id.dwn_parent){
				RoundProgressBar.IconState state = pb.getState();
				switch (state) {
				case DOWNLOADING:
				case WAITING:
					DownloadManager.getInstance().pauseDownload(d_info);
					break;
				case NONE:
				case UPDATE:
					// A null listener allows the download; otherwise it must approve
					// CHECK_DOWNLOAD_CONDITION. A fresh DownloadInfo is built from the app, and
					// the data refresh makes getView find it and attach the callback.
					if (mDownloadClickListener == null
							|| mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null)) {
						DownloadInfo info = new DownloadInfo(this.info);
						DownloadManager.getInstance().startDownload(info);
						PinnedHeaderListAdapter.this.notifyDataSetChanged();
					}
					break;
				case STOP:
				case FAILURE:
					if (mDownloadClickListener == null
							|| mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null)) {
						PinnedHeaderListAdapter.this.notifyDataSetChanged();
						// 如果下载目录不合法则变更为本软件默认路径
						if (TextUtils.equals(d_info.getFilePath(), null)) {
							String sdPath = FileUtils.getSDPath();
							if (!TextUtils.equals(sdPath, null)) {
								d_info.setFilePath(FileUtils.getSDPath()
										+ AppConfig.DOWNLOAD_PATH);
							}
						}
						DownloadManager.getInstance().resumeDownload(d_info);
					}
					break;
				case SUCCESS:
					// Unlike starting, installing needs a listener that approves
					// CHECK_APP_INSTALLATION; with no listener nothing happens.
					if (mDownloadClickListener != null
							&& mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_APP_INSTALLATION, d_info)) {
						Tools.installApp(d_info);
					}
					break;
				case INSTALL:
					// Opens the installed app by its package name.
					if (info != null)
						v.getContext().startActivity(
								Tools.getLanucherIntent(v.getContext(),
										info.getpName(), true));
					break;
				case CANCELLED:
				case STOPPING:
				default:
					// Cancelled, stopping and unknown states ignore the click.
					return;
				}
			}
		}

		/**
		 * Rebinds a recycled holder to another app. d_info is cleared so the previous app's
		 * progress is not shown, and getView then looks up this app's download.
		 */
		public void update(AppInfo info) {
			this.info = info;
			d_info = null;
			appName=info.getName();
			refresh();
		}

		/**
		 * Takes the icon state and percent from the download if there is one, otherwise from the
		 * installed package, then fills all the text and the icon.
		 */
		public void refresh() {
			RoundProgressBar.IconState state = RoundProgressBar.IconState.NONE;
			int precent = 0;

			if (d_info != null) {
				switch (d_info.getState()) {
				case DOWNLOADING:
					state = RoundProgressBar.IconState.DOWNLOADING;
					break;
				case SUCCESS:
					// A finished download becomes INSTALL when the device already has a version
					// code at least equal to the listed one: listed 12 with installed 12 gives
					// INSTALL, and installed 11 gives SUCCESS.
					PackageInfo pi = Tools.getPackageInfo(d_info
							.getPackageName());
					if (pi != null) {
						if (info.getVerCode() > pi.versionCode) {
							state = RoundProgressBar.IconState.SUCCESS;
						} else {
							state = RoundProgressBar.IconState.INSTALL;
						}
					} else {
						state = RoundProgressBar.IconState.SUCCESS;
					}
					break;
				case WAITING:
					state = RoundProgressBar.IconState.WAITING;
					break;
				case CANCELLED:
					state = RoundProgressBar.IconState.CANCELLED;
					break;
				case FAILURE:
					state = RoundProgressBar.IconState.FAILURE;
					break;
				case STOP:
					state = RoundProgressBar.IconState.STOP;
					break;
				case STOPPING:
					state = RoundProgressBar.IconState.STOPPING;
					break;
				default:
					break;
				}

				// Percent is finished * 100 / size in integer division, so 250 of 1000 bytes gives
				// 25; zero or negative sizes give 0.
				if (d_info.getFileSize() == 0) {
					precent = 0;
				} else {
					if (d_info.getFileSize() > 0) {
						precent = (int) (d_info.getFinishedSize() * 100 / d_info
								.getFileSize());
					} else {
						precent = 0;
					}
				}
			} else {
				// Without a download, an older installed version gives UPDATE, an equal or newer
				// one gives INSTALL, and no installed package gives NONE.
				if (info != null) {
					PackageInfo pInfo = Tools.getPackageInfo(info.getpName());
					if (pInfo != null) {
						if (info.getVerCode() > pInfo.versionCode) {
							state = RoundProgressBar.IconState.UPDATE;
						} else {
							state = RoundProgressBar.IconState.INSTALL;
						}
					} else {
						state = RoundProgressBar.IconState.NONE;
					}
				}
			}

			Log.e("gchk", "state = " + state);
			pb.setArgs(state, precent);
			name.setText(info.getName());
			label.setText(info.getLabel());
			times.setText(Tools.calcDownloadTimes(mContext,
					info.getDownTm()));
			size.setText(Tools.convertBToBig(info.getFileSize()));
			if (TextUtils.isEmpty(info.getBrief()))
				brief.setText("");
			else
				brief.setText(info.getBrief());
			// Loads the app icon through the shared cache and shows item_default_logo until it
			// arrives; the image URL is passed as both arguments of the generator.
			mAsyncImageCache.displayImage(true, this.icon, R.drawable.item_default_logo,
					new AsyncImageCache.NetworkImageGenerator(info.getImgUrl(), info.getImgUrl()),true);
		}
	}
	
	/**
	 * Set as the base of a download's manager callback. Each event passes the DownloadInfo to
	 * whichever ItemHolder the tag's weak reference currently holds.
	 */
	private class HolderCallBack extends DownloadCallBack {

		private void updateItem(DownloadInfo info) {
			// Nothing happens when no tag was set, when the holder has been garbage-collected, or
			// when the tag holds another type.
			if (getTag() != null) {
				WeakReference<Object> tag = (WeakReference<Object>) getTag();
				if (tag != null) {
					Object obj = tag.get();
					if (obj != null && obj instanceof ItemHolder) {
						((ItemHolder) obj).updateDownloadInfo(info);
					}
				}
			}
		}

		@Override
		public void onCreate(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk", "onCreate");
		}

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

}
