/*
 * Resets a password through ForgetPasswordActivity. A user is registered directly on StubServer
 * with "secret1". The screen requests a code, enters it with "secret2" twice and submits. A direct
 * login POST with the new password then has to answer with status "001".
 */
package com.dranovel.market.account;

import static com.dranovel.market.account.LoginActivityTest.newPhone;
import static com.dranovel.market.account.LoginActivityTest.registerOnServer;
import static com.dranovel.market.account.LoginActivityTest.text;
import static com.dranovel.market.account.LoginActivityTest.toastIs;
import static com.dranovel.market.account.LoginActivityTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranovel.market.R;
import com.dranovel.market.stub.AccountHandler;
import com.dranovel.market.stub.StubServer;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Test
	public void resetWithCodeFromPhone() throws Exception {
		String phone = newPhone();
		registerOnServer(phone, "secret1");
		final ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		// The reset button starts disabled and turns on only after a verification code has been
		// requested successfully.
		assertFalse(forget.findViewById(R.id.reset_password).isEnabled());

		text(forget, R.id.username, phone);
		forget.findViewById(R.id.count_down).performClick();
		waitFor(toastIs(R.string.get_verifycode_success));
		assertTrue(forget.findViewById(R.id.reset_password).isEnabled());

		// AccountHandler.lastCode returns the code the server issued for this phone, standing in
		// for reading an SMS.
		text(forget, R.id.verifycode, AccountHandler.lastCode(phone));
		text(forget, R.id.password, "secret2");
		text(forget, R.id.confirm_password, "secret2");
		forget.findViewById(R.id.reset_password).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return forget.isFinishing();
			}
		});
		// Logging in bypasses the UI, so this checks that the server itself now accepts "secret2".
		assertTrue(LoginActivityTest.post(AccountCons.LOGIN_URI, "userPhoneNumb=" + phone + "&userPassword=secret2")
				.contains("\"status\":\"001\""));
	}
}
