/*
 * Collects a username, password and email address, registers the account through User.signup, and
 * returns the new account to the AccountManager flow. The intent supplies a starting username, the
 * requested auth token type and an auth type that picks the prompt text. A click validates the
 * fields, disables the button, sets mInProgress and shows a progress dialog before the request
 * starts; User calls back onSignupSucceeded or onSignupFailed through the OnSignupListener
 * interface. mInProgress and the login survive recreation through the saved state so the button
 * stays disabled and the listener is re-attached in onStart.
 */
package com.lorrirex.android.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.User;
import com.lorrirex.android.util.ActionBarHelper;

public class SignupActivity extends AccountAuthenticatorActivity implements View.OnClickListener, User.OnSignupListener {
    
    /**
     * Saved-state key for mInProgress; the public PARAM_USERNAME key serves both the intent and
     * the saved state.
     */
    private static final String PARAM_IN_PROGRESS = "inProgress";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_AUTH_TYPE = "authType";
    public static final String PARAM_PASSWORD = "password";

    /**
     * Values callers pass under PARAM_AUTH_TYPE; each selects one prompt string in onCreate, and
     * -1 or any unlisted value hides the prompt.
     */
    public static final int AUTH_TYPE_VIEW_BOOKMARKS = 0;
    public static final int AUTH_TYPE_BOOKMARK = 1;
    public static final int AUTH_TYPE_ADD_AMENITY = 2;
    public static final int AUTH_TYPE_ACCOUNT = 3;
    public static final int AUTH_TYPE_ADD_REVIEW = 4;
    public static final int AUTH_TYPE_ADD_PHOTO = 5;
    public static final int AUTH_TYPE_UPDATE_AMENITY = 6;
    public static final int AUTH_TYPE_HIGH_FLYERS = 7;
    public static final int AUTH_TYPE_TRIPS = 8;
    public static final int AUTH_TYPE_CHECK_IN = 9;
    private static final int DIALOG_PROGRESS = 0;
    
    /**
     * mLogin is returned as the account name; mAuthtokenType decides whether the token is included
     * in the result.
     */
    private String mLogin;
    private String mPassword;
    private String mAuthtokenType;
    private String mAuthtoken;
    private boolean mInProgress;
    private final ActionBarHelper mActionBarHelper;
    
    private TextView mSignupPrompt;
    private EditText mLoginEditText;
    private EditText mPasswordEditText;
    private EditText mEmailAddressEditText;
    private Button mSignupButton;
    
    public SignupActivity() {
        mActionBarHelper = ActionBarHelper.createInstance(this);
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.signup);
        mActionBarHelper.setupActionBar(null);
        
        // Intent passed in to us will have our login and the type of authtoken we need from the server.
        final Intent intent = getIntent();
        // Replaced by the typed username when the form is submitted, and kept across recreation.
        mLogin = (icicle == null) ? intent.getStringExtra(PARAM_USERNAME) : icicle.getString(PARAM_USERNAME);
        // Read only from the intent, not the saved state, since the launching intent is
        // redelivered on recreation.
        mAuthtokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);
        
        mSignupPrompt = (TextView) findViewById(R.id.signup_prompt);
        
        // The default of -1 falls to the last branch, so a caller that sends no auth type gets no
        // prompt at all.
        switch (intent.getIntExtra(SignupActivity.PARAM_AUTH_TYPE, -1)) {
            case SignupActivity.AUTH_TYPE_VIEW_BOOKMARKS:
                mSignupPrompt.setText(R.string.signup_prompt_view_bookmarks);
                break;
            case SignupActivity.AUTH_TYPE_BOOKMARK:
                mSignupPrompt.setText(R.string.signup_prompt_bookmark);
                break;
            case SignupActivity.AUTH_TYPE_ADD_AMENITY:
                mSignupPrompt.setText(R.string.signup_prompt_add_amenity);
                break;
            case SignupActivity.AUTH_TYPE_ACCOUNT:
                mSignupPrompt.setText(R.string.signup_prompt_account);
                break;
            case SignupActivity.AUTH_TYPE_ADD_REVIEW:
                mSignupPrompt.setText(R.string.signup_prompt_add_review);
                break;
            case SignupActivity.AUTH_TYPE_ADD_PHOTO:
                mSignupPrompt.setText(R.string.signup_prompt_add_photo);
                break;
            case SignupActivity.AUTH_TYPE_UPDATE_AMENITY:
                mSignupPrompt.setText(R.string.signup_prompt_update_amenity);
                break;
            case SignupActivity.AUTH_TYPE_HIGH_FLYERS:
                mSignupPrompt.setText(R.string.signup_prompt_high_flyers);
                break;
            case SignupActivity.AUTH_TYPE_TRIPS:
                mSignupPrompt.setText(R.string.signup_prompt_trips);
                break;
            case SignupActivity.AUTH_TYPE_CHECK_IN:
                mSignupPrompt.setText(R.string.signup_prompt_check_in);
                break;
            default:
                mSignupPrompt.setVisibility(View.GONE);
                break;
        }
        
        mLoginEditText = (EditText) findViewById(R.id.signup_login_edit);
        mPasswordEditText = (EditText) findViewById(R.id.signup_password_edit);
        mEmailAddressEditText = (EditText) findViewById(R.id.signup_email_edit);

        mSignupButton = (Button) findViewById(R.id.signup_signup_button);
        mSignupButton.setOnClickListener(this);
        
        // A fresh launch has no saved state and starts idle.
        mInProgress = icicle == null ? false : icicle.getBoolean(PARAM_IN_PROGRESS);
        // Stays disabled in an instance recreated while the signup runs.
        mSignupButton.setEnabled(!mInProgress);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Beacon.getSharedBeacon().onStartSession(this);
        // Logged on every start, including returns from other screens, not just the first display.
        Beacon.getSharedBeacon().fireBeacon("view_sign_up");
        // The listener is re-attached only while a request is outstanding, for an instance
        // recreated meanwhile; the first attach comes from passing this to User.signup.
        if (mInProgress) {
            User.getCurrentUser(this).setOnSignupListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Beacon.getSharedBeacon().onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener stays through onStop, so a signup that ends while the screen is away still
        // ends its progress. onStart restores it in a recreated instance if mInProgress is set.
        User.getCurrentUser(this).setOnSignupListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Both values are written here so onCreate can restore the disabled button and the typed
        // login.
        icicle.putBoolean(PARAM_IN_PROGRESS, mInProgress);
        icicle.putString(PARAM_USERNAME, mLogin);
    }

    public void onClick(View v) {
        if (v == mSignupButton) {
            final String username = mLoginEditText.getText().toString().trim();
            final String password = mPasswordEditText.getText().toString().trim();
            final String emailAddress = mEmailAddressEditText.getText().toString().trim();

            // All three fields must be non-empty after trimming; a password of only spaces becomes
            // "" and produces the toast, with no request sent.
            if (username != null && username.length() > 0 && password != null && password.length() > 0
                    && emailAddress != null && emailAddress.length() > 0) {
                mLogin = username;
                mPassword = password;
                // Button disabled and flag set before the request so a second tap cannot start
                // another signup; the dialog is shown before User.signup so the callbacks'
                // dismissDialog finds it.
                mSignupButton.setEnabled(false);
                mInProgress = true;
                showDialog(DIALOG_PROGRESS);
                // Each field's window token is passed in turn so the keyboard closes whichever
                // field had focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mLoginEditText.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mEmailAddressEditText.getWindowToken(), 0);
                // This activity is both the context and the listener, which is the first attach of
                // the listener.
                User.signup(mLogin, mPassword, emailAddress, this, this);
                Beacon.getSharedBeacon().fireBeacon("action_sign_up");
            } else {
                Toast.makeText(this, getString(R.string.user_error_signup_missing_params), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                // Indeterminate and cancelable; the dialog is created once for this id and reused
                // by later showDialog calls.
                dialog = ProgressDialog.show(this, null, getString(R.string.signup_loading), true, true);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    public void onSignupSucceeded() {
        // Cleared before finishing so a recreated or saved state no longer reports a running
        // request.
        mInProgress = false;
        dismissDialog(DIALOG_PROGRESS);
        Intent intent = new Intent();

        User user = User.getCurrentUser(this);
        // The token is read from the current user, which the signup call is expected to have
        // filled before calling back.
        mAuthtoken = user.getAccessToken();

        // Account name is the trimmed login typed by the user; the account type is a fixed string,
        // and the token is added only when the caller asked for that same type.
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mLogin);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.lorrirex.android");
        if (mAuthtokenType != null && mAuthtokenType.equals("com.lorrirex.android")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, mAuthtoken);
        }

        // setAccountAuthenticatorResult stores the bundle that AccountAuthenticatorActivity sends
        // to the waiting AccountManager response when finish runs.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        finish();
    }

    public void onSignupFailed(String error) {
        // Re-enables the form so the user can correct the fields and submit again; the error text
        // comes from the User model.
        mSignupButton.setEnabled(true);
        mInProgress = false;
        dismissDialog(DIALOG_PROGRESS);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
}
