/*
 * List view with a load-more footer for paged data. initView adds a header and a clickable footer;
 * the footer state (normal, loading, finished or error) decides both the footer text and whether a
 * load may start. startLoadMore runs when the footer is tapped or when scrolling stops with the
 * last row visible; it switches to loading and calls the listener. The owner must answer with
 * stopLoadMore to leave the loading state, otherwise no further load starts.
 * setPullLoadEnable(true) is needed before the footer shows or any load fires.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranovel.market.R;

/**
 * 上拉加载更多的下载列表。
 * 自带一个头（不做下拉刷新，平时收起）和一个尾（查看更多）；滑到底停下或点击尾部时，
 * 通过{@link DragListViewListener#onLoadMore()}加载下一页。加载结束后调用stopLoadMore：
 * 0 还有更多，1 已全部加载，2 加载出错（点击尾部重试）。
 */
public class DragListView extends DownloadListView implements AbsListView.OnScrollListener {

	public interface DragListViewListener {
		void onLoadMore();
	}

	private static final int FOOTER_NORMAL = 0;
	private static final int FOOTER_FINISH = 1;
	private static final int FOOTER_ERROR = 2;
	private static final int FOOTER_LOADING = 3;

	/**
	 * Without a listener, no load starts.
	 */
	private DragListViewListener mListener;
	private TextView mHeaderHint;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mPullLoadEnable = false;
	private int mFooterState = FOOTER_NORMAL;

	public DragListView(Context context) {
		super(context);
		initView(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public DragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.listview_header, this, false);
		mHeaderHint = (TextView) header.findViewById(R.id.listview_header_hint_textview);
		// Added as not selectable, and before any adapter is set, which older ListView versions
		// require for header views.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.listview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.listview_footer_content);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.listview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.listview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Hidden until setPullLoadEnable(true) is called. The footer view stays in the list; only
		// its content is hidden.
		mFooterContent.setVisibility(View.GONE);
		addFooterView(footer, null, false);

		// The list registers itself as its own scroll listener. Another setOnScrollListener call
		// would replace it and stop automatic loading.
		setOnScrollListener(this);
	}

	public void setDragListViewListener(DragListViewListener listener) {
		mListener = listener;
	}

	/**
	 * 打开或关闭上拉加载，关闭时隐藏尾部
	 */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			// Enabling resets the footer to normal, which clears an earlier finished or error
			// state.
			setFooterState(FOOTER_NORMAL);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * 头部不做下拉刷新，这里只复位它的提示
	 */
	public void stopRefresh() {
		mHeaderHint.setText(R.string.listview_header_hint_normal);
		mHeaderHint.setVisibility(View.GONE);
	}

	/**
	 * @param result 0 还有更多，1 已全部加载，2 加载出错
	 */
	public void stopLoadMore(int result) {
		switch (result) {
		case 1:
			setFooterState(FOOTER_FINISH);
			break;
		case 2:
			setFooterState(FOOTER_ERROR);
			break;
		// Any value other than 1 or 2 means more pages are available, for example 0 or -1.
		default:
			setFooterState(FOOTER_NORMAL);
			break;
		}
	}

	private void startLoadMore() {
		// The error state is not blocked here, so tapping the footer after an error retries. The
		// loading and finished states block further calls, which prevents duplicate requests.
		if (!mPullLoadEnable || mListener == null || mFooterState == FOOTER_LOADING
				|| mFooterState == FOOTER_FINISH) {
			return;
		}
		// The state is set before the callback, so a listener that calls stopLoadMore
		// synchronously still ends in the state it chose.
		setFooterState(FOOTER_LOADING);
		mListener.onLoadMore();
	}

	private void setFooterState(int state) {
		mFooterState = state;
		// The progress spinner shows only in the loading state.
		mFooterProgress.setVisibility(state == FOOTER_LOADING ? View.VISIBLE : View.GONE);
		switch (state) {
		case FOOTER_LOADING:
			mFooterHint.setText(R.string.listview_footer_hint_loading);
			break;
		case FOOTER_FINISH:
			mFooterHint.setText(R.string.listview_footer_hint_finish);
			break;
		case FOOTER_ERROR:
			mFooterHint.setText(R.string.listview_footer_hint_error);
			break;
		default:
			mFooterHint.setText(R.string.listview_footer_hint_normal);
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底（尾部可见）停下时自动加载下一页
		if (scrollState == SCROLL_STATE_IDLE && mFooterState == FOOTER_NORMAL
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	/**
	 * Required by OnScrollListener but left empty, because loading is only triggered when
	 * scrolling stops.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
