/*
 * Shows the software tab as three sub-pages: a paged ranking list, a category table and a grouped
 * list of necessary apps, switched by three radio buttons. Each button calls
 * switchToSoftwareSubPage, which hides the previously shown view, records the selection and posts
 * that page's HTTP request. Each callback parses the JSON reply with Gson, fills that page's list
 * and calls setLoadState to reveal the view or show the failure state in the progress view. The
 * ranking list pages by offset, and onLoadFinish turns the last reply's outcome into the list
 * footer state. One image cache is shared by the ranking and necessary adapters, and per-page
 * loading flags drop repeat requests while one is in flight.
 */
package com.dranovel.market.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.AppSubType;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.req.GetAppFromType;
import com.dranovel.market.net.req.GetAppType;
import com.dranovel.market.net.resp.RespAppFromType;
import com.dranovel.market.net.resp.RespAppType;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.ui.adapter.PinnedHeaderListAdapter;
import com.dranovel.market.ui.adapter.SingleLineAdapter;
import com.dranovel.market.view.DataLoadingProgressView;
import com.dranovel.market.view.DragListView;
import com.dranovel.market.view.PinnedHeaderListView;
import com.dranovel.market.view.SoftwareSortTable;
import com.google.gson.Gson;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoftView extends BaseView implements DragListView.DragListViewListener , DataLoadingProgressView.ReLoadingListener{
	private static final String TAG = SoftView.class.getName();
	/**
	 * Page size for ranking requests: a reply with exactly this many items means more may follow,
	 * while fewer means the end was reached.
	 */
	private static final int LOAD_NUMBER_PER_PAGE = 10;
	/**
	 * Ranking footer outcomes, which onLoadFinish maps to stopLoadMore arguments 1, 0 and 2.
	 */
	private static final int LOAD_DATA_RESULT_COMPLETE = 0x00;
	private static final int LOAD_DATA_RESULT_ERROR = 0x01;
	private static final int LOAD_DATA_RESULT_CONTINUE = 0x02;
	
	/**
	 * Arguments accepted by setLoadState; any other value does nothing there.
	 */
	private static final int STATE_LOADING= 0x000;
    private static final int STATE_SUCCESS = 0x001;
    private static final int STATE_FAIL = 0x002;
    
    /**
     * Which sub-page is selected; it stays null until the first switch, and while null
     * isDataLoaded returns false.
     */
    private enum SELETED_ITEM {RANKING, SORT, NESSARY};
	
    @ViewInject(R.id.btn_ranking)
    private RadioButton mRankingBtn;
	
    @ViewInject(R.id.btn_sort)
	private RadioButton mSortBtn;
	
    @ViewInject(R.id.btn_necessary)
	private RadioButton mNecessaryBtn;
	
    @ViewInject(R.id.ranking_list)
    private DragListView mRankingListView;
	
    @ViewInject(R.id.sort_container)
	private SoftwareSortTable mSortTableView;
    
    /**
     * Filled by initNecessarySoftwareData. mMap groups apps by label, mSections keeps the labels
     * in first-seen order, and mSectionPos and mSectionIndexer hold each group's starting row.
     */
    private Map<String, List<AppInfo>> mMap;
    private List<String> mSections;
    private List<Integer> mSectionPos;
    private Map<String, Integer> mSectionIndexer;
	
	@ViewInject(R.id.software_necessary_list)
	private PinnedHeaderListView mNecessaryListView;
	
	@ViewInject(R.id.sort_list)
	private ScrollView mSortList;

	
	@ViewInject(R.id.loading_progress)
	private DataLoadingProgressView mLoadProgress;

	@ViewInject(R.id.offline_hint)
	private View mOfflineHint;
	
	private SingleLineAdapter mListAdapter;
	private PinnedHeaderListAdapter mNecessaryListAdapter;
	
	/**
	 * Created by whichever of the ranking or necessary lists loads first and then handed to both
	 * adapters; it is stopped on pause and destroy.
	 */
	private AsyncImageCache asyncImageCache;
	
	private List<AppInfo> mRankAppList;
	private List<AppSubType> mSortAppList;
	private List<AppInfo> mNecessaryAppList;
	
	/**
	 * Outcome of the latest ranking or necessary request, read by onLoadFinish. It starts as
	 * CONTINUE, so the footer allows loading more.
	 */
	private int mLoadResult = LOAD_DATA_RESULT_CONTINUE;
	
	RespAppType mRespAppType;
	RespAppFromType mRespAppFromType;
	
	/**
	 * Each flag is true while a request for that page is in flight. The loaders return without
	 * posting while it is set, and both callbacks clear it.
	 */
	private boolean isRankListLoading;
	private boolean isSortListLoading;
	private boolean isNecessaryListLoading;
	
	private SELETED_ITEM mCurrentSelectItem = null;
	/**
	 * The view that setLoadState shows for the selected page; switchToSoftwareSubPage sets it
	 * before any load starts.
	 */
	private View mCurrentVisibleView = null;
	
	private Context mContext;
	
	public SoftView(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		
		View v = inflater.inflate(R.layout.tab_soft, null, false);
		// Injection must run before init, because init registers listeners on the injected views.
		ViewUtils.inject(this, v);
		init();
		
		return v;
	}
	
	private void init() {
		mRankingListView.setDragListViewListener(this);
		
		mSortAppList = new ArrayList<AppSubType>();
		mRankAppList = new ArrayList<AppInfo>();
		mNecessaryAppList = new ArrayList<AppInfo>();
		
		// Enables the pull-to-load footer, which reaches onLoadMore through the listener set
		// above.
		mRankingListView.setPullLoadEnable(true);
		isRankListLoading = false;
		isSortListLoading = false;
		isNecessaryListLoading = false;
		mLoadProgress.setOnRefreshListener(this);
		
		mRankingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToSoftwareSubPage(SELETED_ITEM.RANKING);
			}
		});
		mSortBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToSoftwareSubPage(SELETED_ITEM.SORT);
			}
		});
		mNecessaryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToSoftwareSubPage(SELETED_ITEM.NESSARY);
			}
		});
		mRankingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View child,
					int position, long id) {
				
				// Positions are shifted by one against mRankAppList, so position 0 and any row
				// past the list are ignored. For example, position 1 opens item 0.
				if(position > 0 && position <= mRankAppList.size()) {
					AppInfo appInfo = mRankAppList.get(position - 1);
					Intent intent = new Intent(mContext, AppDetailActivity.class);
					Bundle bundle = new Bundle();
					// The tapped AppInfo is passed to AppDetailActivity as a serializable extra
					// under the key "AppInfo".
					bundle.putSerializable("AppInfo", appInfo);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			}			
		});
		
	}
	
	private void switchToSoftwareSubPage(SELETED_ITEM dest) {
		// Selecting the page that is already current does nothing, so a second tap on the same
		// button sends no request.
		if(dest == null || mCurrentSelectItem == dest) {
			return;
		}
		
		switch (dest) {
		case RANKING:
			if(null != mCurrentVisibleView) {
				mCurrentVisibleView.setVisibility(View.GONE);
			}
			mCurrentVisibleView = mRankingListView;
			mCurrentSelectItem = SELETED_ITEM.RANKING;
			// setLoadState runs before the load, so the full-screen progress shows only when this
			// page's list is still empty. Otherwise the content already held is shown again while
			// the request runs.
			setLoadState(STATE_LOADING);
			// Because the request starts at mRankAppList.size(), returning to the ranking page
			// fetches the page after those already held.
			loadSoftwareRankingData();

			break;
		case SORT:
			if(null != mCurrentVisibleView) {
				mCurrentVisibleView.setVisibility(View.GONE);
			}
			mCurrentVisibleView = mSortList;
			mCurrentSelectItem = SELETED_ITEM.SORT;
			setLoadState(STATE_LOADING);
			// A successful category reply replaces mSortAppList and rebuilds the table.
			loadSoftwareSortData();

			break;
		case NESSARY:
			if(null != mCurrentVisibleView) {
				mCurrentVisibleView.setVisibility(View.GONE);
			}
			mCurrentVisibleView = mNecessaryListView;
			mCurrentSelectItem = SELETED_ITEM.NESSARY;
			setLoadState(STATE_LOADING);
			loadSoftwareNecessaryData();

			break;			
		default:
			// Reached only by an enum value without a case above.
			throw new RuntimeException("Sub page in software does not exist.");
		}
			
	}
	
	@Override
	public void onResume() {
		// The first resume opens the ranking page; later resumes keep the page the user last
		// selected.
		if(null == mCurrentVisibleView) {
			mCurrentVisibleView = mRankingListView;
			switchToSoftwareSubPage(SELETED_ITEM.RANKING);
		}
		// onPause 停止了图片缓存，恢复时重新启用，列表的适配器用的还是它
		if(null != asyncImageCache) {
			asyncImageCache = AsyncImageCache.from(mContext);
		}
		Log.i("gchk",  TAG + "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if(null != asyncImageCache) {		
			asyncImageCache.stop();
		}
		
		Log.i("gchk",  TAG + "onPause");
		
	}
	
	@Override
	public void onDestroy () {
		// Stopping and dropping the cache lets the next list load create a new one.
		if(null != asyncImageCache) {		
			asyncImageCache.stop();
			asyncImageCache = null;
		}
		Log.i("gchk",  TAG + "onDestroy");
	}
	
	/**
	 * 加载排行榜数据
	 */
	private void loadSoftwareRankingData() {
		if(!isRankListLoading) {
			isRankListLoading = true;
			final GetAppFromType getAppFromType = new GetAppFromType();
			
			// Every request is keyed by the software type from the home-page response held in
			// AppConfig, so that response must be loaded before any sub-page opens.
			getAppFromType.setType(AppConfig.mHomePageResp.getSoftware());
			// Offset paging: start equals the number of items already held. For example, after two
			// full pages start is 20, and items 20 to 29 are requested.
			getAppFromType.setStart(mRankAppList.size());
			getAppFromType.setNumber(LOAD_NUMBER_PER_PAGE);

			
			HttpMgr.post(AppConfig.URL_APP_BY_TYPE, getAppFromType, new IResponseCallBack() {
				@Override
				public void onSuccess(String result) {
					Gson gson = new Gson();
					mRespAppFromType = gson.fromJson(result, RespAppFromType.class);
					
					List<AppInfo> appLst = mRespAppFromType.getAppLst();
					
					// The reply size decides the footer: 0 to 9 items set COMPLETE, and exactly 10
					// sets CONTINUE. A null list appends nothing and leaves mLoadResult as it was.
					if(null != appLst) {
						if(appLst.size() == 0) {
							mLoadResult = LOAD_DATA_RESULT_COMPLETE;
						}else if(appLst.size() > 0 && appLst.size() < LOAD_NUMBER_PER_PAGE) {
							mLoadResult = LOAD_DATA_RESULT_COMPLETE;
						}else if(appLst.size() == LOAD_NUMBER_PER_PAGE) {
							mLoadResult = LOAD_DATA_RESULT_CONTINUE;
						}
						
						mRankAppList.addAll(appLst);
					}
					
					// The first success creates the cache and an adapter over mRankAppList itself,
					// so later addAll calls only need notifyDataSetChanged.
					if(null == mListAdapter) {
						asyncImageCache = AsyncImageCache.from(context);
						mListAdapter = new SingleLineAdapter(context, mRankAppList, asyncImageCache);
						mRankingListView.setAdapter(mListAdapter);
					} else {
						mListAdapter.notifyDataSetChanged();
					}
					
					setLoadState(STATE_SUCCESS);
					
					isRankListLoading = false;
					
					onLoadFinish();
				}
				
				@Override
				public void onFailure(String msg) {
					// On failure the footer shows an error, while setLoadState shows the failure
					// page only if no items have loaded yet, so earlier pages stay visible.
					mLoadResult = LOAD_DATA_RESULT_ERROR;
					
					setLoadState(STATE_FAIL);
					
					isRankListLoading =false;
					onLoadFinish();
				}
				
			});
		}
	}
	
	/**
	 * 加载分类数据
	 */
	private void loadSoftwareSortData() {
		if(!isSortListLoading) {
			isSortListLoading = true;
			
			GetAppType getAppType = new GetAppType();
			getAppType.setType(AppConfig.mHomePageResp.getSoftware());
			
			HttpMgr.post(AppConfig.URL_APP_TYPE, getAppType, new IResponseCallBack() {
				@Override
				public void onSuccess(String result) {
					Gson gson = new Gson();
					mRespAppType = gson.fromJson(result, RespAppType.class);
					
					// A null subtype list keeps the previous categories.
					if(null != mRespAppType.getSubType()) {
						mSortAppList = mRespAppType.getSubType();
						mSortTableView.initTableView(mSortAppList);
					}
					
					// Unlike the ranking callbacks, the category callbacks leave mLoadResult and
					// the footer untouched.
					setLoadState(STATE_SUCCESS);
					
					isSortListLoading = false;
				}
				
				@Override
				public void onFailure(String msg) {
					setLoadState(STATE_FAIL);
					isSortListLoading = false;
				}
			});
		}
	}
	
	/**
	 * 加载必备软件数据
	 */
	private void loadSoftwareNecessaryData() {
		if(!isNecessaryListLoading) {
			isNecessaryListLoading = true;
			GetAppFromType getAppFromType = new GetAppFromType();
			// Uses the same software type as the ranking request but a different URL, and sets no
			// start or number, so the whole list arrives in one reply.
			getAppFromType.setType(AppConfig.mHomePageResp.getSoftware());

			HttpMgr.post(AppConfig.URL_NECESSARY_APP, getAppFromType, new IResponseCallBack() {
				@Override
				public void onSuccess(String result) {
					Gson gson = new Gson();
					mRespAppFromType = gson.fromJson(result, RespAppFromType.class);
					
					// The grouping must be rebuilt before initListView, because the new adapter
					// receives mSections and mSectionPos.
					if(null != mRespAppFromType.getAppLst()) {
						mNecessaryAppList = mRespAppFromType.getAppLst();
						initNecessarySoftwareData(mNecessaryAppList);
						initListView();
					}
					
					setLoadState(STATE_SUCCESS);
					
					isNecessaryListLoading = false;
				}
				
				@Override
				public void onFailure(String msg) {
					mLoadResult = LOAD_DATA_RESULT_ERROR;
					
					setLoadState(STATE_FAIL);
					isNecessaryListLoading = false;
				}
				
			});
		}
	}

	/**
	 * 拖动加载刷新动作
	 */
	@Override
	public void onLoadMore() {
		// Does not post while a ranking request is already in flight, because of
		// isRankListLoading.
		loadSoftwareRankingData();
		if(null != mListAdapter) {
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 加载结束，更新提示信息
	 */
    private void onLoadFinish() {
    	mRankingListView.stopRefresh();
		if(mLoadResult == LOAD_DATA_RESULT_COMPLETE) {
			mRankingListView.stopLoadMore(1);
		}else if(mLoadResult == LOAD_DATA_RESULT_CONTINUE){
			mRankingListView.stopLoadMore(0);
		}else if(mLoadResult == LOAD_DATA_RESULT_ERROR) {
			mRankingListView.stopLoadMore(2);
		}
    }

	@Override
	public void onReLoading() {
		// Called by the progress view's reload action. Any selection other than ranking or sort,
		// including null, reloads the necessary page.
		if(mCurrentSelectItem == SELETED_ITEM.RANKING) {
			setLoadState(STATE_LOADING);
			loadSoftwareRankingData();
		}else if(mCurrentSelectItem == SELETED_ITEM.SORT) {
			setLoadState(STATE_LOADING);
			loadSoftwareSortData();
		}else {
			setLoadState(STATE_LOADING);
			loadSoftwareNecessaryData();
		}	
	}
	
	private void setLoadState(int state) {
		switch (state) {
		case STATE_LOADING:
			// Full-screen loading appears only when the selected page has nothing to show yet.
			if((mCurrentSelectItem == SELETED_ITEM.RANKING && mRankAppList.isEmpty()) ||
				(mCurrentSelectItem == SELETED_ITEM.SORT && mSortAppList.isEmpty()) ||
				(mCurrentSelectItem == SELETED_ITEM.NESSARY && mNecessaryAppList.isEmpty())) {
				mLoadProgress.setLoadingState();
			}else {
				mCurrentVisibleView.setVisibility(View.VISIBLE);
			}
			break;
		case STATE_SUCCESS:
			mLoadProgress.setLoadSuccess();
			mCurrentVisibleView.setVisibility(View.VISIBLE);
			break;
			
		case STATE_FAIL:
			// Matches on the visible view rather than on the selection. The failure page appears
			// only when that view's list is empty; otherwise the content already shown stays.
			if((mCurrentVisibleView == mRankingListView && mRankAppList.isEmpty()) ||
				(mCurrentVisibleView == mSortList && mSortAppList.isEmpty()) ||
				(mCurrentVisibleView == mNecessaryListView && mNecessaryAppList.isEmpty())) {
				mLoadProgress.setLoadFailState();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 初始化解析数据列表
	 */
	private void initNecessarySoftwareData(List<AppInfo> list) {
		// A null list keeps the previous grouping.
		if (list != null) {
			if (mSections == null) {
				mSections = new ArrayList<String>();
			} else {
				mSections.clear();
			}

			if (mMap == null) {
				mMap = new HashMap<String, List<AppInfo>>();
			} else {
				mMap.clear();
			}

			if (mSectionPos == null) {
				mSectionPos = new ArrayList<Integer>();
			} else {
				mSectionPos.clear();
			}

			if (mSectionIndexer == null) {
				mSectionIndexer = new HashMap<String, Integer>();
			} else {
				mSectionIndexer.clear();
			}

			int i = 0;

			for (i = 0; i < list.size(); i++) {
				
				AppInfo mData = list.get(i);
				String initial = mData.getLabel();
				// Apps with the same label join the existing group even when they are not
				// adjacent, and groups keep first-seen order. For example, labels A, B, A give
				// groups A with two apps and B with one.
				if (mSections.contains(initial)) {
					mMap.get(initial).add(mData);
				} else {
					mSections.add(initial);
					List<AppInfo> temList = new ArrayList<AppInfo>();
					temList.add(mData);
					mMap.put(initial, temList);
				}
			}
			int position = 0;
			// Starting rows are running sums of group sizes. For example, groups of sizes 3, 2 and
			// 4 start at rows 0, 3 and 5.
			for (i = 0; i < mSections.size(); i++) {
				mSectionIndexer.put(mSections.get(i), position);// 存入map中，key为分组标签，value为该分组在listview中位置

				mSectionPos.add(position);// 分组在listview中位置，存入list中
				position += mMap.get(mSections.get(i)).size();// 计算下一个分组在listview的位置
			}
		}
	}
	
	// 初始化界面数据
	private void initListView() {
		// 初始化列表数据
		if (mNecessaryAppList != null && !mNecessaryAppList.isEmpty()) {
			if (asyncImageCache == null) { // 必备列表可能先于排行列表加载完成
				asyncImageCache = AsyncImageCache.from(mContext);
			}
			// Rebuilt on every successful load, sharing the image cache with the ranking adapter.
			mNecessaryListAdapter = new PinnedHeaderListAdapter(mContext, mNecessaryAppList, mSections, mSectionPos, asyncImageCache);
			mNecessaryListView.setAdapter(mNecessaryListAdapter);
			// The adapter also serves as the scroll listener, which the pinned header relies on.
			mNecessaryListView.setOnScrollListener(mNecessaryListAdapter);

			// The header is inflated with the list as its parent so its layout parameters apply,
			// but it is not attached to the list.
			mNecessaryListView.setPinnedHeaderView(LayoutInflater.from(mContext) .inflate(R.layout.pinned_header_listview_head, mNecessaryListView, false));
		}
	}

	@Override
	public void showOfflineHintInView(boolean isShow) {
		// The hint view is null until onCreateView injects it, so calls made before then are
		// ignored.
		if(null != mOfflineHint) {
			mOfflineHint.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected boolean isDataLoaded() {
		// True only when the selected page has items, so it returns false before any page is
		// selected.
		return (mCurrentSelectItem == SELETED_ITEM.RANKING && !mRankAppList.isEmpty()) ||
			(mCurrentSelectItem == SELETED_ITEM.SORT && !mSortAppList.isEmpty()) ||
			(mCurrentSelectItem == SELETED_ITEM.NESSARY && !mNecessaryAppList.isEmpty());
	}
}
