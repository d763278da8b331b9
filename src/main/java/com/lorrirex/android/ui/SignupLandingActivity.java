/*
 * Entry screen offering sign up, log in or "no thanks". The auth type from the intent is forwarded
 * only to SignupActivity so its prompt matches the feature that sent the user here. Both child
 * screens are started for a result, and any RESULT_OK closes this screen too, while a cancelled
 * child returns the user here.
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

public class SignupLandingActivity extends Activity implements View.OnClickListener {
    
    /**
     * Request codes for the two children; onActivityResult does not distinguish them.
     */
    private static final int SIGNUP_ACTIVITY = 0;
    private static final int LOGIN_ACTIVITY = 1;
    
    private Button mSignupButton;
    private Button mLoginButton;
    private TextView mNoThanksView;
    
    private int mAuthType;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.signup_landing);

        mSignupButton = (Button) findViewById(R.id.signup_button);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mNoThanksView = (TextView) findViewById(R.id.no_thanks_label);
        
        // -1 when the caller gave no auth type, which makes SignupActivity hide its prompt.
        mAuthType = getIntent().getIntExtra(SignupActivity.PARAM_AUTH_TYPE, -1);
        
        mSignupButton.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        mNoThanksView.setOnClickListener(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_signup_landing");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Beacon.getSharedBeacon().onEndSession(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A successful signup or login closes this screen so the user goes back to the screen that
        // opened it.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    public void onClick(View v) {
        if (v == mSignupButton) {
            Intent intent = new Intent(this, SignupActivity.class);
            intent.putExtra(SignupActivity.PARAM_AUTH_TYPE, mAuthType);
            startActivityForResult(intent, SIGNUP_ACTIVITY);
        } else if (v == mLoginButton) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_ACTIVITY);
        } else if (v == mNoThanksView) {
            // Closes without starting anything and with no result set.
            finish();
        }
    }
}
