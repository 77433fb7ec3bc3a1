/*
 * Parses an error reply into its error, error_code and request fields.
 */
package com.dranovel.market.share.sina.weibo.sdk.openapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博接口的出错信息；不是JSON时整段文字作为error
 */
public class ErrorInfo {
	public String error;
	public String error_code;
	public String request;

	public static ErrorInfo parse(String jsonString) {
		ErrorInfo errorInfo = new ErrorInfo();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// optString does not throw for a missing key; it yields its default instead.
			errorInfo.error = jsonObject.optString("error");
			errorInfo.error_code = jsonObject.optString("error_code");
			errorInfo.request = jsonObject.optString("request");
		} catch (JSONException e) {
			// Non-JSON text is kept whole in error, while error_code and request stay null.
			errorInfo.error = jsonString;
		}
		return errorInfo;
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code + ", request: " + request;
	}
}
