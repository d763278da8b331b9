/*
 * Edits the current user's login and email address, prefilled from User.getCurrentUser, and
 * submits them through changeUser with this activity as the sync listener. While the sync runs, a
 * progress dialog shows, and the mInProgress flag keeps Done disabled. The flag is saved in the
 * instance state. A recreated instance restores it, registers again as the listener in onStart,
 * and so still gets the result. Success finishes the screen. Failure re-enables Done and toasts
 * the message the sync returns.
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
import com.lorrirex.android.model.User;
import com.lorrirex.android.util.ActionBarHelper;

public class EditUserActivity extends Activity implements View.OnClickListener, User.OnSyncListener {
    /**
     * The key under which onSaveInstanceState stores mInProgress and onCreate reads it back.
     */
    private static final String PARAM_IN_PROGRESS = "inProgress";

    private static final int DIALOG_PROGRESS = 0;

    /**
     * True from a validated submit until one of the sync callbacks runs.
     */
    private boolean mInProgress;
    private EditText mLoginEditText;
    private EditText mEmailAddressEditText;
    private Button mDoneButton;

    private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.edit_user);
        mActionBarHelper.setupActionBar(null);

        mLoginEditText = (EditText) findViewById(R.id.user_edit_login_edit);
        mEmailAddressEditText = (EditText) findViewById(R.id.user_edit_email_edit);
        mDoneButton = (Button) findViewById(R.id.user_done_button);

        mLoginEditText.setText(User.getCurrentUser(this).getLogin());
        mEmailAddressEditText.setText(User.getCurrentUser(this).getEmailAddress());

        mDoneButton.setOnClickListener(this);

        // A fresh launch has no sync running. A recreated one restores the flag saved in
        // onSaveInstanceState, and keeps Done disabled while that sync runs.
        mInProgress = (icicle == null) ? false : icicle.getBoolean(PARAM_IN_PROGRESS);
        mDoneButton.setEnabled(!mInProgress);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_user_edit");
        // Listens again only while a sync is pending, for an instance recreated mid-sync. The
        // listener stays through onStop, so a sync that ends while the screen is away still ends
        // its progress; onDestroy clears it.
        if (mInProgress) {
            User.getCurrentUser(this).setOnSyncListener(this);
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
        // Stops User from calling back into a destroyed instance; a recreated one registers again
        // in onStart if a sync is still pending.
        User.getCurrentUser(this).setOnSyncListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putBoolean(PARAM_IN_PROGRESS, mInProgress);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS:
                dialog = ProgressDialog.show(this, null,
                        getString(R.string.edit_user_loading),
                        true, true);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Done is the only view given this listener, and the check keeps any other click from
        // submitting.
        if (v == mDoneButton) {
            String login = mLoginEditText.getText().toString().trim();
            String emailAddress = mEmailAddressEditText.getText().toString().trim();
            // Only rejects when both fields are empty, so login "" with email "a@b" still calls
            // changeUser with an empty login.
            if ((login == null || login.length() <= 0) &&
                        (emailAddress == null || emailAddress.length() <= 0)) {
                Toast.makeText(this,
                        getString(R.string.user_error_edit_user_missing_params),
                        Toast.LENGTH_LONG).show();
                return;
            }

            mDoneButton.setEnabled(false);
            // Set together with the disabled button, so state saved mid-sync restores both in the
            // next instance.
            mInProgress = true;
            showDialog(DIALOG_PROGRESS);

            // Hide the keyboard when submitting the edit box.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLoginEditText.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mEmailAddressEditText.getWindowToken(), 0);

            // Passes this as the listener; each callback clears mInProgress and dismisses the
            // progress dialog.
            User.getCurrentUser(this).changeUser(login, emailAddress, this);
            Beacon.getSharedBeacon().fireBeacon("action_edit_user");
        }
    }

    @Override
    public void onSyncSucceeded() {
        // Cleared before finish, so a state save that follows does not mark a sync as pending.
        mInProgress = false;
        dismissDialog(DIALOG_PROGRESS);
        finish();
    }

    @Override
    public void onSyncFailed(String msg) {
        // Re-enabling Done allows a retry; msg comes from the sync and is shown as is.
        mDoneButton.setEnabled(true);
        mInProgress = false;
        dismissDialog(DIALOG_PROGRESS);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
