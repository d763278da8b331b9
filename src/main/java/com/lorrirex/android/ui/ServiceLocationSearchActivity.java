/*
 * Lists the service locations that match a search query within an airport, or within one of its
 * zones, and opens a detail screen for a tapped row. A search intent reaches handleIntent through
 * onCreate or onNewIntent. handleIntent builds a fresh adapter, stores the airport name and code
 * and the map URLs from the search app data, and starts an asynchronous query. onQueryComplete
 * then swaps the returned cursor into that adapter. The sort dialog changes mAmenitySortOrder and
 * reruns handleIntent on the current intent, so a re-sort repeats the whole search.
 */
package com.lorrirex.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.ServiceLocationCursorAdapter;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

public class ServiceLocationSearchActivity extends ListActivity implements
		NotifyingAsyncQueryHandler.AsyncQueryListener {

	/**
	 * onListItemClick reads "service_location_id", "ad_count", "airport_id" and "zone_id" by name
	 * with getColumnIndexOrThrow, so these columns must stay in this list or a tap throws.
	 */
	private static final String[] PROJECTION = { "service_locations._id",
			"service_locations.airport_id", "service_locations.zone_id",
			"service_locations.service_location_id", "service_locations.name",
			"service_locations.average_rating", "service_locations.photo_count",
			"service_locations.rating_count", "service_locations.ad_count",
			"zone2_name" };
	/**
	 * Id that sortView passes to showDialog and that onCreateDialog matches to build the sort
	 * dialog.
	 */
	private static final int DIALOG_SORT_ID = 0;
	private final ActionBarHelper mActionBarHelper = ActionBarHelper
			.createInstance(this);
	private ServiceLocationCursorAdapter mAdapter;
	private NotifyingAsyncQueryHandler mHandler;
	/**
	 * ORDER BY text handed to startQuery; it starts as name order and the sort dialog replaces it,
	 * but it only takes effect when handleIntent runs again.
	 */
	private String mAmenitySortOrder;
	private String mAirportCode;
	private String mAirportName;
	/**
	 * The four map URL fields may each be null; every search with app data overwrites them, and
	 * showMap reads them when clicked, so they always reflect the latest search.
	 */
	private String mAirportMapPDFUrl;
	private String mAirportMapImageUrl;
	private String mZoneMapPDFUrl;
	private String mZoneMapImageUrl;
	/**
	 * Stays null until the action bar map button is added; once set, it stops handleIntent from
	 * adding a second button.
	 */
	private View mMapButton;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.list);
		mActionBarHelper.setupActionBar(null);
		// Query results come back to this activity through onQueryComplete.
		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		mAmenitySortOrder = "service_locations.name";
		// handleIntent does nothing unless the intent is ACTION_SEARCH and carries app data, so
		// mAdapter may still be null afterwards.
		handleIntent(getIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Beacon.getSharedBeacon().onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Beacon.getSharedBeacon().onEndSession(this);
		// mAdapter is null when no search with app data has been handled yet.
		if (mAdapter != null) {
			Cursor currentCursor = mAdapter.getCursor();
			if (currentCursor != null) {
				stopManagingCursor(currentCursor);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent calls, such as the sort dialog's
		// rerun, repeat this search rather than the one that started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// While the adapter shows its empty placeholder, the tapped row is not a result row, so
		// the click is ignored instead of reading columns.
		if (!mAdapter.isShowingEmptyView()) {
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			Intent intent = new Intent(this,
					ServiceLocationDetailActivity.class);
			intent.putExtra("serviceLocationId", cursor.getInt(cursor
					.getColumnIndexOrThrow("service_location_id")));
			intent.putExtra("adCount", cursor.getInt(cursor
					.getColumnIndexOrThrow("ad_count")));
			intent.putExtra("airportId", cursor.getInt(cursor
					.getColumnIndexOrThrow("airport_id")));
			intent.putExtra("zoneId", cursor.getInt(cursor
					.getColumnIndexOrThrow("zone_id")));
			// Airport code and name come from the last search's app data, not from the cursor row.
			intent.putExtra("airportCode", mAirportCode);
			intent.putExtra("airportName", mAirportName);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.service_location_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean menuPrepared = super.onPrepareOptionsMenu(menu);
		MenuItem addAmenityItem = menu.findItem(R.id.add_amenity);
		if (addAmenityItem != null) {
			addAmenityItem.setEnabled(false); // Don't allow adding amenities
			addAmenityItem.setVisible(false); // from this activity
		}
		return menuPrepared;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.sort_view:
			sortView();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SORT_ID:
			dialog = new AlertDialog.Builder(this).setMessage("Sort View?")
					.setPositiveButton("Sort by Name",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mAmenitySortOrder = "service_locations.name";
									// Rebuilds the adapter and requeries with the new order.
									handleIntent(getIntent());
								}
							})
					.setNegativeButton("Sort by Rating",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Highest average rating first, with ties broken by name; for
									// example, two locations both rated 4.5 appear alphabetically.
									mAmenitySortOrder = "service_locations.average_rating"
											+ " DESC, " + "service_locations.name";
									handleIntent(getIntent());
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	/**
	 * Only an ACTION_SEARCH intent with app data is handled; if the query is null, the adapter and
	 * fields are still replaced but no query starts.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Bundle appData = intent
					.getBundleExtra(SearchManager.APP_DATA);
			if (appData != null) {
				int airportId = appData.getInt("airportId");
				// Bundle.getInt returns 0 for a missing "zoneId", which the code below treats as
				// an airport-wide search.
				int zoneId = appData.getInt("zoneId");
				// A zone id of 0 means the search covers the whole airport
				mAdapter = new ServiceLocationCursorAdapter(this, airportId,
						zoneId != 0 ? zoneId : null, true);
				setListAdapter(mAdapter);
				mAirportCode = appData.getString("airportCode");
				mAirportName = appData.getString("airportName");
				mAirportMapPDFUrl = appData.getString("airportMapPDFUrl");
				mAirportMapImageUrl = appData.getString("airportMapImageUrl");
				mZoneMapPDFUrl = appData.getString("zoneMapPDFUrl");
				mZoneMapImageUrl = appData.getString("zoneMapImageUrl");
				if (query != null) {
					mActionBarHelper
							.setActionBarTitle(String.format(
									getString(R.string.search_query_format),
									query));
					// The map button is added only when online and at least one zone or airport
					// map URL exists, matching the cases showMap can open. It is added once: a
					// re-sort or a new search reuses it, and showMap reads the current URLs.
					if (mMapButton == null && GGApplication.isOnline(this) && (mZoneMapPDFUrl != null || mZoneMapImageUrl != null || mAirportMapPDFUrl != null || mAirportMapImageUrl != null)) {
						mMapButton = mActionBarHelper.addActionButton(R.drawable.map,
								R.string.menu_view_map,
								new View.OnClickListener() {
									public void onClick(View v) {
										showMap();
									}
								}, false);
					}
					Uri searchUrl;
					// For example, airportId 12 with zoneId 0 builds the airport search URI for
					// 12; any nonzero zoneId searches that zone alone.
					if (zoneId != 0) {
						searchUrl = GGProviderContract.Zones.buildServiceLocationsSearchUri(zoneId,
								query);
					} else {
						searchUrl = GGProviderContract.Airports.buildServiceLocationsSearchUri(
								airportId, query);
					}
					// The query runs asynchronously, and its cursor goes to whichever adapter is
					// current when onQueryComplete runs.
					mHandler.startQuery(searchUrl, PROJECTION,
							mAmenitySortOrder);
				}
			}
		}
	}

	/**
	 * The old cursor is released from the activity's management before the new one is managed. A
	 * null cursor skips that step but is still passed to changeCursor.
	 */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (cursor != null) {
			Cursor currentCursor = mAdapter.getCursor();
			if (currentCursor != null) {
				stopManagingCursor(currentCursor);
			}
			startManagingCursor(cursor);
		}
		mAdapter.changeCursor(cursor);
	}
	
	/**
	 * Zone maps take precedence whenever either zone URL is set; airport maps are used only when
	 * both zone URLs are null. A PDF is tried first through any app that views application/pdf. If
	 * no such app exists, the image URL opens in MapActivity instead, and if there is no image URL
	 * nothing opens.
	 */
	private void showMap() {
		boolean openedPDF = false;
		if (mZoneMapPDFUrl != null || mZoneMapImageUrl != null) {
			if (mZoneMapPDFUrl != null) {
				Uri path = Uri.parse(mZoneMapPDFUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				openedPDF = true;
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					openedPDF = false;
				}
			}
			if (mZoneMapImageUrl != null && !openedPDF) {
				Intent intent = new Intent(this, MapActivity.class);
				intent.putExtra("mapImageUrl", mZoneMapImageUrl);
				startActivity(intent);
			}
		} else if (mAirportMapPDFUrl != null || mAirportMapImageUrl != null) {
			if (mAirportMapPDFUrl != null) {
				Uri path = Uri.parse(mAirportMapPDFUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				openedPDF = true;
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					openedPDF = false;
				}
			}
			if (mAirportMapImageUrl != null && !openedPDF) {
				Intent intent = new Intent(this, MapActivity.class);
				intent.putExtra("mapImageUrl", mAirportMapImageUrl);
				startActivity(intent);
			}
		}
	}

	/**
	 * onCreateDialog builds the dialog for this id on first use, and showDialog reuses it
	 * afterwards.
	 */
	private void sortView() {
		showDialog(DIALOG_SORT_ID);
	}

}
