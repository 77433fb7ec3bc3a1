/*
 * Drives sign-up through two requests. sendVerifyCode checks the phone number, starts a one-minute
 * countdown on the send button and posts the number; a success reply supplies a session id.
 * register then checks the number, a 6-character code and a password of at least 6 characters. It
 * posts all three to REGISTER_URI with that session id appended, so it depends on an earlier
 * successful code request. On success it opens LoginActivity with the number and clears the stack
 * of account screens that onCreate pushed this activity onto.
 */
package com.dranovel.market.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册：手机号、验证码、密码，同意用户协议后提交；成功后回到登录界面并填好手机号
 */
@ContentView(R.layout.register_activity)
public class RegisterActivity extends BaseAccountActivity {
	private static final String TAG = "RegisterActivity";

	@ViewInject(R.id.username)
	private EditText username;
	@ViewInject(R.id.clear1)
	private ImageView clearUserName;
	@ViewInject(R.id.verifycode)
	private EditText verifycode;
	@ViewInject(R.id.count_down)
	private Button count_down;
	@ViewInject(R.id.password)
	private EditText password;
	@ViewInject(R.id.clear2)
	private ImageView clearPassWord;
	@ViewInject(R.id.protocol)
	private CheckBox protocol;
	@ViewInject(R.id.register)
	private Button register;

	private String mUserName;
	private String mPassWord;
	private String mCheckCode;
	/**
	 * Set only by a successful verify-code reply, and appended to the register URL.
	 */
	private String mSessionId;
	/**
	 * Holds the latest request task. Each new request overwrites it.
	 */
	private AccountAyncTask task;
	//显示验证码获取时间信息
	private CountDownTimer mCountDownTimer;

	@OnClick(R.id.backImageView)
	public void onClick(View v) {
		// Only the reference is dropped before closing. A request that is still running delivers
		// its callbacks anyway.
		task = null;
		finish();
	}

	@OnClick(R.id.clear1)
	public void clear1(View v) {
		username.setText("");
	}

	@OnClick(R.id.clear2)
	public void clear2(View v) {
		password.setText("");
	}

	@OnClick(R.id.count_down)
	public void count_down(View v) {
		sendVerifyCode();
	}

	@OnClick(R.id.register)
	public void register(View v) {
		register();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The ViewInject fields are used only after this call.
		ViewUtils.inject(this);
		AccountUtils.pushToStack(this);

		// The timer runs 60,000 ms in total and ticks every 1,000 ms. onTick shows the whole
		// seconds left, so 42,300 ms left shows "42". onFinish makes the button usable again.
		mCountDownTimer = new CountDownTimer(1 * 60 * 1000, 1000) {
			@Override
			public void onFinish() {
				count_down.setClickable(true);
				count_down.setText(R.string.send_verifycode);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Blocking clicks during the countdown prevents a second code request within the
				// minute.
				count_down.setClickable(false);
				count_down.setText(millisUntilFinished / 1000 + "");
			}
		};

		clearUserName.setVisibility(View.GONE);
		clearPassWord.setVisibility(View.GONE);
		// Both fields share one watcher, which recomputes both clear icons on every change.
		username.addTextChangedListener(textWatcher);
		password.addTextChangedListener(textWatcher);
		// 同意用户协议后才能注册
		protocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				register.setEnabled(isChecked);
			}
		});
		// Matches the button to the checkbox's starting state, because the listener fires only on
		// later changes.
		register.setEnabled(protocol.isChecked());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		task = null;
	}

	//获取验证码
	private void sendVerifyCode() {
		mUserName = username.getText().toString();
		// An invalid number shows an error and returns before the countdown or the request starts.
		if (!Tools.checkPhone(mUserName)) {
			T.showShort(this, R.string.phone_number_error);
			return;
		}
		// The countdown starts before the request is sent, so the button stays locked while the
		// request is pending.
		mCountDownTimer.start();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(AccountCons.PARAM_USERNAME, mUserName));
		IHttpCallBack callback = new IHttpCallBack() {

			@Override
			public void onStart() {
				showDialog();
			}

			@Override
			public void onSuccess(byte[] responseBody) {
				closeDialog();
				String result = new String(responseBody);
				Log.i(TAG, "sendVerifyCode result: " + result);
				try {
					JSONObject jsons = new JSONObject(result);
					if (AccountCons.HTTP_RESULT_CODE_SUCCESSS.equals(jsons.optString(AccountCons.HTTP_RESULT_CODE_IDENTIFICATION))) {
						// The session id sits at data.sessionId. A missing key throws
						// JSONException, which is handled below as a failed request.
						mSessionId = jsons.getJSONObject("data").getString("sessionId");
						T.showShort(RegisterActivity.this, R.string.get_verifycode_success);
						// Returning here leaves the countdown running. Every other path below
						// resets the button.
						return;
					}
					// A non-success reply shows the server's desc text. If desc is missing, this
					// line throws and the generic error is shown instead.
					T.showShort(RegisterActivity.this, jsons.getString("desc"));
				} catch (JSONException e) {
					e.printStackTrace();
					T.showShort(RegisterActivity.this, R.string.get_verifycode_error);
				}
				// Reached after a non-success code or a parse error. The countdown is stopped and
				// the button restored so the user can ask for a new code.
				mCountDownTimer.cancel();
				count_down.setClickable(true);
				count_down.setText(R.string.send_verifycode);
			}

			@Override
			public void onFailure(String error) {
				closeDialog();
				T.showShort(RegisterActivity.this, R.string.get_verifycode_error);
			}
		};
		task = new AccountAyncTask(AccountCons.GET_VERIFYCODE, params, callback);
		// THREAD_POOL_EXECUTOR runs this request alongside other AsyncTasks instead of queuing it
		// behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void register() {
		mUserName = username.getText().toString();
		mPassWord = password.getText().toString();
		mCheckCode = verifycode.getText().toString();
		if (!Tools.checkPhone(mUserName)) {
			T.showShort(this, R.string.phone_number_error);
		} else if (mCheckCode.length() != 6) {
			T.showShort(this, R.string.verifycode_error);
		} else if (mPassWord.length() < 6) {
			T.showShort(this, R.string.password_error);
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(AccountCons.PARAM_USERNAME, mUserName));
			params.add(new BasicNameValuePair(AccountCons.PARAM_PASSWORD, mPassWord));
			params.add(new BasicNameValuePair(AccountCons.PARAM_VERIFY_CODE, mCheckCode));
			IHttpCallBack callback = new IHttpCallBack() {

				@Override
				public void onStart() {
					showDialog();
				}

				@Override
				public void onSuccess(byte[] responseBody) {
					closeDialog();
					String result = new String(responseBody);
					Log.i(TAG, "register result: " + result);
					// The reply text is parsed into an entity that carries a status and a desc.
					AccountHttpEntity entity = AccountUtils.parseHttpData(result);
					if (AccountCons.HTTP_RESULT_CODE_SUCCESSS.equals(entity.getStatus())) {
						T.showShort(RegisterActivity.this, R.string.register_success);
						// 回到登录界面，填好刚注册的手机号
						Intent it = new Intent(RegisterActivity.this, LoginActivity.class);
						it.putExtra(AccountCons.PARAM_USERNAME, mUserName);
						startActivity(it);
						// Clears the stack of account screens that onCreate pushed this activity
						// onto.
						AccountUtils.clearStacks();
					} else if (entity.getDesc() != null) {
						T.showShort(RegisterActivity.this, entity.getDesc());
					} else {
						T.showShort(RegisterActivity.this, R.string.register_error);
					}
				}

				@Override
				public void onFailure(String error) {
					closeDialog();
					T.showShort(RegisterActivity.this, R.string.register_error);
				}
			};
			// The session id from the verify-code reply is appended directly to the register URL.
			task = new AccountAyncTask(AccountCons.REGISTER_URI + mSessionId, params, callback);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each clear icon shows only while its own field has text. Typing one digit in the
			// number field shows that field's icon, and the password icon follows the password
			// field alone.
			clearUserName.setVisibility(username.getText().length() == 0 ? View.GONE : View.VISIBLE);
			clearPassWord.setVisibility(password.getText().length() == 0 ? View.GONE : View.VISIBLE);
		}
	};
}
