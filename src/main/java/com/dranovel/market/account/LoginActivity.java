/*
 * Login screen that checks a phone number and password locally, posts them as form pairs to the
 * login endpoint through AccountAyncTask, and acts on the parsed reply. Clicks are bound by
 * annotation to small handlers, and login() does the validating, builds the pairs and a callback,
 * then starts the task on the shared thread pool. On the success status the callback hands off to
 * the base class's confirm-credentials or finish-login path, then clears the AccountUtils stacks.
 * One TextWatcher shared by both fields keeps each clear icon visible only while its field has
 * text.
 */
package com.dranovel.market.account;

import android.accounts.Account;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.net.IHttpCallBack;
import com.dranovel.market.tools.T;
import com.dranovel.market.tools.Tools;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@ContentView(R.layout.login_activity)
public class LoginActivity extends BaseAccountActivity {
	private static final String TAG = "LoginActivity";
	private String mUserName;
	private String mPassWord;
	private Account mAccount;
	private android.accounts.AccountManager mAccountManager;
	private AccountAyncTask task;

	@ViewInject(R.id.password)
	private EditText password;
	@ViewInject(R.id.username)
	private EditText username;
	@ViewInject(R.id.backImageView)
	private View backImg;
	@ViewInject(R.id.clear1)
	private ImageView clearUseName;
	@ViewInject(R.id.clear2)
	private ImageView clearPassWord;
	@ViewInject(R.id.register)
	private TextView register;
	@ViewInject(R.id.login)
	private Button login;
	@ViewInject(R.id.forget_password)
	private TextView forget_password;

	@OnClick(R.id.backImageView)
	public void onClick(View v) {
		task = null; 
		finish();
	}

	@OnClick(R.id.register)
	public void register(View v) {
		Intent it = new Intent(this, RegisterActivity.class);
		startActivity(it);
	}

	@OnClick(R.id.clear1)
	public void clear1(View v) {
		username.setText("");
	}

	@OnClick(R.id.clear2)
	public void clear2(View v) {
		password.setText("");
	}

	@OnClick(R.id.login)
	public void login(View v) {
		login();
	}

	@OnClick(R.id.forget_password)
	public void forget_password(View v) {
		Intent it = new Intent(this, ForgetPasswordActivity.class);
		startActivity(it);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ViewUtils.inject(this);
		Intent intent = getIntent();
		// The AccountUtils stack is reset first and this activity is then pushed onto it. After a
		// successful login the callback calls clearStacks.
		AccountUtils.clearOnlyStacks();
		AccountUtils.pushToStack(this);
		// The caller may pass a phone number under the same key the login request uses. It
		// prefills the field only if Tools.checkPhone accepts it.
		mUserName = intent.getStringExtra("userPhoneNumb");
		if (Tools.checkPhone(mUserName)) {
			username.setText(mUserName);
		}
		mAccountManager = android.accounts.AccountManager.get(this);
		clearUseName.setVisibility(View.GONE);
		clearPassWord.setVisibility(View.GONE);
		username.addTextChangedListener(textWatcher);
		password.addTextChangedListener(textWatcher);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		task = null;
	}

	private void login() {
		mUserName = username.getText().toString();
		mPassWord = password.getText().toString();
		// Checks run in order and stop at the first failure, so a rejected phone number is
		// reported before a short password. The password needs at least 6 characters: "12345" is
		// refused and "123456" passes.
		if (!Tools.checkPhone(mUserName)) {
			T.showShort(this, R.string.phone_number_error);
		} else if (mPassWord == null || mPassWord.length() < 6) {
			T.showShort(this, R.string.password_error);
		} else {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair(
					NetworkUtilities.PARAM_PHONECODE, mUserName));
			pairs.add(new BasicNameValuePair(NetworkUtilities.PARAM_PASSWORD,
					mPassWord));
			// onStart opens the dialog, and both onSuccess and onFailure close it, so the dialog
			// closes with whichever outcome the task reports.
			IHttpCallBack callback = new IHttpCallBack() {

				@Override
				public void onStart() {
					showDialog();
				}

				@Override
				public void onSuccess(byte[] data) {
					closeDialog();
					// The body is decoded with the platform default charset. An empty body is not
					// parsed and shows login_error.
					String result = new String(data);
					boolean ret = result != null && result.length() > 0;
					Log.i(TAG, "LoginCodeTask(" + ret + ")" +"result: " + result);
					if (ret) {
						AccountHttpEntity entity = AccountUtils
								.parseHttpData(result);
						// "000": login refused, server sends the reason; "001": login succeeded
						if (entity.getStatus().equals(AccountCons.HTTP_RESULT_CODE_FAIL)) {
							T.showShort(LoginActivity.this, entity.getDesc());
						} else if (entity.getStatus().equals(AccountCons.HTTP_RESULT_CODE_SUCCESSS)) {
							User user = entity.getUser();
							Log.i(TAG, "user info:" + user.toString());
							// mConfirmCredentials comes from the base class and decides whether
							// the reply confirms existing credentials or completes a fresh login
							// with the returned user.
							if (mConfirmCredentials) {
								finishConfirmCredentials(true);
							} else {
								finishLogin(user);
							}
							AccountUtils.clearStacks();
						} else {
							T.showShort(LoginActivity.this, R.string.login_error);
						}
					} else {
						T.showShort(LoginActivity.this, R.string.login_error);
					}
				}

				@Override
				public void onFailure(String msg) {
					closeDialog();
					T.showShort(LoginActivity.this,msg);
				}
			};
			task = new AccountAyncTask(AccountCons.LOGIN_URI,pairs, callback);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Both fields share this watcher, so every change re-checks both lengths, not only the
		// field that was edited.
		@Override
		public void afterTextChanged(Editable s) {
			if (username.getText().length() == 0) {
				clearUseName.setVisibility(View.GONE);
			} else {
				clearUseName.setVisibility(View.VISIBLE);
			}
			if (password.getText().length() == 0) {
				clearPassWord.setVisibility(View.GONE);
			} else {
				clearPassWord.setVisibility(View.VISIBLE);
			}
		}
	};

}
