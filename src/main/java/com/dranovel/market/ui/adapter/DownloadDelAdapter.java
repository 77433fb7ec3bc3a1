/*
 * Expandable list adapter for a batch-delete screen: group 0 lists running downloads and group 1
 * finished ones, each row carrying a checkbox. The selection lives only in mStatus, keyed by
 * package name; rows, counters and select-all all read and write that one map. The second
 * constructor also drives a select-all button, a selected-count label and a delete button,
 * refreshed through a data-set observer and the checkbox callback. While rows are bound, a running
 * download's callback is pointed at the row's holder through a weak reference, so progress redraws
 * that row and success or cancel reloads both groups from DownloadManager.
 */
package com.dranovel.market.ui.adapter;

import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.Tools;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadDelAdapter extends BaseExpandableListAdapter {
	/**
	 * Group indexes used by getChildType and by updateAdapter's List.set calls, so group order
	 * must stay downloading first, downloaded second.
	 */
	private final static int DWONLOADING=0;
	private final static int DOWNLOADED=1;
	private final static int DWONLOAD_NUMBER=2;
	/**
	 * Outer list holds one inner list per group; updateAdapter writes indexes 0 and 1, so a
	 * caller-supplied list needs at least two groups or List.set throws IndexOutOfBoundsException.
	 */
	private List<List<DownloadInfo>> listGroups;
	/**
	 * Selected tasks keyed by package name; two tasks with the same package name share one check
	 * state.
	 */
	private Map<String ,DownloadInfo> mStatus=new HashMap<String ,DownloadInfo>();
	/**
	 * Fired after every checkbox change; may be null, in which case rows update mStatus silently.
	 */
	OnCheckBoxClicked mOnCheckBoxClicked;
	private AsyncImageCache mAsyncImageCache;
	
	public DownloadDelAdapter(List<List<DownloadInfo>> listGroups,AsyncImageCache mAsyncImageCache,OnCheckBoxClicked listener) {
		this.listGroups=listGroups;
		this.mAsyncImageCache=mAsyncImageCache;
		mStatus.clear();
		mOnCheckBoxClicked=listener;
	}
	private ImageButton mSeleteAll;
	private TextView mSeleteNumber;
	private TextView mDeleteBtn;
	/**
	 * 批量删除界面用：自己读取下载中和已下载两组任务，全选按钮、已选数目和删除按钮随勾选状态刷新
	 */
	public DownloadDelAdapter(AsyncImageCache mAsyncImageCache,ImageButton seleteAll,TextView seleteNumber,TextView deleteBtn) {
		// Groups are appended in the order 0 = downloading, 1 = downloaded, matching the index
		// constants.
		this(new ArrayList<List<DownloadInfo>>(),mAsyncImageCache,null);
		listGroups.add(DownloadManager.getInstance().getDownloadingList());
		listGroups.add(DownloadManager.getInstance().getDownloadedList());
		mSeleteAll=seleteAll;
		mSeleteNumber=seleteNumber;
		mDeleteBtn=deleteBtn;
		mOnCheckBoxClicked=new OnCheckBoxClicked() {
			@Override
			public void onClicked() {
				refreshSelection();
			}
		};
		// 全部已选时取消全选，否则全选
		mSeleteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckedNumber number=getSelectedListNumber();
				// Example: 3 of 5 checked gives true and selects everything; 5 of 5 gives false
				// and clears; with no tasks 0 < 0 is false, so it clears.
				setStatusChecked(number.checked<number.total);
			}
		});
		// 列表数据变化（勾选、全选、删除后重新读取）时刷新已选数目
		registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshSelection();
			}
		});
		refreshSelection();
	}
	private void refreshSelection(){
		CheckedNumber number=getSelectedListNumber();
		mSeleteNumber.setText(mSeleteNumber.getResources().getString(R.string.selete_project,number.checked));
		// The total > 0 test keeps the icon off for an empty list, where 0 == 0 would otherwise
		// show it as all selected.
		mSeleteAll.setImageResource(number.total>0&&number.checked==number.total?R.drawable.btn_check_on_select_all:R.drawable.btn_check_off_select_all);
		mDeleteBtn.setActivated(number.checked>0);
	}
	/**
	 * 一项下载任务和它的勾选状态
	 */
	public static class CheckedItem{
		public boolean checked;
		public DownloadInfo info;
	}
	/**
	 * 已勾选数目和任务总数
	 */
	public static class CheckedNumber{
		public int checked;
		public int total;
	}
	/**
	 * 按当前两组任务生成带勾选状态的列表，勾选状态取自mStatus
	 */
	public List<List<CheckedItem>> getListData(){
		List<List<CheckedItem>> data=new ArrayList<List<CheckedItem>>();
		for(List<DownloadInfo> group:listGroups){
			List<CheckedItem> items=new ArrayList<CheckedItem>();
			for(DownloadInfo info:group){
				CheckedItem item=new CheckedItem();
				item.info=info;
				item.checked=mStatus.containsKey(info.getPackageName());
				items.add(item);
			}
			data.add(items);
		}
		return data;
	}
	/**
	 * Counts across both groups by rebuilding getListData each time, so the cost grows with the
	 * number of tasks.
	 */
	public CheckedNumber getSelectedListNumber(){
		CheckedNumber number=new CheckedNumber();
		for(List<CheckedItem> group:getListData()){
			for(CheckedItem item:group){
				number.total++;
				if(item.checked){
					number.checked++;
				}
			}
		}
		return number;
	}
	public void updateAdapter(){
		listGroups.set(DWONLOADING, DownloadManager.getInstance().getDownloadingList());
		listGroups.set(DOWNLOADED, DownloadManager.getInstance().getDownloadedList());
		super.notifyDataSetChanged();
	}
	public Map<String ,DownloadInfo> getStatus(){
		return mStatus;
	}
	/**
	 * Reads the lists straight from DownloadManager rather than listGroups, so it selects whatever
	 * the manager holds now, even before updateAdapter has run.
	 */
	public void setStatusChecked(boolean checked){
		if(checked){
			List<DownloadInfo> lst = DownloadManager.getInstance().getDownloadingList();
			int i;
			for(i=0; i <lst.size(); i++){
				mStatus.put(lst.get(i).getPackageName(), lst.get(i));
			}
			lst = DownloadManager.getInstance().getDownloadedList();
			for(i=0; i <lst.size(); i++){
				mStatus.put(lst.get(i).getPackageName(), lst.get(i));
			}
		}else{
			mStatus.clear();
		}
		super.notifyDataSetChanged();
	}
	/**
	 * Replaces the map instead of clearing it, then reloads both groups and notifies, which also
	 * refreshes the selection widgets through the observer.
	 */
	public void resetStatus(){
		mStatus=new HashMap<String ,DownloadInfo>();
		updateAdapter();
	}
	
	/**
	 * Gives recycled child views a type per group, so the holder cast in getChildView meets a view
	 * built for the same group.
	 */
	public int getChildType(int groupPosition, int childPosition) { 
        if(groupPosition == 0){    		
			return DWONLOADING;
		}
		else{
            return DOWNLOADED;
        }
    } 
	public int getChildTypeCount() {  
        return DWONLOAD_NUMBER;  
    } 
	@Override
	public int getGroupCount() {
		return listGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return listGroups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listGroups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	 
	@Override
	public boolean hasStableIds() {
		return true;
	}

	private class GroupHolder{
		@ViewInject(R.id.name)
		private TextView name;
		/**
		 * Group 0 shows its title plus the live count, e.g. three downloads give the title
		 * followed by " ( 3 ) "; any other group shows only the finished title.
		 */
		public void refresh(int id){
			if(id==0){
				String str= name.getContext().getResources().getString(R.string.downloading);
				str+=" ( ";
				str+=listGroups.get(0).size();
				str+=" ) ";
				name.setText(str);
			}else{
				name.setText(R.string.downloaded);
			}
		}
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder;
		if(convertView==null){
			holder=new GroupHolder();
			convertView=View.inflate(parent.getContext(), R.layout.download_group_item, null);
			ViewUtils.inject(holder,convertView);
			convertView.setTag(holder);
		}else{
			holder=(GroupHolder) convertView.getTag();
		}
		holder.refresh(groupPosition);
		return convertView;
	}

	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A child view is built only for groups 0 and 1; downloadingHolder stays null for group 1
		// rows.
		DownloadInfo info =listGroups.get(groupPosition).get(childPosition);
		DownloadingHolder downloadingHolder=null;
		if(convertView==null){
			if(groupPosition==0){
				downloadingHolder=new DownloadingHolder(info,info.getFileName());
				convertView=View.inflate(parent.getContext(), R.layout.download_delete_child_item, null);
				ViewUtils.inject(downloadingHolder,convertView);
				convertView.setTag(downloadingHolder);
				downloadingHolder.refresh();
			}else if(groupPosition==1){
				DownloadedHolder downloadedHolder=new DownloadedHolder(info,info.getFileName());
				convertView=View.inflate(parent.getContext(), R.layout.download_delete_child_item, null);
				ViewUtils.inject(downloadedHolder,convertView);
				convertView.setTag(downloadedHolder);
				downloadedHolder.refresh();
				
			}
		}else{
			if(groupPosition==0){
				downloadingHolder=(DownloadingHolder) convertView.getTag();
				downloadingHolder.update(info);
			}else if(groupPosition==1){
				DownloadedHolder downloadedHolder=(DownloadedHolder) convertView.getTag();
				downloadedHolder.update(info);
			}
		}
		// Hook the running download's callback so progress updates refresh this row
		DownloadHandler handler = info.getHandler();
		if(handler != null){
			DownloadCallBack callback = handler.getCallBack();
			if(callback instanceof DownloadManager.ManagerCallBack){
				DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack)callback;
				if(managerCallBack.getBaseCallBack() == null){
					managerCallBack.setBaseCallBack(new HolderCallBack());
				}
			}
			// The weak reference keeps the callback from holding a recycled row alive; for
			// finished rows it wraps null and updateItem does nothing.
			callback.setTag(new WeakReference<Object>(downloadingHolder));
		}
		return convertView;
	}
	
	private class HolderCallBack extends DownloadCallBack{
		/**
		 * Forwards only to DownloadingHolder, which ignores the update unless its file name still
		 * matches.
		 */
		private void updateItem(DownloadInfo info){
			if(getTag() != null){
				@SuppressWarnings("unchecked")
				WeakReference<Object> weakHolder = (WeakReference<Object>)getTag();
				if(weakHolder != null){
					Object holder = weakHolder.get();
					if(holder != null){
						if(holder instanceof DownloadingHolder){
							((DownloadingHolder)holder).updateDownloadInfo(info);
						}
					}
				}
			}
		}
		@Override
		public void onCreate(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk","onCreate");
		}
		@Override
		public void onDownloading(DownloadInfo info, long speed) {
			updateItem(info);
		}
		@Override
		public void onStop(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk","onStop");
		}
		@Override
		public void onFailed(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk","onFailed");
		}
		@Override
		public void onSuccess(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk","onSuccess");
			// Reloads both groups so the finished task moves from the downloading group to the
			// downloaded one.
			updateAdapter();
		}
		@Override
		public void onCancel(DownloadInfo info) {
			// The key is dropped before the reload so the cancelled task is no longer counted as
			// selected.
			mStatus.remove(info.getPackageName());
			updateItem(info);
			Log.i("gchk","onCancel");
			updateAdapter();
		}
		@Override
		public void onStart(DownloadInfo info) {
			updateItem(info);
			Log.i("gchk","onStart");
		}
		@Override
		public void onStopping(DownloadInfo info) {
			updateItem(info);
		}
	}
	
	public interface OnCheckBoxClicked{
		public void onClicked();
	}
	/**
	 * Row holder for running downloads; fileName is kept so progress callbacks can tell whether
	 * this holder still shows their task.
	 */
	private class DownloadingHolder{
		@ViewInject(R.id.name)
		private TextView name;
		@ViewInject(R.id.version)
		private TextView version;
		@ViewInject(R.id.size)
		private TextView size;
		@ViewInject(R.id.icon)
		private ImageView icon;
		@ViewInject(R.id.selete_item)
		private CheckBox selete_item;
		private DownloadInfo info;
		public DownloadingHolder(DownloadInfo info, String name){
			this.info=info;
			fileName=name;
		}
		private String fileName;
		public void refresh(){
			name.setText(info.getFileName());
			int progress=0;
			if (info.getFileSize() != 0&&info.getFileSize()>0) {
				progress = (int) (info.getFinishedSize()*100/ info.getFileSize());
			}
			version.setText(info.getVerName());
			// Shows finished bytes over total bytes, each converted by Tools.convertBToBig.
			size.setText(Tools.convertBToBig(info.getFinishedSize())+"/"+Tools.convertBToBig(info.getFileSize()));
			mAsyncImageCache.displayImage(true,icon,R.drawable.item_default_logo, new AsyncImageCache.NetworkImageGenerator(info
	    	        .getImgUrl(), info.getImgUrl()),true);
			// The listener is replaced before setChecked below, so on a recycled row the state
			// change updates this row's task and not the previous one; setChecked may still fire
			// it, which rewrites the same key and refreshes the counters.
			selete_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean check) {
						if(check){
							mStatus.put(info.getPackageName(),info);
						}else{
							mStatus.remove(info.getPackageName());
						}
						if(mOnCheckBoxClicked!=null){
							mOnCheckBoxClicked.onClicked();
						}
					}
				});
			if(mStatus.containsKey(info.getPackageName())){
				selete_item.setChecked(true);
			}else{
				selete_item.setChecked(false);
			}
		}
		public void update(DownloadInfo info){
			this.info=info;
			this.fileName=info.getFileName();
    		this.refresh();
		}
		/**
		 * Calls for another file are ignored, since this holder may have been rebound to a
		 * different task since the callback was tagged.
		 */
		public void updateDownloadInfo(DownloadInfo info){
			if(this.fileName.equals(info.getFileName())){
				this.info=info;
				this.refresh();
			}
		}
	}
	/**
	 * Row holder for finished downloads; it shows total size only and is never updated by download
	 * callbacks.
	 */
	private class DownloadedHolder{
		@ViewInject(R.id.name)
		private TextView name;
		@ViewInject(R.id.version)
		private TextView version;
		@ViewInject(R.id.size)
		private TextView size;
		@ViewInject(R.id.icon)
		private ImageView icon;
		@ViewInject(R.id.selete_item)
		private CheckBox selete_item;
		
		private DownloadInfo info;
		public DownloadedHolder(DownloadInfo info, String name){
			this.info=info;
		}
		public void refresh(){
			name.setText(info.getFileName());
			version.setText(info.getVerName());
			size.setText(Tools.convertBToBig(info.getFileSize()));
			mAsyncImageCache.displayImage(true,icon,R.drawable.item_default_logo, new AsyncImageCache.NetworkImageGenerator(info
	    	        .getImgUrl(), info.getImgUrl()),true);
			// As in DownloadingHolder, binding the listener before setChecked keeps a recycled row
			// from changing the previous task's selection.
			selete_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean check) {
					if(check){
						mStatus.put(info.getPackageName(),info);
					}else{
						mStatus.remove(info.getPackageName());
					}
					if(mOnCheckBoxClicked!=null){
						mOnCheckBoxClicked.onClicked();
					}
				}
			});
			if(mStatus.containsKey(info.getPackageName())){
				selete_item.setChecked(true);
			}else{
				selete_item.setChecked(false);
			}
		}
		/**
		 * Rebinds a recycled row to another finished task and redraws all of its fields and its
		 * check state.
		 */
		public void update(DownloadInfo info){
			this.info=info;
    		this.refresh();
		}
	}
}
