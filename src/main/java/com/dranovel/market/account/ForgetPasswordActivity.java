/*
 * Password-reset screen: the user enters a phone number, asks for a verification code, then sends
 * a new password together with that code. sendVerifyCode checks the number, starts a 60-second
 * countdown on the send button and posts the number. A success reply stores a sessionId, which
 * reset_password appends to the reset URL, so a code must have been requested before a reset is
 * sent. A shared text watcher shows or hides the clear icons beside the three input fields. The
 * activity registers itself in AccountUtils' list, and a successful reset finishes every
 * registered activity.
 */
package com.dranovel.market.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

@ContentView(R.layout.forget_password_activity)
public class ForgetPasswordActivity extends BaseAccountActivity {
    private static final String TAG = ForgetPasswordActivity.class.getName();
    
	@ViewInject(R.id.backImageView)
	private View backImg;
    @OnClick(R.id.backImageView)
    public void onClick(final View v) {
    	// Drops the reference to the current request before closing; the request itself is not
    	// cancelled here.
    	task = null;
		finish();
    }
    
    @ViewInject(R.id.username)
    private EditText username;
    @ViewInject(R.id.clear1)
    private ImageView clearUserName;
    @OnClick(R.id.clear1)
    public void clear1(final View v) {
		username.setText("");
	}
	
	@ViewInject(R.id.password)
	private EditText password;
    @ViewInject(R.id.clear2)
    private ImageView clearPassWord;
    @OnClick(R.id.clear2)
    public void clear2(final View v) {
		password.setText("");
	}
 	
 	@ViewInject(R.id.confirm_password)
 	private EditText confirm_password;
    @ViewInject(R.id.clear3)
    private ImageView clearConfirmPassWord;
    @OnClick(R.id.clear3)
    public void clear3(final View v) {
		confirm_password.setText("");
	}
 	
 	@ViewInject(R.id.verifycode)
 	private EditText verifycode;
 	
 	private String mUserName;
 	private String mPassWord;
 	private String mCheckCode;
 	private String mSessionId;
 	
	@ViewInject(R.id.reset_password)
	private Button resetButton;
	@OnClick(R.id.reset_password)
	public void reset_password(final View v) {
		// The confirmation is compared before any other check; on a mismatch only the confirmation
		// field is cleared.
		if(confirm_password.getText().toString().equals(password.getText().toString())){
			reset_password();
		}else{
			confirm_password.setText("");
			T.showShort(ForgetPasswordActivity.this, R.string.new_password_error);
		}
	}
	
	@ViewInject(R.id.count_down)
	private Button count_down;
	@OnClick(R.id.count_down)
	public void count_down(final View v){
    	sendVerifyCode(); 
	}
	
	//显示验证码获取时间信息
	private CountDownTimer mCountDownTimer;
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        ViewUtils.inject(this);
        // Registers this screen so that AccountUtils.clearStacks can finish it after a successful
        // reset.
        AccountUtils.pushToStack(this);
        
        // 60,000 ms in total with one tick per second. onTick shows whole seconds left (59,400 ms
        // remaining shows "59") and keeps the button unclickable until onFinish restores its
        // label.
        mCountDownTimer = new CountDownTimer(1*60*1000, 1000) {
        	@Override
	        public void onFinish() {
	        	count_down.setClickable(true);
	            count_down.setText(R.string.send_verifycode);
	        }

	         @Override
	        public void onTick(final long millisUntilFinished) {
	        	count_down.setClickable(false);
	        	count_down.setText(millisUntilFinished / 1000+"");
	        }
        };
        
    	// Hidden at start because the fields begin empty; the watcher shows each icon once its
    	// field has text.
    	clearUserName.setVisibility(View.GONE);
    	clearPassWord.setVisibility(View.GONE);
    	clearConfirmPassWord.setVisibility(View.GONE);
    	
        username.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);
        confirm_password.addTextChangedListener(textWatcher);
        
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Clears the task reference in the same way as the back button handler.
    	task = null;
    }
    
    
    //输入框文字实时监听相关变量定义
    private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Every call rechecks all three fields, so one watcher can serve each field no matter
			// which one changed.
			if(username.getText().length() != 0){
        		clearUserName.setVisibility(View.VISIBLE);
        	}else{
        		clearUserName.setVisibility(View.GONE);
        	}
			if(password.getText().length() != 0){
        		clearPassWord.setVisibility(View.VISIBLE);
        	}else{
        		clearPassWord.setVisibility(View.GONE);
        	}
			if(confirm_password.getText().length() != 0){
        		clearConfirmPassWord.setVisibility(View.VISIBLE);
        	}else{
        		clearConfirmPassWord.setVisibility(View.GONE);
        	}
			
		}
	};
    
	
	private AccountAyncTask task;
    //获取验证码
    private void sendVerifyCode(){
    	mUserName = username.getText().toString();
		//判断用户名是否为手机号
    	if(!Tools.checkPhone(mUserName)){
    		T.showShort(this, R.string.phone_number_error);
    		return;
    	}

    	// Started before the request, so the button stays locked while the request is in flight.
    	// Only a non-success status stops it early; an onFailure leaves the countdown running.
    	mCountDownTimer.start();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userPhoneNumb",mUserName));
		
		IHttpCallBack callback = new IHttpCallBack() {
			
			@Override
			public void onStart() {
				showDialog();
			}
			
			@Override
			public void onSuccess(byte[] responseBody) {
				closeDialog();
				boolean isloadsuccess = false;
				String result = new String(responseBody);
				try {
					// An empty body counts as failure. Malformed JSON, or a "status" without a
					// "desc", throws JSONException, which is only printed, so the user sees no
					// message.
					if(result != null && result.length() > 0){
						isloadsuccess = true;
					}
					
					Log.i(TAG, "sendVerifyCode(" + isloadsuccess + ")");
					
					if(!isloadsuccess){
						T.showShort(ForgetPasswordActivity.this, R.string.get_verifycode_error);
						
					} else {
						JSONObject jsons = new JSONObject(result);
						if(jsons.has("status")){
							String status = jsons.getString("status");
							String msg = jsons.getString("desc");
							// On success the sessionId is kept for reset_password and the reset
							// button is enabled. Otherwise the server's desc is shown and the send
							// button is restored at once.
							if(status.equals(AccountCons.HTTP_RESULT_CODE_SUCCESSS)){
								mSessionId = jsons.getJSONObject("data").getString("sessionId");
								T.showShort(ForgetPasswordActivity.this, R.string.get_verifycode_success);
								resetButton.setEnabled(true);
							}else{
								T.showShort(ForgetPasswordActivity.this, msg);
								mCountDownTimer.cancel();
								count_down.setClickable(true);
								count_down.setText(R.string.send_verifycode);
							}
							
						} else {
							T.showShort(ForgetPasswordActivity.this, R.string.get_verifycode_error);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String error) {
				closeDialog();
				T.showShort(ForgetPasswordActivity.this, R.string.get_verifycode_error);
			}
		};
		String httpUri = AccountCons.FORGET_PASSWORD_VERIFYCODE;
		task = new AccountAyncTask(httpUri, params, callback);
		// Runs on the default executor, whereas the reset request uses the thread pool.
		task.execute();
    }
    

	/**
	 * Checks run in this order: phone format, a password of at least 6 characters, then a code of
	 * exactly 6 characters. The first check that fails shows its message and nothing is sent; for
	 * example, the password "abc12" has 5 characters and stops here.
	 */
	private void reset_password() {
		//联网通信，重置密码
		mUserName = username.getText().toString();
		mPassWord = password.getText().toString();
		mCheckCode = verifycode.getText().toString();
		//判断用户名是否为手机号
    	if(!Tools.checkPhone(mUserName)){
    		T.showShort(this, R.string.phone_number_error);
    	}else if(mPassWord == null || mPassWord.length() < 6){
    		T.showShort(this, R.string.password_error);
    	}else if (mCheckCode == null || mCheckCode.length() != 6) {
    		T.showShort(this, R.string.verifycode_error);
        }else{
        	
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userPhoneNumb",mUserName));
			params.add(new BasicNameValuePair("newPwd", mPassWord));
			params.add(new BasicNameValuePair("code", mCheckCode));
			
			// mSessionId comes from the last successful code request, so that reply must have
			// arrived before this URL is built.
			String httpUri = AccountCons.FORGET_PASSWORD + mSessionId;
			
			IHttpCallBack callback = new IHttpCallBack() {
				
				@Override
				public void onStart() {
					showDialog();
				}
				
				@Override
				public void onSuccess(byte[] responseBody) {
					closeDialog();
					boolean isloadsuccess = false;
					String result = new String(responseBody);
					try {
						if(result != null && result.length() > 0){
							isloadsuccess = true;
						}
						
						Log.i(TAG, "ResetCodeTask(" + isloadsuccess + ")");
						
						if(!isloadsuccess){
							T.showShort(ForgetPasswordActivity.this, R.string.forget_error);
							
						}else {
							Log.e(TAG,"重置返回值="+result);
							JSONObject jsons = new JSONObject(result);
							if(jsons.has("status")){
								String status = jsons.getString("status");
								String msg = jsons.getString("desc");
								if(status.equals(AccountCons.HTTP_RESULT_CODE_SUCCESSS)){
									T.showShort(ForgetPasswordActivity.this, msg);
									// On success the server's desc is shown and every registered
									// account activity, this one included, is finished.
									AccountUtils.clearStacks();
								}else{
									T.showShort(ForgetPasswordActivity.this, msg);
								}
								
							} else {
								T.showShort(ForgetPasswordActivity.this, R.string.forget_error);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(String error) {
					closeDialog();
					T.showShort(ForgetPasswordActivity.this, R.string.forget_error);
				}
			};
			
			task = new AccountAyncTask(httpUri, params, callback);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
		
	}

}
