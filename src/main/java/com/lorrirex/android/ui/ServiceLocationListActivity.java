/*
 * Shows a list of service locations for one airport, or for one zone of it when a non-zero zoneId
 * extra is given. A segmented radio control picks food, shops, services or the default list, a
 * dialog picks sort by name or by rating, and a banner switches the list to the locations that
 * have ads. Every read goes through NotifyingAsyncQueryHandler, and onQueryComplete dispatches on
 * the query token. Header details (names and map URLs) are queried once on a fresh start and
 * restored from the saved Bundle otherwise. mSelectedSegment, mZoneId, mIsAdFilterApplied and
 * mAmenitySortOrder together choose the content URI and order for each list query.
 */
package com.lorrirex.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.app.SearchManager.OnDismissListener;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract.Airports;
import com.lorrirex.android.provider.GGProviderContract.Zones;
import com.lorrirex.android.ui.adapter.ServiceLocationCursorAdapter;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler.AsyncQueryListener;

/**
 * The activity is its own listener for segment changes, async query results, search dismissal and
 * banner clicks.
 */
public class ServiceLocationListActivity extends ListActivity implements 
							OnCheckedChangeListener, AsyncQueryListener, OnDismissListener,
							OnClickListener {
	/**
	 * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_SORT_ID = 0;
	/**
	 * Tokens tell onQueryComplete which query finished, so each must be distinct.
	 */
	private static final int SERVICELOCATION_QUERY_TOKEN = 1000;
	private static final int ZONE_QUERY_TOKEN = 1001;
	private static final int AIRPORT_QUERY_TOKEN = 1002;
	private static final int AD_QUERY_TOKEN = 1003;

	/**
	 * Keys for instance state: each one written in onSaveInstanceState is read back in onCreate.
	 */
	private static final String PARAM_SELECTED_SEGMENT = "selectedSegment";
	private static final String PARAM_SORT_ORDER = "sortOrder";
	private static final String PARAM_SEARCH_SHOWING = "searchShowing";
	private static final String PARAM_ADS_FILTERED = "adFilterApplied";
	private static final String PARAM_ZONE_NAME = "zoneName";
	private static final String PARAM_AIRPORT_NAME = "airportName";
	private static final String PARAM_AIRPORT_MAP_PDF_URL = "airportMapPDFUrl";
	private static final String PARAM_AIRPORT_MAP_IMAGE_URL = "airportMapImageUrl";
	private static final String PARAM_ZONE_MAP_PDF_URL = "zoneMapPDFUrl";
	private static final String PARAM_ZONE_MAP_IMAGE_URL = "zoneMapImageUrl";
	
	private static final String[] AIRPORT_PROJECTION = {
		"airports._id",
		"airports.airport_id",
		"airports.name",
		"airports.code",
		"airports.map_image_url",
		"airports.map_pdf_url"
	};
	
	private static final String[] ZONE_PROJECTION = {
		"zones._id",
		"zones.airport_id",
		"zones.parent_id",
		"zones.zone_id",
		"zones.name",
		"zones.map_image_url",
		"zones.map_pdf_url"
	};
	
	/**
	 * Used for both the list query and the ad-count query; onListItemClick reads
	 * service_location_id, ad_count, airport_id and zone_id from its rows.
	 */
	private static final String[] SERVICE_LOCATION_PROJECTION = {
		"service_locations._id",
		"service_locations.airport_id",
		"service_locations.zone_id",
		"service_locations.service_location_id",
		"service_locations.name",
		"service_locations.average_rating",
		"service_locations.photo_count",
		"service_locations.rating_count",
		"service_locations.ad_count",
		"zone2_name"
	};

	private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
	
	private Integer mAirportId;
	private String mAirportCode;
	/**
	 * Null means the whole airport is listed; it is set only when the zoneId extra is non-zero.
	 */
	private Integer mZoneId;
	private SearchManager mSearchManager;
	private RelativeLayout mAdsBanner;
	private TextView mAdsLabel;
	private RadioGroup mSegmentedControl;
	/**
	 * Holds the view id of the checked radio button, compared against R.id.food_sls, shops_sls and
	 * services_sls.
	 */
	private int mSelectedSegment;
	private ServiceLocationCursorAdapter mServiceLocationAdapter;
	/**
	 * SQL ORDER BY clause passed as the sort order of the list query, either by name or by rating
	 * then name.
	 */
	private String mAmenitySortOrder;
	/**
	 * True from onSearchRequested until onDismiss; onStart reopens search while it is set.
	 */
	private boolean mIsSearchShowing;
	/**
	 * Toggled by banner clicks; while true the list is queried from the ads URI instead of the
	 * plain one.
	 */
	private boolean mIsAdFilterApplied;
	private String mZoneName;
	private String mAirportName;
	private String mAirportMapPDFUrl;
	private String mAirportMapImageUrl;
	private String mZoneMapPDFUrl;
	private String mZoneMapImageUrl;
	private NotifyingAsyncQueryHandler mHandler;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.service_location_list);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		Bundle extras = getIntent().getExtras();
		
		// getInt yields 0 for a missing key, so a missing zoneId falls into the whole-airport
		// branch.
		mAirportId = new Integer(extras.getInt("airportId"));
		mAirportCode = extras.getString("airportCode");
		int zoneId = extras.getInt("zoneId");
		if(zoneId != 0) {
			mZoneId = new Integer(zoneId);
			// No title yet for a zone; it comes from the zone query or from the restored zone
			// name.
			mActionBarHelper
				.setupActionBar(null);
		} else {
			mActionBarHelper
				.setupActionBar(getString(R.string.zone_row_entire_airport));
		}
				
		mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		mAdsBanner = (RelativeLayout) findViewById(R.id.ads_banner);
		mAdsBanner.setOnClickListener(this);
		mAdsLabel = (TextView) findViewById(R.id.ads_label);
		mSegmentedControl = (RadioGroup) findViewById(R.id.segmentedControl);

		mAmenitySortOrder = "service_locations.name";
		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

		// On restore the header fields come from the Bundle, so populateHeaderDetails is not
		// rerun.
		if (icicle != null) {
			mZoneName = icicle.getString(PARAM_ZONE_NAME);
			mAirportName = icicle.getString(PARAM_AIRPORT_NAME);
			mAirportMapPDFUrl = icicle.getString(PARAM_AIRPORT_MAP_PDF_URL);
			mAirportMapImageUrl = icicle.getString(PARAM_AIRPORT_MAP_IMAGE_URL);
			mZoneMapPDFUrl = icicle.getString(PARAM_ZONE_MAP_PDF_URL);
			mZoneMapImageUrl = icicle.getString(PARAM_ZONE_MAP_IMAGE_URL);
			mAmenitySortOrder = icicle.getString(PARAM_SORT_ORDER);
			mIsSearchShowing = icicle.getBoolean(PARAM_SEARCH_SHOWING);
			mIsAdFilterApplied = icicle.getBoolean(PARAM_ADS_FILTERED);
			mSelectedSegment = icicle.getInt(PARAM_SELECTED_SEGMENT);
			// The segment is checked before the listener is attached further down, so restoring it
			// does not start a query; onStart loads the list.
			mSegmentedControl.check(mSelectedSegment);
			if(zoneId != 0) {
				mActionBarHelper.setActionBarTitle(mZoneName);	
			}
		} else {
			// On a fresh start the segment is whatever button the layout checks by default.
			mSelectedSegment = mSegmentedControl.getCheckedRadioButtonId();
			populateHeaderDetails();
		}
		mSegmentedControl.setOnCheckedChangeListener(this);

		mActionBarHelper.addActionButton(R.drawable.search, R.string.menu_search, new OnClickListener() { public void onClick(View v) { onSearchRequested(); } }, false);
		// On a fresh start the map URLs are still null here, so the map button is added later by
		// the zone or airport query result.
		if(GGApplication.isOnline(this) && (mZoneMapPDFUrl != null || mZoneMapImageUrl != null || mAirportMapPDFUrl != null || mAirportMapImageUrl != null)) {
			mActionBarHelper.addActionButton(R.drawable.map, R.string.menu_view_map, new OnClickListener() { public void onClick(View v) { showMap(); } }, false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Beacon.getSharedBeacon().onStartSession(this);
		// The banner is shown at once with the hide label when the filter was already on; without
		// the filter its visibility is left to the ad-count query.
		if (mIsAdFilterApplied){
			mAdsBanner.setVisibility(View.VISIBLE);
			mAdsLabel.setText(getString(R.string.service_location_list_hide_ads));
		}
		// Runs on every start, because onStop released the cursor from activity management.
		populateListView();
		if(mIsSearchShowing) {
			onSearchRequested();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Beacon.getSharedBeacon().onEndSession(this);
		// The adapter exists here because onStart always calls populateListView, which creates it.
		Cursor currentCursor = mServiceLocationAdapter.getCursor();
		if (currentCursor != null) {
			stopManagingCursor(currentCursor);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is no longer managed after onStop, so it is closed here.
		if (mServiceLocationAdapter != null) mServiceLocationAdapter.changeCursor(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putInt(PARAM_SELECTED_SEGMENT, mSelectedSegment);
        icicle.putBoolean(PARAM_SEARCH_SHOWING, mIsSearchShowing);
        icicle.putBoolean(PARAM_ADS_FILTERED, mIsAdFilterApplied);
        icicle.putString(PARAM_ZONE_NAME, mZoneName);
        icicle.putString(PARAM_AIRPORT_NAME, mAirportName);
        icicle.putString(PARAM_AIRPORT_MAP_PDF_URL, mAirportMapPDFUrl);
        icicle.putString(PARAM_AIRPORT_MAP_IMAGE_URL, mAirportMapImageUrl);
        icicle.putString(PARAM_ZONE_MAP_PDF_URL, mZoneMapPDFUrl);
        icicle.putString(PARAM_ZONE_MAP_IMAGE_URL, mZoneMapImageUrl);
        icicle.putString(PARAM_SORT_ORDER, mAmenitySortOrder);
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The adapter item is the cursor moved to the clicked row.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);

		Intent intent = new Intent(this, ServiceLocationDetailActivity.class);
		intent.putExtra("serviceLocationId", cursor
				.getInt(cursor.getColumnIndexOrThrow("service_location_id")));
		intent.putExtra("adCount", cursor
				.getInt(cursor.getColumnIndexOrThrow("ad_count")));
		// Airport code and name come from the activity fields, while ids come from the row itself.
		intent.putExtra("airportCode", mAirportCode);
		intent.putExtra("airportName", mAirportName);
		intent.putExtra("airportId", cursor
				.getInt(cursor.getColumnIndexOrThrow("airport_id")));
		intent.putExtra("zoneId", cursor
				.getInt(cursor.getColumnIndexOrThrow("zone_id")));
		startActivity(intent);
	}

	@Override
	public boolean onSearchRequested() {
		// The segment control is hidden while search is up and shown again in onDismiss.
		mIsSearchShowing = true;
		mSegmentedControl.setVisibility(View.GONE);
		mSearchManager.setOnDismissListener(this);
		// appData passes the airport or zone context to the search activity; zoneId is added only
		// when a zone is set, and the map URLs may be null.
		Bundle appData = new Bundle();
		appData.putInt("airportId", mAirportId);
		if(mZoneId != null) {
			appData.putInt("zoneId", mZoneId);
		}
		appData.putString("airportCode", mAirportCode);
		appData.putString("airportName", mAirportName);
		appData.putString("airportMapPDFUrl", mAirportMapPDFUrl);
		appData.putString("airportMapImageUrl", mAirportMapImageUrl);
		appData.putString("zoneMapPDFUrl", mZoneMapPDFUrl);
		appData.putString("zoneMapImageUrl", mZoneMapImageUrl);
		// Starts search with no initial query text, the text not selected, and searches locally
		// rather than globally.
		startSearch(null, false, appData, false);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.service_location_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The add-amenity item is shown and enabled only while online, checked each time the menu
		// is prepared.
		boolean menuPrepared = super.onPrepareOptionsMenu(menu);
		MenuItem addAmenityItem = menu.findItem(R.id.add_amenity);
		if(addAmenityItem != null) {
			if(GGApplication.isOnline(this)) {
				addAmenityItem.setEnabled(true);
				addAmenityItem.setVisible(true);
			} else {
				addAmenityItem.setEnabled(false);
				addAmenityItem.setVisible(false);
			}
		}
		return menuPrepared;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.sort_view:
			sortView();
			break;
		case R.id.add_amenity:
			addAmenity();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;

		switch (id) {
		case DIALOG_SORT_ID:
				// Both buttons store a new order and rerun the list query; the dialog is removed
				// once that query completes.
				dialog = new AlertDialog.Builder(this)
					.setMessage("Sort View?")
					.setPositiveButton("Sort by Name", 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mAmenitySortOrder = "service_locations.name";
									populateListView();
								}
							})
					.setNegativeButton("Sort by Rating",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Highest rating first, with ties ordered by name.
									mAmenitySortOrder = "service_locations.average_rating DESC, service_locations.name";
									populateListView();
								}
							})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id, args);
			} 
		return dialog;
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		switch (token) { 
		case SERVICELOCATION_QUERY_TOKEN:
			// Discards the cached sort dialog so the next showDialog builds it again through
			// onCreateDialog.
			removeDialog(DIALOG_SORT_ID);
			if(cursor != null) {
				// The old cursor is released from activity management before the new one is handed
				// over, so that only the cursor now in the adapter is managed.
				Cursor currentCursor = mServiceLocationAdapter.getCursor();
				if(currentCursor != null) {
					stopManagingCursor(currentCursor);
				}
				startManagingCursor(cursor);
			}
			mServiceLocationAdapter.changeCursor(cursor);
			// With the filter on, the banner only changes to its hide label. With the filter off,
			// a second query counts the rows of the ads URI for the same segment and scope; for
			// example, the food segment with zone 12 queries
			// Zones.buildServiceLocationsFoodAdsUri(12).
			if (mIsAdFilterApplied){
				mAdsLabel.setText(getString(R.string.service_location_list_hide_ads));
			} else {
				Uri adsUri;
				switch (mSelectedSegment){
					case R.id.services_sls:
						if(mZoneId != null) {
							adsUri = Zones.buildServiceLocationsServicesAdsUri(mZoneId);
						} else {
							adsUri = Airports.buildServiceLocationsServicesAdsUri(mAirportId);
						}
						break;
					case R.id.food_sls:
						if(mZoneId != null) {
						adsUri = Zones.buildServiceLocationsFoodAdsUri(mZoneId);
						} else {
							adsUri = Airports.buildServiceLocationsFoodAdsUri(mAirportId);
						}
						break;
					case R.id.shops_sls:
						if(mZoneId != null) {
						adsUri = Zones.buildServiceLocationsShopsAdsUri(mZoneId);
						} else {
							adsUri = Airports.buildServiceLocationsShopsAdsUri(mAirportId);
						}
						break;
					default:
						if(mZoneId != null) {
						adsUri = Zones.buildServiceLocationsAdsUri(mZoneId);
						} else {
							adsUri = Airports.buildServiceLocationsAdsUri(mAirportId);
						}
						break;
				}
				// No sort order is passed, since only the row count is used.
				mHandler.startQuery(AD_QUERY_TOKEN, adsUri, SERVICE_LOCATION_PROJECTION);
			}
			break;
		case ZONE_QUERY_TOKEN:
			if (cursor != null) {
				try {
					// Only the first row is read; an empty result leaves the zone fields and the
					// title unchanged.
					if (cursor.moveToFirst()) {						
						mZoneName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
						mActionBarHelper.setActionBarTitle(mZoneName);
						mZoneMapPDFUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_pdf_url"));
						mZoneMapImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_image_url"));
						if(GGApplication.isOnline(this) && (mZoneMapPDFUrl != null || mZoneMapImageUrl != null)) {
							// Only one map button: skip when the airport map already added it
							if(mAirportMapPDFUrl == null && mAirportMapImageUrl == null) {
								mActionBarHelper.addActionButton(R.drawable.map, R.string.menu_view_map, new OnClickListener() { public void onClick(View v) { showMap(); } }, false);
							}
						}
					} 
				} finally {
					cursor.close();
				}
			}
			break;
		case AIRPORT_QUERY_TOKEN:
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {						
						mAirportMapPDFUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_pdf_url"));
						mAirportMapImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_image_url"));
						mAirportName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
						// The airport code from the database replaces the one passed in the intent
						// extras.
						mAirportCode = cursor.getString(cursor.getColumnIndexOrThrow("code"));
						// This check and the matching one in the zone branch each look at the URLs
						// stored by the other branch, so whichever result arrives first adds the
						// map button.
						if(GGApplication.isOnline(this) && (mAirportMapPDFUrl != null || mAirportMapImageUrl != null)) {
							// Only one map button: skip when the zone map already added it
							if(mZoneMapPDFUrl == null && mZoneMapImageUrl == null) {
								mActionBarHelper.addActionButton(R.drawable.map, R.string.menu_view_map, new OnClickListener() { public void onClick(View v) { showMap(); } }, false);
							}
						}
					} 
				} finally {
					cursor.close();
				}
			}
			break;
		case AD_QUERY_TOKEN:
			// A result with no rows, or a null cursor, hides the banner.
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {						
						mAdsBanner.setVisibility(View.VISIBLE);
						// The row count fills the format string; for example, 3 rows of ads gives
						// the show-ads label formatted with 3.
						mAdsLabel.setText(String.format(getString(R.string.service_location_list_show_ads_format), cursor.getCount()));
					} else {
						mAdsBanner.setVisibility(View.GONE);
					}
				} finally {
					cursor.close();
				}
			} else {
				mAdsBanner.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Storing the new id before the query makes the URI choice and the logged tab name follow
		// the new segment.
		mSelectedSegment = checkedId;
		populateListView();
	}

	@Override
	public void onDismiss() {
		mIsSearchShowing = false;
		// Unregisters the listener set in onSearchRequested.
		mSearchManager.setOnDismissListener(null);
		mSegmentedControl.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Only banner clicks are handled; the label is updated when the new list query completes.
		if (v == mAdsBanner) {
			if (mIsAdFilterApplied){
				mIsAdFilterApplied = false;
			} else {
				mIsAdFilterApplied = true;
			}
			populateListView();
		}
	}

	private void populateListView() {
		Uri uri;
		Uri adsUri;
		// Builds both the plain and the ads URI for the segment, scoped to the zone when one is
		// set and otherwise to the airport; the default branch covers any other segment id.
		switch (mSelectedSegment) {
		case R.id.food_sls:
			if(mZoneId != null) {
				uri = Zones.buildServiceLocationsFoodUri(mZoneId);
				adsUri = Zones.buildServiceLocationsFoodAdsUri(mZoneId);
			} else {
				uri = Airports.buildServiceLocationsFoodUri(mAirportId);
				adsUri = Airports.buildServiceLocationsFoodAdsUri(mAirportId);
			}
			break;
		case R.id.shops_sls:
			if(mZoneId != null) {
				uri = Zones.buildServiceLocationsShopsUri(mZoneId);
				adsUri = Zones.buildServiceLocationsShopsAdsUri(mZoneId);
			} else {
				uri = Airports.buildServiceLocationsShopsUri(mAirportId);
				adsUri = Airports.buildServiceLocationsShopsAdsUri(mAirportId);
			}
			break;
		case R.id.services_sls:
			if(mZoneId != null) {
				uri = Zones.buildServiceLocationsServicesUri(mZoneId);
				adsUri = Zones.buildServiceLocationsServicesAdsUri(mZoneId);
			} else {
				uri = Airports.buildServiceLocationsServicesUri(mAirportId);
				adsUri = Airports.buildServiceLocationsServicesAdsUri(mAirportId);
			}
			break;
		default:
			if(mZoneId != null) {
				uri = Zones.buildServiceLocationsUri(mZoneId);
				adsUri = Zones.buildServiceLocationsAdsUri(mZoneId);
			} else {
				uri = Airports.buildServiceLocationsUri(mAirportId);
				adsUri = Airports.buildServiceLocationsAdsUri(mAirportId);
			}
			break;
		}
		// Log the view event with Beacon
		SegmentedControlButton b = (SegmentedControlButton) mSegmentedControl.findViewById(mSelectedSegment);
		// The checked button's label is logged as the tab name, with the zone id when there is one
		// and the airport code otherwise.
		String tabName = b.getText().toString();
		if(mZoneId != null) {
			Beacon.getSharedBeacon().viewAmenityList(tabName, mZoneId.intValue());
		} else {
			Beacon.getSharedBeacon().viewAmenityList(tabName, mAirportCode);
		}

		
		// The adapter is created on the first population and reused after that; later queries only
		// swap its cursor.
		if (mServiceLocationAdapter == null) {
			mServiceLocationAdapter = new ServiceLocationCursorAdapter(this, mAirportId, mZoneId, false);
			setListAdapter(mServiceLocationAdapter);
		} 
		
		// The filter flag decides which of the two URIs feeds the list; the sort order applies
		// either way.
		if (mIsAdFilterApplied){
			mHandler.startQuery(SERVICELOCATION_QUERY_TOKEN, adsUri, SERVICE_LOCATION_PROJECTION, mAmenitySortOrder);
		} else {
			mHandler.startQuery(SERVICELOCATION_QUERY_TOKEN, uri, SERVICE_LOCATION_PROJECTION, mAmenitySortOrder);
		}
	}
	
	/**
	 * Called only on a fresh start; the zone query runs only when a zone is set, and the airport
	 * query always runs.
	 */
	private void populateHeaderDetails() {
		if(mZoneId != null) {
			Uri zoneUri = Zones.buildZonePkUri(mZoneId);
			mHandler.startQuery(ZONE_QUERY_TOKEN, zoneUri, ZONE_PROJECTION);
		}
		Uri airportUri = Airports.buildAirportPkUri(mAirportId);
		mHandler.startQuery(AIRPORT_QUERY_TOKEN, airportUri, AIRPORT_PROJECTION);
	}
	
	private void showMap() {
		// The zone map is preferred over the airport map. Within either one, the PDF is opened in
		// an external viewer first, and the image opens in MapActivity when there is no PDF URL or
		// no viewer handles it. For example, with no zone PDF and a zone image URL set,
		// MapActivity opens with the zone image.
		boolean pdfShown = false;
		if(mZoneMapPDFUrl != null || mZoneMapImageUrl != null) {
			if(mZoneMapPDFUrl != null) {
				Uri path = Uri.parse(mZoneMapPDFUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Set before the launch and cleared when no activity handles PDFs, so that the
				// image fallback runs.
				pdfShown = true;
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					pdfShown = false;
				}
			}
			if(mZoneMapImageUrl != null && !pdfShown) {
				Intent intent = new Intent(this, MapActivity.class);
				intent.putExtra("mapImageUrl", mZoneMapImageUrl);
				startActivity(intent);
			}
		} else if(mAirportMapPDFUrl != null || mAirportMapImageUrl != null) {
			if(mAirportMapPDFUrl != null) {
				Uri path = Uri.parse(mAirportMapPDFUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pdfShown = true;
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					pdfShown = false;
				}
			}
			if(mAirportMapImageUrl != null && !pdfShown) {
				Intent intent = new Intent(this, MapActivity.class);
				intent.putExtra("mapImageUrl", mAirportMapImageUrl);
				startActivity(intent);
			}
		}
	}
	
	private void sortView() {
		// The first showDialog call builds the dialog through onCreateDialog.
		showDialog(DIALOG_SORT_ID);
	 }
	
	private void addAmenity() {
		// Check authentication before continuing
		Intent intent;
		User user = User.getCurrentUser(this);
		// Users who are not authenticated go to the signup landing with an auth type that marks
		// the add-amenity flow, instead of going to the add screen.
		if (user.isAuthenticated()) {
			intent = new Intent(this, AddServiceLocationActivity.class);
			intent.putExtra("airportId", mAirportId.intValue());
			intent.putExtra("airportName", mAirportName);
		} else {
			intent = new Intent(this, SignupLandingActivity.class);
			intent.putExtra("authType", SignupActivity.AUTH_TYPE_ADD_AMENITY);
		}
		
		startActivity(intent);
	}
}
