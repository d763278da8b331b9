/*
 * Shows one row per ad with its preview text, and posts a preview event to a REST endpoint the
 * first time each ad id is bound. The airport, zone and service-location ids given at construction
 * fill the event path. A map keyed by ad id records which ads have been reported, so rebinding a
 * recycled row does not post again for that adapter.
 */
package com.lorrirex.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;

import java.util.Hashtable;
import java.util.Map;

public class AdCursorAdapter extends CursorAdapter {

    private final int mAirportId;
    private final int mZoneId;
    private final int mServiceLocationId;
    /**
     * Ad ids already reported. An entry is only ever put as true, so a non-null lookup alone means
     * the ad was sent.
     */
    private final Map<Integer, Boolean> mServeEventStatus;

    public AdCursorAdapter(final Context context,
                           final int airportId,
                           final int zoneId,
                           final int serviceLocationId) {
        // Starts without a cursor, so there are no rows until one is supplied.
        super(context, null);

        mAirportId = airportId;
        mZoneId = zoneId;
        mServiceLocationId = serviceLocationId;

        mServeEventStatus = new Hashtable<Integer, Boolean>();
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ad_row, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ((TextView)view.findViewById(R.id.preview_label)).setText(cursor.getString(cursor.getColumnIndexOrThrow("preview_text")));

        // report each ad preview only once per adapter
        final int adId = cursor.getInt(cursor.getColumnIndexOrThrow("ad_id"));
        if (mServeEventStatus.get(adId) == null) {
            // Example: airport 3, zone 7, location 12 and ad 40 give
            // "/airports/3/zones/7/service_locations/12/ads/40/throw_sl_preview_event.json".
            RestClient.getSharedClient("https://production.example", context).post(String.format("/airports/%d/zones/%d/service_locations/%d/ads/%d/throw_sl_preview_event.json", mAirportId, mZoneId, mServiceLocationId, adId), null, null);
            mServeEventStatus.put(adId, true);
        }
    }
}
