/*
 * Lists score events grouped by day, with a header layout on the first event of each day that
 * shows that date. isNewGroup compares each row's created_at with the row before it. Both newView
 * and getItemViewType use it, so the view type and the inflated layout agree. Each row shows a
 * description from Score.getDisplayString and its points with a plus sign.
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
import com.lorrirex.android.model.Score;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScoreCursorAdapter extends CursorAdapter {

    private static final int VIEW_TYPE_COUNT = 2;
    private static final int VIEW_TYPE_GROUP_START = 0;
    private static final int VIEW_TYPE_GROUP_CONT = 1;

    /**
     * Date format from the device's locale and settings, used for the header text.
     */
    private final DateFormat mDateFormat;

    public ScoreCursorAdapter(final Context context) {
        super(context, null);
        mDateFormat = android.text.format.DateFormat.getDateFormat(context);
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
            outerView = inflater.inflate(R.layout.score_header_row, parent, false);
            final View v = outerView.findViewById(R.id.score_header_label);

            // Setting a listener makes the label clickable, so taps on the header label are
            // consumed there and do nothing.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // ignore clicks
                }
            });
        } else {
            outerView = inflater.inflate(R.layout.score_row, parent, false);
        }

        return outerView;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final String event = cursor.getString(cursor.getColumnIndexOrThrow("event"));
        final int points = cursor.getInt(cursor.getColumnIndexOrThrow("points"));
        final String airportCode = cursor.getString(cursor.getColumnIndexOrThrow("code"));

        ((TextView)view.findViewById(R.id.score_description_label)).setText(Score.getDisplayString(event, points, airportCode));
        ((TextView)view.findViewById(R.id.score_value_label)).setText(String.format("+%d", points));

        // Only the header layout contains this label, so plain rows get null and show no date.
        final TextView headerView = (TextView)view.findViewById(R.id.score_header_label);
        if (headerView != null) {
            final long createdAtTime = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
            // 0 means no time is stored, and then the header is left blank.
            if (createdAtTime != 0) {
                final Date createdAt = new Date(createdAtTime);
                headerView.setText(mDateFormat.format(createdAt));
            } else {
                headerView.setText(null);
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
     * Two rows are in the same group when their created_at falls on the same day of the same year
     * in the device's default time zone, or when neither has a time (0). Moves the cursor to
     * position - 1 and back, so position must be at least 1.
     */
    private boolean isNewGroup(final Cursor cursor, final int position) {
        Date currentCreatedAt = null;
        final long currentCreatedAtTime = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        if (currentCreatedAtTime != 0) {
            currentCreatedAt = new Date(currentCreatedAtTime);
        }

        cursor.moveToPosition(position - 1);

        Date previousCreatedAt = null;
        final long previousCreatedAtTime = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        if (previousCreatedAtTime != 0) {
            previousCreatedAt = new Date(previousCreatedAtTime);
        }

        // The cursor is returned to position before any early return, so callers find it where
        // they left it.
        cursor.moveToPosition(position);

        if (currentCreatedAt == null || previousCreatedAt == null) {
            // True only when exactly one of the two rows has a time.
            return (currentCreatedAt == null) != (previousCreatedAt == null);
        }

        // Calendar.getInstance uses the default time zone, so a day boundary follows the device's
        // zone.
        final Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTime(currentCreatedAt);

        final Calendar calPrevious = Calendar.getInstance();
        calPrevious.setTime(previousCreatedAt);

        final int currentDayOfYear = calCurrent.get(Calendar.DAY_OF_YEAR);
        final int previousDayOfYear = calPrevious.get(Calendar.DAY_OF_YEAR);

        // The year is compared as well, because day of year alone repeats: day 40 of one year and
        // day 40 of the next year are different groups.
        return currentDayOfYear != previousDayOfYear || calCurrent.get(Calendar.YEAR) != calPrevious.get(Calendar.YEAR);
    }
}
