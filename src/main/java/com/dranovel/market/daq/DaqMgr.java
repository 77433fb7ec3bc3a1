/*
 * Sends a string body to a URL as a compressed POST and reports the trimmed text reply. postDaq
 * compresses the body with Zip, wraps the caller's IResponseCallBack in an IHttpCallBack adapter
 * and starts a DaqAyncTask. The adapter forwards each event only when the caller's callback is
 * non-null.
 */
package com.dranovel.market.daq;

import android.os.AsyncTask;
import android.util.Log;

import com.dranovel.market.net.IHttpCallBack;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.Zip;
import com.google.gson.Gson;

import java.io.IOException;

public class DaqMgr
{
    private static final String TAG = "gchk";
    
    public static<T> void postDaq( final String url , final String body , final IResponseCallBack callBack )
    {
        Log.i( TAG , "request = " + body );
        
        byte [] compressed = null;
        try {
			// The no-argument getBytes encodes the body with the platform default charset before
			// compression.
			compressed = Zip.compress(body.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
        IHttpCallBack httpCallBack = new IHttpCallBack()
        {
            @Override
            public void onSuccess( final byte [] responseInfo )
            {
                if( responseInfo == null )
                {
                    if( callBack != null )
                        callBack.onFailure( "response info is null"  );
                    return;
                }
                // The reply bytes are decoded with the default charset and stripped of leading and
                // trailing whitespace before being passed on.
                String result = new String ( responseInfo ).trim();
                Log.i( TAG , "post result =" + result );
                if( callBack != null )
                    callBack.onSuccess( result );
            }
            
            @Override
            public void onFailure( final String error )
            {
                if( callBack != null )
                    callBack.onFailure( error );
            }
            
            @Override
            public void onStart()
            {
                if( callBack != null )
                    callBack.onStart();
            }
            
            @Override
            public void onCancel()
            {
                if( callBack != null )
                    callBack.onCancel();
            }

            @Override
            public void onLoad(int current, int total) {
            	if( callBack != null )
					callBack.onLoad(current,total);
            }
        };
        
        DaqAyncTask task = new DaqAyncTask(url,compressed,httpCallBack);
        // The thread-pool executor lets several posts run at once instead of queuing behind the
        // default serial executor.
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }
    
    /**
     * Serializes any object to a JSON string with a new Gson instance.
     */
    private static String genContent( final Object object )
    {
        return new Gson().toJson( object );
    }
}
