/*
 * A ViewPager whose page count and current index are supplied from outside through setpagerCount
 * and setCurrentIndex. It uses them to decide which horizontal drags it keeps and which it hands
 * back to its parent.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 知道页数和当前页的ViewPager：只有一页时不翻页；
 * 中间页上的横向滑动不让外层控件拦截，首页右滑、末页左滑仍交给外层。
 */
public class NewViewPager extends ViewPager {

	private int pagerCount;
	private int currentIndex;
	private float downX;

	public NewViewPager(Context context) {
		super(context);
	}

	public NewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setpagerCount(int count) {
		pagerCount = count;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With one page or none, every touch passes through untouched.
		if (pagerCount <= 1) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			// Claim the gesture at its start; the move case below may release it.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			boolean toRight = ev.getX() > downX;
			// 已在首页还向右滑，或已在末页还向左滑：交给外层
			if ((toRight && currentIndex == 0)
					|| (!toRight && currentIndex == pagerCount - 1)) {
				// Example: on index 0, a rightward drag lets the parent intercept again.
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pagerCount <= 1) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
