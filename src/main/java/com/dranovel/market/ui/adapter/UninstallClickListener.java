/*
 * Opens the system uninstall screen for one app. It builds a package: URI from the GetAppInfo's
 * package name and starts an ACTION_DELETE intent through the adapter's context.
 */
package com.dranovel.market.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dranovel.market.net.req.GetAppInfo;

class UninstallClickListener implements View.OnClickListener {

	final GetAppInfo appInfo;
	final UninstallAdapter adapter;
	
	UninstallClickListener(UninstallAdapter adapter, GetAppInfo appInfo){
		this.adapter = adapter;
		this.appInfo = appInfo;
	}

	@Override
	public void onClick(View v) 
	{
		Uri packageURI = Uri.parse("package:" + appInfo.getPackageName());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		adapter.context.startActivity(uninstallIntent);
	}
}
