package com.dranovel.market.view;

public interface onDownloadClickListener {
    public static final int CHECK_DOWNLOAD_CONDITION = 0;
    public static final int CHECK_APP_INSTALLATION = 1;
    /**
     * checkState is expected to be one of the two constants above.
     */
    public boolean onDownloadClick(int checkState, Object result);
}
