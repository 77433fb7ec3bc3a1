/*
 * Shows a game tab with three sub pages: a paged ranking list, a table of game subtypes, and a
 * necessary-apps list grouped into sections. Each page is fetched with HttpMgr.post and the JSON
 * reply is parsed with Gson. The radio buttons call switchToGameSubPage, which hides the current
 * view, sets the loading state and starts that page's loader. Each loader has its own busy flag
 * that drops repeat requests until its callback clears the flag. setLoadState shows the progress
 * view only while the selected page's list is empty. Ranking pages are appended by offset, and
 * onLoadFinish reports each outcome to the list footer through mLoadResult.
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
import com.dranovel.market.net.resp.RespAppFromActivity;
import com.dranovel.market.net.resp.RespAppFromType;
import com.dranovel.market.net.resp.RespAppType;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.ui.adapter.PinnedHeaderListAdapter;
import com.dranovel.market.ui.adapter.SingleLineAdapter;
import com.dranovel.market.view.DataLoadingProgressView;
import com.dranovel.market.view.DragListView;
import com.dranovel.market.view.GameSortTable;
import com.dranovel.market.view.PinnedHeaderListView;
import com.google.gson.Gson;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives load-more callbacks from DragListView and retry callbacks from DataLoadingProgressView,
 * and sends both to the same loaders the tab buttons use.
 */
public class GameView extends BaseView implements DragListView.DragListViewListener,
		DataLoadingProgressView.ReLoadingListener {

	private static final String TAG = SoftView.class.getName();

	/**
	 * the state of ranking or sort list when first entering it.
	 */
	private static final int STATE_LOADING = 0;

	/**
	 * the state of ranking or sort list if loading data successfully.
	 */
	private static final int STATE_SUCCESS = 1;

	/**
	 * the state of ranking or sort list if loading data unsuccessfully.
	 */
	private static final int STATE_FAIL = 2;

	/**
	 * the tag indicates the result of loading ranking list data.
	 */
	private static final int LOAD_DATA_RESULT_COMPLETE = 0;
	/**
	 * These values are only read inside this class; onLoadFinish maps them to the different codes
	 * that stopLoadMore expects.
	 */
	private static final int LOAD_DATA_RESULT_CONTINUE = 2;
	private static final int LOAD_DATA_RESULT_ERROR = 1;

	/**
	 * set as 2 when the view is just created; 2 indicates the ranking list
	 * will be loaded continuously, 0 means the ranking list has already
	 * loaded all data, 1 means loading failed
	 */
	private int mLoadResult = LOAD_DATA_RESULT_CONTINUE;

	/**
	 * selected tab
	 */
	private SELETED_ITEM mCurrentSelectItem = null;
	/**
	 * init sets this to the ranking list; switchToGameSubPage hides it before pointing it at the
	 * next page, and setLoadState later makes it visible.
	 */
	private View mCurrentVisibleView = null;

	/**
	 * this env var indicates one user want to load some new data and the data
	 * will display one page
	 */
	private boolean isRankListLoading;
	/**
	 * Each flag is set when a request goes out and cleared in both callbacks, so a failed request
	 * does not block later ones.
	 */
	private boolean isNecessaryListLoading;
	private boolean isSortListLoading;

	private Context mContext;

	@ViewInject(R.id.btn_game_ranking)
	private RadioButton mRankingBtn;
	@ViewInject(R.id.btn_game_sort)
	private RadioButton mSortBtn;
	@ViewInject(R.id.btn_game_necessary)
	private RadioButton mNecessaryBtn;

	@ViewInject(R.id.game_rank_list)
	private DragListView mRankingListView;
	@ViewInject(R.id.game_sort)
	private ScrollView mSortList;
	// table view in sort list
	@ViewInject(R.id.game_sort_container)
	private GameSortTable mSortTableView;
	// view in big category
	@ViewInject(R.id.game_necessary_list)
	private PinnedHeaderListView mNecessaryListView;

	/**
	 * these filed defines 3 kinds of data loading progress
	 */
	@ViewInject(R.id.game_loading_progress)
	private DataLoadingProgressView mLoadProgress;

	@ViewInject(R.id.offline_hint)
	private View mOfflineHint;

	/**
	 * Created on the first successful ranking load and bound to mRankAppList; while it is
	 * non-null, later pages only call notifyDataSetChanged.
	 */
	private SingleLineAdapter mListAdapter;
	private PinnedHeaderListAdapter mNecessaryListAdapter;

	/**
	 * software data source of big category list view(necessary software)
	 */
	private List<String> mSections;
	/**
	 * Built by initNecessarySoftwareData: mSections keeps labels in first-seen order, mMap groups
	 * apps under each label, mSectionPos holds each section's start index, and mSectionIndexer
	 * maps each label to that index.
	 */
	private Map<String, List<AppInfo>> mMap;
	private List<Integer> mSectionPos;
	private Map<String, Integer> mSectionIndexer;

	// ranking list content app
	private List<AppInfo> mRankAppList;
	// necessary software content app
	private List<AppInfo> mNecessaryAppList;
	// sort title list data source
	private List<AppSubType> mSortAppList;

	// retrieve app icon
	private AsyncImageCache asyncImageCache;

	/**
	 * response data from server.
	 */
	RespAppFromType mRespAppFromType;
	RespAppFromActivity mRespAppFromActivity;
	RespAppType mRespAppType;

	/**
	 * A ranking reply shorter than this marks the list as complete, and a reply of exactly this
	 * size allows another page.
	 */
	private static final int LOAD_NUMBER_PER_PAGE = 10;

	public GameView(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.tab_game, null, false);
		// Injection must run before init, because init uses the annotated view fields.
		ViewUtils.inject(this, v);
		init();
		return v;
	}

	/**
	 * initialize some private member variables.
	 */
	private void init() {

		// Routes the list's load-more gesture to onLoadMore.
		mRankingListView.setDragListViewListener(this);
		mSortAppList = new ArrayList<>();

		mRankAppList = new ArrayList<>();
		mNecessaryAppList = new ArrayList<>();
		mRankingListView.setPullLoadEnable(true);

		// Selection stays null until a tab is switched, so the first switchToGameSubPage call to
		// any page is not ignored.
		mCurrentVisibleView = mRankingListView;
		isRankListLoading = false;
		isSortListLoading = false;
		isNecessaryListLoading = false;
		mLoadProgress.setOnRefreshListener(this);

		mRankingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToGameSubPage(SELETED_ITEM.RANKING);
			}
		});

		mSortBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToGameSubPage(SELETED_ITEM.SORT);
			}
		});

		mNecessaryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToGameSubPage(SELETED_ITEM.NESSARY);
			}
		});

		mRankingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the list header, so items start at 1
				if (position > 0 && position <= mRankAppList.size()) {
					// Position 1 maps to index 0, and the range check above skips the header and
					// any position past the data.
					AppInfo appInfo = mRankAppList.get(position - 1);
					Intent intent = new Intent(mContext,
							AppDetailActivity.class);
					Bundle b = new Bundle();
					// AppDetailActivity receives the item under the key "AppInfo" as a
					// Serializable.
					b.putSerializable("AppInfo", appInfo);
					intent.putExtras(b);
					mContext.startActivity(intent);
				}
			}
		});
	}

	private enum SELETED_ITEM {
		RANKING, SORT, NESSARY
	}

	/**
	 * switch the current sub page in game tab. There are three sub page: sort,
	 * ranking, necessary software.
	 * 
	 * @param selected
	 */
	private void switchToGameSubPage(SELETED_ITEM selected) {
		// Picking the tab already shown returns at once, so no second request is sent; a null
		// argument is ignored.
		if (selected == null || mCurrentSelectItem == selected) {
			return;
		}

		switch (selected) {

		// ranking list
		case RANKING:
			if (mCurrentVisibleView != null) {
				mCurrentVisibleView.setVisibility(View.GONE);
			}
			mCurrentVisibleView = mRankingListView;
			mCurrentSelectItem = SELETED_ITEM.RANKING;
			// The selection is updated before setLoadState because setLoadState checks the list of
			// the selected page.
			setLoadState(STATE_LOADING);
			loadGameRankingData();
			break;

		// sort list
		case SORT:
			if (mCurrentVisibleView != null) {
				mCurrentVisibleView.setVisibility(View.GONE);
			}
			mCurrentVisibleView = mSortList;
			mCurrentSelectItem = SELETED_ITEM.SORT;
			setLoadState(STATE_LOADING);
			loadGameSortData();
			break;

		// necessary software list
		case NESSARY:
			if (mCurrentVisibleView != null) {
				mCurrentVisibleView.setVisibility(View.GONE);
			}
			mCurrentVisibleView = mNecessaryListView;
			mCurrentSelectItem = SELETED_ITEM.NESSARY;
			setLoadState(STATE_LOADING);
			loadGameNecessaryData();
			break;

		default:
			// The three enum values are all handled above, so this branch only runs if the enum
			// gains a value.
			throw new RuntimeException("Sub page in game does not exist.");
		}
	}

	@Override
	public void onResume() {

		if (mCurrentVisibleView == null) {
			mCurrentVisibleView = mRankingListView;
			switchToGameSubPage(SELETED_ITEM.RANKING);
		}
		// onPause stops the image cache; resuming starts it again for the lists that hold it.
		if (asyncImageCache != null) {
			// Replaces the field with a fresh cache from AsyncImageCache.from, but only when one
			// already exists; adapters made earlier keep the reference they were given.
			asyncImageCache = AsyncImageCache.from(mContext);
		}
		Log.i("gchk", TAG + "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();

		if (asyncImageCache != null) {
			asyncImageCache.stop();
		}
		Log.i("gchk", TAG + "onPause");
	}

	@Override
	public void onDestroy() {
		if (asyncImageCache != null) {
			asyncImageCache.stop();
			// After destroy the field stays null; onResume will not recreate it, and only a later
			// adapter setup does.
			asyncImageCache = null;
		}
		Log.i("gchk", TAG + "onDestroy");
	}

	/**
	 * load game ranking tile list form server.
	 * 
	 */
	private void loadGameRankingData() {

		if (!isRankListLoading) {
			isRankListLoading = true;

			GetAppFromType getAppFromType = new GetAppFromType();
			// The game type id comes from AppConfig.mHomePageResp, which must be set before any
			// load runs.
			getAppFromType.setType(AppConfig.mHomePageResp.getGame());
			// The offset is the count already held, so with 20 items loaded the next request asks
			// for items 20 to 29.
			getAppFromType.setStart(mRankAppList.size());
			getAppFromType.setNumber(LOAD_NUMBER_PER_PAGE);
			HttpMgr.post(AppConfig.URL_APP_BY_TYPE,
					getAppFromType,
					new IResponseCallBack() {

						@Override
						public void onSuccess(String info) {
							Gson gson = new Gson();
							mRespAppFromType = gson.fromJson(info,
									RespAppFromType.class);

							List<AppInfo> loadResult = mRespAppFromType
									.getAppLst();
							if (loadResult != null) {
								// A reply of 0 to 9 items marks the list complete, e.g. 7 items
								// gives COMPLETE; exactly 10 gives CONTINUE. A null list leaves
								// mLoadResult unchanged.
								if (loadResult.size() == 0) {
									mLoadResult = LOAD_DATA_RESULT_COMPLETE;

								} else if (loadResult.size() > 0
										&& loadResult.size() < LOAD_NUMBER_PER_PAGE) {
									mLoadResult = LOAD_DATA_RESULT_COMPLETE;

								} else if (loadResult.size() == LOAD_NUMBER_PER_PAGE) {
									mLoadResult = LOAD_DATA_RESULT_CONTINUE;
								}
								// New items are appended after the checks above, so the adapter
								// bound to this list sees them on the next notify.
								mRankAppList.addAll(loadResult);
							}

							if (mListAdapter == null) {
								asyncImageCache = AsyncImageCache.from(context);
								mListAdapter = new SingleLineAdapter(context,
										mRankAppList, asyncImageCache);
								mRankingListView.setAdapter(mListAdapter);
							} else {
								mListAdapter.notifyDataSetChanged();
							}

							// The busy flag is cleared before onLoadFinish, so a load-more gesture
							// fired by the footer reset can send the next request.
							setLoadState(STATE_SUCCESS);
							isRankListLoading = false;
							onLoadFinish();
						}

						@Override
						public void onFailure(String errMsg) {
							// Setting ERROR makes onLoadFinish show the footer in its retry state.
							mLoadResult = LOAD_DATA_RESULT_ERROR;
							setLoadState(STATE_FAIL);
							isRankListLoading = false;
							onLoadFinish();
						}
					});

		}
	}

	/**
	 * load game sort title list form server.
	 */
	private void loadGameSortData() {
		if (!isSortListLoading) {
			isSortListLoading = true;

			GetAppType getAppType = new GetAppType();
			getAppType.setType(AppConfig.mHomePageResp.getGame());
			HttpMgr.post(AppConfig.URL_APP_TYPE,
					getAppType, new IResponseCallBack() {

						@Override
						public void onSuccess(String info) {

							Gson gson = new Gson();
							mRespAppType = gson
									.fromJson(info, RespAppType.class);
							// A null subtype list keeps the previous table, yet the page still
							// switches to success.
							if (mRespAppType.getSubType() != null) {
								mSortAppList = mRespAppType.getSubType();
								mSortTableView.initTableView(mSortAppList);
							}
							setLoadState(STATE_SUCCESS);
							isSortListLoading = false;

						}

						@Override
						public void onFailure(String errMsg) {
							// A sort failure changes neither mLoadResult nor the ranking footer.
							setLoadState(STATE_FAIL);
							isSortListLoading = false;
						}
					});

		}
	}

	/**
	 * load game necessary software big category data.
	 */
	private void loadGameNecessaryData() {
		// avoid cliking big category game repeatedly
		if (!isNecessaryListLoading) {
			isNecessaryListLoading = true;

			GetAppFromType getAppFromType = new GetAppFromType();
			getAppFromType.setType(AppConfig.mHomePageResp.getGame());
			// Sets no start or count, so the whole necessary list arrives in one reply.
			HttpMgr.post(AppConfig.URL_NECESSARY_APP,
					getAppFromType,
					new IResponseCallBack() {

						@Override
						public void onSuccess(String info) {
							Gson gson = new Gson();
							mRespAppFromType = gson.fromJson(info,
									RespAppFromType.class);

							// This replaces the list with the server's. A null list keeps the list
							// shown, but the state still becomes success.
							if (mRespAppFromType.getAppLst() != null) {
								mNecessaryAppList = mRespAppFromType.getAppLst();
								// Sections must be built before initListView, because the new
								// adapter is given mSections and mSectionPos.
								initNecessarySoftwareData(mNecessaryAppList);
								initListView();
							}
							setLoadState(STATE_SUCCESS);
							isNecessaryListLoading = false;

						}

						@Override
						public void onFailure(String errMsg) {
							mLoadResult = LOAD_DATA_RESULT_ERROR;
							setLoadState(STATE_FAIL);
							isNecessaryListLoading = false;
						}
					});

		}
	}

	@Override
	public void onLoadMore() {
		// If a ranking request is already running, nothing is sent, but the adapter is still
		// notified.
		loadGameRankingData();
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * stopLoadMore gets 1 once the list is complete, 0 while more pages remain and 2 after an
	 * error, so the footer offers a retry.
	 */
	private void onLoadFinish() {
		mRankingListView.stopRefresh();
		if (mLoadResult == LOAD_DATA_RESULT_COMPLETE) {
			mRankingListView.stopLoadMore(1);
		} else if (mLoadResult == LOAD_DATA_RESULT_CONTINUE) {
			mRankingListView.stopLoadMore(0);
		} else if (mLoadResult == LOAD_DATA_RESULT_ERROR) {
			mRankingListView.stopLoadMore(2);
		}
	}

	@Override
	public void onReLoading() {

		// The else branch also covers a null selection, which sends the necessary-list request.
		if (mCurrentSelectItem == SELETED_ITEM.RANKING) {
			setLoadState(STATE_LOADING);
			loadGameRankingData();
		} else if (mCurrentSelectItem == SELETED_ITEM.SORT) {
			setLoadState(STATE_LOADING);
			loadGameSortData();
		} else {
			setLoadState(STATE_LOADING);
			loadGameNecessaryData();
		}
	}

	private void setLoadState(int state) {

		switch (state) {
		case STATE_LOADING:
			// When the selected page already has data, e.g. a ranking list holding 10 items during
			// load-more, the content stays visible and no spinner is shown.
			if (((mCurrentSelectItem == SELETED_ITEM.RANKING) && mRankAppList
					.isEmpty())
					|| ((mCurrentSelectItem == SELETED_ITEM.SORT) && mSortAppList
							.isEmpty())
					|| ((mCurrentSelectItem == SELETED_ITEM.NESSARY) && mNecessaryAppList
							.isEmpty())) {
				mLoadProgress.setLoadingState();
			} else {
				mCurrentVisibleView.setVisibility(View.VISIBLE);
			}
			break;

		case STATE_SUCCESS:
			mLoadProgress.setLoadSuccess();
			mCurrentVisibleView.setVisibility(View.VISIBLE);
			break;

		case STATE_FAIL:
			// Unlike STATE_LOADING, this compares the visible view rather than the selected tab.
			// The failure overlay appears only if that page's list is empty; otherwise the loaded
			// content stays on screen.
			if (((mCurrentVisibleView == mRankingListView) && (mRankAppList
					.isEmpty()))
					|| ((mCurrentVisibleView == mSortList) && (mSortAppList
							.isEmpty()))
					|| ((mCurrentVisibleView == mNecessaryListView) && (mNecessaryAppList
							.isEmpty()))) {
				mLoadProgress.setLoadFailState();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * initialize necessary software big category data.
	 * 
	 * @param appList
	 */
	private void initNecessarySoftwareData(List<AppInfo> appList) {
		if (appList == null)
			return;

		// The four collections are reused and cleared, so each reload rebuilds the sections from
		// scratch.
		if (mSections == null) {
			mSections = new ArrayList<>();
		} else {
			mSections.clear();
		}

		if (mMap == null) {
			mMap = new HashMap<>();
		} else {
			mMap.clear();
		}

		if (mSectionPos == null) {
			mSectionPos = new ArrayList<>();
		} else {
			mSectionPos.clear();
		}

		if (mSectionIndexer == null) {
			mSectionIndexer = new HashMap<>();
		} else {
			mSectionIndexer.clear();
		}

		for (int i = 0; i < appList.size(); i++) {
			AppInfo app = appList.get(i);

			String sectionName = app.getLabel();
			// contains is a linear scan over the labels. The section start positions match indexes
			// in appList only when apps with the same label arrive next to each other.
			if (mSections.contains(sectionName)) {
				mMap.get(sectionName).add(app);
			} else {
				mSections.add(sectionName);
				List<AppInfo> list = new ArrayList<>();
				list.add(app);
				mMap.put(sectionName, list);
			}
		}

		/*
		 * Sections={ "@","A","B","C" ... }
		 * 
		 * Map={ "@": { "QQ","QQ空间" }, "A":{ "阿里通" }, "B":{ "变形","搜狗" }, ...}
		 */
		int position = 0;
		// With sections A (2 apps), B (1) and C (3), the start positions are 0, 2 and 3.
		for (int i = 0; i < mSections.size(); i++) {
			mSectionIndexer.put(mSections.get(i), position);
			mSectionPos.add(position);
			position += mMap.get(mSections.get(i)).size();
		}
	}

	/**
	 * initialize big category list view adapter
	 */
	private void initListView() {
		// An empty or null list leaves any earlier adapter in place.
		if (mNecessaryAppList == null || mNecessaryAppList.isEmpty()) {
			return;
		}

		if (asyncImageCache == null) { // 必备列表可能先于排行列表加载完成
			asyncImageCache = AsyncImageCache.from(mContext);
		}
		// A new adapter is built on each successful load instead of notifying the old one.
		mNecessaryListAdapter = new PinnedHeaderListAdapter(mContext,
				mNecessaryAppList, mSections, mSectionPos, asyncImageCache);
		mNecessaryListView.setAdapter(mNecessaryListAdapter);
		// The adapter also acts as the scroll listener, so it can update the pinned header as the
		// list scrolls.
		mNecessaryListView.setOnScrollListener(mNecessaryListAdapter);
		mNecessaryListView.setPinnedHeaderView(LayoutInflater.from(mContext)
				.inflate(R.layout.pinned_header_listview_head,
						mNecessaryListView, false));
	}

	@Override
	public void showOfflineHintInView(boolean isShow) {
		// The field is null until onCreateView injects it, so earlier calls do nothing.
		if (mOfflineHint != null) {
			mOfflineHint.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected boolean isDataLoaded() {
		// Returns false while no tab has been selected, and true only when the selected page's
		// list holds at least one item.
		return ((mCurrentSelectItem == SELETED_ITEM.RANKING) && !mRankAppList.isEmpty())
				|| ((mCurrentSelectItem == SELETED_ITEM.SORT) && !mSortAppList.isEmpty())
				|| ((mCurrentSelectItem == SELETED_ITEM.NESSARY) && !mNecessaryAppList.isEmpty());
	}
}
