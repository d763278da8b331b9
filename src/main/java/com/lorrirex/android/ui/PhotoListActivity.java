/*
 * Shows photos of an airport or service location in a gallery. onCreate reads the photographable
 * id and type extras and sets up the cursor adapter and an async query handler. Each onStart
 * reruns the query through populateView, and onQueryComplete swaps the resulting cursor into the
 * adapter. The activity manages only the adapter's current cursor: it stops managing the old
 * cursor on each new result and in onStop.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Gallery;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.PhotoCursorAdapter;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

/**
 * Activity for viewing photos of an airport or an airport service location.
 *
 */
public class PhotoListActivity extends Activity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
  private final static String[] PHOTO_PROJECTION = {"photos._id", "photos.url", "photos.photo_id", "photos.photographable_id", "photos.photographable_type", "photos.small_url", "photos.created_at"};

  private Gallery mGallery;
  private PhotoCursorAdapter mAdapter;
  private Integer mPhotographableId;
  private String mPhotographableType;
  private NotifyingAsyncQueryHandler mHandler;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    setContentView(R.layout.photo_gallery);

    // getInt yields 0 when the "photographableId" extra is absent.
    mPhotographableId = new Integer(getIntent().getExtras().getInt("photographableId"));
    mPhotographableType = getIntent().getExtras().getString("photographableType");

    mGallery = (Gallery) findViewById(R.id.gallery);

    mAdapter = new PhotoCursorAdapter(this);
    mGallery.setAdapter(mAdapter);

    mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
  }

  @Override
  protected void onStart() {
    super.onStart();

    Beacon.getSharedBeacon().onStartSession(this);
    Beacon.getSharedBeacon().fireBeacon("view_photos");

    populateView();
  }

  @Override
  protected void onStop() {
    super.onStop();

    Beacon.getSharedBeacon().onEndSession(this);

    // Stop managing the current cursor
    Cursor c = mAdapter.getCursor();
    if (c != null) {
      stopManagingCursor(c);
    }
  }

  /**
   * Populates the Activity by querying the photos of the airport or service
   * location, newest first.
   */
  private void populateView() {
    Uri photosUri = null;

    // The type match ignores case, so "airport" and "AIRPORT" both pick the airports URI. Any
    // other type leaves photosUri null, and then no query runs and the gallery keeps its current
    // cursor.
    if (mPhotographableType.equalsIgnoreCase("Airport")) {
      photosUri = GGProviderContract.Airports.buildPhotosUri(mPhotographableId);
    } else if (mPhotographableType.equalsIgnoreCase("ServiceLocation")) {
      photosUri = GGProviderContract.ServiceLocations.buildPhotosUri(mPhotographableId);
    }

    if (photosUri != null) {
      mHandler.startQuery(photosUri, PHOTO_PROJECTION, "created_at DESC");
    }
  }

  @Override
  public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    if (cursor != null) {
      Cursor oldCursor = mAdapter.getCursor();
      
      if (oldCursor != null) {
        stopManagingCursor(oldCursor);
      }
      
      // The old cursor is released from management first, so only the cursor held by the adapter
      // is tied to the activity lifecycle.
      startManagingCursor(cursor);
    }

    // CursorAdapter.changeCursor closes the previous cursor, which is why management of it was
    // stopped above. A null cursor empties the gallery.
    mAdapter.changeCursor(cursor);
  }

}
