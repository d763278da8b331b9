// Stand-in for the Facebook Android SDK's Facebook class (not served by any registry). A plain
// stand-in: authorize() signs in at once and hands out a token; no dialog, no network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Random;

public class Facebook {
	static final String TOKEN_PREFIX = "standin-";
	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Signs in at once: the token names a new user id; the listener gets the token and its lifetime.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		long userId = 100000000L + new Random().nextInt(900000000);
		setAccessToken(TOKEN_PREFIX + userId);
		setAccessExpires(System.currentTimeMillis() + SESSION_SECONDS * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(SESSION_SECONDS));
		listener.onComplete(values);
	}

	/**
	 * authorize() has already answered, so there is nothing left to deliver.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) throws IOException {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}
}
