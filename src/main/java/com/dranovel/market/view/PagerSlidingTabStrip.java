/*
 * A tab strip that adds a short text on top of everything the parent strip draws, right-aligned at
 * the top corner of the last tab. setTabPagerSlidingUIMode switches it on, and the other setters
 * style it.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 首页的标签条：在{@link OriginalPagerSlidingTabStrip}之上，可在最后一个标签（管理）的右上角显示提示数字（可更新的软件数）。
 */
public class PagerSlidingTabStrip extends OriginalPagerSlidingTabStrip {

	/**
	 * Its colour and size come only from the setters below.
	 */
	private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int hintTextOffset;
	private boolean showHint = false;
	private String hintText = "";

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		hintPaint.setTextAlign(Paint.Align.LEFT);
	}

	public void setSelectedTextColorResource(int resId) {
		setTabSelectedTextColorResource(resId);
	}

	public void setHintTextColorResource(int resId) {
		hintPaint.setColor(getResources().getColor(resId));
		invalidate();
	}

	public void setHintTextSize(int textSizePx) {
		hintPaint.setTextSize(textSizePx);
		invalidate();
	}

	public void setHintTextOffset(int offsetPx) {
		hintTextOffset = offsetPx;
		invalidate();
	}

	/**
	 * @param showHint true 显示提示数字
	 */
	public void setTabPagerSlidingUIMode(boolean showHint) {
		this.showHint = showHint;
		invalidate();
	}

	public void setHintTextString(String text) {
		hintText = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Child 0 is the tab container that the parent constructor adds.
		ViewGroup tabs = (ViewGroup) getChildAt(0);
		if (!showHint || tabs == null || tabs.getChildCount() == 0) {
			return;
		}
		View lastTab = tabs.getChildAt(tabs.getChildCount() - 1);
		// Example: a last tab with right edge 500, a text 30 px wide and an offset of 8 give x =
		// 462; with a 24 px text size and a tab top of 0, the baseline y is 32.
		float x = lastTab.getRight() - hintPaint.measureText(hintText) - hintTextOffset;
		float y = lastTab.getTop() + hintPaint.getTextSize() + hintTextOffset;
		canvas.drawText(hintText, x, y, hintPaint);
	}
}
