/*
 * Tests registration and login through the account screens against StubServer. The file also holds
 * the static helpers that the other account tests import: random phone numbers, text entry, toast
 * checks, main-looper polling, and direct registration and form POSTs to the server. The first
 * test runs the full flow: LoginActivity, then RegisterActivity, then back to a LoginActivity with
 * the phone filled in. It ends with a system account holding the serialized User. The second test
 * checks that a wrong password leaves the screen open and stores no account.
 */
package com.dranovel.market.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dranovel.market.R;
import com.dranovel.market.stub.AccountHandler;
import com.dranovel.market.stub.StubServer;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Test
	public void registerThenLoginStoresAccount() throws Exception {
		final String phone = newPhone();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The register button starts RegisterActivity; the recorded intent is replayed to build
		// that activity, as the system would.
		login.findViewById(R.id.register).performClick();
		final RegisterActivity register = Robolectric
				.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

		text(register, R.id.username, phone);
		register.findViewById(R.id.count_down).performClick();
		waitFor(toastIs(R.string.get_verifycode_success));
		text(register, R.id.verifycode, AccountHandler.lastCode(phone));
		text(register, R.id.password, "secret1");
		register.findViewById(R.id.register).performClick();
		final Intent[] next = new Intent[1];
		// The intent Register starts after success is captured so the next LoginActivity can be
		// built from it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(register).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertTrue(register.isFinishing());
		assertTrue(login.isFinishing());

		// 回到登录界面，手机号已填好
		final LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
		// The new login screen gets the phone number from that intent and shows it already filled
		// in.
		assertEquals(phone, ((EditText) again.findViewById(R.id.username)).getText().toString());
		text(again, R.id.password, "secret1");
		again.findViewById(R.id.login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());

		android.accounts.AccountManager am = android.accounts.AccountManager.get(again);
		Account[] accounts = am.getAccountsByType(AccountCons.ACCOUNT_TYPE);
		assertEquals(1, accounts.length);
		assertEquals(phone, accounts[0].name);
		// Under the "account_data" key the account keeps the User as Gson JSON, and a successful
		// login must have put an access token in it.
		User user = new Gson().fromJson(am.getUserData(accounts[0], "account_data"), User.class);
		assertNotNull(user.getAuthInfo().getAccessToken());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		String phone = newPhone();
		registerOnServer(phone, "secret1");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(login, R.id.username, phone);
		text(login, R.id.password, "secret2");
		login.findViewById(R.id.login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The toast must carry the server's own error text, compared literally.
				return "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(login.isFinishing());
		assertEquals(0, android.accounts.AccountManager.get(login).getAccountsByType(AccountCons.ACCOUNT_TYPE).length);
	}

	static String newPhone() {
		// Builds "139" plus the random number padded to eight digits, so 4521 becomes
		// "13900004521", eleven characters in all.
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	static void text(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The check stays false while no toast or a different toast is the latest, since equals is
	 * called on the resource string.
	 */
	static Callable<Boolean> toastIs(final int resId) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return RuntimeEnvironment.getApplication().getString(resId).equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** 在主线程空闲与短暂等待之间轮询，最多10秒 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round first runs the pending main-looper tasks, so results posted to the UI thread
		// are applied before the condition is checked. At 200 rounds of 50 ms sleep, the wait
		// lasts about ten seconds plus idle time.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** 直接向账户服务器注册一个用户 */
	static void registerOnServer(String phone, String password) throws Exception {
		// The verification-code reply holds a sessionId under "data", which is appended to the
		// register URL, and the code comes from AccountHandler.lastCode.
		JSONObject code = new JSONObject(post(AccountCons.GET_VERIFYCODE, "userPhoneNumb=" + phone));
		String session = code.getJSONObject("data").getString("sessionId");
		post(AccountCons.REGISTER_URI + session, "userPhoneNumb=" + phone + "&userPassword=" + password
				+ "&checkCode=" + AccountHandler.lastCode(phone));
	}

	/**
	 * Sends the form URL-encoded as a UTF-8 body and returns the reply as a UTF-8 string.
	 * HttpURLConnection's getInputStream throws an IOException on an error status, so such a reply
	 * fails the caller.
	 */
	static String post(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}
}
