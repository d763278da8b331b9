/*
 * Binds zone rows from a cursor into a list, using a header layout for the first row and a normal
 * row layout for the rest. newView inflates by cursor position and getItemViewType reports the
 * same split, so the list recycles each layout only into rows of its own kind. bindView fills the
 * name, rating, rating count and wait time from named columns. It also wires click listeners that
 * start ServiceLocationListActivity with the airport code passed to the constructor.
 */
package com.lorrirex.android.ui.adapter;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.ui.ServiceLocationListActivity;

public class ZoneCursorAdapter extends CursorAdapter {
	private static final int VIEW_TYPE_COUNT = 2;
	private static final int VIEW_TYPE_GROUP_HEADER = 0;
	private static final int VIEW_TYPE_GROUP_NORMAL = 1;

	private final String mAirportCode;
	private final Context mContext;

	public ZoneCursorAdapter(String airportCode, Context context) {
		// Starts with no cursor, so the list stays empty until a cursor is supplied; the context
		// is kept for the click listeners, which run after binding.
		super(context, null);

		mAirportCode = airportCode;
		mContext = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int position = cursor.getPosition();
		int viewType = (position == 0) ? VIEW_TYPE_GROUP_HEADER
				: VIEW_TYPE_GROUP_NORMAL;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = null;
		if (viewType == VIEW_TYPE_GROUP_HEADER) {
			v = inflater.inflate(R.layout.terminal_header_row, parent, false);
		} else {
			v = inflater.inflate(R.layout.terminal_row, parent, false);
		}

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView nameView = (TextView) view.findViewById(R.id.name_label);
		// getColumnIndexOrThrow throws IllegalArgumentException when a named column is missing, so
		// the query must supply name, average_rating, rating_count, average_wait_time,
		// secure_area_id, airport_id and zone_id.
		nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

		RatingBar ratingView = (RatingBar) view.findViewById(R.id.rating_view);
		ratingView.setRating(cursor.getFloat(cursor
				.getColumnIndexOrThrow("average_rating")));

		TextView numRatingsView = (TextView) view
				.findViewById(R.id.num_ratings_label);
		numRatingsView.setText(String.format(
				"%d Ratings",
				cursor.getInt(cursor
						.getColumnIndexOrThrow("rating_count"))));

		TextView prefixView = (TextView) view
				.findViewById(R.id.wait_time_prefix_label);
		TextView waitTimeView = (TextView) view
				.findViewById(R.id.wait_time_label);

		String avgWaitTimeString = cursor.getString(cursor
				.getColumnIndexOrThrow("average_wait_time"));

		// The wait time arrives as text, and a non-numeric value makes parseFloat throw. A
		// negative value shows the closed string; otherwise it is rounded to whole minutes, e.g.
		// 12.6 gives "13 mins".
		if (!TextUtils.isEmpty(avgWaitTimeString)) {
			float avgWaitTime = Float.parseFloat(avgWaitTimeString);

			String waitTimeText = null;
			if (avgWaitTime >= 0.0F) {
				waitTimeText = String.format("%.0f mins", avgWaitTime);
			} else {
				waitTimeText = context.getString(R.string.wait_time_closed);
			}

			prefixView.setText(context.getString(R.string.zone_row_wait_time_prefix_full));
			waitTimeView.setText(waitTimeText);
		} else {
			// Both labels are set on every path because row views are recycled and would otherwise
			// keep a previous row's text.
			String secureAreaIdString = cursor.getString(cursor
					.getColumnIndexOrThrow("secure_area_id"));

			if (!TextUtils.isEmpty(secureAreaIdString)) {
				prefixView.setText(context.getString(R.string.zone_row_wait_time_prefix_empty));
			} else {
				prefixView.setText(null);
			}

			waitTimeView.setText(null);
		}

		// Copied into finals so the click listeners below keep this row's ids after the cursor
		// moves on.
		final int airportId = cursor.getInt(cursor
				.getColumnIndexOrThrow("airport_id"));
		final int zoneId = cursor.getInt(cursor
				.getColumnIndexOrThrow("zone_id"));

		TextView entireAirportLabel = (TextView) view
				.findViewById(R.id.entire_airport_label);
		// Null checks let one bindView serve both layouts, skipping any view a layout lacks. This
		// label opens the airport-wide list without a zone id.
		if (entireAirportLabel != null) {
			entireAirportLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ServiceLocationListActivity.class);
					intent.putExtra("airportId", airportId);
					intent.putExtra("airportCode", mAirportCode);
					mContext.startActivity(intent);
				}
			});
		}

		RelativeLayout terminalLayout = (RelativeLayout) view
				.findViewById(R.id.terminal_layout);
		// The row click adds zoneId to narrow the list to this zone. The context must be a
		// ListActivity, or the cast used for context-menu registration throws ClassCastException.
		if (terminalLayout != null) {
			terminalLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ServiceLocationListActivity.class);
					intent.putExtra("airportId", airportId);
					intent.putExtra("airportCode", mAirportCode);
					intent.putExtra("zoneId", zoneId);
					mContext.startActivity(intent);
				}
			});
			((ListActivity) mContext).registerForContextMenu(terminalLayout);
		}
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Keeps the header/normal split in step with newView; getViewTypeCount returns 2 to cover
		// both values.
		return (position == 0) ? VIEW_TYPE_GROUP_HEADER : VIEW_TYPE_GROUP_NORMAL;
	}
}
