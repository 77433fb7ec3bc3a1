/*
 * Handles the outcome of Sina Weibo web authorization. When the returned bundle holds a valid
 * token, it saves the token through AccessTokenKeeper, builds a StatusesAPI and posts the pending
 * share, which ShareOnSinaWeiBo.listenerAPI then reports on. An invalid token, a cancel or an
 * exception ends without a post, with a toast or a log entry.
 */
package com.dranovel.market.share;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dranovel.market.R;
import com.dranovel.market.share.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.InputStream;

/**
 * Handles the result of the web authorization started by ShareOnSinaWeiBo.SendToWeiBo. The content to
 * post comes from ShareOnSinaWeiBo's static fields, so they must be set before authorizeWeb is
 * called.
 */
class AuthListener implements WeiboAuthListener {
	
	/**
	 * Replaced on each successful authorization; mAccessToken likewise holds only the most
	 * recently parsed token.
	 */
	private static StatusesAPI statusesAPI;
	private static Oauth2AccessToken mAccessToken;

    @Override
    public void onComplete(Bundle values) {
        // 从 Bundle 中解析 Token
        mAccessToken = Oauth2AccessToken.parseAccessToken(values);
        // A bundle without a usable token fails this check and goes to the else branch.
        if (mAccessToken.isSessionValid()) {
            // 保存 Token
            AccessTokenKeeper.writeAccessToken(ShareOnSinaWeiBo.mContext, mAccessToken);
            
			// Same precedence as SendToWeiBo: a non-null image path first, then a raw resource id
			// above zero, else text only.
			statusesAPI = new StatusesAPI(ShareOnSinaWeiBo.mContext, ShareOnSinaWeiBo.APP_KEY, mAccessToken);
			if(null != ShareOnSinaWeiBo.mImagePath){
				// Text is the formatted title, two spaces, then the link; coordinates go as "0.0"
				// strings.
				statusesAPI.uploadUrlText(ShareOnSinaWeiBo.mContext.getString(R.string.share_review_title,ShareOnSinaWeiBo.mTitle)+"  "+ShareOnSinaWeiBo.URI, ShareOnSinaWeiBo.mImagePath, null, "0.0", "0.0", ShareOnSinaWeiBo.listenerAPI);
			} else if(ShareOnSinaWeiBo.ResId > 0){
				Resources res=ShareOnSinaWeiBo.mContext.getResources();				  
				// The raw resource is decoded into a Bitmap in memory before upload.
				InputStream is= res.openRawResource(ShareOnSinaWeiBo.ResId);
				BitmapDrawable bmpDraw = new BitmapDrawable(is);  
				Bitmap bmp = bmpDraw.getBitmap();  
				
				statusesAPI.upload(ShareOnSinaWeiBo.mContext.getString(R.string.share_review_app_title,ShareOnSinaWeiBo.mTitle)+"  "+ShareOnSinaWeiBo.URI, bmp, "0.0", "0.0", ShareOnSinaWeiBo.listenerAPI);
			} else {
				statusesAPI.update(ShareOnSinaWeiBo.mContext.getString(R.string.share_review_title,ShareOnSinaWeiBo.mTitle)+"  "+ShareOnSinaWeiBo.URI, "0.0", "0.0", ShareOnSinaWeiBo.listenerAPI);
			}
			
            
            // Shown once the request is issued; the post's own success or error toast comes from
            // listenerAPI.
            Toast.makeText(ShareOnSinaWeiBo.mContext, R.string.weibosdk_toast_auth_success, Toast.LENGTH_SHORT).show();
        } else {
            // A bundle without a valid token may still carry an authorization code; here it is
            // only logged.
            String code = values.getString("code");
            if (!TextUtils.isEmpty(code)) {
            	Log.v("market share", "share sina Obtained the code: " + code);
            }
            Toast.makeText(ShareOnSinaWeiBo.mContext, R.string.weibosdk_toast_auth_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancel() {
        // Cancelling posts nothing, and the static share fields keep the values SendToWeiBo set.
        Toast.makeText(ShareOnSinaWeiBo.mContext, R.string.weibosdk_toast_auth_canceled, 
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWeiboException(WeiboException e) {
    	// Only logged: no toast is shown and nothing is posted.
    	Log.d("song", "onWeiboException e.getMessage()"+e.getMessage());
    }
    
    
    
    
}
