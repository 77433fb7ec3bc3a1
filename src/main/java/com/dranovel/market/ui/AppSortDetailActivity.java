/*
 * Shows the sub-types of one app category as swipeable pages under a tab strip. onCreate reads an
 * AppSortMessage from the intent, stamps its sort type on every sub-type and builds one
 * SingleSortDetailView per sub-type, kept in detailViews for the activity's life; the private
 * adapter only attaches and detaches their views. Activity pause and resume, and page selection,
 * are forwarded to these page views, with prePage recording which page was last resumed so that
 * each switch pauses the old page and resumes the new one.
 */
package com.dranovel.market.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dranovel.market.BaseActivity;
import com.dranovel.market.R;
import com.dranovel.market.net.AppSortMessage;
import com.dranovel.market.net.AppSubType;
import com.dranovel.market.view.OriginalPagerSlidingTabStrip;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.app_sort_detail_activity)
public class AppSortDetailActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	/**
	 * Sub-types from the intent; index i holds the title for the page at detailViews index i,
	 * since both are filled in the same loop.
	 */
	private List<AppSubType> appSubTypesList;

	@ViewInject(R.id.sort_detail_viewpager)
	private ViewPager viewPager;

	@ViewInject(R.id.original_tabs)
	private OriginalPagerSlidingTabStrip originalTab;

	@ViewInject(R.id.search)
	private ImageView searchView;

	private SortPageAdapter pageAdapter;

	private AppSortMessage appSortMessage;

	private int sortType;

	/**
	 * Page to resume in onResume: the starting page from the intent at first, then the page that
	 * was current when the activity was last paused.
	 */
	private int position;

	private List<SingleSortDetailView> detailViews;

	@ViewInject(R.id.backImageView)
	private ImageView backImageView;

	@OnClick(R.id.backImageView)
	public void goBack(View view) {
		finish();
	}

	@OnClick(R.id.search)
	public void enterSearch(View view) {
		Intent intent = new Intent(this, SearchListView.class);
		startActivity(intent);
	}

	/**
	 * Index of the page view that was last resumed; onPageSelected pauses this one before resuming
	 * the newly selected page.
	 */
	private int prePage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detailViews = new ArrayList<SingleSortDetailView>();
		// Android requires window features to be requested before content is added, so this comes
		// ahead of the view injection.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		appSortMessage = (AppSortMessage) getIntent().getSerializableExtra(
				"AppSortMessage");
		sortType = appSortMessage.getSortType();
		position = appSortMessage.getPositon();
		prePage = position;
		initViewPage();
	}

	private void initViewPage() {
		appSubTypesList = appSortMessage.getSubTypesList();
		for (int i = 0; i < appSubTypesList.size(); i++) {
			// The sort type is set on each sub-type before its page view is created from it.
			appSubTypesList.get(i).setSortType(sortType);
			SingleSortDetailView detailView = SingleSortDetailView.getInstance(
					this, appSubTypesList.get(i));
			detailViews.add(detailView);
		}
		originalTab
				.setTextColorStateListResource(R.drawable.app_tab_strip_text_bg);
		originalTab
				.setTabSelectedTextColorResource(R.color.tab_Selected_text_color);
		// The scroll offset is derived from half the screen width: for a 720-pixel display, width
		// is 360 and offset is 360*9/11 - 16 = 294 - 16 = 278 with integer division.
		int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth() / 2;
		int offset = (width * 9) / 11 - 16;
		originalTab.setScrollOffset(offset);
		// 设置Tab标题文字的大小
		originalTab.setTextSize(this.getResources().getDimensionPixelSize(
				R.dimen.tab_text_size));

		// 设置Tab Indicator的高度
		originalTab.setIndicatorHeight(this.getResources()
				.getDimensionPixelSize(R.dimen.tab_indicator_height));
		// 设置Tab Indicator的颜色
		originalTab
				.setIndicatorColorResource(R.color.tab_Selected_text_color);

		originalTab.setOnPageChangeListener(this);

		pageAdapter = new SortPageAdapter();
		viewPager.setAdapter(pageAdapter);
		originalTab.setViewPager(viewPager);
		// prePage already equals this index, so any onPageSelected call for it finds no change and
		// does nothing.
		viewPager.setCurrentItem(position, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the page at position is resumed; the other page views get no call here.
		detailViews.get(position).onResume();
		prePage = position;
	}

	@Override
	protected void onPause() {
		Log.i("viewPagerCurItem", String.valueOf(viewPager.getCurrentItem()));
		detailViews.get(viewPager.getCurrentItem()).onPause();
		// Storing the current item lets the next onResume resume the same page, and resetting
		// prePage keeps onPageSelected pairing each pause with the right view.
		position = viewPager.getCurrentItem();
		prePage = position;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every page view is destroyed before the list is cleared and its reference dropped.
		for (int i = 0; i < detailViews.size(); i++) {
			detailViews.get(i).onDestroy();
		}
		detailViews.clear();
		detailViews = null;
		appSortMessage = null;
	}

	/**
	 * Serves the page views built in initViewPage; no page is created here, views are only
	 * attached to and detached from the pager's container.
	 */
	private class SortPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return detailViews.size();
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject
		 * (android.view.View, java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the page view itself as the key, so an identity check
			// matches a view to its page.
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(detailViews.get(position).getView());
			return detailViews.get(position).getView();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached; it stays in detailViews and is added again when the page
			// is next instantiated.
			container.removeView(detailViews.get(position).getView());
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return appSubTypesList.get(position).getName();
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.
	 * OnPageChangeListener
	 * #onPageSelected(int)
	 */
	@Override
	public void onPageSelected(int page) {
		// Example: with prePage 0 and page 2, view 0 is paused, view 2 is resumed and prePage
		// becomes 2; selecting the same index again does nothing.
		if (prePage != page) {
			detailViews.get(prePage).onPause();
			detailViews.get(page).onResume();
			Log.i("onPageSelected", "onPageSelected");
			prePage = page;
		}
	}

	@Override
	public void showOfflineHint() {
		super.showOfflineHint();
		// The offline hint is forwarded only to the page currently shown.
		SingleSortDetailView sv = detailViews.get(viewPager.getCurrentItem());
		if (sv != null) {
			sv.showOfflineHintInView();
		}
	}
}
