/*
 * Layout that walks its own view tree and hands every settings row it finds to a PreferManager.
 */
package com.dranovel.market.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 设置项的容器：把其中的设置项登记到 PreferManager
 */
public class PrefersContainer extends LinearLayout {

	public PrefersContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Call after the children are inflated; calling again registers each row a second time.
	 */
	public void registerManager(PreferManager manager) {
		registerPrefers(this, manager);
	}

	private void registerPrefers(ViewGroup group, PreferManager manager) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Prefer is tested before ViewGroup, so a row's own children are never searched.
			if (child instanceof Prefer) {
				manager.registerPrefer((Prefer) child);
			} else if (child instanceof ViewGroup) {
				registerPrefers((ViewGroup) child, manager);
			}
		}
	}
}
