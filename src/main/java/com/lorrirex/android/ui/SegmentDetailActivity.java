/*
 * Shows one airline segment, picked by the int "segmentId" intent extra. Each onStart queries that
 * segment's row, and onQueryComplete fills the labels and action bar title from the first row.
 * Departure and arrival times are epoch milliseconds, formatted in each airport's own time zone,
 * or the device default when none is stored. A stored 0 leaves that side's time and date labels
 * unchanged. The cursor is not handed to the activity to manage; onQueryComplete closes it itself.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows details for an airline segment.
 *
 */
public class SegmentDetailActivity extends Activity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	private static final String[] PROJECTION = {
        "_id",
		"segment_id",
		"trip_id",
		"leg_id",
		"departure_time",
		"departure_timezone",
		"departure_airport_code",
		"departure_city",
		"arrival_time",
		"arrival_timezone",
        "arrival_airport_code",
        "arrival_city",
        "airline_name",
        "flight_number",
        "operating_airline_name",
        "distance",
        "duration",
        "stops",
	};
	/**
	 * These formatters are static, so every instance of this activity shares them. Their time zone
	 * is set again before each use because departure and arrival zones can differ. "h:mm" renders
	 * 15:05 as "3:05", and the am/pm marker and zone name go in a separate label.
	 */
	private static final SimpleDateFormat gTimeFormat = new SimpleDateFormat("h:mm");
	private static final SimpleDateFormat gTimeZoneFormat = new SimpleDateFormat("a zzz");
	/**
	 * Full weekday name, full month name, two-digit day and four-digit year.
	 */
	private static final SimpleDateFormat gDateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

	private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
	private NotifyingAsyncQueryHandler mHandler;
    /**
     * The segment id is read once in onCreate and unboxed to build the query URI.
     */
    private Integer mSegmentId;
	private TextView mCitiesLabel;
    private TextView mFlightLabel;
    private TextView mDepartureCodeLabel;
	private TextView mDepartureTimeLabel;
	private TextView mDepartureTimeZoneLabel;
	private TextView mDepartureDateLabel;
	private TextView mArrivalCodeLabel;
	private TextView mArrivalTimeLabel;
	private TextView mArrivalTimeZoneLabel;
	private TextView mArrivalDateLabel;
	private TextView mMoreDetailsLabel;

	/**
     * Called when the Activity is initially created.
     */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.segment_detail);

		mActionBarHelper.setupActionBar(null);
        // A missing "segmentId" key makes getInt return 0.
        mSegmentId = new Integer(getIntent().getExtras().getInt("segmentId"));
		mCitiesLabel = (TextView)findViewById(R.id.cities_label);
		mFlightLabel = (TextView)findViewById(R.id.flight_label);
		mDepartureCodeLabel = (TextView)findViewById(R.id.departure_code_label);
		mDepartureTimeLabel = (TextView)findViewById(R.id.departure_time_label);
		mDepartureTimeZoneLabel = (TextView)findViewById(R.id.departure_timezone_label);
		mDepartureDateLabel = (TextView)findViewById(R.id.departure_date_label);
		mArrivalCodeLabel = (TextView)findViewById(R.id.arrival_code_label);
		mArrivalTimeLabel = (TextView)findViewById(R.id.arrival_time_label);
		mArrivalTimeZoneLabel = (TextView)findViewById(R.id.arrival_timezone_label);
		mArrivalDateLabel = (TextView)findViewById(R.id.arrival_date_label);

		mMoreDetailsLabel = (TextView)findViewById(R.id.more_details_label);

		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
	}

    @Override
    protected void onStart() {
        super.onStart();
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_trips_detail");
        // The URI selects one segment by primary key; ordering by trip and departure only matters
        // if several rows come back, and only the first is shown.
        mHandler.startQuery(GGProviderContract.Segments.buildSegmentPkUri(mSegmentId.intValue()), PROJECTION, "trip_id, departure_time");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Beacon.getSharedBeacon().onEndSession(this);
    }

    // AsyncQueryListener Methods
    ////////////////////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see com.lorrirex.android.util.NotifyingAsyncQueryHandler.AsyncQueryListener#onQueryComplete(int, java.lang.Object, android.database.Cursor)
	 */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (cursor != null) {
			try {
				// An empty result leaves every label as the layout set it.
				if (cursor.moveToFirst()) {
			        // The title reads like "ABC to XYZ", using the departure and arrival airport
			        // codes.
			        mActionBarHelper.setActionBarTitle(String.format("%s to %s",
		        		cursor.getString(cursor.getColumnIndexOrThrow("departure_airport_code")),
		        		cursor.getString(cursor.getColumnIndexOrThrow("arrival_airport_code"))));
			        String citiesString = String.format("%s to %s",
					cursor.getString(cursor.getColumnIndexOrThrow("departure_city")),
					cursor.getString(cursor.getColumnIndexOrThrow("arrival_city")));
					mCitiesLabel.setText(citiesString);
					String flightString = String.format("%s %s (%s)",
					cursor.getString(cursor.getColumnIndexOrThrow("airline_name")),
					cursor.getString(cursor.getColumnIndexOrThrow("flight_number")),
					"");
					mFlightLabel.setText(flightString);
					mDepartureCodeLabel.setText(cursor.getString(cursor.getColumnIndexOrThrow("departure_airport_code")));
					mArrivalCodeLabel.setText(cursor.getString(cursor.getColumnIndexOrThrow("arrival_airport_code")));
					// Milliseconds since the epoch; a 0 skips the departure labels.
					long departureTime = cursor.getLong(cursor.getColumnIndexOrThrow("departure_time"));
					TimeZone tz;
					if (departureTime != 0) {
						Date departAt = new Date(departureTime);
					    String departureTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("departure_timezone"));
					    if (departureTimeZone != null) {
							// TimeZone.getTimeZone returns GMT for an id it does not recognise.
							tz = TimeZone.getTimeZone(departureTimeZone);
					    }
					    else {
					    	// With no stored zone, the time shows in the device's zone.
					    	tz = TimeZone.getDefault();
					    }
					    // Each shared formatter gets this zone just before formatting.
					    gTimeFormat.setTimeZone(tz);
						mDepartureTimeLabel.setText(gTimeFormat.format(departAt));
						gTimeZoneFormat.setTimeZone(tz);
						mDepartureTimeZoneLabel.setText(gTimeZoneFormat.format(departAt));
						gDateFormat.setTimeZone(tz);
						mDepartureDateLabel.setText(gDateFormat.format(departAt));
					}
					// The arrival side goes through the same 0 check and zone fallback on its own,
					// reusing tz.
					long arrivalTime = cursor.getLong(cursor.getColumnIndexOrThrow("arrival_time"));
					if (arrivalTime != 0) {
						Date arriveAt = new Date(arrivalTime);
					    String arrivalTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("arrival_timezone"));
					    if (arrivalTimeZone != null) {
							tz = TimeZone.getTimeZone(arrivalTimeZone);
					    }
					    else {
					    	tz = TimeZone.getDefault();
					    }
					    gTimeFormat.setTimeZone(tz);
						mArrivalTimeLabel.setText(gTimeFormat.format(arriveAt));
						gTimeZoneFormat.setTimeZone(tz);
						mArrivalTimeZoneLabel.setText(gTimeZoneFormat.format(arriveAt));
						gDateFormat.setTimeZone(tz);
						mArrivalDateLabel.setText(gDateFormat.format(arriveAt));
					}
					// Shows the distance column's text as stored.
					mMoreDetailsLabel.setText(cursor.getString(cursor.getColumnIndexOrThrow("distance")));
				}
			} finally {
				// The cursor closes even if a getColumnIndexOrThrow lookup throws; the labels
				// already hold copied strings, so closing here is fine.
				cursor.close();
			}
		}
	}
}
