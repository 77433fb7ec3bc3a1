/*
 * Callbacks a download reports to: start, byte progress, and success or failure.
 */
package com.dranovel.market.updateself;

/**
 * @Description: 下载升级包回调
 */
public abstract class DwnCb {

    public abstract void onStart();
    public abstract void onDownloading(long download_size, long file_size);
    public abstract void onSuccess();
    public abstract void onFailed();
}
