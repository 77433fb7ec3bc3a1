/*
 * Builds the recommendation tab: a looping image banner with dot indicators and a caption, up to
 * four menu buttons, and a list of apps that loads more as the user pulls. All of these are filled
 * from the shared home page response in AppConfig.mHomePageResp. onCreateView injects the views
 * and starts a self-version check. onResume then either refreshes the existing adapters, builds
 * the header from data already in memory, or fetches it through loadMainFrameData, which falls
 * back to a disk cache when the request fails. Each paging reply is appended to appLst, and
 * onLoadFinish turns mLoadResult into the footer state of the list.
 */
package com.dranovel.market.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.HomeFragment;
import com.dranovel.market.MainActivity;
import com.dranovel.market.MarketMainFrameCache;
import com.dranovel.market.R;
import com.dranovel.market.Splash;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.MainAction;
import com.dranovel.market.net.SubAction;
import com.dranovel.market.net.req.GetHomeApp;
import com.dranovel.market.net.req.GetHomePage;
import com.dranovel.market.net.req.GetUpdateSelf;
import com.dranovel.market.net.resp.RespAppFromType;
import com.dranovel.market.net.resp.RespHomePage;
import com.dranovel.market.net.resp.RespUpdateSelf;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.CustomSimpleDiloag;
import com.dranovel.market.tools.DataAcquisition;
import com.dranovel.market.tools.T;
import com.dranovel.market.tools.Tools;
import com.dranovel.market.ui.adapter.SingleLineAdapter;
import com.dranovel.market.updateapp.UpdateUtils;
import com.dranovel.market.updateself.SelfUpdateUtils;
import com.dranovel.market.view.DataLoadingProgressView;
import com.dranovel.market.view.DragListView;
import com.google.gson.Gson;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐tab
 */
@SuppressLint("InflateParams")
public class RecommendView extends BaseView implements
		DataLoadingProgressView.ReLoadingListener, DragListView.DragListViewListener {
	/**
	 * 装ViewPager装载的图片
	 */
	private List<SubAction> subActionLst;
	/**
	 * 头部菜单按钮
	 */
	private List<MainAction> mainActionLst;
	/**
	 * Banner pager whose page count is effectively unbounded; every position is mapped back into
	 * subActionLst by modulo.
	 */
	private ViewPager viewPager;
	private List<AppInfo> appLst;
	private View headerView;
	/**
	 * One dot per banner entry, sized from subActionLst when the header is built; dot index equals
	 * banner index.
	 */
	private ImageView[] tips;
	private ViewGroup group;
	/**
	 * Created only inside initHeader; onResume uses its null state to decide whether the header
	 * still has to be built.
	 */
	private PageAdapterEx mPageAdapter;
	private AsyncImageCache asyncImageCache;
	private SingleLineAdapter listAdapter;
	@ViewInject(R.id.recommend_rank_list)
	private DragListView mReecommendListView;
	@ViewInject(R.id.offline_hint)
	private View mOfflineHint;
	/**
	 * viewPager的显示文字
	 */
	private TextView viewPagertextview;
	private static final String TAG = RecommendView.class.getName();
	/**
	 * Page size for paging requests: a reply with exactly this many apps keeps loading enabled,
	 * while a shorter one marks the end of the list.
	 */
	private static final int LOAD_NUMBER_PER_PAGE = 20;
	/**
	 * list数据刷新借口
	 */
	RespAppFromType mRespAppFromType;
	/**
	 * 加载无错
	 */
	private static final int LOAD_DATA_RESULT_COMPLETE = 0;
	/**
	 * 加载有错
	 */
	private static final int LOAD_DATA_RESULT_ERROR = 1;
	/**
	 * 加载数据是否继续加载
	 */
	private static final int LOAD_DATA_RESULT_CONTINUE = 2;
	/**
	 * 记录加载状态，加载 0，成功 1，失败 2
	 */
	private static final int STATE_LOADING = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int STATE_FAIL = 2;
	/**
	 * 是否还有可以加载的记录 0没有 1出错 2有
	 */
	private int mLoadResult = LOAD_DATA_RESULT_CONTINUE;
	/**
	 * Context given to the constructor; item clicks use it to start activities, and the
	 * disabled-mode click casts it to MainActivity.
	 */
	private Context mContext;
	private AlertDialog mAlertDialog;
	/**
	 * 数据加载状态的控件
	 */
	@ViewInject(R.id.recommend_loading_progress)
	private DataLoadingProgressView mLoadProgress;
	/**
	 * 应用列表增加偏差
	 */
	private int mReecommendListdeviation = 0;

	public RecommendView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Bound by ViewUtils.inject to the offline hint, so tapping the hint opens the system settings
	 * screen.
	 */
	@OnClick(R.id.offline_hint)
	public void switchToNetworkSetting(View view) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_SETTINGS);
		mContext.startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		// Inflated with a null parent, which is why the class suppresses the InflateParams lint
		// check.
		View v = inflater.inflate(R.layout.tab_recomend, null, false);
		// Fills the @ViewInject fields and binds @OnClick handlers; it has to run before
		// mLoadProgress is used on the next line.
		ViewUtils.inject(this, v);
		mLoadProgress.setOnRefreshListener(this);
		// The self-update check runs once per view creation and does not depend on the home page
		// data.
		loadUpdateVersionData();
		return v;
	}

	// 初始化界面
	private void initHeader(LayoutInflater inflater) {
		// initHeader is reached from onResume and from both load callbacks; this check on the
		// header count is what keeps the header from being built and added again.
		if (mReecommendListView.getHeaderViewsCount() <= 1) {
			headerView = inflater.inflate(R.layout.recommend_header, null,
					false);
			// Only four button slots exist, so the loop stops at whichever list is shorter: with 6
			// main actions 4 buttons are labeled, with 2 only the first two are.
			int[] buttonId = { R.id.tab_main_button_1, R.id.tab_main_button_2,
					R.id.tab_main_button_3, R.id.tab_main_button_4 };

			for (int i = 0; i < mainActionLst.size() && i < buttonId.length; i++) {
				Button b = (Button) headerView.findViewById(buttonId[i]);
				b.setText(mainActionLst.get(i).getName());
				b.setTag(i);
				// Read from the global response rather than mainActionLst, but every caller sets
				// mainActionLst from the same getMid() first, so both give the same entry.
				final MainAction action = AppConfig.mHomePageResp.getMid().get(
						i);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Type 1 opens a topic page, type 2 a web page (the whole action is passed
						// under "url"), and type 3 a single list or a tabbed page. Any other type
						// shows a "building" toast.
						switch (action.getType()) {
						case 1:
							Intent it = new Intent(context,
									TopicActivity.class);
							it.putExtra("MAIN_ACTION", action);
							context.startActivity(it);
							break;
						case 2:
							Intent webIntent = new Intent(context,
									CommonWebActivity.class);
							webIntent.putExtra("url", action);
							context.startActivity(webIntent);
							break;
						case 3:
							// A type 3 action needs a non-null child list; exactly one child opens
							// a single list, while more children open one tab per child screen.
							if (action.getChild().size() == 1) {
								Intent singleLineIntent = new Intent(context,
										SingleLineActivity.class);
								singleLineIntent.putExtra("MAIN_ACTION", action);
								singleLineIntent.putExtra("URI",
										AppConfig.URL_APP_BY_SUBACTION);
								context.startActivity(singleLineIntent);
							} else {
								Intent tabIntent = new Intent(context,
										TabActivity.class);
								tabIntent.putExtra("MAIN_ACTION", action);
								tabIntent.putExtra("URI",
										AppConfig.URL_APP_BY_SUBACTION);
								context.startActivity(tabIntent);
							}
							break;

						default:
							T.showShort(context, R.string.building);
							break;
						}
					}
				});
			}
			viewPager = (ViewPager) headerView.findViewById(R.id.viewpager);
			// 设置viewpager的高
			ViewGroup.LayoutParams p = viewPager.getLayoutParams();
			// The banner gets a fixed height taken from AsyncImageCache, so the FIT_XY banner
			// images all stretch into the same box.
			p.height = AsyncImageCache.MAX_VIEW_PAGER_HEIGHT;
			viewPager.setLayoutParams(p);
			mPageAdapter = new PageAdapterEx(context);
			viewPager.setAdapter(mPageAdapter);
			// Starting at 1000 × n leaves room to swipe left for a long way; because 1000n mod n
			// is 0, the first banner shows, matching the focused first dot and the first caption.
			viewPager.setCurrentItem((1000 * subActionLst.size()));
			group = (ViewGroup) headerView.findViewById(R.id.viewGroup);
			viewPager.setOnPageChangeListener(new MyPageChangeListener());
			// One indicator per banner; the first starts focused and setImageBackground moves the
			// focus as pages change.
			tips = new ImageView[subActionLst.size()];
			for (int i = 0; i < tips.length; i++) {
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
				tips[i] = imageView;
				if (i == 0) {
					tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
				}
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						layoutParams);
				// The same dimension resource sets both the left and right margins, so the dots
				// are evenly spaced.
				params.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.header_viewGroup_Params);
				params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.header_viewGroup_Params);
				group.addView(imageView, params);
			}

			viewPagertextview = (TextView) headerView
					.findViewById(R.id.viewpagertext);

			// The initial caption comes from the first banner, so subActionLst must be non-empty
			// here; a null description shows as blank text.
			if (subActionLst.get(0).getDesc() == null) {
				viewPagertextview.setText("");
			} else {
				viewPagertextview.setText(subActionLst.get(0).getDesc());
			}
			mReecommendListView.setDragListViewListener(this);
			mReecommendListView.setPullLoadEnable(true);
			mLoadProgress.setOnRefreshListener(this);
			mReecommendListView.addHeaderView(headerView);
			// The list shows the bottom section of the home response, and loadAppLstData appends
			// later pages to this same list object.
			appLst = AppConfig.mHomePageResp.getBottom();
			asyncImageCache = AsyncImageCache.from(context);
			listAdapter = new SingleLineAdapter(context, appLst,
					asyncImageCache);
			mReecommendListView.setAdapter(listAdapter);
			// The deviation counts list rows that are not apps, such as headers and footer. For
			// example, a count of 23 with 20 apps gives 3, so paging requests start at 23 − 3 =
			// 20.
			if (mReecommendListView.getCount() > appLst.size()) {
				mReecommendListdeviation = mReecommendListView.getCount()
						- appLst.size();
			}
			// The list starts in normal mode, where tapping an app opens its detail page.
			setListClickListener(true);
		}
	};

	/**
	 * 设置／地方解应用列表是否能进入应用详情
	 * 
	 * @param isEnterAppDetail
	 *            true 能进入详情 false 不能进入详情
	 */
	public void setListClickListener(boolean isEnterAppDetail) {
		// Re-enabled on every call because disableView turns off every view on the page.
		mReecommendListView.setEnabled(true);
		if (isEnterAppDetail) {
			mReecommendListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							// Click positions include header rows. With 2 headers, position 5 maps
							// to appLst index 3; taps on headers or the footer fall outside the
							// range and are ignored.
							int ViewsCount = mReecommendListView
									.getHeaderViewsCount();
							if (position - ViewsCount >= 0
									&& position - ViewsCount < appLst.size()) {
								AppInfo info = appLst.get(position
										- ViewsCount);
								Intent intent = new Intent(mContext,
										AppDetailActivity.class);
								Bundle b = new Bundle();
								// The app is passed as a Serializable under its simple class name,
								// the same key used by the banner click path.
								b.putSerializable(AppInfo.class
										.getSimpleName(), info);
								intent.putExtras(b);
								mContext.startActivity(intent);
							}
						}
					});
		} else {
			mReecommendListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							int ViewsCount = mReecommendListView
									.getHeaderViewsCount();
							// In disabled mode, tapping an app row calls MainActivity.toggle()
							// instead of opening details, so mContext must be a MainActivity here.
							if (position - ViewsCount >= 0
									&& position - ViewsCount < appLst.size()) {
								((MainActivity) mContext).toggle();
							}
						}

					});
		}
	}

	@Override
	public void onResume() {
		Log.i("gchk", TAG + "onResume");
		// Re-acquired on every resume because onPause stops the cache and onDestroy discards it.
		asyncImageCache = AsyncImageCache.from(context);
		// Shows the loading indicator only when no apps are listed yet, so existing content stays
		// visible.
		this.setLoadState(STATE_LOADING);
		// If a home response is already in memory, it is shown without a network request;
		// otherwise loadMainFrameData fetches it and sets the final state.
		if (null != AppConfig.mHomePageResp) {
			// On the first resume initHeader creates both mPageAdapter and listAdapter, so the
			// listAdapter check below then only refreshes.
			if (mPageAdapter != null) {
				mPageAdapter.notifyDataSetChanged();
			} else {
				mainActionLst = AppConfig.mHomePageResp.getMid();
				subActionLst = AppConfig.mHomePageResp.getTop();
				initHeader(LayoutInflater.from(mContext));
				initAppUpdate();
				// hotLists is a static field read by HomeFragment, so it is kept in step with
				// whichever response is current.
				HomeFragment.hotLists = AppConfig.mHomePageResp.getKey();
			}

			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			} else {
				mainActionLst = AppConfig.mHomePageResp.getMid();
				subActionLst = AppConfig.mHomePageResp.getTop();
				initHeader(LayoutInflater.from(mContext));
				initAppUpdate();
				HomeFragment.hotLists = AppConfig.mHomePageResp.getKey();
			}
			setLoadState(STATE_SUCCESS);
		} else {
			// No data in memory: the request callbacks set success or failure.
			loadMainFrameData();
		}
		// Refreshes the offline hint on every resume, whichever branch ran.
		showOfflineHintInView();
	};

	@Override
	public void onPause() {
		super.onPause();
		Log.i("gchk", TAG + "onPause");
		// Stops pending image loads while the tab is not visible.
		if (asyncImageCache != null) {
			asyncImageCache.stop();
		}
		if (null != mAlertDialog) {
			mAlertDialog.dismiss();
		}
	};

	@Override
	public void onDestroy() {
		Log.i("gchk", TAG + "onDestroy");
		// Dropped fully here; onResume creates a new cache when the view comes back.
		if (asyncImageCache != null) {
			asyncImageCache.stop();
			asyncImageCache = null;
		}
	};

	/**
	 * On success the reply replaces the global response and the header is built. On failure the
	 * code reuses the in-memory response, then the disk cache, and only shows the error state when
	 * neither exists.
	 */
	private void loadMainFrameData() {
		HttpMgr.post(AppConfig.URL_HOME, new GetHomePage(),
				new IResponseCallBack() {

					@Override
					public void onSuccess(String result) {
						// Replacing the global response also changes what isDataLoaded and later
						// onResume calls see.
						AppConfig.mHomePageResp = new Gson().fromJson(result,
								RespHomePage.class);
						UpdateUtils.setAllUpdateAppsinfo(0);
						HomeFragment.hotLists = AppConfig.mHomePageResp
								.getKey();
						mainActionLst = AppConfig.mHomePageResp.getMid();
						subActionLst = AppConfig.mHomePageResp.getTop();
						initHeader(LayoutInflater.from(mContext));
						setLoadState(STATE_SUCCESS);
						onLoadFinish();
						// Writes the response to disk on a separate thread so the write does not
						// run inside the callback.
						new Thread() {
							public void run() {
								MarketMainFrameCache.saveMainFrameToCache(
										mContext, AppConfig.mHomePageResp);
							};
						}.start();
						showOfflineHintInView();
					}

					@Override
					public void onFailure(String error) {
						// With no response in memory, the disk copy written by an earlier
						// successful load is the only fallback.
						if (null == AppConfig.mHomePageResp) {
							RespHomePage home = MarketMainFrameCache
									.readMainFrameFromCache(mContext);
							if (home != null) {
								AppConfig.mHomePageResp = home;
								initAppUpdate();
								HomeFragment.hotLists = AppConfig.mHomePageResp
										.getKey();
								mainActionLst = AppConfig.mHomePageResp
										.getMid();
								subActionLst = AppConfig.mHomePageResp.getTop();
								initHeader(LayoutInflater.from(mContext));
								setLoadState(STATE_SUCCESS);
								onLoadFinish();
								Log.i("ghck", "readCache");
							} else {
								// Marks the load as failed so onLoadFinish shows the error footer,
								// and the progress view shows the failure state if the list is
								// empty.
								mLoadResult = LOAD_DATA_RESULT_ERROR;
								setLoadState(STATE_FAIL);
								onLoadFinish();
								Log.i("ghck", "load_Error");
							}
						} else {
							// The network failed but an earlier response is still in memory, so
							// the tab is rebuilt from it and reported as successful.
							initAppUpdate();
							HomeFragment.hotLists = AppConfig.mHomePageResp
									.getKey();
							mainActionLst = AppConfig.mHomePageResp.getMid();
							subActionLst = AppConfig.mHomePageResp.getTop();
							initHeader(LayoutInflater.from(mContext));
							setLoadState(STATE_SUCCESS);
							onLoadFinish();
						}
						showOfflineHintInView();
					}
				});
	}

	/**
	 * If the list of apps with updates is known, the actual update info is recalculated; otherwise
	 * HomeFragment's update count is set to 0.
	 */
	public void initAppUpdate() {
		if (null != UpdateUtils.mUpdateAppsinfolist) {
			UpdateUtils.setActualUpdateAppsinfo();
		} else {
			HomeFragment.setUpdateAppsNum(0);
		}
	}

	/**
	 * 设置selectItems选中的点
	 * 
	 * @param selectItems
	 */
	private void setImageBackground(int selectItems) {
		// Maps a pager position to a banner index. For example, with 4 banners position 4002
		// becomes 2, and a negative value becomes the last index.
		if (selectItems >= subActionLst.size()) {
			selectItems = selectItems % subActionLst.size();
		}
		if (selectItems < 0) {
			selectItems = subActionLst.size() - 1;
		}

		// Exactly one dot, the one matching the mapped index, is shown as focused.
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	/**
	 * 设置ViewPager当前页的文字
	 * 
	 * @param selectItems
	 */
	private void setviewPagertextview(int selectItems) {
		// Uses the same position mapping as setImageBackground, so the caption and the focused dot
		// always refer to the same banner.
		if (selectItems >= subActionLst.size()) {
			selectItems = selectItems % subActionLst.size();
		}
		if (selectItems < 0) {
			selectItems = subActionLst.size() - 1;
		}
		if (subActionLst.get(selectItems).getDesc() == null) {
			viewPagertextview.setText("");
		} else {
			viewPagertextview.setText(subActionLst.get(selectItems).getDesc());
		}
	}

	/**
	 * 加载下一页数据
	 */
	private void loadAppLstData() {
		// Uses the number of apps already shown as the offset: 23 rows minus a deviation of 3 asks
		// for 20 apps starting at item 20.
		GetHomeApp getHomeApp = new GetHomeApp();
		getHomeApp.setStart(mReecommendListView.getCount() - mReecommendListdeviation);
		getHomeApp.setNumber(LOAD_NUMBER_PER_PAGE);
		HttpMgr.post(AppConfig.URL_HOME_APP, getHomeApp,
				new IResponseCallBack() {

					@Override
					public void onSuccess(String result) {
						mRespAppFromType = new Gson().fromJson(result,
								RespAppFromType.class);
						// An empty reply or one with fewer than 20 apps ends paging, and exactly
						// 20 keeps it open. A larger reply leaves mLoadResult unchanged, and a
						// null list changes nothing.
						List<AppInfo> loadResult = mRespAppFromType.getAppLst();
						if (loadResult != null) {
							if (loadResult.size() == 0) {
								mLoadResult = LOAD_DATA_RESULT_COMPLETE;
							} else if (loadResult.size() > 0
									&& loadResult.size() < LOAD_NUMBER_PER_PAGE) {
								mLoadResult = LOAD_DATA_RESULT_COMPLETE;
							} else if (loadResult.size() == LOAD_NUMBER_PER_PAGE) {
								mLoadResult = LOAD_DATA_RESULT_CONTINUE;
							}
							// Apps are appended to the list the adapter already holds, so
							// notifyDataSetChanged is enough to show them.
							appLst.addAll(loadResult);
						}

						// If the header was never built there is no adapter yet, so one is created
						// over appLst here.
						if (listAdapter == null) {
							asyncImageCache = AsyncImageCache.from(context);
							listAdapter = new SingleLineAdapter(context,
									appLst, asyncImageCache);
							mReecommendListView.setAdapter(listAdapter);
						} else {
							listAdapter.notifyDataSetChanged();
						}
						setLoadState(STATE_SUCCESS);
						onLoadFinish();
					}

					@Override
					public void onFailure(String error) {
						// A paging failure only changes the footer to its error state, because
						// setLoadState keeps the apps already listed.
						mLoadResult = LOAD_DATA_RESULT_ERROR;
						setLoadState(STATE_FAIL);
						onLoadFinish();
					}
				});
	}

	/**
	 * Ends the pull refresh, then passes the result to the list footer: 1 for complete, 0 for more
	 * to load, 2 for error.
	 */
	private void onLoadFinish() {
		mReecommendListView.stopRefresh();
		if (mLoadResult == LOAD_DATA_RESULT_COMPLETE) {
			mReecommendListView.stopLoadMore(1);
		} else if (mLoadResult == LOAD_DATA_RESULT_CONTINUE) {
			mReecommendListView.stopLoadMore(0);
		} else if (mLoadResult == LOAD_DATA_RESULT_ERROR) {
			mReecommendListView.stopLoadMore(2);
		}
	}

	/**
	 * Called from the retry action of the progress view; it reloads the whole home page rather
	 * than one page of apps.
	 */
	@Override
	public void onReLoading() {
		setLoadState(STATE_LOADING);
		loadMainFrameData();
	}

	/**
	 * viewpager翻页的事件监听
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		/**
		 * Updates the dots and the caption for the newly selected banner, using the modulo
		 * mapping.
		 */
		@Override
		public void onPageSelected(int position) {
			setImageBackground(position);
			setviewPagertextview(position);
		}
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Starts an asynchronous request; the notifyDataSetChanged below runs before the reply
		// arrives, and the callback refreshes again once apps are added. listAdapter must already
		// exist.
		loadAppLstData();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Loading and failure are shown only while the list is empty, so a failed page load keeps the
	 * current content; success always hides the progress view.
	 */
	private void setLoadState(int state) {
		switch (state) {
		case STATE_LOADING:
			if (null == appLst || appLst.isEmpty()) {
				mLoadProgress.setLoadingState();
			}
			break;
		case STATE_SUCCESS:
			mLoadProgress.setLoadSuccess();
			break;
		case STATE_FAIL:
			if (null == appLst || appLst.isEmpty()) {
				mLoadProgress.setLoadFailState();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * One ImageView per banner is created up front and reused for every pager position with the
	 * same index; the huge page count makes the banner loop.
	 */
	private class PageAdapterEx extends PagerAdapter {
		private List<ImageView> listViews;
		private Context ctx;

		public PageAdapterEx(Context context) {
			listViews = new ArrayList<ImageView>();
			this.ctx = context;
			// 建立点加载本地默认回
			for (int i = 0; i < subActionLst.size(); i++) {
				ImageView iv = new ImageView(ctx);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				listViews.add(iv);
			}
		}

		/**
		 * Integer.MAX_VALUE pages let the user swipe in either direction for a long way, and each
		 * position maps to a banner by modulo.
		 */
		@Override
		public int getCount() {
			// 循环的主要设置
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page object returned by instantiateItem is the ImageView itself, so this
			// identity check is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// 循环的主要设置
			if (position >= subActionLst.size()) {
				position = position % subActionLst.size();
			}
			if (position < 0) {
				position = -position;
			}
			container.removeView(listViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 循环的主要设置
			if (position >= listViews.size()) {
				position = position % listViews.size();
			}
			if (position < 0) {
				position = subActionLst.size() - 1;
			}
			ImageView iv = listViews.get(position);
			final SubAction sub = subActionLst.get(position);
			// A banner with no child apps opens a single list for its SubAction; otherwise the tap
			// opens the detail page of its first child app.
			if (null == sub.getChild() || sub.getChild().isEmpty()) {
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(context,
								SingleLineActivity.class);
						it.putExtra("SUB_ACTION", sub);
						it.putExtra("URI", AppConfig.URL_APP_BY_SUBACTION);
						context.startActivity(it);
					}
				});
			} else {
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppInfo info = sub.getChild().get(0);
						Intent intent = new Intent(context,
								AppDetailActivity.class);
						Bundle b = new Bundle();
						b.putSerializable(AppInfo.class.getSimpleName(),
								info);
						intent.putExtras(b);
						context.startActivity(intent);
					}
				});
			}
			// addView failures are ignored
			try {
				// Because one view serves every position with the same index, with few banners it
				// can still be attached when the pager asks for it again, and addView then throws
				// because the child already has a parent.
				container.addView(iv, 0);
			} catch (Exception e) {
			}
			// 本地缓存
			asyncImageCache
					.displayImage(
							true,
							iv,
							R.drawable.item_default_logo,
							new AsyncImageCache.NetworkImageGenerator(sub.getImgUrl(), sub
									.getImgUrl()), false);
			// The image itself loads through asyncImageCache, with item_default_logo shown until
			// it arrives and the image URL passed as both arguments of the generator.
			return iv;
		}
	}

	/**
	 * Asks the server for the newest build and compares its version code with the installed one
	 * for AppConfig.packageName; only a higher server version leads to a dialog.
	 */
	private void loadUpdateVersionData() {
		HttpMgr.post(AppConfig.URL_UPDATE_SELF, new GetUpdateSelf(),
				new IResponseCallBack() {

					@Override
					public void onSuccess(String result) {
						Log.i("gchk", "self update :" + result);
						final RespUpdateSelf resp = new Gson().fromJson(result,
								RespUpdateSelf.class);
						if (resp != null) {
							int newVerCode = resp.getVerCode();
							int curVerCode = Tools
									.getAppVersion(AppConfig.packageName);
							if (newVerCode > curVerCode) {
								showNewVersionDialog(resp);
							}
						}
					}

					@Override
					public void onFailure(String error) {
						Log.i("gchk", "self update onFailure");
					}
				});
	}

	/**
	 * Policy 0 does nothing. Policy 2 offers update or quit. Policy 3 updates silently without
	 * asking. Any other value offers update or cancel.
	 */
	private void showNewVersionDialog(final RespUpdateSelf resp) {
		if (resp == null || resp.getPolicy() == 0) {
			return;
		}
		if (resp.getPolicy() == 2) {
			final CustomSimpleDiloag customSimpleDiloag = CustomSimpleDiloag
					.getInstance();
			customSimpleDiloag.initCustomDialog(mContext);
			customSimpleDiloag.getTvTitle().setText(
					R.string.market_update_dialog_title);
			customSimpleDiloag.getTvMessage().setText(resp.getMessage());
			customSimpleDiloag.getBtnPositive().setText(
					R.string.market_update_dialog_update);
			customSimpleDiloag.getBtnNegative().setText(R.string.quit);
			customSimpleDiloag.getBtnPositive().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SelfUpdateUtils selfUpdate = SelfUpdateUtils
									.getInstance();
							selfUpdate.updateSelfNormal(resp.getDownload(),
									resp.getVerCode());
							// Forced update: after the download starts, Splash is relaunched with
							// isForceClose and CLEAR_TOP, then this activity finishes.
							Intent it = new Intent(context, Splash.class);
							it.putExtra("isForceClose", true);
							it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(it);
							((Activity) context).finish();
							customSimpleDiloag.getCustomDialog().dismiss();
						}
					});
			customSimpleDiloag.getBtnNegative().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Quitting stops data collection and clears the global home response,
							// so a later isDataLoaded returns false and onResume fetches the
							// response again.
							DataAcquisition.DataAppStop();
							AppConfig.mHomePageResp = null;
							((Activity) context).finish();
							customSimpleDiloag.getCustomDialog().dismiss();
						}
					});
		} else if (resp.getPolicy() == 3) {
			// Silent policy: the download starts with no dialog and no user choice.
			SelfUpdateUtils selfUpdate = SelfUpdateUtils.getInstance();
			selfUpdate.updateSelfSilence(resp.getDownload(), resp.getVerCode());
		} else {
			final CustomSimpleDiloag customSimpleDiloag = CustomSimpleDiloag
					.getInstance();
			customSimpleDiloag.initCustomDialog(mContext);
			customSimpleDiloag.getTvTitle().setText(
					R.string.market_update_dialog_title);
			customSimpleDiloag.getTvMessage().setText(resp.getMessage());
			customSimpleDiloag.getBtnPositive().setText(
					R.string.market_update_dialog_update);
			customSimpleDiloag.getBtnNegative().setText(
					R.string.market_update_dialog_cancel);
			customSimpleDiloag.getBtnPositive().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SelfUpdateUtils selfUpdate = SelfUpdateUtils
									.getInstance();
							selfUpdate.updateSelfNormal(resp.getDownload(),
									resp.getVerCode());
							customSimpleDiloag.getCustomDialog().dismiss();
						}
					});
			customSimpleDiloag.getBtnNegative().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// For the optional update, cancel only closes the dialog and the app
							// keeps running.
							customSimpleDiloag.getCustomDialog().dismiss();
						}
					});
		}
	}

	@Override
	public void showOfflineHintInView(boolean isShow) {
		// The hint exists only after onCreateView has injected the views, so earlier calls do
		// nothing.
		if (mOfflineHint != null) {
			if (isShow) {
				mOfflineHint.setVisibility(View.VISIBLE);
			} else {
				mOfflineHint.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isDataLoaded() {
		// Data counts as loaded as soon as any home response is in memory, whether it came from
		// the network or the disk cache.
		return AppConfig.mHomePageResp != null;
	}

	/**
	 * 处于后台时，disable该页面的view
	 */
	@Override
	public void disableView() {
		// Works only after both the page and the header exist, because the header is added to the
		// list separately from the page layout.
		if (getView() != null && headerView != null) {
			Tools.setAllViewDisable((ViewGroup) getView());
			Tools.setAllViewDisable((ViewGroup) headerView);
			if (mReecommendListView != null) {
				// After disabling every view, the list is switched to toggle mode, where tapping
				// an app calls MainActivity.toggle().
				setListClickListener(false);
			}
			Log.i("disableView", "disableView");
		}
	}

	/**
	 * 处于前台时，enable该页面的view
	 */
	@Override
	public void enableView() {
		if (getView() != null && headerView != null) {
			Tools.setAllViewEnable((ViewGroup) getView());
			Tools.setAllViewEnable((ViewGroup) headerView);
			if (mReecommendListView != null) {
				// Restores normal mode, where tapping an app opens its detail page.
				setListClickListener(true);
			}
			Log.i("enableView", "enableView");
		}
	}

}
