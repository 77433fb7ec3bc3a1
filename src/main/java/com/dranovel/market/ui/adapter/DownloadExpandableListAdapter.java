/*
 * Expandable-list version of DownloadAdapter. It stores the download click listener set by the
 * hosting view for subclasses to use, and requires every subclass to implement updateAdapter so
 * the list can be reloaded after a download is restarted.
 */
package com.dranovel.market.ui.adapter;

import android.widget.BaseExpandableListAdapter;

import com.dranovel.market.view.onDownloadClickListener;

/**
 * 带下载按钮的可展开列表adapter的基类
 * 所在的{@link com.dranovel.market.view.DownloadExpandableListView}通过setOnDownloadClickListener把自己设为监听器，
 * 用来检查下载条件和安装文件；重新下载后调用updateAdapter刷新列表
 */
public abstract class DownloadExpandableListAdapter extends BaseExpandableListAdapter {

	protected onDownloadClickListener mDownloadClickListener;

	public void setOnDownloadClickListener(onDownloadClickListener listener) {
		mDownloadClickListener = listener;
	}

	/**
	 * 重新读取数据并刷新列表
	 */
	public abstract void updateAdapter();
}
