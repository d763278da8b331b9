/*
 * Sends a support incident about a service location: a spinner picks the subject from a string
 * array, a text box gives the message, and submit POSTs both as form parameters. The airport id,
 * the service location id and an optional location fix go with them. A progress dialog stays up
 * while the request runs. The in-flight RestRequest survives configuration changes:
 * onRetainNonConfigurationInstance detaches and returns it, and onCreate reattaches it and keeps
 * submit disabled. Completion either confirms and finishes, or re-enables submit so the user can
 * retry.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.GGLocationManager;
import com.lorrirex.android.util.ActionBarHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EditServiceLocationActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, RestRequest.OnRequestCompletedListener {
    /**
     * The id passed to showDialog and dismissDialog, and switched on in onCreateDialog.
     */
    private static final int DIALOG_PROGRESS = 0;

    private Integer mServiceLocationId;
    private Integer mAirportId;

    private Spinner mUpdateAmenitySpinner;
    private Button mSubmitButton;

    /**
     * Set from the same string array the spinner adapter is built from, so the spinner position
     * indexes it directly.
     */
    private String mReasonText;
    private EditText mAmenityDetailsEditText;

    private RestRequest mRequest;

    private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.edit_service_location);
        mActionBarHelper.setupActionBar(null);

        Bundle extras = getIntent().getExtras();
        mServiceLocationId = new Integer(extras.getInt("serviceLocationId"));
        mAirportId = new Integer(extras.getInt("airportId"));

        mUpdateAmenitySpinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.edit_service_location_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mUpdateAmenitySpinner.setAdapter(adapter);
        mUpdateAmenitySpinner.setOnItemSelectedListener(this);

        mAmenityDetailsEditText = (EditText) findViewById(R.id.edit_amenity_details_edit);
        mSubmitButton = (Button) findViewById(R.id.edit_amenity_button);
        mSubmitButton.setOnClickListener(this);

        // A non-null value means a submit was still pending when the previous instance was torn
        // down.
        mRequest = (RestRequest) getLastNonConfigurationInstance();
        if (mRequest != null) {
            // Reattaching routes that request's completion to this instance instead of the
            // discarded one.
            mRequest.setOnRequestCompletedListener(this);
            mSubmitButton.setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_update_amenity");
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
            // Detached before the hand-off, so nothing calls the outgoing instance between
            // teardown and the new onCreate.
            mRequest.setOnRequestCompletedListener(null);
        }
        return mRequest;
    }

    @Override
    public void onClick(View v) {
        String details = mAmenityDetailsEditText.getText().toString().trim();
        // trim runs first, so whitespace-only details such as "   " count as empty: the toast
        // shows and nothing is sent.
        if (details == null || details.length() <= 0) {
            Toast.makeText(this,
                    getString(R.string.update_amenity_missing_params), Toast.LENGTH_LONG).show();
            return;
        }
        mSubmitButton.setEnabled(false);
        // Submit is disabled and the progress shown before the request starts; both completion
        // callbacks undo this.
        showDialog(DIALOG_PROGRESS);

        // Hide the keyboard when submitting the form.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAmenityDetailsEditText.getWindowToken(), 0);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Keys use bracketed nesting under support_incident_request, so the fields arrive grouped
        // under one object.
        params.add(new BasicNameValuePair("support_incident_request[service_location_id]",
                mServiceLocationId.toString()));
        params.add(new BasicNameValuePair("support_incident_request[airport_id]",
                mAirportId.toString()));
        params.add(new BasicNameValuePair("support_incident_request[subject]", mReasonText));
        params.add(new BasicNameValuePair("support_incident_request[message]", details));

        Location loc = GGLocationManager.getSharedManager(this).getCurrentLocation();
        if (loc != null) {
            params.add(new BasicNameValuePair("support_incident_request[latitude]",
                    Double.toString(loc.getLatitude())));
            params.add(new BasicNameValuePair("support_incident_request[longitude]",
                    Double.toString(loc.getLongitude())));
            // getAccuracy is a float, so it goes through Float.toString, while the coordinates use
            // Double.toString.
            params.add(new BasicNameValuePair("support_incident_request[horizontal_accuracy_reading]",
                    Float.toString(loc.getAccuracy())));
        }

        // The path embeds the airport id; for mAirportId 12 it becomes
        // "/airports/12/support_incident_requests.json".
        mRequest = RestClient.getSharedClient("https://api.airport-guide.example", this).
                requestWithResourcePath(String.format("/airports/%d/support_incident_requests.json", mAirportId), this);

        mRequest.addParams(params);
        mRequest.setRequestMethod(RestRequest.RequestMethod.POST);
        // Replacing mRequest here is what lets the retain and destroy hooks find the pending
        // request.
        mRequest.executeAsync();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS:
                // The last two arguments make it indeterminate and cancelable, so Back can dismiss
                // the spinner while the request keeps running.
                dialog = ProgressDialog.show(this, null,
                        getString(R.string.edit_service_location_loading),
                        true, true);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }

        return dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        // Fires for the initial selection too, so mReasonText is normally set before any submit.
        mReasonText = getResources().getStringArray(R.array.edit_service_location_array)[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        mReasonText = null;
    }

    @Override
    public void onRequestCompleted(RestRequest request) {
        // executeAsync reports failures here as well, so only a success is confirmed.
        if (!request.isSuccessful()) {
            onRequestFailed(request);
            return;
        }
        // Clearing the field means later retain or destroy calls have no finished request to
        // detach.
        mRequest = null;
        dismissDialog(DIALOG_PROGRESS);
        Toast.makeText(this, getString(R.string.update_amenity_user_confirmation), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onRequestFailed(RestRequest request) {
        // Re-enabling submit lets the user retry with the same form contents; the toast text is
        // fixed.
        mRequest = null;
        mSubmitButton.setEnabled(true);
        dismissDialog(DIALOG_PROGRESS);
        String errorMsg = "Edit Amenity Failed";
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }
}
