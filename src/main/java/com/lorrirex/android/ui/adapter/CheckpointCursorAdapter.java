/*
 * Lists checkpoints grouped by zone, using a header layout for the first checkpoint of each group
 * and a plain row for the rest. isNewGroup compares a row's zone_id with the row before it. Both
 * newView and getItemViewType rely on it, so the view type and the inflated layout agree. Grouping
 * depends only on adjacent rows, so a zone that appears again after another zone gets a second
 * header. bindView fills in the name, the wait time and its age, and writes the zone name only on
 * header rows.
 */
package com.lorrirex.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.lorrirex.android.R;

import java.util.Calendar;

public class CheckpointCursorAdapter extends CursorAdapter {

    private static final int VIEW_TYPE_COUNT = 2;
    private static final int VIEW_TYPE_GROUP_START = 0;
    private static final int VIEW_TYPE_GROUP_CONT = 1;

    public CheckpointCursorAdapter(final Context context) {
        super(context, null);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // The cursor must already be on the row being built, since the group is decided from its
        // current position.
        final int cursorPosition = cursor.getPosition();

        final int groupType;
        if (cursorPosition == 0) {
            groupType = VIEW_TYPE_GROUP_START;
        } else {
            final boolean isNewGroup = isNewGroup(cursor, cursorPosition);
            groupType = isNewGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
        }

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View outerView;

        if (groupType == VIEW_TYPE_GROUP_START) {
            outerView = inflater.inflate(R.layout.checkpoint_header_row, parent, false);
            final View v = outerView.findViewById(R.id.checkpoint_header_label);

            // Setting a listener makes the label clickable, so taps on the header label are
            // consumed there and do nothing.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // ignore clicks
                }
            });
        } else {
            outerView = inflater.inflate(R.layout.checkpoint_row, parent, false);
        }

        return outerView;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ((TextView)view.findViewById(R.id.name_label)).setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

        // A recycled row starts from the layout's empty wait labels, so a checkpoint with no wait
        // time, or no time for it, does not show another checkpoint's.
        ((TextView)view.findViewById(R.id.wait_time_label)).setText(null);
        ((TextView)view.findViewById(R.id.wait_time_prefix_label)).setText(context.getString(R.string.checkpoint_row_wait_time_prefix_empty));
        ((TextView)view.findViewById(R.id.wait_time_created_at_label)).setText(null);

        String waitTimeString = cursor.getString(cursor.getColumnIndexOrThrow("last_wait_time"));
        if (!TextUtils.isEmpty(waitTimeString)) {
            // Non-numeric text makes parseFloat throw. A negative value is shown as closed.
            float waitTime = Float.parseFloat(waitTimeString);

            String displayWaitTime = "";
            if (waitTime >= 0) {
                // %.0f rounds to a whole number, so "12.6" shows as "13 mins".
                displayWaitTime = String.format("%.0f mins", waitTime);
            } else {
                displayWaitTime = context.getString(R.string.wait_time_closed);
            }

            ((TextView)view.findViewById(R.id.wait_time_label)).setText(displayWaitTime);
            ((TextView)view.findViewById(R.id.wait_time_prefix_label)).setText(context.getString(R.string.checkpoint_row_wait_time_prefix_full));

            long lastWaitTimeCreatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_wait_time_created_at"));
            // A stored time of 0 means there is none, and the age label stays empty.
            if (lastWaitTimeCreatedAt != 0) {
                long now = Calendar.getInstance().getTimeInMillis();
                // Both values are milliseconds since the epoch. Integer division truncates each
                // unit: 7,500 seconds gives mins 125, hours 2 and days 0, so the text is "(Updated
                // 2 Hours Ago)".
                long diffInSeconds = (now - lastWaitTimeCreatedAt) / 1000;

                long days = 0, hours = 0, mins = 0;
                mins = diffInSeconds / 60;
                hours = diffInSeconds / (60 * 60);
                days = diffInSeconds / (60 * 60 * 24);

                String relativeTimestampString;
                if (days >= 1) {
                    relativeTimestampString = String.format("(Updated %d Days Ago)", days);
                } else if (hours >= 1) {
                    relativeTimestampString = String.format("(Updated %d Hours Ago)", hours);
                } else if (diffInSeconds > 60) {
                    relativeTimestampString = String.format("(Updated %d Mins Ago)", mins);
                } else {
                    relativeTimestampString = context.getString(R.string.checkpoint_row_last_updated_just_now);
                }

                ((TextView)view.findViewById(R.id.wait_time_created_at_label)).setText(relativeTimestampString);
            }
        }

        final TextView headerView = (TextView)view.findViewById(R.id.checkpoint_header_label);

        // Only the header layout contains this label, so plain rows get null here.
        if (headerView != null) {
            final String zoneName = cursor.getString(cursor.getColumnIndexOrThrow("zone_name"));
            if (zoneName != null) {
                headerView.setText(zoneName);
            }
        }
    }

    @Override
    public int getViewTypeCount() { return VIEW_TYPE_COUNT; }

    @Override
    public int getItemViewType(final int position) {
        // Row 0 has no previous row, and isNewGroup would otherwise read position -1.
        if (position == 0) {
            return VIEW_TYPE_GROUP_START;
        }

        final Cursor cursor = getCursor();
        // This moves the adapter's shared cursor, and isNewGroup leaves it back on this position.
        cursor.moveToPosition(position);

        final boolean isNewGroup = isNewGroup(cursor, position);

        return isNewGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
    }

    /**
     * Reads the zone at the cursor's current row, steps back one row to read the previous zone,
     * then returns to position. The cursor must be on position, and position must be at least 1.
     * Example: zone ids 4, 4, 9 make rows 0 and 2 headers and row 1 a plain row.
     */
    private boolean isNewGroup(final Cursor cursor, final int position) {
        final int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow("zone_id"));
        cursor.moveToPosition(position - 1);
        final int prevZoneId = cursor.getInt(cursor.getColumnIndexOrThrow("zone_id"));
        cursor.moveToPosition(position);

        return zoneId != prevZoneId;
    }
}
