/*
 * Shows either a loading indicator or a load-failure panel with a reload button, and hides itself
 * once loading succeeds. The constructor inflates progress_view_big, passes it to a DelProDialog
 * that is used here to toggle the loading layout inside it, and adds the same view as its own
 * centred child. Tapping the refresh image calls the ReLoadingListener registered through
 * setOnRefreshListener, if there is one.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranovel.market.R;

/**
 * Loading and load-failure indicator for views which need to reload their data.
 * */
public class DataLoadingProgressView extends LinearLayout implements
		android.view.View.OnClickListener {

	private Context mContext;
	private DelProDialog delProDialog;
	private LinearLayout mLoadFailure;
	private ImageView mReloadBtn;
	private ReLoadingListener mRefreshListener = null;

	public DataLoadingProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated without a parent; layout params are supplied when it is added below.
		View child = inflater.inflate(R.layout.progress_view_big, null, false);
		// The dialog locates its text and layout inside this same child, so toggling through it
		// changes what this view shows.
		delProDialog = new DelProDialog(context, R.string.app_loading, child);
		mLoadFailure = (LinearLayout) child.findViewById(R.id.refresh_view);
		mReloadBtn = (ImageView) child.findViewById(R.id.refresh);
		mReloadBtn.setOnClickListener(this);

		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setGravity(Gravity.CENTER);
		addView(child, lp);
	}
	
	public void setOnRefreshListener(ReLoadingListener listener) {
		mRefreshListener = listener;
	}
	
	public void setLoadingState() {
		setVisibility(View.VISIBLE);
		delProDialog.setLayoutVisibility(View.VISIBLE);
		// Loading and failure panels are kept mutually exclusive.
		mLoadFailure.setVisibility(View.GONE);
	}
	
	public void setLoadFailState() {
		setVisibility(View.VISIBLE);
		delProDialog.setLayoutVisibility(View.GONE);
		mLoadFailure.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the whole view and leaves the inner panels as they were, so the next set call decides
	 * which one reappears.
	 */
	public void setLoadSuccess() {
		setVisibility(View.GONE);
	}
	
	/**
	 * Does nothing while no listener is registered.
	 */
	public void reLoadingData() {
		if(mRefreshListener != null) {
			mRefreshListener.onReLoading();
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.refresh:
			reLoadingData();
		// Reaching default from the refresh case only breaks, so the fall-through has no effect.
		default:
			break;
		}
		
	}
	
	public interface ReLoadingListener {
		public void onReLoading();
	}
}
