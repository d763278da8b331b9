/*
 * Backs a list of flight segments grouped by trip: the first row of each run of equal trip_id
 * values is inflated with a header layout and later rows with the plain row layout. newView and
 * getItemViewType both pick the layout by comparing a row's trip_id with the row before it through
 * isNewGroup, which moves the shared cursor back one row and then restores it. bindView fills the
 * flight, route and departure labels from the current row, and sets the trip name only where the
 * header label exists.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/*
 * SegmentCursorAdapter is used to back the segments list
 *
 */
public class SegmentCursorAdapter extends CursorAdapter
{
	/**
	 * Both formatters are static and shared by every row and instance, so bindView sets the time
	 * zone right before each format call; the zzz pattern prints the name of that row's departure
	 * zone.
	 */
	private static final SimpleDateFormat gTimeFormat = new SimpleDateFormat("h:mm a zzz");
	private static final SimpleDateFormat gDateFormat = new SimpleDateFormat("MM/dd/yy");
	private static final int VIEW_TYPE_GROUP_START = 0;
	private static final int VIEW_TYPE_GROUP_CONT = 1;
	/**
	 * Two layouts, so the list recycles header rows only into header rows and plain rows only into
	 * plain rows.
	 */
	private static final int VIEW_TYPE_COUNT = VIEW_TYPE_GROUP_CONT + 1;

	public SegmentCursorAdapter(Context context)
	{
		super(context, null);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view;
		final int position = cursor.getPosition();
		// Row 0 always starts a group and is checked first, so isNewGroup never reads position -1.
		// Example: trip_ids 5, 5, 7 give header, plain, header.
		final boolean isGroupStart = position == 0 || isNewGroup(cursor, position);
		final int viewType = isGroupStart ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
		LayoutInflater inflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(viewType == VIEW_TYPE_GROUP_START)
		{
			view = inflater.inflate(R.layout.segment_header_row, parent, false);
			View headerLabel = view.findViewById(R.id.trip_header_label);
			headerLabel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					
				}
			});
		}
		else
		{
			view = inflater.inflate(R.layout.segment_row, parent, false);
		}

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		TextView flightLabel = (TextView)view.findViewById(R.id.flight_label);
		String airlineName =
			cursor.getString(cursor.getColumnIndexOrThrow("airline_name"));
		String flightNumber =
			cursor.getString(cursor.getColumnIndexOrThrow("flight_number"));
		// An empty or null airline_name falls back to operating_airline_name, e.g. a null airline,
		// operating name Foo and flight 12 give "Foo 12".
		if(!TextUtils.isEmpty(airlineName))
		{
			flightLabel.setText(String.format("%s %s", airlineName, flightNumber));
		}
		else
		{
			String operatingAirlineName =
				cursor.getString(
					cursor.getColumnIndexOrThrow("operating_airline_name")
				);
			flightLabel.setText(
				String.format("%s %s", operatingAirlineName, flightNumber)
			);
		}

		String departureCode =
			cursor.getString(cursor.getColumnIndexOrThrow("departure_airport_code"));
		String arrivalCode =
			cursor.getString(cursor.getColumnIndexOrThrow("arrival_airport_code"));
		((TextView)view.findViewById(R.id.airport_codes_label)).setText(
			String.format("%s to %s", departureCode, arrivalCode)
		);

		long departureTime =
			cursor.getLong(cursor.getColumnIndexOrThrow("departure_time"));
		// A departure time of 0 clears the date and time labels.
		if(departureTime != 0)
		{
			Date departAt = new Date(departureTime);
			String departureTimeZone =
				cursor.getString(cursor.getColumnIndexOrThrow("departure_timezone"));
			TimeZone tz;
			if(departureTimeZone != null)
			{
				// TimeZone.getTimeZone gives GMT for an ID it does not recognise; a null column
				// uses the device's default zone instead.
				tz = TimeZone.getTimeZone(departureTimeZone);
			}
			else
			{
				tz = TimeZone.getDefault();
			}
			gDateFormat.setTimeZone(tz);
			((TextView)view.findViewById(R.id.departure_date_label)).setText(
				gDateFormat.format(departAt)
			);
			gTimeFormat.setTimeZone(tz);
			((TextView)view.findViewById(R.id.departure_time_label)).setText(
				gTimeFormat.format(departAt)
			);
		}
		else
		{
			((TextView)view.findViewById(R.id.departure_date_label)).setText(null);
			((TextView)view.findViewById(R.id.departure_time_label)).setText(null);
		}

		TextView headerView = (TextView)view.findViewById(R.id.trip_header_label);
		// Only layouts that contain trip_header_label get the trip name; a null name clears text
		// left over from a recycled header row.
		if(headerView != null)
		{
			String tripName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			if(tripName != null)
			{
				headerView.setText(tripName);
			}
			else
			{
				headerView.setText(null);
			}
		}
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		boolean isGroupStart;
		if(position == 0)
		{
			isGroupStart = true;
		}
		else
		{
			Cursor cursor = getCursor();
			// The cursor is put on the row before isNewGroup runs, because isNewGroup reads the
			// current row and then returns to this same position.
			cursor.moveToPosition(position);
			isGroupStart = isNewGroup(cursor, position);
		}

		return isGroupStart ? VIEW_TYPE_GROUP_START: VIEW_TYPE_GROUP_CONT;
	}

	private boolean isNewGroup(Cursor cursor, int position)
	{
		int thisTripId = cursor.getInt(cursor.getColumnIndexOrThrow("trip_id"));
		// Stepping back and then forward again leaves the cursor where the caller put it, which
		// newView relies on.
		cursor.moveToPosition(position - 1);
		int prevTripId = cursor.getInt(cursor.getColumnIndexOrThrow("trip_id"));
		cursor.moveToPosition(position);
		return thisTripId != prevTripId;
	}
}
