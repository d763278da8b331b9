package com.lorrirex.android.model;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GGLocationManager implements NotifyingAsyncQueryHandler.AsyncQueryListener, LocationListener {

	/**
	 * Provide a callback for Location manager to tell us, when the closest airports have been updated. 
	 */
	public static interface OnClosestAirportsChangedListener {
	    public void onClosestAirportsChanged();
	}

	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final int LOCATION_TIME_FILTER = 500;
	private static final int LOCATION_DISTANCE_FILTER = 100;
	
	private static final double NEAREST_AIRPORT_RADIUS = 160934.4; // 100 miles in meters.
	private static final String[] PROJECTION = new String[] { 
			"code",
			"latitude",
			"longitude"
		};
	
	private static GGLocationManager sharedManager;
	
	private final LocationManager mLocationManager;
	private final NotifyingAsyncQueryHandler mHandler;
	private	Location mCurrentLocation;
	private WeakReference<OnClosestAirportsChangedListener> mClosestAirportsListener;
	private List<String> mNearbyAirportCodes;
	
	private int mStartCount;
	
	private GGLocationManager(final Context context) {
		mHandler = new NotifyingAsyncQueryHandler(context.getContentResolver(), this);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		updateClosestAirports();
	}
	
	public static synchronized GGLocationManager getSharedManager(Context context) {
		if (sharedManager == null) {
			sharedManager = new GGLocationManager(context.getApplicationContext());
		}
		return sharedManager;
	}
	
	public static synchronized void onLowMemory() {
		// Updates still running go with the manager that holds them; the screens that started them
		// request them again from the next manager when they start again.
		if (sharedManager != null && sharedManager.mStartCount > 0) {
			sharedManager.mLocationManager.removeUpdates(sharedManager);
		}
		sharedManager = null;
	}
	
	public void setOnClosestAirportsChangedListener(OnClosestAirportsChangedListener listener) {
		mClosestAirportsListener = new WeakReference<OnClosestAirportsChangedListener>(listener);
	}
	
	/**
	 * Start updating location service if needed.
	 */
	public void startUpdatingLocation() {
		// If we are not monitoring yet, and we have been asked to start
		if (mStartCount == 0) {
			// Start updating the location if we can 
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
						LOCATION_TIME_FILTER, LOCATION_DISTANCE_FILTER, this);
			}
			
			if (mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
						LOCATION_TIME_FILTER, LOCATION_DISTANCE_FILTER, this);
			}
		}

		// Increase start count.
		mStartCount++;
	}
	
	public void stopUpdatingLocation() {
		// A screen started before onLowMemory stops with no start counted here.
		if (mStartCount == 0) {
			return;
		}
		// Decrease start count.
		mStartCount--;
		
		// If we are monitoring, and stop count is 0
		if (mStartCount == 0) {
			mLocationManager.removeUpdates(this);
		}
	}
	
	public Location getCurrentLocation() {
		return mCurrentLocation;
	}
	
	public List<String> getClosestAirportCodes() {
		return mNearbyAirportCodes;
	}
	
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    private void updateClosestAirports() {
    	if (mCurrentLocation != null) {
			mHandler.startQuery(GGProviderContract.Airports.CONTENT_URI, PROJECTION);
    	}
    }
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					List<String> airports = new ArrayList<String>();

					float[] results = new float[1];
					int codeColumn = cursor.getColumnIndexOrThrow("code");
					int latitudeColumn = cursor.getColumnIndexOrThrow("latitude");
					int longitudeColumn = cursor.getColumnIndexOrThrow("longitude");

					do {
						Location.distanceBetween(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 
								cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn), results);
						
						if (results[0] <= NEAREST_AIRPORT_RADIUS) {
							airports.add(cursor.getString(codeColumn));
						}
					} while (cursor.moveToNext());
					
					if (!airports.isEmpty() && !airports.equals(mNearbyAirportCodes)) {
						mNearbyAirportCodes = airports;
						if (mClosestAirportsListener != null && mClosestAirportsListener.get() != null) {
							mClosestAirportsListener.get().onClosestAirportsChanged();
						}
					}	
				}
			} finally {
				cursor.close();
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Only keep locations that improve on the current one
		if (isBetterLocation(location)) {
			mCurrentLocation = location;
			updateClosestAirports();			
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }

	/**
	 * Find which location is better.
	 */
	protected boolean isBetterLocation(Location location) {
		boolean isBetterLocation = false;
	    if (mCurrentLocation == null) {	        // A new location is always better than no location
	        isBetterLocation = true;
	    } else {
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - mCurrentLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;

		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantlyNewer) {
		        isBetterLocation = true;
		        // If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		        isBetterLocation = false;
		    } else {
			    // Check whether the new location fix is more or less accurate
			    int accuracyDelta = (int) (location.getAccuracy() - mCurrentLocation.getAccuracy());
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(), mCurrentLocation.getProvider());

			    // Determine location quality using a combination of timeliness and accuracy
			    if (isMoreAccurate) {
			        isBetterLocation = true;
			    } else if (isNewer && !isLessAccurate) {
			        isBetterLocation = true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        isBetterLocation = true;
			    }
		    }
	    }
	    return isBetterLocation;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}	
}
