/*
 * A single hook, called with the DownloadInfo of a cancelled download task.
 */
package com.dranovel.market.download;

/**
 * 下载任务取消时需要实现的CallBack
 *
 */
public interface IDownloadTaskCancelCallBack {
	public void doWhenOnCancel(DownloadInfo task);
}
