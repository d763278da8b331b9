/*
 * Lists flight segments with their trip names from the content provider, or an explanatory image
 * when there is nothing to list. onResume checks the current user: with a connected trip account
 * it installs a new SegmentCursorAdapter and starts an asynchronous query, whose cursor arrives in
 * onQueryComplete; otherwise the empty view shows a connect, login or offline image. Cursor
 * ownership passes between the activity's managed cursors and the adapter: cursors are managed
 * while shown, unmanaged in onPause, and closed through changeCursor. Tapping the empty image
 * routes the user to login or account connection, and tapping a row opens SegmentDetailActivity.
 */
package com.lorrirex.android.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.SegmentCursorAdapter;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

public class TripListActivity extends ListActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener, View.OnClickListener {
    
    /**
     * Columns are qualified by table because segments are joined with trips; the adapter and
     * onListItemClick read from these columns.
     */
    private static final String[] PROJECTION = new String[] {
            "segments._id",
            "segments.segment_id",
            "segments.trip_id",
            "segments.leg_id",
            "segments.departure_time",
            "segments.departure_timezone",
            "segments.departure_airport_code",
            "segments.arrival_airport_code",
            "segments.airline_name",
            "segments.flight_number",
            "segments.operating_airline_name",
            "trips.name"
    };
    
    private NotifyingAsyncQueryHandler mHandler;
    private SegmentCursorAdapter mSegmentAdapter;
    private ImageView mEmptyView;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.empty_list);
        mEmptyView = (ImageView) findViewById(android.R.id.empty);
        // Created once and reused; every query started in onResume reports back to this activity.
        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_trips");
        
        User user = User.getCurrentUser(this);
        // Four outcomes: connected user queries segments; authenticated but not connected shows
        // connect or offline; not authenticated shows login or offline.
        if (user.isAuthenticated()) {
            if (user.getTripItAdapter().isAuthenticated() || user.getKayakAdapter().isAuthenticated()) {
                mEmptyView.setImageResource(R.drawable.no_trips);
                mEmptyView.setOnClickListener(null);
                // A fresh adapter is created on each resume; onQueryComplete fills it. The previous
                // adapter's cursor, no longer managed after onPause, is closed first.
                if (mSegmentAdapter != null) mSegmentAdapter.changeCursor(null);
                mSegmentAdapter = new SegmentCursorAdapter(this);
                setListAdapter(mSegmentAdapter);
                mHandler.startQuery(GGProviderContract.Trips.SEGMENTS_URI, PROJECTION,
                        "segments.trip_id, segments.departure_time");
            } else {
                if (GGApplication.isOnline(this)) {
                    setListAdapter(null);
                    mEmptyView.setImageResource(R.drawable.empty_trips_connect);
                    mEmptyView.setOnClickListener(this);
                } else {
                    setListAdapter(null);
                    mEmptyView.setImageResource(R.drawable.offline);
                    mEmptyView.setOnClickListener(null);
                }
            }
        } else {
            if (GGApplication.isOnline(this)) {
                setListAdapter(null);
                mEmptyView.setImageResource(R.drawable.empty_trips_login);
                mEmptyView.setOnClickListener(this);
            } else {
                setListAdapter(null);
                mEmptyView.setImageResource(R.drawable.offline);
                mEmptyView.setOnClickListener(null);
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        Beacon.getSharedBeacon().onEndSession(this);

        // Unmanaged here so the activity does not also deactivate or close it; the adapter still
        // holds it and later releases it through changeCursor.
        if (mSegmentAdapter != null) {
            Cursor currentCursor = mSegmentAdapter.getCursor();
            if (currentCursor != null) {
                stopManagingCursor(currentCursor);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is no longer managed after onPause, so it is closed here.
        if (mSegmentAdapter != null) mSegmentAdapter.changeCursor(null);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        // Items are cursor rows moved to the clicked position, read directly from the adapter's
        // cursor.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, SegmentDetailActivity.class);
        // getColumnIndexOrThrow raises an exception if the row has no segment_id column.
        intent.putExtra("segmentId", cursor.getInt(cursor.getColumnIndexOrThrow("segment_id")));
        startActivity(intent);
    }
    
    /**
     * A non-null cursor becomes managed and the previous one stops being managed before the
     * adapter swaps it in; a null cursor still reaches changeCursor, leaving the list empty so the
     * no-trips image shows.
     */
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            Cursor currentCursor = mSegmentAdapter.getCursor();
            if (currentCursor != null) {
                stopManagingCursor(currentCursor);
            }
            startManagingCursor(cursor);
        }
        mSegmentAdapter.changeCursor(cursor);
    }

    public void onClick(View v) {
        if (v == mEmptyView) {
            User user = User.getCurrentUser(this);
            if (user.isAuthenticated()) {
                // A connected user has nothing to do here; in that state onResume removes the
                // listener anyway.
                if (user.getTripItAdapter().isAuthenticated() || user.getKayakAdapter().isAuthenticated()) {
                    // do nothing
                } else {
                    Intent intent = new Intent(this, ConnectActivity.class);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(this, SignupLandingActivity.class);
                // Sends the trips auth type so the signup prompt explains that trips need an
                // account.
                intent.putExtra(SignupActivity.PARAM_AUTH_TYPE, SignupActivity.AUTH_TYPE_TRIPS);
                startActivity(intent);
            }
        }
    }
}
