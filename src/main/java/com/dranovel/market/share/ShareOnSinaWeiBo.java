/*
 * Shares a title and link to Sina Weibo, optionally with an image URL or a raw image resource.
 * SendToWeiBo stores the content in static fields, builds the SSO handler, and posts at once when
 * a stored token is valid; otherwise it starts web authorization, and AuthListener posts after
 * success. Both paths send results to listenerAPI, which chooses a toast from the response's
 * leading JSON key. The hosting Activity must pass its activity results to onSsoHandlerResult, and
 * every member is static, so only the last caller's context is used.
 */
package com.dranovel.market.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dranovel.market.R;
import com.dranovel.market.share.sina.weibo.sdk.openapi.ErrorInfo;
import com.dranovel.market.share.sina.weibo.sdk.openapi.Status;
import com.dranovel.market.share.sina.weibo.sdk.openapi.StatusList;
import com.dranovel.market.share.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Posts to Sina Weibo through static state. Only one share can be pending: each SendToWeiBo call
 * overwrites the content fields read later by AuthListener.
 */
public class ShareOnSinaWeiBo {
	
    /** 认证后的 AccessToken */
    private static Oauth2AccessToken mAccessToken;

    /** 新浪微博 APP_KEY */
    static String APP_KEY      = "YOUR_WEIBO_APP_KEY";
    /** 
     * 授权回调页
     */
    private static final String REDIRECT_URL = "http://www.share.example"; 
    /**
     * 当前所需要申请的权限
     */
    private static final String  SCOPE =
            "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog,"
            + "invitation_write";

    /**
     * Rebuilt on every SendToWeiBo via regToWeiBo and null before the first call, which
     * onSsoHandlerResult checks.
     */
    private static SsoHandler   mSsoHandler;
    
    /**
     * Context from the last SendToWeiBo call, used by AuthListener and listenerAPI for strings and
     * toasts.
     */
    static Context mContext;
    private static AuthInfo mAuthInfo; 
    
    private static StatusesAPI statusesAPI;
    /**
     * Content of the pending share. SendToWeiBo writes these and AuthListener reads them after
     * authorization.
     */
    static String mImagePath;
    static String mTitle;
    static String URI;
    static int ResId;
    /**
     * Holds no instance state; every member is static.
     */
    public ShareOnSinaWeiBo() {
    
    }

    /** 
     * 分享到新浪微博，未授权时先进行网页授权
     * @param context
     * @param imageUrl
     * @param uri URL
     */
    public static void SendToWeiBo(Context context,String imageUrl, int resId, String uri, String title) {
    	// These fields are written before any authorization starts, so AuthListener reads the same
    	// content this call received.
    	mContext = context;
    	mTitle = title;
    	mImagePath = imageUrl;
    	URI = uri;
    	ResId = resId;
    	regToWeiBo(context);
    	
    	// Re-reads the token that regToWeiBo has just loaded; the null check guards the
    	// isSessionValid call.
    	mAccessToken = AccessTokenKeeper.readAccessToken(context);
        if (mAccessToken != null && mAccessToken.isSessionValid()) {
			statusesAPI = new StatusesAPI(context, APP_KEY, mAccessToken);
			// An image URL wins over a resource id, e.g. a non-null imageUrl with resId 5 uploads
			// by URL and ignores the resource.
			if(null != imageUrl){
				statusesAPI.uploadUrlText(context.getString(R.string.share_review_title,title)+"  "+uri, imageUrl, null, "0.0", "0.0", listenerAPI);
			} 
			else if(resId > 0)
			{
				// The stream can be closed right after decoding because the Bitmap already holds
				// the pixels.
				Resources res= context.getResources();				  
				InputStream is= res.openRawResource(resId);
				BitmapDrawable bmpDraw = new BitmapDrawable(is);  
				Bitmap bmp = bmpDraw.getBitmap();  
				try {
					is.close();
				} catch (IOException e) {
					// A close failure is only printed; the upload still goes ahead with the
					// decoded bitmap.
					e.printStackTrace();
				}
				
				// Uses share_review_app_title rather than share_review_title used by the other two
				// branches.
				statusesAPI.upload(context.getString(R.string.share_review_app_title,title)+"  "+uri, bmp, "0.0", "0.0", listenerAPI);
			} 
			else {
				// Reached when imageUrl is null and resId is zero or negative: text only.
				statusesAPI.update(context.getString(R.string.share_review_title,title)+"  "+uri, "0.0", "0.0", listenerAPI);
			}
            
            // Appears as soon as the request is issued; listenerAPI reports the result later.
            Toast.makeText(context, R.string.share_to_wait, Toast.LENGTH_SHORT).show();
        } else {
        	// No valid stored token: web authorization begins, and AuthListener repeats the same
        	// three-way post on success.
        	mSsoHandler.authorizeWeb(new AuthListener());
        }
        
    }

    /**
     * The context is cast to Activity for SsoHandler, so callers must pass an Activity or the cast
     * throws ClassCastException.
     */
    private static void regToWeiBo(Context context) {
		 mAuthInfo = new AuthInfo(context, APP_KEY, REDIRECT_URL, SCOPE);
		 mSsoHandler = new SsoHandler((Activity) context, mAuthInfo);
	   	    mAccessToken = AccessTokenKeeper.readAccessToken(context);

	}
    
    /**
     * The hosting Activity must forward its onActivityResult here so the SSO handler can finish
     * authorizing. Calls made before regToWeiBo has run are ignored.
     */
    public static void onSsoHandlerResult(int requestCode, int resultCode, Intent data){
        // Calls arriving before any SendToWeiBo find mSsoHandler null and are dropped.
        if (mSsoHandler != null) {
        	mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
	
    /**
     * Shared by both the direct and the post-authorization paths, and reads the static mContext.
     */
    static RequestListener listenerAPI = new RequestListener() {
        @Override
        public void onComplete(String response) {
            // An empty or null response produces no toast at all.
            if (!TextUtils.isEmpty(response)) {
                // Dispatch uses the response's first key: "statuses" means a status list,
                // "created_at" means a single posted status.
                if (response.startsWith("{\"statuses\"")) {
                    // 调用 StatusList#parse 解析字符串成微博列表对象
                    StatusList statuses = StatusList.parse(response);
                    
                    // The count shown is the parsed list size, and only when total_number is
                    // positive.
                    if (statuses != null && statuses.total_number > 0) {
                    	Toast.makeText(mContext, mContext.getString(R.string.share_sina_weibo_get_num,statuses.statusList.size()), Toast.LENGTH_LONG).show();
                    }
                } else if (response.startsWith("{\"created_at\"")) {
                    // 调用 Status#parse 解析字符串成微博对象
                    Status status = Status.parse(response);
                    // The toast is a fixed success message; nothing from the parsed status is
                    // shown.
                    Toast.makeText(mContext,
                    		mContext.getString(R.string.share_sina_weibo_send_a_success), 
                            Toast.LENGTH_LONG).show();
                } else {
                    // Any other body is treated as a failure, logged, and toasted as an error.
                    Log.d("song", "onWeiboException response"+response);
                    
                    Toast.makeText(mContext, 
                    		mContext.getString(R.string.share_sina_weibo_send_a_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
        	// The exception message is parsed as ErrorInfo only to log it; the user sees the same
        	// generic error toast.
        	ErrorInfo info = ErrorInfo.parse(e.getMessage());
            Log.d("song", "onWeiboException info.toString()"+info.toString());
            Toast.makeText(mContext, 
            		mContext.getString(R.string.share_sina_weibo_send_a_error),
                    Toast.LENGTH_LONG).show();
        }
    };
}
