/*
 * Builds a status from JSON, copying only created_at, id and text; the String overload wraps the
 * JSONObject one and returns null on malformed input.
 */
package com.dranovel.market.share.sina.weibo.sdk.openapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条微博(statuses 接口的回复)
 */
public class Status {
	public String created_at;
	public String id;
	public String text;

	/**
	 * 解析一条微博的JSON，格式不对时返回null
	 */
	public static Status parse(String jsonString) {
		try {
			return parse(new JSONObject(jsonString));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Package-private and never throws, so StatusList can call it for each array element.
	 */
	static Status parse(JSONObject jsonObject) {
		Status status = new Status();
		status.created_at = jsonObject.optString("created_at");
		status.id = jsonObject.optString("id");
		status.text = jsonObject.optString("text");
		return status;
	}
}
