/*
 * Drives a two-group expandable list of apps that have updates: group 0 holds apps that can be
 * updated, and group 1 holds apps the user has ignored. getGroupView and getChildView bind
 * reusable holders. Update-group rows are hooked to the shared DownloadManager so that download
 * callbacks redraw the matching row's progress button. Clicks on rows and group buttons move
 * AppInfo objects between the two inner lists of listGroups and report the move to UpdateAppsMgr,
 * then call updateAdapter and updateTitle to redraw. listGroups must hold both inner lists, at
 * indexes UPDATE and IGNORE, before any view is bound or clicked.
 */
package com.dranovel.market.updateapp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.AppSnap;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.CustomSimpleDiloag;
import com.dranovel.market.tools.FileUtils;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.ui.TitleSimpleView;
import com.dranovel.market.ui.adapter.DownloadExpandableListAdapter;
import com.dranovel.market.view.RoundProgressBar;
import com.dranovel.market.view.onDownloadClickListener;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.lang.ref.WeakReference;
import java.util.List;

/** 
 * 程序更新自定义适配器
 *
 */
public class UpdateAdapter extends DownloadExpandableListAdapter {
	
	/**
	 * Outer list indexed by UPDATE and IGNORE. The holders add and remove items in the inner lists
	 * in place, so whoever passed these lists in sees the same changes.
	 */
	private List<List<AppInfo>> listGroups;
	private AsyncImageCache mAsyncImageCache;
	private Context context;
	/**
	 * Only the four-argument constructor sets this; updateTitle does nothing while it is null.
	 */
	private TitleSimpleView titleSimpleView;
	public UpdateAdapter(List<List<AppInfo>> listGroups,AsyncImageCache pListImageCache,Context context)
	{
		super();
		this.listGroups = listGroups;
		this.mAsyncImageCache = pListImageCache;
		this.context = context;
	}
	
	public UpdateAdapter(List<List<AppInfo>> listGroups,AsyncImageCache pListImageCache,Context context,TitleSimpleView titleSimpleView)
	{
		super();
		this.listGroups = listGroups;
		this.mAsyncImageCache = pListImageCache;
		this.context = context;
		this.titleSimpleView = titleSimpleView;
	}
	/**
	 * 更新适配器的数据源
	 * @param listGroups
	 */
	public void updateAdapter(List<List<AppInfo>> listGroups){
		
		this.listGroups = listGroups;
		super.notifyDataSetChanged();
		
	}
	
	/**
	 * 更新标题
	 */
	public void updateTitle(){
		// The count is the size of the update group only; for example, 3 pending apps gives the
		// update_avaliable text followed by " ( 3 ) ".
		if (titleSimpleView!=null && listGroups!=null) {
			titleSimpleView.setTitle(context.getString(R.string.update_avaliable)+" ( "+listGroups.get(UPDATE).size()+" ) ");
		}
	}
	
	/**
	 * 更新适配器
	 */
	@Override
	public void updateAdapter() {
		// Reuses the list overload with the current data, so callers going through the base class
		// get a plain redraw.
		this.updateAdapter(listGroups);
	}
	
	/**
	 * UPDATE and IGNORE serve both as indexes into listGroups and as child view types.
	 * CHILD_TYPE_COUNT must equal the number of types.
	 */
	private static final int UPDATE = 0;
	private static final int IGNORE = 1;
	private static final int CHILD_TYPE_COUNT = 2;
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		
		// Any group other than 0 maps to IGNORE, so every non-update group shares the ignore-row
		// layout type.
		return groupPosition == UPDATE?UPDATE:IGNORE;
	}

	@Override
	public int getChildTypeCount() {
		//返回多变类型的总数
		return CHILD_TYPE_COUNT;
	}
	
	@Override
	public int getGroupCount() {
		//返回组数目
		return listGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		//返回当前组中子项的数目
		return listGroups.get(groupPosition).size();
		
	}

	@Override
	public Object getGroup(int groupPosition) {
		//返回分组信息
		return listGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		//返回组中子项相关信息
		return listGroups.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are plain positions within the list.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		//返回分组的id
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		//返回分组中子项在ID
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		//返回底层数据的变化(是否更改为其他id)
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		//返回分组显示的视图
		GroupHolder groupHolder = null;
		// Recycles convertView through the GroupHolder kept in its tag. refresh runs on every
		// call, so the totals and button listeners always follow the current data.
		View view = convertView;
		if(view == null){
			groupHolder = new GroupHolder();
			view = View.inflate(parent.getContext(), R.layout.update_app_group_item, null);
			ViewUtils.inject(groupHolder, view);
			view.setTag(groupHolder);
		}else{
			groupHolder = (GroupHolder) view.getTag();
		}
		groupHolder.refresh(groupPosition);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		//返回某一组中某一子项显示的视图
		View view = convertView;
		UpdateHolder updateHolder = null;
		IgnoreHolder ignoreHolder = null;
		// A new view is bound through the holder constructor plus refresh. A recycled view's
		// holder gets update() instead, which for UpdateHolder also drops the cached download so
		// the previous app's progress is not shown.
		AppInfo appInfo = listGroups.get(groupPosition).get(childPosition);
		if (view == null) {
			if (groupPosition == UPDATE) {
				updateHolder = new UpdateHolder(appInfo,appInfo.getName());
				view = View.inflate(parent.getContext(),R.layout.update_app_child_item, null);
				if (isLastChild) {//如果是最后一个，则把横线拉满
					View updateDivide = view.findViewById(R.id.update_divide);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							1);
					params.setMargins(0, 0, 0, 0);
					updateDivide.setLayoutParams(params);
				}
				ViewUtils.inject(updateHolder, view);
				view.setTag(updateHolder);
				updateHolder.refresh();
			}else if(groupPosition == IGNORE){
				ignoreHolder = new IgnoreHolder(appInfo,appInfo.getName());
				view = View.inflate(parent.getContext(),R.layout.ignore_app_child_item, null);
				if (isLastChild) {//如果是最后一个，则把横线拉满
					View ignoreDivide = view.findViewById(R.id.ignore_divide);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							1);
					params.setMargins(0, 0, 0, 0);
					ignoreDivide.setLayoutParams(params);
				}
				ViewUtils.inject(ignoreHolder, view);
				view.setTag(ignoreHolder);
				ignoreHolder.refresh();
			}

			
		}else {
			// getChildType gives each group its own view type, so the tag of a recycled view is
			// the holder class that matches this group.
			if (groupPosition == UPDATE) {
				updateHolder = (UpdateHolder)view.getTag();
				updateHolder.update(appInfo);
			}else if (groupPosition == IGNORE) {
				ignoreHolder = (IgnoreHolder)view.getTag();
				ignoreHolder.update(appInfo);
			}
			
		}
		
		//从下载集合中取出下载任务对应的下载对象
		if(groupPosition == UPDATE){
			// Downloads are keyed by the app's download URL. When one exists for this row, its
			// callback is hooked to the row below.
			DownloadInfo d_info = DownloadManager.getInstance().queryDownloadInfo(appInfo.getDownUrl());
			if(d_info != null){
				DownloadHandler handler = d_info.getHandler();
				if(handler != null){
					DownloadCallBack callBack = handler.getCallBack();
					if(callBack != null && callBack instanceof DownloadManager.ManagerCallBack){
						DownloadManager.ManagerCallBack managerCB = (DownloadManager.ManagerCallBack) callBack;
						// The HolderCallBack is installed only once per ManagerCallBack. Later
						// binds keep it and only retarget the tag.
						if(managerCB.getBaseCallBack() == null){
							managerCB.setBaseCallBack(new HolderCallBack());
						}
					}
					if(callBack != null){
						// The tag is replaced on every bind, so progress events reach whichever
						// holder last showed this download. The weak reference lets a discarded
						// row's holder be collected.
						callBack.setTag(new WeakReference<UpdateHolder>(updateHolder));
					}
				}
				// Draws the download's current state right away instead of waiting for the next
				// callback.
				updateHolder.updateDownload(d_info);//先更新
			}
		}
		
		
		return view;
	}

	/**
	 * 根据包名找出已安装app的 版本信息
	 * @return
	 */
	public String getLocalAppVersion(AppInfo remoteAppInfo){
		// Scans the installed packages for one with the same package name and a lower version code
		// than the remote app, and returns its version name. It returns "" when nothing matches,
		// for example when the installed copy is already at the remote version code. Every row
		// refresh calls this, so the installed list is rescanned on each bind.
		String localAppVerName = "";
		List<AppSnap> appLst = Tools.getAllInstalledApk();
		appLst.get(0).getpName();
		for (int i = 0; i < appLst.size(); i++) {
			if (appLst.get(i).getpName().toString().equals(remoteAppInfo.getpName().toString()) 
					&& appLst.get(i).getVerCode()<remoteAppInfo.getVerCode()) {
				localAppVerName = appLst.get(i).getVerName();
				break;
			}
		}
		
		return localAppVerName;
	}
	
	/**
	 * Relays each download event to the row held in the callback tag. onSuccess also redraws the
	 * whole list, which recomputes the group header total that leaves out finished downloads.
	 */
	private class HolderCallBack extends DownloadCallBack{

		@Override
		public void onCreate(DownloadInfo d_info) {
			updateItem(d_info);
			Log.i("gchk", "onCreate");
		}

		@Override
		public void onDownloading(DownloadInfo d_info, long speed) {
			updateItem(d_info);
		}

		@Override
		public void onStop(DownloadInfo d_info) {
			updateItem(d_info);
			Log.i("gchk", "onStop");
		}

		@Override
		public void onFailed(DownloadInfo d_info) {
			updateItem(d_info);
			Log.i("gchk", "onFailed");
		}

		@Override
		public void onSuccess(DownloadInfo d_info) {
			updateItem(d_info);
			Log.i("gchk", "onSuccess");
			//成功后刷新adapter
			UpdateAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onCancel(DownloadInfo d_info) {
			updateItem(d_info);
			Log.i("gchk", "onCancel");
		}

		@Override
		public void onStart(DownloadInfo d_info) {
			updateItem(d_info);
			Log.i("gchk", "onStart");
		}

		@Override
		public void onStopping(DownloadInfo d_info) {
			updateItem(d_info);
		}
		
		//通过标签中的弱引用找到对应的UpdateHolder并刷新
		private void updateItem(DownloadInfo d_info){
			// getChildView stores a WeakReference<UpdateHolder> here. A holder that was collected,
			// or a tag of another type, is skipped silently.
			if(getTag() != null){
				WeakReference<Object> ref = (WeakReference) getTag();
				if(ref != null){
					Object obj = ref.get();
					if(obj != null && obj instanceof UpdateHolder){
						((UpdateHolder) obj).updateDownload(d_info);
					}
				}
			}
		}
		
	}
	
	/**
	 * One update row: its views, its AppInfo and the latest DownloadInfo. The icon state that
	 * refresh gives pb decides what a click on dwn_parent does.
	 */
	private class UpdateHolder {
		private String appName;
		private AppInfo info;
		private DownloadInfo d_info;
		@ViewInject(R.id.icon)
		ImageView icon;
		@ViewInject(R.id.name)
		TextView name;
		@ViewInject(R.id.version_old)
		TextView version_old;
		@ViewInject(R.id.version_new)
		TextView version_new;
		@ViewInject(R.id.dwn_icon)
		RoundProgressBar pb;
		@ViewInject(R.id.ignore)
		RoundProgressBar ignore;
		@ViewInject(R.id.size)
		TextView size;

		public UpdateHolder(AppInfo info,String name){
			this.info = info;
			this.appName = name;
		}
		
		@OnClick(R.id.dwn_parent)
		void click(View view) {
			if (view.getId() == R.id.dwn_parent) {
				// UPDATE starts a new download, FAILURE and STOP resume, WAITING and DOWNLOADING
				// pause, SUCCESS installs, and INSTALL launches the installed app. When a listener
				// is set, CHECK_DOWNLOAD_CONDITION can veto a start or a resume.
				RoundProgressBar.IconState state = pb.getState();
				switch (state) {
					case UPDATE :
						if(mDownloadClickListener != null){
							if(!mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null)){
								return;
							}
						}
						DownloadInfo newInfo = new DownloadInfo(info);
						// The redraw lets getChildView look the task up by URL again and attach
						// the row callback.
						DownloadManager.getInstance().startDownload(newInfo);
						UpdateAdapter.this.notifyDataSetChanged();
						break;
					// refresh sets this state, like WAITING and DOWNLOADING, only when d_info is
					// non-null, so d_info can be used here.
					case FAILURE :
					case STOP :
						if(mDownloadClickListener != null){
							if(!mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null)){
								return;
							}
						}
						UpdateAdapter.this.notifyDataSetChanged();
						// A task with no file path gets the download folder on external storage
						// when an SD path is available. Otherwise it is resumed with its path left
						// unset.
						if(TextUtils.equals(d_info.getFilePath(), null)){
							String path = FileUtils.getSDPath();
							if(!TextUtils.equals(path, null)){
								d_info.setFilePath(FileUtils.getSDPath() + "/PhiCommMarket/download/");
							}
						}
						DownloadManager.getInstance().resumeDownload(d_info);
						break;
					case WAITING :
					case DOWNLOADING :
						DownloadManager.getInstance().pauseDownload(d_info);
						break;
					case SUCCESS :
						if(mDownloadClickListener != null){
							// The install runs only when a listener exists and approves
							// CHECK_APP_INSTALLATION.
							if(mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_APP_INSTALLATION, d_info)){
								Tools.installApp(d_info);
							}
						}
						break;
					case CANCELLED :
						break;
					case INSTALL :
						if (info!=null) {
							view.getContext().startActivity(Tools.getLanucherIntent(view.getContext(), info.getpName(), true));
						}
						break;
					default :
						break;
				}
			}
		}
		@OnClick(R.id.ignore)
		void clickIgnore(View view){
			// Moves this app from the update group to the ignore group. remove(Object) finds it by
			// equals.
			List<AppInfo> list = listGroups.get(UPDATE);
			if(list == null || list.size() == 0){
				return ;
			}
			//忽略该项：移入忽略组并从更新组中删除
			UpdateAppsMgr.getInstance().IgnoreOneApp(info);
			listGroups.get(IGNORE).add(info);
			listGroups.get(UPDATE).remove(info);
			updateAdapter(listGroups);
			updateTitle();
		}
		
		//更新进度条
		public void updateDownload(DownloadInfo info){
			// Accepts a download only when its file name equals this row's app name, so events
			// meant for another app are dropped.
			if(appName.equals(info.getFileName())){
				this.d_info = info;
				refresh();
			}
		}
		
		public void update(AppInfo info){
			this.info = info;
			// d_info is cleared on rebind. For update rows, getChildView then queries the download
			// again and restores it.
			this.d_info = null;
			appName = info.getName();
			refresh();
		}
		
		public void refresh(){
			// With no download the button shows UPDATE at 0 percent.
			RoundProgressBar.IconState state = RoundProgressBar.IconState.UPDATE;
			int value = 0;
			if(d_info != null){
				switch (d_info.getState()) {
					case WAITING :
						state = RoundProgressBar.IconState.WAITING;
						break;
					case SUCCESS :
						state = RoundProgressBar.IconState.SUCCESS;
						break;
					case CANCELLED :
						state = RoundProgressBar.IconState.CANCELLED;
						break;
					case DOWNLOADING :
						state = RoundProgressBar.IconState.DOWNLOADING;
						break;
					case FAILURE :
						state = RoundProgressBar.IconState.FAILURE;
						break;
					case STOP :
						state = RoundProgressBar.IconState.STOP;
						break;
					case STOPPING :
						state = RoundProgressBar.IconState.STOPPING;
						break;
					default :
						break;
				}
				long fileSize = d_info.getFileSize();
				if(fileSize == 0){
					value = 0;
				}else if(fileSize > 0){
					// Uses long math before narrowing: 5,000,000 finished of 20,000,000 bytes
					// gives 25. A negative file size leaves the value at 0.
					value = (int) ((d_info.getFinishedSize() * 100) / d_info.getFileSize());
				}
			}

			Log.e("gchk", "state = " + state);
			pb.setArgs(state, value);
			// The ignore button always shows the IGNORE icon, whatever the download state.
			ignore.setArgs(RoundProgressBar.IconState.IGNORE, 0);
			name.setText(info.getName());
			version_old.setText(getLocalAppVersion(info)+"->");
			version_new.setText(info.getVerName());
			size.setText(size.getResources().getString(R.string.new_version_size,Tools.convertBToBig(info.getFileSize())));
			mAsyncImageCache.displayImage(true,icon, R.drawable.item_default_logo,
					new AsyncImageCache.NetworkImageGenerator(info.getImgUrl(), info.getImgUrl()), true);
		}
		
	}
	
	/**
	 * Ignored-app row. refresh always sets the button to UNIGNORE, so a click on it restores the
	 * app to the update group.
	 */
	private class IgnoreHolder {
		@ViewInject(R.id.icon)
		private ImageView icon;
		@ViewInject(R.id.name)
		private TextView name;
		@ViewInject(R.id.version_old)
		private TextView version_old;
		@ViewInject(R.id.version_new)
		private TextView version_new;
		@ViewInject(R.id.dwn_icon)
		private RoundProgressBar rpb;
		@ViewInject(R.id.size)
		private TextView size;
		private String appName;
		private AppInfo info;
		
		public IgnoreHolder(AppInfo info,String name){
			this.info = info;
			this.appName = name;
		}
		
		@OnClick(R.id.dwn_parent)
		public void onClick(View view) {
			if (view.getId() == R.id.dwn_parent) {
				RoundProgressBar.IconState state = rpb.getState();
				switch (state) {
					case UNIGNORE :
						List<AppInfo> list = listGroups.get(IGNORE);
						if(list == null || list.size() == 0){
							return ;
						}
						// UpdateAppsMgr is told first, then the app moves back into the update
						// list and the view redraws.
						UpdateAppsMgr.getInstance().UnIgnorOneApp(info);
						//在listGroups[0]中添加该项
						listGroups.get(UPDATE).add(info);
						//在list中删除该项
						listGroups.get(IGNORE).remove(info);
						updateAdapter(listGroups);
						updateTitle();
						break;
					default :
						break;
				}
			}
		}
		public void refresh(){
			rpb.setArgs(RoundProgressBar.IconState.UNIGNORE, 0);
			name.setText(info.getName());
			version_old.setText(getLocalAppVersion(info)+"->");
			version_new.setText(info.getVerName());
			size.setText(size.getResources().getString(R.string.new_version_size,Tools.convertBToBig(info.getFileSize())));
			mAsyncImageCache.displayImage(true, icon, R.drawable.item_default_logo,
					new AsyncImageCache.NetworkImageGenerator(info.getImgUrl(), info.getImgUrl()), true);
		}
		
		public void update(AppInfo info){
			this.info = info;
			appName = info.getName();
			refresh();
		}
	}
	
	/**
	 * Header for a group. It hides itself while its group is empty, and its button listeners are
	 * set again on each refresh.
	 */
	private class GroupHolder {

		@ViewInject(R.id.hint)
		private TextView hint;
		@ViewInject(R.id.btn_1)
		private Button btn_1;
		@ViewInject(R.id.btn_2)
		private Button btn_2;
		@ViewInject(R.id.group_item)
		private LinearLayout groupitem;
		
		public void refresh(final int groupPosition){
			if(groupPosition == UPDATE){
				if (listGroups.get(UPDATE).size()<=0) {
					groupitem.setVisibility(View.GONE);
				}else {
					groupitem.setVisibility(View.VISIBLE);
					String s_start = hint.getResources().getString(R.string.update_all_need);
					
					// Sums the bytes still to download and skips apps whose download is in
					// SUCCESS. For example, apps of 10 MB and 5 MB where the 5 MB one has finished
					// give 10 MB. A total of 0 shows the zero_flow string instead.
					long filesizemax = 0;
					for (int i = 0; i < listGroups.get(UPDATE).size(); i++) {
						//更新集合中的下载项,不要统计已经下载过的任务
						DownloadInfo d_info = DownloadManager.getInstance().queryDownloadInfo(listGroups.get(UPDATE).get(i).getDownUrl());
						if(d_info != null){
							switch (d_info.getState()) {
								case SUCCESS :
									break;
								default :
									filesizemax = filesizemax + listGroups.get(UPDATE).get(i).getFileSize();
									break;
							}
						}else{
							filesizemax = filesizemax + listGroups.get(UPDATE).get(i).getFileSize();
						}
					}
					
					if(filesizemax > 0){
						s_start += Tools.convertBToBig(filesizemax);
					}else{
						s_start += hint.getResources().getString(R.string.zero_flow);
					}
					hint.setText(s_start);
					btn_1.setVisibility(View.VISIBLE);
					btn_1.setText(R.string.ignore_all);
					btn_2.setVisibility(View.VISIBLE);
					btn_2.setText(R.string.update_all);
					
					btn_1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog instance comes from getInstance and is built with the
							// adapter's context, not the clicked view's.
							final CustomSimpleDiloag customSimpleDialog = CustomSimpleDiloag.getInstance();
							customSimpleDialog.initCustomDialog(context);
							customSimpleDialog.getTvTitle().setText(R.string.ignore_all);
							customSimpleDialog.getTvMessage().setText(R.string.ignore_all_config);
							customSimpleDialog.getBtnPositive().setText(R.string.ok);
							customSimpleDialog.getBtnNegative().setText(R.string.cancel);
							customSimpleDialog.getBtnPositive().setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Confirming moves every update-group app into the ignore
									// group in one batch. When the group is empty, confirming only
									// dismisses the dialog.
									List<AppInfo> list = listGroups.get(UPDATE);
									if(list == null || list.size() == 0){
									}else{
										UpdateAppsMgr.getInstance().IgnoreApps(list);
										listGroups.get(IGNORE).addAll(listGroups.get(UPDATE));
										listGroups.get(UPDATE).clear();
										updateAdapter(listGroups);
										//更新列表标题
										updateTitle();
									}
									customSimpleDialog.getCustomDialog().dismiss();
								}
							});
							customSimpleDialog.getBtnNegative().setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									customSimpleDialog.getCustomDialog().dismiss();
								}
							});
						}
					});
					
					btn_2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final CustomSimpleDiloag customSimpleDialog = CustomSimpleDiloag.getInstance();
							customSimpleDialog.initCustomDialog(context);
							customSimpleDialog.getTvTitle().setText(R.string.update_all);
							customSimpleDialog.getTvMessage().setText(R.string.update_all_or_not);
							customSimpleDialog.getBtnPositive().setText(R.string.ok);
							customSimpleDialog.getBtnNegative().setText(R.string.cancel);
							customSimpleDialog.getBtnPositive().setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									List<AppInfo> list = listGroups.get(UPDATE);
									if(list == null || list.size() == 0){
									}else{
										// The download-condition check runs once for the whole
										// batch. A veto returns before dismiss, so the dialog
										// stays up.
										if(mDownloadClickListener != null){
											if(!mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null)){
												return;
											}
										}
										DownloadManager dm = DownloadManager.getInstance();
										for (AppInfo info : list) {
											// Existing tasks are resumed only when
											// couldTaskReDownload allows it; other existing tasks
											// are left alone. Apps with no task get a fresh
											// download.
											DownloadInfo d_info = dm.queryDownloadInfo(info.getDownUrl());
											if(d_info != null){//有此key值
												if(d_info.couldTaskReDownload()){
													dm.resumeDownload(d_info);
												}
											}else{//没有改key,开启新的下载任务
												dm.startDownload(new DownloadInfo(info));
											}
										}
									}
									// Redraws whether or not anything started, so the rows pick up
									// the new tasks.
									updateAdapter(listGroups);
									customSimpleDialog.getCustomDialog().dismiss();
								}
							});
							customSimpleDialog.getBtnNegative().setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									customSimpleDialog.getCustomDialog().dismiss();
								}
							});
						}
					});
				}
			}else{
				if (listGroups.get(IGNORE).size()<=0) {
					groupitem.setVisibility(View.GONE);
				}else {
					groupitem.setVisibility(View.VISIBLE);
					String s_start = hint.getResources().getString(R.string.ignore);
					String s_end = hint.getResources().getString(R.string.one);
					// Builds the ignore prefix, then the count, then the unit suffix; for example,
					// 4 ignored apps puts "4" between the two strings.
					s_start = s_start + listGroups.get(IGNORE).size() + s_end;
					hint.setText(s_start);
					// The ignore header has a single button, for undoing every ignore.
					btn_1.setVisibility(View.GONE);
					btn_2.setVisibility(View.VISIBLE);
					btn_2.setText(R.string.undo_all_ignore);
					btn_2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<AppInfo> list = listGroups.get(IGNORE);
							if(list == null || list.size() == 0){
							}else{
								// Moves every ignored app back to the update group at once, then
								// redraws and recounts the title.
								UpdateAppsMgr.getInstance().UnIgnorApps(listGroups.get(IGNORE));
								//在listGroups[0]中添加该项
								listGroups.get(UPDATE).addAll(listGroups.get(IGNORE));
								//在listGroups[1]中删除该项
								listGroups.get(IGNORE).clear();
								updateAdapter(listGroups);
								updateTitle();
							}
						}
					});
				}
			}
			
		}
	}

}
