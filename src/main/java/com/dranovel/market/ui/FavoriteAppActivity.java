/*
 * Shows the apps the user has marked as favorites: on every resume it reads all rows of the
 * favorites content provider into a list of AppInfo, wraps that list in a fresh FavoriteAppAdapter
 * and opens AppDetailActivity for a tapped row. A ListEmptyListener made in onCreate swaps the
 * list for a hint text when there are no rows, and the same listener is also handed to the
 * adapter. onPause walks the download manager's downloading and downloaded lists and detaches
 * manager-screen callbacks and tags. An offline banner follows the current network state, and its
 * button opens the system settings.
 */
package com.dranovel.market.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.BaseActivity;
import com.dranovel.market.R;
import com.dranovel.market.databases.Utils;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.ui.adapter.FavoriteAppAdapter;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏界面
 */
@ContentView(R.layout.favorite_activity)
public class FavoriteAppActivity extends BaseActivity{
    @ViewInject(R.id.favorite_app_list)
    private ListView mFavoriteAppList;
    @ViewInject(R.id.no_favorite_hint)
    private TextView mNoFavoriteAppHint;
    @ViewInject(R.id.offline_hint)
    private View mOfflineHint;
    /**
     * Rows read from the favorites provider, cleared and refilled on every resume and shared by
     * reference with the adapter and the click listener, so a list position maps straight to an
     * entry.
     */
    private List<AppInfo> mAppInfoList;
    /**
     * Only written by the item click listener, just before the entry is sent to the detail screen.
     */
    private AppInfo mAppInfo;
    private FavoriteAppAdapter mListAdapter;
    private AsyncImageCache mAsyncImageCache;

    /**
     * Built in onCreate, which the lifecycle runs before onResume, where it is passed to the
     * adapter and called.
     */
    ListEmptyListener mEmptyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content view is installed, so this stays
        // ahead of ViewUtils.inject and any layout it applies.
        requestWindowFeature(Window.FEATURE_NO_TITLE);		//去除Title

        ViewUtils.inject(this);
        // Created here so the list exists before the first onResume clears and fills it.
        mAppInfoList = new ArrayList<AppInfo>();
        mEmptyListener = new ListEmptyListener() {

            @Override
            public void onListEmpty(boolean empty) {
                if (empty) {
                    mFavoriteAppList.setVisibility(View.GONE);
                    mNoFavoriteAppHint.setVisibility(View.VISIBLE);
                }else{
                    mNoFavoriteAppHint.setVisibility(View.GONE);
                    mFavoriteAppList.setVisibility(View.VISIBLE);
                }
            }
        };

        new TitleSimpleView(this, R.string.favorite_app_page_title);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 移除下载列表中管理界面的回调监听器
        List<DownloadInfo> downloadingList = DownloadManager.getInstance().getDownloadingList();
        for(DownloadInfo info : downloadingList){
            DownloadHandler handler = info.getHandler();
            if(handler != null){      //如果有句柄的话，尝试获取回调
                DownloadCallBack downloadCallBack = handler.getCallBack();
                if(downloadCallBack instanceof DownloadManager.ManagerCallBack){    //回调是管理界面的回调，移除它
                    DownloadManager.ManagerCallBack callBack = (DownloadManager.ManagerCallBack) downloadCallBack;
                    if(callBack.getBaseCallBack() != null){
                        callBack.setBaseCallBack(null);
                    }
                    if(callBack.getCancelCallBack() != null){
                        callBack.setCancelCallBack(null);
                    }
                }
                // The tag is cleared for every callback reached through a handler, whether or not
                // it is a ManagerCallBack.
                downloadCallBack.setTag(null);
            }
        }
        // The downloaded list is handled the same way as the downloading list above.
        List<DownloadInfo> downloadedList = DownloadManager.getInstance().getDownloadedList();
        for(DownloadInfo info : downloadedList){
            DownloadHandler handler = info.getHandler();
            if(handler != null){      //如果有句柄的话，尝试获取回调
                DownloadCallBack downloadCallBack = handler.getCallBack();
                if(downloadCallBack instanceof DownloadManager.ManagerCallBack){    //回调是管理界面的回调，移除它
                    DownloadManager.ManagerCallBack callBack = (DownloadManager.ManagerCallBack) downloadCallBack;
                    if(callBack.getBaseCallBack() != null){
                        callBack.setBaseCallBack(null);
                    }
                    if(callBack.getCancelCallBack() != null){
                        callBack.setCancelCallBack(null);
                    }
                }
                downloadCallBack.setTag(null);
            }
        }
        Log.i("gchk", "删除界面移除了所有监听器");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAsyncImageCache = AsyncImageCache.from(this);
        // Cleared before reloading, otherwise each resume would append a second copy of every
        // favorite.
        if(mAppInfoList != null){
            mAppInfoList.clear();
        }
        getFavoriteAppsFromDB();    //从数据库中获取所有收藏的应用
        // A new adapter is built on each resume and bound to the just-refilled list.
        mListAdapter = new FavoriteAppAdapter(this, mAppInfoList, mAsyncImageCache, mEmptyListener);
        mFavoriteAppList.setAdapter(mListAdapter);

        mFavoriteAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added to this list, so position indexes mAppInfoList
                // directly.
                mAppInfo = mAppInfoList.get(position);
                Intent intent = new Intent(FavoriteAppActivity.this, AppDetailActivity.class);
                Bundle bundle = new Bundle();
                // The extra key must match the key the detail screen reads the AppInfo from.
                bundle.putSerializable("AppInfo", mAppInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Syncs visibility with the fresh data: zero rows hides the list and shows the hint, one
        // or more rows does the reverse.
        mEmptyListener.onListEmpty(mAppInfoList.isEmpty());
        refreshOfflineHint();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled; super is still called after finish.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 创建收藏夹的监听器，如果收藏列表为空，显示提示信息
     */
    public interface ListEmptyListener{
        /**
         * empty is true when the favorites list has no entries.
         */
        void onListEmpty(boolean empty);
    }

    /**
     * 从数据库中获得收藏应用的信息
     */
    private void getFavoriteAppsFromDB() {
        ContentResolver cr = getContentResolver();
        // A null projection returns every column, with no selection and the provider's default
        // order.
        Cursor apps = cr.query(Utils.FavoritesAppColumns.CONTENT_URI,null, null, null, null);
        // Places the cursor before the first row so the loop visits every row from the first; with
        // zero rows the body never runs and the list stays empty.
        apps.moveToPosition(-1);
        while (apps.moveToNext()) {
            AppInfo appInfo = new AppInfo();
            // Each column index is looked up by name for every row, so the provider's column order
            // does not matter.
            appInfo.setId(apps.getInt(apps.getColumnIndex("appId")));
            appInfo.setName(apps.getString(apps.getColumnIndex("name")));
            appInfo.setImgUrl(apps.getString(apps.getColumnIndex("imgUrl")));
            appInfo.setpName(apps.getString(apps.getColumnIndex("pName")));
            appInfo.setDownUrl(apps.getString(apps.getColumnIndex("downUrl")));
            appInfo.setMd5(apps.getString(apps.getColumnIndex("md5")));
            appInfo.setFileSize(apps.getLong(apps.getColumnIndex("fileSize")));
            appInfo.setDownTm(apps.getInt(apps.getColumnIndex("downTm")));
            appInfo.setBrief(apps.getString(apps.getColumnIndex("brief")));
            appInfo.setVerCode(apps.getInt(apps.getColumnIndex("verCode")));
            appInfo.setVerName(apps.getString(apps.getColumnIndex("verName")));
            appInfo.setIntegral(apps.getInt(apps.getColumnIndex("integral")));
            appInfo.setLabel(apps.getString(apps.getColumnIndex("label")));
            mAppInfoList.add(appInfo);
        }
        // Closed once all rows are copied, releasing the cursor.
        apps.close();
    }

    /**
     * 控制离线提示的显示和隐藏
     */
    @Override
    public void showOfflineHint(boolean hint) {
        // The guard skips the update if the offline view was not injected.
        if (mOfflineHint != null) {
            if (hint) {
                mOfflineHint.setVisibility(View.VISIBLE);
            } else {
                mOfflineHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 响应网络设置按钮被点击
     */
    @OnClick(R.id.network_setting)
    public void switchToNetworkSetting(View v) {
        Intent intent=new Intent();
        // ACTION_SETTINGS opens the main system settings screen, not a specific network page.
        intent.setAction(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    /**
     * 根据网络连接的状态来控制离线提示的显示和隐藏
     */
    @Override
    public void showOfflineHint() {
        // An available network hides the banner; no network shows it.
        if (HttpMgr.isCurrNetworkAvailable(getApplicationContext())) {
            showOfflineHint(false);
        } else {
            showOfflineHint(true);
        }
    }
}
