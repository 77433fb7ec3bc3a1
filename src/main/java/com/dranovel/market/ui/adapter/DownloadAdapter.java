/*
 * Base class for list adapters whose rows have download buttons. It only stores the click listener
 * supplied by the hosting list view, for subclasses to call from their rows.
 */
package com.dranovel.market.ui.adapter;

import android.widget.BaseAdapter;

import com.dranovel.market.view.onDownloadClickListener;

/**
 * 带下载按钮的列表adapter的基类
 * 所在的{@link com.dranovel.market.view.DownloadListView}通过setOnDownloadClickListener把自己设为监听器，
 * 用来检查下载条件和安装文件
 */
public abstract class DownloadAdapter extends BaseAdapter {

	protected onDownloadClickListener mDownloadClickListener;

	public void setOnDownloadClickListener(onDownloadClickListener listener) {
		mDownloadClickListener = listener;
	}
}
