package com.lorrirex.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lorrirex.android.io.RestClient;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * Sharing adapter that only runs the TripIt OAuth flow through signpost. It passes a null event
 * name to the superclass, unlike the Twitter adapter.
 */
public class TripItSharingAdapter extends SharingAdapter {
    public static final String ADAPTER_EVENT_NAME = "tripit";

    // OAuth.
    private static final String TRIPIT_CONSUMER_KEY =       "YOUR_TRIPIT_CONSUMER_KEY";
    private static final String TRIPIT_CONSUMER_SECRET =    "YOUR_TRIPIT_CONSUMER_SECRET";
    public static final String CALLBACK_URL = "gateguru://sharing/" + ADAPTER_EVENT_NAME + "/oauth-callback";
    private static final String REQUEST_URL = "https://api.tripit.com/oauth/request_token";
    private static final String ACCESS_URL = "https://api.tripit.com/oauth/access_token";
    private static final String AUTHORIZE_URL = "https://m.tripit.com/oauth/authorize";
    /**
     * Gives "tripitSavedToken" and "tripitSavedSecret". These keys must stay distinct from the
     * other adapters' keys, because all of them write to the same "GGApplicationPrefs" file.
     */
    private static final String SAVED_TOKEN_KEY = String.format("%sSavedToken", ADAPTER_EVENT_NAME);
    private static final String SAVED_TOKEN_SECRET = String.format("%sSavedSecret", ADAPTER_EVENT_NAME);

    /**
     * Holds the request token between authenticate() and onAuthorizeCallback(), then the access
     * token. Because it lives only in this instance, the constructor restores it from preferences.
     */
    private final CommonsHttpOAuthConsumer mConsumer = new CommonsHttpOAuthConsumer(TRIPIT_CONSUMER_KEY, TRIPIT_CONSUMER_SECRET);
    private final CommonsHttpOAuthProvider mProvider = new CommonsHttpOAuthProvider(RestClient.serviceURL(REQUEST_URL), RestClient.serviceURL(ACCESS_URL), RestClient.serviceURL(AUTHORIZE_URL));
    /**
     * Whether mConsumer holds an access token, not a request token still waiting for its verifier.
     */
    private boolean mHasAccessToken;

    /**
     * "0" is the value logout() writes to the User. A null or "0" in either argument falls back to
     * the saved request token, if any, and the adapter stays unauthenticated until
     * onAuthorizeCallback() exchanges it.
     */
    public TripItSharingAdapter(String userToken, String userSecret, Context myContext) {
        super(null, myContext);

        // Initialize values based on the user's token and secret, or restore values if they're invalid.
        if (userToken == null || userToken.equalsIgnoreCase("0") || userSecret == null || userSecret.equalsIgnoreCase("0"))
            restoreSavedTokenAndSecret();
        else {
            mConsumer.setTokenWithSecret(userToken, userSecret);
            mHasAccessToken = true;
        }
    }

    @Override
    public void authenticate(Activity myActivity) {
        // Create a new request and save the token and secret.
        try {
            // Also stores the new request token and secret on mConsumer. The returned string is
            // the authorization URL that is opened below.
            String authorizationUrl = mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
            // Persisted before the browser opens, so that a newly built adapter can still sign the
            // access-token request when the callback arrives.
            saveTokenAndSecret(false);

            // Redirect to the authorization page. onAuthorizeCallback() will be called after the user authorizes us.
            Intent getAuthorization = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl)).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_FROM_BACKGROUND);
            myActivity.startActivity(getAuthorization);
        } catch (OAuthMessageSignerException e) {
            // Signpost's checked exceptions surface unchecked. If the request fails, nothing is
            // saved and no browser is opened.
            throw new RuntimeException(e);
        } catch (OAuthNotAuthorizedException e) {
            throw new RuntimeException(e);
        } catch (OAuthExpectationFailedException e) {
            throw new RuntimeException(e);
        } catch (OAuthCommunicationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isAuthenticated() {
        // A request token from authenticate() or preferences does not count.
        return mHasAccessToken;
    }

    @Override
    public void logout() {
        // Log out of TripIt.
        mConsumer.setTokenWithSecret(null, null);
        mHasAccessToken = false;
        // Purges any request token still pending, so a later restore finds nothing.
        saveTokenAndSecret(true);

        // Remove sharing settings.
        User myUser = User.getCurrentUser(mContext);
        // Writing "0" makes the next constructor fall back to preferences, which are now empty, so
        // the adapter stays unauthenticated.
        myUser.setTripItOAuthToken("0");
        myUser.setTripItOAuthSecret("0");
    }

    /**
     * Requires mConsumer to still hold the request token, from authenticate() or restored from
     * preferences. The verifier comes from the callback URI.
     */
    public void onAuthorizeCallback(String oAuthVerifier) {
        // The user just granted us permission to access TripIt. Retrieve the token and secret.
        try {
            mProvider.retrieveAccessToken(mConsumer, oAuthVerifier);
            mHasAccessToken = true;

            // Save the retrieved token and secret.
            User myUser = User.getCurrentUser(mContext);
            // After retrieveAccessToken() the consumer holds the access token, not the request
            // token.
            myUser.setTripItOAuthToken(mConsumer.getToken());
            myUser.setTripItOAuthSecret(mConsumer.getTokenSecret());

            // The temporary copy is dropped only after the User has the access token.
            saveTokenAndSecret(true);
        } catch (OAuthMessageSignerException e) {
            throw new RuntimeException(e);
        } catch (OAuthNotAuthorizedException e) {
            throw new RuntimeException(e);
        } catch (OAuthExpectationFailedException e) {
            throw new RuntimeException(e);
        } catch (OAuthCommunicationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Restores the saved token and secret from the application preferences.
     */
    private void restoreSavedTokenAndSecret() {
        // The file name must match saveTokenAndSecret().
        SharedPreferences appPrefs = mContext.getSharedPreferences("GGApplicationPrefs", Activity.MODE_PRIVATE);

        String token = appPrefs.getString(SAVED_TOKEN_KEY, null);
        String secret = appPrefs.getString(SAVED_TOKEN_SECRET, null);

        // Missing keys give null for both values.
        mConsumer.setTokenWithSecret(token, secret);
        // The token was issued under OAuth 1.0a, so the exchange must send the verifier; a new
        // provider does not know that until it has retrieved a request token itself.
        mProvider.setOAuth10a(true);
    }

    /**
     * Saves the current token and secret to the application preferences, or purges the saved ones.
     *
     * @param finished Whether the saved token and secret are to be purged instead of saved.
     */
    private void saveTokenAndSecret(boolean finished) {
        SharedPreferences appPrefs = mContext.getSharedPreferences("GGApplicationPrefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appPrefs.edit();

        if (finished) {
            // Purge the temporary saved token and secret.
            prefsEditor.remove(SAVED_TOKEN_KEY);
            prefsEditor.remove(SAVED_TOKEN_SECRET);
        } else {
            // Save the token and secret.
            prefsEditor.putString(SAVED_TOKEN_KEY, mConsumer.getToken());
            prefsEditor.putString(SAVED_TOKEN_SECRET, mConsumer.getTokenSecret());
        }

        // commit() writes synchronously, so the request token is on disk before startActivity() is
        // called. Its boolean result is ignored.
        prefsEditor.commit();
    }
}
