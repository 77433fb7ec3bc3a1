/*
 * Hosts one SingleLineView page for each child of the MainAction passed in the Intent, in a
 * ViewPager with a sliding tab strip titled by the children's names. onCreate requires both the
 * MAIN_ACTION and URI extras and throws without either. It stamps the URI into every child before
 * that child's page is built. Only the current page is active: a page change pauses the previous
 * page and resumes the new one. Activity pause, resume and offline-hint calls go to the page at
 * the current index. listViews feeds the pager adapter and this forwarding, and onDestroy destroys
 * each page and then drops the list.
 */
package com.dranovel.market.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.dranovel.market.BaseActivity;
import com.dranovel.market.R;
import com.dranovel.market.net.MainAction;
import com.dranovel.market.view.NewViewPager;
import com.dranovel.market.view.OriginalPagerSlidingTabStrip;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.tab_activity)
public class TabActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	/**
	 * mainAction 二级跳转传递的intent参数
	 * **/
	private MainAction mainAction;
	/**
	 * 主页的url
	 * */
	private String URI;
	@ViewInject(R.id.search)
	private ImageView searchView;
	@OnClick(R.id.backImageView)
	public void goBack(View view) {
		finish();
	};

	@OnClick(R.id.search)
	public void enterSearch(View view) {
		Intent it=new Intent(this, SearchListView.class);
		startActivity(it);
	};
	@ViewInject(R.id.backImageView)
	private ImageView backImageView;
	/**
	 * viewpager 对应的适配器
	 * **/
	private ViewPageAdapter viewPagerAdapter;
	/**
	 * sub_action对应的view 放到viewpager里面
	 * **/
	private List<SingleLineView> listViews = new ArrayList<SingleLineView>();

	@ViewInject(R.id.viewpager)
	private NewViewPager viewPager;

	@ViewInject(R.id.original_tabs)
	private OriginalPagerSlidingTabStrip slidingTab;
	// 上一个选中页的索引
	private int prevIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this call comes
		// before the injection.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		Intent it = getIntent();
		// Both extras are required; a missing one throws before any view is built.
		mainAction = (MainAction) it.getSerializableExtra("MAIN_ACTION");
		if (mainAction == null) {
			throw new RuntimeException("main action can not be null");
		}
		URI = (String) it.getSerializableExtra("URI");
		if (URI == null) {
			throw new RuntimeException("URI can not be null");
		}
		initViews();
	}

	public void onDestroy() {
		super.onDestroy();
		// Each page is destroyed before the list is cleared and set to null; showOfflineHint
		// checks for that null.
		for (int i = 0; i < listViews.size(); i++) {
			listViews.get(i).onDestroy();
		}
		listViews.clear();
		listViews = null;
		mainAction = null;
	}

	// 显示当前view
	@Override
	public void onResume() {
		super.onResume();
		// Only the visible page is resumed; the others are resumed when selected.
		listViews.get(viewPager.getCurrentItem()).onResume();
		refreshOfflineHint();
	}

	@Override
	public void onPause() {
		listViews.get(viewPager.getCurrentItem()).onPause();
		super.onPause();
	}

	// 初始化viewpage
	private void initViews() {
		for (int i = 0; i < mainAction.getChild().size(); i++) {
			// Every child gets the same URI before its view is created.
			mainAction.getChild().get(i).setConfigUrl(URI);
			SingleLineView v = SingleLineView.getInstance(this, mainAction.getChild().get(i));
			listViews.add(v);
		}
		
		slidingTab.setTextColorStateListResource(R.drawable.app_tab_strip_text_bg);
		slidingTab.setTabSelectedTextColorResource(R.color.tab_Selected_text_color);
		slidingTab.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
		slidingTab.setIndicatorColorResource(R.color.tab_Selected_text_color);
		slidingTab.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
		slidingTab.setOnPageChangeListener(this);

		viewPagerAdapter = new ViewPageAdapter();
		// The page count and starting index are set before the adapter is attached, and the tab
		// strip is bound last so it reads the adapter's titles.
		viewPager.setpagerCount(listViews.size());
		viewPager.setCurrentIndex(0);
		viewPager.setAdapter(viewPagerAdapter);
		slidingTab.setViewPager(viewPager);
	}

	// ViewPager
	private class ViewPageAdapter extends PagerAdapter {

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from the same child list the pages were built from, so positions line
			// up.
			return mainAction.getChild().get(position).getName();

		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so an identity check
			// matches it.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view leaves the container; the SingleLineView stays in listViews and is
			// added again when needed.
			container.removeView(listViews.get(position).getView());
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Page views are built once in initViews and added back here whenever the pager needs
			// that page.
			container.addView(listViews.get(position).getView());
			return listViews.get(position).getView();
		}
	}

	// 顶部的指示器发生联动
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The previous page is paused unless the same page is selected again, then the new one is
		// resumed. Moving from tab 0 to tab 2 pauses 0 and resumes 2.
		if (prevIndex != position) {
			listViews.get(prevIndex).onPause();
		}
		listViews.get(position).onResume();
		viewPager.setCurrentIndex(position);
		prevIndex = position;
	}

	@Override
	public void showOfflineHint() {
		super.showOfflineHint();
		if (listViews != null) {
			// Passes the hint only to the page at the current index.
			SingleLineView slv = listViews.get(viewPager.getCurrentItem());
			if (slv != null) {
				slv.showOfflineHintInView();
			}
		}

	}
}
