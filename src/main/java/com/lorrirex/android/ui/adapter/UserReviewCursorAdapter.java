/*
 * Adapts user reviews or tips to list rows; the showRating flag chosen at construction picks the
 * review or tip layout and whether the rating bar is filled. bindView sets body, author and
 * creation date, then looks up a display name for the reviewed item through the content resolver,
 * choosing the query by reviewable_type, and puts it in the header label. Each bind runs at most
 * one such query and closes its cursor in a finally block.
 */
package com.lorrirex.android.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.provider.GGProviderContract;

import java.text.DateFormat;
import java.util.Date;

/*
 * UserReviewCursorAdapter is used to back the list of UserReviews
 *
 */
public class UserReviewCursorAdapter extends CursorAdapter
{
	private final DateFormat mDateFormat;
	private final boolean mShowRating;

	public UserReviewCursorAdapter(Context context, boolean showRating)
	{
		super(context, null);
		mShowRating = showRating;
		// The date format follows the device's locale and date setting as read here, so setting
		// changes made later do not reach this adapter.
		mDateFormat = android.text.format.DateFormat.getDateFormat(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view;
		LayoutInflater inflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(mShowRating)
		{
			view = inflater.inflate(R.layout.user_review_row, parent, false);
		}
		else
		{
			view = inflater.inflate(R.layout.user_tip_row, parent, false);
		}
		// Both layouts must contain review_header_label, since it is used here and in bindView
		// without a null check.
		View headerLabel = view.findViewById(R.id.review_header_label);
		headerLabel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
			}
		});

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		((TextView)view.findViewById(R.id.body_label)).setText(
			cursor.getString(cursor.getColumnIndexOrThrow("body"))
		);
		((TextView)view.findViewById(R.id.user_login_label)).setText(
			cursor.getString(cursor.getColumnIndexOrThrow("user_login"))
		);
		if(mShowRating)
		{
			RatingBar ratingBar = (RatingBar)view.findViewById(R.id.rating_view);
			// The rating bar is null-checked, so a review layout without one is tolerated.
			if(ratingBar != null)
			{
				ratingBar.setRating(
					cursor.getFloat(cursor.getColumnIndexOrThrow("rating"))
				);
			}
		}

		long createdAtTime =
			cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
		// A created_at of 0 clears the label, so a recycled row does not keep an old date.
		if(createdAtTime != 0)
		{
			Date createdAt = new Date(createdAtTime);
			((TextView)view.findViewById(R.id.created_at_label)).setText(
				mDateFormat.format(createdAt)
			);
		}
		else
		{
			((TextView)view.findViewById(R.id.created_at_label)).setText(null);
		}

		TextView headerView = (TextView)view.findViewById(R.id.review_header_label);
		ContentResolver resolver = context.getContentResolver();
		int reviewableId =
			cursor.getInt(cursor.getColumnIndexOrThrow("reviewable_id"));
		// reviewable_type is dereferenced directly below, so every row must have a value in that
		// column.
		String reviewableType =
			cursor.getString(cursor.getColumnIndexOrThrow("reviewable_type"));
		String reviewableName = null;
		// The type is matched case-insensitively. Any other type clears the header.
		if(reviewableType.equalsIgnoreCase("Airport"))
		{
			Uri reviewableUrl =
				GGProviderContract.Airports.buildAirportPkUri(reviewableId);
			final String[] projection = new String[]
			{
				"name"
			};
			// A null cursor leaves reviewableName null, which clears the header below.
			Cursor nameCursor =
				resolver.query(reviewableUrl, projection, null, null, null);
			if(nameCursor != null)
			{
				try
				{
					if(nameCursor.moveToFirst())
					{
						// Column 0 is the only projected column, name.
						reviewableName = nameCursor.getString(0);
					}
				}
				finally
				{
					nameCursor.close();
				}
			}
		}
		else if(reviewableType.equalsIgnoreCase("ServiceLocation"))
		{
			Uri reviewableUrl =
				GGProviderContract.ServiceLocations.buildServiceLocationPkAirportZoneUri(reviewableId);
			final String[] projection = new String[]
			{
				"service_locations.name", "airports.code", "zone1_name", "zone2_name"
			};
			Cursor nameCursor =
				resolver.query(reviewableUrl, projection, null, null, null);
			if(nameCursor != null)
			{
				try
				{
					if(nameCursor.moveToFirst())
					{
						String name = nameCursor.getString(0);
						String code = nameCursor.getString(1);
						String zone1Name = nameCursor.getString(2);
						String zone2Name = nameCursor.getString(3);
						// zone1_name wins over zone2_name. Example: name Cafe, code ABC, zone1
						// null and zone2 Gate 4 give "Cafe (ABC > Gate 4)".
						if(zone1Name != null)
						{
							reviewableName =
									String.format("%s (%s > %s)", name, code, zone1Name);
						}
						else
						{
							reviewableName =
									String.format("%s (%s > %s)", name, code, zone2Name);
						}
					}
				}
				finally
				{
					nameCursor.close();
				}
			}
		}
		else if(reviewableType.equalsIgnoreCase("Zone"))
		{
			Uri reviewableUrl =
				GGProviderContract.Zones.buildZonePkUri(reviewableId);
			final String[] projection = new String[]
			{
				"name"
			};
			Cursor nameCursor =
				resolver.query(reviewableUrl, projection, null, null, null);
			if(nameCursor != null)
			{
				try
				{
					if(nameCursor.moveToFirst())
					{
						reviewableName = nameCursor.getString(0);
					}
				}
				finally
				{
					nameCursor.close();
				}
			}
		}
		// If the lookup finds no row, the header is cleared, so a recycled row does not keep
		// another review's name.
		if(reviewableName != null)
		{
			headerView.setText(reviewableName);
		}
		else
		{
			headerView.setText(null);
		}
	}
}
