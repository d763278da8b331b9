/*
 * Shows a ranked list of HighFlyer entries in list order. The first row carries the captain label,
 * the first ten carry a rank number, and every row shows the login and points. Labels that do not
 * apply are cleared, because rows are recycled.
 */
package com.lorrirex.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.model.HighFlyer;

import java.util.List;

public class HighFlyerArrayAdapter extends ArrayAdapter<HighFlyer> {

    private final Context mContext;
    private final List<HighFlyer> mHighFlyers;

    public HighFlyerArrayAdapter(final Context context, final int textViewResourceId, final List<HighFlyer> highFlyers) {
        super(context, textViewResourceId, highFlyers);
        mContext = context;
        mHighFlyers = highFlyers;
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {
        if (row == null) {
            final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when no recycled row is offered. Otherwise the passed row is rebound.
            row = inflater.inflate(R.layout.high_flyer_row, null);
        }

        final HighFlyer highFlyer = mHighFlyers.get(position);
        // A null entry skips all binding, so the row keeps whatever it showed before.
        if (highFlyer != null) {
            final TextView captainLabel = ((TextView)row.findViewById(R.id.captain_label));
            // Only the top entry shows the captain text.
            if (position == 0) {
                captainLabel.setText(R.string.high_flyer_captain);
            } else {
                captainLabel.setText(null);
            }

            final TextView rankLabel = ((TextView)row.findViewById(R.id.rank_label));
            if (rankLabel != null && position < 10) {
                // Example: position 0 shows "1." and position 9 shows "10.". Positions 10 and
                // beyond get no rank.
                rankLabel.setText(String.format("%d.", position + 1));
            } else {
                rankLabel.setText(null);
            }

            final TextView userLoginLabel = ((TextView)row.findViewById(R.id.user_login_label));
            if (userLoginLabel != null) {
                userLoginLabel.setText(highFlyer.getUserLogin());
            }

            final TextView pointsLabel = ((TextView)row.findViewById(R.id.points_label));
            if (pointsLabel != null) {
                // Points are written as a plain integer with no grouping.
                pointsLabel.setText(String.format("%d", highFlyer.getPoints()));
            }
        }

        return row;
    }
}
