/*
 * Shows one zone's details above a two-tab list of ratings and tips, loaded by asynchronous
 * content-provider queries. onCreate reads the zone id and airport data from the intent extras. It
 * then either restores the zone name, map URLs, rating-count text and sort order from saved state,
 * or starts a zone query. onStart queries the list for the selected tab. onQueryComplete routes
 * each result by its token: rating and tip cursors go into their own adapters, and the zone row
 * fills the labels, title and map URLs. The selected segment id decides which adapter is shown,
 * whether sorting is offered and what a list tap does.
 */
package com.lorrirex.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.ReviewCursorAdapter;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

public class ZoneDetailActivity extends ListActivity 
	  implements RadioGroup.OnCheckedChangeListener, NotifyingAsyncQueryHandler.AsyncQueryListener {
	private static final String PARAM_SELECTED_SEGMENT = "selectedSegment";
	private static final String PARAM_REVIEW_SORT_ORDER = "reviewSortOrder";
	private static final String PARAM_ZONE_NAME = "zoneName";
	private static final String PARAM_MAP_PDF_URL = "mapPDFUrl";
	private static final String PARAM_MAP_IMAGE_URL = "mapImageUrl";
	private static final String PARAM_RATING_COUNT = "ratingCount";
	/**
	 * Id passed to showDialog/removeDialog for the cached sort dialog.
	 */
	private static final int DIALOG_SORT_ID = 0;
	/**
	 * Tokens tag each startQuery so onQueryComplete can tell which query finished.
	 */
	private static final int ZONE_QUERY_TOKEN = 1002;
	private static final int TIP_QUERY_TOKEN = 1001;
	private static final int RATING_QUERY_TOKEN = 1000;
	
  /**
   * Read only by the zone query; onQueryComplete looks columns up by unqualified names such as
   * "name".
   */
  private static final String[] ZONE_PROJECTION = new String[] {
	  "zones._id",
	  "zones.airport_id",
	  "zones.parent_id",
	  "zones.zone_id",
	  "zones.name",
	  "zones.average_rating",
	  "zones.rating_count",
	  "zones.map_image_url",
	  "zones.map_pdf_url"
  };
  
  /**
   * user_id and review_id are read by onListItemClick to decide whether the tapped row can be
   * edited.
   */
  private static final String[] REVIEW_PROJECTION = new String[] {
	  "_id",
	  "review_id",
	  "reviewable_id",
	  "reviewable_type",
	  "body",
	  "rating",
	  "user_login",
	  "created_at",
	  "user_id",
  };
  
  private Integer mZoneId;
  private String mZoneName;
  private String mAirportName;
  private String mAirportCode;
  private String mMapPDFUrl;
  private String mMapImageUrl;
  private RadioGroup mSegmentedControl;
  /**
   * Holds the checked radio button's view id (R.id.reviews or R.id.tips), not a position.
   */
  private int mSelectedSegment;
  private TextView mNumRatingsLabel;
  private RatingBar mRatingBar;
  private TextView mZoneNameLabel;
  private NotifyingAsyncQueryHandler mHandler;
  private ReviewCursorAdapter mRatingAdapter;
  private ReviewCursorAdapter mTipAdapter;
  private String mReviewSortOrder;
  /**
   * Kept as the formatted label text, e.g. "5 Ratings", so a restored activity can show it without
   * a new zone query.
   */
  private String mRatingCountString;
  private final ActionBarHelper mActionBarHelper = ActionBarHelper
    .createInstance(this);

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.zone_detail);
    mActionBarHelper.setupActionBar(null);
    Bundle extras = getIntent().getExtras();
    // Missing "zoneId" reads as 0; every query URI below is built from this id.
    mZoneId = new Integer(extras.getInt("zoneId"));
    mAirportName = extras.getString("airportName");
    mAirportCode = extras.getString("airportCode");
    mRatingBar = (RatingBar) findViewById(R.id.average_rating_view);
    mNumRatingsLabel = (TextView) findViewById(R.id.num_ratings_label);
    mZoneNameLabel = (TextView) findViewById(R.id.zone_name_label);
    mSegmentedControl = (RadioGroup) findViewById(R.id.segmentedControl);
    mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
    if (icicle != null) {
    	mSelectedSegment = icicle.getInt(PARAM_SELECTED_SEGMENT);
    	// Checked before the listener is attached at the end of onCreate, so restoring the tab
    	// fires no onCheckedChanged and no extra query; onStart loads the list.
    	mSegmentedControl.check(mSelectedSegment);
    	mReviewSortOrder = icicle.getString(PARAM_REVIEW_SORT_ORDER);
    	mZoneName = icicle.getString(PARAM_ZONE_NAME);
    	mMapPDFUrl = icicle.getString(PARAM_MAP_PDF_URL);
    	mMapImageUrl = icicle.getString(PARAM_MAP_IMAGE_URL);
    	mRatingCountString = icicle.getString(PARAM_RATING_COUNT);
    	
    	mActionBarHelper.setActionBarTitle(mZoneName);
      mZoneNameLabel.setText(mZoneName);
      mNumRatingsLabel.setText(mRatingCountString);
    } else {
    	// On a fresh start, whichever button the layout marks as checked becomes the initial tab.
    	mSelectedSegment = mSegmentedControl.getCheckedRadioButtonId();
    	mReviewSortOrder = "created_at DESC";
    	// Populate the zone details.
    	populateZoneDetails();
    }
    mSegmentedControl.setOnCheckedChangeListener(this);

    // Add the Add Review button when the user is online or signed in.
    if (GGApplication.isOnline(this)
    		|| User.getCurrentUser(this).isAuthenticated()) {
      mActionBarHelper.addActionButton(R.drawable.write,
        R.string.menu_add_review, new View.OnClickListener() {
          public void onClick(View v) {
          	// Opens the add flow on the rating tab unless the tips tab is selected.
          	showAddReview(mSelectedSegment != R.id.tips);
          }
        }, false);
    }

    // Check to see if a zone map is available and the user is online.
    if (GGApplication.isOnline(this)
        && (mMapPDFUrl != null || mMapImageUrl != null)) {
      mActionBarHelper.addActionButton(R.drawable.map,
        R.string.menu_view_map, new View.OnClickListener() {
          public void onClick(View v) {
            showMap();
          }
        }, false);
    }
  }
  
  protected void onStart() {
  	super.onStart();
  	Beacon.getSharedBeacon().onStartSession(this);
  	// Requeries on every start, so returning from the add or edit screens shows fresh rows.
  	populateListView();
  }

  protected void onStop() {
  	super.onStop();
  	Beacon.getSharedBeacon().onEndSession(this);
	  // An adapter is set by the populateListView call in onStart whenever a reviews or tips
	  // segment is selected.
	  Cursor currentCursor = ((CursorAdapter) getListAdapter()).getCursor();
	  if (currentCursor != null) {
	  	// Unmanaging stops the activity from deactivating or requerying this cursor; the adapter
	  	// still holds it.
	  	stopManagingCursor(currentCursor);
	  }
  }

  protected void onDestroy() {
  	super.onDestroy();
  	// The tabs' cursors are no longer managed after onStop or a tab switch, so they are closed here.
  	if (mRatingAdapter != null) mRatingAdapter.changeCursor(null);
  	if (mTipAdapter != null) mTipAdapter.changeCursor(null);
  }

  /*
   * Code dealing with saving and restoring state. 
   * (non-Javadoc)
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  protected void onSaveInstanceState(Bundle icicle) {
  	super.onSaveInstanceState(icicle);
  	// Map URLs are saved so onCreate can decide on the map button without re-running the zone
  	// query.
  	icicle.putInt(PARAM_SELECTED_SEGMENT, mSelectedSegment);
  	icicle.putString(PARAM_REVIEW_SORT_ORDER, mReviewSortOrder);
  	icicle.putString(PARAM_ZONE_NAME, mZoneName);
  	icicle.putString(PARAM_MAP_PDF_URL, mMapPDFUrl);
  	icicle.putString(PARAM_MAP_IMAGE_URL, mMapImageUrl);
  	icicle.putString(PARAM_RATING_COUNT, mRatingCountString);
  }
  
  	/*
  	 * (non-Javadoc)
  	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
  	 */
  	public void onListItemClick(ListView parent, View v, int position, long id) {
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		switch (mSelectedSegment) {
			case R.id.reviews:
			  // A tap while the empty view shows opens the add flow, with the rating tab for
			  // reviews and the tip tab for tips.
			  if (mRatingAdapter.isShowingEmptyView()){
				  showAddReview(true);
			  } else {
			  	User user = User.getCurrentUser(this);
			  	if (user.isAuthenticated()) {
			  		// Only the signed-in author's own row opens editing; taps on other users' rows
			  		// do nothing.
			  		if (user.getUserId() == cursor.getInt(cursor.getColumnIndexOrThrow("user_id"))) {
			  			showEditReview(cursor.getInt(cursor.getColumnIndexOrThrow("review_id")));
			  		}
			  	}
			  }
				break;
				
			case R.id.tips:
			  if (mTipAdapter.isShowingEmptyView()){
				  showAddReview(false);
				} else {
					User user = User.getCurrentUser(this);
				  if (user.isAuthenticated()) {
				  	if (user.getUserId() == cursor.getInt(cursor.getColumnIndexOrThrow("user_id"))) {
			  			showEditReview(cursor.getInt(cursor.getColumnIndexOrThrow("review_id")));
			  		}
				  }
				}
				break;
		}
	}
  
  /*
   * Code dealing with options menu.
   * (non-Javadoc)
   * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
	  boolean menuPrepared = super.onPrepareOptionsMenu(menu);

	  // Sorting applies only to ratings, so the item is hidden and disabled on the tips tab.
	  MenuItem sortItem = menu.findItem(R.id.sort_view);
	  
		if (sortItem != null) {
			if (mSelectedSegment != R.id.reviews) {
	  		sortItem.setEnabled(false);
	  		sortItem.setVisible(false);
			} else {
				sortItem.setEnabled(true);
	  		sortItem.setVisible(true);
			}
		}
	  return menuPrepared;
	}
  
  public boolean onCreateOptionsMenu(Menu menu) {
		boolean createdOptionsMenu = super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.zone_detail_menu, menu);
		return createdOptionsMenu;
	}
  
  public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass is asked first; the sort item then forces a true result.
		boolean optionsItemSelected = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.sort_view:
			sortView();
			optionsItemSelected = true;
			break;
		}
		return optionsItemSelected;
	}
  
  /*
   * Code dealing with dialogs.
   * (non-Javadoc)
   * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
   */
  protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog dialog;

    switch (id) {
      case DIALOG_SORT_ID:
        // showDialog builds this once and reuses it until removeDialog is called.
        dialog = new AlertDialog.Builder(this)
          .setMessage("Sort View?")
          .setPositiveButton("Sort by Date",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Sort by most recent by default
                mReviewSortOrder = "created_at DESC";
                populateListView();
              }
            }
          )
          .setNegativeButton("Sort by Rating",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Highest rating first, with equal ratings ordered newest first.
                mReviewSortOrder = "rating DESC, created_at DESC";
                // Re-runs the ratings query with the new order; the result arrives in
                // onQueryComplete.
                populateListView();
              }
            }
          )
          .create();
        break;

      default:
        dialog = super.onCreateDialog(id, args);
        break;
    }

    return dialog;
  }
  
  /*
   * (non-Javadoc)
   * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
   */
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Records the new tab before querying, since populateListView switches on this field.
    mSelectedSegment = checkedId;
    populateListView();
  }
  
  /*
   *  (non-Javadoc)
   * @see com.lorrirex.android.util.NotifyingAsyncQueryHandler.AsyncQueryListener#onQueryComplete(int, java.lang.Object, android.database.Cursor)
   */
  public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    switch (token) {
      case RATING_QUERY_TOKEN:
      	// Drops the cached sort dialog after each ratings load, so the next showDialog builds a
      	// new one.
      	removeDialog(DIALOG_SORT_ID);
  			if (cursor != null) {
  				Cursor currentCursor = mRatingAdapter.getCursor();
  				if (currentCursor != null) {
  					// The old cursor is unmanaged before the new one is managed;
  					// CursorAdapter.changeCursor then closes the old cursor.
  					stopManagingCursor(currentCursor);
  				}
  				startManagingCursor(cursor);
  			}
  			// A null result still reaches changeCursor, which closes the previous cursor and
  			// empties the list.
  			mRatingAdapter.changeCursor(cursor);
        break;
        
      case TIP_QUERY_TOKEN:
      	// Same hand-over as the ratings case, for the tips adapter.
      	if (cursor != null) {
          Cursor currentCursor = mTipAdapter.getCursor();
          if (currentCursor != null) {
          	stopManagingCursor(currentCursor);
          }
          startManagingCursor(cursor);
        }
        mTipAdapter.changeCursor(cursor);
        break;
        
      case ZONE_QUERY_TOKEN:
		    if (cursor != null) {
		  		try {
		  			// Only the first row is read; an empty result leaves every label and field
		  			// unchanged.
		  			if (cursor.moveToFirst()) {
							mZoneName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
							mZoneNameLabel.setText(mZoneName);
							
							mRatingBar.setRating(cursor.getFloat(cursor.getColumnIndexOrThrow("average_rating")));
							// A rating_count of 5 gives "5 Ratings".
							mRatingCountString = String.format("%d Ratings", cursor.getInt(cursor.getColumnIndexOrThrow("rating_count")));
							mNumRatingsLabel.setText(mRatingCountString);
							
							mMapPDFUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_pdf_url"));
              mMapImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("map_image_url"));
              
              mActionBarHelper.setActionBarTitle(mZoneName);
              // Same online-and-URL test as in onCreate, now with the URLs just loaded.
              if (GGApplication.isOnline(this) && (mMapPDFUrl != null || mMapImageUrl != null)) {
                mActionBarHelper.addActionButton(R.drawable.map,
                  R.string.menu_view_map, new View.OnClickListener() {
                    public void onClick(View v) {
                      showMap();
                    }
                  }, false);
              }
		  			}
		  		} finally {
		  			// Closed here because all needed values were copied into fields and views;
		  			// this cursor is never given to an adapter.
		  			cursor.close();
		  		}
		    }
        break;
    }
  }
	
	/*
	 * Private helper methods.
	 */
	/**
	 * Populate the ListView with the data set selected by the user and update the current
	 * tab.
	 */
	private void populateListView() {
		// Null on the first call, before any adapter has been set.
		CursorAdapter adapter = (CursorAdapter) getListAdapter();
		switch (mSelectedSegment) {
			case R.id.reviews:
				if (mRatingAdapter == null) {
					// Each adapter is created once and reused on later tab switches, so its cursor
					// survives between switches.
					mRatingAdapter = new ReviewCursorAdapter(this, true, true);
				}
				
				// When switching tabs, the previous tab's cursor is no longer managed here; its
				// adapter keeps it until its next query replaces it, or onDestroy.
				if (adapter != null && !adapter.equals(mRatingAdapter)) {
	  			Cursor currentCursor = adapter.getCursor();
	  			if (currentCursor != null) {
	  				stopManagingCursor(currentCursor);
	  			}
	  		}
				
				setListAdapter(mRatingAdapter);
				Uri ratingUri = GGProviderContract.Zones.buildRatingsUri(mZoneId);
				// The ratings query uses mReviewSortOrder, which the sort dialog changes.
				mHandler.startQuery(RATING_QUERY_TOKEN, ratingUri, REVIEW_PROJECTION, 
					mReviewSortOrder);
				break;
				
			case R.id.tips:
				if (mTipAdapter == null) {
					mTipAdapter = new ReviewCursorAdapter(this, false, true);
				}
				
				if (adapter != null && !adapter.equals(mTipAdapter)) {
	  			Cursor currentCursor = adapter.getCursor();
	  			if (currentCursor != null) {
	  				stopManagingCursor(currentCursor);
	  			}
	  		}
				
				setListAdapter(mTipAdapter);
				Uri tipUri = GGProviderContract.Zones.buildTipsUri(mZoneId);
				// Tips always come newest first; the sort dialog does not affect them.
				mHandler.startQuery(TIP_QUERY_TOKEN, tipUri, REVIEW_PROJECTION, "created_at DESC");
				break;
		}
		
		// Update Beacon depending on the tab we're on.
		String tabName = ((SegmentedControlButton) mSegmentedControl
		  .findViewById(mSelectedSegment)).getText().toString();
		Beacon.getSharedBeacon().viewZoneDetail(tabName, mZoneId);
	}
	
	/**
   * Fetch the details of this zone.
   */
  private void populateZoneDetails() {
    // Builds the URI for this zone's row from its id; results arrive in onQueryComplete under
    // ZONE_QUERY_TOKEN.
    Uri zoneUri = GGProviderContract.Zones.buildZonePkUri(mZoneId);
    mHandler.startQuery(ZONE_QUERY_TOKEN, zoneUri, ZONE_PROJECTION);
  }
	
	/**
   * Helper method to show the add review page.
   * 
   * @param showRatingTab True to show the rating as the default tab.
   */
  private void showAddReview(boolean showRatingTab) {
  	Intent intent = null;
  	// Three outcomes: a signed-in user opens the add screen, a signed-out online user goes to
  	// sign-up, and an offline user only sees a toast.
  	if (User.getCurrentUser(this).isAuthenticated()) {
  		// User is signed in, start the AddReviewActivity!
		  intent = new Intent(this, AddReviewActivity.class);
			intent.putExtra("reviewableId", mZoneId.intValue());
			intent.putExtra("reviewableType", "Zone");
			// airportId is read straight from the launching intent, as onCreate does not store it.
			intent.putExtra("airportId", getIntent().getExtras().getInt("airportId"));
			intent.putExtra("airportName", mAirportName);
			intent.putExtra("airportCode", mAirportCode);
			intent.putExtra("zoneName", mZoneName);
			// Lets the add screen open on the rating or tip tab to match the list the user came
			// from.
			intent.putExtra("showRatingTab", showRatingTab);
  	} else if (GGApplication.isOnline(this)) {
  		// User is not signed in and online, start the SignupLandingActivity!
  		intent = new Intent(this, SignupLandingActivity.class);
  		intent.putExtra("authType", SignupActivity.AUTH_TYPE_ADD_REVIEW);
  	} else {
  		Toast.makeText(this, getString(R.string.not_available_offline), Toast.LENGTH_LONG).show();
  	}
  	
  	if (intent != null) {
  		startActivity(intent);
  	}
  }
  
  /**
   * To show the edit page. Only the review's reviewId is passed.
   * @param reviewId The id of the review to edit.
   */
  private void showEditReview(int reviewId) {
  	// Only the review id is passed to the edit screen.
  	Intent intent = new Intent(this, EditReviewActivity.class);
  	intent.putExtra("reviewId", reviewId);
  	startActivity(intent);
  }
  
  /**
   * Show the map of the zone. This method first tries to check if the app can open a 
   * PDF. If it can't we try to open the image version. 
   */
  private void showMap() {
  	// pdfShown is set before the launch and cleared if no app can view PDFs. The image viewer
  	// opens only if there is no PDF URL or the launch failed. For example, a PDF URL with no PDF
  	// viewer installed falls back to the image URL.
  	boolean pdfShown = false;
  	if (mMapPDFUrl != null) {
  		Uri path = Uri.parse(mMapPDFUrl);
  		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(path, "application/pdf");
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    
	    pdfShown = true;
	    try {
	      startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	      pdfShown = false;
	    }
  	}
  	
  	if (mMapImageUrl != null && !pdfShown) {
	  	Intent intent = new Intent(this, MapActivity.class);
	  	intent.putExtra("mapImageUrl", mMapImageUrl);
	  	startActivity(intent);
  	}
  }
  
  /**
   * Shows the sort view dialog when the sort option item is clicked.
   */
	private void sortView() {
		// The sort dialog is shown only on the reviews tab, matching the menu visibility set in
		// onPrepareOptionsMenu.
		if (mSelectedSegment == R.id.reviews) {
			showDialog(DIALOG_SORT_ID);
		}
	}
}
