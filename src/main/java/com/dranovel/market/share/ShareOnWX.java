/*
 * Builds a WeChat message for a title and link and sends it to a chat or to Moments. SendToWX
 * creates and registers an IWXAPI on each call and checks that WeChat is installed. It then builds
 * one of three message forms: a web page with a thumbnail from a cached file, a web page with a
 * thumbnail from a raw resource, or plain text. onResp maps a response code to a result key and
 * toasts it using the context kept from the last SendToWX.
 */
package com.dranovel.market.share;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.Toast;

import com.dranovel.market.R;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.BitmapUtiles;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.IOException;
import java.io.InputStream;

public class ShareOnWX {
	
    /** 微信 APP_ID */
    private static final String APP_ID = "YOUR_WX_APP_ID";

    /** IWXAPI 是第三方APP和微信通信业务对象  */
    private static IWXAPI api;
    
    /**
     * Set by SendToWX and read by the instance method onResp for its toast.
     */
    private static Context mContext;

    public ShareOnWX() {
    
    }

    /** 
     * 分享到微信
     * @param context
     * @param imageUrl
     * @param uri URL
     * @param type 0:分享到微信好友聊天 其他:分享到微信朋友圈 
     */
    public static void SendToWX(Context context,String imageUrl, int resId, String uri, String title, int type) {
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
    	mContext = context;
        // A new API object is created and registered on every call; none is reused between shares.
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
        // Without WeChat installed, only a toast is shown and no request is built or sent.
        if (!api.isWXAppInstalled()) {
            //提醒用户没有安装微信
            Toast.makeText(context, context.getString(R.string.share_weixin_App_Installed), Toast.LENGTH_LONG).show();
        }
        else
        {
        	

	        // A non-null imageUrl takes precedence over resId, as in the Weibo share.
	        if(null != imageUrl){
				// 初始化一个WXWebpageObject对象
				WXWebpageObject webpageObject = new WXWebpageObject();
				webpageObject.webpageUrl = uri;
				
				WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);

				mediaMessage.title = context.getString(R.string.share_review_title,title);
				// 缩略图取不到时仍发出不带缩略图的网页消息
				req.message = mediaMessage;
				try {
					// 缩略图取自本地缓存文件
					String key = AsyncImageCache.MD5.Md5(imageUrl);
					imageUrl = "cache_"+key;
					Bitmap bmp = BitmapUtiles.convertFileToBitmap(imageUrl);
					// The thumbnail is forced to 150 by 150 pixels, whatever the source's aspect
					// ratio.
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
		            bmp.recycle();
		            // 设置缩略图
		            mediaMessage.setThumbImage(thumbBmp);

					
					
				} catch (Exception e) {
					e.printStackTrace();
				}

 
			} 
			else if(resId > 0)
			{
				// 初始化一个WXWebpageObject对象
				WXWebpageObject webpageObject = new WXWebpageObject();
				webpageObject.webpageUrl = uri;
				
				WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
				
				// This branch uses the app title string, unlike the image-URL and text branches.
				mediaMessage.title = context.getString(R.string.share_review_app_title,title);
				
				Resources res= context.getResources();				  
				InputStream is= res.openRawResource(resId);
				BitmapDrawable bmpDraw = new BitmapDrawable(is);  
				Bitmap bmp = bmpDraw.getBitmap(); 
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Scaled to 150 by 150 like the cached-file thumbnail, then the full-size bitmap
				// is recycled.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
				bmp.recycle();
				// 设置缩略图
				mediaMessage.setThumbImage(thumbBmp);
				
				req.message = mediaMessage;
				
			} 
			else {
				
				WXTextObject textObj = new WXTextObject(); 
				// Text reads: formatted title, a space, the download label, then the link directly
				// appended.
				textObj.text = context.getString(R.string.share_review_title,title)+" "+context.getString(R.string.share_review_title_download)+uri;
				
				WXMediaMessage msg = new WXMediaMessage(textObj);
				msg.mediaObject = textObj;
				// The description carries the bare link.
				msg.description = uri; 
				
				req.message = msg;
			}

	        // The current time in milliseconds serves as the request's transaction id.
	        req.transaction = String.valueOf(System.currentTimeMillis());
	        // type 0 targets a chat session; any other value, such as 1 or -1, targets the
	        // timeline.
	        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
	        api.sendReq(req);
        }
    }

    public void onReq(BaseReq req) {
    }

    //发送到微信请求的响应结果
    public void onResp(BaseResp resp) {
    	Log.d("song", "hello world");
        String result = "";

        // Each listed error code maps to a fixed key string; any other code gives
        // "errcode_unknown".
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            result = "errcode_success";
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            result = "errcode_cancel";
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            result = "errcode_deny";
            break;
        default:
            result = "errcode_unknown";
            break;
        }

		Log.d("song", "result");
        // The toast shows the key itself, e.g. "errcode_cancel", using mContext from the last
        // SendToWX call.
        Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
    }
}
