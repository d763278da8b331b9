/*
 * Backs a list of bookmarked service locations grouped by airport: the first row of each run of
 * equal airport_name values uses a header layout and later rows the plain row layout. newView and
 * getItemViewType both ask isNewGroup, which peeks at the previous row and restores the cursor, so
 * each row's type depends on its neighbour. bindView fills name, location, rating, rating count
 * and photo and ad badges, and sets the airport name only on rows whose layout has the header
 * label.
 */
package com.lorrirex.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrirex.android.R;

/*
 * ServiceLocationBookmarkCursorAdapter is used to back the list of ServiceLocationBookmarks
 *
 */
public class ServiceLocationBookmarkCursorAdapter extends CursorAdapter
{
	private static final int VIEW_TYPE_GROUP_START = 0;
	private static final int VIEW_TYPE_GROUP_CONT = 1;
	private static final int VIEW_TYPE_COUNT = VIEW_TYPE_GROUP_CONT + 1;

	public ServiceLocationBookmarkCursorAdapter(Context context)
	{
		super(context, null);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view;
		final int position = cursor.getPosition();
		// Position 0 short-circuits so isNewGroup is never asked about a row before the first.
		// Example: airport names A, A, B give header, plain, header.
		final boolean isGroupStart = position == 0 || isNewGroup(cursor, position);
		final int viewType = isGroupStart ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
		LayoutInflater inflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(viewType == VIEW_TYPE_GROUP_START)
		{
			view = inflater.inflate(R.layout.service_location_header_row, parent, false);
			View headerLabel = view.findViewById(R.id.service_location_header_label);
			headerLabel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					
				}
			});
		}
		else
		{
			view = inflater.inflate(R.layout.service_location_row, parent, false);
		}

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		((TextView)view.findViewById(R.id.name_label)).setText(
				cursor.getString(cursor.getColumnIndexOrThrow("name"))
		);
		((TextView)view.findViewById(R.id.location_label)).setText(
				cursor.getString(cursor.getColumnIndexOrThrow("zone2_name"))
		);
		((RatingBar)view.findViewById(R.id.rating_view)).setRating(
				cursor.getFloat(cursor.getColumnIndexOrThrow("average_rating"))
		);
		((TextView)view.findViewById(R.id.num_ratings_label)).setText(
				String.format(
					"%d Ratings",
					cursor.getInt(
						cursor.getColumnIndexOrThrow("rating_count")
					)
				)
		);
		// INVISIBLE hides the badge but keeps its space in the layout.
		ImageView hasPhotosImage = (ImageView)view.findViewById(R.id.has_photos_image);
		int numPhotos =
			cursor.getInt(cursor.getColumnIndexOrThrow("photo_count"));
		if(numPhotos > 0)
		{
			hasPhotosImage.setVisibility(ImageView.VISIBLE);
		}
		else
		{
			hasPhotosImage.setVisibility(ImageView.INVISIBLE);
		}
		ImageView hasAdsImage = (ImageView)view.findViewById(R.id.has_ads_image);
		// The background goes on the badge's parent view, not the row root; both branches set it
		// so a recycled row never keeps the ads selector of a previous location.
		View cell = (View) hasAdsImage.getParent();
		int numAds =
			cursor.getInt(cursor.getColumnIndexOrThrow("ad_count"));
		if(numAds > 0)
		{
			hasAdsImage.setVisibility(ImageView.VISIBLE);
			cell.setBackgroundResource(R.drawable.ads_row_selector);
		}
		else
		{
			hasAdsImage.setVisibility(ImageView.INVISIBLE);
			cell.setBackgroundResource(R.drawable.row_selector);
		}	
		TextView headerView =
			(TextView)view.findViewById(R.id.service_location_header_label);
		// Only layouts containing service_location_header_label get the airport name; a null name
		// clears the text left by a recycled header row.
		if(headerView != null)
		{
			String airportName =
				cursor.getString(cursor.getColumnIndexOrThrow("airport_name"));
			if(airportName != null)
			{
				headerView.setText(airportName);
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
			// The shared cursor is positioned on the row first, as isNewGroup requires.
			cursor.moveToPosition(position);
			isGroupStart = isNewGroup(cursor, position);
		}

		return isGroupStart ? VIEW_TYPE_GROUP_START: VIEW_TYPE_GROUP_CONT;
	}

	/**
	 * Groups rows by airport_name text; rows with no airport name group together. Position must be
	 * 1 or more and the cursor must start on it. It is put back on that position before returning.
	 */
	private boolean isNewGroup(Cursor cursor, int position)
	{
		String thisAirportName =
			cursor.getString(cursor.getColumnIndexOrThrow("airport_name"));
		cursor.moveToPosition(position - 1);
		String prevAirportName =
			cursor.getString(cursor.getColumnIndexOrThrow("airport_name"));
		cursor.moveToPosition(position);
		return !TextUtils.equals(thisAirportName, prevAirportName);
	}
}
