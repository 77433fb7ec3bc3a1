/*
 * Runs one HTTP POST of a prepared byte array off the UI thread and relays its progress and
 * outcome to an IHttpCallBack. onPreExecute signals onStart, doInBackground posts the bytes and
 * reads a 200 response body into memory while reporting onLoad, and onPostExecute turns a non-null
 * body into onSuccess and a null one into onFailure. A non-200 status, a zero-length body or a
 * caught exception leaves the body null, so it is reported as a failure. Cancelling reports
 * onCancel and drops the callback.
 */
package com.dranovel.market.daq;

import android.os.AsyncTask;

import com.dranovel.market.net.IHttpCallBack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DaqAyncTask extends AsyncTask<Object, Object, byte[]>{
	private String url;
	private byte[] data;
	private IHttpCallBack requestCallBack;
	
	public DaqAyncTask(String url,byte[] data,IHttpCallBack callBack){
		requestCallBack = callBack;
		this.url = url;
		this.data = data;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (requestCallBack != null) {
			requestCallBack.onStart();
		}
	}
	
	@Override
	protected byte[] doInBackground(Object... params) {
		byte[] responseInfo = null;
		HttpEntity entity = null;
		InputStream is = null;
		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			HttpEntity postEntity = new ByteArrayEntity(data);
			httpPost.setEntity(postEntity);
			HttpResponse response = httpClient.execute(httpPost);
			
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == HttpStatus.SC_OK)
			{
				entity = response.getEntity();
				int length = (int) entity.getContentLength();
				// -1: length unknown (chunked), read to the end of the stream
				if(length != 0)
				{
					// Capacity starts at no more than 1024 bytes and grows as needed; a zero
					// length skips this whole block, so the result stays null and ends in
					// onFailure.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream(length > 0 ? Math.min(length, 1024) : 1024);
					int offset = 0;
					int readedLen = 0;
					byte[] chunk = new byte[1024];
					is = new BufferedInputStream(entity.getContent());
					// Each pass reads at most the bytes still expected, e.g. a length of 2500
					// reads 1024, 1024, then 452, calling onLoad with 1024, 2048 and 2500 against
					// a total of 2500; onLoad runs on the worker thread, not the UI thread.
					while ((length < 0 || offset < length)
							&& (readedLen = is.read(chunk, 0, length < 0 ? chunk.length : Math.min(chunk.length, length - offset))) != -1) {
						buffer.write(chunk, 0, readedLen);
						offset += readedLen;
						if (requestCallBack != null) {
							requestCallBack.onLoad(offset, length);
						}
					}
					responseInfo = buffer.toByteArray();
				}
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeQuietly(is);
			// Shutting down the connection manager releases the connection whether the request
			// succeeded or failed.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return responseInfo;
	}
	
	/**
	 * A close failure is logged and reported as onFailure from the worker thread, but the bytes
	 * already read are still returned.
	 */
	private void closeQuietly( final InputStream input )
    {
        if( input != null )
        {
            try
            {
                input.close();
            }
            catch( IOException ioe )
            {
                ioe.printStackTrace();
                if( requestCallBack != null )
                    requestCallBack.onFailure( ioe.getMessage() );
            }
        }
    }
	
	@Override
	protected void onPostExecute(byte[] result) {
		if (requestCallBack != null && result != null) {
			requestCallBack.onSuccess(result);
		}
		if (requestCallBack != null && result == null) {
			requestCallBack.onFailure("HttpUtils cause error ,please check");
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (requestCallBack != null) {
			requestCallBack.onCancel();
			// Dropping the reference means nothing is called through this task's callback after
			// onCancel.
			requestCallBack = null;
		}
	}
}
