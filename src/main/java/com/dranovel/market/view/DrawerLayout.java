/*
 * A thin subclass of the support library's DrawerLayout that adds no behaviour of its own: its
 * three constructors hand straight to the parent, and its nested DrawerListener only extends the
 * support listener type.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 侧滑抽屉布局，沿用 support 库的 DrawerLayout。
 * setDrawerLockMode 的取值：0 解锁，1 锁定关闭，2 锁定打开。
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 抽屉滑动、打开、关闭及状态变化的监听
	 */
	public interface DrawerListener extends android.support.v4.widget.DrawerLayout.DrawerListener {
	}
}
