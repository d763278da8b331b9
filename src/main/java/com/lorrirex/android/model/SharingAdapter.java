/*
 * Base for services a check-in can be shared to: subclasses supply sign-in, sign-out and the
 * authenticated test, and they override the share methods.
 */
package com.lorrirex.android.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public abstract class SharingAdapter {
	
	protected final Context mContext;
	protected final String mAdapterName;
	/**
	 * Held weakly, so the caller must keep its listener alive to receive results.
	 */
	protected WeakReference<User.OnShareListener> mOnShareListener;
	
	public SharingAdapter(String adapterName, Context context) {
		mAdapterName = adapterName;
		mContext = context.getApplicationContext();
	}
	
	public abstract void authenticate(Activity context);
	public abstract boolean isAuthenticated();
	public abstract void logout();
	
	/**
	 * The base versions only record the listener, so overrides call them first.
	 */
	public void shareCheckIn(Bundle checkInData, User.OnShareListener listener) {
		
		setOnShareListener(listener);
	}
	
	public void shareStatus(Bundle shareData, User.OnShareListener listener) {
		setOnShareListener(listener);
	}
	
	public void setOnShareListener(User.OnShareListener listener) {
		mOnShareListener = new WeakReference<User.OnShareListener>(listener);
	}
}
