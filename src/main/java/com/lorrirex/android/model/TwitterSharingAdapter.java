package com.lorrirex.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.lorrirex.android.io.RestClient;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.conf.ConfigurationContext;

/**
 * Runs the same OAuth flow, and also posts statuses through twitter4j. Two token holders must
 * agree: mConsumer for the OAuth exchange and mTwitter for API calls.
 */
public class TwitterSharingAdapter extends SharingAdapter {
    public static final String ADAPTER_EVENT_NAME = "tweeted";

    // OAuth.
    private static final String TWITTER_CONSUMER_KEY =       "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET =    "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Uses "twitter" rather than ADAPTER_EVENT_NAME, so this URI does not follow the event name.
     */
    public static final String CALLBACK_URL = "gateguru://sharing/twitter/oauth-callback";
    private static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
    private static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    private static final String SAVED_TOKEN_KEY = String.format("%sSavedToken", ADAPTER_EVENT_NAME);
    /**
     * Gives "tweetedSavedToken" and "tweetedSavedSecret" in the shared "GGApplicationPrefs" file.
     */
    private static final String SAVED_TOKEN_SECRET = String.format("%sSavedSecret", ADAPTER_EVENT_NAME);

    private final CommonsHttpOAuthConsumer mConsumer = new CommonsHttpOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
    private final CommonsHttpOAuthProvider mProvider = new CommonsHttpOAuthProvider(RestClient.serviceURL(REQUEST_URL), RestClient.serviceURL(ACCESS_URL), RestClient.serviceURL(AUTHORIZE_URL));
    /**
     * Whether both holders have an access token, not a request token still waiting for its verifier.
     */
    private boolean mHasAccessToken;

    // Twitter.
    private final AsyncTwitter mTwitter;

    /**
     * AsyncTwitter reports results here rather than through return values. Both the listener
     * holder and what it returns can be null, so both are checked.
     */
    private class AsyncTwitterListener extends TwitterAdapter {
        @Override
        public void updatedStatus(Status status) {
            // Success.
            if (mOnShareListener != null && mOnShareListener.get() != null) {
                // Success carries an empty Bundle.
                mOnShareListener.get().onSharingSucceeded(ADAPTER_EVENT_NAME, new Bundle());
            }
        }

        @Override
        public void onException(TwitterException e, TwitterMethod method) {
            // Failure.
            if (mOnShareListener != null && mOnShareListener.get() != null) {
                // Failure reports only the exception message, which may be null.
                mOnShareListener.get().onSharingFailed(ADAPTER_EVENT_NAME, e.getMessage());
            }
        }
    }

    public TwitterSharingAdapter(String userToken, String userSecret, Context myContext) {
        super(ADAPTER_EVENT_NAME, myContext);

        // Initialize Twitter.
        mTwitter = new AsyncTwitterFactory(new ConfigurationBuilder().setRestBaseURL(RestClient.serviceURL(ConfigurationContext.getInstance().getRestBaseURL())).build()).getInstance();
        // Registered before any updateStatus() call, so no result is missed.
        mTwitter.addListener(new AsyncTwitterListener());
        // Must use the same key and secret as mConsumer, or tokens obtained by signpost will not
        // validate for twitter4j.
        mTwitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);

        // Initialize values based on the user's token and secret, or restore values if they're invalid.
        if (userToken == null || userToken.equalsIgnoreCase("0") || userSecret == null || userSecret.equalsIgnoreCase("0"))
            restoreSavedTokenAndSecret();
        else {
            mConsumer.setTokenWithSecret(userToken, userSecret);
            // The same pair goes to both holders, keeping mConsumer and mTwitter in step.
            mTwitter.setOAuthAccessToken(new AccessToken(userToken, userSecret));
            mHasAccessToken = true;
        }
    }

    @Override
    public void authenticate(Activity myActivity) {
        // Create a new request and save the token and secret.
        try {
            String authorizationUrl = mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
            // Persisted before the browser opens, so a newly built adapter can finish the
            // exchange.
            saveTokenAndSecret(false);

            // Redirect to the authorization page. onAuthorizeCallback() will be called after the user authorizes us.
            Intent getAuthorization = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl)).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
            myActivity.startActivity(getAuthorization);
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

    @Override
    public boolean isAuthenticated() {
        // A request token from authenticate() or preferences does not count.
        return mHasAccessToken;
    }

    @Override
    public void logout() {
        // Log out of Twitter.
        mTwitter.shutdown();
        // Both holders are cleared before the preferences are purged and the User is reset to "0".
        mTwitter.setOAuthAccessToken(null);
        mConsumer.setTokenWithSecret(null, null);
        mHasAccessToken = false;
        saveTokenAndSecret(true);

        // Remove sharing settings.
        User myUser = User.getCurrentUser(mContext);
        myUser.setTwitterOAuthToken("0");
        myUser.setTwitterOAuthSecret("0");
    }

    public void onAuthorizeCallback(String oAuthVerifier) {
        // The user just granted us permission to access Twitter. Retrieve the token and secret.
        try {
            mProvider.retrieveAccessToken(mConsumer, oAuthVerifier);

            // Save and use the retrieved token and secret.
            String myToken = mConsumer.getToken();
            String myTokenSecret = mConsumer.getTokenSecret();
            // From here on, updateStatus() calls are signed with the access token.
            mTwitter.setOAuthAccessToken(new AccessToken(myToken, myTokenSecret));
            mHasAccessToken = true;

            User myUser = User.getCurrentUser(mContext);
            myUser.setTwitterOAuthToken(myToken);
            myUser.setTwitterOAuthSecret(myTokenSecret);

            // The temporary request token is dropped only after the User has the access token.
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

    @Override
    public void shareStatus(Bundle statusData, User.OnShareListener shareListener) {
        // Call the superclass method.
        super.shareStatus(statusData, shareListener);

        // Share with Twitter if requested.
        boolean twitterSharing = statusData.getBoolean("twitterSharing");

        // A missing "twitterSharing" key reads as false. The post is asynchronous, and its outcome
        // reaches mOnShareListener through AsyncTwitterListener.
        if (twitterSharing && isAuthenticated())
            mTwitter.updateStatus(statusData.getString("sharingMessage"));
    }

    /**
     * Check-in bundles must use the same "twitterSharing" and "sharingMessage" keys.
     */
    @Override
    public void shareCheckIn(Bundle checkInData, User.OnShareListener shareListener) {
        // Check-ins are shared like statuses.
        shareStatus(checkInData, shareListener);
    }

    /**
     * Restores the saved token and secret from the application preferences.
     */
    private void restoreSavedTokenAndSecret() {
        SharedPreferences appPrefs = mContext.getSharedPreferences("GGApplicationPrefs", Activity.MODE_PRIVATE);

        String token = appPrefs.getString(SAVED_TOKEN_KEY, null);
        String secret = appPrefs.getString(SAVED_TOKEN_SECRET, null);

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

        // The write is synchronous, so the request token is stored before the browser is launched.
        prefsEditor.commit();
    }
}
