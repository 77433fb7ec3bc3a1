/*
 * Shows downloads in an expandable list with two groups: group 0 holds in-progress downloads and
 * group 1 holds finished ones, both taken from DownloadManager. getChildView inflates and injects
 * a row once, then on reuse rebinds the row's holder to the current DownloadInfo. For the
 * downloading group it installs a HolderCallBack on the download's ManagerCallBack and tags the
 * callback with a weak reference to the row's holder, so progress events can redraw that row.
 * Resume clicks, cancel events and success events reload both lists through updateAdapter.
 */
package com.dranovel.market.ui.adapter;

import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadHandler.State;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.download.DownloadManager.ManagerCallBack;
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

public class DownloadManageAdapter extends DownloadExpandableListAdapter {

    /**
     * Indexed by DWONLOADING (0) and DOWNLOADED (1). updateAdapter uses set, so the list passed in
     * must already have both slots, or set throws IndexOutOfBoundsException.
     */
    private List<List<DownloadInfo>> listGroups;
    private static final int DWONLOADING = 0;
    private static final int DOWNLOADED = 1;
    /**
     * The number of child view types, matching the two values getChildType returns.
     */
    private static final int DWONLOAD_NUMBER = 2;
    private AsyncImageCache mAsyncImageCache;
    public DownloadManageAdapter(List<List<DownloadInfo>> listGroups,AsyncImageCache mAsyncImageCache) {
        super();
        this.listGroups = listGroups;
        this.mAsyncImageCache = mAsyncImageCache;
    }
    /**
     * Replaces both group slots with fresh lists from the DownloadManager singleton, then redraws.
     * Clicks and download events call it when a row's group membership may have changed.
     */
    public void updateAdapter()
    {
        listGroups.set(DWONLOADING, DownloadManager.getInstance().getDownloadingList());
        listGroups.set(DOWNLOADED, DownloadManager.getInstance().getDownloadedList());
        notifyDataSetChanged();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Group 0 gets type 0 and every other group gets type 1. This keeps a recycled downloading
        // row from being handed to the downloaded group, where the tag cast in getChildView would
        // fail.
        if (groupPosition == 0)
            return 0;
        else
            return 1;
    }

    @Override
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

    /**
     * The child id is only the position inside its group, so the first child of each group reports
     * the same id, 0.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public boolean hasStableIds() {

        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // Holder pattern: views are inflated and injected once per row, and the holder in the view
        // tag is reused when the list recycles the row.
        GroupHolder holder = null;
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = View.inflate(parent.getContext(), R.layout.download_group_item,
                    null);

            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else
            holder = (GroupHolder) convertView.getTag();
        holder.refresh(groupPosition);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        DownloadingHolder holder_dwn = null;
        DownloadedHolder holder_dwned = null;
        // Fetched before the inflate-or-reuse branch because both paths bind this same info to the
        // holder.
        DownloadInfo info = listGroups.get(groupPosition).get(childPosition);
        if (convertView == null) {

            if (groupPosition == DWONLOADING) {
                // The file name is stored apart from info so updateDownloadInfo can tell whether a
                // callback event belongs to this row.
                holder_dwn = new DownloadingHolder(info,info.getFileName());
                convertView = View.inflate(parent.getContext(),
                        R.layout.download_child_downloading_item, null);
                 // the last child's divider spans the full width without margins
                 if(isLastChild)
                 {                 	
                 	 View downloadDivide = convertView.findViewById(R.id.download_divide);
                 	 // The height is 1 pixel. The divider is adjusted only when the row is first
                 	 // inflated, so a recycled row keeps the divider it was created with, whatever
                 	 // its new position.
                 	 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                   	 layoutParams.setMargins(0, 0, 0, 0);
                   	 downloadDivide.setLayoutParams(layoutParams);
                }
                ViewUtils.inject(holder_dwn, convertView);
                convertView.setTag(holder_dwn);
                // refresh runs after inject because it writes into the injected view fields, which
                // are still null before injection.
                holder_dwn.refresh();
            } else if (groupPosition == DOWNLOADED) {
                holder_dwned = new DownloadedHolder(info,info.getFileName());
                convertView = View.inflate(parent.getContext(),
                        R.layout.single_line_item, null);                     
                 if(isLastChild)
                 {                 	
                 	 View downloadDivide = convertView.findViewById(R.id.single_line_divide);
                 	 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                   	 layoutParams.setMargins(0, 0, 0, 0);
                   	 downloadDivide.setLayoutParams(layoutParams);
                 }
                ViewUtils.inject(holder_dwned, convertView);
                convertView.setTag(holder_dwned);
                holder_dwned.refresh();
            }
        } else {
            // A reused row keeps its holder, and update swaps in the new info and file name before
            // redrawing.
            if (groupPosition == DWONLOADING) {
                holder_dwn = (DownloadingHolder) convertView.getTag();
                holder_dwn.update(info);
            } else if (groupPosition == DOWNLOADED) {
                holder_dwned = (DownloadedHolder) convertView.getTag();
                holder_dwned.update(info);
            }
        }
        // bind the running download's callback to this row's holder
        if (groupPosition == DWONLOADING) {
            // Only downloads that have a handler get a link back to the row. HolderCallBack is
            // installed only while the ManagerCallBack has no base callback, so it is added once.
            // The tag is overwritten on every bind, so it points at the holder that was bound most
            // recently.
            DownloadHandler handler = info.getHandler();
            if (handler != null) {
                DownloadCallBack callBack = handler.getCallBack();
                if (callBack instanceof ManagerCallBack)
                {
                    ManagerCallBack managerCallBack = (ManagerCallBack) callBack;
                    if (managerCallBack.getBaseCallBack() == null)
                        managerCallBack.setBaseCallBack(new HolderCallBack());
                }
                // The weak reference lets a discarded row's holder be garbage collected even while
                // the download still holds the callback.
                callBack.setTag(new WeakReference<DownloadingHolder>(holder_dwn));
            }
        }
        return convertView;
    }

    private class GroupHolder {
        @ViewInject(R.id.name)
        private TextView name;

        public void refresh(int position) {
            
            // Builds a title such as the downloading string followed by " ( 3 ) " when three
            // downloads are in progress. Any position other than 0 or 1 shows only the downloaded
            // string, with no count.
            if (position == DWONLOADING)
            {
                String value =name.getContext().getResources().getString(R.string.downloading);
                value += " ( ";
                value += listGroups.get(DWONLOADING).size();
                value += " ) ";
                name.setText(value);
            }
            else if (position ==DOWNLOADED)
            {
	            String value =name.getContext().getResources().getString(R.string.downloaded);
	            value += " ( ";
	            value += listGroups.get(DOWNLOADED).size();
	            value += " ) ";
	            name.setText(value);          
            }
            else
            {
            	name.setText(R.string.downloaded); 
            }
        }
    }

    private class DownloadingHolder {
        @ViewInject(R.id.name)
        private TextView name;
        @ViewInject(R.id.pb)
        private ProgressBar pb;
        @ViewInject(R.id.dwn_icon)
        private RoundProgressBar rpb;       
        @ViewInject(R.id.percent)
        private TextView percent;
        @ViewInject(R.id.hint)
        private TextView hint;
        @ViewInject(R.id.dwn_hint)
        private LinearLayout dwn_hint;
        @ViewInject(R.id.dwn_failed)
        private LinearLayout dwn_failed;
        @ViewInject(R.id.icon)
        private ImageView icon;
        private DownloadInfo info;
        private String fileName;

        @OnClick(R.id.dwn_parent)
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dwn_parent: {
                    // Tapping a row toggles it. A downloading or waiting row is paused, and a
                    // stopped or failed row is resumed. Other states ignore the tap.
                    switch (info.getState()) {
                    case DOWNLOADING:                    	
                    case WAITING: {
                        DownloadManager.getInstance().pauseDownload(info);
                    }
                        break;
                    case STOP:
                    case FAILURE:{
                    	// If a listener is set and rejects CHECK_DOWNLOAD_CONDITION, the tap does
                    	// nothing. With no listener, the resume goes ahead.
                    	if(mDownloadClickListener != null  && !mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_DOWNLOAD_CONDITION, null))
                    		return;
                    	// A download without a file path is given the SD card path plus
                    	// DOWNLOAD_PATH. If there is no SD path, the path stays null and the
                    	// resume is still requested.
                    	if(TextUtils.equals( info.getFilePath(), null))
                     	{
                     		String sdCardPath = FileUtils.getSDPath();
                     		if(!TextUtils.equals( sdCardPath, null))
                     			info.setFilePath(FileUtils.getSDPath() + AppConfig.DOWNLOAD_PATH);
                    	}
                    	               
                        DownloadManager.getInstance().resumeDownload(info);
						// Reloads both groups after the resume request so the list matches the
						// manager's current lists.
						updateAdapter();

                    }
                        break;
                    default:
                        break;
                    }
                }
                    break;
                default:
                    break;
            }
        }

        public DownloadingHolder(DownloadInfo info,String fileName) {
            this.info = info;
            this.fileName = fileName;
        }
        public void refresh()
        {
            name.setText(info.getFileName());
            // Maps the download state to the icon state. A state with no case here leaves the icon
            // at NONE.
            IconState state = IconState.NONE;
            switch (info.getState())
            {
                case STOP:
                    state = IconState.STOP;
                    break;
                case DOWNLOADING:
                    state = IconState.DOWNLOADING;
                    break;
                case FAILURE:
                    state = IconState.FAILURE;
                    break;
                case SUCCESS:
                    state = IconState.SUCCESS;
                    break;
                case WAITING:
                    state = IconState.WAITING;
                    break;
                case STOPPING:
                    state = IconState.STOPPING;
                default:
                    break;
            }
            // A failed download shows the failure panel in place of the size hint. Every other
            // state shows the hint.
            if (state == IconState.FAILURE)
            {
                dwn_failed.setVisibility(View.VISIBLE);
                dwn_hint.setVisibility(View.GONE);
            }
            else
            {
                dwn_hint.setVisibility(View.VISIBLE);
                dwn_failed.setVisibility(View.GONE);
            }
            // Integer percentage: multiplying before dividing keeps precision, so 2500000 finished
            // of 10000000 gives 25. A size of zero or less gives 0 and avoids dividing by zero.
            int current = 0;
            if (info.getFileSize() == 0)
            {
                current = 0;
            }
            else if (info.getFileSize() > 0)
            {
                current = (int)(info.getFinishedSize() * 100 / info.getFileSize());
            }           
            pb.setProgress(current);
            rpb.setArgs(state, current);
            hint.setText(new StringBuilder().append(Tools.convertBToBig(info.getFinishedSize())).append("/").
                    append(Tools.convertBToBig(info.getFileSize())).toString());
            // The text reads the value the bar actually holds, which ProgressBar clamps to its
            // range, so the text and the bar agree.
            percent.setText(new StringBuilder().append(pb.getProgress()).append("%").toString());     
            // The image URL is passed as both arguments of the generator, and the default logo is
            // shown until the image loads.
            mAsyncImageCache.displayImage(true, icon, R.drawable.item_default_logo,
					new NetworkImageGenerator(
							info.getImgUrl(), info.getImgUrl()), true);
        }
        public void update(DownloadInfo info)
        {
            this.info = info;
            this.fileName = info.getFileName();
            refresh();
        }
        
        // refreshes only if the row still shows the same file
        public void updateDownloadInfo(DownloadInfo info)
        {
        	String fileName = info.getFileName();
        	// A recycled row has already taken a new file name in update, so late events for the
        	// file it used to show are ignored here.
        	if(this.fileName.equals(fileName))
        	{
        		this.info = info;
        		refresh();
        	}
        }
    }

    private class DownloadedHolder {
        @ViewInject(R.id.name)
        private TextView name;

        @ViewInject(R.id.dwn_icon)
        private RoundProgressBar rpb;
        
        @ViewInject(R.id.icon)
        private ImageView icon;        
        @ViewInject(R.id.size)
        private TextView size;
        @ViewInject(R.id.desc)
        private TextView desc;
        @ViewInject(R.id.label)
        private TextView label;
        @ViewInject(R.id.times)
        private TextView times;
        private DownloadInfo info;
        private String fileName;

        @OnClick(R.id.dwn_parent)
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dwn_parent: {
                    // The action depends on the icon state that refresh set. INSTALL opens the
                    // installed app. SUCCESS installs only when a listener is set and approves
                    // CHECK_APP_INSTALLATION, so with no listener the tap does nothing.
                    switch (rpb.getState()) {
                    case INSTALL:
                    	if(info != null)                    		
                    		v.getContext().startActivity(Tools.getLanucherIntent(v.getContext(), info.getPackageName(), true));
                        break;
                    case SUCCESS:
                    	if(mDownloadClickListener != null && mDownloadClickListener.onDownloadClick(onDownloadClickListener.CHECK_APP_INSTALLATION, info))
                    	{
                    		Tools.installApp(info);
                    		                    		
                    	}
                        break;
                    default:
                        break;
                    }
                }
                    break;
                default:
                    break;
            }
        }

        public DownloadedHolder(DownloadInfo info,String fileName) {
            this.info = info;
            this.fileName = fileName;
        }

        public void refresh() {
    		// If the package is installed and the downloaded version code is higher, for example
    		// 12 against an installed 10, the icon offers SUCCESS (install). An equal or lower
    		// version gives INSTALL (open). If the package is not installed, the icon is set only
    		// when the download state is SUCCESS; otherwise a recycled row keeps its previous icon
    		// state.
    		PackageInfo packageInfo = Tools.getPackageInfo(info.getPackageName());
    		if (packageInfo != null ) {
    			if (info.getVerCode() > packageInfo.versionCode) {
    				rpb.setArgs(IconState.SUCCESS, 0);
    			}else {
    				rpb.setArgs(IconState.INSTALL, 0);
    			}
    		}
    		else if (info.getState() == State.SUCCESS) 
    			rpb.setArgs(IconState.SUCCESS, 0); 
    		
            name.setText(info.getFileName());
            label.setText(info.getLabel());
            size.setText(Tools.convertBToBig(info.getFileSize()));
            times.setText(Tools.calcDownloadTimes(times.getContext(), info.getDownTm()));
            // The description is cleared when the brief is empty so a recycled row does not keep
            // the previous app's text.
            if(TextUtils.isEmpty(info.getBrief()))
            	desc.setText("");
            else
            	desc.setText(info.getBrief());
            
			mAsyncImageCache.displayImage(true, icon, R.drawable.item_default_logo,
					new NetworkImageGenerator(
							info.getImgUrl(), info.getImgUrl()), true);
        }

        public void update(DownloadInfo info)
        {
            this.info = info;
            this.fileName = info.getFileName();
            refresh();
        }
    }

    /**
     * Each download event passes the latest info to the holder tagged on this callback. Cancel and
     * success events also reload both groups, since those are the events that change which list a
     * download belongs to.
     */
    private class HolderCallBack extends DownloadCallBack {
        private void updateItem(DownloadInfo info)
        {
            // Nothing happens when no tag is set or when the holder has already been collected; in
            // that case weak.get() returns null and the instanceof check fails.
            if (getTag() != null)
            {
                WeakReference<?> weak = (WeakReference<?>) getTag();
                if (weak != null)
                {
                    Object holder = weak.get();
                    if (holder instanceof DownloadingHolder)
                        ((DownloadingHolder) holder).updateDownloadInfo(info);
                }
            }
        }
        @Override
        public void onCreate(DownloadInfo info) {
            updateItem(info);
            Log.i("gchk", "onCreate");
        }

        @Override
        public void onStart(DownloadInfo info) {
            updateItem(info);
            Log.i("gchk", "onStart");
        }

        @Override
        public void onDownloading(DownloadInfo info, long speed) {
            updateItem(info);
        }

        @Override
        public void onCancel(DownloadInfo info) {
            updateItem(info);
            Log.i("gchk", "onCancel");
            // After a cancel, the groups are rebuilt so the row reflects the manager's current
            // downloading list.
            updateAdapter();
        }

        @Override
        public void onSuccess(DownloadInfo info) {
            updateItem(info);
            Log.i("gchk", "onSuccess");
            // After a success, the groups are rebuilt so the finished download is shown in
            // whichever list the manager now reports it in.
            updateAdapter();  
        }

        @Override
        public void onFailed(DownloadInfo info) {
            updateItem(info);
            Log.i("gchk", "onFailed");
        }

        @Override
        public void onStopping(DownloadInfo info) {
            updateItem(info);
        }

        @Override
        public void onStop(DownloadInfo info) {
            updateItem(info);
            Log.i("gchk", "onStop");
        }
    }
}
