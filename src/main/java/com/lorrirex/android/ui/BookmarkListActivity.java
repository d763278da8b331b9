/*
 * Shows the user's bookmarked airports or service locations in one list, and a radio group
 * switches between the two. The checked button id is kept in mSelectedSegment. populateListView
 * installs the adapter for that segment and starts an asynchronous provider query, and
 * onQueryComplete puts the returned cursor into that adapter and under the activity's cursor
 * management. A long press opens a row menu whose delete item stores the row's bookmark id and
 * shows a confirm dialog. Its Yes button starts a delete, and onDeleteComplete clears the id and
 * requeries. Tapping a row opens a detail activity filled from columns of the row's cursor.
 */
package com.lorrirex.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.AirportCursorAdapter;
import com.lorrirex.android.ui.adapter.ServiceLocationBookmarkCursorAdapter;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

public class BookmarkListActivity extends ListActivity implements
        RadioGroup.OnCheckedChangeListener, NotifyingAsyncQueryHandler.AsyncQueryListener,
        NotifyingAsyncQueryHandler.AsyncDeleteListener {

    /**
     * These tokens are passed to startQuery and matched in onQueryComplete, so each result cursor
     * reaches the adapter of the segment that asked for it. The two values only need to differ.
     */
    private static final int AIRPORT_QUERY_TOKEN = 1000;
    private static final int SERVICELOCATION_QUERY_TOKEN = 1001;

    /**
     * This one id links showDialog, onCreateDialog and removeDialog for the remove-bookmark
     * confirmation.
     */
    private static final int DIALOG_BOOKMARK_ID = 0;

    private static final String PARAM_SELECTED_SEGMENT = "selectedSegment";
    private static final String PARAM_BOOKMARK_TO_DELETE = "bookmarkToDelete";

    private final ActionBarHelper mActionBarHelper = ActionBarHelper
            .createInstance(this);

    /**
     * Built in onCreate with this activity as listener, so query results arrive in onQueryComplete
     * and delete results in onDeleteComplete.
     */
    private NotifyingAsyncQueryHandler mHandler;
    /**
     * The adapters are created lazily in populateListView the first time each segment is shown,
     * then kept for the activity's life. Switching back reuses them, and onDestroy closes their
     * cursors.
     */
    private AirportCursorAdapter mAirportAdapter;
    private ServiceLocationBookmarkCursorAdapter mServiceLocationAdapter;

    /**
     * Column names carry their table (airports, bookmarks). onListItemClick reads "airport_id" and
     * "code" by name, and the delete menu reads "bookmark_id" by name, so these must stay in the
     * projection.
     */
    private static final String[] AIRPORT_PROJECTION = new String[] {
            "airports._id", "airports.airport_id",
            "airports.name", "airports.code", "airports.city",
            "bookmarks.bookmark_id" };

    /**
     * On click and on delete, "service_location_id", "airport_id", "zone_id", "ad_count",
     * "airport_name", "code" and "bookmark_id" are read from this cursor by name, so they must
     * stay here.
     */
    private static final String[] SERVICE_LOCATION_PROJECTION = new String[] {
            "service_locations._id", "service_locations.airport_id",
            "service_locations.zone_id", "service_locations.service_location_id",
            "service_locations.name", "service_locations.average_rating",
            "service_locations.photo_count", "service_locations.rating_count",
            "service_locations.ad_count", "zone2_name",
            "airport_name", "airports.code",
            "bookmarks.bookmark_id" };

    /**
     * Holds the checked radio button's view id (R.id.airport_bookmarks or
     * R.id.service_location_bookmarks), not an index. Any other value makes populateListView and
     * onListItemClick do nothing.
     */
    private int mSelectedSegment;

    private RadioGroup mSegmentedControl;
    /**
     * -1 means no delete is pending. It is set from the long-pressed row and cleared by No or when
     * a delete completes.
     */
    private int mBookmarkToDelete;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.bookmark_list);

        // Register context menus for long taps on list items
        registerForContextMenu(getListView());

        // Setup action bar
        mActionBarHelper.setupActionBar(null);

        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this,
                null, null, this);

        // ListActivity shows the android.R.id.empty view in place of the list whenever the adapter
        // is empty.
        ImageView emptyImage = (ImageView) findViewById(android.R.id.empty);
        emptyImage.setImageResource(R.drawable.no_bookmarks);

        mSegmentedControl = (RadioGroup) findViewById(R.id.segmentedControl);
        // check() runs before the listener is attached below, so restoring the segment does not
        // fire onCheckedChanged. The first query still comes from onStart.
        if (icicle != null) {
            mSelectedSegment = icicle.getInt(PARAM_SELECTED_SEGMENT);
            mSegmentedControl.check(mSelectedSegment);
        } else {
            // On a fresh start the layout's default checked button is used. If none is checked
            // this is -1, and the list stays empty.
            mSelectedSegment = mSegmentedControl.getCheckedRadioButtonId();
        }
        mSegmentedControl.setOnCheckedChangeListener(this);

        // Restored so that the remove dialog, restored with the activity, still deletes its row.
        mBookmarkToDelete = (icicle != null) ? icicle.getInt(PARAM_BOOKMARK_TO_DELETE, -1) : -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Manage Beacon session
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_user_bookmarks");

        // Requeries on every start, so bookmarks changed while the screen was hidden show up on
        // return.
        populateListView();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Manage Beacon session
        Beacon.getSharedBeacon().onEndSession(this);

        // Clean up our cursor
        CursorAdapter adapter = (CursorAdapter) getListAdapter();
        Cursor currentCursor = adapter.getCursor();
        if (currentCursor != null) {
            // Once unmanaged, the activity no longer deactivates or requeries this cursor. It
            // stays open in its adapter until onQueryComplete replaces it or onDestroy closes it.
            stopManagingCursor(currentCursor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The segments' cursors are no longer managed after onStop or a switch, so they are
        // closed here.
        if (mAirportAdapter != null) mAirportAdapter.changeCursor(null);
        if (mServiceLocationAdapter != null) mServiceLocationAdapter.changeCursor(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putInt(PARAM_SELECTED_SEGMENT, mSelectedSegment);
        // mBookmarkToDelete is saved alongside the segment because the remove dialog can outlive a
        // recreation.
        icicle.putInt(PARAM_BOOKMARK_TO_DELETE, mBookmarkToDelete);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = this.getMenuInflater();
        // registerForContextMenu in onCreate routes list long presses here. The row menu's delete
        // item is handled in onContextItemSelected.
        inflater.inflate(R.menu.bookmark_row_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Lookup any selected list item
        boolean rc = super.onContextItemSelected(item);
        // The list view supplies the row position. getItemAtPosition then returns the current
        // adapter's cursor moved to that row.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        final Cursor bookmark = (Cursor) getListView().getItemAtPosition(
                info.position);
        if (bookmark != null) {
            switch (item.getItemId()) {
                case R.id.delete_bookmark:
                    // Both projections include "bookmark_id", so this works in either segment. The
                    // id is kept in a field rather than baked into the dialog, because showDialog
                    // reuses a cached dialog and its Yes handler reads the field at click time.
                    mBookmarkToDelete = bookmark.getInt(bookmark
                            .getColumnIndexOrThrow("bookmark_id"));
                    showDialog(DIALOG_BOOKMARK_ID);
                    break;
                default:
                    break;
            }
        }
        // Returns the superclass result unchanged, even when the delete item was handled above.
        return rc;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            case DIALOG_BOOKMARK_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Remove Bookmark?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        // Skips the delete when no id is pending, for example
                                        // after No has cleared it.
                                        if (mBookmarkToDelete != -1) {
                                            Uri bookmarkUri = GGProviderContract.Bookmarks
                                                    .buildBookmarkPkUri(mBookmarkToDelete);
                                            // Builds the single-bookmark URI from the stored id.
                                            // onDeleteComplete, the delete callback registered in
                                            // onCreate, then clears the id and requeries.
                                            mHandler.startSyncableDelete(bookmarkUri);
                                        }
                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        // Dropping the pending id means a later Yes on this cached
                                        // dialog deletes nothing until a new long press sets one.
                                        mBookmarkToDelete = -1;
                                        dialog.cancel();
                                    }
                                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    public void onListItemClick(ListView parent, View v, int position, long id) {
        Cursor data = (Cursor) parent.getItemAtPosition(position);

        Intent intent;
        // The segment decides which columns exist. In the airport segment the cursor follows
        // AIRPORT_PROJECTION, so asking for "service_location_id" there would make
        // getColumnIndexOrThrow throw IllegalArgumentException.
        switch (mSelectedSegment) {
            case R.id.airport_bookmarks:
                intent = new Intent(this, AirportDetailActivity.class);
                intent.putExtra("airportId", data
                        .getInt(data
                                .getColumnIndexOrThrow("airport_id")));
                intent.putExtra("airportCode", data
                        .getString(data
                                .getColumnIndexOrThrow("code")));
                startActivity(intent);
                break;
            case R.id.service_location_bookmarks:
                intent = new Intent(this, ServiceLocationDetailActivity.class);
                intent.putExtra("serviceLocationId",
                        data.getInt(data
                                .getColumnIndexOrThrow("service_location_id")));
                intent.putExtra("airportId", data.getInt(data.getColumnIndexOrThrow("airport_id")));
                intent.putExtra("zoneId", data.getInt(data.getColumnIndexOrThrow("zone_id")));
                intent.putExtra("adCount", data.getInt(data.getColumnIndexOrThrow("ad_count")));
                intent.putExtra("airportName",
                        data
                            .getString(data
                                .getColumnIndexOrThrow("airport_name")));
                intent.putExtra("airportCode",
                        data
                            .getString(data
                                .getColumnIndexOrThrow("code")));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The new checked id is stored before requerying, because populateListView switches on
        // mSelectedSegment.
        mSelectedSegment = checkedId;
        populateListView();
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor c) {
        switch (token) {
            case AIRPORT_QUERY_TOKEN:
                // First get rid of the existing Cursor
                if (c != null) {
                    Cursor currentCursor = mAirportAdapter.getCursor();
                    if (currentCursor != null) {
                        stopManagingCursor(currentCursor);
                    }
                    // Managed cursors follow the activity lifecycle until onStop or a segment
                    // switch unmanages them.
                    startManagingCursor(c);
                }
                mAirportAdapter.changeCursor(c);
                break;
            case SERVICELOCATION_QUERY_TOKEN:
                // First get rid of the existing Cursor
                if (c != null) {
                    Cursor currentCursor = mServiceLocationAdapter.getCursor();
                    if (currentCursor != null) {
                        stopManagingCursor(currentCursor);
                    }
                    startManagingCursor(c);
                }
                mServiceLocationAdapter.changeCursor(c);
                break;
        }
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
        mBookmarkToDelete = -1;
        // removeDialog, unlike dismissDialog, also drops the cached dialog, so the next delete
        // builds a fresh one. The requery after it removes the deleted row from the list.
        removeDialog(DIALOG_BOOKMARK_ID);
        populateListView();
    }

    private void populateListView() {
        // This may be the other segment's adapter when the user has just switched.
        CursorAdapter adapter = (CursorAdapter) getListAdapter();
        switch (mSelectedSegment) {
            case R.id.airport_bookmarks:
                if (mAirportAdapter == null) {
                    mAirportAdapter = new AirportCursorAdapter(this, false);
                }
                // On a switch, the outgoing adapter's cursor is unmanaged but left open in that
                // adapter for reuse. When the same adapter is reinstalled, onQueryComplete
                // unmanages its old cursor itself.
                if (adapter != null && !adapter.equals(mAirportAdapter)) {
                    Cursor currentCursor = adapter.getCursor();
                    if (currentCursor != null) {
                        stopManagingCursor(currentCursor);
                    }
                }
                // Until the query returns, the list shows whatever cursor this adapter last held,
                // or the empty view if it has none.
                setListAdapter(mAirportAdapter);
                mHandler.startQuery(AIRPORT_QUERY_TOKEN, GGProviderContract.Bookmarks.AIRPORTS_URI,
                        AIRPORT_PROJECTION, "name");
                break;
            case R.id.service_location_bookmarks:
                if (mServiceLocationAdapter == null) {
                    mServiceLocationAdapter = new ServiceLocationBookmarkCursorAdapter(
                            this);
                }
                if (adapter != null
                        && !adapter.equals(mServiceLocationAdapter)) {
                    Cursor currentCursor = adapter.getCursor();
                    if (currentCursor != null) {
                        stopManagingCursor(currentCursor);
                    }
                }
                setListAdapter(mServiceLocationAdapter);
                mHandler.startQuery(SERVICELOCATION_QUERY_TOKEN,
                        GGProviderContract.Bookmarks.SERVICELOCATIONS_URI,
                        SERVICE_LOCATION_PROJECTION,
                        "airport_name");
                break;
            default:
                break;
        }
    }
}
