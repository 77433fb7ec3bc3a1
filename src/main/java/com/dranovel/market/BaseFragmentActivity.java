/*
 * Fragment-based counterpart of BaseActivity with the same receiver registration, lifecycle flag
 * and broadcast filter. Here showOfflineHint() is empty, so a network-state broadcast has no
 * visible effect unless a subclass overrides it. isDataLoaded defaults to true rather than false.
 */
package com.dranovel.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

public class BaseFragmentActivity extends FragmentActivity {
	
	/**
     * 网络状态监听广播接收器
     */
    protected OfflineBroadcastReceiver mOfflineReceiver;
    
    /**
     * True from onResume until onStop, including while paused; refreshOfflineHint checks it before
     * doing anything.
     */
    private boolean mActivtiyActive = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mOfflineReceiver = new OfflineBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConfig.ACTION_NETWORK_STATE_CHANGE);
        registerReceiver(mOfflineReceiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mActivtiyActive = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mActivtiyActive = false;
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mOfflineReceiver);
	}
	
	/**
     * 跳转到网路设置
     */
    protected void switchToNetworkSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }
    
    public void showOfflineHint(boolean hasNetworkResource) {
    }
	
	/**
     * 显示联网提示信息
     */
    public void showOfflineHint() {
    }
    
    /**
     * activity的页面是否已经显示出来，
     * 如果不给出准确的提示离线信息会出现，断网状态刷新了内容的错误提示
     * @return 是否已经显示有网络数据
     */
    public boolean isDataLoaded(){
    	// Returns true by default, the opposite of BaseActivity's default.
    	return true;
    }
	
    /**
     * 刷新提示联网信息
     */
    public void refreshOfflineHint() {
        // Public here, so callers outside the class can trigger it, but it still does nothing
        // unless the activity is between onResume and onStop.
        if (mActivtiyActive) {
            showOfflineHint();
        }
    }
    
    /**
     * 网络状态变化广播，刷新联网提示
     */
    class OfflineBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(AppConfig.ACTION_NETWORK_STATE_CHANGE, action)) {
                refreshOfflineHint();
            }
        }
    }
    
}
