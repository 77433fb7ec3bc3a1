/*
 * Runs the app-search screen, which switches between a hot-keyword panel, a paged result list and
 * a no-result view, with a guess-you-like row of up to four recommended apps. Typing updates
 * mSearchText through the text watcher. The search button, the keyboard search action or a
 * hot-word button then clears the result list and posts a keyword request whose start offset is
 * the number of apps already loaded. Each response is appended to mRankAppList, which the list
 * adapter shares. mLoadResult records whether more pages may exist and tells the drag list how to
 * end its load-more footer. A handler rotates the hot word shown in the edit box every two seconds
 * while no text is entered.
 */
package com.dranovel.market.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.MarketMainFrameCache;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.req.GetAppFromType;
import com.dranovel.market.net.req.GetGuessUlike;
import com.dranovel.market.net.resp.RespAppFromType;
import com.dranovel.market.net.resp.RespGuessUlike;
import com.dranovel.market.net.resp.RespHomePage;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.ui.adapter.SingleLineAdapter;
import com.dranovel.market.view.AnimTextView;
import com.dranovel.market.view.DataLoadingProgressView;
import com.dranovel.market.view.DragListView;
import com.google.gson.Gson;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索：热词，搜索结果，猜你喜欢，搜索不到结果
 */

@ContentView(R.layout.search_list_activity)
public class SearchListView extends Activity implements
		DragListView.DragListViewListener, DataLoadingProgressView.ReLoadingListener {
	/**
	 * Screen states passed to setLoadState; loading and fail are only drawn while the result list
	 * is empty.
	 */
	private static final int STATE_LOADING = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int STATE_FAIL = 2;
	@ViewInject(R.id.search_loading_progress)
	private DataLoadingProgressView mLoadProgress;
	RespAppFromType mRespAppFromType;
	private SingleLineAdapter listAdapter;
	private Context mContext;
	private RespGuessUlike mRespGuessUlike;
	private List<AppInfo> mRankAppList;
	private List<AppInfo> mGuessUlikeAppList;
	/**
	 * Page size sent with each keyword request and compared with the page returned to decide
	 * whether more pages may exist.
	 */
	private static final int LOAD_NUMBER_PER_PAGE = 20;
	private static final int LOAD_DATA_RESULT_COMPLETE = 0;//全部加载完成，没有更多数据
	private static final int LOAD_DATA_RESULT_ERROR = 1;//加载出错
	private static final int LOAD_DATA_RESULT_CONTINUE = 2;//继续加载；

	/**
	 * 获取数据后状态 取值包括LOAD_DATA_RESULT_COMPLETE，LOAD_DATA_RESULT_ERROR，
	 * LOAD_DATA_RESULT_CONTINUE
	 */
	private int mLoadResult = LOAD_DATA_RESULT_CONTINUE;
	@ViewInject(R.id.backImageView)
	private ImageView backView;

	@ViewInject(R.id.searchImageView)
	private ImageView msearchImageView;

	@ViewInject(R.id.search_title_parent)
	private View mSearchParent;

	@ViewInject(R.id.search_edit)
	private EditText mSearchEditText;

	@ViewInject(R.id.search_rank_list)
	private DragListView mRankingListView;
	
	@ViewInject(R.id.searchClearImageView)
	private ImageView searchClearImageView;
	
	@ViewInject(R.id.search_keyword_parent)
	private View mSearchKeywordParent;
	
	@ViewInject(R.id.search_isEmpty)
	private View mSearchIsEmpty;
	
	@ViewInject(R.id.search_guessulike)
	private View mSearchGuesSulike;
	
	@ViewInject(R.id.hot_key)
	private AnimTextView mhotkey;

	private List<String> hotLists;

	private String mSearchText = null;

	private Button tableRowbutton;
	/**
	 * Twelve hot-word buttons filled by index from hotLists; buttons past the end of hotLists are
	 * hidden in init.
	 */
	private int[] tableRowbuttonId = {R.id.button_Row1_1, R.id.button_Row1_2, R.id.button_Row1_3, R.id.button_Row2_1, R.id.button_Row2_2, R.id.button_Row2_3,
			R.id.button_Row3_1, R.id.button_Row3_2, R.id.button_Row3_3, R.id.button_Row4_1, R.id.button_Row4_2, R.id.button_Row4_3 };

	private AsyncImageCache asyncImageCache;

	// [start] 猜你喜欢
	private int guessUlikeLayoutId[] = { R.id.search_guessulike_layout_1,
			R.id.search_guessulike_layout_2, R.id.search_guessulike_layout_3,
			R.id.search_guessulike_layout_4 };
	private int guessUlikeImageViewId[] = { R.id.search_guessulike_icon_1,
			R.id.search_guessulike_icon_2, R.id.search_guessulike_icon_3,
			R.id.search_guessulike_icon_4 };
	private int guessUlikeTextId[] = { R.id.search_guessulike_text_1,
			R.id.search_guessulike_text_2, R.id.search_guessulike_text_3,
			R.id.search_guessulike_text_4 };
	/**
	 * Filled in init from guessUlikeLayoutId; a slot can stay null and is checked before a click
	 * listener is set.
	 */
	private LinearLayout mGuessUlikeButtons[] = new LinearLayout[] {
			null, null, null, null };
	// [end]
	private int sHotKeyCount = 0;

	/**
	 * Same rule as the back key: leave the screen from the keyword panel, otherwise reset to it.
	 */
	@OnClick(R.id.backImageView)
	public void doBack(View v) {
		if (this.mSearchKeywordParent.getVisibility() == View.VISIBLE) {
			// 如果此时热搜界面显示，则退出activity
			finish();
		} else {
			// 此时热搜界面消失，恢复热搜界面
			setSearchKeywordParent(false);
		}

	}

	/**
	 * Brings back the keyword panel only when it is hidden, hiding the results and the no-result
	 * view.
	 */
	@OnClick(R.id.search_edit)
	public void enterSearchEditText(View v) {
		if (mSearchKeywordParent.getVisibility() != View.VISIBLE) {
			mSearchKeywordParent.setVisibility(View.VISIBLE);
			mSearchIsEmpty.setVisibility(View.GONE);
			mRankingListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Raises the soft keyboard for the edit box and always shows the keyword panel over the other
	 * views.
	 */
	@OnClick(R.id.search_edit)
	public void enterSearchParent(View v) {
		InputMethodManager inputMethodManager = (InputMethodManager) mSearchEditText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(mSearchEditText, 0);
		mSearchKeywordParent.setVisibility(View.VISIBLE);
		mSearchIsEmpty.setVisibility(View.GONE);
		mRankingListView.setVisibility(View.GONE);

	}
	
	/**
	 * Does nothing until the watcher has stored non-empty text. Clearing mRankAppList makes the
	 * next request start at offset 0, and dropping the adapter makes the next success build a new
	 * one.
	 */
	@OnClick(R.id.search_button)
	public void enterSearchImageView(View v) {
		if (mSearchText != null && !mSearchText.isEmpty()) {
			InputMethodManager inputMethodManager = (InputMethodManager) mSearchEditText
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					mSearchEditText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			mRankAppList.clear();
			// The list still shows the old adapter over mRankAppList, so it is told of the clear.
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			listAdapter = null;
			mSearchEditText.clearFocus();
			// Runs after the clear, so the list is empty and the progress view does show its
			// loading state.
			setLoadState(STATE_LOADING);
			loadSearchRankingData();			
		}
	}
	
	@OnClick(R.id.searchClearImageView)
	public void searchClearImageView(View v) {
		setSearchKeywordParent(false);

	}

	@OnClick(R.id.search_keyword_parent)
	public void enterSearchKeyword(View v) {
		
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before the views are injected and init reads the
		// injected view fields.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		ViewUtils.inject(this);
		init();

	}

	private void init() {
		
		// The keyboard's search action takes the same path as the search button.
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			@Override  
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					enterSearchImageView(v);
					return true;
				}
				return false;
			} 
		});
		
 		// This activity receives load-more events from the list and reload requests from the
 		// progress view.
 		mRankingListView.setDragListViewListener(SearchListView.this);
		mRankAppList = new ArrayList<AppInfo>();
		mRankingListView.setPullLoadEnable(true);
		mLoadProgress.setOnRefreshListener(SearchListView.this);	
		// hotLists must be built before the watcher is attached and before its first entry is
		// shown below.
		initHotList();
		mSearchEditText.addTextChangedListener(mWatcher);
 		mhotkey.setText(hotLists.get(0).toString());
 		mSearchKeywordParent.setVisibility(View.VISIBLE);
		mSearchIsEmpty.setVisibility(View.GONE);
		mRankingListView.setVisibility(View.GONE);
		mGuessUlikeAppList = new ArrayList<AppInfo>();
  		for (int i = 0; i < guessUlikeLayoutId.length; i++) {
			this.mGuessUlikeButtons[i] = (LinearLayout) this
					.findViewById(guessUlikeLayoutId[i]);
		}
		// Requests recommendations with an appid of -1; the section stays hidden until the
		// response binds an entry.
		getRecommandAppInfo(-1);
 		for (int i = 0; i < this.tableRowbuttonId.length; i++) {
			tableRowbutton = (Button) findViewById(tableRowbuttonId[i]);
			if (i < hotLists.size()) {
				tableRowbutton.setText(hotLists.get(i).toString());
				tableRowbutton.setTag(Integer.valueOf(i));
				tableRowbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Finds the tapped button's index by its id. setText fires the watcher,
						// which stores the hot word in mSearchText before the search runs.
						for (int i = 0; i < SearchListView.this.tableRowbuttonId.length; i++) {
							if (v.getId() == SearchListView.this.tableRowbuttonId[i]) {
								mSearchEditText.setText(hotLists.get(i).toString());
								enterSearchImageView(v);
							}
						}
					}
				});
			} else {
				tableRowbutton.setVisibility(View.GONE);
			}
		}
		
		this.mRankingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions count header views first. For example, with one header, position
				// 3 opens mRankAppList entry 2.
				int ViewsCount = mRankingListView.getHeaderViewsCount();
 
				if (position - ViewsCount >= 0 && position - ViewsCount < mRankAppList.size()) {
					AppInfo app = mRankAppList.get(position - ViewsCount);
					Intent intent = new Intent(mContext, AppDetailActivity.class);
					Bundle b = new Bundle();
					b.putSerializable("AppInfo", app);
					intent.putExtras(b);
					mContext.startActivity(intent);
				}

			}
		});

	}
	
	public void getRecommandAppInfo(int appid) {
		final GetGuessUlike ggu = new GetGuessUlike();
		ggu.setAppid(appid);
		// The section is hidden before the request, so a failed or empty response leaves it
		// hidden.
		this.mSearchGuesSulike.setVisibility(View.GONE);
		HttpMgr.post(AppConfig.URL_GUESS_ULIKE, ggu,
				new IResponseCallBack() {
					@Override
					public void onSuccess(String result) {
						mRespGuessUlike = new Gson().fromJson(result,
								RespGuessUlike.class);
						mGuessUlikeAppList = mRespGuessUlike.getAppLst();
						if (asyncImageCache == null) {
							asyncImageCache = AsyncImageCache
									.from(getApplicationContext());
						}

						// Entries map by position onto the four slots of the guess-you-like id
						// arrays; entries beyond the fourth, or a missing list, bind nothing. The
						// section stays hidden until at least one entry is bound.
						for (int i = 0; mGuessUlikeAppList != null && i < mGuessUlikeAppList.size()
								&& i < guessUlikeLayoutId.length; i++) {
							ImageView imageView = (ImageView) findViewById(guessUlikeImageViewId[i]);
							TextView textView = (TextView) findViewById(guessUlikeTextId[i]);
							textView.setText(mGuessUlikeAppList.get(i).getName());
							asyncImageCache
									.displayImage(
											true,
											imageView,
											R.drawable.item_default_logo,
											new AsyncImageCache.NetworkImageGenerator(
													mGuessUlikeAppList.get(i)
															.getImgUrl(),
													mGuessUlikeAppList.get(i)
															.getImgUrl()), true);
							SearchListView.this.mSearchGuesSulike
									.setVisibility(View.VISIBLE);
							if (mGuessUlikeButtons[i] != null) {
								mGuessUlikeButtons[i]
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// Finds the tapped slot by matching view ids and
												// opens the app now at that index in
												// mGuessUlikeAppList. This list is replaced each
												// time a response arrives.
												for (int i = 0; i < mGuessUlikeButtons.length; i++) {
													if (v.getId() == mGuessUlikeButtons[i]
															.getId()) {
														if (i >= 0
																&& i < mGuessUlikeAppList
																		.size()) {
															AppInfo app = mGuessUlikeAppList
																	.get(i);
															Intent intent = new Intent(
																	mContext,
																	AppDetailActivity.class);
															Bundle b = new Bundle();
															b.putSerializable(
																	"AppInfo",
																	app);
															intent.putExtras(b);
															mContext.startActivity(intent);
														}
													}
												}
											}
										});
							}

						}
					}

					@Override
					public void onFailure(final String msg) {

					}
				});
	}


	@Override
	public void onPause() {
		// Stops the image cache and the hot-word rotation. It then detaches the base and cancel
		// callbacks and the tag from each download handler in both the downloading and the
		// downloaded lists.
		super.onPause();
		if (asyncImageCache != null) {
			asyncImageCache.stop();
		}
		mHotKeyHandler.removeMessages(0);
		List<DownloadInfo> downloadList = DownloadManager.getInstance()
				.getDownloadingList();
		for (DownloadInfo downloadInfo : downloadList) {
			DownloadHandler handler = downloadInfo.getHandler();
			if (handler != null) {
				DownloadCallBack callBack = handler.getCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					if (managerCallBack.getBaseCallBack() != null) {
						managerCallBack.setBaseCallBack(null);
					}
					if (managerCallBack.getCancelCallBack() != null) {
						managerCallBack.setCancelCallBack(null);
					}
				}
				callBack.setTag(null);
			}
		}
		downloadList = DownloadManager.getInstance().getDownloadedList();
		for (DownloadInfo downloadInfo : downloadList) {
			DownloadHandler handler = downloadInfo.getHandler();
			if (handler != null) {
				DownloadCallBack callBack = handler.getCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					if (managerCallBack.getBaseCallBack() != null) {
						managerCallBack.setBaseCallBack(null);
					}
					if (managerCallBack.getCancelCallBack() != null) {
						managerCallBack.setCancelCallBack(null);
					}
				}
				callBack.setTag(null);
			}
		}
		Log.i("gchk", "删除界面移除了所有监听器");
	}
	
	@Override
	public void onDestroy() {
		// Releases the image cache and the rotation. It also clears mSearchText.
		super.onDestroy();
		if (asyncImageCache != null) {
			asyncImageCache.stop();
			asyncImageCache = null;
		}
		mHotKeyHandler.removeMessages(0);
		mSearchText = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pending rotation messages are removed first, so the resend below never leaves two
		// rotations running.
		mHotKeyHandler.removeMessages(0);
		if (listAdapter != null) {
			AsyncImageCache.from(mContext); // 重新启用onPause停止的、列表用的缓存
			listAdapter.notifyDataSetChanged();
		}
		// The rotating hot word is shown and restarted only while no search text is entered.
		if (mSearchText != null && !mSearchText.isEmpty()){
			mhotkey.setVisibility(View.GONE);
		} else {
			mhotkey.setVisibility(View.VISIBLE);
			mHotKeyHandler.sendEmptyMessageDelayed(0, 2000);
		}
 	}

	private void loadSearchRankingData() {
		// Empty text resets to the keyword panel instead of sending a request.
		if (mSearchText != null && !mSearchText.isEmpty()) {
			mSearchKeywordParent.setVisibility(View.GONE);
			mSearchIsEmpty.setVisibility(View.GONE);
			GetAppFromType request = new GetAppFromType();
			request.setKey(mSearchText);
 			// Paging by offset: after 40 loaded apps the request asks for 20 starting at 40.
 			request.setStart(mRankAppList.size());
			request.setNumber(LOAD_NUMBER_PER_PAGE);
			HttpMgr.post(AppConfig.URL_APP_BY_TYPE,
					request, new IResponseCallBack() {
						@Override
						public void onSuccess(String json) {
							mRespAppFromType = new Gson().fromJson(json,
									RespAppFromType.class);
							// An empty first page ends the loading state and shows the no-result
							// view. An empty later page falls through, keeps the existing results
							// and ends paging.
							if (mRespAppFromType.getAppLst() == null
									|| mRespAppFromType.getAppLst().isEmpty()) {
								if (mRankAppList.size() == 0) {
									mSearchKeywordParent.setVisibility(View.GONE);
									mRankingListView.setVisibility(View.GONE);
									mSearchIsEmpty.setVisibility(View.VISIBLE);
									setLoadState(STATE_SUCCESS);
									onLoadFinish();
									return;
								}
							}
							mRankingListView.setVisibility(View.VISIBLE);
							
							
							
							// Page size decides paging: 20 apps keep CONTINUE, and 13 or 0 apps
							// set COMPLETE. A page larger than 20 leaves mLoadResult unchanged.
							List<AppInfo> loadList = mRespAppFromType.getAppLst();
							if (loadList != null) {
								if (loadList.size() == 0) {
									// 当获取的数据大小为零则表示全部加载完成
									mLoadResult = LOAD_DATA_RESULT_COMPLETE;
								} else if (loadList.size() > 0
										&& loadList.size() < LOAD_NUMBER_PER_PAGE) {
									// 当获取的数据大于零且小于每页数据个数则表示全部加载完成
									mLoadResult = LOAD_DATA_RESULT_COMPLETE;
								} else if (loadList.size() == LOAD_NUMBER_PER_PAGE) {
									// 当获取的数据是每页数据个数，则表示有可能还有未加载的数据
									mLoadResult = LOAD_DATA_RESULT_CONTINUE;
								}
							}
							
							if (loadList != null) {
								mRankAppList.addAll(loadList);
							}
 							// The first successful page builds the adapter over mRankAppList
 							// itself, so later pages only need a notify. This assigns a new
 							// instance to asyncImageCache.
 							if (listAdapter == null) {
								asyncImageCache = AsyncImageCache
										.from(mContext);
								listAdapter = new SingleLineAdapter(
										mContext,
										mRankAppList,
										asyncImageCache);
								mRankingListView.setAdapter(listAdapter);
							} else {
								listAdapter.notifyDataSetChanged();
							}						
							setLoadState(STATE_SUCCESS);
							onLoadFinish();
						}

						@Override
						public void onFailure(final String msg) {
							// With a working network the failure shows the no-result view. Without
							// one the fail state is shown, but only if no results were loaded yet.
							mRankingListView.setVisibility(View.GONE);
							// 加载结束，取值为LOAD_DATA_RESULT_ERROR
							mLoadResult = LOAD_DATA_RESULT_ERROR;
							if (HttpMgr.isCurrNetworkAvailable(SearchListView.this)) {
								mSearchIsEmpty.setVisibility(View.VISIBLE);
							} else {
								setLoadState(STATE_FAIL);
							}
							onLoadFinish();
						}
					});
		} else {
			setSearchKeywordParent(false);
		}
	}
	
	/**
	 * 结束加载
	 */
	private void onLoadFinish() {
		// Maps mLoadResult onto the list footer: COMPLETE passes 1, CONTINUE passes 0 and ERROR
		// passes 2 to stopLoadMore.
		mRankingListView.stopRefresh();

		if (mLoadResult == LOAD_DATA_RESULT_COMPLETE) {
			// 数据已经全部加载完毕
			mRankingListView.stopLoadMore(1);
		} else if (mLoadResult == LOAD_DATA_RESULT_CONTINUE) {
			// 数据还未全部加载完毕
			mRankingListView.stopLoadMore(0);
		} else if (mLoadResult == LOAD_DATA_RESULT_ERROR) {
			// 加载出错
			mRankingListView.stopLoadMore(2);
		}
	}
	
	@Override
	public void onReLoading() {
		// Retry from the progress view repeats the request at the current offset.
		setLoadState(STATE_LOADING);
		loadSearchRankingData();
	}
	
	@Override
	public void onLoadMore() {		
			// The next page starts at the current list size; results arrive later through the
			// request callback.
			loadSearchRankingData();
			if (listAdapter != null) listAdapter.notifyDataSetChanged();
	}

	private void setLoadState(int state) {
		// Loading and fail are not drawn once results exist, so fetching a later page never covers
		// the list already shown.
		switch (state) {
		case STATE_LOADING:
			if (mRankAppList.isEmpty()) {
				mLoadProgress.setLoadingState();
			}
			break;

		case STATE_FAIL:
			if (mRankAppList.isEmpty()) {
				mLoadProgress.setLoadFailState();
			}
			break;

		case STATE_SUCCESS:
			mLoadProgress.setLoadSuccess();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Resets to the keyword panel, drops the results and the adapter, and restarts the hot-word
	 * rotation. present only decides whether the edit text is cleared. The watcher passes true,
	 * because setText inside the watcher would fire the watcher again.
	 */
	public void setSearchKeywordParent(boolean present){
		mSearchKeywordParent.setVisibility(View.VISIBLE);
		mSearchIsEmpty.setVisibility(View.GONE);
		mRankingListView.setVisibility(View.GONE);
		listAdapter = null;
		mRankAppList.clear();
		if (!present) {
			mSearchEditText.setText("");
		}
		mSearchText = null;
		mHotKeyHandler.removeMessages(0);
		mhotkey.setVisibility(View.VISIBLE);
		mHotKeyHandler.sendEmptyMessageDelayed(0, 2000);
	}
	
	/** 返回键回退 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from the keyword panel finishes the activity. Back from results or the no-result
		// view resets to the panel and returns without calling the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果已经到热搜，则返回退出activity
			if (this.mSearchKeywordParent.getVisibility() == View.VISIBLE) {
				finish();
				return true;
			} else {
				// 重置热搜
				setSearchKeywordParent(false);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private Handler mHotKeyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Wraps at the last entry. With three hot words the index runs 0, 1, 2, 0. Each
			// message schedules the next one two seconds later while mhotkey exists.
			if (sHotKeyCount >= hotLists.size() - 1) {
				sHotKeyCount = 0;
			} else {
				sHotKeyCount++;
			}
			if (mhotkey != null) {
				mhotkey.next();
				try {
					mhotkey.setText(hotLists.get(sHotKeyCount).toString());
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
 				mHotKeyHandler.sendEmptyMessageDelayed(0, 2000);
			}
		}
	};
	
	/**
	 * Strips apostrophes from the search text and stores the rest as mSearchText. An empty box
	 * returns to the hot-keyword panel.
	 */
	private TextWatcher mWatcher = new TextWatcher() {
		boolean error = false;
		int index = 0;

		@Override
		public void afterTextChanged(Editable s) {
			if (error) {
				s.delete(index, index + 1);
				error = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			error = false;
			// Records the last apostrophe. Typing "ab'c" sets index 2, and afterTextChanged
			// deletes it to leave "abc". That deletion fires the watcher again, so further
			// apostrophes are removed one per pass.
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '\'') {
					error = true;
					index = i;
				}
			}
			// 空输入返回热词列表
			if (!error) {
				mSearchText = s.toString();
				mHotKeyHandler.removeMessages(0);
				if (mSearchText != null && !mSearchText.isEmpty()){
					mhotkey.setVisibility(View.GONE);
				} else {
					// Passing true resets the panel without calling setText from inside the
					// watcher.
					setSearchKeywordParent(true);
				}
 			}
		}
	};
	
	public void initHotList() {
		// Hot words come from the home-page response in AppConfig. Failing that, the main-frame
		// cache is read and stored in AppConfig. Failing that, a fixed two-word list is used.
		if (null == AppConfig.mHomePageResp) {
			RespHomePage tResp = MarketMainFrameCache
					.readMainFrameFromCache(mContext);
			if (tResp != null) {
				AppConfig.mHomePageResp = tResp;
				hotLists = AppConfig.mHomePageResp.getKey();
 			} else {
				hotLists = new ArrayList<String>();
				hotLists.add("360");
  				hotLists.add("qq");

			}
		} else {
			hotLists = AppConfig.mHomePageResp.getKey();
		}
 	}
	
	
}
