/*
 * Shows one button per linked sharing account and toggles each between connect and log out. Each
 * button's image reflects whether the current user's adapter for that account is authenticated.
 * Logging out happens in place and is followed by refreshButtons and a user sync. Connecting takes
 * one of three routes. One adapter authenticates with this activity as listener and gets its
 * activity results from onActivityResult. Three set mInProgress and return through a callback URI
 * intent handled by handleIntent. One launches a login activity whose result arrives with
 * KAYAK_LOGIN_REQUEST.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.FacebookSharingAdapter;
import com.lorrirex.android.model.User;
import com.lorrirex.android.util.ActionBarHelper;

public class ConnectActivity extends Activity implements FacebookSharingAdapter.AuthenticationListener,
        FacebookSharingAdapter.LogoutListener {

    private static final String PARAM_IN_PROGRESS = "inProgress";

    /**
     * onActivityResult treats this request code as the login activity's result. Any other request
     * code is passed to the Facebook adapter as its authorization result.
     */
    private static final int KAYAK_LOGIN_REQUEST = 0;

    private final ActionBarHelper mActionBarHelper = ActionBarHelper
            .createInstance(this);

    private ImageButton mFacebookButton;
    private ImageButton mTwitterButton;
    private ImageButton mFoursquareButton;
    private ImageButton mTripItButton;
    private ImageButton mKayakButton;
    /**
     * Set just before a URI-callback authorization starts. handleIntent acts on a data URI only
     * while this is true, then clears it whether or not the URI matched a known prefix.
     */
    private boolean mInProgress;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.connect);

        // Setup action bar
        mActionBarHelper.setupActionBar(null);

        mFacebookButton = (ImageButton) findViewById(R.id.facebook_connect_button);
        mTwitterButton = (ImageButton) findViewById(R.id.twitter_connect_button);
        mFoursquareButton = (ImageButton) findViewById(R.id.foursquare_connect_button);
        mTripItButton = (ImageButton) findViewById(R.id.tripit_connect_button);
        mKayakButton = (ImageButton) findViewById(R.id.kayak_connect_button);

        // Restored so that a callback intent reaching a recreated instance is still accepted.
        mInProgress = icicle == null ? false : icicle.getBoolean(PARAM_IN_PROGRESS);

        // Handle any Intent that was passed in
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Manage Beacon session
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_user_connect");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Manage Beacon session
        Beacon.getSharedBeacon().onEndSession(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putBoolean(PARAM_IN_PROGRESS, mInProgress);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is handled directly; getIntent() keeps returning the original intent
        // because setIntent is not called.
        handleIntent(intent);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        if (request == KAYAK_LOGIN_REQUEST) {
            // A cancelled or failed login leaves the buttons and account state as they were.
            if (result == RESULT_OK) {
                refreshButtons();
                // Trigger a sync
                User user = User.getCurrentUser(this);
                user.sync(null);
            }
        } else {
            // Handle result of sharing authorization
            User user = User.getCurrentUser(this);
            // Refreshing follows the adapter callback so the button image reflects whatever state
            // that callback left.
            user.getFacebookAdapter().onAuthorizeCallback(request, result, data);
            refreshButtons();

            // Trigger a sync
            user.sync(null);
        }
    }

    private void handleIntent(Intent intent) {
        User user = User.getCurrentUser(this);
        // Handle result of sharing authorization
        final Uri uri = intent.getData();
        // Example: when the activity is opened with a URI while mInProgress is false, no adapter
        // is called and the code only refreshes the buttons.
        if (uri != null && mInProgress) {
            String callback = uri.toString();
            // Matching by prefix lets the query string that follows still match. Two branches read
            // "oauth_verifier" and the foursquare branch reads "code".
            if (callback.startsWith("gateguru://sharing/twitter/oauth-callback")) {
                String tokenVerifier = uri.getQueryParameter("oauth_verifier");
                user.getTwitterAdapter().onAuthorizeCallback(tokenVerifier);

                // Trigger a sync
                user.sync(null);
            } else if (callback.startsWith("gateguru://sharing/foursquare/oauth-callback")) {
                String authCode = uri.getQueryParameter("code");
                user.getFoursquareAdapter().onAuthorizeCallback(authCode);

                // Trigger a sync
                user.sync(null);
            } else if (callback.startsWith("gateguru://sharing/tripit/oauth-callback")) {
                String tokenVerifier = uri.getQueryParameter("oauth_verifier");
                user.getTripItAdapter().onAuthorizeCallback(tokenVerifier);

                // Trigger a sync
                user.sync(null);
            }
            // Cleared even for an unrecognized URI, so only one callback is accepted per
            // authorization start.
            mInProgress = false;
        }
        // Runs on every call, including the first from onCreate, which sets the initial button
        // images.
        refreshButtons();
    }

    /**
     * The five accounts are checked independently. Each button shows the logout image when
     * authenticated and the connect image otherwise.
     */
    private void refreshButtons() {
        User user = User.getCurrentUser(this);
        if (user.getFacebookAdapter().isAuthenticated()) {
            mFacebookButton.setImageResource(R.drawable.ic_logout_facebook);
        } else {
            mFacebookButton.setImageResource(R.drawable.ic_connect_facebook);
        }
        if (user.getTwitterAdapter().isAuthenticated()) {
            mTwitterButton.setImageResource(R.drawable.ic_logout_twitter);
        } else {
            mTwitterButton.setImageResource(R.drawable.ic_connect_twitter);
        }
        if (user.getFoursquareAdapter().isAuthenticated()) {
            mFoursquareButton.setImageResource(R.drawable.ic_logout_foursquare);
        } else {
            mFoursquareButton.setImageResource(R.drawable.ic_connect_foursquare);
        }
        if (user.getTripItAdapter().isAuthenticated()) {
            mTripItButton.setImageResource(R.drawable.ic_logout_tripit);
        } else {
            mTripItButton.setImageResource(R.drawable.ic_connect_tripit);
        }
        if (user.getKayakAdapter().isAuthenticated()) {
            mKayakButton.setImageResource(R.drawable.ic_logout_kayak);
        } else {
            mKayakButton.setImageResource(R.drawable.ic_connect_kayak);
        }
    }

    public void toggleFacebook(View v) {
        // Each toggle acts only when called with its own button, so a call from any other view is
        // ignored.
        if (v == mFacebookButton) {
            User user = User.getCurrentUser(this);
            if (user.getFacebookAdapter().isAuthenticated()) {
                // The buttons are refreshed right away, and again in onLogoutComplete when this
                // adapter reports the logout through the listener passed here.
                user.getFacebookAdapter().logout(this);
                refreshButtons();
                // Trigger a sync
                user.sync(null);
            } else {
                // mInProgress is not set on this path because completion comes through this
                // listener and onActivityResult, not a callback URI.
                user.getFacebookAdapter().authenticate(this, this);
            }
        }
    }

    public void toggleTwitter(View v) {
        if (v == mTwitterButton) {
            User user = User.getCurrentUser(this);
            if (user.getTwitterAdapter().isAuthenticated()) {
                user.getTwitterAdapter().logout();
                refreshButtons();
                // Trigger a sync
                user.sync(null);
            } else {
                // Must be set before authenticate so the callback intent that follows passes the
                // check in handleIntent.
                mInProgress = true;
                user.getTwitterAdapter().authenticate(this);
            }
        }
    }

    public void toggleFoursquare(View v) {
        if (v == mFoursquareButton) {
            User user = User.getCurrentUser(this);
            if (user.getFoursquareAdapter().isAuthenticated()) {
                user.getFoursquareAdapter().logout();
                refreshButtons();
                // Trigger a sync
                user.sync(null);
            } else {
                mInProgress = true;
                user.getFoursquareAdapter().authenticate(this);
            }
        }
    }

    public void toggleTripIt(View v) {
        if (v == mTripItButton) {
            User user = User.getCurrentUser(this);
            if (user.getTripItAdapter().isAuthenticated()) {
                user.getTripItAdapter().logout();
                refreshButtons();
                // Trigger a sync
                user.sync(null);
            } else {
                mInProgress = true;
                user.getTripItAdapter().authenticate(this);
            }
        }
    }

    public void toggleKayak(View v) {
        if (v == mKayakButton) {
            User user = User.getCurrentUser(this);
            if (user.getKayakAdapter().isAuthenticated()) {
                user.getKayakAdapter().logout();
                refreshButtons();
                // Trigger a sync
                user.sync(null);
            } else {
                Intent intent = new Intent(this, KayakLoginActivity.class);
                // The result returns to onActivityResult, which refreshes and syncs only on
                // RESULT_OK.
                startActivityForResult(intent, KAYAK_LOGIN_REQUEST);
            }
        }
    }

    @Override
    public void onAuthenticationComplete() {
        // Called by the first adapter once authentication finishes. The sync after the refresh
        // pushes the new link state.
        refreshButtons();
        // Trigger a sync
        User user = User.getCurrentUser(this);
        user.sync(null);
    }

    @Override
    public void onLogoutComplete() {
        refreshButtons();
    }
}
