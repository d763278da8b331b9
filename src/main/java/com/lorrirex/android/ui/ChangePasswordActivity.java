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
 * Sends a new password for the current user and finishes on success. mInProgress survives
 * recreation, so a result still pending is picked up.
 */
public class ChangePasswordActivity extends Activity implements
        View.OnClickListener, User.OnPasswordChangeListener {

    private static final int DIALOG_PROGRESS = 0;

    private static final String PARAM_IN_PROGRESS = "inProgress";

    private final ActionBarHelper mActionBarHelper = ActionBarHelper
            .createInstance(this);

    private EditText mPasswordEditText;
    private Button mChangePasswordButton;

    private boolean mInProgress;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.change_password);

        // Setup action bar
        mActionBarHelper.setupActionBar(null);

        mPasswordEditText = (EditText) findViewById(R.id.change_password_new_password_edit);

        mChangePasswordButton = (Button) findViewById(R.id.change_password_button);
        mChangePasswordButton.setOnClickListener(this);

        // Restored so that onStart registers this instance as the listener again after recreation,
        // and the button stays disabled while that change is outstanding.
        mInProgress = icicle == null ? false : icicle.getBoolean(PARAM_IN_PROGRESS);
        mChangePasswordButton.setEnabled(!mInProgress);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Manage Beacon session
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_change_password");
        
        // Listen again only while a change is outstanding, for an instance recreated meanwhile.
        // The listener stays through onStop, so a change that ends while the screen is away still
        // ends its progress; onDestroy removes it.
        if (mInProgress) {
            User.getCurrentUser(this).setOnPasswordChangeListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Manage Beacon session
        Beacon.getSharedBeacon().onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        User.getCurrentUser(this).setOnPasswordChangeListener(null);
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
                        getString(R.string.change_password_loading), true, true);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Perform action when one of our action buttons is clicked
        String password = mPasswordEditText.getText().toString().trim();
        
        // The text is trimmed first, so input made only of whitespace counts as empty and shows
        // the missing-params toast.
        if (password == null || password.length() <= 0) {
            Toast.makeText(this, getString(R.string.user_error_change_password_missing_params),
                    Toast.LENGTH_LONG).show();
        } else {
            // The button is disabled and the flag set before the request, so a second tap cannot
            // start another change.
            mChangePasswordButton.setEnabled(false);
            mInProgress = true;
            showDialog(DIALOG_PROGRESS);
            // Hide keyboard
            InputMethodManager inputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMM.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
            User.getCurrentUser(this).changePassword(password, this);
            Beacon.getSharedBeacon().fireBeacon("action_change_password");
        }
    }

    @Override
    public void onPasswordChangeSucceeded() {
        mInProgress = false;
        // Clear the flag before finishing, so a recreation after this point does not wait for a
        // result again.
        dismissDialog(DIALOG_PROGRESS);
        
        // We're ready to pop ourselves back to the previous activity
        finish();
    }

    @Override
    public void onPasswordChangeFailed(String errorMessage) {
        // Re-enable the button so the user can retry. errorMessage is shown exactly as received.
        mChangePasswordButton.setEnabled(true);
        mInProgress = false;
        dismissDialog(DIALOG_PROGRESS);
        
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
}
