/*
 * Shows a list of favorite apps, with each row giving the app's name, download count, size,
 * description, icon and a round progress button that reflects its download state. getView builds a
 * new ItemHolder or reuses one, then looks up any download for the row's URL in DownloadManager.
 * It hooks a HolderCallBack into that download's callback and tags the callback with a weak
 * reference to the holder, so later download events repaint that row. The holder's click handlers
 * start, pause, resume, install or open the app depending on the button state. The cancel button
 * removes the favorite and tells the empty listener whether the list is now empty.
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
import com.dranovel.market.databases.Utils;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.FileUtils;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.ui.FavoriteAppActivity;
import com.dranovel.market.view.RoundProgressBar;
import com.dranovel.market.view.onDownloadClickListener;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.lang.ref.WeakReference;
import java.util.List;

public class FavoriteAppAdapter extends DownloadAdapter {

	/**
	 * Expects the clicked view's tag to hold an AppInfo and starts the launcher intent for its
	 * package name.
	 */
	private View.OnClickListener onOpen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AppInfo info = (AppInfo) v.getTag();
			Intent i = Tools.getLanucherIntent(context, info.getpName(),
					false);
			context.startActivity(i);
		}
	};
	private List<AppInfo> listData;
	private AsyncImageCache asyncImageCache;
	/**
	 * Used for inflating rows, launching apps, formatting download counts and deleting favorites
	 * from the database.
	 */
	private Context context;

	/**
	 * May be null, in which case emptiness is never reported.
	 */
	private FavoriteAppActivity.ListEmptyListener mEmptyListener;

	public FavoriteAppAdapter(Context context, List<AppInfo> lst,
			AsyncImageCache imageCache,
			FavoriteAppActivity.ListEmptyListener mEmptyListener) {
		this.context = context;
		this.listData = lst;
		this.asyncImageCache = imageCache;

		this.mEmptyListener = mEmptyListener;

	}

	@Override
	public int getCount() {

		// A null list counts as empty, so no rows are drawn.
		return (listData == null) ? 0 : listData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing for a null list or an out-of-range position.
		try {
			return (listData == null) ? null : listData.get(position);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder itemHolder = null;
		AppInfo appInfo = listData.get(position);
		// A new row gets its holder, views injected from the layout and the holder stored as the
		// view's tag. refresh runs only after injection because it writes to the injected views.
		if (convertView == null) {
			itemHolder = new ItemHolder(appInfo, appInfo.getName());
			convertView = View.inflate(context, R.layout.favorite_app_item,
					null);

			ViewUtils.inject(itemHolder, convertView);

			convertView.setTag(itemHolder);

			itemHolder.refresh();
		} else {
			// A recycled row's holder is rebound to this position's app. update clears d_info so
			// the previous app's download state does not carry over.
			itemHolder = (ItemHolder) convertView.getTag();

			itemHolder.update(appInfo);
		}

		DownloadInfo d_info = DownloadManager.getInstance().queryDownloadInfo(
				appInfo.getDownUrl());
		if (d_info != null) {
			DownloadHandler handler = d_info.getHandler();
			if (handler != null) {
				DownloadCallBack callBack = handler.getCallBack();
				// A HolderCallBack is installed as the base callback only once per
				// ManagerCallBack. The tag, however, is replaced on every bind, so events go to
				// the holder most recently bound to this download, and the weak reference does not
				// keep a scrolled-away row alive.
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack mcb = (DownloadManager.ManagerCallBack) callBack;
					if (mcb.getBaseCallBack() == null) {
						mcb.setBaseCallBack(new HolderCallBack());
					}
				}
				callBack.setTag(new WeakReference<ItemHolder>(itemHolder));
			}

			// Applied only if the holder's app name matches the download's file name.
			itemHolder.updateDownloadInfo(d_info);
		}

		return convertView;
	}

	/**
	 * Replaces the backing list, redraws and then reports whether the new list is null or empty.
	 */
	public void notifyDataSetChanged(List<AppInfo> lst) {
		this.listData = lst;
		super.notifyDataSetChanged();

		this.checkListEmpty();
	}

	private void checkListEmpty() {
		if (this.mEmptyListener != null) {
			this.mEmptyListener
					.onListEmpty(listData == null || listData.isEmpty());
		}
	}

	/**
	 * Forwards every download event to the holder held in its weak-reference tag. The event is
	 * dropped if the tag is missing or the holder has been collected.
	 */
	private class HolderCallBack extends DownloadCallBack {

		private void updateItem(DownloadInfo info) {
			if (this.getTag() != null) {
				@SuppressWarnings("unchecked")
				WeakReference<Object> wfTag = (WeakReference<Object>) this
						.getTag();
				if (wfTag != null) {
					Object tag = wfTag.get();
					if (tag != null && tag instanceof ItemHolder) {
						((ItemHolder) tag).updateDownloadInfo(info);
					}
				}
			}
		}

		@Override
		public void onCreate(DownloadInfo info) {
			this.updateItem(info);
			Log.i("gchk", "onCreate");
		}

		@Override
		public void onDownloading(DownloadInfo info, long speed) {
			this.updateItem(info);
		}

		@Override
		public void onStopping(DownloadInfo info) {
			this.updateItem(info);
		}

		@Override
		public void onStop(DownloadInfo info) {
			this.updateItem(info);
			Log.i("gchk", "onStop");
		}

		@Override
		public void onFailed(DownloadInfo info) {
			this.updateItem(info);
			Log.i("gchk", "onFailed");
		}

		@Override
		public void onSuccess(DownloadInfo info) {
			this.updateItem(info);
			Log.i("gchk", "onSuccess");
		}

		@Override
		public void onCancel(DownloadInfo info) {
			this.updateItem(info);
			Log.i("gchk", "onCancel");
		}

		@Override
		public void onStart(DownloadInfo info) {
			this.updateItem(info);
			Log.i("gchk", "onStart");
		}
	}

	private class ItemHolder {

		@ViewInject(R.id.favorite_app_icon)
		ImageView icon;
		@ViewInject(R.id.name)
		TextView name;
		@ViewInject(R.id.times)
		TextView times;
		@ViewInject(R.id.size)
		TextView size;
		@ViewInject(R.id.desc)
		TextView brief;
		@ViewInject(R.id.favorite_app_download_btn)
		RoundProgressBar pb;

		/**
		 * Compared with DownloadInfo.getFileName() to decide whether a download event belongs to
		 * this row.
		 */
		private String appName;
		private DownloadInfo d_info;
		private AppInfo info;

		@OnClick(R.id.favorite_app_cancel)
		void clickCancel(View v) {
			int id = v.getId();
			if ((id == R.id.favorite_app_cancel)
					&& (v.getId() == R.id.favorite_app_cancel)) {
				Utils.deleteFavoritesApps(context, info);
				listData.remove(info);
				FavoriteAppAdapter.this.notifyDataSetChanged();
				FavoriteAppAdapter.this.checkListEmpty();
			}
		}

		public ItemHolder(AppInfo info, String name) {
			this.info = info;
			appName = name;
		}

		@OnClick(R.id.favorite_app_download_btn)
		void click(View v) {
			int id = v.getId();
			if (id == R.id.favorite_app_download_btn) {
				RoundProgressBar.IconState state = pb.getState();
				switch (state) {
				case NONE:
				case UPDATE:

					// If a listener is set and it rejects CHECK_DOWNLOAD_CONDITION, the case
					// breaks without starting anything. With no listener, the download always
					// starts.
					if (mDownloadClickListener != null) {
						if (mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null)) {
							// 需要开启下载任务
						} else {
							// 不需要开启下载任务， 任务被挂起
							break;
						}
					}
					// A fresh download record is built from this row's AppInfo. The redraw lets
					// getView find the new record and attach the row callback.
					DownloadInfo info = new DownloadInfo(this.info);
					DownloadManager.getInstance().startDownload(info);

					FavoriteAppAdapter.this.notifyDataSetChanged();

					break;
				case DOWNLOADING:
				case WAITING:
					DownloadManager.getInstance().pauseDownload(d_info);
					break;
				case STOP:
				case FAILURE:

					if (mDownloadClickListener != null) {
						if (mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null)) {
							// 需要开启下载任务
						} else {
							// 不需要开启下载任务， 任务被挂起
							break;
						}
					}

					FavoriteAppAdapter.this.notifyDataSetChanged();
					// A paused download with no file path falls back to the SD path plus
					// AppConfig.DOWNLOAD_PATH. If no SD path is available, the path stays null.
					String path = d_info.getFilePath();
					if (TextUtils.equals(path, null)) {
						String sdPath = FileUtils.getSDPath();
						if (!TextUtils.equals(sdPath, null)) {
							path = FileUtils.getSDPath()
									+ AppConfig.DOWNLOAD_PATH;
							d_info.setFilePath(path);
						}
					}

					DownloadManager.getInstance().resumeDownload(d_info);
					break;
				case SUCCESS:

					if (mDownloadClickListener != null) {
						// Installation goes ahead only if the listener approves
						// CHECK_APP_INSTALLATION. With no listener, clicking in this state does
						// nothing.
						if (mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_APP_INSTALLATION, d_info)) {
							Tools.installApp(d_info);
						} else {
							break;
						}
					}

					break;
				case INSTALL:
					// INSTALL means an equal or newer version is already installed, so the click
					// opens the app instead.
					if (this.info != null) {
						Intent i = Tools.getLanucherIntent(v.getContext(),
								this.info.getpName(), true);
						v.getContext().startActivity(i);
					}
					break;
				case CANCELLED:

					break;
				}
			}
		}

		public void updateDownloadInfo(DownloadInfo info) {
			// Ignores events whose file name differs from this row's app name, for example when a
			// recycled holder still gets events for an earlier download.
			if (appName.equals(info.getFileName())) {
				this.d_info = info;
				refresh();
			}
		}

		public void update(AppInfo info) {
			this.info = info;
			this.d_info = null;
			this.appName = info.getName();

			refresh();
		}

		/**
		 * Maps the download state to an icon state and a percentage. For example, 2,500,000 of
		 * 10,000,000 bytes finished gives 25. A file size of zero or less leaves the percentage at
		 * 0.
		 */
		public void refresh() {
			int value = 0;
			RoundProgressBar.IconState state = RoundProgressBar.IconState.NONE;
			if (d_info != null) {
				switch (d_info.getState()) {
				case DOWNLOADING:
					state = RoundProgressBar.IconState.DOWNLOADING;
					break;
				case WAITING:
					state = RoundProgressBar.IconState.WAITING;
					break;
				case SUCCESS: {
					PackageInfo pInfo = Tools.getPackageInfo(d_info
							.getPackageName());
					if (pInfo != null) {
						// A finished download whose listed version is higher than the installed
						// one shows SUCCESS (ready to install). Otherwise it shows INSTALL
						// (already installed).
						if (info.getVerCode() > pInfo.versionCode) {
							state = RoundProgressBar.IconState.SUCCESS;
						} else {
							state = RoundProgressBar.IconState.INSTALL;
						}
					} else {
						state = RoundProgressBar.IconState.SUCCESS;
					}
				}
					break;
				case FAILURE:
					state = RoundProgressBar.IconState.FAILURE;
					break;
				case CANCELLED:
					state = RoundProgressBar.IconState.CANCELLED;
					break;
				case STOP:
					state = RoundProgressBar.IconState.STOP;
					break;
				case STOPPING:
					state = RoundProgressBar.IconState.STOPPING;
					break;
				}

				if (d_info.getFileSize() == 0) {
					value = 0;
				} else if (d_info.getFileSize() > 0) {
					value = (int) (d_info.getFinishedSize() * 100 / d_info
							.getFileSize());
				}
			} else {
				// With no download, an installed older version shows UPDATE and an equal or newer
				// one shows INSTALL. An app that is not installed, or a null info, shows NONE.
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
			pb.setArgs(state, value);

			if (info != null) {
				name.setText(info.getName());
				times.setText(Tools.calcDownloadTimes(context,
						info.getDownTm()));
				size.setText(Tools.convertBToBig(info.getFileSize()));

				// An empty description is cleared explicitly so a recycled row does not keep the
				// previous app's text.
				if (TextUtils.isEmpty(info.getBrief())) {
					brief.setText("");
				} else {
					brief.setText(info.getBrief());
				}
				// Loads the icon asynchronously from the app's image URL, showing the default logo
				// until it arrives.
				asyncImageCache.displayImage(true, icon,
						R.drawable.item_default_logo,
						new AsyncImageCache.NetworkImageGenerator(info
								.getImgUrl(), info.getImgUrl()), true);
			}
		}
	}
}
