/*
 * Runs the market app's own update in one of two ways. The silent path downloads the package,
 * checks it and, if it matches, installs it, using root when available. The normal path shows a
 * progress notification and hands the finished package to the installer. Both use SelfDwnHandler,
 * whose background callbacks only store a percentage; a handler on a dedicated looper thread polls
 * that value every half second and redraws the notification. The singleton keeps the shared
 * notification, builder and in-progress flag across calls.
 */
package com.dranovel.market.updateself;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import com.dranovel.market.AppConfig;
import com.dranovel.market.Market;
import com.dranovel.market.R;
import com.dranovel.market.tools.Tools;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

/**
 * @Description: 自更新辅助类
 */
public class SelfUpdateUtils {

    /* 显示正在下载的样式 */
    private static final int NOTI_DOWNLOADING = 10010;
    /* 开始下载并更新进度条已下载的百分比 */
    private static final int MSG_DOWNLOAD_REFRESH = 10011;
    
    /**
     * Created lazily by getInstance.
     */
    private static SelfUpdateUtils mInstance;
    
    /**
     * Stops updateSelfNormal from starting a second download; it is cleared on success or failure.
     */
    private boolean isUpdateInProcess;
    private Notification mNotification;
    /**
     * Created together with the looper. createDownloadedNotification replaces it with a fresh
     * builder, and later downloading notifications reuse that one.
     */
    private NotificationCompat.Builder mBuilder;
    
    /**
     * Version code of the latest request, used to rebuild the apk path after download.
     */
    private int mVerCode;
    
    private NotificationManager mNotificationManager;
    /**
     * Written by the download thread and read by the refresh handler: -1 means failed, 100 means
     * done, 0 to 99 means in progress.
     */
    private int mDownloadedPercent;
    /**
     * Lock for the check-and-set of isUpdateInProcess.
     */
    private Object mLockToken = new Object();
    
    private Handler mHandler;
    /**
     * Static, so only one looper thread is started for the process.
     */
    private static Looper mLooper = null;
    
    /**
     * Self-rescheduling poll that redraws the download notification from mDownloadedPercent.
     */
    class RefreshHandler extends Handler {

        public RefreshHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DOWNLOAD_REFRESH:                                   
                    // Redraws before checking, so a final failure or completion state is shown
                    // once before polling stops.
                    UpdateNotifacation(mDownloadedPercent);
                    if (mDownloadedPercent < 0 || mDownloadedPercent >= 100) {
                        break;
                    }
                    
                    Message message = new Message();
                    message.what = MSG_DOWNLOAD_REFRESH;    
                    // Reposts itself after 500 ms. For example, a percent that stays at 40 simply
                    // redraws the same text until it changes.
                    mHandler.sendMessageDelayed(message, 500);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * The class lock makes sure only one HandlerThread is created.
     */
    private SelfUpdateUtils() {
        
        synchronized (SelfUpdateUtils.class) {
            isUpdateInProcess = false;
            
            if (mLooper == null) {
                
                HandlerThread handlerThread = new HandlerThread("SelfUpdateUtils");
                handlerThread.start();
                mLooper = handlerThread.getLooper();
                
                mBuilder = new NotificationCompat.Builder(AppConfig.sContext);
            }
        }
        
        // Binds the handler to the background looper, so handleMessage runs off the UI thread.
        mHandler = new RefreshHandler(mLooper);
    }
    
    public static SelfUpdateUtils getInstance() {
        
        synchronized (SelfUpdateUtils.class) {
            if (mInstance == null) {
                mInstance = new SelfUpdateUtils();
            }
        }
        return mInstance;
    }
    
    /**
     * 更新自己，静默安装
     * 
     * @param download_url
     * @param version_code
     */
    public void updateSelfSilence(String download_url, int version_code) {

        mVerCode = version_code;
        SelfDwnHandler handler = new SelfDwnHandler(download_url, version_code, new DwnCb() {
            @Override
            public void onSuccess() {

                String updatePath = SelfDwnHandler.UPDATE_PATH
                        + Market.mInstance.getString(R.string.app_name) 
                        + "_" + mVerCode + ".apk"
                        ;
                
                // Installs only when the archive's package name and signatures match the installed
                // app.
                if (!isOwnPackageArchive(updatePath)) {
                    Log.e("gchk", "package archive does not match installed package");
                    return;
                }
                
                // With root it tries a silent install first and falls back to the normal installer
                // if that fails; without root it goes straight to the normal installer.
                if (Tools.checkIsRoot()) { 

                    Log.e("gchk","is root");
                    if (!Tools.installAppSilence(updatePath)) { 

                        Log.e("gchk"," root but not install slienec success");
                        Tools.installApp(updatePath);
                    }
                } else {
                    Tools.installApp(updatePath); 
                    Log.e("gchk","not root");
                }
            }
            
            @Override
            public void onStart() {
            
            }
            
            @Override
            public void onFailed() {
            
            }
            
            @Override
            public void onDownloading(long download_size, long file_size) {
            }
        });
        
        handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * 更新自己，通知栏有下载提示，下载完成后安装
     * 
     * @param download_url
     * @param version_code
     */
    public void updateSelfNormal(String download_url, int version_code) {
        
        // Check and set happen under one lock, so a second call made while a download runs returns
        // at once.
        synchronized (mLockToken) {

        	/* 如果已经在更新中，则不执行 */
            if (isUpdateInProcess) {
                return;
            }

            isUpdateInProcess = true;
        }
        
        mVerCode = version_code;
        mNotificationManager = (NotificationManager)AppConfig
                .sContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        SelfDwnHandler handler = new SelfDwnHandler(download_url, version_code, 
                new DwnCb() {
            
            @Override
            public void onSuccess() {

                // Cleared before install so a later call can start a new update.
                isUpdateInProcess = false;
                // Setting 100 makes the next poll swap in the downloaded notification and stop
                // polling.
                mDownloadedPercent = 100;
                String updatePath = SelfDwnHandler.UPDATE_PATH
                        + Market.mInstance.getString(R.string.app_name) 
                        + "_" + mVerCode + ".apk"
                        ;
                Tools.installApp(updatePath);
            }
            
            @Override
            public void onStart() {

                mDownloadedPercent = 0;
                // Removes any leftover notification with the same id before posting the new
                // ongoing one.
                mNotificationManager.cancel(NOTI_DOWNLOADING);
                mNotification = createDownloadingNotification();

                if (mNotification != null) {
                    mNotificationManager.notify(NOTI_DOWNLOADING, mNotification);
                }

                /* 开始刷新进度 */
                Message msg = new Message();
                msg.what = MSG_DOWNLOAD_REFRESH;
                // Starts the polling loop, which then reschedules itself.
                mHandler.sendMessage(msg);
            }
            
            @Override
            public void onFailed() {

                isUpdateInProcess = false;
                // The next poll shows the failure text and stops.
                mDownloadedPercent = -1; /* 负数代表下载失败 */
            }
            
            @Override
            public void onDownloading(long download_size, long file_size) {
                if (file_size > 0) { // 长度未知(-1)时不算百分比
                    // Multiplies in long before dividing. For example, 2,500,000 of 10,000,000
                    // bytes gives 25.
                    mDownloadedPercent = (int)((download_size * 100) / file_size);
                }
            }
        });
        
        handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Compares the package name and the signature array of the downloaded archive with the
     * installed app.
     */
    private static boolean isOwnPackageArchive(String apkPath) {
        Context context = Market.mInstance;
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        // An unparsable archive, missing signatures or a different package name gives false.
        if (archive == null || archive.signatures == null
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same signatures in the same order.
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * 更新下载中或下载完成的进度条
     */
    private void UpdateNotifacation(int percent) {
        
        // Before onStart builds the notification there is nothing to redraw.
        if (mNotification == null || mNotificationManager == null) {
            return;
        }
        
        if (percent < 0 /* 负数代表下载失败 */) {
            
            RemoteViews contentView = mNotification.contentView;
            if (contentView != null) {
                String failed_str = Market.mInstance.getString(R.string.notify_selfupdate_failed);
                contentView.setTextViewText(R.id.notify_title, failed_str);
            }
            // Assigning the flags rather than adding to them drops the ongoing flag set by the
            // builder, so the failure notice can be dismissed.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        } else if (percent < 100) {

            RemoteViews contentView = mNotification.contentView;
            if (contentView != null) {
                String percentHint = AppConfig.sContext.getResources().getString(
                        R.string.notify_selfupdate_percent, percent + "%");
                contentView.setTextViewText(R.id.notify_percent, percentHint);
            }
        } else {
            // At 100 the progress notification is swapped for the finished one under the same id.
            mNotificationManager.cancel(NOTI_DOWNLOADING);
            mNotification = createDownloadedNotification();
        }

        // Reposting under the same id updates the shown notification in place.
        if (mNotification != null) {
            mNotificationManager.notify(NOTI_DOWNLOADING, mNotification);
        }
    }

    /**
     * Builds the ongoing progress notification, with no tap action.
     */
    private Notification createDownloadingNotification() {
        
        CharSequence title = Market.mInstance.getString(R.string.notify_selfupdate_underway);
        RemoteViews contentView = new RemoteViews(
                AppConfig.sContext.getPackageName(),
                R.layout.notify_market_self_update);
        contentView.setTextViewText(R.id.notify_title, title);
        contentView.setImageViewResource(R.id.notify_icon, R.drawable.ic_launcher);

        Calendar calendar = Calendar.getInstance();
        String timeStr = DateFormat.getTimeFormat(Market.mInstance).format(
                calendar.getTime());

        contentView.setTextViewText(R.id.notify_time, timeStr);

        mBuilder
                .setContent(contentView)
                .setContentIntent(null)
                .setWhen(System.currentTimeMillis()).setTicker(title)
                .setOngoing(true).setSmallIcon(R.drawable.ic_scroll_notification);

        Notification notification = mBuilder.build();
        // Sets the custom view on the built notification so later edits to its contentView show on
        // repost.
        notification.contentView = contentView;

        return notification;
    }

    /**
     * Builds the finished notification; tapping it opens the downloaded apk with ACTION_VIEW and
     * the package-archive type.
     */
    private Notification createDownloadedNotification() {
        
        Resources resources = Market.mInstance.getResources();
        CharSequence title = resources.getString(R.string.notify_selfupdate_success); 
        String percentStr = resources.getString(R.string.notify_selfupdate_summary);
        
        String pName =  AppConfig.sContext.getPackageName();
        RemoteViews contentView = new RemoteViews(pName, R.layout.notify_market_self_update);
        contentView.setTextViewText(R.id.notify_title, title);
        contentView.setTextViewText(R.id.notify_percent, percentStr);
        
        Calendar calendar = Calendar.getInstance();
        String timeStr = DateFormat.getTimeFormat(Market.mInstance).format(
                calendar.getTime());
        
        contentView.setTextViewText(R.id.notify_time, timeStr);
        
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // Must match the file path SelfDwnHandler writes to.
        Uri uri = Uri.fromFile(new File(SelfDwnHandler.UPDATE_PATH
                + Market.mInstance.getString(R.string.app_name)
                + "_" + mVerCode + ".apk"));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        
        // A request code taken from the current time gives each build its own PendingIntent.
        PendingIntent pIntent = PendingIntent
                .getActivity(Market.mInstance, (int) System.currentTimeMillis(), intent,
                        16);

        mBuilder = new NotificationCompat.Builder(AppConfig.sContext);
        
        mBuilder.setContent(contentView)
                .setContentIntent(pIntent)
                .setWhen(System.currentTimeMillis()).setTicker(title)
                .setOngoing(false).setSmallIcon(R.drawable.ic_scroll_notification);

        Notification notification = mBuilder.build();
        notification.contentView = contentView;
        
        return notification;
    }
}
