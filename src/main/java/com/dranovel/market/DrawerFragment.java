/*
 * Drives the app's side drawer. Its header shows the signed-in user's name, integral value and
 * portrait, and taps on its rows start login, sharing, favorites, settings and cache cleaning.
 * setUp must run before the drawer can be toggled or locked; it attaches a listener that scales
 * and fades the main content and the drawer as it slides, and that pauses or resumes HomeFragment,
 * which onActivityCreated places into R.id.container. A portrait change runs as a chain of
 * activity results: the choice dialog starts a gallery pick or camera capture, startPhotoZoom
 * hands the image to a crop activity that writes a file, and onActivityResult decodes that file
 * and uploads it, after which the stored User and the header are refreshed. Cache cleaning and
 * upload share the single progress dialog in mDialog, which fullScreenProcessDialog must rebuild
 * before each use.
 */
package com.dranovel.market;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.account.AccountManager;
import com.dranovel.market.account.AccountUtils;
import com.dranovel.market.account.LoginActivity;
import com.dranovel.market.account.User;
import com.dranovel.market.net.IHttpCallBack;
import com.dranovel.market.share.ShareOnSinaWeiBo;
import com.dranovel.market.share.ShareOnWX;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.BitmapUtiles;
import com.dranovel.market.tools.CustomSimpleDiloag;
import com.dranovel.market.tools.FileUtils;
import com.dranovel.market.tools.StorageUtil;
import com.dranovel.market.tools.T;
import com.dranovel.market.ui.FavoriteAppActivity;
import com.dranovel.market.ui.SettingsActivity;
import com.dranovel.market.ui.adapter.SettingHeadPictureListAdapter;
import com.dranovel.market.view.DrawerLayout;
import com.nineoldandroids.view.ViewHelper;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawerFragment extends Fragment {
    private static final String TAG = "DrawerFragment";

    //请求码
    private static final int IMAGE_REQUEST_CODE = 0;
    /**
     * Request codes that onActivityResult switches on: 0 for gallery pick, 1 for camera, 2 for
     * crop. They must stay distinct from each other and from the literal 1001 used for the login
     * result.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESIZE_REQUEST_CODE = 2;

    /**
     * Preference key in the default SharedPreferences, written by showSignDialog when its checkbox
     * is ticked.
     */
    public static final String SIGN_DO_NOT_ASK = "do_not_ask";

    /**
     * The photo and crop files live in a per-user folder: with SD path P and user name u the crop
     * file is P/DemoStore/u/header_crop.jpg, and with nobody signed in it is
     * P/DemoStore/header_crop.jpg.
     */
    private static final String IMAGE_FILE_NAME = "header.jpg";
    private static final String HEAD_FILE_DIR = "/DemoStore/";
    private static final String IMAGE_CROP_FILE_NAME = "header_crop.jpg";

    /**
     * Main content view found in setUp; onDrawerSlide moves, scales and fades it.
     */
    private View mContainerView;
    private DrawerLayout mDrawerLayout;
    /**
     * Listener built in setUp and registered only when a DrawerLayout was supplied.
     */
    private DrawerLayout.DrawerListener mDrawerToggle;
    /**
     * Drawer view passed to open, close and isDrawerOpen; null until setUp runs.
     */
    private View mDrawerParent;
    /**
     * Application context taken in onCreate, so account lookups and toasts do not hold on to the
     * activity.
     */
    private Context mContext;
    /**
     * Taken from HomeFragment.getInstance in onCreate; every use is guarded by a null check.
     */
    private HomeFragment homeFragment;
    /**
     * Shared progress dialog, replaced by each fullScreenProcessDialog call and set back to null
     * by the cache-cleaning task once it dismisses it.
     */
    private Dialog mDialog;
    private Dialog customDialog;
    private Button btnCancel;
    private TextView mShareToWXSession;
    private TextView mShareToWXTimeline;
    private TextView mShareToSinaWeibo;
    /**
     * Text view inside the most recent mDialog; uploadUserPortrait overwrites the cleaning message
     * with an upload message.
     */
    private TextView dialogText;

    /**
     * The CustomSimpleDiloag instance is reused for the clear-cache prompt and is reinitialised
     * with the activity on each use.
     */
    private CustomSimpleDiloag customSimpleDiloag = CustomSimpleDiloag.getInstance();

    /**
     * These fields are filled by ViewUtils.inject in onCreateView and are null before it runs,
     * which is why the display helpers null-check them.
     */
    @ViewInject(R.id.drawer_internal_icontext)
    private TextView internalSizeTextView;
    @ViewInject(R.id.drawer_portrait_icon)
    private View portraitView;
    @ViewInject(R.id.drawer_user_name)
    private TextView usernameView;
    @ViewInject(R.id.user_integral_icon)
    private View integralView;
    @ViewInject(R.id.drawer_user_hint_name)
    private TextView usernamehintView;
    @ViewInject(R.id.drawer_user_login_parent)
    private View userloginView;
    @ViewInject(R.id.drawer_share_parent)
    private View shareView;
    @ViewInject(R.id.drawer_clean_cache_parent)
    private View cleanView;
    @ViewInject(R.id.drawer_setting_parent)
    private View settingView;
    @ViewInject(R.id.drawer_favorite_parent)
    private View favoriteView;

    /**
     * 用户登录
     * @param v
     */
    @OnClick(R.id.drawer_user_login_parent)
    public void enterUserLogin(View v) {
        // When an account is already authenticated the tap does nothing; otherwise LoginActivity's
        // result comes back under code 1001, and onActivityResult then refreshes the header.
        if (!AccountManager.getInstance(mContext).AuthentorAccount()) {
            Intent it = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(it, 1001);
        }

    }

    /**
     * 用户头像点击事件
     * @param v
     */
    @OnClick(R.id.drawer_portrait_icon)
    public void enterPortrait(View v){

        // The portrait can only be changed while signed in, because the photo and crop paths and
        // the upload belong to the current user.
        if(AccountManager.getInstance(mContext).AuthentorAccount()){
            showPortraitDialog();

        }else{
            T.showShort(mContext, R.string.sign_in_hint);

        }
    }

    /**
     * 分享给微信好友,朋友圈,微博
     * @param v
     */
    @OnClick(R.id.drawer_share_parent)
    public void enterShare(View v) {
        // A new dialog is built on each tap and stored in customDialog; the three share rows and
        // the cancel button dismiss it after acting.
        customDialog = new Dialog(getActivity(),R.style.customdialog);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View outerView = inflater.inflate(R.layout.share_notification, null);

        btnCancel = (Button)outerView.findViewById(R.id.btnShareCancel);
        // Both share rows call the same SendToWX with the launcher icon, download URI and app
        // name, differing only in the final integer.
        mShareToWXTimeline = (TextView) outerView.findViewById(R.id.share_to_wx_timeline);
        mShareToWXTimeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1: 朋友圈
                ShareOnWX.SendToWX(getActivity(), null, R.drawable.ic_launcher, AppConfig.APP_DOWN_URI, getString(R.string.app_name), 1);
                customDialog.dismiss();
            }
        });

        mShareToWXSession = (TextView) outerView.findViewById(R.id.share_to_wx_session);
        mShareToWXSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0: 好友会话
                ShareOnWX.SendToWX(getActivity(), null, R.drawable.ic_launcher, AppConfig.APP_DOWN_URI, getString(R.string.app_name), 0);
                customDialog.dismiss();
            }
        });

        mShareToSinaWeibo = (TextView) outerView.findViewById(R.id.share_to_sina_weibo);
        mShareToSinaWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same content as the SendToWX rows, without a target selector; onActivityResult
                // later forwards every result to ShareOnSinaWeiBo.onSsoHandlerResult.
                ShareOnSinaWeiBo.SendToWeiBo(getActivity(), null, R.drawable.ic_launcher, AppConfig.APP_DOWN_URI, getString(R.string.app_name));
                customDialog.dismiss();
            }
        });

        customDialog.setContentView(outerView);

        Window dialogWindow = customDialog.getWindow();
        WindowManager m = getActivity().getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();//获取对话框当前的参数值
        p.height = LayoutParams.WRAP_CONTENT;
        // The cast truncates, so a 1080 px wide display gives a dialog 864 px wide and a 720 px
        // display gives 576 px.
        p.width = (int) (d.getWidth() * 0.8);  //宽度设置为屏幕的0.8
        dialogWindow.setAttributes(p);
        customDialog.setCancelable(true);
        customDialog.show();

        // The listener is attached after show(); taps can only arrive once the dialog is on
        // screen, so the order has no effect.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                customDialog.dismiss();
            }
        });
    }

    /**
     * 打开收藏列表
     * @param v
     */
    @OnClick(R.id.drawer_favorite_parent)
    public void enterFavorite(View v){
        Intent intent = new Intent(getActivity(), FavoriteAppActivity.class);
        startActivity(intent);
    }

    /**
     * 清理缓存
     * @param v
     */
    @OnClick(R.id.drawer_clean_cache_parent)
    public void enterClean(View v){
        // The prompt's texts and both button listeners are set after initCustomDialog, so each tap
        // reconfigures the shared instance.
        customSimpleDiloag.initCustomDialog(getActivity());
        customSimpleDiloag.getTvTitle().setText(R.string.clear_cache_title);
        customSimpleDiloag.getTvMessage().setText(R.string.clear_cache_message);
        customSimpleDiloag.getBtnPositive().setText(R.string.ok);
        customSimpleDiloag.getBtnNegative().setText(R.string.cancel);

        customSimpleDiloag.getBtnPositive().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is dismissed before cleanCache shows its non-cancelable
                // progress dialog, so the two are not stacked.
                customSimpleDiloag.getCustomDialog().dismiss();
                cleanCache();

            }
        });

        customSimpleDiloag.getBtnNegative().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customSimpleDiloag.getCustomDialog().dismiss();

            }
        });
    }

    /**
     * 打开设置
     * @param v
     */
    @OnClick(R.id.drawer_setting_parent)
    public void enterSetting(View v){
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be non-null here, which holds in onCreate for an attached fragment.
        mContext = getActivity().getApplicationContext();
        homeFragment = HomeFragment.getInstance();

        // The injected views do not exist yet at this point, so the null checks inside the two
        // display helpers turn the view updates into no-ops. onResume repeats the same work once
        // the views are bound.
        User user = AccountManager.getInstance(mContext).getAuthentorUserInfo();
        if(user != null){

            //刷新一次用户的积分
            String  integral = user.getUserIntegral();
            if(integral != null){
                displayAndRefreshUserIntegral(integral);

            }
            //刷新头像
            displayAndRefreshUserPortrait();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // replace() leaves HomeFragment as the only fragment in R.id.container, even when the
        // activity is recreated and this runs again; commit() runs the transaction asynchronously.
        switchFragment(homeFragment);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // inject must run before returning the view, because onResume writes to usernameView and
        // the other bound fields right after.
        View view = inflater.inflate(R.layout.drawer, container, false);
        ViewUtils.inject(this, view);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs every time the fragment becomes visible, for example after returning from
        // LoginActivity or settings. It rebuilds the header from the stored User, or restores the
        // signed-out texts, hides the integral view and shows the default portrait.
        User user = AccountManager.getInstance(mContext).getAuthentorUserInfo();
        if(user != null){
            String  userName = user.getUserName();
            // An empty name keeps whatever text the view already shows.
            if (!TextUtils.isEmpty(userName)) {
                usernameView.setText(userName);
            }
            //刷新一次用户的积分
            String  integral = user.getUserIntegral();
            if(integral != null) {
                displayAndRefreshUserIntegral(integral);
            }
            //刷新头像
            displayAndRefreshUserPortrait();
        }else{
            usernameView.setText(R.string.drawer_user);
            integralView.setVisibility(View.GONE);
            usernamehintView.setText(R.string.drawer_user_hint);
            ((ImageView)portraitView).setImageResource(R.drawable.drawer_portrait);
        }
    }

    private void switchFragment(Fragment fragment) {
        // getFragmentManager() is the manager that holds this fragment, so the container must be a
        // view of the hosting activity rather than a child of this fragment.
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().replace(R.id.container, fragment).commit();
    }

    public boolean isDrawerOpen() {
        // Stays false until setUp has supplied a non-null layout; the lock-mode setters below use
        // mDrawerLayout without this check, so they need setUp first.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerParent);
    }

    /**
     * 打开或关闭侧拉栏
     */
    public void toggle() {
        // HomeFragment is paused before opening and resumed before closing, so its current view is
        // not active while the drawer covers it.
        if (isDrawerOpen()) {
            if(homeFragment != null) {
                homeFragment.setCurrentViewResume();
            }
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mDrawerParent);

            }
        } else {
            if(homeFragment != null)
                homeFragment.setCurrentViewPause();
            if (mDrawerLayout != null) {
                mDrawerLayout.openDrawer(mDrawerParent);

            }
        }
    }

    /**
     * 设置侧拉栏可以打开或关闭
     */
    public void setDrawerLockModeToUnlock(){
        // 0: 解锁
        mDrawerLayout.setDrawerLockMode(0);
    }

    /**
     * 设置侧拉栏关闭
     */
    public void setDrawerLockModeToLockClose(){
        // 1: 锁定为关闭
        mDrawerLayout.setDrawerLockMode(1);

    }

    /**
     * 设置侧拉栏打开
     */
    public void setDrawerLockModeToLockOpen(){
        // 2: 锁定为打开
        mDrawerLayout.setDrawerLockMode(2);
    }

    /**
     * 初始化侧拉栏
     * @param fragmentId
     * @param containerid
     * @param drawerLayout
     */
    public void setUp(int fragmentId, int containerid, DrawerLayout drawerLayout) {
        // The ids are looked up in the activity, so the activity's content view must already be
        // set when the caller invokes setUp.
        mDrawerParent = getActivity().findViewById(fragmentId);
        mContainerView = getActivity().findViewById(containerid);
        mDrawerLayout = drawerLayout;

        if (mDrawerLayout != null) {
            // In ARGB form the value has zero alpha, so the scrim colour is fully transparent.
            mDrawerLayout.setScrimColor(0x00000000);
        }

        mDrawerToggle = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                // Refreshes the free-space text on every state change, so it is current whenever
                // the drawer starts moving or settles; "0B" is shown when the internal path is
                // unavailable.
                if(StorageUtil.isStorageAvailable(mContext, StorageUtil.getInternalStoragePath(mContext))){
                    internalSizeTextView.setText(StorageUtil.getStorageformatSize(StorageUtil.getInternalStoragePath(mContext)));
                }else{
                    internalSizeTextView.setText("0B");
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The content shrinks to 70% and fades to half opacity as the offset grows from 0
                // to 1. At offset 0.5 scale is 1 - 0.15 = 0.85 and alpha is 1 - 0.25 = 0.75.
                float scale = 1 - slideOffset * 0.3f;
                float leftAlpha = 1 - slideOffset * 0.5f;

                // The content shifts right by up to half its own width: a 1080 px wide view at
                // offset 0.5 moves 0.5 * 540 = 270 px.
                float leftTranlation = slideOffset * (mContainerView.getWidth() * 0.5f);

                ViewHelper.setTranslationX(mContainerView, leftTranlation);

                ViewHelper.setScaleX(mContainerView, scale);
                ViewHelper.setScaleY(mContainerView, scale);

                ViewHelper.setAlpha(mContainerView, leftAlpha);

                // The drawer grows from half size at offset 0 to full size at offset 1, and its
                // alpha equals the offset, so at 0.5 it is drawn at scale 0.75 and half opacity.
                float scaleFloat = 0.5f + 0.5f * slideOffset;
                float rightTranlation = (drawerView.getWidth() / 2) * (scaleFloat - 1) - drawerView.getLeft();

                ViewHelper.setTranslationX(drawerView, rightTranlation);
                ViewHelper.setScaleX(drawerView, scaleFloat);
                ViewHelper.setScaleY(drawerView, scaleFloat);
                ViewHelper.setTranslationX(drawerView, 0f);

                ViewHelper.setAlpha(drawerView, slideOffset);

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                // Pauses the home page once the drawer is fully open, matching what toggle does
                // before opening.
                if(homeFragment != null)
                homeFragment.setCurrentViewPause();
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Resumes the home page's current view once the drawer is fully closed.
                if(homeFragment != null){
                    homeFragment.setCurrentViewResume();

                }

                // On any home page other than index 0 the drawer is locked closed after it shuts,
                // so it cannot be swiped open again there; on page 0 the lock mode is left
                // unchanged.
                if(HomeFragment.prevIndex != 0){
                    setDrawerLockModeToLockClose();
                }

                if (!isAdded()) {
                    return;
                }
            }
        };

        // Without a layout the listener is never registered, so neither the slide animation nor
        // the pause and resume hooks run.
        if (mDrawerLayout != null)
            mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // shutdownNow interrupts any cleaning still running or queued when the view is destroyed.
        // The field is cleared so that cleanCache on a recreated view builds a new executor.
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdownNow();
            singleThreadExecutor = null;
        }

        // A progress dialog still showing is dismissed when the view goes away, so it does not
        // outlive the screen it belongs to.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each call builds a fresh dialog, replaces mDialog and repoints dialogText, but does not show
     * it; cleanCache shows it at once, and the upload shows it from onStart.
     */
    public void fullScreenProcessDialog() {
        LayoutInflater factory = getActivity().getLayoutInflater();
        View view = factory.inflate(R.layout.app_del_dialog, null);
        dialogText = (TextView) view.findViewById(R.id.del_dialog_textview);
        dialogText.setText(R.string.cleaning_cache_message);
        dialogText.setTextColor(getResources().getColor(R.color.white));

        mDialog = new Dialog(getActivity(), R.style.FullScreenProcessDialog);
        // The dialog is non-cancelable, so only the code that started the work dismisses it.
        mDialog.setCancelable(false);
        mDialog.setContentView(view);
        // The window spans the full width and wraps its content in height.
        mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    }

    /**
     * Created lazily by cleanCache. Having one thread means cleanings requested in quick
     * succession run one after another in submission order.
     */
    private ExecutorService singleThreadExecutor;

    public void cleanCache() {
        fullScreenProcessDialog();
        mDialog.show();

        if (null == singleThreadExecutor) {
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        // The deletion runs off the calling thread, while the progress dialog stays up until the
        // task dismisses it.
        singleThreadExecutor.execute(new CleanCacheRunnable());
    }

    private class CleanCacheRunnable implements Runnable {
        @Override
        public void run() {
            // The cache folder is the SD path followed by AppConfig.IMAGE_CACHE_PATH, and
            // delFolder is called on that folder with false as its second argument.
            String sdPath = FileUtils.getSDPath();
            String cacheAbsolutePath = sdPath + AppConfig.IMAGE_CACHE_PATH;
            FileUtils.delFolder(cacheAbsolutePath, false);
            // Clearing the field after dismissing means onDestroyView later finds no dialog to
            // dismiss.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are dispatched; cancelled or failed ones skip to the super call
        // and the Sina handler below.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The gallery returns the chosen image's URI in the result intent. The camera
                // returns nothing usable, because it wrote to the EXTRA_OUTPUT file, so that URI
                // is rebuilt. The rebuilt path matches only if the same user is still signed in.
                case IMAGE_REQUEST_CODE:
                    startPhotoZoom(data.getData());
                    break;
                case CAMERA_REQUEST_CODE:
                    startPhotoZoom(getPhotoImageUri());
                    break;
                // The crop activity wrote its output to the crop URI, so the file is decoded from
                // there rather than read from the intent, which carries no bitmap because
                // return-data is false.
                case RESIZE_REQUEST_CODE:
                    Bitmap bitmap = BitmapUtiles.decodeUriAsBitmap(getActivity(), getCropImageUri());
                    //上传用户头像
                    uploadUserPortrait(bitmap);
                    break;
                // Login result: the header is refreshed from the newly stored User, and one second
                // later HomeFragment is asked to refresh its side image.
                case 1001:
                    User user = AccountManager.getInstance(mContext).getAuthentorUserInfo();
                    if(user != null) {

                        displayAndRefreshUserInfo(user);

                        //启动一个延时
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (homeFragment != null) {
                                    homeFragment.refreshSidesImageView();
                                }
                            }
                        }, 1000);
                    }

                    break;

            }
        }
        // The super call and the Sina handler receive every result, including non-OK ones and the
        // request codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
        ShareOnSinaWeiBo.onSsoHandlerResult(requestCode, resultCode, data);

    }


    private void showResizeImage(Bitmap photo) {
        // The photo is cut to an oval by BitmapUtiles and applied as the view's background
        // drawable, not as its image source.
        if (photo != null && portraitView!=null) {
            Bitmap tmpBitmap = BitmapUtiles.toOvalBitmap(photo);
            Drawable drawable = new BitmapDrawable(tmpBitmap);
            portraitView.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Offers two choices in a list, and the list position picks the action: 0 opens the gallery, 1
     * opens the camera.
     */
    private void showPortraitDialog() {
        LayoutInflater inflaterDl = getActivity().getLayoutInflater();
        View outerView = inflaterDl.inflate(R.layout.setting_head_picture, null);

        TextView titleText =   (TextView) outerView.findViewById(R.id.setting_head_picture_title);
        ListView listView =  (ListView) outerView.findViewById(R.id.setting_head_picture_listview);
        Button cancelBtn = (Button) outerView.findViewById(R.id.btnCancel);
        cancelBtn.setText(R.string.state_cancel);
        titleText.setText(R.string.setting_head_picture);
        String itemSelectLocalPic = getActivity().getString(R.string.select_local_picture);
        String itemTakePhoto = getActivity().getString(R.string.select_take_photo);

        // The order of this list must match the positions in the click switch below.
        ArrayList<String> data = new ArrayList<String>();
        data.add(itemSelectLocalPic);
        data.add(itemTakePhoto);


        //自定义Dialog
        final Dialog settingHeadPictureDialog = new Dialog(getActivity(),R.style.customdialog);

        settingHeadPictureDialog.setContentView(outerView);

        Window dialogWindow = settingHeadPictureDialog.getWindow();
        DisplayMetrics d = getActivity().getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.height= LayoutParams.WRAP_CONTENT;
        p.width = (int) (d.widthPixels * 0.8); // 宽度设置为屏幕的0.8
        dialogWindow.setAttributes(p);
        settingHeadPictureDialog.setCancelable(true);
        settingHeadPictureDialog.show();

        SettingHeadPictureListAdapter settingHeadPictureListAdapter = new SettingHeadPictureListAdapter(getActivity(), data);
        listView.setAdapter(settingHeadPictureListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0:
                        // The pick is launched only if some activity can handle it; otherwise the
                        // failure is logged, and the dialog is dismissed either way.
                        Intent imageintent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        if (imageintent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivityForResult(imageintent, IMAGE_REQUEST_CODE);
                        }else {
                            Log.e(TAG, "no activity handle intent," + imageintent.toString());
                        }
                        // IMAGE_REQUEST_CODE为自定义常量
                        settingHeadPictureDialog.dismiss();
                        break;
                    case 1:
                        // create take photo intent
                        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera write the full-size photo to the per-user
                        // header.jpg, which is why the CAMERA_REQUEST_CODE branch rebuilds this
                        // same URI.
                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoImageUri()); // set the image file name
                        takePhotoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // set the video image quality to low
                        startActivityForResult(takePhotoIntent, CAMERA_REQUEST_CODE); // start the image capture Intent
                        settingHeadPictureDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingHeadPictureDialog.dismiss();
            }
        });


    }


    /**
     * Asks a crop activity for a square 1:1 crop scaled to 120 x 120 pixels and saved as JPEG at
     * the crop URI. The result comes back under RESIZE_REQUEST_CODE.
     */
    public void startPhotoZoom(Uri uri) {
        Log.i(TAG, "startPhotoZoom Uri:  "+uri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX,aspectY 是剪裁框的宽高比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 120);//输出X方向的像素
        intent.putExtra("outputY", 120);//输出Y方向的像素
        // With return-data false the cropped image is not placed in the result intent, so it has
        // to be read back from the EXTRA_OUTPUT file.
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        //设置剪裁结果输出的文件
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropImageUri());
        //设置输出的格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // If no crop handler exists or there is no SD path for the output file, only a log line is
        // written, and the portrait chain stops without telling the user.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null && getCropImageUri() != null) {
            startActivityForResult(intent, RESIZE_REQUEST_CODE);
        }else {
            Log.e(TAG, "no activity handle intent,intent = " + intent.toString());
        }


    }

    /**
     * Returns null when FileUtils.getSDPath gives null; otherwise it creates the folder if missing
     * and returns a file URI for header.jpg inside it.
     */
    private Uri getPhotoImageUri() {
        String sdPath = FileUtils.getSDPath();
        Uri imageUri = null;

        if (sdPath == null) {
            imageUri = null;
        } else {
            User user = AccountManager.getInstance(mContext).getAuthentorUserInfo();
            // Signed-out users share the DemoStore root folder; a signed-in user gets a subfolder
            // named after the user name.
            String fileImagePath = sdPath + HEAD_FILE_DIR;

            if(user != null){

                fileImagePath = sdPath + HEAD_FILE_DIR + user.getUserName() + "/";
            }


            File file = new File(fileImagePath);
            if (!file.exists() && !file.isDirectory()) {
                file.mkdirs();
            }
            imageUri = Uri.fromFile(new File(fileImagePath, IMAGE_FILE_NAME));
        }

        return imageUri;
    }

    /**
     * Same folder rules as getPhotoImageUri; only the file name differs, header_crop.jpg, so the
     * camera's original and the crop never overwrite each other.
     */
    private Uri getCropImageUri() {
        String sdPath = FileUtils.getSDPath();
        Uri imageUri = null;

        if (sdPath == null) {
            imageUri = null;
        } else {
            User user = AccountManager.getInstance(mContext).getAuthentorUserInfo();
            String fileImagePath = sdPath + HEAD_FILE_DIR;

            if(user != null){

                fileImagePath = sdPath + HEAD_FILE_DIR + user.getUserName() + "/";
            }

            File file = new File(fileImagePath);
            if (!file.exists() && !file.isDirectory()) {
                file.mkdirs();
            }
            imageUri  = Uri.fromFile(new File(fileImagePath, IMAGE_CROP_FILE_NAME));
        }

        return imageUri;
    }

    /**
     * The dialog is 80% of the display width; the preference is written only when the Sign button
     * is pressed with the checkbox ticked, and then the dialog closes.
     */
    private void showSignDialog() {
        LayoutInflater inflaterDl = getActivity().getLayoutInflater();
        View outerView = inflaterDl.inflate(R.layout.sign_in_dialog_layout, null);

        final CheckBox cb = (CheckBox) outerView.findViewById(R.id.do_not_ask);
        Button btnSign = (Button) outerView.findViewById(R.id.btnSign);

        //自定义Dialog
        final Dialog customDialog = new Dialog(getActivity(),R.style.customdialog);
        customDialog.setContentView(outerView);

        Window dialogWindow = customDialog.getWindow();
        DisplayMetrics d = getActivity().getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.height= LayoutParams.WRAP_CONTENT;
        p.width = (int) (d.widthPixels * 0.8); // 宽度设置为屏幕的0.8
        dialogWindow.setAttributes(p);
        customDialog.setCancelable(true);

        customDialog.show();
        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null && cb.isChecked()) {
                    SharedPreferences prefferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    prefferences.edit().putBoolean(SIGN_DO_NOT_ASK, false).commit();
                }
                customDialog.dismiss();
            }
        });


    }


    /**
     * 向服务器提交修改后的用户头像
     */
    private void uploadUserPortrait(Bitmap bitmap) {
        // A fresh progress dialog is built before the request, so onStart, onSuccess and onFailure
        // all use this upload's dialog through mDialog.
        fullScreenProcessDialog();
        dialogText.setText(R.string.uploading_header_picture);
        // The bitmap is sent as the string produced by BitmapUtiles.bitmapToString, not as a file.
        String imageString = BitmapUtiles.bitmapToString(bitmap);
        AccountUtils.EditAccountHeadportrait(getActivity(), imageString, new IHttpCallBack() {
            @Override
            public void onStart() {
                mDialog.show();
            }

            @Override
            public void onSuccess(byte[] t) {
                // new String(byte[]) decodes with the platform default charset.
                String result = new String(t);
                Log.i(TAG, "uploadUserPortrait:  " + result);

                try {
                    JSONObject jsObj = new JSONObject(result);
                    // Only a status of "001" counts as success, and only then is the new portrait
                    // URL copied from data.headPortraitUrl into the stored User. A missing field
                    // throws JSONException, which is caught, so the delayed refreshes below still
                    // run.
                    if (jsObj.has("status")) {
                        String status = jsObj.getString("status");
                        jsObj.getString("desc");
                        if (status.equals("001")) {
                            AccountManager accountManger = AccountManager.getInstance(getActivity());
                            User tmpUser = accountManger.getAuthentorUserInfo();
                            if (tmpUser != null && jsObj.getJSONObject("data").has("headPortraitUrl")) {
                                tmpUser.setPortraitURL(jsObj.getJSONObject("data").getString("headPortraitUrl"));
                                accountManger.updateUser(tmpUser);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //启动一个延时
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 100 ms after the response, on the looper of the thread that ran
                        // onSuccess, and redisplays the portrait from whatever User is stored, the
                        // updated one on success.
                        displayAndRefreshUserPortrait();
                        mDialog.dismiss();
                    }
                }, 100);

                //启动一个延时
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // One second after the response HomeFragment reloads its side image, the
                        // same delay used after login.
                        if(homeFragment!=null) {
                            homeFragment.refreshSidesImageView();
                        }
                    }
                }, 1000);


            }

            // On failure the cropped file is deleted, the stored portrait is redisplayed in place
            // of the failed one, HomeFragment refreshes, the progress dialog closes and a
            // connection message is shown.
            @Override
            public void onFailure(String desc) {
                //删除用户以前为接受解析图片而保存的图片
                deleteUserPortrait();
                //用户图标重新显示
                displayAndRefreshUserPortrait();
                //侧拉栏图标重新显示
                if (homeFragment != null) {
                    homeFragment.refreshSidesImageView();
                }

                mDialog.dismiss();

                T.showShort(mContext, R.string.can_not_connect_server);

            }
        });


    }

    private void displayAndRefreshUserIntegral(String integral) {
        String userIntegral = integral;

        // null, the literal text "null" and exactly two spaces all show as "0". A single space or
        // an empty string is shown as it is.
        if(userIntegral == null || userIntegral.equals("null") || userIntegral.equals("  ")){
            userIntegral = "0";
        }

        // The integral is written into usernamehintView, the same view that holds the sign-in hint
        // while signed out.
        if (integralView != null  && usernamehintView != null ) {
            integralView.setVisibility(View.VISIBLE);
            usernamehintView.setText(userIntegral);

        }

    }

    private void displayAndRefreshUserPortrait(){
        User user = AccountManager.getInstance(mContext).getAuthentorUserInfo();
        AsyncImageCache mCache = AsyncImageCache.from(getActivity());
        // The stored URL is used both as the image key and as the download address. A null URL or
        // the literal text "null" falls back to the default portrait drawable.
        if (user != null && user.getPortraitURL() != null && !user.getPortraitURL().equals("null") && portraitView!=null) {
            mCache.displayPortraitImage(true, false, (ImageView)portraitView , R.drawable.drawer_portrait, 0, 0,
                    new AsyncImageCache.NetworkImageGenerator(user.getPortraitURL(), user.getPortraitURL()), false, false, true);

        } else if(portraitView!=null){
            ((ImageView)portraitView).setImageResource(R.drawable.drawer_portrait);

        }
    }

    private void deleteUserPortrait(){
        Uri uri = getCropImageUri();
        if(uri!=null) {
            String scheme = uri.getScheme();
            String shortFileName;

            if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
                shortFileName = uri.toString().replace("file://", "");

                Log.i(TAG, "deleteUserPortrait: fileName " + shortFileName);

                FileUtils.deleteFile(shortFileName);
            }
        }
    }

    private void displayAndRefreshUserInfo(User user) {

        //刷新一次用户的积分
        String  integral = user.getUserIntegral();
        // Used after login. Unlike refreshUI it leaves the user name text as it is, which onResume
        // sets when the fragment becomes visible again.
        if(integral != null)
            displayAndRefreshUserIntegral(integral);

        Log.i(TAG, " portrait URL:"+ user.getPortraitURL());
        // With no portrait URL the portrait is not touched, so whatever image was showing stays.
        if(user.getPortraitURL() != null && !user.getPortraitURL().equals("null"))
            displayAndRefreshUserPortrait();
    }

    public void switchToGivenPage(int index)
    {
        // Delegates to HomeFragment; nothing happens if it is missing.
        if(homeFragment != null){
            homeFragment.switchToItem(index);
        }
    }

    /**
     * 显示账号下线的通知
     */
    private void showAuthenticateUserDialog() {
        CustomSimpleDiloag customSimpleDiloag = CustomSimpleDiloag.getInstance();
        customSimpleDiloag.initCustomDialog(getActivity());
        // Not cancelable, so the notice can only close through one of its two buttons.
        customSimpleDiloag.getCustomDialog().setCancelable(false);
        customSimpleDiloag.getTvTitle().setText(R.string.offline_notification);
        customSimpleDiloag.getTvMessage().setText(R.string.offline_notification_content);
        customSimpleDiloag.getBtnPositive().setText(R.string.login_again);
        customSimpleDiloag.getBtnNegative().setText(R.string.exit_account);

        // Both buttons sign out through exitAccount with the same callback, which then opens
        // LoginActivity; they differ only in whether the dialog is dismissed before or after the
        // call.
        customSimpleDiloag.getBtnPositive().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customSimpleDiloag.getCustomDialog().dismiss();
                AccountManager.getInstance(mContext).exitAccount(getActivity(), accountManagerCallback);

            }
        });

        customSimpleDiloag.getBtnNegative().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.getInstance(mContext).exitAccount(getActivity(), accountManagerCallback);
                customSimpleDiloag.getCustomDialog().dismiss();
            }
        });
    }

    /**
     * Refresh a New UI when sign out succ.
     */
    private void refreshUI() {

        // Same header logic as onResume, followed by a refresh of HomeFragment's side image, so
        // both reflect the signed-out state.
        User user = AccountManager.getInstance(mContext).getAuthentorUserInfo();
        if (user != null) {
            String userName = user.getUserName();
            if (!TextUtils.isEmpty(userName)) {
                usernameView.setText(userName);

            }
            //刷新一次用户的积分
            String integral = user.getUserIntegral();
            if (integral != null) {
                displayAndRefreshUserIntegral(integral);
            }
            //刷新头像
            displayAndRefreshUserPortrait();

        } else {
            usernameView.setText(R.string.drawer_user);
            integralView.setVisibility(View.GONE);
            usernamehintView.setText(R.string.drawer_user_hint);
            ((ImageView) portraitView).setImageResource(R.drawable.drawer_portrait);
        }

        if (homeFragment != null) {
            homeFragment.refreshSidesImageView();
        }
    }

    /**
     * Runs when exitAccount completes. getResult throws if the operation was cancelled or failed,
     * and then LoginActivity is not opened and the UI is not refreshed. A true or false result
     * both continue.
     */
    private AccountManagerCallback<Boolean> accountManagerCallback = new AccountManagerCallback<Boolean>() {
        @Override
        public void run(AccountManagerFuture<Boolean> future) {

            try {
                future.getResult().booleanValue();
                // LoginActivity is started without a request code, so signing in from here does
                // not reach the 1001 branch of onActivityResult; onResume refreshes the header
                // instead.
                Intent login_intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(login_intent);
                refreshUI();

            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            }
        }
    };

    public void showNetworkState(){
        // Delegates to HomeFragment; nothing happens if it is missing.
        if(homeFragment != null){
            homeFragment.showNetworkState();
        }
    }



}
