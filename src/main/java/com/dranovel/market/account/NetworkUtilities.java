/*
 * Static helpers that post URL-encoded form pairs to the account server and return the reply body
 * as a string. They return null on an IOException, a non-200 status or an empty body.
 * getHttpClient builds a fresh client with one-minute timeouts. Each request method builds its own
 * form entity, sends one POST, accepts only HTTP 200 with content, and closes its client in a
 * finally block. authenticate keeps only the first trimmed line of the reply, while the other two
 * read the whole ungzipped body. LoginActivity uses the parameter and URI constants when it sends
 * its own pairs to LOGIN_URI.
 */
package com.dranovel.market.account;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Provides utility methods for communicating with the server.
 */
final public class NetworkUtilities {
	/** The tag used to log to adb console. **/
	private static final String TAG = "gchk";
	/** POST parameter name for the user's phone code */
	public static final String PARAM_PHONECODE = "userPhoneNumb";
	public static final String PARAM_CHECKCODE = "checkCode";
	/** POST parameter name for the user's password */
	public static final String PARAM_PASSWORD = "userPassword";

	public static final String PARAM_TOKEN = "tokenId";
	public static final String PARAM_OPENID = "openId";
	public static final String PARAM_EXPIRESEIN = "expireseIn";

	public static final String PARAM_AUTH_TOKEN = "authtoken";
	public static final String PARAM_CONTACTS_DATA = "contacts";
	public static final String PARAM_SYNC_STATE = "syncstate";

	/**
	 * Every endpoint URI below is built from this base by concatenation when the class loads, so
	 * changing the base moves all of them together.
	 */
	public static final String BASE_URL = "https://172.17.100.125/marketing_user/";
	public static final String REGISTER_URI = BASE_URL+"useroperate!regist.action;jsessionid=";//注册接口
	public static final String LOGIN_URI = BASE_URL+"useroperate!login.action";
	public static final String LOGOUT_URI = BASE_URL+"useroperate!logout.action";
	
	public static final String GET_VERIFYCODE = BASE_URL+"producecode!produceCode.action";
	
	
	/**
	 * authenticate and GET_SimpleInfoCode both post to this endpoint. They differ only in the
	 * pairs they send and in how they read the reply.
	 */
	public static final String AUTHENTICATOR_URI = BASE_URL
			+ "useroperate!getSingleUser.action";
	/**
	 * 60 * 1000 = 60000 ms. It is used for the connect timeout, the socket read timeout and the
	 * wait for a pooled connection.
	 */
	public final static int HTTP_REQUEST_TIMEOUT_MS = 60 * 1000;

	private NetworkUtilities() {
	}

	/**
	 * Creates an HTTP client with the request timeouts set.
	 */
	public static AndroidHttpClient getHttpClient() {
		// A fixed desktop-browser user-agent string is sent with every request made through this
		// client.
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";

		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(userAgent);
		final HttpParams params = httpClient.getParams();
		HttpConnectionParams
				.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		return httpClient;
	}

	/**
	 * Posts the phone number and password as form pairs and returns the first line of a 200 reply,
	 * trimmed. For a body "  abc123 \nxyz" it returns "abc123". It returns null on a non-200
	 * status, a missing first line, a first line that is empty after trimming, or an IOException.
	 */
	public static String authenticate(String username, String password) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_PHONECODE, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new IllegalStateException(e);
		}
		Log.i(TAG, "Authenticating to: " + AUTHENTICATOR_URI);
		final HttpPost post = new HttpPost(AUTHENTICATOR_URI);
		// The form entity supplies its own Content-Type, which is copied onto the request so the
		// server reads a URL-encoded form body.
		post.addHeader(entity.getContentType());
		post.setEntity(entity);
		String authtoken = null;
		final AndroidHttpClient httpClient = getHttpClient();
		try {
			final HttpResponse resp = httpClient.execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream istream = (resp.getEntity() != null) ? resp
						.getEntity().getContent() : null;
				if (istream != null) {
					InputStreamReader isr = new InputStreamReader(istream);
					BufferedReader ireader = new BufferedReader(isr);
					String line = ireader.readLine();
					if (line != null && line.length() > 0) {
						authtoken = line.trim();
					}
					ireader.close();
				}
			}
			// This test also covers non-200 replies, because authtoken stays null when the status
			// check fails.
			if ((authtoken != null) && (authtoken.length() > 0)) {
				Log.v(TAG, "Successful authentication");
			} else {
				Log.e(TAG, "Error authenticating" + resp.getStatusLine());
				return null;
			}
		} catch (final IOException e) {
			Log.e(TAG, "IOException when getting authtoken", e);
			return null;
		} finally {
			// Runs on every exit, including the early null returns, so each freshly created client
			// is closed once.
			httpClient.close();
			Log.v(TAG, "getAuthtoken completing");
		}
		return authtoken;
	}

	/**
	 * Posts the openId, tokenId and expireseIn pairs and returns the whole ungzipped reply body,
	 * untrimmed. It returns null on a non-200 status, an empty body or an IOException.
	 */
	public static String GET_SimpleInfoCode(String openId, String tokenId,
			String expireseIn) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_OPENID, openId));
		params.add(new BasicNameValuePair(PARAM_TOKEN, tokenId));
		params.add(new BasicNameValuePair(PARAM_EXPIRESEIN, expireseIn));
		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new IllegalStateException(e);
		}
		Log.i(TAG, "GET_SimpleInfoCode to: " + AUTHENTICATOR_URI);
		final HttpPost post = new HttpPost(AUTHENTICATOR_URI);
		post.addHeader(entity.getContentType());
		post.setEntity(entity);
		String authtoken = null;
		final AndroidHttpClient httpClient = getHttpClient();
		try {
			final HttpResponse resp = httpClient.execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// getUngzippedContent decodes a gzip-encoded entity and otherwise returns the raw
				// stream, so compressed replies are read as text.
				InputStream istream = (resp.getEntity() != null) ? AndroidHttpClient.getUngzippedContent(resp.getEntity()) : null;;
						
				char[] buffer = null;
				if (istream != null) {
					// Content-Length sets only the buffer size, and -1 (unknown) becomes 1024
					// chars, while the loop reads on to the end of the stream. A 2500-char body of
					// unknown length takes at least three reads. With a Content-Length of 0 the
					// buffer is empty, the first read returns 0 and the method returns null.
					long length = resp.getEntity().getContentLength();
					if (length == -1) {
						length = 1024;
					}
					buffer = new char[(int) length];
					InputStreamReader isr = new InputStreamReader(istream);
					BufferedReader ireader = new BufferedReader(isr);
					// Read to the end: the body may be longer than buffer or arrive in several parts.
					StringBuilder body = new StringBuilder();
					int read;
					while ((read = ireader.read(buffer)) > 0) {
						body.append(buffer, 0, read);
					}
					Log.v(TAG, "GET_SimpleInfoCode ret length = "+body.length());
					if (body.length() > 0) {
						authtoken = body.toString();
					}
					ireader.close();
				}
			}
			if ((authtoken != null) && (authtoken.length() > 0)) {
				Log.v(TAG, "Successful GET_SimpleInfoCode");
			} else {
				Log.e(TAG, "Error GET_SimpleInfoCode" + resp.getStatusLine());
				return null;
			}
		} catch (final IOException e) {
			Log.e(TAG, "IOException when getting GET_SimpleInfoCode", e);
			return null;
		} finally {
			httpClient.close();
			Log.v(TAG, "GET_SimpleInfoCode completing");
		}
		return authtoken;
	}

	
	/**
	 * Uses the same pairs and the same reading steps as GET_SimpleInfoCode but posts to
	 * LOGOUT_URI. It returns the full reply body or null.
	 */
	public static String GET_LogoutCode(String openId, String tokenId,
			String expireseIn) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_OPENID, openId));
		params.add(new BasicNameValuePair(PARAM_TOKEN, tokenId));
		params.add(new BasicNameValuePair(PARAM_EXPIRESEIN, expireseIn));
		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new IllegalStateException(e);
		}
		Log.i(TAG, "GET_LogoutCode to: " + LOGOUT_URI);
		final HttpPost post = new HttpPost(LOGOUT_URI);
		post.addHeader(entity.getContentType());
		post.setEntity(entity);
		String authtoken = null;
		final AndroidHttpClient httpClient = getHttpClient();
		try {
			final HttpResponse resp = httpClient.execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream istream = (resp.getEntity() != null) ? AndroidHttpClient.getUngzippedContent(resp.getEntity()) : null;;
						
				char[] buffer = null;
				if (istream != null) {
					// As above, this length sizes only the read chunk. An unknown length falls
					// back to 1024 chars and the body is still read to its end.
					long length = resp.getEntity().getContentLength();
					if (length == -1) {
						length = 1024;
					}
					buffer = new char[(int) length];
					InputStreamReader isr = new InputStreamReader(istream);
					BufferedReader ireader = new BufferedReader(isr);
					// Read to the end: the body may be longer than buffer or arrive in several parts.
					StringBuilder body = new StringBuilder();
					int read;
					while ((read = ireader.read(buffer)) > 0) {
						body.append(buffer, 0, read);
					}
					Log.v(TAG, "GET_LogoutCode ret length = "+body.length());
					if (body.length() > 0) {
						authtoken = body.toString();
					}
					ireader.close();
				}
			}
			// Non-200 replies and empty bodies both reach the else branch with authtoken null, so
			// the caller gets null for either case.
			if ((authtoken != null) && (authtoken.length() > 0)) {
				Log.v(TAG, "Successful GET_LogoutCode");
			} else {
				Log.e(TAG, "Error GET_LogoutCode" + resp.getStatusLine());
				return null;
			}
		} catch (final IOException e) {
			Log.e(TAG, "IOException when getting GET_LogoutCode", e);
			return null;
		} finally {
			// Closing here covers the early returns as well as the normal path.
			httpClient.close();
			Log.v(TAG, "GET_LogoutCode completing");
		}
		return authtoken;
	}

}
