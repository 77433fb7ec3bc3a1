/*
 * Watches package broadcasts. When a package is added or replaced, it shows a toast with the
 * package name and calls UpdateUtils.setAllUpdateAppsinfo(1). When a package is removed, it shows
 * a toast and calls UpdateUtils.setActualUpdateAppsinfo() instead.
 */
package com.dranovel.market.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dranovel.market.updateapp.UpdateUtils;

public class AppInstallReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is null-checked in each branch, so an intent without an action shows nothing
		// and changes nothing.
		final String action = intent.getAction();
		Log.d("song","AppInstallReceiver");
		if(action!=null&&action.equals("android.intent.action.PACKAGE_ADDED")){
			// Package broadcasts carry a "package:" URI, so the scheme-specific part is the bare
			// package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			Log.d("song","ACTION_PACKAGE_ADDED1111");
			Toast.makeText(context, "安装成功"+packageName, Toast.LENGTH_LONG).show();
			UpdateUtils.setAllUpdateAppsinfo(1);
		}
		
		if(action!=null&&action.equals("android.intent.action.PACKAGE_REMOVED")){
			String packageName = intent.getData().getSchemeSpecificPart();
			Log.d("song","ACTION_PACKAGE_ADDED22222");
			Toast.makeText(context, "卸载成功"+packageName, Toast.LENGTH_LONG).show();
			UpdateUtils.setActualUpdateAppsinfo();
		}
		
		if(action!=null&&action.equals("android.intent.action.PACKAGE_REPLACED")){
			String packageName = intent.getData().getSchemeSpecificPart();
			Log.d("song","ACTION_PACKAGE_ADDED3333");
			Toast.makeText(context, "替换成功"+packageName, Toast.LENGTH_LONG).show();
			UpdateUtils.setAllUpdateAppsinfo(1);
		}
	}

}
