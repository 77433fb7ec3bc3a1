/*
 * Owns the SharedPreferences file named after the activity's package and the list of attached
 * rows; registering a row attaches it and loads its saved value.
 */
package com.dranovel.market.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 为设置项提供 SharedPreferences（应用包名_preferences），并转发 Activity 的销毁
 */
public class PreferManager {

	private SharedPreferences mSharedPreferences;
	private List<Prefer> mPrefers = new ArrayList<Prefer>();

	public PreferManager(Activity activity) {
		mSharedPreferences = activity.getSharedPreferences(
				activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	SharedPreferences getSharedPreferences() {
		return mSharedPreferences;
	}

	void registerPrefer(Prefer p) {
		mPrefers.add(p);
		p.onAttachedToManager(this);
	}

	public void dispatchActivityDestroy() {
		for (Prefer p : mPrefers) {
			p.onActivityDestroy();
		}
		// Clearing drops the references to the rows, so a second dispatch notifies nobody.
		mPrefers.clear();
	}
}
