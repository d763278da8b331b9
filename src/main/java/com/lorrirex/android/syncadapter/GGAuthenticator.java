/*
 * Answers the account manager for this app's accounts. addAccount, and getAuthToken when no
 * password is stored, return an intent that starts LoginActivity. That intent carries the caller's
 * response object so the login screen can send the result back later. Other operations throw,
 * return null, or report no features.
 */
package com.lorrirex.android.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorrirex.android.ui.LoginActivity;

/**
 * Account authenticator for accounts of type com.lorrirex.android. User stores the access token
 * as the account password, so that password is the auth token. Adding an account, or asking for a
 * token of an account without one, leads to LoginActivity.
 */
public class GGAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * getAuthToken compares the requested token type with this value, so the account type string
	 * doubles as the only accepted token type.
	 */
	private static final String ACCOUNT_TYPE = "com.lorrirex.android";

	private final Context mContext;

	public GGAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		// Returns an intent, not a finished result, so the account manager starts the login
		// screen; accountType, requiredFeatures and options are not used.
		final Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		final Bundle bundle = new Bundle();
		// Any other type, a null type included, gets only an error message and no token.
		if (!ACCOUNT_TYPE.equals(authTokenType)) {
			bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return bundle;
		}

		// getPassword gives null when the account has no stored password, which sends the caller
		// to the login path below.
		final String accessToken = AccountManager.get(mContext).getPassword(account);
		if (accessToken != null) {
			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
			bundle.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
			return bundle;
		}

		// No token stored yet: the user logs in, and LoginActivity returns the token.
		final Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(LoginActivity.PARAM_USERNAME, account.name);
		intent.putExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Unlike the other unsupported operations, which return null, this one throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		final Bundle result = new Bundle();
		// Reports false whatever features are asked for, even an empty list.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
