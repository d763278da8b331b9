/*
 * Collects a user's request to add an amenity at an airport and posts it to a REST endpoint as a
 * formatted text message. onClick checks that name, category and location are filled in, disables
 * submit, shows a cancellable progress dialog and starts an asynchronous POST held in mRequest.
 * That request survives configuration changes: onRetainNonConfigurationInstance detaches it and
 * hands it over, and onCreate reattaches it and keeps submit disabled. Completion arrives in
 * onRequestCompleted, which hands failures to onRequestFailed. Both paths clear mRequest and
 * dismiss the progress dialog; success then finishes the activity, while failure re-enables submit
 * for a retry.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.GGLocationManager;
import com.lorrirex.android.util.ActionBarHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddServiceLocationActivity extends Activity implements View.OnClickListener,
        RestRequest.OnRequestCompletedListener {

    /**
     * Id of the managed progress dialog shown while the request runs.
     */
    private static final int DIALOG_PROGRESS = 0;

    private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

    /**
     * The in-flight request, or null when none is running; its presence decides whether submit
     * starts disabled and whether a listener must be detached.
     */
    private RestRequest mRequest;

    /**
     * Formatted into the request path.
     */
    private Integer mAirportId;
    
    /**
     * Used only inside the message text.
     */
    private String mAirportName;

    private EditText mNameEditText;

    private EditText mCategoriesEditText;

    private EditText mLocationEditText;

    private ToggleButton mPreSecurityToggle;

    private RatingBar mRatingView;

    private EditText mReviewEditText;

    private Button mSubmitButton;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.add_service_location);

        mActionBarHelper.setupActionBar(null);

        Bundle extras = getIntent().getExtras();
        mAirportId = new Integer(extras.getInt("airportId"));
        mAirportName = extras.getString("airportName");

        mNameEditText = (EditText) findViewById(R.id.add_amenity_name_edit);
        mCategoriesEditText = (EditText) findViewById(R.id.add_amenity_category_edit);
        mLocationEditText = (EditText) findViewById(R.id.add_amenity_location_edit);
        mPreSecurityToggle = (ToggleButton) findViewById(R.id.add_amenity_pre_security_toggle);
        mRatingView = (RatingBar) findViewById(R.id.add_amenity_rating_view);
        mReviewEditText = (EditText) findViewById(R.id.add_amenity_review_edit);
        mSubmitButton = (Button) findViewById(R.id.add_amenity_button);
        mSubmitButton.setOnClickListener(this);

        // Picks up a request retained by the previous instance across a configuration change.
        mRequest = (RestRequest) getLastNonConfigurationInstance();
        if (mRequest != null) {
            mRequest.setOnRequestCompletedListener(this);
            // Keeps submit disabled so a second request cannot be sent while the first is still
            // running.
            mSubmitButton.setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_add_amenity");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Beacon.getSharedBeacon().onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request the user left behind (its dialog cancelled) must not call back into this
        // destroyed activity, whose managed dialog is gone. A recreated instance reattaches.
        if (mRequest != null) {
            mRequest.setOnRequestCompletedListener(null);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (mRequest != null) {
            // Detached so a callback cannot reach the outgoing instance; the new instance
            // reattaches itself in onCreate.
            mRequest.setOnRequestCompletedListener(null);
        }
        return mRequest;
    }

    @Override
    public void onClick(View view) {
        // Get input parameters.
        String name = mNameEditText.getText().toString().trim();
        String categories = mCategoriesEditText.getText().toString().trim();
        String location = mLocationEditText.getText().toString().trim();
        boolean preSecurity = mPreSecurityToggle.isChecked();
        // The rating is truncated and is 0 when no stars are set; rating and review are optional.
        int rating = new Float(mRatingView.getRating()).intValue();
        String review = mReviewEditText.getText().toString().trim();

        // Check if required parameters are missing.
        if ((name == null) || (name.length() <= 0) || (categories == null) || (categories.length() <= 0)
                || (location == null) || (location.length() <= 0)) {
            Toast.makeText(this, getString(R.string.add_amenity_missing_params), Toast.LENGTH_LONG).show();
            return;
        }

        // Disable submit button and show progress.
        mSubmitButton.setEnabled(false);
        // Shown through the managed dialog id so onCreateDialog builds it and the completion paths
        // can dismiss it by that id.
        showDialog(DIALOG_PROGRESS);

        // Hide keyboard.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Each field's window token is passed in turn to close the soft keyboard.
        inputManager.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(mCategoriesEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(mLocationEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(mReviewEditText.getWindowToken(), 0);

        // Send request.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // The user's input goes to the server as one readable block, with lines such as "Pre
        // Security: YES" and the review in single quotes.
        StringBuilder message = new StringBuilder();
        message.append(String.format("Name: %s\n", name));
        message.append(String.format("Category: %s\n", categories));
        message.append(String.format("Location: %s\n", location));
        message.append(String.format("Pre Security: %s\n", preSecurity ? "YES" : "NO"));
        message.append(String.format("Airport: %s\n", mAirportName));
        message.append(String.format("Rating: %d\n", rating));
        message.append(String.format("Review: '%s'", review));
        params.add(new BasicNameValuePair("service_location_request[message]", message.toString()));
        params.add(new BasicNameValuePair("service_location_request[subject]", "Location Request"));

        // This activity never calls startUpdatingLocation itself, so it sends coordinates only
        // when the shared manager already has a location.
        Location currentLocation = GGLocationManager.getSharedManager(this).getCurrentLocation();
        if (currentLocation != null) {
            params.add(new BasicNameValuePair("service_location_request[latitude]", Double.toString(currentLocation
                    .getLatitude())));
            params.add(new BasicNameValuePair("service_location_request[longitude]", Double.toString(currentLocation
                    .getLongitude())));
            params.add(new BasicNameValuePair("service_location_request[horizontal_accuracy_reading]", Float
                    .toString(currentLocation.getAccuracy())));
        }

        // The airport id fills the path, so an airport id of 42 posts to
        // /airports/42/service_location_requests.json.
        mRequest = RestClient.getSharedClient("https://production.service.example", this).requestWithResourcePath(
                String.format("/airports/%d/service_location_requests.json", mAirportId), this);
        mRequest.addParams(params);
        mRequest.setRequestMethod(RestRequest.RequestMethod.POST);
        // Returns at once; the outcome is delivered to onRequestCompleted.
        mRequest.executeAsync();
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog;
        switch (id) {
        case DIALOG_PROGRESS:
            // The last argument makes the dialog cancellable, and cancelling it does not stop the
            // request.
            dialog = ProgressDialog.show(this, null, getString(R.string.add_service_location_loading), true, true);
            break;
        default:
            dialog = super.onCreateDialog(id, bundle);
            break;
        }
        return dialog;
    }

    @Override
    public void onRequestCompleted(RestRequest request) {
        // executeAsync reports failures here as well, so only a success is confirmed.
        if (!request.isSuccessful()) {
            onRequestFailed(request);
            return;
        }
        // Cleared before finishing, so onDestroy has no listener to detach.
        mRequest = null;
        dismissDialog(DIALOG_PROGRESS);
        Toast.makeText(this, getString(R.string.add_amenity_user_confirmation), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onRequestFailed(RestRequest request) {
        mRequest = null;
        // Re-enabled so the user can retry; the typed input is left in place.
        mSubmitButton.setEnabled(true);
        dismissDialog(DIALOG_PROGRESS);
        Toast.makeText(this, "Add Amenity Failed", Toast.LENGTH_LONG).show();
    }

}
