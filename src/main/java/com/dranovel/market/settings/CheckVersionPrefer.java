/*
 * Settings row with its own widget layout whose hint view and summary are switched on to announce
 * a newer store version.
 */
package com.dranovel.market.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.dranovel.market.R;

/**
 * 检查新版本的设置项，发现新版本时显示提示
 */
public class CheckVersionPrefer extends Prefer {

	public CheckVersionPrefer(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.check_version_prefer_widget_layout);
	}

	/**
	 * 显示新版本的提示和版本号
	 */
	public void refreshPrefer(int newVerCode) {
		// Nothing in this class hides the hint again, so it stays visible once shown.
		findViewById(R.id.hint).setVisibility(VISIBLE);
		setSummary(getContext().getString(R.string.check_market_version_new_summary, newVerCode));
	}
}
