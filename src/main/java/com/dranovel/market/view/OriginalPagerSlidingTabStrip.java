/*
 * A horizontal tab strip bound to a ViewPager. setViewPager takes over the pager's page listener
 * and builds one TextView per adapter title inside a single horizontal LinearLayout. While the
 * pager scrolls, PageListener records position and offset, scrolls the strip to keep the current
 * tab in view, and redraws; onDraw then paints an indicator bar under the current tab, blended
 * toward the next. Page selection restyles the tabs, and each callback is then forwarded to the
 * listener given to setOnPageChangeListener. Style setters restyle existing tabs, so they can be
 * called before or after binding.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager上方的标签条：每页一个文字标签，选中页的标签下画指示线，点击标签切换页面。
 * 它占用ViewPager的页面变化监听，页面事件再转给setOnPageChangeListener设置的监听者。
 */
public class OriginalPagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout tabsContainer;
	private ViewPager pager;
	private OnPageChangeListener delegatePageListener;
	private final PageListener pageListener = new PageListener();

	/**
	 * currentPosition and currentPositionOffset follow the scroll and drive the indicator;
	 * selectedPosition follows page selection and drives tab styling.
	 */
	private int tabCount;
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	private int selectedPosition = 0;

	private ColorStateList tabTextColor;
	private int tabSelectedTextColor;
	private boolean hasSelectedTextColor = false;
	private int tabTextSize;
	private int indicatorColor = 0xFF666666;
	private int indicatorHeight;
	private int scrollOffset;
	private int tabPadding;
	/**
	 * The last scroll target, kept so that repeated callbacks with the same target skip scrollTo.
	 */
	private int lastScrollX = 0;

	private Paint rectPaint;

	public OriginalPagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public OriginalPagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OriginalPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFillViewport(true);
		// A ViewGroup skips onDraw unless this flag is cleared, and the indicator is painted
		// there.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The container is the scroll view's only child; PagerSlidingTabStrip reaches it as
		// getChildAt(0).
		addView(tabsContainer);

		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics());
		scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
				getResources().getDisplayMetrics());
		tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics());

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		if (pager.getAdapter() == null) {
			// The adapter is required because notifyDataSetChanged reads its count and titles
			// right away.
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		// This replaces whatever listener the pager had, so other code must register through
		// setOnPageChangeListener to keep getting page events.
		pager.setOnPageChangeListener(pageListener);
		selectedPosition = pager.getCurrentItem();
		currentPosition = selectedPosition;
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/**
	 * Rebuilds every tab from the adapter, so call it whenever the page count or titles change.
	 */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		tabCount = adapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			addTextTab(i, adapter.getPageTitle(i));
		}
		updateTabStyles();
	}

	private void addTextTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		// 放得下时标签均分宽度，放不下时横向滚动
		tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT, 1.0f));
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabCount; i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
			// The selected state lets a ColorStateList from setTextColorStateListResource pick its
			// selected colour; a fixed selected colour, once set, overrides it for that tab.
			tab.setSelected(i == selectedPosition);
			if (i == selectedPosition && hasSelectedTextColor) {
				tab.setTextColor(tabSelectedTextColor);
			} else if (tabTextColor != null) {
				tab.setTextColor(tabTextColor);
			}
		}
	}

	private void scrollToChild(int position, int offset) {
		if (tabCount == 0) {
			return;
		}
		// Example at density 3: scrollOffset is 156 px, so a tab whose left edge is 300 scrolls to
		// 144, leaving the previous tab partly visible. Position 0 with offset 0 scrolls to 0, so
		// the first tab stays flush.
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		final int height = getHeight();
		// 指示线在当前标签下，滑动时向下一个标签移动
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Example: an offset of 0.25, with the current tab spanning 0 to 100 and the next tab 100
		// to 220, gives a bar from 25 to 130.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
	}

	private class PageListener implements OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			if (tabCount > 0) {
				// The strip moves in step with the pager: the offset is the scrolled fraction of
				// the current tab's width.
				scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
			}
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// When scrolling settles, snap to the pager's current item with no partial offset.
				scrollToChild(pager.getCurrentItem(), 0);
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			updateTabStyles();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}

	public void setTextColorStateListResource(int resId) {
		tabTextColor = getResources().getColorStateList(resId);
		updateTabStyles();
	}

	public void setTabSelectedTextColorResource(int resId) {
		tabSelectedTextColor = getResources().getColor(resId);
		hasSelectedTextColor = true;
		updateTabStyles();
	}

	public void setTextSize(int textSizePx) {
		tabTextSize = textSizePx;
		updateTabStyles();
	}

	public void setIndicatorColorResource(int resId) {
		indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	public void setIndicatorHeight(int indicatorLineHeightPx) {
		indicatorHeight = indicatorLineHeightPx;
		invalidate();
	}

	/**
	 * The new offset only takes effect at the next scrollToChild call.
	 */
	public void setScrollOffset(int scrollOffsetPx) {
		scrollOffset = scrollOffsetPx;
		invalidate();
	}
}
