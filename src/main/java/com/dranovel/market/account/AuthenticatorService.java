/*
 * Exposes the Authenticator's binder to the system. onCreate runs before onBind, so the
 * authenticator already exists whenever the system binds.
 */
package com.dranovel.market.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 向系统提供账户验证器(res/xml/authenticator)，系统账户才能以"DranovelMarket"类型添加
 */
public class AuthenticatorService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
