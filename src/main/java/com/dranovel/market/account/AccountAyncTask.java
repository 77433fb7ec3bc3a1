/*
 * Runs one form-encoded POST off the UI thread and reports the outcome to an IHttpCallBack on the
 * UI thread. onPreExecute calls onStart, doInBackground sends the params and returns the body
 * bytes, and onPostExecute sends a null result to onFailure and any other result to onSuccess. A
 * non-200 status and a thrown exception both end as null, so callers cannot tell them apart. A
 * cancelled task calls onCancel instead and then drops the callback.
 */
package com.dranovel.market.account;

import android.os.AsyncTask;

import com.dranovel.market.net.IHttpCallBack;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 账户服务器请求：以普通表单(utf-8)POST参数，返回原始字节；失败时返回null，交给onFailure
 */
public class AccountAyncTask extends AsyncTask<Object, Object, byte[]> {

	private String url;

	private List<NameValuePair> params;

	private IHttpCallBack requestCallBack;

	public AccountAyncTask(String url, List<NameValuePair> params, IHttpCallBack requestCallBack) {
		super();

		this.url = url;
		this.params = params;
		this.requestCallBack = requestCallBack;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (requestCallBack != null)
			requestCallBack.onStart();
	}

	@Override
	protected byte[] doInBackground(Object... args) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// 连接与读取超时均为15秒
			httpClient.getParams().setParameter("http.connection.timeout", 15000);
			httpClient.getParams().setParameter("http.socket.timeout", 15000);
			HttpPost post = new HttpPost(url);
			// The values are encoded as UTF-8, so any non-ASCII input is sent as percent-encoded
			// UTF-8 bytes.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(post);
			// Only status 200 returns the body. Any other status, such as 404 or 500, falls
			// through to return null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toByteArray(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		if (requestCallBack != null && null == result)
			requestCallBack.onFailure("HttpUtils cause error ,please check");
		else if (requestCallBack != null)
			requestCallBack.onSuccess(result);

		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (requestCallBack != null) {
			requestCallBack.onCancel();
			// The reference is cleared so that this task can no longer reach the callback after it
			// has been cancelled.
			requestCallBack = null;
		}
	}
}
