/*
 * Shows a list of apps for one SubAction, fetched from the server one page at a time as the user
 * pulls to load more. onResume sets up image loading, adds a header image when the sub-action's
 * image URL has an image extension, then either fetches the first page or redraws rows already
 * loaded. loadByPage builds a request from the sub-action's config URL and posts it through
 * HttpMgr. The callbacks append results to listData, create or refresh the adapter, and tell the
 * list whether more pages remain. mLoading, mLoadResult and listData link the UI callbacks with
 * the response callbacks.
 */
package com.dranovel.market.ui;

import com.dranovel.market.AppConfig;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.SubAction;
import com.dranovel.market.net.req.GetAppFromActivity;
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

public class SingleLineView extends BaseView implements
		DragListView.DragListViewListener, DataLoadingProgressView.ReLoadingListener {
	
	/**
	 * Header holding the sub-action image; it is attached to the list in onResume only when the
	 * image URL passes isImage.
	 */
	private View headerView;
	@ViewInject(R.id.sinle_rank_list)
	private DragListView mRankingListView;
	/**
	 * Null until the first successful response creates it; onResume checks it to decide whether to
	 * fetch.
	 */
	private SingleLineAdapter listAdapter;
	/**
	 * Rows shown by the adapter; its size is the start offset of the next page request.
	 */
	private List<AppInfo> listData;
	/**
	 * Holds one of the LOAD_DATA_RESULT values; it starts as CONTINUE and onLoadFinish maps it to
	 * a stopLoadMore code.
	 */
	private int mLoadResult;
	/** A page request is on its way; another would ask for the same offset. */
	private boolean mLoading;
	RespAppFromType mRespAppFromType;
	
	private static final int STATE_LOADING = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int STATE_FAIL = 2;
	private static final int LOAD_DATA_RESULT_COMPLETE = 0;
	private static final int LOAD_DATA_RESULT_ERROR = 1;
	private static final int LOAD_DATA_RESULT_CONTINUE = 2;
	/**
	 * A page that returns exactly this many items means another page may exist.
	 */
	private static final int LOAD_NUMBER_PER_PAGE = 10;
	private AsyncImageCache asyncImageCache;
	
	@ViewInject(R.id.sinle_loading_progress)
	private DataLoadingProgressView mLoadProgress;
	private ImageView mSinleImageView;
	/** 顶部提示“离线模式，将不能获取到最新数据” */
	@ViewInject(R.id.offline_hint)
	private View mOfflineHint;
	/** 打开系统设置 */
	@OnClick(R.id.reLoadBtn)
	public void switchToNetworkSetting(View v){
		Intent intent=new Intent();
		intent.setAction(Settings.ACTION_SETTINGS);
		context.startActivity(intent);
	}
	
	private SubAction subAction;
	

	private SingleLineView(Context context) {
		super(context);
		mLoadResult = LOAD_DATA_RESULT_CONTINUE;
	}

	/**
	 * Rejects a sub-action without a config URL, because loadByPage chooses its request from that
	 * URL.
	 */
	private SingleLineView(Context context, SubAction subAction) {
		super(context);
		mLoadResult = LOAD_DATA_RESULT_CONTINUE;
		if (subAction.getConfigUrl() == null) {
			throw new RuntimeException("URI can not be null");
		}
		mSinleImageView.setVisibility(View.GONE);
		this.subAction = subAction;
	}

	public static SingleLineView getInstance(Context context, SubAction subAction) {
		return new SingleLineView(context, subAction);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater) {
		View view = View.inflate(context, R.layout.single_line_view, null);
        ViewUtils.inject(this, view);
		// listData is created here; onResume, the request builders and the click handler all read
		// it.
		listData = new ArrayList<AppInfo>();
		mRankingListView.setDragListViewListener(this);
		mRankingListView.setPullLoadEnable(true);
		mLoadProgress.setOnRefreshListener(this);
		// Inflated here but attached to the list only in onResume.
		headerView = inflater.inflate(R.layout.topic_detail_header, null, false);
		mSinleImageView = (ImageView)headerView.findViewById(R.id.iv);
		mRankingListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				
				// Header rows come before data rows: with one header, position 1 maps to listData
				// index 0, and header or footer positions are ignored.
				int ViewsCount = mRankingListView.getHeaderViewsCount();
				// skip header views when mapping the position to the data list
				if (position-ViewsCount >= 0 && position-ViewsCount < listData.size()) {
				AppInfo info = listData.get(position-ViewsCount);
					Intent intent = new Intent(context,
							AppDetailActivity.class);
					Bundle b = new Bundle();
					b.putSerializable("AppInfo", info);
					intent.putExtras(b);
					context.startActivity(intent);
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// onResume builds a new cache through AsyncImageCache.from, so stopping it here is undone
		// on return.
		asyncImageCache.stop();//now stop it, will re-start it while onResume() called.
	}
	
	@Override
    public void onDestroy() {
		// The null check covers a destroy that comes before any cache was created.
		if(asyncImageCache!=null){
			asyncImageCache.stop();
			asyncImageCache = null;
		}
    }

	@Override
	public void onResume() {
		asyncImageCache = AsyncImageCache.from(context);
		setLoadState(STATE_LOADING);
		// Hidden first, so a sub-action without a usable image URL shows no header image.
		mSinleImageView.setVisibility(View.GONE);

		if (subAction.getImgUrl() != null && isImage(getFileType(subAction.getImgUrl()))) {
			mSinleImageView.setVisibility(View.VISIBLE);
			// Removed before being added, so repeated onResume calls never stack duplicate
			// headers.
			mRankingListView.removeHeaderView(headerView);
			mRankingListView.addHeaderView(headerView);
			asyncImageCache.displayImage(true, mSinleImageView, 0, new AsyncImageCache.NetworkImageGenerator(subAction.getImgUrl(),
					subAction.getImgUrl()), true);
		}
        // With nothing loaded yet, the first page is fetched from offset 0; otherwise the loaded
        // rows are redrawn without a request.
        if(listData.size()==0 || listAdapter==null){
        	loadByPage();
        }else{
        	listAdapter.notifyDataSetChanged();
        	setLoadState(STATE_SUCCESS);
        }
        showOfflineHintInView();
	}
	
	
	/**
	 * Returns the text after the last dot, in lower case: "x/pic.PNG" gives "png". A null name or
	 * a name without a dot gives "", which isImage rejects.
	 */
	public static String getFileType(String fileName) {
		if (fileName != null) {
            int typeIndex = fileName.lastIndexOf(".");
            if (typeIndex != -1) {
                return fileName.substring(typeIndex + 1).toLowerCase();
            }
        }
		return "";
	}

	/**
	 * Compares for exact equality against lower-case extensions, so it expects output from
	 * getFileType.
	 */
	public static boolean isImage(String fileType) {
		if (fileType != null && (fileType.equals("jpg")
				|| fileType.equals("gif")
				|| fileType.equals("png")
				|| fileType.equals("jpeg")
				|| fileType.equals("bmp")
				|| fileType.equals("wbmp")
				|| fileType.equals("ico")
				|| fileType.equals("jpe") ) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * All three builders use listData.size() as the start offset. For example, with 20 rows loaded
	 * the next request asks for items 20 onward, 10 at a time. This one sets no type.
	 */
	private Object GetHomeAppReq() {
		GetAppFromType getHomeAppReq = new GetAppFromType();
		getHomeAppReq.setStart(listData.size());
		getHomeAppReq.setNumber(LOAD_NUMBER_PER_PAGE);
		return getHomeAppReq;
	}

	private Object GetAppFromTypeReq() {
		GetAppFromType req = new GetAppFromType();
		req.setStart(listData.size());
		req.setNumber(LOAD_NUMBER_PER_PAGE);
		req.setType(subAction.getId());
		return req;
	}

	private Object GetAppFromActivityReq() {
		GetAppFromActivity req = new GetAppFromActivity();
		req.setStart(listData.size());
		req.setNumber(LOAD_NUMBER_PER_PAGE);
		req.setSubId(subAction.getId());
		return req;
	}


	private void loadByPage(){
    	Log.i("gchk", "loadByPage");
    	// mLoading is cleared in both callbacks, so a later call can proceed once the reply
    	// arrives.
    	if (mLoading) {
    		return;
    	}
    	Object req;
    	Log.d("song", "subAction.getConfigUrl() "+subAction.getConfigUrl());
    	// Only the by-type, by-subaction and home-app URLs build a request; each other listed URL
    	// and any unknown value throws.
    	if (subAction.getConfigUrl().equals(AppConfig.URL_HOME)) {
    		throw new RuntimeException("URI can not be URL_HOME");
    	}else if(subAction.getConfigUrl().equals(AppConfig.URL_APP_BY_TYPE)){
    		req = GetAppFromTypeReq();
    	}else if(subAction.getConfigUrl().equals(AppConfig.URL_APP_BY_SUBACTION)){
    		req = GetAppFromActivityReq();
    	}else if(subAction.getConfigUrl().equals(AppConfig.URL_HOME_APP)){
    		req = GetHomeAppReq();
    	}else if (subAction.getConfigUrl().equals(AppConfig.URL_APP_TYPE)) {
    		throw new RuntimeException("URI can not be URL_APP_TYPE");
    	}else if (subAction.getConfigUrl().equals(AppConfig.URL_APP_DETAIL)) {
    		throw new RuntimeException("URI can not be URL_APP_DETAIL");
    	}else if (subAction.getConfigUrl().equals(AppConfig.URL_APP_UPDATE)) {
    		throw new RuntimeException("URI can not be URL_APP_UPDATE");
    	}else if (subAction.getConfigUrl().equals(AppConfig.URL_GUESS_ULIKE)) {
    		throw new RuntimeException("URI can not be URL_GUESS_ULIKE");
    	}else if (subAction.getConfigUrl().equals(AppConfig.URL_UPDATE_SELF)) {
    		throw new RuntimeException("URI can not be URL_UPDATE_SELF");
    	}else{
    		throw new RuntimeException("URI can not be null");
    	}
    	
    	// Set only after a request was built, so a thrown exception above leaves it false.
    	mLoading = true;
    	HttpMgr.post(subAction.getConfigUrl(), req, new IResponseCallBack() {

			@Override
			public void onSuccess(String resp) {
				mLoading = false;
				mRespAppFromType = new Gson().fromJson(resp,
						RespAppFromType.class);
				// Size 0 to 9 sets COMPLETE, and size 10 sets CONTINUE. A null list or a size
				// above 10 keeps the previous result.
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
				}
				if (loadResult != null) {
					listData.addAll(loadResult);
				}
				if (listAdapter == null) {
					// Creating the adapter also replaces the image cache with one from
					// AsyncImageCache.from, and the adapter shares listData.
					asyncImageCache = AsyncImageCache.from(context);
					listAdapter = new SingleLineAdapter(context, listData, asyncImageCache);
					mRankingListView.setAdapter(listAdapter);
				} else {
					listAdapter.notifyDataSetChanged();
				}
				setLoadState(STATE_SUCCESS);
				onLoadFinish();
		        showOfflineHintInView();
			}

			@Override
			public void onFailure(String msg) {
				mLoading = false;
				mLoadResult = LOAD_DATA_RESULT_ERROR;
				setLoadState(STATE_FAIL);
				onLoadFinish();
		        showOfflineHintInView();
			}
		});
    }

    /**
     * Maps the result to a stopLoadMore code: COMPLETE gives 1, CONTINUE gives 0 and ERROR gives
     * 2.
     */
    private void onLoadFinish() {
        mRankingListView.stopRefresh();
        if (mLoadResult == LOAD_DATA_RESULT_COMPLETE) {
             mRankingListView.stopLoadMore(1);
        } else if(mLoadResult == LOAD_DATA_RESULT_CONTINUE) {
             mRankingListView.stopLoadMore(0);
        } else if(mLoadResult == LOAD_DATA_RESULT_ERROR){
             mRankingListView.stopLoadMore(2);
        }
   }
	
	@Override
    public void onReLoading() {
    	// The spinner shows only while the list is empty.
    	setLoadState(STATE_LOADING);
		loadByPage();
        Log.i("gchk", "onReLoading");
    }

    @Override
    public void onLoadMore() {
		loadByPage();
		// Runs right after the request is posted; the new rows appear when onSuccess refreshes the
		// adapter.
		listAdapter.notifyDataSetChanged();
		Log.i("gchk", "onLoadMore");
    }

    /**
     * LOADING and FAIL change the progress view only while no rows are loaded, so a failed later
     * page keeps the rows already shown. SUCCESS always shows the list.
     */
    private void setLoadState(int state) {
        switch (state) {
        case STATE_LOADING:
             if(listData.isEmpty()){
                 mLoadProgress.setLoadingState();
            }
            break;
        case STATE_SUCCESS:
            mLoadProgress.setLoadSuccess();
            mRankingListView.setVisibility(View.VISIBLE);
            break;
        case STATE_FAIL:
            if(listData.isEmpty()){
                mLoadProgress.setLoadFailState();
            }
            break;
        }

    }
    
    @Override
	public void showOfflineHintInView(boolean isShow) {
		// mOfflineHint is null until injection in onCreateView has run.
		if(mOfflineHint!=null){
			if(isShow){
				mOfflineHint.setVisibility(View.VISIBLE);
			}else{
				mOfflineHint.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isDataLoaded() {
		// True once at least one row has been loaded.
		return listData != null && !listData.isEmpty();
	}
}
