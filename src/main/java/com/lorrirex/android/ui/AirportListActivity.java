/*
 * Shows a list of airports filtered by a segmented radio control (all, nearby, bookmarked, trip)
 * and opens the detail screen with the tapped row's airport id and code. populateListView starts
 * asynchronous provider queries through the handler, and onQueryComplete sorts the results by
 * token: the bookmark and trip results only decide whether their tabs are visible, while the list
 * result goes into the adapter. The selected segment and whether search is open are kept in
 * fields, saved to the instance bundle and restored in onCreate. onResume registers for
 * closest-airport changes and onPause clears that registration, so location-driven reloads happen
 * only while the screen is resumed.
 */
package com.lorrirex.android.ui;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.GGLocationManager;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.AirportCursorAdapter;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

import java.util.List;

/**
 * The home screen of the app, displays a list of airports.
 */
public class AirportListActivity extends ListActivity implements RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener, View.OnClickListener, NotifyingAsyncQueryHandler.AsyncQueryListener, SearchManager.OnDismissListener, GGLocationManager.OnClosestAirportsChangedListener {

	/**
	 * Runs provider queries off the main thread and reports each result to onQueryComplete tagged
	 * with one of the three tokens below.
	 */
	private NotifyingAsyncQueryHandler mHandler;
	private AirportCursorAdapter mAirportAdapter;
	private SearchManager mSearchManager;
	private LinearLayout mSearchLayout;
	private EditText mSearchBar;
	private ImageButton mSearchButton;
	private RadioGroup mSegmentedControl;
	private SegmentedControlButton mBookmarksTab;
	private SegmentedControlButton mTripsTab;
	
	/**
	 * Holds the view id of the checked radio button, not an index, because it is passed to
	 * findViewById and matched against the tab ids.
	 */
	private int mSelectedSegment;
	/**
	 * Set by onSearchRequested and cleared by onDismiss; it is saved so that a recreated activity
	 * reopens the search overlay in onResume.
	 */
	private boolean mIsSearchShowing;

	/**
	 * Used by all three queries; the row click handler reads airport_id and code from these
	 * columns.
	 */
	private static final String[] PROJECTION = new String[] {
		"airports._id",
		"airports.airport_id",
		"airports.name",
		"airports.code",
		"airports.city"
	};
	
	private static final String PARAM_SELECTED_SEGMENT = "selectedSegment";
	private static final String PARAM_SEARCH_SHOWING = "searchShowing";
	
	/**
	 * These tokens let onQueryComplete tell apart results from queries that may be in flight at
	 * the same time.
	 */
	private static final int TRIPS_QUERY_TOKEN = 0;
	private static final int BOOKMARKS_QUERY_TOKEN = 1;
	private static final int LIST_QUERY_TOKEN = 2;
	
	/** Initiate the view. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.airport_list);

		this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		
		mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		mSearchLayout = (LinearLayout) findViewById(R.id.search_box_layout);

		mSearchBar = (EditText) findViewById(R.id.search_box);
		mSearchButton = (ImageButton) findViewById(R.id.search_button);
		
		mSearchBar.setOnFocusChangeListener(this);
		mSearchButton.setOnClickListener(this);
		
		mSegmentedControl = (RadioGroup) findViewById(R.id.segmentedControl);
		mBookmarksTab = (SegmentedControlButton) mSegmentedControl.findViewById(R.id.bookmarked_airports);
		mTripsTab = (SegmentedControlButton) mSegmentedControl.findViewById(R.id.trip_airports);
		
		if(null != icicle) {
			mIsSearchShowing = icicle.getBoolean(PARAM_SEARCH_SHOWING);
			
			mSelectedSegment = icicle.getInt(PARAM_SELECTED_SEGMENT);
			
			// Restore the state of the segmented control before attaching any listeners to it
			mSegmentedControl.check(mSelectedSegment);
		} else {
			// On a fresh start, the button checked in the layout becomes the selection.
			mSelectedSegment = mSegmentedControl.getCheckedRadioButtonId();
		}
		
		// The handler is created only below, so a callback fired by the restoring check() above
		// would reach populateListView without a handler.
		mSegmentedControl.setOnCheckedChangeListener(this);
		
		mAirportAdapter = new AirportCursorAdapter(this, false);
		setListAdapter(mAirportAdapter);

		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Location updates and the closest-airports listener run only between here and onPause.
		GGLocationManager mgr = GGLocationManager.getSharedManager(this);
		mgr.startUpdatingLocation();
		mgr.setOnClosestAirportsChangedListener(this);
		
		Beacon.getSharedBeacon().onStartSession(this);
		Beacon.getSharedBeacon().fireBeacon("view_home");

		// Tab visibility and the list are rebuilt on every resume, so login or bookmark changes
		// made on other screens appear on return.
		populateListView();
		
		if(mIsSearchShowing) {
			onSearchRequested();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		GGLocationManager mgr = GGLocationManager.getSharedManager(this);
		mgr.stopUpdatingLocation();
		mgr.setOnClosestAirportsChangedListener(null);

		Beacon.getSharedBeacon().onEndSession(this);

		// Once it is unmanaged, the activity no longer deactivates or requeries this cursor. The
		// adapter keeps it until a new list result replaces it or onDestroy clears it.
		Cursor cursor = mAirportAdapter.getCursor();
		if (null != cursor) stopManagingCursor(cursor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list cursor is no longer managed after onPause, so it is closed here.
		mAirportAdapter.changeCursor(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(PARAM_SELECTED_SEGMENT, mSelectedSegment);
		outState.putBoolean(PARAM_SEARCH_SHOWING, mIsSearchShowing);
	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// The adapter is backed by a cursor, so the item is that cursor moved to this row.
		final Cursor item = (Cursor) list.getItemAtPosition(position);

		final Intent intent = new Intent(this, AirportDetailActivity.class);
		intent.putExtra("airportId", item.getInt(item.getColumnIndexOrThrow("airport_id")));
		intent.putExtra("airportCode", item.getString(item.getColumnIndexOrThrow("code")));
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean val = super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.airport_list_menu, menu);

		return val;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean val = super.onPrepareOptionsMenu(menu);

		// These three items open web pages, so they are shown and enabled only while GGApplication
		// reports the device online. Each one is null-checked in case the inflated menu lacks it.
		MenuItem item = menu.findItem(R.id.privacy_policy);
		if(null != item) {
			if(GGApplication.isOnline(this)) {
				item.setEnabled(true);
				item.setVisible(true);
			} else {
				item.setEnabled(false);
				item.setVisible(false);
			}
		}
		
		item = menu.findItem(R.id.terms_of_service);
		if(null != item) {
			if(GGApplication.isOnline(this)) {
				item.setEnabled(true);
				item.setVisible(true);
			} else {
				item.setEnabled(false);
				item.setVisible(false);
			}
		}
		
		item = menu.findItem(R.id.credits);
		if(null != item) {
			if(GGApplication.isOnline(this)) {
				item.setEnabled(true);
				item.setVisible(true);
			} else {
				item.setEnabled(false);
				item.setVisible(false);
			}
		}
		
		
		return val;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is replaced by true only for the five ids handled below. Any other
		// id returns whatever the superclass returned.
		boolean val = super.onOptionsItemSelected(item);

		switch(item.getItemId()) {
			case R.id.contact_us:
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
				
				// If the package lookup fails, pi stays null and the subject without version
				// details is used.
				PackageInfo pi = null;
				try {
					pi = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				if(null == pi) {
					intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.contact_us_subject));
				} else {
					String versionName = pi.versionName;
					int versionCode = pi.versionCode;
					
					// The format string receives the version name first and the version code
					// second.
					String subject = String.format(this.getString(R.string.contact_us_subject_format), versionName, versionCode);
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
				
				startActivity(Intent.createChooser(intent, getString(R.string.email_chooser_prompt)));
				val = true;
				break;
			}
			case R.id.tell_your_friends:
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.tell_your_friends_subject));
				intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.tell_your_friends_body));
				startActivity(Intent.createChooser(intent, getString(R.string.email_chooser_prompt)));
				val = true;
				break;
			}
			case R.id.privacy_policy:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://app.example/privacy-policy/"));
				startActivity(intent);
				val = true;
				break;
			}
			case R.id.terms_of_service:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://app.example/mobile_terms_of_service.html"));
				startActivity(intent);
				val = true;
				break;
			}

			case R.id.credits:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://app.example/credits/"));
				startActivity(intent);
				val = true;
				break;
			}
			
		}

		return val;
	}
	
	@Override
	public boolean onSearchRequested() {
		mIsSearchShowing = true;
		
		// These listeners are detached while the system search UI is up, so focus or clicks on the
		// hidden box cannot call this method again. onDismiss reattaches them.
		mSearchBar.setOnFocusChangeListener(null);
		mSearchButton.setOnClickListener(null);
		
		mSearchLayout.setVisibility(View.GONE);
		mSegmentedControl.setVisibility(View.GONE);
		
		// Registering here means onDismiss can restore the box, the control and the listeners when
		// search closes.
		mSearchManager.setOnDismissListener(this);
		
		return super.onSearchRequested();
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		
		// Only the list result is managed by the activity; the trip and bookmark results are
		// closed once read.
		if(null != cursor && LIST_QUERY_TOKEN == token) {
			// The old list cursor is unmanaged before the new one is managed; changeCursor below
			// then closes the old cursor.
			Cursor oldCursor = mAirportAdapter.getCursor();
			if(null != oldCursor) stopManagingCursor(oldCursor);
			startManagingCursor(cursor);
		}
		
		// Trip and bookmark results only test for at least one row. If moveToFirst returns false,
		// the set is empty and the tab is hidden and disabled.
		switch(token) {
			case TRIPS_QUERY_TOKEN:
			{
				// If there are no trip airports, hide the tab
				if(null == cursor || false == cursor.moveToFirst()) {
					mTripsTab.setVisibility(View.GONE);
					mTripsTab.setEnabled(false);
				} else {
					mTripsTab.setVisibility(View.VISIBLE);
					mTripsTab.setEnabled(true);
				}
				if(null != cursor) cursor.close();
				break;
			}
			case BOOKMARKS_QUERY_TOKEN:
			{
				// If there are no bookmarks, hide the tab
				if(null == cursor || false == cursor.moveToFirst()) {
					mBookmarksTab.setVisibility(View.GONE);
					mBookmarksTab.setEnabled(false);
				} else {
					mBookmarksTab.setVisibility(View.VISIBLE);
					mBookmarksTab.setEnabled(true);
				}
				if(null != cursor) cursor.close();
				break;
			}
			case LIST_QUERY_TOKEN:
			{
				mAirportAdapter.changeCursor(cursor);
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// checkedId is a view id, which populateListView later looks up with findViewById.
		mSelectedSegment = checkedId;
		populateListView();
	}
	
	/// logic for populating the list view
	private void populateListView() {
		
			// The list shows all airports unless the segment switch below picks another URI.
			Uri listContent = GGProviderContract.Airports.CONTENT_URI;
			Uri bookmarks = GGProviderContract.Airports.BOOKMARKS_URI;
			Uri trips = GGProviderContract.Airports.TRIPS_URI;
			
			
			// Users without sign-in, or without a linked trip account, get their tabs hidden right
			// away. Otherwise visibility is settled later, when the probe queries return.
			User user = User.getCurrentUser(this);
			if(user.isAuthenticated()) {
				mHandler.startQuery(BOOKMARKS_QUERY_TOKEN, bookmarks, PROJECTION);
			
				if(user.getTripItAdapter().isAuthenticated() || user.getKayakAdapter().isAuthenticated()) {
					// if the user has linked TripIt or Kayak, load trips
					mHandler.startQuery(TRIPS_QUERY_TOKEN, trips, PROJECTION);
				} else {
					// Unlinked users don't get trips
					mTripsTab.setVisibility(View.GONE);
					mTripsTab.setEnabled(false);
				}

			} else {
				// Unauthenticated users get no trips or bookmarks
				mTripsTab.setVisibility(View.GONE);
				mTripsTab.setEnabled(false);
				
				mBookmarksTab.setVisibility(View.GONE);
				mBookmarksTab.setEnabled(false);
			}
			
			// This visibility check sees the state left by earlier probe results or by the hiding
			// above. If the selected tab is hidden, checking all_airports fires onCheckedChanged,
			// which runs this method again and issues the list query from there.
			View rb = findViewById(mSelectedSegment);
			if(null == rb || rb.getVisibility() == View.GONE) {
				mSegmentedControl.check(R.id.all_airports);
			} else {
			
				switch(mSelectedSegment) {
					case R.id.nearby_airports:
					{
						// If no closest airport codes are known yet, the nearby segment falls back
						// to the full list.
						List<String> closestAirports = GGLocationManager.getSharedManager(this).getClosestAirportCodes();
						if(null != closestAirports && !closestAirports.isEmpty()) {
							listContent = GGProviderContract.Airports.buildAirportsClosestUri(closestAirports);
						}
						break;
					}
					case R.id.bookmarked_airports:
					{
						listContent = bookmarks;
						break;
					}
					case R.id.trip_airports:
					{
						listContent = trips;
						break;
					}
					
				}
	
				// Results are sorted by name and arrive in onQueryComplete under LIST_QUERY_TOKEN.
				mHandler.startQuery(LIST_QUERY_TOKEN, listContent, PROJECTION, "name");
			}
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Giving the inline box focus opens the system search instead of editing text there.
		if(view == mSearchBar && hasFocus) {
			onSearchRequested();
		}
	}

	@Override
	public void onClick(View view) {
		if(view == mSearchButton) {
			onSearchRequested();
		}
	}

	@Override
	public void onDismiss() {
		// Reverses each change made by onSearchRequested.
		mIsSearchShowing = false;
		
		mSearchManager.setOnDismissListener(null);
		
		mSearchLayout.setVisibility(View.VISIBLE);
		mSegmentedControl.setVisibility(View.VISIBLE);
		
		mSearchBar.setOnFocusChangeListener(this);
		mSearchButton.setOnClickListener(this);
	}

	/**
	 * The location manager calls this only while the activity is resumed, because onPause clears
	 * the listener.
	 */
	@Override
	public void onClosestAirportsChanged() {
		// Never waste an opportunity to reload some data.
		populateListView();
	}
}
