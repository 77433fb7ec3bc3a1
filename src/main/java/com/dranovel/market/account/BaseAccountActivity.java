/*
 * Shared base for the account screens. A subclass calls showDialog when a request starts and
 * closeDialog when it ends. On success it calls finishLogin, or finishConfirmCredentials when it
 * was started to confirm credentials. Both finish methods pass their extras to
 * setAccountAuthenticatorResult, and AccountAuthenticatorActivity hands those extras to the
 * waiting AccountManager caller when the activity finishes.
 */
package com.dranovel.market.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dranovel.market.R;
import com.google.gson.Gson;

/**
 * 账户界面的基类：请求时的等待对话框，登录成功后保存系统账户并返回RESULT_OK
 */
public class BaseAccountActivity extends AccountAuthenticatorActivity {

	/** 由账户验证器启动确认密码时为true */
	public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";

	/**
	 * Read once in onCreate. It stays false unless the launching intent came from
	 * Authenticator.confirmCredentials.
	 */
	protected boolean mConfirmCredentials = false;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mConfirmCredentials = getIntent().getBooleanExtra(PARAM_CONFIRM_CREDENTIALS, false);
	}

	/**
	 * 显示等待对话框
	 */
	protected void showDialog() {
		// The dialog is created once and reused, so repeated requests do not stack dialogs. It is
		// not cancelable, so Back cannot hide it during a request.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setCancelable(false);
		}
		// Showing a dialog on a finishing activity can throw a window error, so the dialog is
		// skipped in that case.
		if (!isFinishing()) {
			mProgressDialog.show();
		}
	}

	protected void closeDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * 保存登录的用户(以用户名建立系统账户，用户信息以JSON存于"account_data")，返回RESULT_OK
	 */
	protected void finishLogin(User user) {
		android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(this);
		Account account = new Account(user.getUserName(), AccountCons.ACCOUNT_TYPE);
		// The access token is saved as the account password, which Authenticator.getAuthToken
		// returns later. getAuthInfo() must be non-null at this point.
		accountManager.addAccountExplicitly(account, user.getAuthInfo().getAccessToken(), null);
		accountManager.setUserData(account, "account_data", new Gson().toJson(user));

		Intent intent = new Intent();
		intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, user.getUserName());
		intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, AccountCons.ACCOUNT_TYPE);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 确认密码的结果交给账户验证器
	 */
	protected void finishConfirmCredentials(boolean result) {
		Intent intent = new Intent();
		intent.putExtra(android.accounts.AccountManager.KEY_BOOLEAN_RESULT, result);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps it from outliving the activity's window.
		closeDialog();
		super.onDestroy();
	}
}
