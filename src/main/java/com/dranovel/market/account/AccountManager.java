/*
 * Wraps the Android system account store for accounts of type "DranovelMarket". It reads the first
 * such account and decodes its "account_data" user data from JSON into a User with Gson. It can
 * also write an updated User back to that account, and it removes the account on exit. One shared
 * instance, built from the application context, is handed out by getInstance. Each method looks
 * the accounts up again on every call and uses only the first account returned.
 */
package com.dranovel.market.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class AccountManager {
	private final Object mLock = new Object();
    private static AccountManager uniqueInstance;

	private Context mContext;
	private SharedPreferences mSharedPreferences;

    private AccountManager(Context context){
    	mContext = context;
    	mSharedPreferences = context.getSharedPreferences("person", Context.MODE_PRIVATE);
    }
    
    /**
     * Synchronized lazy creation: the first caller's context is used, and keeping only its
     * application context stops the singleton from holding on to an Activity.
     */
    public static synchronized AccountManager getInstance(Context context) {
        if (uniqueInstance == null) {
            uniqueInstance = new AccountManager(context.getApplicationContext());
        }
        return uniqueInstance;
    }
   
    /**
     * Returns true only when all of these hold: a DranovelMarket account exists, its
     * "account_data" JSON decodes to a User, and that user's auth info has a non-null access
     * token. If any of them is missing, the result is false.
     */
    public boolean AuthentorAccount(){
    	android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(mContext);
    	User user = null;
    	String userdata = null;
    	Account mAccount = null;
    	boolean isLogin = false;
    	Account[] accounts = accountManager.getAccountsByType("DranovelMarket");
    	
        mContext.getSharedPreferences(
                mContext.getPackageName() + "authentor_account_preferences", Context.MODE_WORLD_WRITEABLE);
        
    	if(accounts != null && accounts.length > 0){
    		mAccount = accounts[0];
    		userdata = accountManager.getUserData(mAccount, "account_data");
    		Gson gson = new Gson();
			user = gson.fromJson(userdata, User.class);
            isLogin = (user != null && user.getAuthInfo() != null && user.getAuthInfo().getAccessToken() != null);
    	}
		return isLogin;
    }
    
    /**
     * Returns null when no account exists; Gson also yields null when the stored user data is
     * null.
     */
    public User getAuthentorUserInfo(){
    	android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(mContext);
    	User user = null;
    	String userdata = null;
    	Account mAccount = null;
    	Account[] accounts = accountManager.getAccountsByType("DranovelMarket");
    	
    	if(accounts != null && accounts.length > 0){
    		mAccount = accounts[0];
    		userdata = accountManager.getUserData(mAccount, "account_data");
    		Gson gson = new Gson();
			user = gson.fromJson(userdata, User.class);
    	}

    	return user;
    }
    
    /**
     * Writes only when the user's name equals the first system account's name. The access token
     * becomes the account password, and the whole User is serialised to JSON under "account_data",
     * where the two readers above decode it. Any other input throws RuntimeException.
     */
    public void updateUser(User user) {  
    	android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(mContext);
    	Account[] accounts = accountManager.getAccountsByType("DranovelMarket");
    	
    	if(user != null && user.getUserName() != null
    			&& user.getUserName().equals(accounts[0].name)){
    		Account account = new Account(user.getUserName(), "DranovelMarket");
    		accountManager.addAccountExplicitly(account, user.getAuthInfo().getAccessToken(), null);
    		Gson gson = new Gson();
    		String userdata = gson.toJson(user);
    		accountManager.setUserData(account, "account_data", userdata);
    	}else{
    		throw new RuntimeException("illegal parameter");
    	}
    	
    }
    

    /**
     * Removes only the first account and does not wait for the result; the overload below passes a
     * callback that reports the outcome.
     */
    public void exitAccount(Context context){
    	android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(context);
    	Account[] accounts = accountManager.getAccountsByType("DranovelMarket");
    	
    	if(accounts != null && accounts.length > 0){
    		accountManager.removeAccount(accounts[0], null, null);
    	}
    }
    
    public void exitAccount(Context context,AccountManagerCallback<Boolean> callback){
    	android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(context);
    	Account[] accounts = accountManager.getAccountsByType("DranovelMarket");
    	
    	if(accounts != null && accounts.length > 0){
    		accountManager.removeAccount(accounts[0], callback, null);
    	}
    }
}
