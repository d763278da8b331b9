/*
 * Runs an airport text search from a search intent and lists the matches, opening the detail
 * screen for a tapped airport. handleIntent creates the adapter once, builds a search URI from the
 * query text and starts an asynchronous query. onQueryComplete gives the resulting cursor to the
 * adapter and has the activity manage it. onNewIntent sends later searches to the same instance,
 * which replaces the list; the cursor is unmanaged in onStop and cleared in onDestroy.
 */
package com.lorrirex.android.ui;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.AirportCursorAdapter;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

public class AirportSearchActivity extends ListActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	private NotifyingAsyncQueryHandler mHandler;
	private AirportCursorAdapter mAdapter;
	
	private static final String[] PROJECTION = new String[] {
		"airports._id",
		"airports.airport_id",
		"airports.name",
		"airports.code",
		"airports.city"
	};
	
	/**
	 * This helper is built during construction; onCreate sets up the action bar before
	 * handleIntent sets the title.
	 */
	private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.list);
		
		mActionBarHelper.setupActionBar(null);
		
		mHandler = new NotifyingAsyncQueryHandler(this.getContentResolver(), this);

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
		
		Cursor cursor = mAdapter.getCursor();
		if(null != cursor) stopManagingCursor(cursor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is no longer managed after onStop, so it is closed here.
		mAdapter.changeCursor(null);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The intent is stored so that later getIntent calls return the latest search rather than
		// the first one.
		setIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {

		// ignore empty item clicks
		if(false == mAdapter.isShowingEmptyView()) {
			final Cursor item = (Cursor) list.getItemAtPosition(position);
			
			final Intent intent = new Intent(this, AirportDetailActivity.class);
			intent.putExtra("airportId", item.getInt(item.getColumnIndexOrThrow("airport_id")));
			intent.putExtra("airportCode", item.getString(item.getColumnIndexOrThrow("code")));
			startActivity(intent);
		}
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if(cursor != null) {
			Cursor oldCursor = mAdapter.getCursor();
			if(null != oldCursor) stopManagingCursor(oldCursor);
			startManagingCursor(cursor);
		}
		mAdapter.changeCursor(cursor);
	}

	private void handleIntent(Intent intent) {
		Uri data = null;
		
		// The adapter is created on the first intent and reused for later searches delivered
		// through onNewIntent.
		if(null == mAdapter) {
			mAdapter = new AirportCursorAdapter(this, true);
			setListAdapter(mAdapter);
		}

		final String action = intent.getAction();
		// Other actions, or a search with no query text, start no query and leave the current list
		// in place.
		if(Intent.ACTION_SEARCH.equals(action)) {
			
			String searchText = intent.getStringExtra(SearchManager.QUERY);
			if(null != searchText) {
				mActionBarHelper.setActionBarTitle(String.format(getString(R.string.search_query_format), searchText));
				
				data = GGProviderContract.Airports.buildAirportsSearchUri(searchText);
				// No token is passed here; onQueryComplete ignores the token because this screen
				// runs only one kind of query.
				mHandler.startQuery(data, PROJECTION, "name");
			}

		}
	}
}
