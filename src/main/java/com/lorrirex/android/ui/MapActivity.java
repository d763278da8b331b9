/*
 * Shows an airport map image: onCreate reads the "mapImageUrl" extra and asks the shared
 * BitmapLoader to load it, with this activity as the listener, and onBitmapLoaded puts the
 * returned bitmap into the image view. onStart and onStop open and close a beacon session around
 * each visible period.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.util.BitmapLoader;

/**
 * Activity that displays an airport map image loaded from the URL passed in
 * the "mapImageUrl" extra.
 *
 */
public class MapActivity extends Activity implements BitmapLoader.BitmapLoadListener {
  private String mMapImageUrl;
  private ImageView mImageView;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    
    setContentView(R.layout.map);

    mMapImageUrl = getIntent().getExtras().getString("mapImageUrl");

    mImageView = (ImageView) findViewById(R.id.map_view);

    BitmapLoader.getSharedBitmapLoader(this).load(mMapImageUrl, this);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    Beacon.getSharedBeacon().onStartSession(this);
    Beacon.getSharedBeacon().fireBeacon("view_map");
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    
    Beacon.getSharedBeacon().onEndSession(this);
  }

  /**
   * The url argument is not checked, so any bitmap delivered to this listener is shown.
   */
  @Override
  public void onBitmapLoaded(String url, Bitmap bitmap) {
    mImageView.setImageBitmap(bitmap);
  }

}
