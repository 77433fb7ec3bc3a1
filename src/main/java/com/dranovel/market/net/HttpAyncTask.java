/*
 * Posts one form request on a background thread and hands the raw response bytes to an
 * IHttpCallBack. The request body is a single URL-encoded UTF-8 field named body carrying the data
 * string, with 15-second connect and socket timeouts. onStart fires before the work and onLoad
 * gets running byte counts during the read. Afterwards onSuccess receives the bytes, or onFailure
 * is called when none were returned. Cancellation calls onCancel and drops the callback.
 */
package com.dranovel.market.net;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpAyncTask  extends AsyncTask<Object, Object, byte[]>{
	
	private String url;

	private String data;

	private IHttpCallBack requestCallBack;

	public HttpAyncTask(String url, String data, IHttpCallBack requestCallBack) {
		super();

		this.requestCallBack = requestCallBack;
		this.url = url;
		this.data = data;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The callback is optional; every call into it is guarded by a null check.
		if (requestCallBack != null)
			requestCallBack.onStart();

	}

	@Override
	protected byte[] doInBackground(Object... params) {
		InputStream is = null;
		byte[] responseInfo = null;
		HttpClient mHttpClient = null;
		try {
			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			formParams.add(new BasicNameValuePair("body", data)); // 请求参数，key为body，value为data
			mHttpClient = new DefaultHttpClient(); // 创建HttpClient对象
			// 设置链接超时，如果设置为0则无超时限制
			mHttpClient.getParams().setParameter("http.connection.timeout", 15000);
			mHttpClient.getParams().setParameter("http.socket.timeout", 15000);
			HttpPost mPostMethod = new HttpPost(url); // 创建httpPost
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(formParams,
					"UTF-8"); // 表单参数实体对象，请求参数的编码格式为utf-8
			mPostMethod.setEntity(formEntity); // 把表单数据设置到请求体中
			HttpResponse response = mHttpClient.execute(mPostMethod); // 执行post方法
			int statusCode = response.getStatusLine().getStatusCode(); // 获取响应码
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				
				// getContentLength is -1 when the length is unknown, for example with a chunked
				// response. In that case the body is read to the end of the stream.
				int totalSize = (int) entity.getContentLength();
				 // A declared length of zero skips reading and leaves the result null, which
				 // onPostExecute reports as a failure.
				 if (totalSize != 0) {
					 ByteArrayOutputStream out = new ByteArrayOutputStream();
					 
					 is = new BufferedInputStream(entity.getContent()); 
					 byte[] buffer = new byte[1024]; 
					 int length = 0;
					 int readLen;
					 // Reads at most totalSize bytes (all of it when the length is unknown) and stops
					 // early if the stream ends. onLoad gets running totals, e.g. 1024, 2048, then
					 // 2500 of 2500.
					 while((totalSize < 0 || length < totalSize)
							 && (readLen = is.read(buffer, 0, totalSize < 0 ? buffer.length : Math.min(buffer.length, totalSize - length))) !=-1){
						 out.write(buffer, 0, readLen);
						 length += readLen;
						 buffer = new byte[1024];
						 
						 if(requestCallBack!=null)
						 requestCallBack.onLoad(length, totalSize);
					 }
					 responseInfo = out.toByteArray();
					
				}

				return responseInfo;
			} else {
				return responseInfo;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
			if (mHttpClient != null)
				mHttpClient.getConnectionManager().shutdown();
		}
		return responseInfo;
	}
	
	/**
	 * Reports a close error through onFailure, which runs on the worker thread because this is
	 * called from doInBackground's finally block.
	 */
	private void closeQuietly(InputStream bis) {
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
				if(requestCallBack!=null)
					requestCallBack.onFailure(e.getMessage());
			}
		}
	}
	
	@Override
	protected void onPostExecute(byte[] result) {
		
	    // A null result covers every failure path of doInBackground, so one generic message is
	    // sent; any non-null array, even an empty one, counts as success.
	    if(requestCallBack!=null&&null == result)
		requestCallBack.onFailure("HttpUtils cause error ,please check");
	    else if(requestCallBack!=null)
	    requestCallBack.onSuccess(result);
		
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(requestCallBack!=null)
		{
			requestCallBack.onCancel();
			// Dropping the callback makes the null checks in this class skip any later
			// notification.
			requestCallBack = null;
		}
	}
}
