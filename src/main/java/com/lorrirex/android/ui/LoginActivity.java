package com.lorrirex.android.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.User;
import com.lorrirex.android.util.ActionBarHelper;

/**
 * This Activity makes up the GateGuru Android login screen. On a successful
 * login it hands the account back as the account authenticator result.
 *
 */
public class LoginActivity extends AccountAuthenticatorActivity implements
        View.OnClickListener, User.OnLoginListener {
  
  public final static String PARAM_USERNAME = "username";
  public final static String PARAM_PASSWORD = "password";
  public final static String PARAM_AUTHTOKEN_TYPE = "authtokenType";
  
  private static final String PARAM_IN_PROGRESS = "inProgress";
  
  private static final int DIALOG_PROGRESS = 0;

  private EditText mLoginEditText;
  private EditText mPasswordEditText;
  private Button mLoginButton;
  private Button mLoginHelpButton;

  private String mLogin;
  private String mPassword;
  private String mAuthtoken;
  private String mAuthtokenType;

  private boolean mInProgress;
  
  private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    setContentView(R.layout.login);
    mActionBarHelper.setupActionBar(null);

    final Intent intent = getIntent();
    // Replaced by the typed login when the form is submitted, and kept across recreation.
    mLogin = (icicle == null) ? intent.getStringExtra(PARAM_USERNAME) : icicle.getString(PARAM_USERNAME);
    mAuthtokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);

    mLoginEditText = (EditText) findViewById(R.id.login_login_edit);
    mPasswordEditText = (EditText) findViewById(R.id.login_password_edit);
    mLoginButton = (Button) findViewById(R.id.login_login_button);
    mLoginHelpButton = (Button) findViewById(R.id.login_help_button);

    mLoginButton.setOnClickListener(this);
    mLoginHelpButton.setOnClickListener(this);

    mLoginEditText.setText(mLogin);

    // This flag survives recreation so that onStart can reattach as login listener for a request
    // started by an earlier instance, and the button stays disabled while that request runs.
    mInProgress = icicle == null ? false : icicle.getBoolean(PARAM_IN_PROGRESS);
    mLoginButton.setEnabled(!mInProgress);
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    Beacon.getSharedBeacon().onStartSession(this);
    Beacon.getSharedBeacon().fireBeacon("view_login");
    

    // Grab our user
    User user = User.getCurrentUser(this);

    if (mInProgress) {
      user.setOnLoginListener(this);
    }

    String login = user.getLogin();
    if (login != null) {
      mLoginEditText.setText(login);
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

    // The listener stays through onStop, so a login that ends while the screen is away still
    // ends its progress. No need to listen to anything now.
    User.getCurrentUser(this).setOnLoginListener(null);
  }

  @Override
  protected void onSaveInstanceState(Bundle icicle) {
    super.onSaveInstanceState(icicle);

    icicle.putBoolean(PARAM_IN_PROGRESS, mInProgress);
    icicle.putString(PARAM_USERNAME, mLogin);
  }
  
  /**
   * Handles clicks on the login button, which sends login/password for
   * authentication and disables the button until the result is returned, and
   * on the login help button, which opens LoginHelpActivity.
   *
   * @param v The clicked view
   */
  @Override
  public void onClick(View v) {
    if (v == mLoginButton) {
      // Both fields are trimmed, so whitespace-only input counts as missing, and leading or
      // trailing spaces in a password are never sent.
      String login = mLoginEditText.getText().toString().trim();
      String password = mPasswordEditText.getText().toString().trim();

      if (login == null || login.length() <= 0 || password == null
              || password.length() <= 0) {
        Toast.makeText(this, getText(R.string.user_error_login_missing_params),
                Toast.LENGTH_LONG).show();
      } else {
        mLogin = login;
        mPassword = password;

        // Disabling the button before the request blocks a second submission. Only onLoginFailed
        // re-enables it; success finishes the activity.
        mLoginButton.setEnabled(false);
        mInProgress = true;
        showDialog(DIALOG_PROGRESS);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mLoginEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);

        User.login(mLogin, mPassword, this, this);
        Beacon.getSharedBeacon().fireBeacon("action_login");
      }

    } else if (v == mLoginHelpButton) {
      Intent intent = new Intent(this, LoginHelpActivity.class);
      startActivity(intent);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog dialog;

    switch (id) {
    case DIALOG_PROGRESS:
      dialog = ProgressDialog.show(this, null,
              getString(R.string.login_loading), true, true);
      break;
    default:
      dialog = super.onCreateDialog(id, args);
    }

    return dialog;
  }

  @Override
  public void onLoginSucceeded() {
    mInProgress = false;
    dismissDialog(DIALOG_PROGRESS);

    final Intent intent = new Intent();
    User user = User.getCurrentUser(this);
    mAuthtoken = user.getAccessToken();
    // The account name is the trimmed login as typed, not the login held by the user object.
    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mLogin);
    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE,
            "com.lorrirex.android");
    // The token is returned only when the caller asked for this app's own token type. Other
    // callers get just the account name and type.
    if (mAuthtokenType != null
            && mAuthtokenType.equals("com.lorrirex.android")) {
      intent.putExtra(AccountManager.KEY_AUTHTOKEN, mAuthtoken);
    }
    // These extras go back to the AccountManager caller when finish() runs.
    setAccountAuthenticatorResult(intent.getExtras());
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onLoginFailed(String error) {
    mLoginButton.setEnabled(true);
    mInProgress = false;

    dismissDialog(DIALOG_PROGRESS);

    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
  }
}
