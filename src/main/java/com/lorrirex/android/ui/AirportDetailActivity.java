/*
 * Shows one airport: a header with its name, location, rating count, average rating and default
 * photo, above a list whose rows follow the checked segment of a radio group (terminals,
 * checkpoints, ratings or tips). All data arrives asynchronously through one
 * NotifyingAsyncQueryHandler, and onQueryComplete uses each query's token to send the cursor
 * either to the header code or to one of four lazily created cursor adapters.
 * populateAirportDetails loads the header and the fields that the bookmark, check-in and map
 * actions need, while populateListView is rerun on each start, segment change and sort choice.
 * Bookmark inserts and deletes go through the same handler, and each completion requeries the
 * airport row. Photos that are taken or picked are posted with the current location through a
 * RestRequest, and the outcome is reported in a toast.
 */
package com.lorrirex.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.io.RestParamsAttachment;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.GGLocationManager;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.CheckpointCursorAdapter;
import com.lorrirex.android.ui.adapter.ReviewCursorAdapter;
import com.lorrirex.android.ui.adapter.ZoneCursorAdapter;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.BitmapLoader;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity implements every callback interface it uses, so handler, REST, radio group and
 * bitmap loader results all land in its own methods and update the same fields.
 */
public class AirportDetailActivity extends ListActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener,
        NotifyingAsyncQueryHandler.AsyncInsertListener, NotifyingAsyncQueryHandler.AsyncDeleteListener,
        RestRequest.OnRequestCompletedListener, RadioGroup.OnCheckedChangeListener, BitmapLoader.BitmapLoadListener {

    /**
     * Tokens given to startQuery and switched on in onQueryComplete; they must stay distinct
     * because a single handler runs all five queries.
     */
    private static final int ZONE_QUERY_TOKEN = 1000;
    private static final int CHECKPOINT_QUERY_TOKEN = 1001;
    private static final int RATING_QUERY_TOKEN = 1002;
    private static final int TIP_QUERY_TOKEN = 1003;
    private static final int AIRPORT_QUERY_TOKEN = 1004;

    /**
     * Ids for showDialog and onCreateDialog; removeDialog with the same id drops the cached
     * dialog, so the next showDialog builds it again from current state.
     */
    private static final int DIALOG_BOOKMARK_ID = 0;
    private static final int DIALOG_SORT_ID = 1;
    private static final int DIALOG_PHOTO_ID = 2;

    /**
     * Request codes for startActivityForResult, matched against requestCode in onActivityResult.
     */
    private static final int ADD_NEW_PHOTO = 0;
    private static final int ADD_EXISTING_PHOTO = 1;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; each key only
     * has to match between its put and its get, with the same value type.
     */
    private static final String PARAM_BOOKMARK_ID = "bookmarkId";
    private static final String PARAM_MAP_PDF_URL = "mapPDFUrl";
    private static final String PARAM_MAP_IMAGE_URL = "mapImageUrl";
    private static final String PARAM_FACEBOOK_PLACE_ID = "facebookPlaceId";
    private static final String PARAM_FOURSQUARE_VENUE_ID = "foursquareVenudId";
    private static final String PARAM_GOWALLA_SPOT_ID = "gowallaSpotId";
    private static final String PARAM_SELECTED_SEGMENT = "selectedSegment";
    private static final String PARAM_REVIEW_SORT_ORDER = "reviewSortOrder";
    private static final String PARAM_PHOTO_COUNT = "photoCount";
    private static final String PARAM_AIRPORT_NAME = "airportName";
    private static final String PARAM_RATING_COUNT = "ratingCount";
    private static final String PARAM_LOCATION_STRING = "locationString";
    private static final String PARAM_ADD_PHOTO_IMAGE = "addPhotoImage";

    /**
     * Columns are table-qualified because the airport row also carries bookmarks.bookmark_id and
     * photos.small_url; onQueryComplete looks each one up by its bare name, such as photo_count or
     * small_url.
     */
    private static final String[] AIRPORT_PROJECTION = { "airports._id",
            "airports.airport_id", "airports.name",
            "airports.code", "airports.city",
            "airports.state", "airports.country",
            "airports.average_rating", "airports.rating_count",
            "airports.photo_count", "airports.map_image_url",
            "airports.map_pdf_url", "airports.facebook_place_id",
            "airports.foursquare_venue_id", "airports.gowalla_spot_id",
            "bookmarks.bookmark_id", "photos.small_url" };

    /**
     * Rows for the terminals segment; zone_id must stay here because both the item click and the
     * context menu read it.
     */
    private static final String[] TERMINAL_PROJECTION = { "zones._id",
        "zones.airport_id", "zones.parent_id",
        "zones.zone_id", "zones.secure_area_id",
        "zones.name", "zones.average_rating",
        "zones.rating_count", "average_wait_time" };

    /**
     * Rows for the checkpoints segment; checkpoint_id, zone_id and name are read by
     * onListItemClick to open the wait-time screen.
     */
    private static final String[] CHECKPOINT_PROJECTION = { "checkpoints._id",
        "checkpoints.airport_id", "checkpoints.checkpoint_id",
        "checkpoints.zone_id", "checkpoints.name",
        "last_wait_time", "last_wait_time_created_at", "zone_name" };

    /**
     * Shared by the ratings and tips queries; user_id and review_id decide whether a tapped review
     * belongs to the signed-in user and which review to edit.
     */
    private static final String[] REVIEW_PROJECTION = { "_id", "review_id", "reviewable_id",
        "reviewable_type", "body", "rating", "user_login", "created_at",
        "user_id" };

    /**
     * Boxed airport id from the intent; it keys every provider URI and fills the %d in the photo
     * upload path.
     */
    private Integer mAirportId;
    private String mAirportName;
    private String mAirportCode;
    /**
     * Holds the view id of the checked radio button, such as R.id.reviews, not an index;
     * populateListView, onListItemClick, the menus and the review button all branch on it.
     */
    private int mSelectedSegment;
    /**
     * Bookmark id from the airport row as a string; null means no bookmark, which picks the "Add"
     * dialog and menu title, and any other value picks "Remove".
     */
    private String mBookmarkId;
    private String mMapImageUrl;
    private String mMapPDFUrl;
    private String mFacebookPlaceId;
    private String mFoursquareVenueId;
    private String mGowallaSpotId;
    /**
     * ORDER BY clause for the ratings query, set by the sort dialog; it starts as newest first on
     * a fresh launch and is restored from the bundle otherwise.
     */
    private String mReviewSortOrder;
    /**
     * photo_count from the airport row; above zero, the photo dialog also offers to view existing
     * photos.
     */
    private int mPhotoCount;
    /**
     * Formatted header texts kept as strings so a restore can refill the labels without querying
     * again.
     */
    private String mRatingCountString;
    private String mLocationString;

    /**
     * One adapter per segment, each created on first use and kept for the activity's life, so a
     * switch back to a segment reuses its adapter; each gets its cursor only in onQueryComplete.
     */
    private ZoneCursorAdapter mTerminalAdapter;
    private CheckpointCursorAdapter mCheckpointAdapter;
    private ReviewCursorAdapter mRatingAdapter;
    private ReviewCursorAdapter mTipAdapter;

    /**
     * Created in onCreate before any query is started, and used for every query, insert and delete
     * on this screen.
     */
    private NotifyingAsyncQueryHandler mHandler;

    private RadioGroup mSegmentedControl;
    private RatingBar mRatingBar;
    private TextView mAirportNameLabel;
    private TextView mAirportLocationLabel;
    private TextView mNumRatingsLabel;
    /**
     * File URI that the camera is told to write to; it is set in addPhoto, read when the capture
     * returns, and saved across recreation.
     */
    private Uri mAddPhotoImage;
    /**
     * Non-null once the map action button has been added; both places that add it check or set
     * this so the button is added only once.
     */
    private View mMapButton;
    private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

    /**
     * Loaded default photo, kept so onRetainNonConfigurationInstance can carry it into the next
     * instance without loading it again.
     */
    private ImageView mDefaultPhotoView;
    private Bitmap mDefaultPhoto;

    @Override
    public void onCreate(Bundle icicle) {
        // The steps run in order: read the extras, bind views, create the handler, restore or
        // query the header, register the segment listener, reuse any retained photo, then add the
        // action buttons.
        super.onCreate(icicle);

        // The layout must be set before any findViewById below, otherwise each lookup returns
        // null.
        setContentView(R.layout.airport_detail);

        // read airport id and code from intent extras
        final Bundle extras = getIntent().getExtras();
        // Every later query, intent and upload path uses this id, and it is never changed after
        // this point.
        mAirportId = new Integer(extras.getInt("airportId"));
        mAirportCode = extras.getString("airportCode");

        mActionBarHelper.setupActionBar(mAirportCode);

        mDefaultPhotoView = (ImageView) this.findViewById(R.id.default_photo);
        mSegmentedControl = (RadioGroup) this.findViewById(R.id.segmentedControl);
        mRatingBar = (RatingBar) this.findViewById(R.id.average_rating_view);
        mAirportNameLabel = (TextView) this.findViewById(R.id.airport_name_label);
        mAirportLocationLabel = (TextView) this.findViewById(R.id.airport_location_label);
        mNumRatingsLabel = (TextView) this.findViewById(R.id.num_ratings_label);

        // One handler carries every query, insert and delete of this screen; its results come back
        // through this activity's listener methods.
        mHandler = new NotifyingAsyncQueryHandler(this.getContentResolver(), this, this, null, this);

        // restore instance state, if available
        if (icicle != null) {
            mBookmarkId = icicle.getString(PARAM_BOOKMARK_ID);
            mAirportName = icicle.getString(PARAM_AIRPORT_NAME);
            mMapPDFUrl = icicle.getString(PARAM_MAP_PDF_URL);
            mMapImageUrl = icicle.getString(PARAM_MAP_IMAGE_URL);
            mFacebookPlaceId = icicle.getString(PARAM_FACEBOOK_PLACE_ID);
            mFoursquareVenueId = icicle.getString(PARAM_FOURSQUARE_VENUE_ID);
            mGowallaSpotId = icicle.getString(PARAM_GOWALLA_SPOT_ID);
            mPhotoCount = icicle.getInt(PARAM_PHOTO_COUNT);
            mReviewSortOrder = icicle.getString(PARAM_REVIEW_SORT_ORDER);
            mSelectedSegment = icicle.getInt(PARAM_SELECTED_SEGMENT);
            mRatingCountString = icicle.getString(PARAM_RATING_COUNT);
            mLocationString = icicle.getString(PARAM_LOCATION_STRING);
            mAddPhotoImage = icicle.getParcelable(PARAM_ADD_PHOTO_IMAGE);
            // Checking the saved segment happens before the listener is registered further down,
            // so the restore does not fire onCheckedChanged; onStart loads that segment's list
            // instead.
            mSegmentedControl.check(mSelectedSegment);

            // populate airport info labels
            mAirportNameLabel.setText(mAirportName);
            mAirportLocationLabel.setText(mLocationString);
            mNumRatingsLabel.setText(mRatingCountString);
        } else {
            // On a fresh launch the selected segment is whichever button the layout marks as
            // checked.
            mSelectedSegment = mSegmentedControl.getCheckedRadioButtonId();
            mReviewSortOrder = "created_at DESC";
            // The header is only queried when nothing was saved, because the restore branch above
            // refills the header fields and labels from the bundle.
            populateAirportDetails();
        }

        // Registered only now, so from here on only later checks (in practice the user's taps)
        // switch the list.
        mSegmentedControl.setOnCheckedChangeListener(this);

        // The bitmap that the previous instance returned from onRetainNonConfigurationInstance, or
        // null on a fresh launch.
        mDefaultPhoto = (Bitmap)getLastNonConfigurationInstance();
        if (mDefaultPhoto != null) {
            if (mDefaultPhotoView != null) {
                mDefaultPhotoView.setImageBitmap(mDefaultPhoto);
                // Clearing the background resource removes the placeholder behind the image;
                // onBitmapLoaded does the same.
                mDefaultPhotoView.setBackgroundResource(0);
            }
        }

        // add action buttons if necessary
        if (GGApplication.isOnline(this) || User.getCurrentUser(this).isAuthenticated()) {
            // Shown when online or signed in; checkIn itself still refuses with a toast while
            // offline.
            mActionBarHelper.addActionButton(R.drawable.checkin, R.string.check_in_button_label,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkIn();
                }
            }, false);
        }

        if (GGApplication.isOnline(this) || User.getCurrentUser(this).isAuthenticated()) {
            mActionBarHelper.addActionButton(R.drawable.write, R.string.menu_add_review,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The review button opens the rating tab unless the tips segment is showing.
                    showAddReview(mSelectedSegment != R.id.tips);
                }
            }, false);
        }

        // After a restore the map URLs are already in the fields, so the button can be added here;
        // storing it in mMapButton stops onQueryComplete from adding a second one.
        if (GGApplication.isOnline(this) && (mMapPDFUrl != null || mMapImageUrl != null)) {
            mMapButton = mActionBarHelper.addActionButton(R.drawable.map, R.string.menu_view_map,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            }, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Location updates start here and stop in onStop, so the location attached to photo
        // uploads is only refreshed while the screen is visible.
        GGLocationManager.getSharedManager(this).startUpdatingLocation();
        // Paired with onEndSession in onStop, so each visible period is one session for the shared
        // Beacon.
        Beacon.getSharedBeacon().onStartSession(this);

        // the default photo opens the photo dialog only while online
        if (mDefaultPhotoView != null) {
            if (GGApplication.isOnline(this)) {
                // The listener is chosen again on every start, so a connectivity change made while
                // the screen was stopped takes effect.
                mDefaultPhotoView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        selectPhoto();
                    }
                });
            } else {
                mDefaultPhotoView.setOnClickListener(null);
            }
        }

        // repopulate list view
        populateListView();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Mirrors onStart, so location updates and the Beacon session end when the screen is no
        // longer visible.
        GGLocationManager.getSharedManager(this).stopUpdatingLocation();
        Beacon.getSharedBeacon().onEndSession(this);

        // onStart always runs populateListView first, which sets one of the four adapters for a
        // known segment.
        Cursor currentCursor = ((CursorAdapter)this.getListAdapter()).getCursor();
        if (currentCursor != null) {
            // Once unmanaged, the activity no longer deactivates and requeries this cursor by
            // itself; onStart runs a fresh query instead, and onDestroy closes whatever the
            // adapters still hold.
            stopManagingCursor(currentCursor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The segments' cursors are no longer managed after onStop or a switch, so they are
        // closed here.
        if (mTerminalAdapter != null) mTerminalAdapter.changeCursor(null);
        if (mCheckpointAdapter != null) mCheckpointAdapter.changeCursor(null);
        if (mRatingAdapter != null) mRatingAdapter.changeCursor(null);
        if (mTipAdapter != null) mTipAdapter.changeCursor(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // Each value written here is read back under the same key in the restore branch of
        // onCreate; a new persisted field needs both sides.
        icicle.putInt(PARAM_SELECTED_SEGMENT, mSelectedSegment);
        icicle.putString(PARAM_REVIEW_SORT_ORDER, mReviewSortOrder);
        icicle.putInt(PARAM_PHOTO_COUNT, mPhotoCount);
        icicle.putString(PARAM_BOOKMARK_ID, mBookmarkId);
        icicle.putString(PARAM_AIRPORT_NAME, mAirportName);
        icicle.putString(PARAM_MAP_PDF_URL, mMapPDFUrl);
        icicle.putString(PARAM_MAP_IMAGE_URL, mMapImageUrl);
        icicle.putString(PARAM_FACEBOOK_PLACE_ID, mFacebookPlaceId);
        icicle.putString(PARAM_FOURSQUARE_VENUE_ID, mFoursquareVenueId);
        icicle.putString(PARAM_GOWALLA_SPOT_ID, mGowallaSpotId);
        icicle.putString(PARAM_RATING_COUNT, mRatingCountString);
        icicle.putString(PARAM_LOCATION_STRING, mLocationString);
        // Saving the capture URI lets an upload still happen when the activity is recreated while
        // the camera is open.
        icicle.putParcelable(PARAM_ADD_PHOTO_IMAGE, mAddPhotoImage);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Whatever is returned here is what getLastNonConfigurationInstance yields in the next
        // instance's onCreate; it is null until the photo has loaded.
        return mDefaultPhoto;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapters are cursor adapters, so the item is their cursor already moved to the
        // tapped row.
        Cursor cursor = (Cursor) l.getItemAtPosition(position);

        switch (mSelectedSegment) {
            // Terminals open the service location list for the tapped zone, and the zone id is
            // only added when a row cursor is present.
            case R.id.terminals:
                final Intent slIntent = new Intent(this, ServiceLocationListActivity.class);
                slIntent.putExtra("airportId", mAirportId.intValue());
                slIntent.putExtra("airportCode", mAirportCode);
                if (cursor != null) {
                    slIntent.putExtra("zoneId",
                            cursor.getInt(cursor.getColumnIndexOrThrow("zone_id")));
                }
                startActivity(slIntent);
                break;
            case R.id.checkpoints:
                // Checkpoints open the wait-time entry screen, which gets the checkpoint, its zone
                // and its name from the row.
                final Intent waitTimeIntent = new Intent(this, AddWaitTimeActivity.class);
                waitTimeIntent.putExtra("airportId", mAirportId.intValue());
                waitTimeIntent.putExtra("airportName", mAirportName);
                waitTimeIntent.putExtra("airportCode", mAirportCode);
                waitTimeIntent.putExtra("checkpointId",
                        cursor.getInt(cursor.getColumnIndexOrThrow("checkpoint_id")));
                waitTimeIntent.putExtra("zoneId",
                        cursor.getInt(cursor.getColumnIndexOrThrow("zone_id")));
                waitTimeIntent.putExtra("checkpointName",
                        cursor.getString(cursor.getColumnIndexOrThrow("name")));
                startActivity(waitTimeIntent);
                break;
            case R.id.reviews:
                // With no reviews, the adapter's empty view is showing, and a tap invites the
                // first rating instead of reading row columns.
                if (mRatingAdapter.isShowingEmptyView()) {
                    showAddReview(true);
                } else {
                    final User user = User.getCurrentUser(this);
                    if (user.isAuthenticated()) {
                        // Only the author of the tapped review, matched by user_id, can open it
                        // for editing; taps on other users' reviews do nothing.
                        if (user.getUserId() == cursor.getInt(cursor.getColumnIndexOrThrow("user_id"))) {
                            showEditReview(cursor.getInt(cursor.getColumnIndexOrThrow("review_id")));
                        }
                    }
                }
                break;
            case R.id.tips:
                // Same rule as ratings, but an empty list opens the add screen without the rating
                // tab.
                if (mTipAdapter.isShowingEmptyView()) {
                    showAddReview(false);
                } else {
                    final User user = User.getCurrentUser(this);
                    if (user.isAuthenticated()) {
                        if (user.getUserId() == cursor.getInt(cursor.getColumnIndexOrThrow("user_id"))) {
                            showEditReview(cursor.getInt(cursor.getColumnIndexOrThrow("review_id")));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The super result is returned unchanged after the menu resource is added.
        boolean createdOptionsMenu = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.airport_detail_menu, menu);
        return createdOptionsMenu;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs before each display of the menu, so the visibility and titles below follow the
        // current connectivity, segment and bookmark state.
        boolean menuPrepared = super.onPrepareOptionsMenu(menu);

        MenuItem highFlyersItem = menu.findItem(R.id.view_high_flyers);
        // The high flyers item is shown only while online.
        if (highFlyersItem != null) {
            if (!GGApplication.isOnline(this)) {
                highFlyersItem.setEnabled(false);
                highFlyersItem.setVisible(false);
            } else {
                highFlyersItem.setEnabled(true);
                highFlyersItem.setVisible(true);
            }
        }

        MenuItem sortItem = menu.findItem(R.id.sort_view);
        if (sortItem != null) {
            // Sorting applies only to ratings, matching the guard in sortView.
            if (mSelectedSegment != R.id.reviews) {
                sortItem.setEnabled(false);
                sortItem.setVisible(false);
            } else {
                sortItem.setEnabled(true);
                sortItem.setVisible(true);
            }
        }

        MenuItem bookmarkItem = menu.findItem(R.id.toggle_bookmark);
        if (bookmarkItem != null) {
            // The bookmark item is hidden only when the device is offline and the user is signed
            // out at the same time.
            if (!GGApplication.isOnline(this) && !User.getCurrentUser(this).isAuthenticated()) {
                bookmarkItem.setEnabled(false);
                bookmarkItem.setVisible(false);
            } else {
                bookmarkItem.setEnabled(true);
                bookmarkItem.setVisible(true);
                // The title follows mBookmarkId, which is refreshed by the airport query that
                // reruns after each bookmark insert or delete.
                if (mBookmarkId != null) {
                    bookmarkItem.setTitle(getString(R.string.menu_remove_bookmark));
                } else {
                    bookmarkItem.setTitle(getString(R.string.menu_add_bookmark));
                }
            }
        }
        return menuPrepared;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super result is kept for ids not handled below.
        boolean optionsItemSelected = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case R.id.toggle_bookmark:
            toggleBookmark();
            optionsItemSelected = true;
            break;
        case R.id.view_high_flyers:
            showHighFlyers();
            optionsItemSelected = true;
            break;
        case R.id.sort_view:
            sortView();
            optionsItemSelected = true;
        default:
            break;
        }
        return optionsItemSelected;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the list gets the zone menu, and populateListView registers the list for context
        // menus only in the terminals segment.
        if (v instanceof ListView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.zone_row_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean contextItemSelected = super.onContextItemSelected(item);
        // The menu info gives the list position of the long-pressed row, and its cursor supplies
        // the zone id.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = (Cursor) this.getListView().getItemAtPosition(contextMenuInfo.position);

        if (cursor != null) {
            switch (item.getItemId()) {
            case R.id.view_amenities:
                final Intent slIntent = new Intent(this, ServiceLocationListActivity.class);
                slIntent.putExtra("airportId", mAirportId.intValue());
                slIntent.putExtra("zoneId",
                        cursor.getInt(cursor.getColumnIndexOrThrow("zone_id")));
                startActivity(slIntent);
                break;
            case R.id.view_zone:
                // Opens the zone detail screen with the airport name and code as well as both ids.
                final Intent zoneIntent = new Intent(this, ZoneDetailActivity.class);
                zoneIntent.putExtra("airportId", mAirportId.intValue());
                zoneIntent.putExtra("zoneId",
                        cursor.getInt(cursor.getColumnIndexOrThrow("zone_id")));
                zoneIntent.putExtra("airportName", mAirportName);
                zoneIntent.putExtra("airportCode", mAirportCode);
                startActivity(zoneIntent);
                break;
            default:
                break;
            }
        }
        return contextItemSelected;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code tells which launcher returned: the camera capture or the gallery pick.
        switch (requestCode) {
            // With EXTRA_OUTPUT set, the camera writes to the file chosen in addPhoto, so the
            // upload uses that stored URI rather than the result intent. Nothing is uploaded
            // unless addPhoto set it; it is kept in the instance state while the camera is open.
            case ADD_NEW_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Without a stored URI there is no file to send.
                    if (mAddPhotoImage != null) {
                        Location location = GGLocationManager.getSharedManager(this).getCurrentLocation();
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        // Coordinates and accuracy are sent only when a fix is available;
                        // otherwise the photo is posted without them. For example, a fix at 39.86,
                        // -104.67 with 12 m accuracy sends "39.86", "-104.67" and "12.0".
                        if (location != null) {
                            params.add(new BasicNameValuePair("photo[latitude]", Double.toString(
                                location.getLatitude())));
                            params.add(new BasicNameValuePair("photo[longitude]", Double.toString(
                                location.getLongitude())));
                            params.add(new BasicNameValuePair("photo[horizontal_accuracy_reading]", Float.toString(
                                location.getAccuracy())));
                        }
                        // The file goes in the photo[image] field as image.jpg with type
                        // image/jpeg.
                        RestParamsAttachment attachment = new RestParamsAttachment(mAddPhotoImage,
                                "image/jpeg", "image.jpg", "photo[image]");
                        // For airport id 42 the path becomes /airports/42/photos; this activity is
                        // passed as the listener, so the outcome reaches onRequestCompleted.
                        RestRequest request = RestClient.getSharedClient("https://production.travel-app.example", this)
                                .requestWithResourcePath(String.format("/airports/%d/photos", mAirportId), this);
                        request.addParams(params);
                        request.setRequestMethod(RestRequest.RequestMethod.POST);
                        request.addAttachment(attachment);
                        request.executeAsync();
                    }
                }
                break;
            case ADD_EXISTING_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The gallery returns a content URI for the chosen image, not a file.
                    final Uri selectedPhotoUri = data.getData();

                    // The picked content URI is resolved to a file path through the MediaStore
                    // DATA column, and that file is attached; a row without a path is not uploaded.
                    // managedQuery leaves the cursor's lifetime to the activity.
                    final String[] projection = {MediaStore.Images.Media.DATA};
                    final Cursor cursor = managedQuery(selectedPhotoUri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                        // The path from the DATA column is turned into a file URI, the same form
                        // of URI that the camera branch attaches.
                        Uri selectedPhotoFileUri = Uri.fromFile(new File(cursor.getString(0)));
                        if (selectedPhotoFileUri != null) {
                            Location location = GGLocationManager.getSharedManager(this).getCurrentLocation();
                            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                            if (location != null) {
                                params.add(new BasicNameValuePair("photo[latitude]", Double.toString(
                                    location.getLatitude())));
                                params.add(new BasicNameValuePair("photo[longitude]", Double.toString(
                                    location.getLongitude())));
                                params.add(new BasicNameValuePair("photo[horizontal_accuracy_reading]", Float.toString(
                                    location.getAccuracy())));
                            }
                            RestParamsAttachment attachment = new RestParamsAttachment(selectedPhotoFileUri,
                                    "image/jpeg", "image.jpg", "photo[image]");
                            // The upload is built the same way as in the camera branch, so both
                            // paths report through the same callbacks and toasts.
                            RestRequest request = RestClient.getSharedClient("https://production.travel-app.example", this)
                                    .requestWithResourcePath(String.format("/airports/%d/photos", mAirportId), this);
                            request.addParams(params);
                            request.setRequestMethod(RestRequest.RequestMethod.POST);
                            request.addAttachment(attachment);
                            request.executeAsync();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // A dialog built here is cached per id until removeDialog, so the bookmark message is
        // fixed when it is first built; the insert and delete callbacks remove it so the next
        // showDialog reflects the new state.
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_BOOKMARK_ID:
                builder = new AlertDialog.Builder(this);
                // A null bookmark id builds the "Add Bookmark" variant; any other value builds the
                // "Remove Bookmark" variant.
                if (mBookmarkId == null) {
                    builder.setMessage("Add Bookmark?")
                           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // The row is stored with bookmark_id 0, and the remove path
                                   // below skips a bookmark whose id parses to 0.
                                   ContentValues contentValues = new ContentValues();
                                   contentValues.put("bookmarkable_id", mAirportId);
                                   contentValues.put("bookmarkable_type", "Airport");
                                   contentValues.put("bookmark_id", 0);
                                   contentValues.put("user_id", User.getCurrentUser(AirportDetailActivity.this).getUserId());
                                   // Completion arrives in onInsertComplete, which requeries the
                                   // airport and may open the sharing screen.
                                   mHandler.startSyncableInsert(GGProviderContract.Bookmarks.CONTENT_URI, contentValues);
                               }
                           })
                           .setNegativeButton("No", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                               }
                           });
                } else {
                    builder.setMessage("Remove Bookmark?")
                           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                    // The id is checked again when the button is pressed. For
                                    // example, "17" builds the delete URI for primary key 17,
                                    // while "0" deletes nothing; a value that is not numeric makes
                                    // parseInt throw.
                                    if (mBookmarkId != null) {
                                        if (Integer.parseInt(mBookmarkId) != 0) {
                                            Uri deleteUri = GGProviderContract.Bookmarks.buildBookmarkPkUri(Integer.valueOf(mBookmarkId));
                                            mHandler.startSyncableDelete(deleteUri);
                                        }
                                    }
                               }
                           })
                           .setNegativeButton("No", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                               }
                           });
                }
                dialog = builder.create();
                break;
            case DIALOG_SORT_ID:
                // Both buttons replace the ratings ORDER BY and requery; the ratings completion
                // removes this dialog when the results arrive.
                dialog = new AlertDialog.Builder(this)
                    .setMessage("Sort View?")
                    .setPositiveButton("Sort by Date", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mReviewSortOrder = "created_at DESC";
                            populateListView();
                        }
                    })
                    .setNegativeButton("Sort by Rating", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sorting by rating keeps newest first among equal ratings.
                            mReviewSortOrder = "rating DESC, created_at DESC";
                            populateListView();
                        }
                    })
                    .create();
                break;
            case DIALOG_PHOTO_ID:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("View Photos?");

                // With no photos, for example a count of 0, only the take and upload choices are
                // offered.
                if (mPhotoCount > 0) {
                    builder.setPositiveButton("View Existing Photos", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            viewPhotos();
                        }
                    });
                }

                // addPhoto removes this dialog itself, so it is rebuilt with the current photo
                // count next time.
                dialog = builder.setNegativeButton("Take New Photo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addPhoto();
                    }
                })
                .setNeutralButton("Upload Existing Photo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pickPhoto();
                    }
                })
                .create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    public void onRequestCompleted(RestRequest request) {
        // executeAsync reports failures here as well, so only a success is confirmed.
        if (!request.isSuccessful()) {
            onRequestFailed(request);
            return;
        }
        Toast.makeText(this, getString(R.string.add_photo_user_confirmation), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestFailed(RestRequest request) {
        // A failed upload, whichever way it was reported, shows the same failure toast.
        Toast.makeText(this, getString(R.string.add_photo_failure), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the view id of the newly checked button, stored in the same form that the
        // other switches on mSelectedSegment expect.
        this.mSelectedSegment = checkedId;
        populateListView();
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri url) {
        // Requerying the airport row updates mBookmarkId, so the menu title and the next dialog
        // show the new bookmark state.
        populateAirportDetails();
        removeDialog(DIALOG_BOOKMARK_ID);

        // The sharing screen opens after a bookmark is added only when the current user has
        // sharing enabled.
        if (User.getCurrentUser(this).isSharingEnabled()) {
            final Intent intent = new Intent(this, SharingActivity.class);
            intent.putExtra("sharingType", SharingActivity.SHARING_TYPE_BOOKMARK);
            intent.putExtra("bookmarkableId", mAirportId.intValue());
            intent.putExtra("bookmarkableType", "Airport");
            intent.putExtra("airportId", mAirportId.intValue());
            intent.putExtra("airportName", mAirportName);
            intent.putExtra("airportCode", mAirportCode);
            startActivity(intent);
        }
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
        // The delete gets the same refresh as the insert, but it offers no sharing.
        populateAirportDetails();
        removeDialog(DIALOG_BOOKMARK_ID);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The token sends each result to the segment adapter that asked for it, or to the header
        // code for the airport row.
        switch (token) {
            case ZONE_QUERY_TOKEN:
                if (cursor != null) {
                    // The old cursor is unmanaged and the new one managed before changeCursor
                    // swaps them; CursorAdapter.changeCursor closes the old cursor, and a null
                    // result still empties the adapter.
                    Cursor currentCursor = mTerminalAdapter.getCursor();
                    if (currentCursor != null) {
                        this.stopManagingCursor(currentCursor);
                    }

                    this.startManagingCursor(cursor);
                }
                mTerminalAdapter.changeCursor(cursor);
                break;
            case CHECKPOINT_QUERY_TOKEN:
                if (cursor != null) {
                    Cursor currentCursor = mCheckpointAdapter.getCursor();
                    if (currentCursor != null) {
                        this.stopManagingCursor(currentCursor);
                    }

                    this.startManagingCursor(cursor);
                }
                mCheckpointAdapter.changeCursor(cursor);
                break;
            case RATING_QUERY_TOKEN:
                // The sort dialog is removed when ratings arrive, so a later sort request builds
                // it again.
                removeDialog(DIALOG_SORT_ID);
                if (cursor != null) {
                    Cursor currentCursor = mRatingAdapter.getCursor();
                    if (currentCursor != null) {
                        this.stopManagingCursor(currentCursor);
                    }

                    this.startManagingCursor(cursor);
                }
                mRatingAdapter.changeCursor(cursor);
                break;
            case TIP_QUERY_TOKEN:
                if (cursor != null) {
                    Cursor currentCursor = mTipAdapter.getCursor();
                    if (currentCursor != null) {
                        this.stopManagingCursor(currentCursor);
                    }

                    this.startManagingCursor(cursor);
                }
                mTipAdapter.changeCursor(cursor);
                break;
            case AIRPORT_QUERY_TOKEN:
                if (cursor != null) {
                    // The airport cursor is read once and closed in the finally block; it is never
                    // managed or given to an adapter.
                    try {
                        if (cursor.moveToFirst()) {
                            mPhotoCount = cursor.getInt(cursor.getColumnIndexOrThrow("photo_count"));
                            mRatingBar.setRating(cursor.getFloat(cursor.getColumnIndexOrThrow("average_rating")));
                            mAirportName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                            mAirportNameLabel.setText(mAirportName);
                            // For city Denver, state CO and country US the label reads "Denver, CO
                            // US".
                            mLocationString = String.format("%s, %s %s",
                                    cursor.getString(cursor.getColumnIndexOrThrow("city")),
                                    cursor.getString(cursor.getColumnIndexOrThrow("state")),
                                    cursor.getString(cursor.getColumnIndexOrThrow("country")));
                            mAirportLocationLabel.setText(mLocationString);
                            // For a rating_count of 12 the label reads "12 Ratings".
                            mRatingCountString = String.format("%d Ratings", cursor.getInt(
                                    cursor.getColumnIndexOrThrow("rating_count")));
                            mNumRatingsLabel.setText(mRatingCountString);
                            // save model parameters to use for add bookmark, share info menus
                            mBookmarkId = cursor.getString(cursor.getColumnIndexOrThrow("bookmark_id"));
                            mMapPDFUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_pdf_url"));
                            mMapImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_image_url"));
                            mFacebookPlaceId = cursor.getString(cursor.getColumnIndexOrThrow("facebook_place_id"));
                            mFoursquareVenueId = cursor.getString(cursor.getColumnIndexOrThrow("foursquare_venue_id"));
                            mGowallaSpotId = cursor.getString(cursor.getColumnIndexOrThrow("gowalla_spot_id"));
                            // On a fresh start the map URLs are unknown when onCreate runs, so the
                            // map button can only be added here, once the airport row has arrived.
                            // This query reruns after each bookmark change, so it is added once.
                            if (mMapButton == null && GGApplication.isOnline(this) && (mMapPDFUrl != null|| mMapImageUrl != null)) {
                                mMapButton = mActionBarHelper.addActionButton(R.drawable.map, R.string.menu_view_map,
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showMap();
                                    }
                                }, false);
                            }

                            // A photo load starts only when the view exists and the row has a
                            // small_url; the result comes back through onBitmapLoaded.
                            if (mDefaultPhotoView != null) {
                                String defaultPhotoUrlString = cursor.getString(cursor.getColumnIndexOrThrow("small_url"));
                                if (defaultPhotoUrlString != null) {
                                    BitmapLoader.getSharedBitmapLoader(this).loadDefaultPhoto(defaultPhotoUrlString, this);
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void populateAirportDetails() {
        // Queries the single airport row by primary key, along with its bookmark and photo
        // columns.
        final Uri airportUri = GGProviderContract.Airports.buildAirportPkBookmarkUri(mAirportId);
        mHandler.startQuery(AIRPORT_QUERY_TOKEN, airportUri, AIRPORT_PROJECTION);
    }

    private void populateListView() {
        // The current adapter is captured before it is replaced, so the cursor of the segment
        // being left can be released.
        CursorAdapter adapter = (CursorAdapter) this.getListAdapter();
        switch (mSelectedSegment) {
            case R.id.terminals:
                // Each segment's adapter is created on first use; every case below follows the
                // same pattern.
                if (mTerminalAdapter == null) {
                    mTerminalAdapter = new ZoneCursorAdapter(mAirportCode, this);
                }
                if (adapter != null) {
                    // A different adapter's cursor is only unmanaged here, not closed, and it
                    // stays in that adapter for reuse; onDestroy closes it.
                    if (!adapter.equals(mTerminalAdapter)) {
                        Cursor currentCursor = adapter.getCursor();
                        if (currentCursor != null) {
                            stopManagingCursor(currentCursor);
                        }
                    }
                }
                this.setListAdapter(mTerminalAdapter);
                // Only the terminals list has a context menu; the other segments unregister it.
                registerForContextMenu(getListView());
                final Uri zoneUri = GGProviderContract.Airports.buildZonesUri(mAirportId);
                // Zones are listed alphabetically by name.
                mHandler.startQuery(ZONE_QUERY_TOKEN, zoneUri, TERMINAL_PROJECTION, "zones.name");
                break;
            case R.id.checkpoints:
                if (mCheckpointAdapter == null) {
                    mCheckpointAdapter = new CheckpointCursorAdapter(this);
                }
                if (adapter != null) {
                    if (!adapter.equals(mCheckpointAdapter)) {
                        Cursor currentCursor = adapter.getCursor();
                        if (currentCursor != null) {
                            stopManagingCursor(currentCursor);
                        }
                    }
                }
                this.setListAdapter(mCheckpointAdapter);
                unregisterForContextMenu(getListView());
                final Uri checkpointUri = GGProviderContract.Airports.buildCheckpointsUri(mAirportId);
                // Checkpoints are grouped by zone name, then ordered by checkpoint name.
                mHandler.startQuery(CHECKPOINT_QUERY_TOKEN, checkpointUri, CHECKPOINT_PROJECTION, "zone_name, checkpoints.name");
                break;
            case R.id.reviews:
                if (mRatingAdapter == null) {
                    mRatingAdapter = new ReviewCursorAdapter(this, true, true);
                }
                if (adapter != null) {
                    if (!adapter.equals(mRatingAdapter)) {
                        Cursor currentCursor = adapter.getCursor();
                        if (currentCursor != null) {
                            stopManagingCursor(currentCursor);
                        }
                    }
                }
                this.setListAdapter(mRatingAdapter);
                unregisterForContextMenu(getListView());
                final Uri ratingUri = GGProviderContract.Airports.buildRatingsUri(mAirportId);
                // Uses the sort order chosen in the dialog, which is newest first by default.
                mHandler.startQuery(RATING_QUERY_TOKEN, ratingUri, REVIEW_PROJECTION, mReviewSortOrder);
                break;
            case R.id.tips:
                if (mTipAdapter == null) {
                    mTipAdapter = new ReviewCursorAdapter(this, false, true);
                }
                if (adapter != null) {
                    if (!adapter.equals(mTipAdapter)) {
                        Cursor currentCursor = adapter.getCursor();
                        if (currentCursor != null) {
                            stopManagingCursor(currentCursor);
                        }
                    }
                }
                this.setListAdapter(mTipAdapter);
                unregisterForContextMenu(getListView());
                final Uri tipUri = GGProviderContract.Airports.buildTipsUri(mAirportId);
                // Tips are always listed newest first and cannot be re-sorted.
                mHandler.startQuery(TIP_QUERY_TOKEN, tipUri, REVIEW_PROJECTION, "created_at DESC");
                break;
        }

        // Reports the visible label of the checked segment button, together with the airport code,
        // to the shared Beacon each time a list is loaded.
        Beacon.getSharedBeacon().viewAirportDetail(((SegmentedControlButton) mSegmentedControl.findViewById(mSelectedSegment)).getText().toString(), mAirportCode);
    }

    @Override
    public void onBitmapLoaded(String uri, Bitmap bitmap) {
        // Kept so the bitmap can be handed over on a configuration change.
        mDefaultPhoto = bitmap;
        mDefaultPhotoView.setImageBitmap(mDefaultPhoto);
        mDefaultPhotoView.setBackgroundResource(0);
    }

    /**
     * Signed-in users go to the add-review screen, signed-out users go to signup while online, and
     * signed-out users offline get only a toast.
     */
    private void showAddReview(boolean showRatingTab) {
        Intent intent = null;
        if (User.getCurrentUser(this).isAuthenticated()) {
            intent = new Intent(this, AddReviewActivity.class);
            intent.putExtra("reviewableId", mAirportId.intValue());
            intent.putExtra("reviewableType", "Airport");
            intent.putExtra("airportId", mAirportId.intValue());
            intent.putExtra("airportName", mAirportName);
            intent.putExtra("airportCode", mAirportCode);
            intent.putExtra("showRatingTab", showRatingTab);
        } else {
            if (GGApplication.isOnline(this)) {
                intent = new Intent (this, SignupLandingActivity.class);
                intent.putExtra("authType", SignupActivity.AUTH_TYPE_ADD_REVIEW);
            } else {
                Toast.makeText(this, getString(R.string.not_available_offline), Toast.LENGTH_LONG).show();
            }
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * The edit screen receives only the review id.
     */
    private void showEditReview(int reviewId) {
        final Intent intent = new Intent(this, EditReviewActivity.class);
        intent.putExtra("reviewId", reviewId);
        startActivity(intent);
    }

    /**
     * The PDF map is tried first through ACTION_VIEW. If no app handles PDFs, the exception clears
     * pdfShown and the image map opens when its URL exists. With both URLs and a PDF viewer, only
     * the PDF opens; with no viewer, MapActivity opens.
     */
    private void showMap() {
        boolean pdfShown = false;
        if (mMapPDFUrl != null) {
            final Uri path = Uri.parse(mMapPDFUrl);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            pdfShown = true;
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                pdfShown = false;
            }
        }

        if (mMapImageUrl != null) {
            if (!pdfShown) {
                final Intent intent = new Intent(this, MapActivity.class);
                intent.putExtra("mapImageUrl", mMapImageUrl);
                startActivity(intent);
            }
        }
    }

    /**
     * Signed-in users get the add or remove confirmation dialog; others are sent to signup for
     * bookmarking.
     */
    private void toggleBookmark() {
        if (User.getCurrentUser(this).isAuthenticated()) {
            showDialog(DIALOG_BOOKMARK_ID);
        } else {
            final Intent intent = new Intent(this, SignupLandingActivity.class);
            intent.putExtra("authType", SignupActivity.AUTH_TYPE_BOOKMARK);
            startActivity(intent);
        }
    }

    private void showHighFlyers() {
        final Intent intent = new Intent(this, HighFlyerListActivity.class);
        intent.putExtra("airportId", mAirportId.intValue());
        intent.putExtra("airportCode", mAirportCode);
        startActivity(intent);
    }

    private void sortView() {
        // Sorting is offered only for the ratings segment, matching the menu visibility.
        if (mSelectedSegment == R.id.reviews) {
            showDialog(DIALOG_SORT_ID);
        }
    }

    private void selectPhoto() {
        // Connectivity is checked again here because it can change after onStart set the click
        // listener.
        if (GGApplication.isOnline(this)) {
            showDialog(DIALOG_PHOTO_ID);
        } else {
            Toast.makeText(this, getString(R.string.not_available_offline), Toast.LENGTH_LONG).show();
        }
    }

    private void addPhoto() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The same file name is used for every capture, so each new photo overwrites the previous
        // one; the URI is stored before the camera starts so the result handler and saved state
        // can find it.
        File imageFile = new File(Environment.getExternalStorageDirectory(), "addPhoto.jpg");
        mAddPhotoImage = Uri.fromFile(imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mAddPhotoImage);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, ADD_NEW_PHOTO);
        // Removing the dialog means the next showDialog rebuilds it with the current photo count.
        removeDialog(DIALOG_PHOTO_ID);
    }

    private void viewPhotos() {
        final Intent photoIntent = new Intent(this, PhotoListActivity.class);
        photoIntent.putExtra("photographableId", mAirportId.intValue());
        photoIntent.putExtra("photographableType", "Airport");
        startActivity(photoIntent);
        removeDialog(DIALOG_PHOTO_ID);
    }

    private void pickPhoto() {
        // Lets the user pick from external images; the result is handled in the ADD_EXISTING_PHOTO
        // branch.
        final Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, ADD_EXISTING_PHOTO);
    }

    private void checkIn() {
        if (GGApplication.isOnline(this)) {
            Intent intent = null;
            // Signed-in users get the check-in sharing screen with the three venue ids from the
            // airport row, which are null until that row has loaded; signed-out users go to
            // signup.
            if (User.getCurrentUser(this).isAuthenticated()) {
                intent = new Intent(this, SharingActivity.class);
                intent.putExtra("sharingType", SharingActivity.SHARING_TYPE_CHECK_IN);
                intent.putExtra("airportId", mAirportId.intValue());
                intent.putExtra("airportName", mAirportName);
                intent.putExtra("airportCode", mAirportCode);
                intent.putExtra("facebookId", mFacebookPlaceId);
                intent.putExtra("foursquareId", mFoursquareVenueId);
                intent.putExtra("gowallaId", mGowallaSpotId);
            } else {
                intent = new Intent (this, SignupLandingActivity.class);
                intent.putExtra("authType", SignupActivity.AUTH_TYPE_CHECK_IN);
            }
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.not_available_offline), Toast.LENGTH_LONG).show();
        }
    }
}
