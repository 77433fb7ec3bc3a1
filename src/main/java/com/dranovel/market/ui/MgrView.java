/*
 * Management tab view: onCreateView inflates the tab layout and a separate header, injects both
 * and sets child-click and long-click handlers on the expandable list. onResume refills two
 * groups, first the download manager's downloading list and then its downloaded list, adds the
 * header once, creates or refreshes a DownloadManageAdapter and expands every group. Click
 * handlers on injected views open the favorites, update and uninstall screens. The pending update
 * count sits in a static field that setUpdateNum writes and initUpdateNum shows as a badge.
 * onCreateView must run before onResume, which uses the list and header it sets up.
 */
package com.dranovel.market.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dranovel.market.HomeFragment;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.ui.adapter.DownloadManageAdapter;
import com.dranovel.market.updateapp.UpdateActivity;
import com.dranovel.market.updateapp.UpdateUtils;
import com.dranovel.market.view.DownloadExpandableListView;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class MgrView extends BaseView {

    private static final String TAG = MgrView.class.getName();
    private List<List<DownloadInfo>> listGroups;
    private DownloadManageAdapter listAdapter;
    private AsyncImageCache asyncImageCache;
    private DownloadInfo info;
    private AppInfo appInfo;
    /**
     * Static, so a count set through setUpdateNum is seen by every instance; 0 hides the badge.
     */
    private static int updateNum = 0;
    private TextView updateNumView;
    @ViewInject(R.id.list)
    private DownloadExpandableListView listView;
    private View header;
    private HomeFragment home;

    public MgrView(Context context, HomeFragment home) {
    	super(context);
        this.home = home;
    }

    @OnClick(R.id.collection)
    public void enterFavorite(View v) {
    	Intent intent = new Intent(context, FavoriteAppActivity.class);
    	context.startActivity(intent);
    }
    
    @OnClick(R.id.download_update)
    public void enterUpdate(View v) {
        Intent it = new Intent(context,
                UpdateActivity.class);
        context.startActivity(it);

    }
    
    @OnClick(R.id.uninstall)
    public void enterUninstall(View v) {
        Intent it = new Intent(context,
                UninstallActivity.class);
        context.startActivity(it);

    }


    @Override
    public View onCreateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.tab_mgr, null, false);

        // Binds annotated fields and clicks found in the tab layout; the header is injected
        // separately because it is a separate view tree.
        ViewUtils.inject(this, view);
        initHeader(inflater);

        // A single AppInfo, created once and passed to getAppInfo on every child click.
        appInfo = new AppInfo();
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // Group 0 is the downloading list and group 1 the downloaded list, matching the
                // order initData adds them.
                info = listGroups.get(groupPosition).get(childPosition);
                Intent intent = new Intent(context, AppDetailActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("AppInfo", info.getAppInfo(appInfo));
                intent.putExtras(b);
                context.startActivity(intent);

                // Returning true marks the click as consumed.
                return true;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // When both groups are empty a long press is consumed and nothing opens; otherwise
                // the delete screen opens, e.g. one downloading item and no downloaded ones is
                // enough.
                if (listGroups.get(0).size() == 0
                        && listGroups.get(1).size() == 0) {
                    return true;
                } else {
                    Intent it = new Intent(context,
                            DownloadDelAcitvity.class);
                    context.startActivity(it);
                    return true;
                }
            }
        });

        return view;
    }



    private void initHeader(LayoutInflater inflater) {
        header = inflater.inflate(R.layout.tab_mgr_header, null);
        ViewUtils.inject(this, header);
    }

    private void initData() {
        // The outer list is made once and refilled from the manager's current lists on each
        // resume, so the adapter and the click listeners always read the same groups.
        if (listGroups == null) {
            listGroups = new ArrayList<List<DownloadInfo>>();
        }
        listGroups.clear();

        // This order fixes group indices 0 and 1, which the click handlers rely on.
        listGroups.add(DownloadManager.getInstance()
                .getDownloadingList());
        listGroups.add(DownloadManager.getInstance()
                .getDownloadedList());
    }
    
    public static void setUpdateNum(int update_num) {
    	updateNum = update_num;
    }
    
    public void initUpdateNum(){
    	// Looked up lazily in the header, so initHeader must already have run.
    	if(null == updateNumView) {
	        updateNumView = (TextView) header.findViewById(R.id.update_num);
    	}
        // Without an update list in UpdateUtils the count is forced to 0; otherwise
        // setActualUpdateAppsinfo runs and the badge shows whatever updateNum holds afterward.
        if (null != UpdateUtils.mUpdateAppsinfolist) {
            UpdateUtils.setActualUpdateAppsinfo();
        } else {
        	setUpdateNum(0);
        }
        // E.g. a count of 3 shows "3" on the badge; 0 hides it.
        if (0 != updateNum) {
            updateNumView.setText(String.valueOf(updateNum));
            updateNumView.setVisibility(View.VISIBLE);
        } else {
        	updateNumView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {

        Log.i("gchk", TAG + "onResume");
        asyncImageCache = AsyncImageCache.from(context);

        initData();
        initUpdateNum();

        // onResume repeats, so the header is added only once; on the first resume it is added
        // before setAdapter, which older ListView versions require.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(header);
        }

        // The adapter is built once over listGroups; since initData refills that same object,
        // later resumes only need updateAdapter.
        if (listAdapter == null) {
            listAdapter = new DownloadManageAdapter(listGroups, asyncImageCache);
            listView.setAdapter(listAdapter);
        } else {
            listAdapter.updateAdapter();
        }

        // Every group is expanded on each resume, and setGroupIndicator(null) hides the group
        // arrow.
        for (int i = 0; i < listGroups.size(); i++) {
            listView.expandGroup(i);
        }
        listView.setGroupIndicator(null);
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    public void onPause() {
        // Image loading stops while paused; onResume fetches a cache again.
        super.onPause();
        Log.i("gchk", TAG + "onPause");
        if (asyncImageCache != null) {
            asyncImageCache.stop();
        }
    }

    @Override
    public void onDestroy() {
        Log.i("gchk", TAG + "onDestroy");
        // Stopped and dropped so the destroyed view keeps no cache.
        if (asyncImageCache != null) {
            asyncImageCache.stop();
            asyncImageCache = null;
        }
    }

    @Override
    public void showOfflineHintInView(boolean hint) {
    }

    @Override
    public void showOfflineHintInView() {
    }

    @Override
    public void disableView() {
        // Both trees are walked because the header sits outside the view returned by getView.
        if(getView() == null || header == null)
            return;
        Tools.setAllViewDisable((ViewGroup) getView());
        Tools.setAllViewDisable((ViewGroup) header);
    }

    @Override
    public void enableView() {
        if(getView() == null || header == null)
            return;
        Tools.setAllViewEnable((ViewGroup) getView());
        Tools.setAllViewEnable((ViewGroup) header);
    }
}
