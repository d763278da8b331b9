/*
 * Takes a login and password and passes them to the sharing adapter from the current user's
 * getKayakAdapter. A managed progress dialog shows while it waits; success finishes with
 * RESULT_OK, and failure re-enables the button and toasts the message. mInProgress is saved across
 * recreation, so the new instance keeps the button disabled and registers itself again as the
 * login listener in onStart. onDestroy unhooks the listener.
 */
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
import com.lorrirex.android.model.KayakSharingAdapter;
import com.lorrirex.android.model.User;

/**
 * Login Activity for Kayak.
 */
public class KayakLoginActivity extends Activity
        implements View.OnClickListener, KayakSharingAdapter.OnLoginListener
{
    /**
     * Id for the managed dialog. showDialog and dismissDialog refer to it, and the activity
     * restores it after recreation.
     */
    private static final int DIALOG_PROGRESS = 0;

    // Restore state
    private static final String PARAM_IN_PROGRESS = "inProgress";

    // UI elements
    private EditText mLoginEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;

    // Members
    private boolean mInProgress;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.kayak_login);

        mLoginEditText = (EditText)findViewById(R.id.kayak_login_edit);
        mPasswordEditText = (EditText)findViewById(R.id.kayak_password_edit);
        mLoginButton = (Button)findViewById(R.id.kayak_login_button);
        mLoginButton.setOnClickListener(this);

        // Restore previous instance state if available; the button stays disabled while a login runs
        mInProgress = (icicle == null) ? false : icicle.getBoolean(PARAM_IN_PROGRESS);
        mLoginButton.setEnabled(!mInProgress);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_kayak_login");

        // Reattach after recreation. The listener stays through onStop, so a login that ends while
        // the screen is away still ends its progress; onDestroy clears it.
        if (mInProgress) {
            User user = User.getCurrentUser(this);
            user.getKayakAdapter().setOnLoginListener(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Beacon.getSharedBeacon().onEndSession(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unhook the login success/failed listener
        User user = User.getCurrentUser(this);
        user.getKayakAdapter().setOnLoginListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        state.putBoolean(PARAM_IN_PROGRESS, mInProgress);
    }

    @Override
    public void onClick(View view)
    {
        // Trimming makes input of only spaces count as empty, so it hits the toast branch below.
        String login = mLoginEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();

        if (login != null && login.length() > 0 && password != null && password.length() > 0) {
            mLoginButton.setEnabled(false);
            mInProgress = true;
            // The button is disabled and the flag set before the call, so a second tap cannot
            // start a parallel login.
            showDialog(DIALOG_PROGRESS);

            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLoginEditText.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);

            // Attempt to login to Kayak
            User user = User.getCurrentUser(this);
            // This activity is passed both as the context and as the listener that receives
            // onLoginSucceeded or onLoginFailed.
            user.getKayakAdapter().authenticate(login, password, this, this);
        } else {
            String toastText = getString(R.string.kayak_login_missing_params);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                // The dialog is cancelable, so the user can close it while the login keeps
                // running.
                dialog = ProgressDialog.show(this, null, getString(R.string.kayak_loading), true, true);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    public void onLoginSucceeded()
    {
        // The flag is cleared before finishing so a save during teardown does not record a login
        // still in progress.
        mInProgress = false;
        dismissDialog(DIALOG_PROGRESS);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLoginFailed(String errorMessage)
    {
        // Re-enabling the button lets the user correct the fields and try again after the error
        // toast.
        mLoginButton.setEnabled(true);
        mInProgress = false;
        dismissDialog(DIALOG_PROGRESS);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
}
