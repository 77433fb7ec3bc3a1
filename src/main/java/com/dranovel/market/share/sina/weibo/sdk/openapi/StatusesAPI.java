/*
 * Posts a status to Weibo's statuses endpoints in three forms: text only, text plus a bitmap, or
 * text plus an image URL the server fetches. Each public method builds the same ordered base
 * parameters, then hands URL, parameters and optional picture bytes to a RequestTask, which sends
 * the POST on a background thread and reports to the RequestListener on the UI thread. The server
 * base comes from a system property, read once when the class loads.
 */
package com.dranovel.market.share.sina.weibo.sdk.openapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 新浪微博 statuses 接口：发一条微博(文字、图片或图片地址)。
 * 接口地址取系统属性"weibo.server"，默认新浪微博开放平台的地址；请求在后台执行，结果在UI线程交给RequestListener
 */
public class StatusesAPI {
	/**
	 * Evaluated once at class load, so setting the property later has no effect.
	 */
	private static final String API_SERVER = System.getProperty("weibo.server", "https://api.weibo.com") + "/2/statuses";

	/**
	 * Separates multipart parts; the server splits the body wherever this text appears.
	 */
	private static final String BOUNDARY = "7cd4a6d158c";

	private String mAppKey;
	private Oauth2AccessToken mAccessToken;

	public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		mAppKey = appKey;
		mAccessToken = accessToken;
	}

	/**
	 * 发布一条文字微博
	 */
	public void update(String content, String lat, String lon, RequestListener listener) {
		Map<String, String> params = buildParams(content, lat, lon);
		new RequestTask(API_SERVER + "/update.json", params, null, listener).execute();
	}

	/**
	 * 上传图片并发布一条微博
	 */
	public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
		Map<String, String> params = buildParams(content, lat, lon);
		ByteArrayOutputStream pic = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect; the whole image is held in
		// memory as bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, pic);
		new RequestTask(API_SERVER + "/upload.json", params, pic.toByteArray(), listener).execute();
	}

	/**
	 * 指定一个图片URL地址抓取后上传并同时发布一条新微博
	 */
	public void uploadUrlText(String status, String imageUrl, String pic_id, String lat, String lon,
			RequestListener listener) {
		Map<String, String> params = buildParams(status, lat, lon);
		// The server fetches the picture from this address, so no image bytes are uploaded.
		params.put("url", imageUrl);
		// pic_id is optional and left out entirely when null.
		if (pic_id != null) {
			params.put("pic_id", pic_id);
		}
		new RequestTask(API_SERVER + "/upload_url_text.json", params, null, listener).execute();
	}

	private Map<String, String> buildParams(String status, String lat, String lon) {
		// A LinkedHashMap keeps insertion order, so both body encoders emit source, access_token,
		// status, lat, long, then any extra keys.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("source", mAppKey);
		params.put("access_token", mAccessToken.getToken());
		params.put("status", status);
		params.put("lat", lat);
		params.put("long", lon);
		return params;
	}

	/**
	 * POST表单(有图片时为multipart)，返回服务器的回复；非200时回复内容作为WeiboException的信息
	 */
	private static class RequestTask extends AsyncTask<Object, Object, String> {
		private String url;
		private Map<String, String> params;
		private byte[] pic;
		private RequestListener listener;
		/**
		 * Set on the worker thread and read in onPostExecute; AsyncTask makes background writes
		 * visible on the UI thread.
		 */
		private WeiboException exception;

		RequestTask(String url, Map<String, String> params, byte[] pic, RequestListener listener) {
			this.url = url;
			this.params = params;
			this.pic = pic;
			this.listener = listener;
		}

		@Override
		protected String doInBackground(Object... args) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				// 15-second connect and read limits; a timeout surfaces as an IOException and so
				// as a WeiboException.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				byte[] body;
				// The picture decides the encoding: no bytes means a URL-encoded form, bytes mean
				// multipart.
				if (pic == null) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					body = formBody().getBytes("UTF-8");
				} else {
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					body = multipartBody();
				}
				OutputStream out = conn.getOutputStream();
				out.write(body);
				// The body is written and closed before getResponseCode, which sends the request
				// and waits for the reply.
				out.close();

				int code = conn.getResponseCode();
				// Non-200 replies carry their text on the error stream, which may be null; then
				// the message is empty.
				InputStream is = code == 200 ? conn.getInputStream() : conn.getErrorStream();
				String response = is == null ? "" : read(is);
				if (code != 200) {
					exception = new WeiboException(response);
				}
				// The body is returned even on error, but onPostExecute checks the exception
				// first, so the listener gets only one callback.
				return response;
			} catch (IOException e) {
				// IO failures keep only the exception message, and null is returned.
				exception = new WeiboException(e.getMessage());
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private String formBody() throws IOException {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys go in raw and only values are URL-encoded as UTF-8, e.g. status "a b"
				// becomes status=a+b.
				sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			return sb.toString();
		}

		private byte[] multipartBody() throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Each text field becomes its own part: a boundary line, a Content-Disposition
				// header naming the field, a blank line, the raw value, then CRLF.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
			// The picture part comes last, named pic with a fixed file name and image/png type,
			// followed by the closing boundary with trailing dashes.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"pic.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			out.write(pic);
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			return out.toByteArray();
		}

		private static String read(InputStream is) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Reads in 1 KB chunks until end of stream, then decodes all bytes as UTF-8 at once,
			// so multibyte characters split across chunks stay intact.
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			return out.toString("UTF-8");
		}

		@Override
		protected void onPostExecute(String response) {
			// Runs on the UI thread; exactly one of the two callbacks fires.
			if (exception != null) {
				listener.onWeiboException(exception);
			} else {
				listener.onComplete(response);
			}
		}
	}
}
