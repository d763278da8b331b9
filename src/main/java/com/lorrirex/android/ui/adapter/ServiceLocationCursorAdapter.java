/*
 * Adapts service-location rows, and can show a single placeholder row when the cursor is empty.
 * getCount decides the mode by setting mShowingEmpty, which getView, newView, bindView, getItem,
 * getItemId and getItemViewType then read, so getCount must run before them for the mode to be
 * current. getView replaces the CursorAdapter version so it can build the placeholder without a
 * cursor row, and reuses a recycled view only when its Integer tag matches the mode. Binding a row
 * with ads also sends preview events for that location's ads and records the location so later
 * binds skip it.
 */
package com.lorrirex.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.provider.GGProviderContract;

import java.util.Hashtable;
import java.util.Map;

public class ServiceLocationCursorAdapter extends CursorAdapter {
	
	/**
	 * Fixed at construction; when false an empty cursor simply yields zero rows.
	 */
	private final boolean mShouldShowEmpty;
	private boolean mShowingEmpty;
	private final Context mContext;
	private final Integer mAirportId;
	private final Integer mZoneId;
	/**
	 * Holds the service_location_id values already handled by throwPreviewServeEvent; only true is
	 * ever stored, so presence is what counts.
	 */
	private final Map<Integer, Boolean> mServeEventStatus;
	
	private static final String[] AD_PROJECTION =
		{"_id", "ad_id", "advertisable_id", "advertisable_type"};
	
	private static final int VIEW_TYPE_GROUP_EMPTY = 0;
	private static final int VIEW_TYPE_GROUP_FULL = 1;
	private static final int VIEW_TYPE_COUNT = VIEW_TYPE_GROUP_FULL + 1;

	public ServiceLocationCursorAdapter(Context context, Integer airportId,
			Integer zoneId, boolean shouldShowEmpty) {
		super(context, null);
		mContext = context;
		mShouldShowEmpty = shouldShowEmpty;
		mShowingEmpty = false;
		mAirportId = airportId;
		mZoneId = zoneId;
		
		mServeEventStatus = new Hashtable<Integer, Boolean>();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mShowingEmpty) {
			view = inflater.inflate(R.layout.search_empty_row, parent, false);
			// The tag records the layout kind so getView can tell whether a recycled view fits the
			// current mode.
			view.setTag(new Integer(VIEW_TYPE_GROUP_EMPTY));
		} else {
			view = inflater.inflate(R.layout.service_location_row, parent, false);
			view.setTag(new Integer(VIEW_TYPE_GROUP_FULL));
		}

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Placeholder rows have no data to bind; in that mode the cursor passed in is null.
		if (!mShowingEmpty) {
			
			((TextView) view.findViewById(R.id.name_label)).setText(cursor
					.getString(cursor.getColumnIndexOrThrow("name")));
			
			((TextView) view.findViewById(R.id.location_label)).setText(cursor
					.getString(cursor.getColumnIndexOrThrow("zone2_name")));
			
			((RatingBar) view.findViewById(R.id.rating_view)).setRating(cursor
					.getFloat(cursor.getColumnIndexOrThrow("average_rating")));
			
			((TextView) view.findViewById(R.id.num_ratings_label))
					.setText(String.format(
							"%d Ratings",
							cursor.getInt(cursor.getColumnIndexOrThrow("rating_count"))));
			
			ImageView hasPhotosImage = (ImageView) view.findViewById(R.id.has_photos_image);
			int numPhotos = cursor.getInt(cursor.getColumnIndexOrThrow("photo_count"));
			if (numPhotos > 0) {
				hasPhotosImage.setVisibility(ImageView.VISIBLE);
			} else {
				hasPhotosImage.setVisibility(ImageView.INVISIBLE);
			}
			
			ImageView hasAdsImage = (ImageView) view.findViewById(R.id.has_ads_image);
			View cell = (View) hasAdsImage.getParent();
			
			int numAds = cursor.getInt(cursor.getColumnIndexOrThrow("ad_count"));
			if (numAds > 0) {
				hasAdsImage.setVisibility(ImageView.VISIBLE);
				cell.setBackgroundResource(R.drawable.ads_row_selector);
				// Runs on every bind of a row with ads, but throwPreviewServeEvent only does work
				// for a location not yet recorded.
				throwPreviewServeEvent(cursor.getInt(cursor.getColumnIndexOrThrow("service_location_id")));
			} else {
				hasAdsImage.setVisibility(ImageView.INVISIBLE);
				cell.setBackgroundResource(R.drawable.row_selector);
			}
			
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = null;
		int viewType;
		if (!mShowingEmpty) {
			cursor = getCursor();
			// A failed move means the position lies outside the cursor, so this throws instead of
			// binding whatever row the cursor is on.
			if (!cursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position "
						+ position);
			}
			viewType = VIEW_TYPE_GROUP_FULL;
		} else {
			viewType = VIEW_TYPE_GROUP_EMPTY;
		}
		View v = null;
		// A recycled view is reused only if its tag matches the current mode; otherwise a fresh
		// one is inflated.
		if (convertView != null
				&& convertView.getTag().equals(new Integer(
						viewType))) {
			v = convertView;
		} else {
			v = newView(mContext, cursor, parent);
		}
		bindView(v, mContext, cursor);
		return v;
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// Example: with shouldShowEmpty true, 0 rows gives mShowingEmpty true and a count of 1,
		// while 3 rows gives 3; with it false, 0 rows gives 0.
		mShowingEmpty = mShouldShowEmpty && count == 0;
		return !mShowingEmpty ? count : 1;
	}

	@Override
	public Object getItem(int position) {
		return mShowingEmpty ? null : super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The placeholder row reports id 0.
		return mShowingEmpty ? 0L : super.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return mShowingEmpty ? VIEW_TYPE_GROUP_EMPTY
				: VIEW_TYPE_GROUP_FULL;
	}

	public boolean isShowingEmptyView() {
		return mShowingEmpty;
	}
	
	private void throwPreviewServeEvent(int serviceLocationId) {
		// The location is recorded after the query even when it returned null or no ads, so this
		// adapter never queries it again.
		if(mServeEventStatus.get(serviceLocationId) == null) {
			Uri adsUri = GGProviderContract.ServiceLocations.buildAdsUri(
					serviceLocationId, mContext);
			Cursor cursor = mContext.getContentResolver().query(
					adsUri, AD_PROJECTION, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int adIdColumnIndex = cursor.getColumnIndexOrThrow("ad_id");
						do {
							// With a zone the event path nests the zone under the airport; without
							// one it goes straight under the airport. One post is made per ad row.
							if (mZoneId != null) {
								RestClient.getSharedClient(
										"https://production.api.example", mContext).post(
										String.format("/airports/%d/zones/%d/ads/%d/throw_preview_event.json",
												mAirportId, mZoneId, cursor.getInt(adIdColumnIndex)),
										null, null);
							} else {
								RestClient.getSharedClient(
										"https://production.api.example", mContext).post(
										String.format("/airports/%d/ads/%d/throw_preview_event.json",
												mAirportId, cursor.getInt(adIdColumnIndex)),
										null, null);
							}
							
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
			mServeEventStatus.put(serviceLocationId, true);
		}
	}

}
