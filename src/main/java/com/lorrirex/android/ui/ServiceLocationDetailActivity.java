/*
 * Shows one service location's details (name, average rating, rating count, categories, two zone
 * names and a default photo) above a list that a radio group switches between reviews, tips and
 * ads. Data comes from content-provider queries run through a NotifyingAsyncQueryHandler, and each
 * result returns to onQueryComplete under its token. The first service location query starts the
 * zone and airport queries, and the zone result in turn queries its parent zone. The fields those
 * results fill are saved in the instance state, so a recreated activity restores them without
 * querying again. Menu items, dialogs and the photo view add or remove a bookmark, add a geotag,
 * sort reviews, post photos to a REST path built from the airport, zone and service location ids,
 * and open map, review, photo and edit screens, many of them gated on being online or signed in.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.lorrirex.android.ui.adapter.AdCursorAdapter;
import com.lorrirex.android.ui.adapter.ReviewCursorAdapter;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.BitmapLoader;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServiceLocationDetailActivity extends ListActivity implements
    RadioGroup.OnCheckedChangeListener,
    View.OnClickListener, 
    NotifyingAsyncQueryHandler.AsyncQueryListener, 
    NotifyingAsyncQueryHandler.AsyncInsertListener, 
    NotifyingAsyncQueryHandler.AsyncDeleteListener, 
    RestRequest.OnRequestCompletedListener,
    BitmapLoader.BitmapLoadListener {  
  
  /**
   * Bitmap shown in the default photo view. It is set in onBitmapLoaded, handed over a
   * configuration change by onRetainNonConfigurationInstance and read back in onCreate, so a
   * rotation does not load the image again.
   */
  private Bitmap mDefaultPhoto;
  
  /**
   * File URI the camera is asked to write to. It is set in addPhoto and uploaded in
   * onActivityResult under ADD_NEW_PHOTO.
   */
  private Uri mAddPhotoImage;  
  /**
   * Taken from the launching intent and used in every provider URI, REST path and outgoing intent
   * here.
   */
  private Integer mServiceLocationId;
  
  /**
   * Only decides which layout onCreate inflates: any value above zero selects the layout with ads.
   */
  private int mAdCount;
  
  /**
   * Airport and zone ids from the intent extras; they fill the photo upload path, the ad adapter
   * and the outgoing intents.
   */
  private Integer mAirportId;
  
  private String mAirportName;
  
  private String mAirportCode;
  
  private Integer mZoneId;
  
  /**
   * Read from the photo_count column. When it is zero the photo dialog has no button for viewing
   * existing photos.
   */
  private int mPhotoCount;
  
  /**
   * Runs every provider query, insert and delete; their results come back to this activity's
   * callbacks, told apart by the token constants below.
   */
  private NotifyingAsyncQueryHandler mHandler;  
  
  /**
   * One adapter per list segment, each created on first use in populateListView and kept, so
   * switching back to a segment reuses its adapter.
   */
  private ReviewCursorAdapter mRatingAdapter;  
  
  private ReviewCursorAdapter mTipAdapter;
  
  private AdCursorAdapter mAdAdapter;
  
  /**
   * mZone1Name is the parent of the service location's zone (ZONE1 query), and mZone2Name is that
   * zone itself (ZONE2 query).
   */
  private String mZone1Name;
  
  private String mZone2Name;
  
  /**
   * Map URLs read from the airport and zone rows. showMap prefers the zone maps to the airport
   * maps, and a PDF to an image.
   */
  private String mAirportMapPDFUrl;
  
  private String mAirportMapImageUrl;
  
  private String mZoneMapPDFUrl;
  
  private String mZoneMapImageUrl;
  
  private String mServiceLocationName;
  
  private String mCategories;
  
  /**
   * Label text built in onQueryComplete, for example "12 Ratings", and kept so a restored activity
   * can show it without querying.
   */
  private String mRatingCountString;
  
  /**
   * Value of the joined bookmark_id column. Null means no bookmark, and it decides both the
   * bookmark dialog's message and the menu title.
   */
  private String mBookmarkId;  
  
  private RatingBar mRatingBar;
  
  private TextView mNumRatingsLabel;  
  
  private TextView mCategoryLabel;
  
  private TextView mZone1Label;
  
  private TextView mZone2Label;
  
  private ImageView mDefaultPhotoView;
  
  /**
   * mSelectedSegment holds the view id of the checked radio button (R.id.reviews, R.id.tips or
   * R.id.ads), not an index. Every segment switch in this class compares against those ids.
   */
  private RadioGroup mSegmentedControl;
  
  private int mSelectedSegment;
  
  /**
   * Sort clause for the ratings query only: "created_at DESC" by default, or rating first when
   * chosen in the sort dialog.
   */
  private String mReviewSortOrder; 
  
  private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
  
  /**
   * Keys of the saved instance state. Each key is written in onSaveInstanceState and read in the
   * restore branch of onCreate.
   */
  private static final String PARAM_SELECTED_SEGMENT = "selectedSegment";
  
  private static final String PARAM_REVIEW_SORT_ORDER = "reviewSortOrder";
  
  private static final String PARAM_BOOKMARK_ID = "bookmarkId";
  
  private static final String PARAM_ZONE1_NAME = "zone1Name";
  
  private static final String PARAM_ZONE2_NAME = "zone2Name";
  
  private static final String PARAM_SERVICELOCATION_NAME = "serviceLocationName";
  
  private static final String PARAM_AIRPORT_MAP_PDF_URL = "airportMapPDFUrl";
  
  private static final String PARAM_AIRPORT_MAP_IMAGE_URL = "airportMapImageUrl";
  
  private static final String PARAM_ZONE_MAP_PDF_URL = "zoneMapPDFUrl";
  
  private static final String PARAM_ZONE_MAP_IMAGE_URL = "zoneMapImageUrl";
  
  private static final String PARAM_PHOTO_COUNT = "photoCount";
  
  private static final String PARAM_CATEGORIES = "categories";
  
  private static final String PARAM_RATING_COUNT = "ratingCount";
  
  private static final String PARAM_ADD_PHOTO_IMAGE = "addPhotoImage";
  
  /**
   * Request codes for startActivityForResult, matched in onActivityResult.
   */
  private static final int ADD_NEW_PHOTO = 0;
  
  private static final int ADD_EXISTING_PHOTO = 1;
  
  /**
   * Dialog ids for showDialog. The bookmark, geotag, sort and photo dialogs are removed after use,
   * so the next showDialog builds them again from current state.
   */
  private static final int DIALOG_BOOKMARK_ID = 0;
  
  private static final int DIALOG_SORT_ID = 1;
  
  private static final int DIALOG_GEOTAG_ID = 2;
  
  private static final int DIALOG_PHOTO_ID = 3;  
  
  /**
   * Query and insert tokens, matched in onQueryComplete and onInsertComplete to route each
   * asynchronous result.
   */
  private static final int RATING_QUERY_TOKEN = 1000;
  
  private static final int TIP_QUERY_TOKEN = 1001;
  
  private static final int SERVICELOCATION_QUERY_TOKEN = 1002;
  
  private static final int ZONE1_QUERY_TOKEN = 1003;
  
  private static final int ZONE2_QUERY_TOKEN = 1004;
  
  private static final int AD_QUERY_TOKEN = 1005;
  
  private static final int BOOKMARK_INSERT_TOKEN = 1006;
  
  private static final int GEOTAG_INSERT_TOKEN = 1007;
  
  private static final int AIRPORT_QUERY_TOKEN = 1008;
    
  /**
   * Columns of the service location row together with its joined bookmark and photo columns.
   * onQueryComplete reads them by their short names (for example "bookmark_id" and "small_url").
   */
  private final static String[] SERVICE_LOCATION_PROJECTION =
      new String[] {
        "service_locations._id",
        "service_locations.airport_id",
        "service_locations.zone_id",
        "service_locations.service_location_id",
        "service_locations.name",
        "service_locations.subcategories_list",
        "service_locations.average_rating",
        "service_locations.photo_count",
        "service_locations.rating_count",
        "service_locations.ad_count",
        "bookmarks.bookmark_id",
        "photos.small_url"
  };
  
  /**
   * Airport columns; only the two map URLs are read, in the AIRPORT_QUERY_TOKEN case.
   */
  private final static String[] AIRPORT_PROJECTION =
      new String[] {
        "airports._id",
        "airports.airport_id",
        "airports.name",
        "airports.code",
        "airports.map_image_url",
        "airports.map_pdf_url"
  };
  
  /**
   * Zone columns. The ZONE2 result reads name and parent_id, and the ZONE1 result reads name and
   * both map URLs.
   */
  private final static String[] ZONE_PROJECTION =
      new String[] {
        "zones._id",
        "zones.airport_id",
        "zones.parent_id",
        "zones.zone_id",
        "zones.name",
        "zones.map_image_url",
        "zones.map_pdf_url"
  };
  
  /**
   * Columns shared by the ratings and tips queries. onListItemClick reads user_id and review_id to
   * decide whether a row can be edited.
   */
  private final static String[] REVIEW_PROJECTION =
      new String[] {
        "_id",
        "review_id",
        "reviewable_id",
        "reviewable_type",
        "body",
        "rating",
        "user_login",
        "created_at",
        "user_id"
  };
  
  /**
   * Ad columns. onListItemClick passes url, ad_id and tap_url on to AdActivity.
   */
  private final static String[] AD_PROJECTION =
      new String[] {
        "_id",
        "ad_id",
        "advertisable_id",
        "advertisable_type",
        "preview_text",
        "url",
        "tap_url"
  };
  
  /**
   * Reads the ids from the intent, picks a layout, binds views, then either restores the saved
   * fields or starts the detail query chain. Last, it adds action bar buttons that depend on
   * connectivity and sign-in.
   */
  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    Bundle b = getIntent().getExtras();
    // Bundle.getInt returns 0 for an absent key, so a missing id extra becomes 0 here.
    mServiceLocationId = new Integer(b.getInt("serviceLocationId"));
    mAirportName = b.getString("airportName");
    mAirportCode = b.getString("airportCode");
    mAdCount = b.getInt("adCount");
    mAirportId = b.getInt("airportId");
    mZoneId = b.getInt("zoneId");
    // The ad layout is used only when the location has at least one ad; adCount is read nowhere
    // else.
    if (mAdCount > 0) { 
      setContentView(R.layout.service_location_ad_detail); 
    } else {
      setContentView(R.layout.service_location_detail);
    }
    mActionBarHelper.setupActionBar(null);
    mDefaultPhotoView = (ImageView) findViewById(R.id.default_photo);
    mSegmentedControl = (RadioGroup) findViewById(R.id.segmentedControl);
    mRatingBar = (RatingBar) findViewById(R.id.average_rating_view);
    mNumRatingsLabel = (TextView) findViewById(R.id.num_ratings_label);
    mCategoryLabel = (TextView) findViewById(R.id.service_location_category_label);
    mZone1Label = (TextView) findViewById(R.id.service_location_zone1_label);
    mZone2Label = (TextView) findViewById(R.id.service_location_zone2_label);    
    mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this, this, null, this);
    // Restore path: every field comes from the bundle and the labels are set directly, so neither
    // the service location query nor the zone and airport queries run again.
    if (icicle != null) {
      mBookmarkId = icicle.getString(PARAM_BOOKMARK_ID);
      mZone1Name = icicle.getString(PARAM_ZONE1_NAME);
      mZone2Name = icicle.getString(PARAM_ZONE2_NAME);
      mServiceLocationName = icicle.getString(PARAM_SERVICELOCATION_NAME);
      mCategories = icicle.getString(PARAM_CATEGORIES);
      mRatingCountString = icicle.getString(PARAM_RATING_COUNT);
      mAirportMapPDFUrl = icicle.getString(PARAM_AIRPORT_MAP_PDF_URL);
      mAirportMapImageUrl = icicle.getString(PARAM_AIRPORT_MAP_IMAGE_URL);
      mZoneMapPDFUrl = icicle.getString(PARAM_ZONE_MAP_PDF_URL);
      mZoneMapImageUrl = icicle.getString(PARAM_ZONE_MAP_IMAGE_URL);
      mPhotoCount = icicle.getInt(PARAM_PHOTO_COUNT);
      mReviewSortOrder = icicle.getString(PARAM_REVIEW_SORT_ORDER);
      mSelectedSegment = icicle.getInt(PARAM_SELECTED_SEGMENT);      
      mAddPhotoImage = icicle.getParcelable(PARAM_ADD_PHOTO_IMAGE);
      // The checked-change listener is attached only later, so this check does not trigger a list
      // query; onStart populates the list.
      mSegmentedControl.check(mSelectedSegment);
      mActionBarHelper.setActionBarTitle(mServiceLocationName);
      mZone1Label.setText(mZone1Name);
      mZone2Label.setText(mZone2Name);
      mNumRatingsLabel.setText(mRatingCountString);
      mCategoryLabel.setText(mCategories);
    } else {
      // Fresh start: the segment is whichever radio button the layout marks as checked, and
      // passing true to populateServiceLocationDetails also starts the zone and airport queries.
      mSelectedSegment = mSegmentedControl.getCheckedRadioButtonId();
      mReviewSortOrder = "created_at DESC";
      populateServiceLocationDetails(true);      
    }
    mSegmentedControl.setOnCheckedChangeListener(this);
    // Non-null only after a configuration change in which onRetainNonConfigurationInstance
    // returned a loaded photo.
    mDefaultPhoto = (Bitmap) getLastNonConfigurationInstance();
    if (mDefaultPhoto != null && mDefaultPhotoView != null) {
      mDefaultPhotoView.setImageBitmap(mDefaultPhoto);
      // A background resource of 0 removes the placeholder background once a real photo is shown.
      mDefaultPhotoView.setBackgroundResource(0);
    }
    // The review button is added when either condition holds; showAddReview then opens the review
    // screen, the signup screen or an offline toast.
    if (GGApplication.isOnline(this) || User.getCurrentUser(this).isAuthenticated()) {
      mActionBarHelper.addActionButton(R.drawable.write, R.string.menu_add_review, 
          new View.OnClickListener() {
            public void onClick(View v) {
              // True for the reviews and ads segments, so only the tips segment opens the form
              // without its rating tab.
              showAddReview(mSelectedSegment != R.id.tips);
            }
          }, false);
    }
    // On a fresh start the map URLs are still null here, so the map button is instead added later
    // by the ZONE1 or AIRPORT query callback; this branch adds it only from restored state.
    if (GGApplication.isOnline(this)) {
      if (mZoneMapPDFUrl != null
          || mZoneMapImageUrl != null
          || mAirportMapPDFUrl != null
          || mAirportMapImageUrl != null) {
        mActionBarHelper.addActionButton(R.drawable.map,
            R.string.menu_view_map, new View.OnClickListener() {
          public void onClick(View v) {
            showMap();
          }
        }, false);
      }
    }
  }    
  
  /**
   * Location updates run only while the activity is started, and they supply the coordinates for
   * photo uploads and geotags. The list is queried again on every start.
   */
  @Override
  protected void onStart() {
    super.onStart();
    GGLocationManager.getSharedManager(this).startUpdatingLocation();
    Beacon.getSharedBeacon().onStartSession(this);
    if (mDefaultPhotoView != null) {
      if (GGApplication.isOnline(this)) { 
        // Tapping the photo opens the photo dialog only when online at start time; offline, the
        // listener is cleared.
        mDefaultPhotoView.setOnClickListener(this);
      } else {
        mDefaultPhotoView.setOnClickListener(null);
      }
    }
    populateListView();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    GGLocationManager.getSharedManager(this).stopUpdatingLocation();
    Beacon.getSharedBeacon().onEndSession(this);
    // The current list cursor stops being managed, so the activity's lifecycle does not deactivate
    // it. It stays with its adapter until a later query replaces it or onDestroy closes it.
    Cursor currentCursor = ((CursorAdapter) getListAdapter()).getCursor();
    if (currentCursor != null) { stopManagingCursor(currentCursor); }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The segments' cursors are no longer managed after onStop or a switch, so they are closed
    // here.
    if (mRatingAdapter != null) { mRatingAdapter.changeCursor(null); }
    if (mTipAdapter != null) { mTipAdapter.changeCursor(null); }
    if (mAdAdapter != null) { mAdAdapter.changeCursor(null); }
  }
    
  @Override
  protected void onSaveInstanceState(Bundle icicle) {
    super.onSaveInstanceState(icicle);
    // Each value written here is read back under the same key in onCreate when icicle is non-null.
    icicle.putInt(PARAM_SELECTED_SEGMENT, mSelectedSegment);
    icicle.putString(PARAM_REVIEW_SORT_ORDER, mReviewSortOrder);
    icicle.putString(PARAM_BOOKMARK_ID, mBookmarkId);
    icicle.putString(PARAM_ZONE1_NAME, mZone1Name);
    icicle.putString(PARAM_ZONE2_NAME, mZone2Name);
    icicle.putString(PARAM_SERVICELOCATION_NAME, mServiceLocationName);
    icicle.putString(PARAM_AIRPORT_MAP_PDF_URL, mAirportMapPDFUrl);
    icicle.putString(PARAM_AIRPORT_MAP_IMAGE_URL, mAirportMapImageUrl);
    icicle.putString(PARAM_ZONE_MAP_PDF_URL, mZoneMapPDFUrl);
    icicle.putString(PARAM_ZONE_MAP_IMAGE_URL, mZoneMapImageUrl);
    icicle.putInt(PARAM_PHOTO_COUNT, mPhotoCount);
    icicle.putString(PARAM_CATEGORIES, mCategories);
    icicle.putString(PARAM_RATING_COUNT, mRatingCountString);    
    icicle.putParcelable(PARAM_ADD_PHOTO_IMAGE, mAddPhotoImage);
  }
  
  @Override
  public Object onRetainNonConfigurationInstance() {    
    // Returned to the next instance through getLastNonConfigurationInstance in onCreate.
    return mDefaultPhoto;
  }
  
  /**
   * The row's cursor is positioned at the tapped item. The action depends on the selected segment,
   * not on the adapter.
   */
  @Override
  public void onListItemClick(ListView v, View view, int position, long id) {
    Cursor cursor = (Cursor) v.getItemAtPosition(position);    
    switch (mSelectedSegment) {
      case R.id.reviews:
        // While a segment shows its empty view, a tap starts adding a review, with the rating tab
        // for reviews and without it for tips.
        if (mRatingAdapter.isShowingEmptyView()) {
          showAddReview(true);
        } else {
          User currentUser = User.getCurrentUser(this);
          // Only the signed-in user's own review can be edited: the row's user_id must equal the
          // current user's id, and any other row does nothing.
          if (currentUser.isAuthenticated()
              && currentUser.getUserId() == cursor.getInt(cursor.getColumnIndexOrThrow("user_id"))) {
            showEditReview(cursor.getInt(cursor.getColumnIndexOrThrow("review_id")));
          }  
        }
        break;
      case R.id.tips:
        if (mTipAdapter.isShowingEmptyView()) {
          showAddReview(false);
        } else {
          User currentUser = User.getCurrentUser(this);
          if (currentUser.isAuthenticated()
              && currentUser.getUserId() == cursor.getInt(cursor.getColumnIndexOrThrow("user_id"))) {
            showEditReview(cursor.getInt(cursor.getColumnIndexOrThrow("review_id")));
          }
        }
        break;
      case R.id.ads:
        // An ad tap opens AdActivity with the ad's image URL, ids and tap URL taken from the
        // tapped row.
        Intent intent = new Intent(this, AdActivity.class);
        intent.putExtra("adImageUrl", cursor.getString(cursor
                .getColumnIndexOrThrow("url")));
        intent.putExtra("airportId", mAirportId.intValue());
        intent.putExtra("zoneId", mZoneId.intValue());
        intent.putExtra("serviceLocationId", mServiceLocationId.intValue());
        intent.putExtra("adId", cursor.getInt(cursor
            .getColumnIndexOrThrow("ad_id")));
        intent.putExtra("tapUrl", cursor.getString(cursor
            .getColumnIndexOrThrow("tap_url")));
        startActivity(intent);
        break;
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean createdOptionsMenu = super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.service_location_detail_menu, menu);
    return createdOptionsMenu;
  }

  /**
   * Menu items are shown and enabled each time the menu is prepared, so they follow the current
   * segment, connectivity, sign-in and bookmark state.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean menuPrepared = super.onPrepareOptionsMenu(menu);
    
    MenuItem sortItem = menu.findItem(R.id.sort_view);    
    if (sortItem != null) {
      // Sorting applies only to the ratings query, so the item appears only in the reviews
      // segment.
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
      // The bookmark item is hidden only when the app is both offline and signed out; either one
      // alone keeps it.
      if (!GGApplication.isOnline(this)
          && !User.getCurrentUser(this).isAuthenticated()) {        
        bookmarkItem.setEnabled(false);
        bookmarkItem.setVisible(false);
      } else {
        bookmarkItem.setEnabled(true);
        bookmarkItem.setVisible(true);
        // The title reflects mBookmarkId, which is refreshed by the service location query after
        // each insert or delete.
        if (mBookmarkId != null) {
          bookmarkItem.setTitle(getString(R.string.menu_remove_bookmark));
        } else {
          bookmarkItem.setTitle(getString(R.string.menu_add_bookmark));
        }      
      }
    }
    
    MenuItem geoTagItem = menu.findItem(R.id.add_geotag);
    if (geoTagItem != null) {
      // Geotagging and amenity updates are offered only while online.
      if (GGApplication.isOnline(this)) {
        geoTagItem.setEnabled(true);
        geoTagItem.setVisible(true); 
      } else {
        geoTagItem.setEnabled(false);
        geoTagItem.setVisible(false);
      }
    }
    
    MenuItem updateAmenityItem = menu.findItem(R.id.update_amenity);
    if (updateAmenityItem != null) {
      if (GGApplication.isOnline(this)) {
        updateAmenityItem.setEnabled(true);
        updateAmenityItem.setVisible(true); 
      } else {
        updateAmenityItem.setEnabled(false);
        updateAmenityItem.setVisible(false);
      }
    }
    
    return menuPrepared;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The superclass result is returned unless the item is one of the four handled here, which
    // always return true.
    boolean optionsItemSelected = super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      case R.id.toggle_bookmark:
        toggleBookmark();
        optionsItemSelected = true;
        break;
      case R.id.sort_view:
        sortView();
        optionsItemSelected = true;
        break;
      case R.id.add_geotag:
        addGeoTag();
        optionsItemSelected = true;
        break;
      case R.id.update_amenity:
        updateAmenity();
        optionsItemSelected = true;
        break;
    }
    return optionsItemSelected;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    // A new photo is uploaded from the file the camera wrote, with the current location's
    // latitude, longitude and accuracy added only when a fix exists.
    case ADD_NEW_PHOTO:
      // mAddPhotoImage is set only by addPhoto and kept in the instance state, so it survives the
      // activity being recreated while the camera is open.
      if (resultCode == RESULT_OK && mAddPhotoImage != null) {
        Location currentLocation = GGLocationManager.getSharedManager(this).getCurrentLocation();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (currentLocation != null) {
          params.add(new BasicNameValuePair("photo[latitude]",
              Double.toString(currentLocation.getLatitude())));
          params.add(new BasicNameValuePair("photo[longitude]",
              Double.toString(currentLocation.getLongitude())));
          params.add(new BasicNameValuePair("photo[horizontal_accuracy_reading]",
              Float.toString(currentLocation.getAccuracy())));
        }        
        RestParamsAttachment attachment = new RestParamsAttachment(mAddPhotoImage, "image/jpeg",
            "image.jpg", "photo[image]");
        // With airport 5, zone 12 and service location 340 this yields
        // "/airports/5/zones/12/service_locations/340/photos".
        String resourcePath =
            String.format("/airports/%d/zones/%d/service_locations/%d/photos",
                mAirportId, mZoneId, mServiceLocationId);
        RestRequest request =
            RestClient.getSharedClient("https://api.travel-service.example", this)
                .requestWithResourcePath(resourcePath, this);
        request.addParams(params);
        request.setRequestMethod(RestRequest.RequestMethod.POST);
        request.addAttachment(attachment);
        // The upload runs asynchronously, and its outcome arrives in onRequestCompleted or
        // onRequestFailed.
        request.executeAsync();
      }
      break;
    case ADD_EXISTING_PHOTO:
      if(resultCode == RESULT_OK){
        // The picked content URI is resolved through a managed query, so the activity controls the
        // cursor's lifecycle.
        Uri selectedPhotoUri = data.getData();
        String[] projection = { MediaStore.Images.Media.DATA };
        // The DATA column holds the file path of the picked image. The upload below attaches that
        // file instead of the content URI, so a row without a path is not uploaded.
        Cursor cursor = managedQuery(selectedPhotoUri, projection, null, null,
            null);
        if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
          // From here on this branch builds the same parameters, path and POST request as the
          // camera branch, only with the picked file.
          Uri selectedPhotoFileUri = Uri.fromFile(new File(cursor.getString(0)));
          if (selectedPhotoFileUri != null) {
            Location currentLocation = GGLocationManager.getSharedManager(this).getCurrentLocation();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            if (currentLocation != null) {
              params.add(new BasicNameValuePair("photo[latitude]",
                  Double.toString(currentLocation.getLatitude())));
              params.add(new BasicNameValuePair("photo[longitude]",
                  Double.toString(currentLocation.getLongitude())));
              params.add(new BasicNameValuePair("photo[horizontal_accuracy_reading]",
                  Float.toString(currentLocation.getAccuracy())));
            }
            RestParamsAttachment attachment = new RestParamsAttachment(selectedPhotoFileUri, "image/jpeg",
                "image.jpg", "photo[image]");
            String resourcePath =
                String.format("/airports/%d/zones/%d/service_locations/%d/photos",
                    mAirportId, mZoneId, mServiceLocationId);
            RestRequest request =
                RestClient.getSharedClient("https://api.travel-service.example", this)
                    .requestWithResourcePath(resourcePath, this);
            request.addParams(params);
            request.setRequestMethod(RestRequest.RequestMethod.POST);
            request.addAttachment(attachment);
            request.executeAsync();
          }
        }
      }
      break; 
    }
  }
  
  /**
   * Builds each dialog on its first showDialog. The content is fixed at that moment, which is why
   * callers remove dialogs whose content depends on changing fields.
   */
  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog dialog;
    switch (id) {
      case DIALOG_BOOKMARK_ID:
        AlertDialog.Builder bookmarkBuilder = new AlertDialog.Builder(this);
        // The message and actions are chosen from mBookmarkId at build time; the insert and delete
        // callbacks remove this dialog so the next build matches the new state.
        if (mBookmarkId == null) {
          bookmarkBuilder.setMessage("Add Bookmark?")
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {              
              public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                values.put("bookmarkable_id", mServiceLocationId);
                values.put("bookmarkable_type", "ServiceLocation");
                // The inserted row carries a bookmark_id of 0, and the delete branch below skips
                // an id of 0.
                values.put("bookmark_id", 0);
                values.put("user_id", User.getCurrentUser(ServiceLocationDetailActivity.this)
                    .getUserId());
                mHandler.startSyncableInsert(BOOKMARK_INSERT_TOKEN, GGProviderContract.Bookmarks.CONTENT_URI, values);                  
              }
            })
          .setNegativeButton("No", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            });
        } else {
          bookmarkBuilder.setMessage("Remove Bookmark?")
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {              
              public void onClick(DialogInterface dialog, int which) {
                // Deletion goes through the bookmark's primary-key URI, and onDeleteComplete then
                // re-queries the details to clear mBookmarkId.
                if (mBookmarkId != null && Integer.parseInt(mBookmarkId) != 0) {
                  Uri bookmarkUri = GGProviderContract.Bookmarks.buildBookmarkPkUri(Integer.valueOf(mBookmarkId));
                  mHandler.startSyncableDelete(bookmarkUri);
                }
              }
            })
          .setNegativeButton("No", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            });
        }
        dialog = bookmarkBuilder.create();        
        break;
      case DIALOG_SORT_ID:
        AlertDialog.Builder sortBuilder = new AlertDialog.Builder(this);          
          // "Sort by Date" restores the default order, and "Sort by Rating" orders by rating with
          // date as tie-break; both re-query the list, and the ratings result removes this dialog.
          dialog = sortBuilder.setMessage("Sort View?")
          .setPositiveButton("Sort by Date", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                mReviewSortOrder = "created_at DESC";
                populateListView();
              }
          })
          .setNegativeButton("Sort by Rating", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                mReviewSortOrder = "rating DESC, created_at DESC";
                populateListView();
              }
          })
          .create();
        break;
      case DIALOG_GEOTAG_ID:
        AlertDialog.Builder geoTagBuilder = new AlertDialog.Builder(this);
        dialog = geoTagBuilder.setMessage("Add Geotag?")
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              ContentValues values = new ContentValues();
              values.put("geotaggable_id", mServiceLocationId);
              values.put("geotaggable_type", "ServiceLocation");
              // Location columns are added only when a fix exists, and user_id only when signed
              // in, so an anonymous geotag without a fix carries just the target's id and type.
              Location currentLocation = GGLocationManager.getSharedManager(ServiceLocationDetailActivity.this).getCurrentLocation();
              if (currentLocation != null) {
                values.put("latitude", currentLocation.getLatitude());
                values.put("longitude", currentLocation.getLongitude());
                values.put("horizontal_accuracy", currentLocation.getAccuracy());
              }
              User currentUser = User.getCurrentUser(ServiceLocationDetailActivity.this);
              if (currentUser.isAuthenticated()) {
                values.put("user_id", currentUser.getUserId());
              }
              mHandler.startSyncableInsert(GEOTAG_INSERT_TOKEN, GGProviderContract.GeoTags.CONTENT_URI, values);
            }
          })
          .setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          })
          .create();
        break;
      case DIALOG_PHOTO_ID:
        AlertDialog.Builder photoBuilder = new AlertDialog.Builder(this);
        photoBuilder.setMessage("View Photos?");
        // Viewing existing photos is offered only when the location has photos. Because the dialog
        // is cached, the count is the one seen when it was first built.
        if (mPhotoCount > 0) {
          photoBuilder.setPositiveButton("View Existing Photos", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                viewPhotos();
              }
            });
        }
        // Taking a new photo and uploading an existing one are always offered; addPhoto and
        // viewPhotos remove this dialog so it is rebuilt next time.
        dialog = photoBuilder.setNegativeButton("Take New Photo", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              addPhoto();
            }
          })
          .setNeutralButton("Upload Existing Photo", new DialogInterface.OnClickListener() {
           
            public void onClick(DialogInterface dialog, int id) {
              pickPhoto();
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
  public void onRequestCompleted(RestRequest restRequest) {
    // Photo uploads are the only REST requests started here, so both callbacks report on them.
    // executeAsync reports failures here as well, so only a success is confirmed.
    if (!restRequest.isSuccessful()) {
      onRequestFailed(restRequest);
      return;
    }
    Toast.makeText(this, getString(R.string.add_photo_user_confirmation), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onRequestFailed(RestRequest restRequest) {
    // Reached directly for a failed request and also from onRequestCompleted when a request
    // finished unsuccessfully.
    Toast.makeText(this, getString(R.string.add_photo_failure), Toast.LENGTH_LONG).show();    
  }
  
  /**
   * Registered only on the default photo view, in onStart and only while online, so any click here
   * is a photo tap.
   */
  public void onClick(View v) {
    selectPhoto();
  }
  
  /**
   * Records the newly checked button id and loads that segment's list.
   */
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    mSelectedSegment = checkedId;
    populateListView();
  }  
  
  /**
   * Swaps in the selected segment's adapter and starts its asynchronous query; the cursor reaches
   * the adapter in onQueryComplete.
   */
  private void populateListView() {
    CursorAdapter adapter = (CursorAdapter) getListAdapter();
    switch (mSelectedSegment) {
      case R.id.reviews:
        if (mRatingAdapter == null) {
          mRatingAdapter = new ReviewCursorAdapter(this, true, true);
        }
        // When switching away, the outgoing adapter's cursor stops being managed, so it stays open
        // for that adapter until onQueryComplete or onDestroy replaces or closes it.
        if (adapter != null && !adapter.equals(mRatingAdapter)) {
          Cursor currentCursor = adapter.getCursor();
          if (currentCursor != null) { stopManagingCursor(currentCursor); }          
        }  
        setListAdapter(mRatingAdapter);
        Uri ratingUri = GGProviderContract.ServiceLocations.buildRatingsUri(mServiceLocationId);
        mHandler.startQuery(RATING_QUERY_TOKEN, ratingUri,
            REVIEW_PROJECTION, mReviewSortOrder);
        break;
      case R.id.tips:
        if (mTipAdapter == null) {
          mTipAdapter = new ReviewCursorAdapter(this, false, true);
        }
        if (adapter != null && !adapter.equals(mTipAdapter)) {
          Cursor currentCursor = adapter.getCursor();
          if (currentCursor != null) { stopManagingCursor(currentCursor); }          
        }  
        setListAdapter(mTipAdapter);
        Uri tipUri = GGProviderContract.ServiceLocations.buildTipsUri(mServiceLocationId);
        // Tips always use date order; the chosen sort order applies only to ratings.
        mHandler.startQuery(TIP_QUERY_TOKEN, tipUri, REVIEW_PROJECTION,
            "created_at DESC");
        break;
      case R.id.ads:
        if (mAdAdapter == null) {
          mAdAdapter = new AdCursorAdapter(this, mAirportId, mZoneId, mServiceLocationId);  
        }
        if (adapter != null && !adapter.equals(mAdAdapter)) {
          Cursor currentCursor = adapter.getCursor();
          if (currentCursor != null) { stopManagingCursor(currentCursor); }          
        }  
        setListAdapter(mAdAdapter);
        Uri adUri = GGProviderContract.ServiceLocations.buildAdsUri(mServiceLocationId, this);            
        mHandler.startQuery(AD_QUERY_TOKEN, adUri, AD_PROJECTION);          
        break;
    }
    // The checked button's label is reported as the viewed tab name, together with the service
    // location id.
    String tabName =
        ((SegmentedControlButton) mSegmentedControl.findViewById(mSelectedSegment))
            .getText().toString();
    Beacon.getSharedBeacon().viewAmenityDetail(tabName, mServiceLocationId);
  }
  
  /**
   * Routes insert results by token; the bookmark and geotag dialogs are the two insert paths here.
   */
  public void onInsertComplete(int token, Object cookie, Uri uri) {
    switch (token) {
      case BOOKMARK_INSERT_TOKEN:
        // Passing false re-reads the row, including its new bookmark_id, without repeating the
        // zone and airport queries.
        populateServiceLocationDetails(false);
        removeDialog(DIALOG_BOOKMARK_ID);
        // When sharing is enabled, a successful bookmark also opens the sharing screen. With
        // parent zone "North" and zone "Gate 4", locationString is "North, Gate 4".
        if (User.getCurrentUser(this).isSharingEnabled()) {
          Intent intent = new Intent(this, SharingActivity.class);
          intent.putExtra("sharingType", SharingActivity.SHARING_TYPE_BOOKMARK);
          intent.putExtra("bookmarkableId", mServiceLocationId.intValue());
          intent.putExtra("bookmarkableType", "ServiceLocation");
          intent.putExtra("airportId", mAirportId.intValue());
          intent.putExtra("airportName", mAirportName);
          intent.putExtra("airportCode", mAirportCode);
          intent.putExtra("zoneName", mZone1Name);
          intent.putExtra("locationString", String.format("%s, %s", mZone1Name, mZone2Name));
          intent.putExtra("serviceLocationName", mServiceLocationName);
          startActivity(intent);  
        }
        break;
      case GEOTAG_INSERT_TOKEN:
        removeDialog(DIALOG_GEOTAG_ID);
        Toast.makeText(this, getString(R.string.add_geotag_user_confirmation),
            Toast.LENGTH_LONG).show();
        break;
    }
  }
  
  /**
   * Bookmark removal is the only delete started here, so every delete result refreshes the
   * bookmark state and drops the cached dialog.
   */
  public void onDeleteComplete(int token, Object cookie, int result) {
    populateServiceLocationDetails(false);
    removeDialog(DIALOG_BOOKMARK_ID);    
  }
  
  /**
   * List tokens hand a cursor to an adapter and move activity management onto it. Detail tokens
   * read the first row into fields and labels and then close the cursor.
   */
  public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    switch (token) {
      case RATING_QUERY_TOKEN:
        removeDialog(DIALOG_SORT_ID);
        if (cursor != null) {
          Cursor currentCursor = mRatingAdapter.getCursor();
          if (currentCursor != null) { stopManagingCursor(currentCursor); }
          // The new cursor becomes managed and the previous one unmanaged; changeCursor then
          // closes the previous cursor.
          startManagingCursor(cursor);
        }
        // A null result is still passed on, which clears the adapter's cursor.
        mRatingAdapter.changeCursor(cursor);
        break;
      case TIP_QUERY_TOKEN:
        if (cursor != null) {
          Cursor currentCursor = mTipAdapter.getCursor();
          if (currentCursor != null) { stopManagingCursor(currentCursor); }
          startManagingCursor(cursor);
        }
        mTipAdapter.changeCursor(cursor);
        break;
      case SERVICELOCATION_QUERY_TOKEN:
        if (cursor != null) {
          try {
            if (cursor.moveToFirst()) {
              // The cookie is the Boolean that populateServiceLocationDetails passed as the query
              // cookie.
              boolean fireDependentQueries = (Boolean) cookie;
              mServiceLocationName = (cursor.getString(cursor
                  .getColumnIndexOrThrow("name")));
              mActionBarHelper.setActionBarTitle(mServiceLocationName); 
              mRatingBar.setRating(cursor.getFloat(cursor
                  .getColumnIndexOrThrow("average_rating")));
              // The count is formatted directly, for example 12 becomes "12 Ratings".
              mRatingCountString = String.format("%d Ratings", cursor.getInt(
                  cursor.getColumnIndexOrThrow("rating_count")));
              mNumRatingsLabel.setText(mRatingCountString);
              mCategories = cursor.getString(cursor.getColumnIndexOrThrow("subcategories_list"));
              mCategoryLabel.setText(mCategories);
              mBookmarkId = cursor.getString(cursor
                  .getColumnIndexOrThrow("bookmark_id"));
              mPhotoCount = cursor.getInt(cursor.getColumnIndexOrThrow("photo_count"));
              // Runs only on the first load: the service location's own zone is queried as ZONE2,
              // which then queries its parent as ZONE1, and the airport is queried by id
              // alongside.
              if (fireDependentQueries) {
                Uri zoneUri, airportUri;
                zoneUri = GGProviderContract.Zones.buildZonePkUri(cursor.getInt(cursor.getColumnIndexOrThrow("zone_id")));            
                mHandler.startQuery(ZONE2_QUERY_TOKEN, zoneUri, ZONE_PROJECTION);
                airportUri = GGProviderContract.Airports.buildAirportPkUri(mAirportId);
                mHandler.startQuery(AIRPORT_QUERY_TOKEN, airportUri, AIRPORT_PROJECTION);  
              }
              // Some layouts may lack a default photo view, so the URL is loaded only when the
              // view exists; the bitmap arrives in onBitmapLoaded.
              if (mDefaultPhotoView != null) {
                String defaultPhotoUrlString = cursor.getString(cursor.getColumnIndexOrThrow("small_url"));            
                if (defaultPhotoUrlString != null && defaultPhotoUrlString != null) {
                  BitmapLoader.getSharedBitmapLoader(this).loadDefaultPhoto(defaultPhotoUrlString, this);
                }
              }                            
            }
          } finally {
            // Detail cursors are read once and never given to an adapter, so they are closed in
            // finally even if a column lookup throws.
            cursor.close();
          }
        }
        break;
      case ZONE1_QUERY_TOKEN:
        if (cursor != null) {
          try {
            if (cursor.moveToFirst()) {
              // This row is the parent zone, reached through the ZONE2 result's parent_id.
              mZone1Name = (cursor.getString(cursor.getColumnIndexOrThrow("name")));
              mZone1Label.setText(mZone1Name);
              mZoneMapPDFUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_pdf_url"));
              mZoneMapImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_image_url"));                  
              // The map button is added here only when the airport has no map URLs; the AIRPORT
              // case checks the opposite way, so whichever result brings the first map adds the
              // single button.
              if (GGApplication.isOnline(this)) {
                if (mZoneMapPDFUrl != null || mZoneMapImageUrl != null) {
                  if (mAirportMapPDFUrl == null && mAirportMapImageUrl == null) {
                    mActionBarHelper.addActionButton(R.drawable.map, R.string.menu_view_map,
                        new View.OnClickListener() {
                          public void onClick(View v) {
                            showMap();
                          }
                    }, false);
                  }
                }
              }
            }
          } finally {
            cursor.close();
          }
        }
        break;
      case ZONE2_QUERY_TOKEN:
        if (cursor != null) {
          try {
            if (cursor.moveToFirst()) {
              mZone2Name = (cursor.getString(cursor
                  .getColumnIndexOrThrow("name")));
              mZone2Label.setText(mZone2Name);
              // The parent zone is queried in turn, which fills mZone1Name and the zone map URLs.
              Uri zoneUri =
                  GGProviderContract.Zones.buildZonePkUri(cursor.getInt(cursor
                      .getColumnIndexOrThrow("parent_id")));
              mHandler.startQuery(ZONE1_QUERY_TOKEN, zoneUri, ZONE_PROJECTION);
            }
          } finally {
            cursor.close();
          }
        }
        break;
      case AD_QUERY_TOKEN:
        if (cursor != null) {
          Cursor currentCursor = mAdAdapter.getCursor();
          if (currentCursor != null) { stopManagingCursor(currentCursor); }
          startManagingCursor(cursor);
        }
        mAdAdapter.changeCursor(cursor);
        break;
      case AIRPORT_QUERY_TOKEN:
        if (cursor != null) {
          try {
            if (cursor.moveToFirst()) {
              mAirportMapPDFUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_pdf_url"));
              mAirportMapImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_image_url"));
              if (GGApplication.isOnline(this)) {
                if (mAirportMapPDFUrl != null || mAirportMapImageUrl != null) {
                  if (mZoneMapPDFUrl == null && mZoneMapImageUrl == null) {
                    mActionBarHelper.addActionButton(R.drawable.map, R.string.menu_view_map,
                        new View.OnClickListener() {
                          public void onClick(View v) {
                            showMap();   
                          }
                    }, false);
                  }
                }
              }
            }
          } finally {
            cursor.close();
          }
        }
        break;
    }
  }
  
  /**
   * The bitmap is kept so it can be retained over a configuration change, and the placeholder
   * background is removed.
   */
  public void onBitmapLoaded(String url, Bitmap bitmap) {
    mDefaultPhoto = bitmap;
    mDefaultPhotoView.setImageBitmap(mDefaultPhoto);
    mDefaultPhotoView.setBackgroundResource(0);
  }
  
  /**
   * The flag travels as the query cookie and decides whether the zone and airport queries follow.
   * The URI's query also returns the bookmark and photo columns in SERVICE_LOCATION_PROJECTION.
   */
  private void populateServiceLocationDetails(boolean fireDependentQueries) {
    Uri serviceLocationUri =
        GGProviderContract.ServiceLocations
            .buildServiceLocationPkBookmarkUri(mServiceLocationId);
    mHandler.startQuery(SERVICELOCATION_QUERY_TOKEN, fireDependentQueries, serviceLocationUri,
        SERVICE_LOCATION_PROJECTION);
  }
  
  /**
   * Signed-in users get the review form, signed-out users online get the signup screen, and
   * offline signed-out users get a toast, so at most one activity starts.
   */
  private void showAddReview(boolean showRatingTab) {
    Intent intent = null;
    if (User.getCurrentUser(this).isAuthenticated()) {
      intent = new Intent(this, AddReviewActivity.class);
      intent.putExtra("reviewableId", mServiceLocationId.intValue());      
      intent.putExtra("reviewableType", "ServiceLocation");
      intent.putExtra("showRatingTab", showRatingTab);
      intent.putExtra("airportId", mAirportId.intValue());
      intent.putExtra("airportName", mAirportName);
      intent.putExtra("airportCode", mAirportCode);
      intent.putExtra("zoneName", mZone1Name);
      intent.putExtra("serviceLocationName", mServiceLocationName);
      // Built from the two zone names; it shows "null" for a name not yet loaded.
      intent.putExtra("locationString", String.format("%s, %s", mZone1Name, mZone2Name));
    } else if (GGApplication.isOnline(this)) {
      intent = new Intent(this, SignupLandingActivity.class);
      intent.putExtra("authType", SignupActivity.AUTH_TYPE_ADD_REVIEW);
    } else {
      Toast.makeText(this, getString(R.string.not_available_offline), Toast.LENGTH_LONG)
      .show();
    }
    if (intent != null) {
      startActivity(intent);  
    }
  }
  
  private void showEditReview(int reviewId) {
    Intent intent = new Intent(this, EditReviewActivity.class);
    intent.putExtra("reviewId", reviewId);
    startActivity(intent);
  }
  
  /**
   * The zone map wins whenever it has either URL, and the airport map is used only when the zone
   * has none. A PDF goes to an external viewer, and if no app can open it the image opens in
   * MapActivity instead.
   */
  private void showMap() {
    boolean pdfShown = false;
    Uri path;
    Intent intent;
    if (mZoneMapPDFUrl != null || mZoneMapImageUrl != null) {
      if (mZoneMapPDFUrl != null) {
        path = Uri.parse(mZoneMapPDFUrl);
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pdfShown = true;
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // For example, with a zone PDF and a zone image but no PDF viewer installed, the
          // exception clears pdfShown and the zone image opens. With no zone image, nothing opens
          // and the airport map is not tried.
          pdfShown = false;
        }
      }
      if (mZoneMapImageUrl != null) {
        if (!pdfShown) {
          intent = new Intent(this, MapActivity.class);
          intent.putExtra("mapImageUrl", mZoneMapImageUrl);
          startActivity(intent);
        }
      }        
    } else if (mAirportMapPDFUrl != null || mAirportMapImageUrl != null) {
      if (mAirportMapPDFUrl != null) {
        path = Uri.parse(mAirportMapPDFUrl);
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pdfShown = true;
        try {
          startActivity(intent);  
        } catch (ActivityNotFoundException e) {
          pdfShown = false;
        }        
      }
      if (mAirportMapImageUrl != null) {
        if (!pdfShown) {
          intent = new Intent(this, MapActivity.class);
          intent.putExtra("mapImageUrl", mAirportMapImageUrl);
          startActivity(intent);
        }
      }
    }
  }
  
  /**
   * Signed-in users get the add or remove dialog; others are sent to signup for bookmarking.
   */
  private void toggleBookmark() {
    if (User.getCurrentUser(this).isAuthenticated()) {
      showDialog(DIALOG_BOOKMARK_ID);
    } else {
      Intent intent = new Intent(this, SignupLandingActivity.class);
      intent.putExtra("authType", SignupActivity.AUTH_TYPE_BOOKMARK);
      startActivity(intent);
    }    
  }
  
  private void sortView() {
    // Guards against a sort request outside the reviews segment, where the sort item is hidden.
    if (mSelectedSegment == R.id.reviews) { showDialog(DIALOG_SORT_ID); }
  }
  
  private void addGeoTag() {
    showDialog(DIALOG_GEOTAG_ID);
  }
  
  /**
   * The photo dialog needs a connection, since every choice in it uploads or loads online content.
   */
  private void selectPhoto() {
    if (GGApplication.isOnline(this)) {
      showDialog(DIALOG_PHOTO_ID);
    } else {
      Toast.makeText(this, getString(R.string.not_available_offline), Toast.LENGTH_LONG)
      .show();
    }
  }
  
  /**
   * The camera writes to one fixed file on external storage, reused for every capture, and
   * onActivityResult uploads it from that URI.
   */
  private void addPhoto() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    File photo = new File(Environment.getExternalStorageDirectory(), "addPhoto.jpg");
    mAddPhotoImage = Uri.fromFile(photo);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, mAddPhotoImage);
    // An extra quality value of 1 asks the camera for high quality output.
    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
    startActivityForResult(intent, ADD_NEW_PHOTO);
    // Removing the dialog makes the next photo tap rebuild it, so it reflects the current photo
    // count.
    removeDialog(DIALOG_PHOTO_ID);
  }
  
  private void viewPhotos() {
    Intent intent = new Intent(this, PhotoListActivity.class);
    intent.putExtra("photographableId", mServiceLocationId.intValue());
    intent.putExtra("photographableType", "ServiceLocation");
    startActivity(intent);
    removeDialog(DIALOG_PHOTO_ID);
  }
  
  /**
   * The chosen image returns through onActivityResult under ADD_EXISTING_PHOTO, where its file
   * path is looked up and uploaded.
   */
  private void pickPhoto() {
    final Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(i, ADD_EXISTING_PHOTO);
  }
  
  /**
   * Signed-in users open the edit screen for this location; others are sent to signup for an
   * amenity update.
   */
  private void updateAmenity() {
    Intent intent;
    if (User.getCurrentUser(this).isAuthenticated()) {
      intent = new Intent(this, EditServiceLocationActivity.class);
      intent.putExtra("airportId", mAirportId.intValue());
      intent.putExtra("serviceLocationId", mServiceLocationId.intValue());  
    } else {
      intent = new Intent(this, SignupLandingActivity.class);
      intent.putExtra("authType", SignupActivity.AUTH_TYPE_UPDATE_AMENITY);        
    }
    startActivity(intent);
  }  
}
