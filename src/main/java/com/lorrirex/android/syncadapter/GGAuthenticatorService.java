/*
 * Created by the system for binding; onCreate builds one authenticator, and onBind hands out that
 * authenticator's binder.
 */
package com.lorrirex.android.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the binder of GGAuthenticator.
 */
public class GGAuthenticatorService extends Service {
	private GGAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new GGAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
