/*
 * Shows the detail page for one app, which arrives in the launching intent as a serialized
 * AppInfo. It fetches the app's full details and then a recommendation list over HTTP, and it
 * drives the download, install and open button row from the download manager's state. onCreate
 * checks the extras and injects the views; init then wires the listeners, syncs the favourite
 * checkbox with a content provider, and starts the detail request. onResume looks the download up
 * by its URL, attaches an AppDetailDownloadCallBack to the manager's callback, and routes every
 * download event through updateDownloadState into enterDownloadState, which switches the visible
 * buttons and records mCurrentAppState. onDestroy detaches that callback, and favourites are
 * stored and removed by package name.
 */
package com.dranovel.market.ui;

import com.dranovel.market.AppConfig;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.dranovel.market.R;
import com.dranovel.market.databases.Utils;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppDetail;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.req.GetAppDetail;
import com.dranovel.market.net.req.GetGuessUlike;
import com.dranovel.market.net.resp.RespApkDetail;
import com.dranovel.market.net.resp.RespGuessUlike;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.view.DataLoadingProgressView;
import com.dranovel.market.view.ExpandableTextView;
import com.dranovel.market.view.TextualProgressBar;
import com.dranovel.market.view.ThumbnailContainer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout and every ViewInject field are bound by ViewUtils.inject in onCreate, so no injected
 * view may be touched before that call.
 */
@ContentView(R.layout.app_detail_activity)
public class AppDetailActivity extends Activity implements DataLoadingProgressView.ReLoadingListener,
        View.OnClickListener {
    /**
     * Created lazily wherever images are shown, then stopped and cleared in onPause, so every user
     * must null-check it and rebuild it first.
     */
    private AsyncImageCache asyncImageCache;
    /**
     * Filled only from a successful recommendation request made after the details have loaded.
     */
    @ViewInject(R.id.recommand_app_container)
    ThumbnailContainer mRecommandAppContainer;

    @ViewInject(R.id.thumbnail_container)
    ThumbnailContainer mShotImageContainer;

    /**
     * Switches between loading, success and failure; its reload action reaches onReLoading, which
     * runs the detail request again.
     */
    @ViewInject(R.id.loading_progress)
    private DataLoadingProgressView mLoadingProgress;
    private Platform platform;
    private List<View> mPageList;
    private RespGuessUlike mRespGuessUlike;
    private List<AppInfo> mRecommandAppList;
    /**
     * Screenshot paths from one comma-separated string in the detail response.
     */
    private String[] mShotPathList;

    @ViewInject(R.id.app_detail_page)
    private View mAppDetailPage;

    @ViewInject(R.id.app_detail_title)
    private TextView mAppDetailTitle;

    @ViewInject(R.id.app_detail_label)
    private TextView mAppDetailLabel;

    @ViewInject(R.id.app_detail_downtime)
    private TextView mAppDetailDowntime;

    @ViewInject(R.id.app_detail_size)
    private TextView mAppDetailFilesize;

    @ViewInject(R.id.app_detail_icon)
    private ImageView mAppDetailIcon;

    @ViewInject(R.id.app_detail_introduction)
    private ExpandableTextView mAppDetailInfo;
    private ActionBar mActionBar;
    /**
     * Taken from the detail response, so it may be null or fail isAppDetailInfolegal;
     * showAppDetailInfo reads it only after that check passes.
     */
    private AppDetail mAppDetail;
    /**
     * Non-null once onCreate gets past its checks; its download URL keys the DownloadManager
     * lookup and its package name keys the favourites table.
     */
    private AppInfo mAppInfo;
    private int mAppId;
    /**
     * The layout last applied; enterDownloadState uses it to skip repeated visibility changes, and
     * onClick uses it to choose between installing and opening.
     */
    private AppDownloadState mCurrentAppState = AppDownloadState.NONE;
    /**
     * Null means no download is known for this app, so a tap on the download button starts a new
     * one instead of installing.
     */
    private DownloadInfo mAppDownloadInfo;

    @ViewInject(R.id.app_detail_download_btn)
    private Button mAppDownloadBtn;

    @ViewInject(R.id.app_download_pause_btn)
    private TextView mDownloadPause;

    @ViewInject(R.id.app_download_resume_btn)
    private TextView mDownloadResume;

    @ViewInject(R.id.app_download_delete_btn)
    private TextView mDownloadDelete;

    @ViewInject(R.id.app_detail_download_progress)
    private TextualProgressBar mDownloadProgressBar;

    @ViewInject(R.id.app_detail_shared_btn)
    private TextView mAppShared;

    @ViewInject(R.id.app_detail_collect_btn)
    private CheckBox mCollectBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each missing piece finishes the activity and returns before views are injected; after
        // finish() in onCreate, Android skips onResume and goes to onDestroy, which only runs when
        // a download record exists.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        mAppInfo = (AppInfo) bundle.getSerializable("AppInfo");
        if (mAppInfo != null) {
            mAppId = mAppInfo.getId();
        } else {
            finish();
            return;
        }

        // Injection must come before init, because init configures the injected views at once.
        ViewUtils.inject(this);
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home item is the up arrow enabled in init, and it only closes this page.
        case android.R.id.home:
            finish();
            break;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_detail_menu, menu);
        return true;
    }

    private void showShare() {
    }

    /**
     * Builds a one-key share dialog; silent is passed straight through, and a null platform leaves
     * the choice of target to the user, which is how the share button calls it.
     */
    private void showShare(boolean silent, String platform) {
        // The SDK is initialised on every share rather than once per activity.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setVenueName("ShareSDK");
        oks.setVenueDescription("This is a beautiful place!");
        oks.setLatitude(23.056082F);
        oks.setLongitude(113.38571F);

        // 分享时Notification的图标和文字
        oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
        // title标题
        oks.setTitle(getString(R.string.app_detail_share));
        // titleUrl是标题的网路链接
        oks.setTitleUrl("http://sharesdk.cn");
        // text是分享文本
        oks.setText("\ufffd\ufffd\ufffd\u01f7\ufffd\ufffd\ufffd\ufffd\u0131\ufffd");
        // imagePath是图片的本地路径
        oks.setImagePath("/storage/emulated/1.png");
        // url是分享的链接
        oks.setUrl("http://sharesdk.cn");
        // comment是我对这条分享的评论
        oks.setComment("\ufffd\ufffd\ufffd\u01f2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0131\ufffd");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl("http://sharesdk.cn");

        // Set before show, since the dialog reads its options when it opens.
        oks.setSilent(silent);
        // 指定分享平台
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Wires the header, button listeners and favourite state, then starts the first detail load;
     * it is called once, after injection.
     */
    private void init() {
        mActionBar = getActionBar();
        // Makes the up arrow appear; its tap is handled as android.R.id.home in
        // onOptionsItemSelected.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle(mAppInfo.getName());
        mLoadingProgress.setOnRefreshListener(this);
        mDownloadPause.setOnClickListener(this);
        mDownloadResume.setOnClickListener(this);

        mAppShared.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showShare(false, null);
            }
        });

        mDownloadDelete.setOnClickListener(this);
        mAppDownloadBtn.setOnClickListener(this);
        // Toggling the checkbox writes to or deletes from the favourites provider at once, with no
        // separate save step.
        mCollectBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addFavoritesApps(mAppInfo);
                } else {
                    deleteFavoritesApps(mAppInfo);
                }
            }
        });
        // The listener is attached before this initial setChecked, so a change here calls
        // addFavoritesApps, whose isFavoriteApp guard keeps a second row from being inserted.
        if (isFavoriteApp(mAppInfo)) {
            mCollectBtn.setChecked(true);
        } else {
            mCollectBtn.setChecked(false);
        }
        reloadAddDetailInfo();
    }

    /**
     * Shared by the first load and by the reload action: it hides stale content and shows the
     * spinner before sending the request.
     */
    public void reloadAddDetailInfo() {
        mAppDetailPage.setVisibility(View.GONE);
        mLoadingProgress.setLoadingState();
        getAppDetailInfo();
    }

    /**
     * With true it fills every field from mAppDetail and shows the page; with false it hides the
     * page and shows the failure view.
     */
    public void showAppDetailInfo(boolean isShow) {
        if (isShow) {

            mAppDetailTitle.setText(mAppDetail.getApkName());
            mAppDetailLabel.setText(mAppDetail.getLabel());

            // The download count comes from the intent's AppInfo, not from the detail response.
            mAppDetailDowntime.setText(Tools.calcDownloadTimes(getApplicationContext(),
                    mAppInfo.getDownTm()));
            mAppDetailFilesize.setText(Tools.convertBToBig(mAppDetail.getFileSize()));
            mAppDetailInfo.setText(mAppDetail.getDesc());
            mAppDetailInfo.setBottomTitle(mAppDetail.getVerName());

            // A value like "a.png,b.png" gives two paths; an empty string still gives one empty
            // entry.
            mShotPathList = mAppDetail.getShotImg().split(",");

            mPageList = new ArrayList<View>();

            // Needed because onPause may have cleared the cache since it was last used.
            if (asyncImageCache == null) {
                asyncImageCache = AsyncImageCache.from(this);
            }
            mShotImageContainer.initShortCutImageList(mShotPathList, asyncImageCache);

            asyncImageCache.displayImage(true, mAppDetailIcon, R.drawable.item_default_logo,
                    new AsyncImageCache.NetworkImageGenerator(mAppDetail.getIconUrl(),
                            mAppDetail.getIconUrl()), true);

            // Recommendations are asked for only after a valid detail response, so a failed load
            // never fills that container.
            getRecommandAppInfo(mAppId);
            mLoadingProgress.setLoadSuccess();
            mAppDetailPage.setVisibility(View.VISIBLE);
        } else {
            mAppDetailPage.setVisibility(View.GONE);
            mLoadingProgress.setLoadFailState();
        }
    }

    /**
     * Posts the app id and, on success, hands the parsed list to the recommendation container; a
     * network failure is ignored and the container keeps what it had.
     */
    public void getRecommandAppInfo(int appId) {
        GetGuessUlike ggu = new GetGuessUlike();
        ggu.setAppid(appId);

        HttpMgr.post(AppConfig.URL_GUESS_ULIKE, ggu, new IResponseCallBack() {

            @Override
            public void onSuccess(String result) {
                try {
                    mRespGuessUlike = new Gson().fromJson(result, RespGuessUlike.class);
                } catch (JsonSyntaxException e) {
                    // 返回的不是JSON（如错误页），同空回复
                    mRespGuessUlike = null;
                }
                // A null response or one without a list passes null to the container, so the
                // container gets either a list or null.
                mRecommandAppList = mRespGuessUlike != null ? mRespGuessUlike.getAppLst() : null;
                if (asyncImageCache == null) {
                    // This path builds the cache from the application context, unlike
                    // showAppDetailInfo, which uses the activity.
                    asyncImageCache = AsyncImageCache.from(getApplicationContext());
                }
                mRecommandAppContainer
                        .initShortCutImageList(mRecommandAppList, asyncImageCache);
            }

            @Override
            public void onFailure(String msg) {
            }

        });
    }

    /**
     * Posts the stored app id; the response decides between filling the page and showing the
     * failure view, with a toast on parse success or network failure.
     */
    private void getAppDetailInfo() {
        GetAppDetail gad = new GetAppDetail();
        gad.setAppid(mAppId);
        HttpMgr.post(AppConfig.URL_APP_DETAIL, gad, new IResponseCallBack() {

            @Override
            public void onSuccess(String result) {
                // Staying null on a parse error and Gson returning null for an empty body both
                // lead to the same failure branch.
                RespApkDetail rad = null;
                try {
                    rad = new Gson().fromJson(result, RespApkDetail.class);
                } catch (JsonSyntaxException e) {
                    // 返回的不是JSON（如错误页），同空回复
                }
                if (rad != null) {
                    Toast.makeText(getApplicationContext(), R.string.get_app_info_success,
                            Toast.LENGTH_SHORT).show();
                    mAppDetail = rad.getDetailInfo();
                    // A parsed response whose detail is missing or incomplete still shows the
                    // failure view, through showAppDetailInfo(false).
                    showAppDetailInfo(isAppDetailInfolegal(mAppDetail));
                } else {
                    mLoadingProgress.setLoadFailState();
                }
            }

            @Override
            public void onFailure(String msg) {
                Toast.makeText(getApplicationContext(), R.string.get_app_info_failed,
                        Toast.LENGTH_SHORT).show();
                mLoadingProgress.setLoadFailState();
            }
        });
    }

    /**
     * Accepts details only when the package name, version name and download URL are non-empty and
     * the version code is not negative; for example, a version code of 0 passes and -1 fails.
     */
    private boolean isAppDetailInfolegal(AppDetail ad) {
        if (ad == null) {
            return false;
        }
        String pName = ad.getpName();
        int verCode = ad.getVerCode();
        String verName = ad.getVerName();
        String downUrl = ad.getDownUrl();

        if (pName == null || pName.isEmpty()) {
            return false;
        }

        if (verCode < 0) {
            return false;
        }

        if (verName == null || verName.isEmpty()) {
            return false;
        }

        if (downUrl == null || downUrl.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void onReLoading() {
        reloadAddDetailInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A stopped cache is dropped instead of kept, so the next image display builds a fresh
        // one.
        if (asyncImageCache != null) {
            asyncImageCache.stop();
            asyncImageCache = null; // 停止的缓存不再加载，下次用时重新取
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the download state each time the page returns to the foreground, so progress
        // made elsewhere, or a deleted download, shows correctly.
        getDownloadInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the callback's base listener and tag so later download events no longer reach
        // this activity or its views.
        if (mAppDownloadInfo != null) {
            DownloadHandler handler = mAppDownloadInfo.getHandler();
            if (handler != null) {
                DownloadCallBack callback = handler.getCallBack();
                if (callback instanceof DownloadManager.ManagerCallBack) {
                    DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callback;
                    if (managerCallBack.getBaseCallBack() != null) {
                        managerCallBack.setBaseCallBack(null);
                    }
                }
                callback.setTag(null);
            }
        }
    }

    /**
     * Returns -1 when the package is not installed or the lookup throws; since valid details need
     * a version code of 0 or more, -1 always counts as older.
     */
    public int getAppVersion(String pName) {

        int versionCode = -1;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(pName, 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Chooses one of three paths: a finished download, an unfinished download, or no record at
     * all; each ends in exactly one updateDownloadState call.
     */
    private void getDownloadInfo() {

        DownloadInfo d_info = DownloadManager.getInstance().queryDownloadInfo(
                mAppInfo.getDownUrl());

        if (d_info != null) {

            // For a finished file, a lower installed version (for example installed 3, offered 5)
            // offers Install, while an equal or newer one offers Open.
            if (d_info.getState() == DownloadHandler.State.SUCCESS) {
                mAppDownloadInfo = d_info;
                if (Tools.getPackageInfo(mAppInfo.getpName()) != null) {
                    int installedAppVCode = getAppVersion(mAppInfo.getpName());
                    if (installedAppVCode < mAppInfo.getVerCode()) {
                        updateDownloadState(AppDownloadState.SUCCESS);
                    } else {
                        updateDownloadState(AppDownloadState.INSTALL);
                    }
                } else {
                    updateDownloadState(AppDownloadState.SUCCESS);
                }
            } else {
                // Attaches this page's callback only when none is set, so repeated resumes do not
                // replace it, and tags the callback with the current activity.
                DownloadHandler handler = d_info.getHandler();
                if (handler != null) {
                    DownloadCallBack callback = handler.getCallBack();
                    if (callback instanceof DownloadManager.ManagerCallBack) {
                        DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callback;
                        if (managerCallBack.getBaseCallBack() == null) {
                            managerCallBack.setBaseCallBack(new AppDetailDownloadCallBack());
                        }
                    }
                    callback.setTag(this);
                }

                mAppDownloadInfo = d_info;

                updateDownloadState(d_info);
            }
        } else {
            // With no record, the installed version decides the button: equal or newer shows Open,
            // older shows Update, and not installed shows Download.
            if (Tools.getPackageInfo(mAppInfo.getpName()) != null) {
                int vCode = getAppVersion(mAppInfo.getpName());
                if (vCode >= mAppInfo.getVerCode()) {
                    updateDownloadState(AppDownloadState.INSTALL);
                } else {
                    updateDownloadState(AppDownloadState.UPDATE);
                }
            } else {
                updateDownloadState(AppDownloadState.NONE);
            }
            // 下载管理中已无此下载（如已在别处删除）：不再沿用旧的下载信息，点下载重新开始
            mAppDownloadInfo = null;
        }
    }

    /**
     * Maps a download's live state onto the layout; resetting mCurrentAppState first makes
     * enterDownloadState re-apply the views even when the state has not changed.
     */
    private void updateDownloadState(DownloadInfo info) {

        mCurrentAppState = AppDownloadState.NONE;
        if (info != null) {
            int percent = 0;
            switch (info.getState()) {

            case WAITING:

                enterDownloadState(AppDownloadState.WAITING);
                break;

            case DOWNLOADING:

                enterDownloadState(AppDownloadState.DOWNLOADING);

                // A file size of 0 or below leaves the bar at 0; otherwise finished times 100 is
                // divided by size, so 2,500,000 of 10,000,000 bytes gives 25.
                if (info.getFileSize() == 0) {
                    percent = 0;
                } else if (info.getFileSize() > 0) {
                    percent = (int) ((info.getFinishedSize() * 100) / info.getFileSize());
                }

                mDownloadProgressBar.setProgress(percent);

                break;
            case FAILURE:

                enterDownloadState(AppDownloadState.FAILURE);

                break;
            case CANCELLED:

                enterDownloadState(AppDownloadState.CANCELLED);
                break;
            case SUCCESS:

                enterDownloadState(AppDownloadState.SUCCESS);

                break;
            // Paused downloads use the same percentage, set before switching layouts, so the bar
            // still shows where the download stopped.
            case STOP:
                if (info.getFileSize() == 0) {
                    percent = 0;
                } else if (info.getFileSize() > 0) {
                    percent = (int) ((info.getFinishedSize() * 100) / info.getFileSize());
                }

                mDownloadProgressBar.setProgress(percent);

                enterDownloadState(AppDownloadState.STOP);

                break;
            // Any other handler state leaves the views as they were, while mCurrentAppState stays
            // NONE from the reset above.
            default:
                break;
            }
        }
    }

    /**
     * Used for states worked out from the installed package or a finished file; only SUCCESS,
     * UPDATE and INSTALL pass through, and every other value shows the plain Download button.
     */
    private void updateDownloadState(AppDownloadState state) {

        mCurrentAppState = AppDownloadState.NONE;
        switch (state) {
        case SUCCESS:
            enterDownloadState(AppDownloadState.SUCCESS);
            break;
        case UPDATE:
            enterDownloadState(AppDownloadState.UPDATE);
            break;
        case INSTALL:
            enterDownloadState(AppDownloadState.INSTALL);
            break;
        default:
            enterDownloadState(AppDownloadState.NONE);
            break;

        }
    }

    /**
     * Toggles between two rows: the action row (main button, favourite, share) and the progress
     * row (bar, pause, resume, delete); each case records the state it reached.
     */
    private void enterDownloadState(AppDownloadState destState) {
        switch (destState) {
        case NONE:
            mAppDownloadBtn.setText(R.string.state_download);

            mAppDownloadBtn.setVisibility(View.VISIBLE);
            mCollectBtn.setVisibility(View.VISIBLE);
            mAppShared.setVisibility(View.VISIBLE);

            mDownloadProgressBar.setVisibility(View.GONE);
            mDownloadPause.setVisibility(View.GONE);
            mDownloadResume.setVisibility(View.GONE);
            mDownloadDelete.setVisibility(View.GONE);

            mCurrentAppState = destState;
            break;
        case WAITING:

            // WAITING and DOWNLOADING show the same progress row, both with Pause visible and
            // Resume hidden.
            if (mCurrentAppState != AppDownloadState.WAITING) {

                mAppDownloadBtn.setVisibility(View.GONE);
                mCollectBtn.setVisibility(View.GONE);
                mAppShared.setVisibility(View.GONE);
                mDownloadResume.setVisibility(View.GONE);

                mDownloadProgressBar.setVisibility(View.VISIBLE);
                mDownloadPause.setVisibility(View.VISIBLE);
                mDownloadDelete.setVisibility(View.VISIBLE);

            }

            mCurrentAppState = destState;
            break;
        case DOWNLOADING:
            if (mCurrentAppState != AppDownloadState.DOWNLOADING) {
                mAppDownloadBtn.setVisibility(View.GONE);
                mCollectBtn.setVisibility(View.GONE);
                mAppShared.setVisibility(View.GONE);

                mDownloadProgressBar.setVisibility(View.VISIBLE);
                mDownloadPause.setVisibility(View.VISIBLE);
                mDownloadResume.setVisibility(View.GONE);
                mDownloadDelete.setVisibility(View.VISIBLE);

            }
            mCurrentAppState = destState;
            break;
        // Uses the STOP layout and then overwrites the recorded state with FAILURE, so a later
        // STOP still re-applies its views.
        case FAILURE:
            // 下载失败同暂停：显示继续按钮，点击重新下载
            enterDownloadState(AppDownloadState.STOP);
            mCurrentAppState = destState;
            break;
        // Only records the state; the views stay as they were.
        case CANCELLED:

            mCurrentAppState = destState;
            break;
        // Puts the action row back with the button labelled Install, which onClick handles by
        // opening the downloaded APK.
        case SUCCESS:
            if (mCurrentAppState != AppDownloadState.SUCCESS) {
                mDownloadPause.setVisibility(View.GONE);
                mDownloadProgressBar.setVisibility(View.GONE);
                mDownloadResume.setVisibility(View.GONE);

                mDownloadDelete.setVisibility(View.GONE);

                mAppDownloadBtn.setVisibility(View.VISIBLE);
                mAppDownloadBtn.setText(R.string.state_install);

                mCollectBtn.setVisibility(View.VISIBLE);
                mAppShared.setVisibility(View.VISIBLE);

            }

            mCurrentAppState = destState;
            break;
        case STOP:
            if (mCurrentAppState != AppDownloadState.STOP) {
                mAppDownloadBtn.setVisibility(View.GONE);
                mCollectBtn.setVisibility(View.GONE);
                mAppShared.setVisibility(View.GONE);

                mDownloadPause.setVisibility(View.GONE);
                mDownloadProgressBar.setVisibility(View.VISIBLE);
                mDownloadResume.setVisibility(View.VISIBLE);

                mDownloadDelete.setVisibility(View.VISIBLE);
            }

            mCurrentAppState = destState;
            break;
        // The Update label leads onClick to start a new download, because this path leaves
        // mAppDownloadInfo null.
        case UPDATE:
            if (mCurrentAppState != AppDownloadState.UPDATE) {
                mDownloadPause.setVisibility(View.GONE);
                mDownloadProgressBar.setVisibility(View.GONE);
                mDownloadResume.setVisibility(View.GONE);

                mDownloadDelete.setVisibility(View.GONE);

                mAppDownloadBtn.setVisibility(View.VISIBLE);
                mAppDownloadBtn.setText(R.string.state_update);

                mCollectBtn.setVisibility(View.VISIBLE);
                mAppShared.setVisibility(View.VISIBLE);

            }

            mCurrentAppState = destState;
            break;
        // The Open label leads onClick to launch the installed app.
        case INSTALL:
            if (mCurrentAppState != AppDownloadState.INSTALL) {
                mDownloadPause.setVisibility(View.GONE);
                mDownloadProgressBar.setVisibility(View.GONE);
                mDownloadResume.setVisibility(View.GONE);

                mDownloadDelete.setVisibility(View.GONE);

                mAppDownloadBtn.setVisibility(View.VISIBLE);
                mAppDownloadBtn.setText(R.string.state_open);

                mCollectBtn.setVisibility(View.VISIBLE);
                mAppShared.setVisibility(View.VISIBLE);

            }

            mCurrentAppState = destState;
            break;
        // Reached by STARTED, which records the state and changes no views.
        default:
            mCurrentAppState = destState;
            break;
        }
    }

    /**
     * Every download event is routed through the same refresh, so the page follows the state
     * carried by info rather than which event fired.
     */
    private class AppDetailDownloadCallBack extends DownloadCallBack {

        @Override
        public void onCreate(DownloadInfo info) {
            updateDownloadState(info);
        }

        @Override
        public void onStart(DownloadInfo info) {
            updateDownloadState(info);
        }

        @Override
        public void onDownloading(DownloadInfo info, long speed) {
            updateDownloadState(info);
        }

        @Override
        public void onStopping(DownloadInfo info) {
            updateDownloadState(info);
        }

        @Override
        public void onStop(DownloadInfo info) {
            updateDownloadState(info);
        }

        @Override
        public void onFailed(DownloadInfo info) {
            updateDownloadState(info);
        }

        @Override
        public void onSuccess(DownloadInfo info) {
            updateDownloadState(info);
        }

        @Override
        public void onCancel(DownloadInfo info) {
            updateDownloadState(info);
        }

    }

    /**
     * Handles pause, resume and the main button; pause and resume do nothing when no download is
     * known.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.app_download_pause_btn:
            if (mAppDownloadInfo != null) {
                DownloadManager.getInstance().pauseDownload(mAppDownloadInfo);
            }
            break;
        case R.id.app_download_resume_btn:

            if (mAppDownloadInfo != null) {
                // After resuming, the page callback is attached again in the same way as for a
                // fresh start, and the views are redrawn from the info's current state.
                DownloadManager.getInstance().resumeDownload(mAppDownloadInfo);

                DownloadHandler resumeHandler = mAppDownloadInfo.getHandler();
                if (resumeHandler != null) {
                    DownloadCallBack callback = resumeHandler.getCallBack();
                    if (callback instanceof DownloadManager.ManagerCallBack) {
                        DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callback;
                        if (managerCallBack.getBaseCallBack() == null) {
                            managerCallBack.setBaseCallBack(new AppDetailDownloadCallBack());
                        }
                    }
                    callback.setTag(this);
                }

                updateDownloadState(mAppDownloadInfo);
            }
            break;
        case R.id.app_detail_download_btn:
            // A known download or an installed, current app means install or open; any other state
            // in that branch, such as a running download, does nothing.
            if (mAppDownloadInfo != null || mCurrentAppState == AppDownloadState.INSTALL) {

                if (mCurrentAppState == AppDownloadState.SUCCESS) {
                    // The file path joins the directory, file name, an underscore, the version
                    // code and ".apk"; for example, name "game" with version 7 gives "game_7.apk"
                    // inside that directory.
                    Tools.installApp(
                            this,
                            mAppDownloadInfo.getFilePath() + mAppDownloadInfo.getFileName() + "_"
                                    + mAppInfo.getVerCode() + ".apk");
                } else if (mCurrentAppState == AppDownloadState.INSTALL) {
                    Intent it = Tools.getLanucherIntent(this, mAppInfo.getpName(), false);
                    startActivity(it);
                }

            } else {
                // A new DownloadInfo is built from the intent's AppInfo and started, then the page
                // callback is attached and the first state is drawn.
                mAppDownloadInfo = new DownloadInfo(mAppInfo);

                DownloadManager.getInstance().startDownload(mAppDownloadInfo);

                DownloadHandler handler = mAppDownloadInfo.getHandler();
                if (handler != null) {
                    DownloadCallBack callback = handler.getCallBack();
                    if (callback instanceof DownloadManager.ManagerCallBack) {
                        DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callback;
                        if (managerCallBack.getBaseCallBack() == null) {
                            managerCallBack.setBaseCallBack(new AppDetailDownloadCallBack());
                        }
                    }
                    callback.setTag(this);
                }

                updateDownloadState(mAppDownloadInfo);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Each state carries a fixed numeric code; valueOf(int) maps codes back, so 6 gives STOP and
     * any unlisted code, such as 42, gives NONE.
     */
    public enum AppDownloadState {

        NONE(-1), WAITING(0), STARTED(1), DOWNLOADING(2), FAILURE(3), CANCELLED(4), SUCCESS(5), STOP(
                6), UPDATE(7), INSTALL(8);

        private AppDownloadState(int value) {
            this.value = value;
        }

        private int value = 0;

        /**
         * Overloads the enum's built-in valueOf(String) and takes numeric codes instead.
         */
        public static AppDownloadState valueOf(int value) {
            switch (value) {
            case 0:
                return WAITING;
            case 1:
                return STARTED;
            case 2:
                return DOWNLOADING;
            case -1:
                return NONE;
            case 3:
                return FAILURE;
            case 4:
                return CANCELLED;
            case 5:
                return SUCCESS;
            case 6:
                return STOP;
            case 7:
                return UPDATE;
            case 8:
                return INSTALL;
            default:
                return NONE;
            }
        }

        public int value() {
            return value;
        }
    }

    /**
     * Counts favourites rows with this package name; a null or empty name returns false without a
     * query, and the cursor is closed before returning.
     */
    private boolean isFavoriteApp(AppInfo appinfo) {
        String pName = appinfo.getpName();
        if (null != pName && !pName.isEmpty()) {
            ContentResolver cr = getContentResolver();
            Cursor apps = cr.query(Utils.FavoritesAppColumns.CONTENT_URI, null, "pName == ?",
                    new String[] {
                        pName
                    }, null);
            boolean exist = (apps != null && apps.getCount() != 0);
            if (apps != null) {
                apps.close();
            }
            return exist;
        }
        return false;
    }

    /**
     * Returns true after inserting one row, and false when the package is already a favourite; the
     * keys must match the favourites provider's column names.
     */
    private boolean addFavoritesApps(AppInfo info) {
        if (!isFavoriteApp(info)) {
            ContentValues cv = new ContentValues();
            cv.put("appId", info.getId());
            cv.put("name", info.getName());
            cv.put("imgUrl", info.getImgUrl());
            cv.put("pName", info.getpName());
            cv.put("downUrl", info.getDownUrl());
            cv.put("md5", info.getMd5());
            cv.put("fileSize", info.getFileSize());
            cv.put("downTm", info.getDownTm());
            cv.put("brief", info.getBrief());
            cv.put("verCode", info.getVerCode());
            cv.put("verName", info.getVerName());
            cv.put("integral", info.getIntegral());
            cv.put("label", info.getLabel());

            getContentResolver().insert(Utils.FavoritesAppColumns.CONTENT_URI, cv);

            return true;
        }

        return false;
    }

    /**
     * Returns the number of rows deleted for this package name, or -1 when the name is null or
     * empty, in which case no query is made.
     */
    private int deleteFavoritesApps(AppInfo appinfo) {
        String pName = appinfo.getpName();
        if (null != pName && !pName.isEmpty()) {
            return getContentResolver().delete(Utils.FavoritesAppColumns.CONTENT_URI, "pName == ?",
                    new String[] {
                        pName
                    });
        }
        return -1;
    }
}
