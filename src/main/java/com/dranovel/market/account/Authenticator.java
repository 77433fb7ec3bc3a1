/*
 * Connects the app to Android's AccountManager for the account type in AccountCons.ACCOUNT_TYPE.
 * addAccount and confirmCredentials both answer with a Bundle that holds a LoginActivity intent,
 * which AccountManager then launches. A boolean extra tells the activity which of the two flows it
 * is in, and the response object lets that activity report back. getAuthToken answers directly
 * from the stored password, and the remaining operations are refused or answered empty.
 */
package com.dranovel.market.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * "DranovelMarket"类型系统账户的验证器：添加账户与确认密码都交给登录界面
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		return loginIntent(response, false);
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return loginIntent(response, true);
	}

	/**
	 * For example, confirmCredentials yields an intent with PARAM_CONFIRM_CREDENTIALS set to true,
	 * which BaseAccountActivity.onCreate reads into mConfirmCredentials. addAccount yields false.
	 */
	private Bundle loginIntent(AccountAuthenticatorResponse response, boolean confirm) {
		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(BaseAccountActivity.PARAM_CONFIRM_CREDENTIALS, confirm);
		intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(android.accounts.AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) throws NetworkErrorException {
		// 登录时以服务器返回的accessToken作为账户密码保存
		Bundle result = new Bundle();
		result.putString(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, AccountCons.ACCOUNT_TYPE);
		// The stored password is the access token saved by finishLogin, so no network call happens
		// here. The token returned is whatever was saved at the last login.
		result.putString(android.accounts.AccountManager.KEY_AUTHTOKEN,
				android.accounts.AccountManager.get(mContext).getPassword(account));
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		Bundle result = new Bundle();
		// No features are supported, so every feature query gets false.
		result.putBoolean(android.accounts.AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
