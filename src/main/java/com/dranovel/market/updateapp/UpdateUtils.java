/*
 * Fetches the server's list of apps that have updates and narrows it to installed user apps that
 * are not set to be ignored and whose installed version code is lower. It reports the result in
 * two ways: as a count pushed to the home screen and the manager view, and as a notification that
 * shows up to five app icons. setAllUpdateAppsinfo is the entry point. It stores the parsed list
 * in a shared static field, which the filtering and counting methods read, so that field must be
 * filled before they are called.
 */
package com.dranovel.market.updateapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.dranovel.market.AppConfig;
import com.dranovel.market.HomeFragment;
import com.dranovel.market.Market;
import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.AppSnap;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.req.GetAppUpdate;
import com.dranovel.market.net.resp.RespAppFromActivity;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.ui.MgrView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @Description: 更新工具类
 * @path: com.dranovel.market.updateapp
 */
public class UpdateUtils {

    /**
     * Holds the last parsed server response. A failed request leaves the previous value in place,
     * and each successful one replaces it, even when the flag matches no branch.
     */
    public static RespAppFromActivity mUpdateAppsinfolist; /* 更新总列表 */

    /**
     * Shared static handle that is reassigned each time a reminder notification is shown.
     */
    static SharedPreferences preferences;
    /**
     * Fixed notification id, so a new reminder replaces the previous one instead of stacking.
     */
    private static final int UPDATE_TIPS_STATUS = 101; // 快速更新提示标记常量

    /**
     * The flag picks the work done after a successful response: 0 updates the count and shows the
     * notification, 1 updates only the count, 2 shows only the notification. Any other value just
     * stores the list. The work runs in the callback, so callers see the new list only after
     * onSuccess.
     */
    public static void setAllUpdateAppsinfo(final int flag) { // 获取更新总列表
        HttpMgr.post(AppConfig.URL_APP_UPDATE, new GetAppUpdate(),
                new IResponseCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        mUpdateAppsinfolist = new Gson().fromJson(result, RespAppFromActivity.class);

                        // A null parse result skips every branch and leaves the count and
                        // notification untouched.
                        if (mUpdateAppsinfolist != null) {
                            if (flag == 0) {
                                setActualUpdateAppsinfo();
                                startNotification();

                            } else if (flag == 1) {
                                setActualUpdateAppsinfo();

                            } else if (flag == 2) {
                                startNotification();
                            }
                        }
                    }

                    // Failures are ignored, so the count and notification keep their previous
                    // state.
                    @Override
                    public void onFailure(String msg) {

                    }
                });

    }

    /**
     * Keeps the server entries that UpdateAppsMgr does not report as ignored. It returns null
     * instead of an empty list when nothing remains, and it requires mUpdateAppsinfolist to be
     * non-null.
     */
    public static List<AppInfo> setRemovalIgnoreUpdateAppsinfo() { // 去除忽略自动更新列表内的APP

        List<AppInfo> lst = new ArrayList<AppInfo>();
        UpdateAppsMgr mgr = UpdateAppsMgr.getInstance();

        for (AppInfo info : mUpdateAppsinfolist.getAppLst()) {
            if (!mgr.checkIsIgnoreAutoUnIgnore(info)) {
                lst.add(info);
            }
        }

        // Callers treat null as no update, so an empty result is turned into null here.
        if (lst == null || lst.size() == 0) {
            lst = null;
        }

        return lst;
    }

    /**
     * Keeps each server entry whose package is installed locally with a lower version code. For
     * example, installed 5 and server 6 is kept, while server 5 or a package that is not installed
     * is dropped. The result can be empty but is not null.
     */
    public static List<AppInfo> setContrastLocalAPP(List<AppInfo> lst) { // 去除服务器上不在本地的APP和版本号低于等于本地的APP

        List<AppInfo> lstinfo = new ArrayList<AppInfo>();
        List<AppSnap> appLst = Tools.getAllInstalledApk();

        for (AppInfo info : lst) {

            for (int i = 0; i < appLst.size(); i++) {

                // Package names are compared as strings, and only a strictly higher server version
                // code counts as an update.
                if (appLst.get(i).getpName().toString().equals(info.getpName().toString())
                        && appLst.get(i).getVerCode() < info.getVerCode()) {
                    lstinfo.add(info);
                }
            }
        }

        return lstinfo;
    }

    /**
     * Pushes the same number to both views. Each empty or null stage yields 0, and only the fully
     * filtered list gives a non-zero count.
     */
    public static void setActualUpdateAppsinfo() {
        if (mUpdateAppsinfolist == null) {
            HomeFragment.setUpdateAppsNum(0);
            MgrView.setUpdateNum(0);
        } else {
            List<AppInfo> unignoredLst = setRemovalIgnoreUpdateAppsinfo();
            if (unignoredLst == null || unignoredLst.size() == 0) {
                HomeFragment.setUpdateAppsNum(0);
                MgrView.setUpdateNum(0);
            } else {
                List<AppInfo> lst = setContrastLocalAPP(unignoredLst);
                if (lst == null || lst.size() == 0) {
                    HomeFragment.setUpdateAppsNum(0);
                    MgrView.setUpdateNum(0);
                } else {
                    HomeFragment.setUpdateAppsNum(lst.size());
                    MgrView.setUpdateNum(lst.size());
                }
            }
        }
    }

    /**
     * Collects launcher icons for the list entries that match an installed non-system app, in list
     * order, skipping entries with no match.
     */
    public static Bitmap[] startNotificationBitmap(List<AppInfo> lst) { // 获取应用图标
        int j = 0;

        Context context = Market.mInstance;
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> list = packageManager.getInstalledPackages(0);// 获取所有安装App包的信息－PackageInfo对象

        List<PackageInfo> userApps = new ArrayList<PackageInfo>();
        for (PackageInfo p : list) {

            // A non-zero FLAG_SYSTEM bit marks a system app, which is left out.
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                userApps.add(p);
            }
        }

        // Sized for the case where every entry matches; j counts the filled slots so they stay
        // contiguous from index 0.
        Bitmap[] bitmap = new Bitmap[lst.size()];
        for (AppInfo info : lst) {
            for (int i = 0; i < userApps.size(); i++) {
                if (userApps.get(i).applicationInfo.packageName.equals(info.getpName().toString())) {
                    // 图标不一定是BitmapDrawable（如自适应图标），画到位图上
                    Drawable icon = userApps.get(i).applicationInfo.loadIcon(packageManager);
                    bitmap[j] = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap[j]);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                    j++;
                }
            }
        }

        // Trims the unused tail. For example, 3 entries with 1 unmatched give an array of length
        // 2, and no matches give an empty array.
        return Arrays.copyOf(bitmap, j);
    }

    /**
     * Applies the same two filters as the count path, then shows a reminder only when at least one
     * icon was found.
     */
    public static void startNotification() { // 逻辑处理
        List<AppInfo> unignoredLst = setRemovalIgnoreUpdateAppsinfo();
        if (unignoredLst == null || unignoredLst.size() == 0) {
            return;
        } else {
            Bitmap[] bitmap = startNotificationBitmap(setContrastLocalAPP(unignoredLst));
            // A length of 0 means no filtered entry matched an installed user app, so nothing is
            // posted.
            if (bitmap == null || bitmap.length == 0) {
                return;
            } else {
                ShowNotification(bitmap);
            }
        }

    }

    /**
     * The title shows the total number of bitmaps, but only the first five fill icon slots. For
     * example, 7 bitmaps show "7" in the title with five icons.
     */
    public static void ShowNotification(Bitmap[] bitmap) { // 快速更新提醒

        int update_tips_icon[] = {R.id.update_tips_logo_1, R.id.update_tips_logo_2,
                R.id.update_tips_logo_3, R.id.update_tips_logo_4, R.id.update_tips_logo_5};

        RemoteViews rv = new RemoteViews(Market.mInstance.getPackageName(),
                R.layout.notify_market_app_update);
        rv.setImageViewResource(R.id.notify_icon, R.drawable.ic_launcher);
        String updateHint = AppConfig.sContext.getResources().getString(
                R.string.notification_update_auto, bitmap.length + "");

        rv.setTextViewText(R.id.notify_title, updateHint);

        for (int i = 0; i < bitmap.length; i++) {
            // The layout has five icon slots, indexes 0 to 4, so later bitmaps are skipped.
            if (i > 4) {
                break;
            }
            rv.setImageViewBitmap(update_tips_icon[i], bitmap[i]);
        }

        Intent intent = new Intent();
        ComponentName cn = new ComponentName(Market.mInstance, UpdateActivity.class);
        intent.setComponent(cn);
        // Tapping the notification opens UpdateActivity.
        PendingIntent pIntent = PendingIntent.getActivity(Market.mInstance, 0, intent, 0);

        Notification status = new Notification();
        status.contentView = rv;
        // Auto-cancel removes the reminder once it is tapped.
        status.flags = Notification.FLAG_AUTO_CANCEL;
        status.icon = R.drawable.ic_launcher; // 这个必须要，否则不显示
        status.contentIntent = pIntent;

        NotificationManager nm = (NotificationManager) AppConfig.sContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(UPDATE_TIPS_STATUS, status);


        // Records when the reminder was last shown; commit writes it synchronously before
        // returning.
        preferences = Market.mInstance.getSharedPreferences("com.dranovel.market_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("AppUpdateTipsTime", System.currentTimeMillis());
        editor.commit();

    }

}
