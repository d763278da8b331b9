/*
 * Records a user's estimate of the wait at an airport checkpoint named by the launching intent's
 * extras. A spinner maps the chosen row to mEstimatedTimeInMinutes. onClick inserts that value
 * into the wait-times content URI through NotifyingAsyncQueryHandler, together with the ids, a
 * timestamp, the user id when authenticated, and the location when known. onInsertComplete shows a
 * toast, starts SharingActivity for authenticated users who enabled sharing, and finishes.
 * Location updates run between onStart and onStop so onClick can attach a fix.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.GGLocationManager;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

import java.util.Date;

public class AddWaitTimeActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        NotifyingAsyncQueryHandler.AsyncInsertListener {

    private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

    private NotifyingAsyncQueryHandler mHandler;

    private Integer mCheckpointId;

    private Integer mAirportId;

    private Integer mZoneId;

    /**
     * -1 when the first row or nothing is selected; otherwise a multiple of 5 minutes set by
     * onItemSelected.
     */
    private int mEstimatedTimeInMinutes;

    private String mAirportName;

    private String mCheckpointName;

    private TextView mAirportNameLabel;

    private TextView mCheckpointNameLabel;

    private Spinner mWaitTimeSpinner;

    private Button mSubmitButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.add_wait_time);

        mActionBarHelper.setupActionBar(null);

        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

        Bundle extras = getIntent().getExtras();
        // Missing id extras read as 0.
        mAirportId = new Integer(extras.getInt("airportId"));
        mCheckpointId = new Integer(extras.getInt("checkpointId"));
        mZoneId = new Integer(extras.getInt("zoneId"));
        mAirportName = extras.getString("airportName");
        mCheckpointName = extras.getString("checkpointName");

        mWaitTimeSpinner = (Spinner) findViewById(R.id.spinner);
        // onItemSelected turns row positions of this array into minutes, so the order of its items
        // must match that mapping.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.add_wait_time_array, R.layout.spinner);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mWaitTimeSpinner.setAdapter(spinnerAdapter);
        mWaitTimeSpinner.setOnItemSelectedListener(this);

        mAirportNameLabel = (TextView) findViewById(R.id.add_wait_time_airport_label);
        mAirportNameLabel.setText(mAirportName);

        mCheckpointNameLabel = (TextView) findViewById(R.id.add_wait_time_checkpoint_label);
        mCheckpointNameLabel.setText(mCheckpointName);

        mSubmitButton = (Button) findViewById(R.id.add_wait_time_button);
        mSubmitButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        GGLocationManager.getSharedManager(this).startUpdatingLocation();

        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_add_wait_time");
    }

    @Override
    protected void onStop() {
        super.onStop();

        GGLocationManager.getSharedManager(this).stopUpdatingLocation();
        
        Beacon.getSharedBeacon().onEndSession(this);
    }

    @Override
    public void onClick(View view) {
        // Disabled to block duplicate inserts and never re-enabled, because onInsertComplete
        // finishes; no selection check is made, so -1 can be stored.
        mSubmitButton.setEnabled(false);

        ContentValues values = new ContentValues();
        values.put("checkpoint_id", mCheckpointId);
        values.put("airport_id", mAirportId);
        values.put("zone_id", mZoneId);
        values.put("created_at", new Date().getTime());
        values.put("estimated_time_minutes", mEstimatedTimeInMinutes);
        User user = User.getCurrentUser(this);
        // user_id is written only for authenticated users and is left out otherwise.
        if (user.isAuthenticated()) {
            values.put("user_id", user.getUserId());
        }

        Location location = GGLocationManager.getSharedManager(this).getCurrentLocation();
        // Coordinates and accuracy are stored only when a fix is available.
        if (location != null) {
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("horizontal_accuracy", location.getAccuracy());
        }

        // Returns at once; the result comes back through onInsertComplete.
        mHandler.startSyncableInsert(GGProviderContract.WaitTimes.CONTENT_URI, values);
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
        User user = User.getCurrentUser(this);

        // Show confirmation.
        Toast.makeText(this, getString(R.string.add_wait_time_user_confirmation), Toast.LENGTH_LONG).show();
        
        // If the user is authenticated and sharing is enabled, start a sharing activity.
        if (user.isAuthenticated() && user.isSharingEnabled()) {
            Intent sharingIntent = new Intent(this, SharingActivity.class);
            // Passes on all launching extras, including the airport and checkpoint names, and then
            // adds the sharing type and wait time.
            sharingIntent.putExtras(getIntent().getExtras());
            sharingIntent.putExtra("sharingType", SharingActivity.SHARING_TYPE_WAIT_TIME);
            sharingIntent.putExtra("waitTime", mEstimatedTimeInMinutes);
            startActivity(sharingIntent);
        }
        
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 means no estimate; after that each row adds 5 minutes, so row 1 gives 0 and row 3
        // gives (3 - 1) * 5 = 10.
        if (position == 0) {
            mEstimatedTimeInMinutes = -1;
        } else {
            mEstimatedTimeInMinutes = (position - 1) * 5;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clearing the selection resets the estimate to the same -1 as row 0.
        mEstimatedTimeInMinutes = -1;
    }

}
