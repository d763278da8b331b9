package com.lorrirex.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
 * Responsible for implementing the GateGuru Login Help Activity, which is
 * launched by LoginActivity from its help button. It displays a form to input
 * an email address, and two options: look up the login name, or request a
 * password reset for that email address.
 *
 */
public class LoginHelpActivity extends Activity implements View.OnClickListener,
        User.OnLoginLookupListener, User.OnPasswordResetListener {
  private static final String PARAM_IN_PROGRESS = "inProgress";

  private static final int DIALOG_LOOKUP_PROGRESS = 0;
  private static final int DIALOG_RESET_PROGRESS = 1;

  private EditText mEmailAddressEditText;
  private Button mLookupLoginButton;
  private Button mResetPasswordButton;
  private boolean mInProgress;
  private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    
    setContentView(R.layout.login_help);
    mActionBarHelper.setupActionBar(null);

    mEmailAddressEditText = (EditText) findViewById(R.id.login_help_email_edit);
    mLookupLoginButton = (Button) findViewById(R.id.lookup_login_button);
    mResetPasswordButton = (Button) findViewById(R.id.reset_password_button);

    mLookupLoginButton.setOnClickListener(this);
    mResetPasswordButton.setOnClickListener(this);

    // This flag survives recreation so that onStart can reattach the listeners for a request
    // started by an earlier instance.
    mInProgress = icicle == null ? false : icicle.getBoolean(PARAM_IN_PROGRESS);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    Beacon.getSharedBeacon().onStartSession(this);
    Beacon.getSharedBeacon().fireBeacon("view_login_help");
    
    // Both requests share one flag, so both listeners are reattached whichever request was
    // pending, for an instance recreated meanwhile. They stay through onStop, so a request that
    // ends while the screen is away still ends its progress; onDestroy clears them.
    if (mInProgress) {
      User.getCurrentUser(this).setOnLoginLookupListener(this);
      User.getCurrentUser(this).setOnPasswordResetListener(this);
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

    // Clear event listeners
    User.getCurrentUser(this).setOnLoginLookupListener(null);
    User.getCurrentUser(this).setOnPasswordResetListener(null);
  }

  @Override
  protected void onSaveInstanceState(Bundle icicle) {
    super.onSaveInstanceState(icicle);

    icicle.putBoolean(PARAM_IN_PROGRESS, mInProgress);
  }

  @Override
  public void onClick(View v) {

    // The email is checked before the button is identified. With an empty or whitespace-only
    // address, either button only shows the toast.
    String email = mEmailAddressEditText.getText().toString().trim();
    
    if (email == null || email.length() <= 0) {
      Toast.makeText(this, getString(R.string.user_error_login_lookup_missing_params), Toast.LENGTH_LONG).show();
    } else if (v == mLookupLoginButton) {
      
      // Only the pressed button is disabled; the other one stays enabled while this request runs.
      mLookupLoginButton.setEnabled(false);
      mInProgress = true;
      showDialog(DIALOG_LOOKUP_PROGRESS);

      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mEmailAddressEditText.getWindowToken(), 0);

      // Grab the current user and kick the login lookup event
      User.getCurrentUser(this).lookupLogin(email, this);
      Beacon.getSharedBeacon().fireBeacon("action_retrieve_username");
    } else if (v == mResetPasswordButton) {

      mResetPasswordButton.setEnabled(false);
      mInProgress = true;
      showDialog(DIALOG_RESET_PROGRESS);

      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mEmailAddressEditText.getWindowToken(), 0);

      // Grab the current user and kick the password reset event
      User.getCurrentUser(this).requestPasswordReset(email, this);
      Beacon.getSharedBeacon().fireBeacon("action_password_reset");
    }
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog dialog;

    switch (id) {
    case DIALOG_LOOKUP_PROGRESS:
      dialog = ProgressDialog.show(this, null,
              getString(R.string.lookup_login_loading), true, true);
      break;
    // Each request has its own dialog id so that its callbacks dismiss the matching dialog.
    case DIALOG_RESET_PROGRESS:
      dialog = ProgressDialog.show(this, null,
              getString(R.string.reset_password_loading), true, true);
      break;
    default:
      dialog = super.onCreateDialog(id, args);
    }

    return dialog;
  }

  /**
   * Success closes the screen with no message. Failure keeps it open, re-enables the pressed
   * button and shows the error text.
   */
  @Override
  public void onPasswordResetSucceeded() {
    mInProgress = false;
    dismissDialog(DIALOG_RESET_PROGRESS);

    finish();
  }

  @Override
  public void onPasswordResetFailed(String error) {
    mResetPasswordButton.setEnabled(true);
    mInProgress = false;

    dismissDialog(DIALOG_RESET_PROGRESS);

    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onLoginLookupSucceeded() {
    mInProgress = false;
    dismissDialog(DIALOG_LOOKUP_PROGRESS);

    finish();
  }

  @Override
  public void onLoginLookupFailed(String error) {
    mLookupLoginButton.setEnabled(true);
    mInProgress = false;

    dismissDialog(DIALOG_LOOKUP_PROGRESS);

    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
  }
}
