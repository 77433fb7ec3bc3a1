/*
 * Static helpers shared by the account screens. One group keeps a list of open account activities
 * so they can all be finished at once. Another posts user fields to the server through
 * AccountAyncTask. A parser turns a server JSON reply into an AccountHttpEntity. updateAccountInfo
 * reads the openId from the stored account's JSON and uses the shared accountAyncTask field to
 * allow one tracked upload at a time. EditAccountDetail starts a task that is not tracked.
 */
package com.dranovel.market.account;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranovel.market.R;
import com.dranovel.market.net.IHttpCallBack;
import com.dranovel.market.tools.T;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountUtils {

	/**
	 * The last task started by updateAccountInfo, kept so that a new upload can be refused while
	 * this one is pending or running.
	 */
	public static AccountAyncTask accountAyncTask;
	/**
	 * Activities registered through pushToStack; the list is static, so they stay referenced until
	 * one of the clear methods runs.
	 */
	private static List<BaseAccountActivity> stacks = new ArrayList<BaseAccountActivity>();
	
	public static void pushToStack(BaseAccountActivity activity){
		stacks.add(activity);
	}
	
	/**
	 * Forgets the registered activities without finishing them.
	 */
	public static void clearOnlyStacks(){
		stacks.clear();
	}
	
	/**
	 * Finishes every registered activity, skipping null entries, and then empties the list.
	 */
	public static void clearStacks(){
		for(int i=0; i<stacks.size(); i++){
			if(stacks.get(i) != null){
				stacks.get(i).finish();
			}
		}
		stacks.clear();
	}
	
	/**
	 * 修改账户属性信息
	 */
	public static boolean updateAccountInfo(Context context, String httpuri, NameValuePair para, IHttpCallBack callback){
		// Returns true only when a request was started. It returns false when no account exists or
		// when an earlier upload has not finished.
		boolean result = false;
		android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(context);
    	Account[] accounts = accountManager.getAccountsByType("DranovelMarket");
    	User user = null;
    	
    	if(accounts != null && accounts.length > 0){
    		String userdata = accountManager.getUserData(accounts[0], "account_data");
    		Gson gson = new Gson();
			user = gson.fromJson(userdata, User.class);
			// The stored openId is added first in every request; the optional extra field follows
			// it when it is given.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("openId", user.getAuthInfo().getOpenId()));
			if(para != null){
				params.add(para);
			}
			if(accountAyncTask != null){
				Log.i("updateAccountInfo", "AyncTask status: " + accountAyncTask.getStatus());
			}
			// Any status other than FINISHED, meaning PENDING or RUNNING, blocks a second upload
			// and shows a wait message instead.
			if(accountAyncTask != null && (accountAyncTask != null && accountAyncTask.getStatus() != AsyncTask.Status.FINISHED)){
				T.showShort(context, R.string.uploading_please_wait);
				result = false;
			}else{
				accountAyncTask = new AccountAyncTask(httpuri, params, callback);
				// Runs on the shared thread pool, so it is not queued behind other AsyncTasks on
				// the default serial executor.
				accountAyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				result = true;
			}
    	}
		
		return result;
	}
	
	/**
	 * Sends the given string as the "headPortrait" field; the return value and the one-at-a-time
	 * limit come from updateAccountInfo.
	 */
	public static boolean EditAccountHeadportrait(Context context, String bitstring, IHttpCallBack callback){
		NameValuePair para = new BasicNameValuePair("headPortrait", bitstring);
		String httpuri = AccountCons.UPLOAD_HEADPORTRAIT_URI;
		return updateAccountInfo(context, httpuri, para, callback);
	}
	
	/**
	 * Posts the user's auth info and profile fields, so the user and its AuthInfo must be
	 * non-null. This task is not stored in accountAyncTask, so overlapping calls are not blocked.
	 */
	public static void EditAccountDetail(Context context, User user, IHttpCallBack callback){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accessToken", 
					user.getAuthInfo().getAccessToken()));
		params.add(new BasicNameValuePair("openId", 
					user.getAuthInfo().getOpenId()));
		params.add(new BasicNameValuePair("expireseIn", 
					user.getAuthInfo().getExpireseIn()));
		params.add(new BasicNameValuePair("id", user.getId()));
		params.add(new BasicNameValuePair("username", 
					user.getUserFullName()));
		params.add(new BasicNameValuePair("nickname", 
					user.getUserNickName()));
		params.add(new BasicNameValuePair("sex", user.getSex()));
		params.add(new BasicNameValuePair("birthday", user
				.getBirthday()));
		params.add(new BasicNameValuePair("province", 
					user.getProvince()));
		params.add(new BasicNameValuePair("city", 
					user.getCity()));
		
		String httpUri = AccountCons.EDIT_USER_DETAIL;
		new AccountAyncTask(httpUri, params, callback)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Missing "status" or "desc" keys leave those fields unset. A missing "data" object or a bad
	 * value throws JSONException, which is only printed, and because setUser runs last the
	 * returned entity then has no user. For example, {"status":"x","data":{"userPhoneNumb":"123"}}
	 * gives status "x" and a user whose name and phone number are both "123".
	 */
	public static AccountHttpEntity parseHttpData(String result){
		AccountHttpEntity entity = new AccountHttpEntity();
		User user = new User();
		AuthInfo authinfo = new AuthInfo();
		try {
			JSONObject jsons = new JSONObject(result);
			if(jsons.has("status")){
				String status = jsons.getString("status");
				entity.setStatus(status);
			}
			if(jsons.has("desc")){
				String desc = jsons.getString("desc");
				entity.setDesc(desc);
			}
			
			JSONObject jsondata = jsons.getJSONObject("data");
			if(jsondata.has("accessToken")){
				authinfo.setAccessToken(jsondata.getString("accessToken"));
			}
			if(jsondata.has("expireseIn")){
				authinfo.setExpireseIn(jsondata.getString("expireseIn"));
			}
			if(jsondata.has("openId")){
				authinfo.setOpenId(jsondata.getString("openId"));
			}
			if(jsondata.has("openKey")){
				authinfo.setOpenKey(jsondata.getString("openKey"));
			}
			user.setAuthInfo(authinfo);
			
			if(jsondata.has("figureurl")){
				user.setPortraitURL(jsondata.getString("figureurl"));
			}
			if(jsondata.has("id")){
				user.setId(jsondata.getString("id"));
			}
			// The phone number doubles as the user name, which is the value
			// AccountManager.updateUser compares with the system account's name.
			if(jsondata.has("userPhoneNumb")){
				user.setUserName(jsondata.getString("userPhoneNumb"));
				user.setUserPhoneNumb(jsondata.getString("userPhoneNumb"));
			}
			if(jsondata.has("phicommId")){
				user.setPhicommId(jsondata.getString("phicommId"));
			}
			if(jsondata.has("nickname")){
				user.setUserNickName(jsondata.getString("nickname"));
			}
			if(jsondata.has("sex")){
				user.setSex(jsondata.getString("sex"));
			}
			if(jsondata.has("province")){
				user.setProvince(jsondata.getString("province"));
			}
			if(jsondata.has("city")){
				user.setCity(jsondata.getString("city"));
			}
			if(jsondata.has("birthday")){
				user.setBirthday(jsondata.getString("birthday"));
			}
			// The server's "userName" is stored as the full name, not as the user name.
			if(jsondata.has("userName")){
				user.setUserFullName(jsondata.getString("userName"));
			}
			entity.setUser(user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entity;
	}
}
