/*
 * Shows the current user's login and email with buttons to edit the profile, change the password
 * or log out. The labels are refilled in each onStart, so changes made in the edit screens appear
 * when the user returns. Logging out clears the user and closes this screen.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.User;
import com.lorrirex.android.util.ActionBarHelper;

public class UserActivity extends Activity implements View.OnClickListener {
    
    private final ActionBarHelper mActionBarHelper;
    
    private TextView mLoginLabel;
    private TextView mEmailLabel;
    private Button mEditButton;
    private Button mChangePasswordButton;
    private Button mLogoutButton;
    
    public UserActivity() {
        mActionBarHelper = ActionBarHelper.createInstance(this);
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.user);
        mActionBarHelper.setupActionBar(null);
        
        mLoginLabel = (TextView) findViewById(R.id.user_login_label);
        mEmailLabel = (TextView) findViewById(R.id.user_email_label);
        mEditButton = (Button) findViewById(R.id.user_edit_button);
        mChangePasswordButton = (Button) findViewById(R.id.change_password_button);
        mLogoutButton = (Button) findViewById(R.id.user_logout_button);
        
        mEditButton.setOnClickListener(this);
        mChangePasswordButton.setOnClickListener(this);
        mLogoutButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_user");
        // Read in onStart rather than onCreate so values change after EditUserActivity are shown
        // on return.
        mLoginLabel.setText(User.getCurrentUser(this).getLogin());
        mEmailLabel.setText(User.getCurrentUser(this).getEmailAddress());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Beacon.getSharedBeacon().onEndSession(this);
    }

    public void onClick(View v) {
        if (v == mLogoutButton) {
            // User state is cleared before the beacon fires and the screen closes.
            User.logout();
            Beacon.getSharedBeacon().fireBeacon("action_logout");
            finish();
        } else if (v == mEditButton) {
            Intent intent = new Intent(this, EditUserActivity.class);
            startActivity(intent);
        } else if (v == mChangePasswordButton) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            startActivity(intent);
        }
    }
}
