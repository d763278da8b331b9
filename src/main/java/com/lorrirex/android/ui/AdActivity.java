/*
 * Displays a single ad image and reports that it was shown in full. onCreate reads the ad's ids
 * and URLs from the intent extras and starts an asynchronous image load through the shared
 * BitmapLoader, which calls back onBitmapLoaded. Each onStart fires an analytics beacon and posts
 * a full-view event for the ad. Tapping the image opens the tap URL with an ACTION_VIEW intent.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.util.BitmapLoader;

public class AdActivity extends Activity implements BitmapLoader.BitmapLoadListener, View.OnClickListener {
	
	private int mAirportId;
	private int mZoneId;
	private int mServiceLocationId;
	private int mAdId;
	private String mAdImageUrl;
	private String mTapUrl;
	private ImageView mImageView;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.ad);
		
		Bundle extras = getIntent().getExtras();
		mAdImageUrl = extras.getString("adImageUrl");
		// getInt returns 0 for a missing extra, so an absent id ends up in the event path as 0.
		mAirportId = extras.getInt("airportId");
		mZoneId = extras.getInt("zoneId");
		mServiceLocationId = extras.getInt("serviceLocationId");
		mAdId = extras.getInt("adId");
		mTapUrl = extras.getString("tapUrl");
		
		mImageView = (ImageView) findViewById(R.id.ad_view);
		// The click listener is attached only when a tap URL exists, so onClick never parses an
		// empty URL.
		if (!TextUtils.isEmpty(mTapUrl)) {
		  mImageView.setOnClickListener(this);
		}
		
		BitmapLoader loader = BitmapLoader.getSharedBitmapLoader(this);
		loader.load(mAdImageUrl, this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Beacon.getSharedBeacon().onStartSession(this);
		Beacon.getSharedBeacon().fireBeacon("view_ad");
		
		// throw full view adview event in background; we don't care re: result
		RestClient client = RestClient.getSharedClient("https://api.travel-app.example", this);
		// The ids fill the path in order, e.g. 1, 2, 3, 4 gives
		// /airports/1/zones/2/service_locations/3/ads/4/throw_full_event.json. Because this is in
		// onStart, the event is posted again whenever the activity becomes visible again.
		client.post(String.format("/airports/%d/zones/%d/service_locations/%d/ads/%d/throw_full_event.json",
				mAirportId, mZoneId, mServiceLocationId, mAdId), null, null);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Beacon.getSharedBeacon().onEndSession(this);
	}

	@Override
	public void onBitmapLoaded(String bitmapUrl, Bitmap bitmap) {
        // The loaded URL is not checked; any bitmap delivered here replaces the image.
        mImageView.setImageBitmap(bitmap);		
	}

	@Override
	public void onClick(View view) {
		if (view == mImageView) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(mTapUrl));
			startActivity(i);
		}		
	}
}
