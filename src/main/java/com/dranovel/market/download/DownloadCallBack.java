/*
 * Abstract listener for the stages of a download, each receiving the DownloadInfo involved;
 * subclasses implement every stage, and a caller-chosen tag can be attached.
 */
package com.dranovel.market.download;

/**
 * <br><b>功能：</b>下载CallBack
 */
public abstract class DownloadCallBack {
    
    /**
     * Set and returned by the accessors only; nothing in this class reads it.
     */
    private Object mTag;
    
    public void setTag(Object tag) {
        mTag = tag;
    }
    
    public Object getTag() {
        return mTag;
    }
    
    /**
     * <br><b>功能：</b>CallBack
     */
    public abstract void onCreate(DownloadInfo entity);
    
    public abstract void onStart(DownloadInfo entity);
    
    public abstract void onStopping(DownloadInfo entity);
    
    public abstract void onStop(DownloadInfo entity);
    
    public abstract void onSuccess(DownloadInfo entity);
    
    public abstract void onFailed(DownloadInfo entity);
    
    public abstract void onDownloading(DownloadInfo entity, long speed);
    
    public abstract void onCancel(DownloadInfo entity);
}
