/*
 * Tracks pending installs by package and launches each one through Tools.installApp. A single
 * lazily created instance keeps a synchronized map from package name to APK path. install records
 * the entry and then starts the installer, and installAfter drops the entry named by the intent's
 * data URI.
 */
package com.dranovel.market.install;

import android.content.Context;
import android.content.Intent;

import com.dranovel.market.Market;
import com.dranovel.market.tools.Tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InstallManager {
	
	private static InstallManager sInstance = null;
	private static Context sContext = Market.mInstance;
	private Map<String,String> workQueue = Collections.synchronizedMap(new HashMap<String,String>()); 
	public synchronized static InstallManager getInstance() {
		if(sInstance == null)
		{
			sInstance = new InstallManager();
		}
		return sInstance;
	}
	
	private InstallManager(){
	}
	
	private void addWork(String pkg,String filepath){
		// A repeated install for the same package keeps the first recorded path.
		if(!workQueue.containsKey(pkg)){
		workQueue.put(pkg, filepath);
		} 
	}
	
	private void removeWork(String pkg){
		if(workQueue.containsKey(pkg)){
		workQueue.remove(pkg);
		} 
	}
	
	public void install(String packageName,String filepath){
		synchronized(this)
		{
		        sInstance.addWork(packageName, filepath);
		        Tools.installApp(sContext, filepath);
		}
	}
	
	/**
	 *  应用安装之后的操作
	 * @param intent
	 */
	public void installAfter(Intent intent){
		synchronized(this)
		{
			String packageName = intent.getData().getSchemeSpecificPart();
			removeWork(packageName);
		}
	}

}
