/*
 * Holds the app's signed-in account as one shared User, loaded from the first row of the users
 * content provider. It runs the account requests against the REST server: signup, login, login
 * lookup by email, password reset and change, email confirmation, profile sync and airport
 * check-in. Request methods store a weakly held listener and post through the shared RestClient
 * with this object as callback. onRequestCompleted routes each finished request by resource path,
 * either to UserAsyncTask, which maps JSON into the provider and reloads fields before calling the
 * matching process method, or to check-in handling. readFromDB also keeps the device account, the
 * client access token and a sync status row in step with the stored user, so building the instance
 * has those side effects. Share methods write a composed message into the options Bundle and hand
 * it to the sharing adapters.
 */
package com.lorrirex.android.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.io.RestObjectLoader;
import com.lorrirex.android.io.RestObjectManager;
import com.lorrirex.android.io.RestObjectMapper;
import com.lorrirex.android.io.RestObjectMapperResult;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.io.RestResponse;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.syncadapter.GGSyncAdapter;
import com.yelp.parcelgen.JsonUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both request callbacks so one instance receives the completion of its own REST
 * requests and object loads. The constructor is private and instances come only from
 * getCurrentUser, so callers share the same fields and listener slots. Each flow keeps a single
 * listener slot, so starting a second request of the same kind before the first completes replaces
 * the first caller's listener.
 */
public class User implements RestRequest.OnRequestCompletedListener, RestObjectLoader.OnObjectLoadedListener {

    // Keys for sharing options
    public static final String SHARING_OPTIONS_TWITTER_KEY = "twitterSharing";
    /**
     * These keys name entries in the options Bundle passed to checkInToAirport and the share
     * methods. Text values are read with getString and numbers with getInt, so an absent numeric
     * key reads as 0.
     */
    public static final String SHARING_OPTIONS_FACEBOOK_KEY = "facebookSharing";
    public static final String SHARING_OPTIONS_FOURSQUARE_KEY = "foursquareSharing";
    /**
     * Every share method reads this entry as the user's own text and then overwrites it in the
     * same Bundle with the final message, so afterwards the caller's Bundle no longer holds the
     * original text.
     */
    public static final String SHARING_OPTIONS_MESSAGE_KEY = "sharingMessage";
    public static final String SHARING_OPTIONS_AIRPORT_NAME_KEY = "airportName";
    public static final String SHARING_OPTIONS_AIRPORT_CODE_KEY = "airportCode";
    /**
     * checkInToAirport reads this with getInt to build the check-in path; a missing entry yields 0
     * and therefore the path for airport 0.
     */
    public static final String SHARING_OPTIONS_AIRPORT_ID_KEY = "airportId";
    public static final String SHARING_OPTIONS_LOCATION_KEY = "locationString";
    public static final String SHARING_OPTIONS_ZONE_NAME_KEY = "zoneName";
    public static final String SHARING_OPTIONS_SERVICE_LOCATION_NAME_KEY = "serviceLocationName";
    /**
     * Read with getInt. A value of 0, which is also what a missing entry gives, makes the review
     * share methods use the tip wording instead of the review wording.
     */
    public static final String SHARING_OPTIONS_RATING_KEY = "rating";
    /**
     * Read with getInt by shareWaitTime and passed as the second format argument to both wait time
     * templates.
     */
    public static final String SHARING_OPTIONS_WAIT_TIME_KEY = "waitTime";
    public static final String SHARING_OPTIONS_SCORES_KEY = "scores";
    public static final String SHARING_OPTIONS_BODY_KEY = "body";
    public static final String SHARING_OPTIONS_FACEBOOK_ID = "facebookId";
    public static final String SHARING_OPTIONS_FOURSQUARE_ID = "foursquareId";
    public static final String SHARING_OPTIONS_GOWALLA_ID = "gowallaId";

    // Static variables
    private static User sCurrentUser;

    // Interfaces
    private WeakReference<OnSignupListener> mOnSignupListener;
    /**
     * Listener slots hold weak references, so a listener is reached only while the caller keeps
     * its own strong reference to it. If it has been collected, the callback is skipped without
     * notice. The process methods for signup, login, sync, lookup, reset, confirmation and
     * password change clear their slot after notifying.
     */
    private WeakReference<OnLoginListener> mOnLoginListener;
    private WeakReference<OnSyncListener> mOnSyncListener;
    private WeakReference<OnLoginLookupListener> mOnLoginLookupListener;
    private WeakReference<OnConfirmEmailListener> mOnConfirmEmailListener;
    private WeakReference<OnPasswordResetListener> mOnPasswordResetListener;
    private WeakReference<OnPasswordChangeListener> mOnPasswordChangeListener;
    private WeakReference<OnCheckInListener> mOnCheckInListener;
    /**
     * Held strongly, unlike the other listener fields. Each share call replaces it with a new
     * EventShareListener built for that call's options, and setOnShareListener reaches only the
     * current one.
     */
    private EventShareListener mEventShareListener;

    /**
     * Provider row id taken from the _id column in readFromDB. writeToDB addresses the row by
     * mUserId instead and never writes this value.
     */
    private int mId;
    /**
     * Server-side user id; 0 means no user row has been loaded. isAuthenticated, resetCurrentUser
     * and the /users/<id>.json paths all depend on it; for example, id 42 gives /users/42.json for
     * password change and sync.
     */
    private int mUserId;
    /**
     * Stored and read as a double in the device_model column, so it round-trips through the
     * provider as a number.
     */
    private double mDeviceModel;
    /**
     * mOriginalLogin and mOriginalEmailAddress receive the previous values only when changeUser
     * actually changes the matching field.
     */
    private String mLogin, mOriginalLogin;
    private String mEmailAddress, mOriginalEmailAddress;
    private String mFacebookId;
    private String mFacebookAccessToken;
    /**
     * writeToDB stores a null expiry as 0, and readFromDB always turns the stored long into a
     * Date. After a reload, a null expiry therefore comes back as the Date at epoch 0, not as
     * null.
     */
    private Date mFacebookAccessExpiresOn;
    private String mTwitterOAuthToken;
    private String mTwitterOAuthSecret;
    private String mFoursquareOAuthToken;
    private String mFoursquareOAuthSecret;
    private String mTripItOAuthToken;
    private String mTripItOAuthSecret;
    private String mGowallaOAuthToken;
    private String mGowallaRefreshToken;
    private String mKayakAuthToken;
    private String mKayakSessionId;
    private String mKayakClusterId;
    private String mDeviceName;
    private String mSystemName;
    private String mSystemVersion;
    private String mUDID;
    /**
     * Access token for the shared RestClient. readFromDB hands it to the client when it is
     * non-empty and uses it as the password of any device account it creates.
     */
    private String mAccessToken;
    private boolean mEmailsAllowed;
    private String mTwitterUsername;

    // Sharing adapters
    private FacebookSharingAdapter mFacebookAdapter;
    /**
     * The getters build these adapters lazily with the credentials held at that moment. Changing a
     * token through a setter later does not reach an adapter that already exists.
     */
    private TwitterSharingAdapter mTwitterAdapter;
    private FoursquareSharingAdapter mFoursquareAdapter;
    private TripItSharingAdapter mTripItAdapter;
    private KayakSharingAdapter mKayakAdapter;

    // System values
    private final Context mContext;
    /**
     * Used by isAuthenticated and readFromDB; the static account helpers fetch their own
     * AccountManager from the application context instead.
     */
    private final AccountManager mAccountManager;

    /**
     * The projection to use for accessing user data from a cursor.
     */
    private static final String[] PROJECTION = {
        "_id",
        "user_id",
        "login",
        "email_address",
        "facebook_id",
        "facebook_access_token",
        "facebook_access_expires_on",
        "twitter_username",
        "twitter_oauth_token",
        "twitter_oauth_secret",
        "foursquare_oauth_token",
        "foursquare_oauth_secret",
        "tripit_oauth_token",
        "tripit_oauth_secret",
        "gowalla_oauth_token",
        "gowalla_refresh_token",
        "kayak_auth_token",
        "kayak_cluster_id",
        "kayak_session_id",
        "emails_allowed",
        "device_model",
        "device_name",
        "system_name",
        "system_version",
        "udid",
        "access_token",
    };

    /**
     * Get the current user
     */
    public static synchronized User getCurrentUser(Context context) {
        // Synchronized on the class so two threads cannot each build a User. The first call also
        // runs readFromDB, with its provider queries and account changes, on the calling thread.
        if(sCurrentUser == null) {
            // Only the application context is kept, so the shared instance, which lives until
            // onLowMemory or a reset, holds no reference to a shorter-lived context such as an
            // activity.
            sCurrentUser = new User(context.getApplicationContext());
        }

        return sCurrentUser;
    }

    /**
     * Unload the current user
     */
    public static synchronized void onLowMemory() {
        // The next getCurrentUser rebuilds the user from the provider, so in-memory changes not
        // yet saved by writeToDB are dropped. Listeners registered on the old instance stay with
        // that instance.
        sCurrentUser = null;
    }

    /**
     * Retrieves whether has been authenticated
     */
    public boolean isAuthenticated() {
        // Authenticated means a loaded non-zero user id plus at least one device account of the
        // app's type, with none named default (ignoring case). Examples: accounts [traveler1] give
        // true, [Default] gives false, and no accounts gives false. The id check reads
        // sCurrentUser while the accounts come from this instance's AccountManager.
        boolean authenticated = false;

        // Authenticated only with a loaded user id and a non-default account
        if(sCurrentUser != null && sCurrentUser.mUserId != 0) {
            List<Account> accounts = Arrays.asList(mAccountManager.getAccountsByType("com.lorrirex.android"));
            boolean hasDefaultAccount = false;
            for(Account account : accounts) {
                // The flag is reassigned on each pass and the loop stops at the first match, so it
                // ends true only if some account is named default.
                hasDefaultAccount = account.name.equalsIgnoreCase("default");
                if(hasDefaultAccount) {
                    break;
                }
            }
            // The size check keeps an empty account list from counting as authenticated, even
            // though no default account was found in it.
            if(!hasDefaultAccount && accounts.size() > 0) {
                authenticated = true;
            }
        }

        return authenticated;
    }

    /**
     * Constructor is private for singleton
     */
    private User(Context context) {
        // Context and AccountManager must be set before readFromDB, which uses both. Beacon then
        // receives the login that was read, or null when the provider has no user row.
        mContext = context;
        mAccountManager = AccountManager.get(context);

        // Load user from DB
        readFromDB();

        // Set login on beacon
        Beacon.getSharedBeacon().setLogin(mLogin);
    }

    /**
     * Writes user to db
     */
    private void writeToDB() {
        // Put values in db
        ContentValues values = new ContentValues();
        // Copies the in-memory fields into a ContentValues keyed by the same column names that
        // PROJECTION reads back in readFromDB.
        values.put("user_id", mUserId);
        values.put("login", mLogin);
        values.put("email_address", mEmailAddress);
        values.put("facebook_id", mFacebookId);
        values.put("facebook_access_token", mFacebookAccessToken);
        values.put("twitter_username", mTwitterUsername);
        values.put("twitter_oauth_token", mTwitterOAuthToken);
        values.put("twitter_oauth_secret", mTwitterOAuthSecret);
        values.put("foursquare_oauth_token", mFoursquareOAuthToken);
        values.put("foursquare_oauth_secret", mFoursquareOAuthSecret);
        values.put("tripit_oauth_token", mTripItOAuthToken);
        values.put("tripit_oauth_secret", mTripItOAuthSecret);
        values.put("gowalla_oauth_token", mGowallaOAuthToken);
        values.put("gowalla_refresh_token", mGowallaRefreshToken);
        values.put("kayak_auth_token", mKayakAuthToken);
        values.put("kayak_session_id", mKayakSessionId);
        values.put("kayak_cluster_id", mKayakClusterId);
        values.put("device_model", mDeviceModel);
        values.put("device_name", mDeviceName);
        values.put("system_name", mSystemName);
        values.put("system_version", mSystemVersion);
        values.put("udid", mUDID);
        values.put("access_token", mAccessToken);
        // The expiry is stored as milliseconds since the epoch. Null maps to 0, so the column
        // always holds a number that readFromDB can turn into a Date.
        if(mFacebookAccessExpiresOn != null) {
            values.put("facebook_access_expires_on", mFacebookAccessExpiresOn.getTime());
        } else {
            values.put("facebook_access_expires_on", 0);
        }
        // update only changes an existing row matched by mUserId; nothing is inserted here. The
        // row itself comes from elsewhere, for example the batch that mapUserFromResponse applies.
        // With mUserId 0 the URI names user 0.
        mContext.getContentResolver().update(GGProviderContract.Users.buildUserPkUri(mUserId),
            values, null, null);
    }

    /**
     * Reads user from db
     */
    private void readFromDB() {
        // Read from database
        Cursor cursor = mContext.getContentResolver().query(GGProviderContract.Users.CONTENT_URI,
                PROJECTION, null, null, null);
        // query can return null. In that case every field keeps its current value and no account
        // or sync setup happens.
        if(cursor != null) {
            try {
                // Only the first row is read, since the query has no selection. An empty table
                // leaves the fields unchanged, so a fresh instance keeps mUserId 0. Columns are
                // looked up by name with getColumnIndexOrThrow, so reading a column that
                // PROJECTION lacks throws IllegalArgumentException.
                if(cursor.moveToFirst()) {
                    mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    mUserId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                    mLogin = cursor.getString(cursor.getColumnIndexOrThrow("login"));
                    mEmailAddress = cursor.getString(cursor.getColumnIndexOrThrow("email_address"));
                    mFacebookId = cursor.getString(cursor.getColumnIndexOrThrow("facebook_id"));
                    mFacebookAccessToken = cursor.getString(cursor.getColumnIndexOrThrow("facebook_access_token"));
                    mFacebookAccessExpiresOn = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("facebook_access_expires_on")));
                    mTwitterUsername = cursor.getString(cursor.getColumnIndexOrThrow("twitter_username"));
                    mTwitterOAuthToken = cursor.getString(cursor.getColumnIndexOrThrow("twitter_oauth_token"));
                    mTwitterOAuthSecret = cursor.getString(cursor.getColumnIndexOrThrow("twitter_oauth_secret"));
                    mFoursquareOAuthToken = cursor.getString(cursor.getColumnIndexOrThrow("foursquare_oauth_token"));
                    mFoursquareOAuthSecret = cursor.getString(cursor.getColumnIndexOrThrow("foursquare_oauth_secret"));
                    mTripItOAuthToken = cursor.getString(cursor.getColumnIndexOrThrow("tripit_oauth_token"));
                    mTripItOAuthSecret = cursor.getString(cursor.getColumnIndexOrThrow("tripit_oauth_secret"));
                    mGowallaOAuthToken = cursor.getString(cursor.getColumnIndexOrThrow("gowalla_oauth_token"));
                    mGowallaRefreshToken = cursor.getString(cursor.getColumnIndexOrThrow("gowalla_refresh_token"));
                    mKayakAuthToken = cursor.getString(cursor.getColumnIndexOrThrow("kayak_auth_token"));
                    mKayakSessionId = cursor.getString(cursor.getColumnIndexOrThrow("kayak_session_id"));
                    mKayakClusterId = cursor.getString(cursor.getColumnIndexOrThrow("kayak_cluster_id"));
                    mDeviceModel = cursor.getDouble(cursor.getColumnIndexOrThrow("device_model"));
                    mDeviceName = cursor.getString(cursor.getColumnIndexOrThrow("device_name"));
                    mSystemName = cursor.getString(cursor.getColumnIndexOrThrow("system_name"));
                    mSystemVersion = cursor.getString(cursor.getColumnIndexOrThrow("system_version"));
                    mUDID = cursor.getString(cursor.getColumnIndexOrThrow("udid"));
                    mAccessToken = cursor.getString(cursor.getColumnIndexOrThrow("access_token"));

                    // Set access token on http client
                    if(mAccessToken != null && mAccessToken.length() > 0) {
                        // Putting the token on the shared client lets later requests from any
                        // caller carry it. A null or empty token leaves whatever the client
                        // already had.
                        RestClient client = RestClient.getSharedClient("https://production.travelguide.example", mContext);
                        client.setAccessToken(mAccessToken);
                    }

                    // Setup account, if not already created
                    Account[] accounts = mAccountManager.getAccountsByType("com.lorrirex.android");
                    // Looks for an account whose name equals the stored login, ignoring case. A
                    // login of Traveler therefore matches an account named traveler, and nothing
                    // is changed.
                    boolean accountExists = false;
                    for(Account account : accounts) {
                        accountExists = account.name.equalsIgnoreCase(mLogin);
                        if(accountExists) {
                            break;
                        }
                    }

                    // Didn't find an existing account, add one
                    if(!accountExists) {
                        // When the stored login has no account, every account of the type is
                        // removed first, including a default one from setupDefaultAccount, leaving
                        // only the one added below. removeAccount is passed no callback or
                        // handler, so the removals are not waited on.
                        if(accounts.length > 0) {
                            for(Account a : accounts) {
                                mAccountManager.removeAccount(a, null, null);
                            }
                        }
                        Account account = new Account(mLogin, "com.lorrirex.android");
                        // The access token becomes the account password. addAccountExplicitly
                        // returns false if the account exists or cannot be added, and then the
                        // sync settings are left alone.
                        boolean didCreateAccount = mAccountManager.addAccountExplicitly(account, mAccessToken, null);
                        if(didCreateAccount) {
                            // Automatic and periodic sync are set up only while automatic sync is
                            // off, so an account that already syncs automatically gets no second
                            // periodic registration.
                            if(!ContentResolver.getSyncAutomatically(account, "com.lorrirex.android")) {
                                ContentResolver.setSyncAutomatically(account, "com.lorrirex.android", true);
                                ContentResolver.addPeriodicSync(account, "com.lorrirex.android", new Bundle(), GGSyncAdapter.PERIODIC_SYNC_FREQUENCY);
                            }
                        }
                    }

                    // Add to SyncStatus table
                    Uri syncStatusUri = null;
                    // The sync status row is keyed by the user's URI string, such as the URI from
                    // buildUserPkUri(42).
                    ContentValues values = new ContentValues();
                    values.put("uri", GGProviderContract.Users.buildUserPkUri(mUserId).toString());
                    // A constraint violation means a row for this URI already exists. The
                    // exception is swallowed and syncStatusUri stays null.
                    try {
                        syncStatusUri = mContext.getContentResolver().insert(GGProviderContract.SyncStatus.CONTENT_URI, values);
                    } catch(SQLiteConstraintException scex) {
                        // Sync Status row already exists
                    }

                    // If inserted a sync status row, request sync
                    if(syncStatusUri != null) {
                        // A sync is requested only when a new status row was inserted, so repeated
                        // reads of the same user trigger one sync rather than one per read.
                        GGSyncAdapter.requestSync();
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if a column lookup throws.
                cursor.close();
            }
        }
    }

    /**
     * Maps server response to local db
     */
    private void mapUserFromResponse(RestResponse response) {
        // Non-JSON responses are ignored and nothing is written to the provider.
        if(response.isJSON()) {
            ArrayList<RestObjectMapperResult> results = null;
            try {
                RestObjectManager objectManager = RestObjectManager.getSharedManager("https://production.travelguide.example", mContext);
                // Mappings are installed on demand because the shared manager can exist without
                // them; sync and ScoreAsyncTask make the same check.
                if(!objectManager.hasMappings()) {
                    GGApplication.setupObjectManager();
                }
                // mapFromResponse turns the JSON into RestObjectMapperResult entries, and each
                // entry builds one ContentProviderOperation for the batch below.
                results = objectManager.getMapper().mapFromResponse(response, mContext);
            } catch (RestObjectMapper.RestObjectMapperException e) {
                // Mapping errors become an unchecked exception. On the UserAsyncTask path they
                // propagate out of doInBackground rather than reaching a listener, whereas
                // ScoreAsyncTask logs the same error and continues.
                throw new RuntimeException(e);
            }

            if(results != null) {
                // Build array of database operations
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(results.size());
                for(RestObjectMapperResult result : results) {
                    batch.add(result.build());
                }

                // Apply batch of operations
                try {
                    // The batch runs against the app's provider authority. RemoteException and
                    // OperationApplicationException are rethrown unchecked and propagate to the
                    // caller.
                    mContext.getContentResolver().applyBatch("com.lorrirex.android", batch);
                } catch (RemoteException re) {
                    throw new RuntimeException("Failed to apply batch", re);
                } catch (OperationApplicationException oae) {
                    throw new RuntimeException("Failed to apply batch", oae);
                }
            }
        }
    }

    /**
     * SIGNUP
     */

    public interface OnSignupListener {
        /**
         * onSignupFailed receives null for an unavailable service or a transport failure, and the
         * server message for an unprocessable-entity response. It receives the
         * json_response_expected text for a created response without JSON, and a status-formatted
         * text otherwise.
         */
        public void onSignupSucceeded();
        public void onSignupFailed(String error);
    }

    public void setOnSignupListener(OnSignupListener listener) {
        // Passing null stores a WeakReference to null rather than clearing the field, which is why
        // callers test both the reference and get() before calling.
        mOnSignupListener = new WeakReference<OnSignupListener>(listener);
    }

    /**
     * Signup new user
     *
     * @param login The login of the new user
     * @param password The password for the new user
     * @param emailAddress The email address of the new user
     * @param listener The listener to pass signup result to
     */
    public static void signup(String login, String password, String emailAddress, Context context, OnSignupListener listener) {
        // All three values must be non-null and non-empty; otherwise the method returns with no
        // request and no listener callback.
        if(login != null && login.length() > 0 && password != null && password.length() > 0
                && emailAddress != null && emailAddress.length() > 0) {
            // Reset current user, signup new user
            resetCurrentUser();
            // resetCurrentUser drops the old user's accounts and, for a non-zero id, its data.
            // When the old id was 0 the singleton is kept, so this may return the same instance
            // rather than a new one.
            User user = User.getCurrentUser(context);
            user.setOnSignupListener(listener);
            // Login and email are set before the request so that a failed signup can clear them.
            // On success, readFromDB in UserAsyncTask overwrites them with the stored values.
            user.mLogin = login;
            user.mEmailAddress = emailAddress;

            // Setup parameters
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            // The fields are nested under user[...] for the create call. The password is sent but
            // never stored on this object.
            params.add(new BasicNameValuePair("user[login]", login));
            params.add(new BasicNameValuePair("user[password]", password));
            params.add(new BasicNameValuePair("user[email_address]", emailAddress));

            // Create request
            RestClient client = RestClient.getSharedClient("https://production.travelguide.example", context);
            // This User is the request callback, so the response arrives through
            // onRequestCompleted and then UserAsyncTask.
            client.post("/users.json", params, user);
        }
    }

    private void processSignupResponse(RestResponse response) {
        // Signup counts as successful only for a created status with a JSON body. A created
        // response without JSON is reported as a failure.
        if(response != null && response.isCreated()) {
            if(response.isJSON()) {
                if(mOnSignupListener != null && mOnSignupListener.get() != null) {
                    mOnSignupListener.get().onSignupSucceeded();
                }
            } else {
                // Failed to create user
                mLogin = null;
                // Every failure branch clears both the login and the email that signup set, so the
                // shared user keeps no half-created identity.
                mEmailAddress = null;
                if(mOnSignupListener != null && mOnSignupListener.get() != null) {
                    mOnSignupListener.get().onSignupFailed(mContext.getString(R.string.json_response_expected));
                }
            }
        } else if(response != null && response.isUnprocessableEntity()) {
            // Failed to create user
            mLogin = null;
            mEmailAddress = null;
            // For an unprocessable-entity response, the server's error message is passed through
            // as it is, possibly null.
            String errorString = response.getErrorMessage();
            if(mOnSignupListener != null && mOnSignupListener.get() != null) {
                mOnSignupListener.get().onSignupFailed(errorString);
            }
        } else if(response != null && response.isServiceUnavailable()) {
            // Failed to create user
            mLogin = null;
            mEmailAddress = null;
            if(mOnSignupListener != null && mOnSignupListener.get() != null) {
                mOnSignupListener.get().onSignupFailed(null);
            }
        } else {
            // Failed to create user
            mLogin = null;
            mEmailAddress = null;
            // The status code fills the format; with no response at all the code shown is 0. For
            // example, a 500 response formats 500 into user_error_format_signup.
            String errorString = String.format(mContext.getString(R.string.user_error_format_signup),
                response != null ? response.getStatusCode() : 0);
            if(mOnSignupListener != null && mOnSignupListener.get() != null) {
                mOnSignupListener.get().onSignupFailed(errorString);
            }
        }

        // Reset signup listener
        setOnSignupListener(null);
    }

    /**
     * LOGIN
     */

    public interface OnLoginListener {
        /**
         * onLoginFailed gets null for an unavailable service or a transport failure, and the
         * server message for an unauthorized response. It gets the json_response_expected text for
         * a success without JSON, and a status-formatted text otherwise.
         */
        public void onLoginSucceeded();
        public void onLoginFailed(String error);
    }

    public void setOnLoginListener(OnLoginListener listener) {
        mOnLoginListener = new WeakReference<OnLoginListener>(listener);
    }

    /**
     * Login user
     *
     * @param login The user's login
     * @param password The user's password
     * @param listener A listener for login response
     */
    public static void login(String login, String password, Context context, OnLoginListener listener) {
        // Null or empty credentials return without a request or callback.
        if(login != null && login.length() > 0 && password != null && password.length() > 0) {
            // Reset the user if not authenticated
            User user = User.getCurrentUser(context);
            // An authenticated user is kept, so logging in again while signed in does not wipe
            // stored data. Otherwise resetCurrentUser removes the accounts and, for a non-zero id,
            // the stored rows.
            if(!user.isAuthenticated()) {
                resetCurrentUser();
            }
            // Fetched again because the reset may have cleared the singleton, and the instance
            // that will receive the callback must hold the listener and login.
            user = User.getCurrentUser(context);

            // Set permanent values
            user.setOnLoginListener(listener);
            // Set before the response so the failure branches can clear it; successful mapping
            // followed by readFromDB replaces it with the stored value.
            user.mLogin = login;

            // Setup parameters
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("login", login));
            params.add(new BasicNameValuePair("password", password));

            // Create request
            RestClient client = RestClient.getSharedClient("https://production.travelguide.example", context);
            // Uses the /logins.json path, which onRequestCompleted and onRequestFailed route to
            // login handling.
            client.post("/logins.json", params, user);
        }
    }

    /**
     * Login user synchronously
     *
     * @param login The user's login
     * @param password The user's password
     */
    public static boolean loginSynchronously(String login, String password, Context context) {
        // Unlike login, this checks no credentials and resets nothing first, and it blocks the
        // calling thread until executeSynchronously returns.
        User user = User.getCurrentUser(context);

        // Set permanent values
        user.mLogin = login;

        // Setup parameters
        RestClient client = RestClient.getSharedClient("https://production.travelguide.example", context);
        // Built with no listener and the /logins path; the result is read inline below through
        // getResponse.
        RestRequest restReq = client.requestWithResourcePath("/logins", null);
        restReq.addParam("login", login);
        restReq.addParam("password", password);
        restReq.setRequestMethod(RestRequest.RequestMethod.POST);

        // Create request
        restReq.executeSynchronously();

        RestResponse resp = restReq.getResponse();

        // Process response
        if(resp != null && resp.isSuccessful() && resp.isJSON()) {
            // Setup user
            user.mapUserFromResponse(restReq.getResponse());
            // readFromDB loads the mapped row and runs the account and sync setup; writeToDB then
            // writes the loaded fields back to the same row.
            user.readFromDB();
            user.writeToDB();
        }

        // Notify listener
        user.processLoginResponse(resp);

        // The returned flag follows isSuccessful. The listener path in processLoginResponse
        // reports success only for a successful response with a JSON body, so the two differ for a
        // successful response that is not JSON.
        return resp != null && resp.isSuccessful();
    }

    private void processLoginResponse(RestResponse response) {
        // Login succeeds on any successful response with a JSON body, the same responses that
        // loginSynchronously and UserAsyncTask store. Every failure branch clears the login that
        // login set.
        if(response != null && response.isSuccessful()) {
            if(response.isJSON()) {
                if(mOnLoginListener != null && mOnLoginListener.get() != null) {
                    mOnLoginListener.get().onLoginSucceeded();
                }
            } else {
                // Failed to log in
                mLogin = null;
                if(mOnLoginListener != null && mOnLoginListener.get() != null) {
                    mOnLoginListener.get().onLoginFailed(mContext.getString(R.string.json_response_expected));
                }
            }
        } else if(response != null && response.isUnauthorized()) {
            // Failed to log in
            mLogin = null;
            // An unauthorized response passes the server's error message, possibly null, to the
            // listener.
            String errorString = response.getErrorMessage();
            if(mOnLoginListener != null && mOnLoginListener.get() != null) {
                mOnLoginListener.get().onLoginFailed(errorString);
            }
        } else if(response != null && response.isServiceUnavailable()) {
            // Failed to log in
            mLogin = null;
            if(mOnLoginListener != null && mOnLoginListener.get() != null) {
                mOnLoginListener.get().onLoginFailed(null);
            }
        } else {
            // Failed to log in
            mLogin = null;
            // Uses the login format string; a missing response formats code 0.
            String errorString = String.format(mContext.getString(R.string.user_error_format_login),
                response != null ? response.getStatusCode() : 0);
            if(mOnLoginListener != null && mOnLoginListener.get() != null) {
                mOnLoginListener.get().onLoginFailed(errorString);
            }
        }

        // Reset login listener
        setOnLoginListener(null);
    }

    /**
     * SYNC
     */

    public interface OnSyncListener {
        /**
         * onSyncFailed receives the user_error_sync text for an unsuccessful response, and null
         * when the object load itself fails.
         */
        public void onSyncSucceeded();
        public void onSyncFailed(String error);
    }

    public void setOnSyncListener(OnSyncListener listener) {
        mOnSyncListener = new WeakReference<OnSyncListener>(listener);
    }

    /**
     * Save changes to database and sync changes to server
     *
     * @param listener A listener for sync response
     */
    public void sync(OnSyncListener listener) {
        // Write to database before syncing
        writeToDB();

        // Set listener
        setOnSyncListener(listener);

        // Sync to server
        RestObjectManager objectManager = RestObjectManager.getSharedManager("https://production.travelguide.example", mContext);
        if(!objectManager.hasMappings()) {
            GGApplication.setupObjectManager();
        }
        // writeToDB runs first so the provider row named by this URI holds the current fields when
        // putObject is called. This User is the loader listener, so results arrive in
        // onObjectLoadCompleted or onObjectLoadFailed.
        objectManager.putObject(GGProviderContract.Users.buildUserPkUri(mUserId), this);
    }

    private void processSyncResponse(RestResponse response) {
        // Any successful response counts, JSON or not. onObjectLoadCompleted has already run
        // readFromDB before this method is called.
        if(response != null && response.isSuccessful()) {
            if(mOnSyncListener != null && mOnSyncListener.get() != null) {
                mOnSyncListener.get().onSyncSucceeded();
            }
        } else {
            if(mOnSyncListener != null && mOnSyncListener.get() != null) {
                mOnSyncListener.get().onSyncFailed(mContext.getString(R.string.user_error_sync));
            }
        }

        // Reset sync listener
        setOnSyncListener(null);
    }

    /**
     * LOGOUT
     */

    /**
     * Log the user out
     */
    public static void logout() {
        // Reset current user
        resetCurrentUser();

        // Setup new default account
        setupDefaultAccount();
    }

    /**
     * Setup default account
     */
    public static void setupDefaultAccount() {
        // Static and independent of any User instance, so it takes the application context from
        // GGApplication.
        AccountManager accountManager = AccountManager.get(GGApplication.getContext());
        Account[] accounts = accountManager.getAccountsByType("com.lorrirex.android");
        // A default account is added only when no account of the type exists, so it never sits
        // beside a signed-in user's account; isAuthenticated treats that name as signed out.
        if(accounts.length == 0) {
            Account account = new Account("default", "com.lorrirex.android");
            // The default account is created with no password.
            boolean didCreateAccount = accountManager.addAccountExplicitly(account, null, null);
            if(didCreateAccount) {
                if(!ContentResolver.getSyncAutomatically(account, "com.lorrirex.android")) {
                    ContentResolver.setSyncAutomatically(account, "com.lorrirex.android", true);
                    ContentResolver.addPeriodicSync(account, "com.lorrirex.android", new Bundle(), GGSyncAdapter.PERIODIC_SYNC_FREQUENCY);
                }
            }
        }
    }

    /**
     * Reset the current user
     */
    private static void resetCurrentUser() {
        // Get context
        Context context = GGApplication.getContext();

        // Delete the accounts for this app
        AccountManager accountManager = AccountManager.get(context);
        // Every account of the type is removed, the default one included, before the data cleanup;
        // logout then adds a new default account.
        List<Account> accounts = Arrays.asList(accountManager.getAccountsByType("com.lorrirex.android"));
        for(Account account : accounts) {
            accountManager.removeAccount(account, null, null);
        }

        // Clear database data for current user
        User currentUser = User.getCurrentUser(context);
        // getCurrentUser builds a User from the provider when none is loaded, which runs
        // readFromDB with its account setup. Rows are deleted and the singleton is cleared only
        // when the loaded id is non-zero; with id 0 the existing instance is kept.
        if(currentUser.getUserId() != 0) {
            // Delete bookmarks
            context.getContentResolver().delete(GGProviderContract.Bookmarks.CONTENT_URI, "user_id=?",
                    new String[] { String.valueOf(currentUser.getUserId()) });

            // Delete trips
            context.getContentResolver().delete(GGProviderContract.Trips.CONTENT_URI, "user_id=?",
                    new String[] { String.valueOf(currentUser.getUserId()) });

            // Delete legs
            context.getContentResolver().delete(GGProviderContract.Legs.CONTENT_URI, null, null);

            // Delete segments
            context.getContentResolver().delete(GGProviderContract.Segments.CONTENT_URI, null, null);

            // Delete scores
            context.getContentResolver().delete(GGProviderContract.Scores.CONTENT_URI, "user_id=?",
                    new String[] { String.valueOf(currentUser.getUserId()) });

            // Delete user
            context.getContentResolver().delete(GGProviderContract.Users.CONTENT_URI, "user_id=?",
                    new String[] { String.valueOf(currentUser.getUserId()) });

            // Reset HTTP client
            RestClient client = RestClient.getSharedClient("https://production.travelguide.example", context);
            // Later requests on the shared client go out without the token. Legs and segments
            // above are deleted in full with no user filter, while bookmarks, trips, scores and
            // the user row are filtered by user_id.
            client.setAccessToken(null);

            // Reset the current user
            sCurrentUser = null;
        }
    }

    /**
     * LOGIN LOOKUP
     */

    public interface OnLoginLookupListener {
        /**
         * onLoginLookupFailed gets the email-not-found text for a not-found response, and null for
         * an unavailable service or a transport failure. Any other failure gets the
         * user_error_login_lookup text.
         */
        public void onLoginLookupSucceeded();
        public void onLoginLookupFailed(String error);
    }

    public void setOnLoginLookupListener(OnLoginLookupListener listener) {
        mOnLoginLookupListener = new WeakReference<OnLoginLookupListener>(listener);
    }

    /**
     * Requests the login details for the email address
     *
     * @param emailAddress The user's email address
     * @param listener A listener for login lookup response
     */
    public void lookupLogin(String emailAddress, OnLoginLookupListener listener) {
        // A null or empty address returns silently; the listener is neither stored nor called.
        if(emailAddress != null && emailAddress.length() > 0) {
            // Set listener
            setOnLoginLookupListener(listener);

            // Setup parameters
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email_address", emailAddress));

            // Create request
            RestClient client = RestClient.getSharedClient("https://production.travelguide.example", mContext);
            // The listener hears only success or failure. Any successful JSON body is mapped into
            // the provider by UserAsyncTask, and no data is handed to the listener.
            client.post("/users/retrieve_username.json", params, this);
        }
    }

    private void processLoginLookupResponse(RestResponse response) {
        if(response != null && response.isSuccessful()) {
            if(mOnLoginLookupListener != null && mOnLoginLookupListener.get() != null) {
                mOnLoginLookupListener.get().onLoginLookupSucceeded();
            }
        } else if(response != null && response.isNotFound()) {
            if(mOnLoginLookupListener != null && mOnLoginLookupListener.get() != null) {
                mOnLoginLookupListener.get().onLoginLookupFailed(mContext.getString(R.string.user_error_email_address_not_found));
            }
        } else if(response != null && response.isServiceUnavailable()) {
            if(mOnLoginLookupListener != null && mOnLoginLookupListener.get() != null) {
                mOnLoginLookupListener.get().onLoginLookupFailed(null);
            }
        } else {
            if(mOnLoginLookupListener != null && mOnLoginLookupListener.get() != null) {
                mOnLoginLookupListener.get().onLoginLookupFailed(mContext.getString(R.string.user_error_login_lookup));
            }
        }

        // Reset login lookup listener
        setOnLoginLookupListener(null);
    }

    /**
     * PASSWORD RESET REQUEST
     */

    public interface OnPasswordResetListener {
        /**
         * onPasswordResetFailed tells apart a not-found response, an unprocessable entity
         * (verification required text), an unavailable service (null) and other failures.
         */
        public void onPasswordResetSucceeded();
        public void onPasswordResetFailed(String error);
    }

    public void setOnPasswordResetListener(OnPasswordResetListener listener) {
        mOnPasswordResetListener = new WeakReference<OnPasswordResetListener>(listener);
    }

    /**
     * Requests a password reset for the email address
     *
     * @param emailAddress The user's email address
     * @param listener A listener for password reset response
     */
    public void requestPasswordReset(String emailAddress, OnPasswordResetListener listener) {
        if(emailAddress != null && emailAddress.length() > 0) {
            // Set listener
            setOnPasswordResetListener(listener);

            // Setup parameters
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email_address", emailAddress));

            // Create request
            RestClient client = RestClient.getSharedClient("https://production.travelguide.example", mContext);
            client.post("/password_resets.json", params, this);
        }
    }

    private void processPasswordResetResponse(RestResponse response) {
        // Success requires a created status here, not just any successful one.
        if(response != null && response.isCreated()) {
            if(mOnPasswordResetListener != null && mOnPasswordResetListener.get() != null) {
                mOnPasswordResetListener.get().onPasswordResetSucceeded();
            }
        } else if(response != null && response.isNotFound()) {
            if(mOnPasswordResetListener != null && mOnPasswordResetListener.get() != null) {
                mOnPasswordResetListener.get().onPasswordResetFailed(mContext.getString(R.string.user_error_email_address_not_found));
            }
        } else if(response != null && response.isUnprocessableEntity()) {
            if(mOnPasswordResetListener != null && mOnPasswordResetListener.get() != null) {
                mOnPasswordResetListener.get().onPasswordResetFailed(mContext.getString(R.string.user_error_email_verification_required));
            }
        } else if(response != null && response.isServiceUnavailable()) {
            if(mOnPasswordResetListener != null && mOnPasswordResetListener.get() != null) {
                mOnPasswordResetListener.get().onPasswordResetFailed(null);
            }
        } else {
            if(mOnPasswordResetListener != null && mOnPasswordResetListener.get() != null) {
                mOnPasswordResetListener.get().onPasswordResetFailed(mContext.getString(R.string.user_error_password_reset));
            }
        }

        // Reset password reset listener
        setOnPasswordResetListener(null);
    }

    /**
     * EMAIL VERIFICATION NOTIFICATION REQUEST
     */

    public interface OnConfirmEmailListener {
        /**
         * onConfirmEmailSucceeded follows any successful status. Failures give null for an
         * unavailable service or a transport failure, and the user_error_email_confirmation text
         * otherwise.
         */
        public void onConfirmEmailSucceeded();
        public void onConfirmEmailFailed(String error);
    }

    public void setOnConfirmEmailListener(OnConfirmEmailListener listener) {
        mOnConfirmEmailListener = new WeakReference<OnConfirmEmailListener>(listener);
    }

    /**
     * Requests email confirmation be sent
     *
     * @param emailAddress The user's email address
     * @param listener A listener for email confirmation response
     */
    public void requestEmailConfirmation(String emailAddress, OnConfirmEmailListener listener) {
        if(emailAddress != null && emailAddress.length() > 0) {
            // Set listener
            setOnConfirmEmailListener(listener);

            // Setup parameters
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email_address", emailAddress));

            // Create request
            RestClient client = RestClient.getSharedClient("https://production.travelguide.example", mContext);
            client.post("/email_verifications/send_verification_email.json", params, this);
        }
    }

    private void processEmailConfirmationResponse(RestResponse response) {
        if(response != null && response.isSuccessful()) {
            if(mOnConfirmEmailListener != null && mOnConfirmEmailListener.get() != null) {
                mOnConfirmEmailListener.get().onConfirmEmailSucceeded();
            }
        } else if(response != null && response.isServiceUnavailable()) {
            if(mOnConfirmEmailListener != null && mOnConfirmEmailListener.get() != null) {
                mOnConfirmEmailListener.get().onConfirmEmailFailed(null);
            }
        } else {
            if(mOnConfirmEmailListener != null && mOnConfirmEmailListener.get() != null) {
                mOnConfirmEmailListener.get().onConfirmEmailFailed(mContext.getString(R.string.user_error_email_confirmation));
            }
        }

        // Reset email confirmation listener
        setOnConfirmEmailListener(null);
    }

    /**
     * CHANGE USER (LOGIN/EMAIL)
     */

    /**
     * Change the login and/or email_address of the user
     *
     * @param login The new login for the user
     * @param emailAddress The new email address for the user
     * @param listener A listener for change user response
     */
    public void changeUser(String login, String emailAddress, OnSyncListener listener) {
        // See if there are any changes
        boolean didMakeChange = false;
        // Comparisons ignore case, so changing traveler to Traveler counts as unchanged. A null or
        // empty argument leaves that field alone.
        if(login != null && login.length() > 0 && !login.equalsIgnoreCase(mLogin)) {
            // Keeps the previous value before it is replaced, so mOriginalLogin reflects the login
            // before this change.
            mOriginalLogin = new String(mLogin);
            mLogin = login;
            didMakeChange = true;
        }
        if(emailAddress != null && emailAddress.length() > 0 && !emailAddress.equalsIgnoreCase(mEmailAddress)) {
            mOriginalEmailAddress = new String(mEmailAddress);
            mEmailAddress = emailAddress;
            didMakeChange = true;
        }

        // Sync changes, or notify listener of failure
        if(didMakeChange) {
            // sync writes the new values to the provider and then puts them to the server; the
            // listener is notified through processSyncResponse.
            sync(listener);
        } else {
            // With nothing changed, the listener is called at once on the calling thread and no
            // request is made, so this branch needs a non-null listener.
            listener.onSyncFailed(mContext.getString(R.string.user_error_change_user_unchanged));
        }
    }

    /**
     * PASSWORD CHANGE REQUEST
     */

    public interface OnPasswordChangeListener {
        /**
         * onPasswordChangeFailed receives the missing-params text synchronously for an empty
         * password, null for an unavailable service, and the user_error_change_password text
         * otherwise.
         */
        public void onPasswordChangeSucceeded();
        public void onPasswordChangeFailed(String error);
    }

    public void setOnPasswordChangeListener(OnPasswordChangeListener listener) {
        mOnPasswordChangeListener = new WeakReference<OnPasswordChangeListener>(listener);
    }

    /**
     * Change the password of the user
     *
     * @param password The new password for the user
     * @param listener A listener for change password response
     */
    public void changePassword(String password, OnPasswordChangeListener listener) {
        if(password != null && password.length() > 0) {
            // Set listener
            setOnPasswordChangeListener(listener);

            // Setup parameters
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("user[password]", password));

            // Create request
            RestClient client = RestClient.getSharedClient("https://production.travelguide.example", mContext);
            // The PUT path embeds mUserId, for example /users/42.json. onRequestCompleted and
            // UserAsyncTask match the same formatted path using the id current at completion.
            client.put(String.format("/users/%d.json", mUserId), params, this);
        } else {
            // An empty password fails immediately, and the listener is never stored.
            listener.onPasswordChangeFailed(mContext.getString(R.string.user_error_change_password_missing_params));
        }
    }

    private void processPasswordChangeResponse(RestResponse response) {
        if(response != null && response.isSuccessful()) {
            if(mOnPasswordChangeListener != null && mOnPasswordChangeListener.get() != null) {
                mOnPasswordChangeListener.get().onPasswordChangeSucceeded();
            }
        } else if(response != null && response.isServiceUnavailable()) {
            if(mOnPasswordChangeListener != null && mOnPasswordChangeListener.get() != null) {
                mOnPasswordChangeListener.get().onPasswordChangeFailed(null);
            }
        } else {
            if(mOnPasswordChangeListener != null && mOnPasswordChangeListener.get() != null) {
                mOnPasswordChangeListener.get().onPasswordChangeFailed(mContext.getString(R.string.user_error_change_password));
            }
        }

        // Reset password change listener
        setOnPasswordChangeListener(null);
    }

    /**
     * RESPONSES
     */

    @Override
    public void onRequestCompleted(RestRequest request) {
        // Get sent-to resource path since it could be one of a few paths
        if(request.wasSentToResourcePath("/logins.json") || request.wasSentToResourcePath("/users.json")
                || request.wasSentToResourcePath("/users/retrieve_username.json")
                || request.wasSentToResourcePath("/password_resets.json")
                || request.wasSentToResourcePath("/email_verifications/send_verification_email.json")
                || request.wasSentToResourcePath(String.format("/users/%d.json", mUserId))) {
            // Requests requiring some object mapping
            new UserAsyncTask().execute(request);
        } else {
            // Check-in requests
            processCheckInResponse(request);
        }
    }

    /**
     * Transport failures notify with a null message on the five fixed account paths. Other paths,
     * such as password change and check-in requests, notify no listener here, and no listener slot
     * is cleared.
     */
    @Override
    public void onRequestFailed(RestRequest request) {
        // Get sent-to resource path since it could be one of a few paths
        if(request.wasSentToResourcePath("/logins.json")) {
            if(mOnLoginListener != null && mOnLoginListener.get() != null) {
                mOnLoginListener.get().onLoginFailed(null);
            }
        } else if(request.wasSentToResourcePath("/users.json")) {
            if(mOnSignupListener != null && mOnSignupListener.get() != null) {
                mOnSignupListener.get().onSignupFailed(null);
            }
        } else if(request.wasSentToResourcePath("/users/retrieve_username.json")) {
            if(mOnLoginLookupListener != null && mOnLoginLookupListener.get() != null) {
                mOnLoginLookupListener.get().onLoginLookupFailed(null);
            }
        } else if(request.wasSentToResourcePath("/password_resets.json")) {
            if(mOnPasswordResetListener != null && mOnPasswordResetListener.get() != null) {
                mOnPasswordResetListener.get().onPasswordResetFailed(null);
            }
        } else if(request.wasSentToResourcePath("/email_verifications/send_verification_email.json")) {
            if(mOnConfirmEmailListener != null && mOnConfirmEmailListener.get() != null) {
                mOnConfirmEmailListener.get().onConfirmEmailFailed(null);
            }
        }
    }

    /**
     * Runs mapping and the provider reload off the main thread, then dispatches on the main thread
     * to the process method chosen by the request path. onRequestCompleted sends here every
     * request on one of the account paths, including /users/<mUserId>.json, and handles anything
     * else as a check-in.
     */
    private class UserAsyncTask extends AsyncTask<RestRequest, Void, RestRequest> {

        @Override
        protected RestRequest doInBackground(RestRequest... requests) {
            // Got a response
            RestRequest request = null;
            // Only the first request is used; an empty array returns null.
            if(requests.length != 0) {
                request = requests[0];
                RestResponse response = request.getResponse();
                // Only successful JSON responses are mapped and reloaded. Failed or non-JSON
                // responses reach the process methods with the stored user unchanged.
                if(response != null && response.isSuccessful() && response.isJSON()) {
                    mapUserFromResponse(response);
                    // Reloading after mapping makes fields such as mUserId and mAccessToken
                    // reflect the server's data before any listener runs.
                    readFromDB();
                }
            }

            return request;
        }

        @Override
        protected void onPostExecute(RestRequest request) {
            // Paths are checked in the same order as in onRequestCompleted. The final check
            // rebuilds /users/<id>.json from mUserId, which readFromDB in doInBackground may just
            // have changed.
            if(request.wasSentToResourcePath("/logins.json")) {
                processLoginResponse(request.getResponse());
            } else if(request.wasSentToResourcePath("/users.json")) {
                processSignupResponse(request.getResponse());
            } else if(request.wasSentToResourcePath("/users/retrieve_username.json")) {
                processLoginLookupResponse(request.getResponse());
            } else if(request.wasSentToResourcePath("/password_resets.json")) {
                processPasswordResetResponse(request.getResponse());
            } else if(request.wasSentToResourcePath("/email_verifications/send_verification_email.json")) {
                processEmailConfirmationResponse(request.getResponse());
            } else if(request.wasSentToResourcePath(String.format("/users/%d.json", mUserId))) {
                // Requests sent by this class to /users/<id>.json are the password change PUT, so
                // they go to processPasswordChangeResponse.
                processPasswordChangeResponse(request.getResponse());
            }
        }
    }

    @Override
    public void onObjectLoadCompleted(RestObjectLoader loader) {
        // Only loads for this user's path are handled. readFromDB reloads whatever the object
        // manager stored before the sync listener hears the result.
        if(loader.wasSentToResourcePath(String.format("/users/%d.json", mUserId))) {
            readFromDB();
            processSyncResponse(loader.getResponse());
        }
    }

    @Override
    public void onObjectLoadFailed(RestObjectLoader loader) {
        // On a failed load the sync listener receives null, and its slot stays set.
        if(loader.wasSentToResourcePath(String.format("/users/%d.json", mUserId))) {
            if(mOnSyncListener != null && mOnSyncListener.get() != null) {
                mOnSyncListener.get().onSyncFailed(null);
            }
        }
    }

    /**
     * Performs a remote request in the background to check into the airport with the specified airport ID
     *
     * @param options Options for updating
     */
    public void checkInToAirport(Bundle options, OnCheckInListener listener) {
        // Set listener
        setOnCheckInListener(listener);

        // Setup parameters
        Location lastLocation = GGLocationManager.getSharedManager(mContext).getCurrentLocation();
        // Latitude and longitude are sent only when the location manager has a current location;
        // otherwise the POST carries no parameters.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if(lastLocation != null) {
            params.add(new BasicNameValuePair("latitude", Double.toString(lastLocation.getLatitude())));
            params.add(new BasicNameValuePair("longitude", Double.toString(lastLocation.getLongitude())));
        }

        // Create request
        RestClient client = RestClient.getSharedClient("https://production.travelguide.example", mContext);
        // The airport id comes from the options Bundle; for example, id 17 gives
        // /airports/17/check_in.json. The path matches no account path, so onRequestCompleted
        // routes the completion to processCheckInResponse.
        RestRequest request = client.requestWithResourcePath(
            String.format("/airports/%d/check_in.json", options.getInt(User.SHARING_OPTIONS_AIRPORT_ID_KEY)), this);
        request.setRequestMethod(RestRequest.RequestMethod.POST);
        request.addParams(params);
        // The listener stored above is weak, so the caller must keep it alive until the response
        // arrives.
        request.executeAsync();
    }

    /*
     * Process a checkin response from the server
     */
    private void processCheckInResponse(RestRequest request) {
        // Process response
        String error = null;
        // Neither branch clears the check-in listener, so it stays set until the next
        // setOnCheckInListener call.
        RestResponse response = request.getResponse();
        // A successful response of any content type starts ScoreAsyncTask; that task maps and
        // parses only when the body is JSON.
        if(response != null && response.isSuccessful()) {
            new ScoreAsyncTask().execute(request);
        } else {
            // Without a response, the failure message stays null.
            if(response != null) {
                error = response.getErrorMessage();
            }
            if(mOnCheckInListener != null && mOnCheckInListener.get() != null) {
                mOnCheckInListener.get().onCheckInFailed(error);
            }
        }
    }

    /**
     * Maps a successful check-in response into the provider and parses scores from the same body,
     * both in the background. The first request with a successful JSON response decides the
     * result.
     */
    private class ScoreAsyncTask extends AsyncTask<RestRequest, Void, ArrayList<Score>> {

        @Override
        protected ArrayList<Score> doInBackground(RestRequest... requests) {
            // Got a response
            for(RestRequest request : requests) {
                RestResponse response = request.getResponse();
                // Requests without a successful JSON response are skipped. If none qualifies,
                // doInBackground returns null and onPostExecute still calls onCheckInSucceeded,
                // with null.
                if(response != null && response.isSuccessful() && response.isJSON()) {
                    // Map from response
                    ArrayList<RestObjectMapperResult> results = null;
                    try {
                        RestObjectManager objectManager = RestObjectManager.getSharedManager("https://production.travelguide.example", mContext);
                        if(!objectManager.hasMappings()) {
                            GGApplication.setupObjectManager();
                        }
                        results = objectManager.getMapper().mapFromResponse(response, mContext);
                    } catch (RestObjectMapper.RestObjectMapperException e) {
                        // Nothing is stored; the scores are still parsed below.
                        e.printStackTrace();
                    }
                    // A mapping failure leaves results null, so no batch is applied, but a failing
                    // batch throws unchecked out of the task.
                    if(results != null) {
                        // Build array of database operations
                        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(results.size());
                        for(RestObjectMapperResult result : results) {
                            batch.add(result.build());
                        }

                        // Apply batch of operations
                        try {
                            mContext.getContentResolver().applyBatch("com.lorrirex.android", batch);
                        } catch (RemoteException re) {
                            throw new RuntimeException("Failed to apply batch", re);
                        } catch (OperationApplicationException oae) {
                            throw new RuntimeException("Failed to apply batch", oae);
                        }
                    }

                    // Parse score from response
                    Object body = response.getBodyAsJSON();
                    // An object body yields one score, an array one per parsed element, and any
                    // other body an empty list. A JSONException is logged and the list stays
                    // empty.
                    ArrayList<Score> result = new ArrayList<Score>();
                    if(body instanceof JSONObject) {
                        try {
                            result.add(Score.CREATOR.parse((JSONObject) body));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if(body instanceof JSONArray) {
                        try {
                            result.addAll(JsonUtil.parseJsonList((JSONArray) body, Score.CREATOR));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returning inside the loop means later requests are never examined once one
                    // qualifies.
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Score> scores) {
            // Runs on the main thread; scores may be null or empty even on this success path.
            if(mOnCheckInListener != null && mOnCheckInListener.get() != null) {
                mOnCheckInListener.get().onCheckInSucceeded(scores);
            }
        }
    }

    /**
     * onCheckInFailed gets the server error message, or null when there was no response or no
     * message. Success carries the parsed scores.
     */
    public interface OnCheckInListener {
        public void onCheckInSucceeded(ArrayList<Score> scores);
        public void onCheckInFailed(String error);
    }

    public void setOnCheckInListener(OnCheckInListener listener) {
        mOnCheckInListener = new WeakReference<OnCheckInListener>(listener);
    }

    /**
     * SOCIAL SHARING
     */

    public interface OnShareListener {
        /**
         * adapterName lets a listener tell apart the results of the several adapters that one
         * share call uses.
         */
        public void onSharingSucceeded(String adapterName, Bundle options);
        public void onSharingFailed(String adapterName, String error);
    }

    /**
     * Each share method stores its new EventShareListener here, and setOnShareListener later
     * forwards to the most recent one.
     */
    public void setEventShareListener(EventShareListener listener) {
        mEventShareListener = listener;
    }

    /**
     * Does nothing before the first share call, because there is no EventShareListener yet to
     * forward to.
     */
    public void setOnShareListener(OnShareListener listener) {
        if(mEventShareListener != null) {
            mEventShareListener.setOnShareListener(listener);
        }
    }

    /**
     * Shares a check-in to the airport
     *
     * @param options Sharing options
     * @param listener The listener for this request
     */
    public void shareCheckInToAirport(Bundle options, OnShareListener listener) {
        String airportName = options.getString(User.SHARING_OPTIONS_AIRPORT_NAME_KEY);
        String airportCode = options.getString(User.SHARING_OPTIONS_AIRPORT_CODE_KEY);
        String sharingMessage = options.getString(User.SHARING_OPTIONS_MESSAGE_KEY);

        // The generated text puts the airport name into the check-in template. A user message is
        // joined to it as message (generated).
        String generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_airport_check_in), airportName);
        if(sharingMessage != null && sharingMessage.length() > 0) {
            // The join adds three characters: a space and two parentheses. Example: a
            // 120-character message and a 30-character generated text make 153 characters, over
            // 140, so the combined template with the airport code replaces it.
            String mixedMessage = String.format("%s (%s)", sharingMessage, generatedMessage);
            // The replacement from the combined template is not measured again, so its length
            // follows the user message.
            if(mixedMessage.length() > 140) {
                mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_airport_check_in), sharingMessage, airportCode);
            }
            // The caller's Bundle is updated in place. The same Bundle goes to the
            // EventShareListener and to each adapter below.
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, mixedMessage);
        } else {
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, generatedMessage);
        }

        // Set listener for event
        EventShareListener shareListener = new EventShareListener(options, listener, mContext);
        // The listener is created before any adapter call, so all adapters for this share report
        // to the same object.
        setEventShareListener(shareListener);

        // Make sharing requests to share adapters
        getFacebookAdapter().shareCheckIn(options, shareListener);
        getTwitterAdapter().shareCheckIn(options, shareListener);
        // Check-ins go to three adapters through shareCheckIn. The review, bookmark and wait time
        // shares call shareStatus on the first two only.
        getFoursquareAdapter().shareCheckIn(options, shareListener);
    }

    /**
     * Shares a review or tip of the airport
     *
     * @param options Sharing options
     * @param listener The listener for this request
     */
    public void shareReviewOfAirport(Bundle options, OnShareListener listener) {
        String airportName = options.getString(User.SHARING_OPTIONS_AIRPORT_NAME_KEY);
        String airportCode = options.getString(User.SHARING_OPTIONS_AIRPORT_CODE_KEY);
        String sharingMessage = options.getString(User.SHARING_OPTIONS_MESSAGE_KEY);

        String generatedMessage = null;
        // A rating of 0, which a missing key also gives, selects the tip template. Otherwise the
        // rating is the first format argument; for example, rating 4 fills the review template
        // with 4 and then the airport name.
        int rating = options.getInt(User.SHARING_OPTIONS_RATING_KEY);
        if(rating != 0) {
            generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_airport_review), rating, airportName);
        } else {
            generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_airport_tip), airportName);
        }

        // Only the combined message is length-checked here; the generated text alone is used as it
        // is, however long.
        if(sharingMessage != null && sharingMessage.length() > 0) {
            String mixedMessage = String.format("%s (%s)", sharingMessage, generatedMessage);
            if(mixedMessage.length() > 140) {
                // The fallback keeps the same review-or-tip choice that was made for the generated
                // text.
                if(rating != 0) {
                    mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_airport_review), sharingMessage, airportCode);
                } else {
                    mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_airport_tip), sharingMessage, airportCode);
                }
            }
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, mixedMessage);
        } else {
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, generatedMessage);
        }

        // Set listener for event
        EventShareListener shareListener = new EventShareListener(options, listener, mContext);
        setEventShareListener(shareListener);

        // Make sharing requests to share adapters
        getFacebookAdapter().shareStatus(options, shareListener);
        getTwitterAdapter().shareStatus(options, shareListener);
    }

    /**
     * Shares a review or tip of a service location of an airport
     *
     * @param options Sharing options
     * @param listener The listener for this request
     */
    public void shareReviewOfServiceLocation(Bundle options, OnShareListener listener) {
        String airportName = options.getString(User.SHARING_OPTIONS_AIRPORT_NAME_KEY);
        String airportCode = options.getString(User.SHARING_OPTIONS_AIRPORT_CODE_KEY);
        String serviceLocationName = options.getString(User.SHARING_OPTIONS_SERVICE_LOCATION_NAME_KEY);
        String zoneName = options.getString(User.SHARING_OPTIONS_ZONE_NAME_KEY);
        String locationString = options.getString(User.SHARING_OPTIONS_LOCATION_KEY);
        String sharingMessage = options.getString(User.SHARING_OPTIONS_MESSAGE_KEY);

        String generatedMessage = null;
        // Same rating rule as the airport review: 0 or a missing rating picks the tip template,
        // which takes no rating argument.
        int rating = options.getInt(User.SHARING_OPTIONS_RATING_KEY);
        if(rating != 0) {
            generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_amenity_review), rating, serviceLocationName, airportName, locationString);
        } else {
            generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_amenity_tip), serviceLocationName, airportName, locationString);
        }

        // When the text built with the location string exceeds 140 characters, it is rebuilt with
        // the zone name in that slot. The rebuilt text is not measured again.
        if(generatedMessage.length() > 140) {
            if(rating != 0) {
                generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_amenity_review), rating, serviceLocationName, airportName, zoneName);
            } else {
                generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_amenity_tip), serviceLocationName, airportName, zoneName);
            }
        }

        if(sharingMessage != null && sharingMessage.length() > 0) {
            String mixedMessage = String.format("%s (%s)", sharingMessage, generatedMessage);
            // The combined fallback drops the airport name and location, keeping the user message,
            // the service location name and the airport code.
            if(mixedMessage.length() > 140) {
                if(rating != 0) {
                    mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_amenity_review), sharingMessage, serviceLocationName, airportCode);
                } else {
                    mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_amenity_tip), sharingMessage, serviceLocationName, airportCode);
                }
            }
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, mixedMessage);
        } else {
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, generatedMessage);
        }

        // Set listener for event
        EventShareListener shareListener = new EventShareListener(options, listener, mContext);
        setEventShareListener(shareListener);

        // Make sharing requests to share adapters
        getFacebookAdapter().shareStatus(options, shareListener);
        getTwitterAdapter().shareStatus(options, shareListener);
    }

    /**
     * Shares a review or tip of a zone of an airport
     *
     * @param options Sharing options
     * @param listener The listener for this request
     */
    public void shareReviewOfZone(Bundle options, OnShareListener listener) {
        String airportName = options.getString(User.SHARING_OPTIONS_AIRPORT_NAME_KEY);
        String airportCode = options.getString(User.SHARING_OPTIONS_AIRPORT_CODE_KEY);
        String zoneName = options.getString(User.SHARING_OPTIONS_ZONE_NAME_KEY);
        String sharingMessage = options.getString(User.SHARING_OPTIONS_MESSAGE_KEY);

        String generatedMessage = null;
        // Same rating rule as the other reviews: 0 selects the tip template with the zone and
        // airport name.
        int rating = options.getInt(User.SHARING_OPTIONS_RATING_KEY);
        if(rating != 0) {
            generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_zone_review), rating, zoneName, airportName);
        } else {
            generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_zone_tip), zoneName, airportName);
        }

        // For zones, the fallback keeps the zone name and swaps the airport name for the airport
        // code.
        if(generatedMessage.length() > 140) {
            if(rating != 0) {
                generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_zone_review), rating, zoneName, airportCode);
            } else {
                generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_zone_tip), zoneName, airportCode);
            }
        }

        if(sharingMessage != null && sharingMessage.length() > 0) {
            String mixedMessage = String.format("%s (%s)", sharingMessage, generatedMessage);
            if(mixedMessage.length() > 140) {
                if(rating != 0) {
                    mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_zone_review), sharingMessage, zoneName, airportCode);
                } else {
                    mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_zone_tip), sharingMessage, zoneName, airportCode);
                }
            }
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, mixedMessage);
        } else {
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, generatedMessage);
        }

        // Set listener for event
        EventShareListener shareListener = new EventShareListener(options, listener, mContext);
        setEventShareListener(shareListener);

        // Make sharing requests to share adapters
        getFacebookAdapter().shareStatus(options, shareListener);
        getTwitterAdapter().shareStatus(options, shareListener);
    }

    /**
     * Shares a bookmark of the airport
     *
     * @param options Sharing options
     * @param listener The listener for this request
     */
    public void shareBookmarkOfAirport(Bundle options, OnShareListener listener) {
        String airportName = options.getString(User.SHARING_OPTIONS_AIRPORT_NAME_KEY);
        String airportCode = options.getString(User.SHARING_OPTIONS_AIRPORT_CODE_KEY);
        String sharingMessage = options.getString(User.SHARING_OPTIONS_MESSAGE_KEY);

        // An airport bookmark has no rating branch: there is one template, and one combined
        // fallback when the joined message exceeds 140 characters.
        String generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_airport_bookmark), airportName);
        if(sharingMessage != null && sharingMessage.length() > 0) {
            String mixedMessage = String.format("%s (%s)", sharingMessage, generatedMessage);
            if(mixedMessage.length() > 140) {
                mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_airport_bookmark), sharingMessage, airportCode);
            }
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, mixedMessage);
        } else {
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, generatedMessage);
        }

        // Set listener for event
        EventShareListener shareListener = new EventShareListener(options, listener, mContext);
        setEventShareListener(shareListener);

        // Make sharing requests to share adapters
        getFacebookAdapter().shareStatus(options, shareListener);
        getTwitterAdapter().shareStatus(options, shareListener);
    }

    /**
     * Shares a bookmark of a service location
     *
     * @param options Sharing options
     * @param listener The listener for this request
     */
    public void shareBookmarkOfServiceLocation(Bundle options, OnShareListener listener) {
        String airportName = options.getString(User.SHARING_OPTIONS_AIRPORT_NAME_KEY);
        String airportCode = options.getString(User.SHARING_OPTIONS_AIRPORT_CODE_KEY);
        String serviceLocationName = options.getString(User.SHARING_OPTIONS_SERVICE_LOCATION_NAME_KEY);
        String zoneName = options.getString(User.SHARING_OPTIONS_ZONE_NAME_KEY);
        String locationString = options.getString(User.SHARING_OPTIONS_LOCATION_KEY);
        String sharingMessage = options.getString(User.SHARING_OPTIONS_MESSAGE_KEY);

        String generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_amenity_bookmark), serviceLocationName, airportName, locationString);
        // As in the service location review, an over-long text is rebuilt with the zone name in
        // place of the location string.
        if(generatedMessage.length() > 140) {
            generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_amenity_bookmark), serviceLocationName, airportName, zoneName);
        }
        if(sharingMessage != null && sharingMessage.length() > 0) {
            String mixedMessage = String.format("%s (%s)", sharingMessage, generatedMessage);
            if(mixedMessage.length() > 140) {
                mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_amenity_bookmark), sharingMessage, serviceLocationName, airportCode);
            }
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, mixedMessage);
        } else {
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, generatedMessage);
        }

        // Set listener for event
        EventShareListener shareListener = new EventShareListener(options, listener, mContext);
        setEventShareListener(shareListener);

        // Make sharing requests to share adapters
        getFacebookAdapter().shareStatus(options, shareListener);
        getTwitterAdapter().shareStatus(options, shareListener);
    }

    /**
     * Shares a status with user's wait time for the airport
     *
     * @param options Sharing options
     * @param listener The listener for this request
     */
    public void shareWaitTime(Bundle options, OnShareListener listener) {
        String airportName = options.getString(User.SHARING_OPTIONS_AIRPORT_NAME_KEY);
        String airportCode = options.getString(User.SHARING_OPTIONS_AIRPORT_CODE_KEY);
        // getInt yields 0 when the key is missing, so the message then reports a wait of 0.
        int waitTime = options.getInt(User.SHARING_OPTIONS_WAIT_TIME_KEY);
        String sharingMessage = options.getString(User.SHARING_OPTIONS_MESSAGE_KEY);

        String generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_wait_time), airportName, waitTime);
        // The fallback reuses the same template with the airport code in place of the name, so
        // only that argument changes length.
        if(generatedMessage.length() > 140) {
            generatedMessage = String.format(mContext.getString(R.string.sharing_standard_format_wait_time), airportCode, waitTime);
        }
        if(sharingMessage != null && sharingMessage.length() > 0) {
            String mixedMessage = String.format("%s (%s)", sharingMessage, generatedMessage);
            if(mixedMessage.length() > 140) {
                mixedMessage = String.format(mContext.getString(R.string.sharing_combined_format_wait_time), sharingMessage, airportCode);
            }
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, mixedMessage);
        } else {
            options.putString(User.SHARING_OPTIONS_MESSAGE_KEY, generatedMessage);
        }

        // Set listener for event
        EventShareListener shareListener = new EventShareListener(options, listener, mContext);
        setEventShareListener(shareListener);

        // Make sharing requests to share adapters
        getFacebookAdapter().shareStatus(options, shareListener);
        getTwitterAdapter().shareStatus(options, shareListener);
    }

    /**
     * ACCESSORS AND MUTATORS
     */

    public int getUserId() {
        // Stays 0 until readFromDB finds a user row; resetCurrentUser uses this value to decide
        // whether to delete data.
        return mUserId;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    /**
     * The setters change only this object. writeToDB or sync must follow for a value to reach the
     * provider, and an adapter built earlier keeps its old credentials.
     */
    public void setFacebookId(String facebookId) {
        mFacebookId = facebookId;
    }

    public String getFacebookAccessToken() {
        return mFacebookAccessToken;
    }

    public void setFacebookAccessToken(String accessToken) {
        mFacebookAccessToken = accessToken;
    }

    public Date getFacebookAccessExpiresOn() {
        return mFacebookAccessExpiresOn;
    }

    public void setFacebookAccessExpiresOn(Date accessExpiresOn) {
        mFacebookAccessExpiresOn = accessExpiresOn;
    }

    public String getTwitterUsername() {
        return mTwitterUsername;
    }

    public void setTwitterUsername(String username) {
        mTwitterUsername = username;
    }

    public String getTwitterOAuthToken() {
        return mTwitterOAuthToken;
    }

    public void setTwitterOAuthToken(String token) {
        mTwitterOAuthToken = token;
    }

    public String getTwitterOAuthSecret() {
        return mTwitterOAuthSecret;
    }

    public void setTwitterOAuthSecret(String secret) {
        mTwitterOAuthSecret = secret;
    }

    public String getFoursquareOAuthToken() {
        return mFoursquareOAuthToken;
    }

    public void setFoursquareOAuthToken(String token) {
        mFoursquareOAuthToken = token;
    }

    public String getFoursquareOAuthSecret() {
        return mFoursquareOAuthSecret;
    }

    public void setFoursquareOAuthSecret(String secret) {
        mFoursquareOAuthSecret = secret;
    }

    public String getTripItOAuthToken() {
        return mTripItOAuthToken;
    }

    public void setTripItOAuthToken(String token) {
        mTripItOAuthToken = token;
    }

    public String getTripItOAuthSecret() {
        return mTripItOAuthSecret;
    }

    public void setTripItOAuthSecret(String secret) {
        mTripItOAuthSecret = secret;
    }

    public String getGowallaOAuthToken() {
        return mGowallaOAuthToken;
    }

    public void setGowallaOAuthToken(String token) {
        mGowallaOAuthToken = token;
    }

    public String getGowallaRefreshToken() {
        return mGowallaRefreshToken;
    }

    public void setGowallaRefreshToken(String refreshToken) {
        mGowallaRefreshToken = refreshToken;
    }

    public String getKayakAuthToken() {
        return mKayakAuthToken;
    }

    public void setKayakAuthToken(String token) {
        mKayakAuthToken = token;
    }

    public String getKayakSessionId() {
        return mKayakSessionId;
    }

    public void setKayakSessionId(String sessionId) {
        mKayakSessionId = sessionId;
    }

    public String getKayakClusterId() {
        return mKayakClusterId;
    }

    public void setKayakClusterId(String clusterId) {
        mKayakClusterId = clusterId;
    }

    public FacebookSharingAdapter getFacebookAdapter() {
        // Created on first use from the current token and expiry. isSharingEnabled and every share
        // method go through here, so the first of them to run fixes the credentials the adapter
        // holds.
        if(mFacebookAdapter == null) {
            mFacebookAdapter = new FacebookSharingAdapter(mFacebookAccessToken, mFacebookAccessExpiresOn, mContext);
        }

        return mFacebookAdapter;
    }

    public TwitterSharingAdapter getTwitterAdapter() {
        if(mTwitterAdapter == null) {
            // Built once with the token and secret current at first use, following the same rule
            // as the other adapter getters.
            mTwitterAdapter = new TwitterSharingAdapter(mTwitterOAuthToken, mTwitterOAuthSecret, mContext);
        }

        return mTwitterAdapter;
    }

    /**
     * Among the share methods, only shareCheckInToAirport reaches this adapter.
     */
    public FoursquareSharingAdapter getFoursquareAdapter() {
        if(mFoursquareAdapter == null) {
            mFoursquareAdapter = new FoursquareSharingAdapter(mFoursquareOAuthToken, mFoursquareOAuthSecret, mContext);
        }

        return mFoursquareAdapter;
    }

    public TripItSharingAdapter getTripItAdapter() {
        if(mTripItAdapter == null) {
            mTripItAdapter = new TripItSharingAdapter(mTripItOAuthToken, mTripItOAuthSecret, mContext);
        }

        return mTripItAdapter;
    }

    public KayakSharingAdapter getKayakAdapter() {
        if(mKayakAdapter == null) {
            mKayakAdapter = new KayakSharingAdapter(mKayakAuthToken, mKayakSessionId, mKayakClusterId, mContext);
        }

        return mKayakAdapter;
    }

    /**
     * Checks only the Facebook and Twitter adapters, building them if needed, and returns true if
     * either reports authenticated.
     */
    public boolean isSharingEnabled() {
        return getFacebookAdapter().isAuthenticated()
            || getTwitterAdapter().isAuthenticated();
    }

    /**
     * Always throws, so the shared instance cannot be copied into a second object with its own
     * fields and listener slots apart from getCurrentUser's instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
