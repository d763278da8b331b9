/*
 * Lists the user's score events, newest first, from the content provider. One adapter is created
 * and attached in onCreate. Each onStart fires a view beacon and starts an async query. Its result
 * lands in onQueryComplete, which manages the new cursor, unmanages the old one and swaps the new
 * one into the adapter. onStop releases management and onDestroy closes the last cursor.
 */
package com.lorrirex.android.ui;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.ScoreCursorAdapter;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

/**
 * Shows a list of events and scores earned by the user.
 */
public class ScoreListActivity extends ListActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	/**
	 * Columns the score adapter reads.
	 */
	private static final String[] PROJECTION = {
		"scores._id",
		"scores.event",
		"scores.points",
		"scores.created_at",
		"code"
	};

	private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
	private NotifyingAsyncQueryHandler mHandler;
	private ScoreCursorAdapter mAdapter;

	/**
     * Called when the Activity is initially created.
     */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.empty_list_actionbar);

		mActionBarHelper.setupActionBar(null);
		((ImageView)findViewById(android.R.id.empty)).setImageResource(R.drawable.no_score);
		mAdapter = new ScoreCursorAdapter(this);
		setListAdapter(mAdapter);

		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
	}

    @Override
    protected void onStart() {
        super.onStart();
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_user_scores");
        // This call passes no token, so onQueryComplete ignores the token it receives. The query
        // reruns on every onStart.
        mHandler.startQuery(GGProviderContract.Scores.USER_SCORES_URI, PROJECTION, "created_at DESC");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Beacon.getSharedBeacon().onEndSession(this);
        // The cursor stays open on the adapter after this, until the next result or onDestroy.
        Cursor currentCursor = mAdapter.getCursor();
        if (currentCursor != null) {
        	stopManagingCursor(currentCursor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is no longer managed after onStop, so it is closed here.
        mAdapter.changeCursor(null);
    }

	// AsyncQueryListener Methods
    ////////////////////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see com.lorrirex.android.util.NotifyingAsyncQueryHandler.AsyncQueryListener#onQueryComplete(int, java.lang.Object, android.database.Cursor)
	 */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A null result clears the adapter and leaves management untouched.
		if (cursor != null) {
	        Cursor currentCursor = mAdapter.getCursor();
	        if (currentCursor != null) {
	        	stopManagingCursor(currentCursor);
	        }
	    	this.startManagingCursor(cursor);
		}
		// changeCursor closes the cursor it replaces.
		mAdapter.changeCursor(cursor);
	}
}
