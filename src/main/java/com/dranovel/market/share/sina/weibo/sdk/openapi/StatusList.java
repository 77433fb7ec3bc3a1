/*
 * Parses a status list reply into its total count and the statuses array, returning null when the
 * text or any element is malformed.
 */
package com.dranovel.market.share.sina.weibo.sdk.openapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 微博列表("statuses"数组与总数"total_number")
 */
public class StatusList {
	public ArrayList<Status> statusList;
	public int total_number;

	/**
	 * 解析微博列表的JSON，格式不对时返回null
	 */
	public static StatusList parse(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			StatusList statuses = new StatusList();
			// optInt yields 0 when total_number is absent.
			statuses.total_number = jsonObject.optInt("total_number");
			statuses.statusList = new ArrayList<Status>();
			JSONArray array = jsonObject.optJSONArray("statuses");
			// A missing statuses array leaves an empty list rather than null.
			for (int i = 0; array != null && i < array.length(); i++) {
				// getJSONObject throws when an element is not an object, which makes the whole
				// parse return null.
				statuses.statusList.add(Status.parse(array.getJSONObject(i)));
			}
			return statuses;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
