/*
 * Logs a new user in through LoginActivity against StubServer, then uploads a portrait with
 * AccountUtils.EditAccountHeadportrait. It reads the returned portrait URL back and compares the
 * bytes with those sent. It then calls exitAccount and waits until the system account store holds
 * no account of the app's type.
 */
package com.dranovel.market.account;

import static com.dranovel.market.account.LoginActivityTest.newPhone;
import static com.dranovel.market.account.LoginActivityTest.registerOnServer;
import static com.dranovel.market.account.LoginActivityTest.text;
import static com.dranovel.market.account.LoginActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dranovel.market.R;
import com.dranovel.market.net.IHttpCallBack;
import com.dranovel.market.stub.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Test
	public void portraitUploadThenExitAccount() throws Exception {
		String phone = newPhone();
		registerOnServer(phone, "secret1");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(login, R.id.username, phone);
		text(login, R.id.password, "secret1");
		login.findViewById(R.id.login).performClick();
		// The login screen finishes only after a successful login, so its finishing marks the
		// session as ready for the upload.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});

		byte[] portrait = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// A one-element array lets the anonymous callback hand its result out. Success stores the
		// body and failure stores the message, so the wait ends either way, and a failure message
		// then fails the JSON parse below.
		final String[] reply = new String[1];
		// The call returns true once the upload request has been issued; the reply arrives later
		// through the callback.
		assertTrue(AccountUtils.EditAccountHeadportrait(login, Base64.encodeToString(portrait, Base64.DEFAULT),
				new IHttpCallBack() {
					public void onStart() {
					}

					public void onSuccess(byte[] data) {
						reply[0] = new String(data);
					}

					public void onFailure(String msg) {
						reply[0] = msg;
					}
				}));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
		// The reply nests the URL under "data"; fetching it proves the server stored exactly the
		// uploaded bytes.
		String url = new JSONObject(reply[0]).getJSONObject("data").getString("headPortraitUrl");
		InputStream in = new URL(url).openStream();
		assertArrayEquals(portrait, in.readAllBytes());
		in.close();

		AccountManager.getInstance(login).exitAccount(login);
		// The account is removed asynchronously, so the test polls until getAccountsByType returns
		// an empty array.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return android.accounts.AccountManager.get(login).getAccountsByType(AccountCons.ACCOUNT_TYPE).length == 0;
			}
		});
	}
}
