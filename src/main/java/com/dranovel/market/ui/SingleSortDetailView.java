/*
 * Shows a paged list of apps for one sub-category, fetched from the server ten at a time into a
 * pull-to-load list. Each fetch asks for items starting at the current list size and appends the
 * parsed results to listData. The adapter is built on the first data and only notified after that.
 * mLoadResult is set by each response and read by onLoadFinish to tell the list whether more pages
 * may follow, all are loaded, or the last load failed. The progress view shows loading or failure
 * only while listData is empty, so a failed later page leaves the existing rows visible.
 */
package com.dranovel.market.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.AppSubType;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.req.GetAppFromType;
import com.dranovel.market.net.resp.RespAppFromType;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.ui.adapter.SingleLineAdapter;
import com.dranovel.market.view.DataLoadingProgressView;
import com.dranovel.market.view.DragListView;
import com.google.gson.Gson;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class SingleSortDetailView extends BaseView implements DragListView.DragListViewListener,
		DataLoadingProgressView.ReLoadingListener {

	/**
	 * Values passed to setLoadState; once rows exist, only STATE_SUCCESS still changes the
	 * progress view.
	 */
	private static final int STATE_LOADING = 0;

	private static final int STATE_SUCCESS = 1;

	private static final int STATE_FAIL = 2;

	@ViewInject(R.id.sinle_rank_list)
	private DragListView mRankingListView;

	@ViewInject(R.id.sinle_loading_progress)
	private DataLoadingProgressView mLoadProgress;

	private List<AppInfo> listData;

	private SingleLineAdapter listAdapter;

	private View headerView;

	private AsyncImageCache asyncImageCache;

	private ImageView mSinleImageView;

	private AppSubType appSubType;

	private GetAppFromType req;

	@ViewInject(R.id.offline_hint)
	private View mOfflineHint;

	/**
	 * Page size for each request: a reply of exactly this many items means more may follow, and
	 * fewer means the end was reached.
	 */
	private static final int LOAD_NUMBER_PER_PAGE = 10;

	private static final int LOAD_DATA_RESULT_COMPLETE = 0;

	private static final int LOAD_DATA_RESULT_ERROR = 1;

	private static final int LOAD_DATA_RESULT_CONTINUE = 2;

	/**
	 * Outcome of the latest request, read by onLoadFinish; it starts as CONTINUE so the list first
	 * allows loading more.
	 */
	private int mLoadResult = LOAD_DATA_RESULT_CONTINUE;

	/**
	 * Last parsed server response, replaced on every successful load.
	 */
	RespAppFromType mRespAppFromType;

	/**
	 * Opens the device's general settings screen when the btn_setting view is clicked.
	 */
	@OnClick(R.id.btn_setting)
	public void switchToNetworkSetting(View view) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_SETTINGS);
		context.startActivity(intent);
	};

	private SingleSortDetailView(Context context) {
		super(context);
	}

	private SingleSortDetailView(Context context, AppSubType appSubType) {
		super(context);
		mSinleImageView.setVisibility(View.GONE);
		this.appSubType = appSubType;
	}

	/**
	 * Only public way to create the view; the sub-type sets the type and sub-type id sent in every
	 * page request.
	 */
	public static SingleSortDetailView getInstance(Context context, AppSubType appSubType) {
		return new SingleSortDetailView(context, appSubType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		View v = View.inflate(context, R.layout.single_line_view, null);
		// Injection must come first, because the next lines use mRankingListView and
		// mLoadProgress.
		ViewUtils.inject(this, v);
		// listData is created here, so onResume and the load callbacks need onCreateView to have
		// run first.
		listData = new ArrayList<AppInfo>();
		mRankingListView.setDragListViewListener(SingleSortDetailView.this);
		mRankingListView.setPullLoadEnable(true); // 启动加载更多
		mLoadProgress.setOnRefreshListener(this); // 重新刷新
		headerView = inflater.inflate(R.layout.topic_detail_header, null, false);
		// The header image found here is the one onResume hides.
		mSinleImageView = (ImageView) headerView.findViewById(R.id.iv);
		mRankingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// headview
				int headViewCount = mRankingListView.getHeaderViewsCount();
				// List positions count header rows, so the header count is subtracted. With one
				// header, position 3 maps to listData index 2, and positions outside the data are
				// ignored.
				if (((position - headViewCount >= 0 && position - headViewCount < listData.size()))) {
					AppInfo app = listData.get(position - headViewCount);
					Intent intent = new Intent(SingleSortDetailView.this.context, AppDetailActivity.class);
					Bundle bundle = new Bundle();
					// The whole AppInfo is passed under the key "AppInfo" to the detail screen.
					bundle.putSerializable("AppInfo", app);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}

		});
		return v;
	}

	public void onPause() {
		super.onPause();
		asyncImageCache.stop();
	}

	public void onDestroy() {
		if (asyncImageCache != null) {
			asyncImageCache.stop();
			asyncImageCache = null;
		}
	}
	@Override
	public void onResume() {
		// onPause stops the image cache, so every resume starts it again.
		asyncImageCache = AsyncImageCache.from(context);
		// Shows the loading state only if no rows exist yet; see setLoadState.
		setLoadState(SingleSortDetailView.STATE_LOADING);
		mSinleImageView.setVisibility(View.GONE);
		Log.i("listDataSize", String.valueOf(listData.size()));
		// Rows already loaded, for example on returning to this page, are shown again without a
		// request; otherwise the first page is fetched.
		if (listData.size() != 0) {
			if (listAdapter == null) {
				// Reached only if data exists but no adapter was made yet; the new adapter takes
				// the cache created on this resume.
				asyncImageCache = AsyncImageCache.from(context);
				listAdapter = new SingleLineAdapter(context, listData, asyncImageCache);
				mRankingListView.setAdapter(listAdapter);
			} else {
				listAdapter.notifyDataSetChanged();
			}
			setLoadState(SingleSortDetailView.STATE_SUCCESS);
			// 释放控件
			onLoadFinish();
		} else {
			loadByPage();
		}
		showOfflineHintInView();
	}

	/**
	 * Builds the page request from the current list size: with 20 rows loaded it asks for items
	 * from 20 onward, at most 10 of them. Sort type 1 selects the software main type and 2 selects
	 * games; any other value leaves the type unset.
	 */
	private Object GetAppFromTypeReq() {
		req = new GetAppFromType();
		req.setStart(listData.size());
		req.setNumber(LOAD_NUMBER_PER_PAGE);
		if (appSubType.getSortType() == 1) {
			req.setType(AppConfig.MAIN_TYPE_SOFTWARE);
		} else if (appSubType.getSortType() == 2) {
			req.setType(AppConfig.MAIN_TYPE_GAME);
		}
		req.setSubType(appSubType.getId());
		return req;
	}

	private void loadByPage() {
		HttpMgr.post(AppConfig.URL_APP_BY_TYPE, GetAppFromTypeReq(),
				new IResponseCallBack() {

			@Override
			public void onSuccess(String result) {
				// A null app list leaves mLoadResult and listData unchanged, but the load still
				// finishes as a success.
				mRespAppFromType = new Gson().fromJson(result, RespAppFromType.class);
				List<AppInfo> list = mRespAppFromType.getAppLst();
				if (list != null) {
					// 0 to 9 items end paging and exactly 10 keeps it going, so 7 items set
					// COMPLETE; more than 10 keeps the previous value.
					if (list.size() == 0) {
						mLoadResult = LOAD_DATA_RESULT_COMPLETE;
					} else if ((list.size() > 0) && (list.size() < LOAD_NUMBER_PER_PAGE)) {
						mLoadResult = LOAD_DATA_RESULT_COMPLETE;
					} else if (list.size() == LOAD_NUMBER_PER_PAGE) {
						mLoadResult = LOAD_DATA_RESULT_CONTINUE;
					}
				}
				if (list != null) {
					listData.addAll(list);
				}
				// The adapter is created on the first reply and only notified afterwards, because
				// the same listData object it was given has been appended in place.
				if (listAdapter == null) {
					asyncImageCache = AsyncImageCache.from(context);
					listAdapter = new SingleLineAdapter(context, listData, asyncImageCache);
					mRankingListView.setAdapter(listAdapter);
				} else {
					listAdapter.notifyDataSetChanged();
				}
				setLoadState(SingleSortDetailView.STATE_SUCCESS);
				// 释放控件
				onLoadFinish();
				showOfflineHintInView();
			}

			@Override
			public void onFailure(String error) {
				// The error goes to the list footer through onLoadFinish; the progress view shows
				// failure only if nothing was loaded before.
				mLoadResult = LOAD_DATA_RESULT_ERROR;
				setLoadState(STATE_FAIL);
				// 释放控件
				onLoadFinish();
				showOfflineHintInView();
			}
		});
	}

	/**
	 * 控件释放
	 * */
	private void onLoadFinish() {
		// Ends both the refresh and the load-more indicators. stopLoadMore gets 1 when all items
		// are loaded, 0 when more are available and 2 after an error.
		mRankingListView.stopRefresh();
		if (mLoadResult == LOAD_DATA_RESULT_COMPLETE) {
			mRankingListView.stopLoadMore(1);
		} else if (mLoadResult == LOAD_DATA_RESULT_CONTINUE) {
			mRankingListView.stopLoadMore(0);
		} else if (mLoadResult == LOAD_DATA_RESULT_ERROR) {
			mRankingListView.stopLoadMore(2);
		}
	}

	/**
	 * 如果加载错误点击重新刷新
	 * */
	@Override
	public void onReLoading() {
		// Retry from the progress view; it fetches from the current list size, which is 0 if
		// nothing has loaded yet.
		setLoadState(STATE_LOADING);
		loadByPage();
	}

	/**
	 * 上拉,加载更多
	 * */
	@Override
	public void onLoadMore() {
		// The request is asynchronous, so this notify runs before the reply; onSuccess notifies
		// again once the new rows are added.
		loadByPage();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void showOfflineHintInView(boolean show) {
		// The hint exists only after onCreateView has injected the fields.
		if (mOfflineHint != null) {
			if (show) {
				mOfflineHint.setVisibility(View.VISIBLE);
			} else {
				mOfflineHint.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isDataLoaded() {
		// True once at least one app has been loaded.
		return listData != null && !listData.isEmpty();
	}

	/**
	 * Loading and failure touch the progress view only while listData is empty, so paging errors
	 * keep the rows on screen. Success always calls setLoadSuccess and makes the list visible.
	 */
	private void setLoadState(int state) {
		switch (state) {
			case STATE_LOADING:
				if (listData.isEmpty()) {
					mLoadProgress.setLoadingState();
				}
				break;
			case STATE_SUCCESS:
				mLoadProgress.setLoadSuccess();
				mRankingListView.setVisibility(View.VISIBLE);
				break;
			case STATE_FAIL:
				if (listData.isEmpty()) {
					mLoadProgress.setLoadFailState();
				}
				break;
		}
	}

}
