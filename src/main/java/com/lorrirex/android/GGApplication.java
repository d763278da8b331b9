/*
 * Sets up process-wide state when the application starts: onCreate stores the application context
 * in a static field, then registers every contract class with the shared REST mapper. Later code
 * reads that context through getContext. onLowMemory passes the signal on to four model and
 * utility classes. isOnline answers from the connectivity service's active network.
 */
package com.lorrirex.android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorrirex.android.io.RestObjectManager;
import com.lorrirex.android.io.RestObjectMapper;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.GGLocationManager;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.util.BitmapLoader;

public class GGApplication extends Application {
	/**
	 * Null until onCreate runs, so getContext returns null to any code that calls it before the
	 * application is created.
	 */
	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before setupObjectManager, which passes sContext to getSharedManager; that
		// calls getApplicationContext() on it, so a null context would throw there.
		sContext = getApplicationContext();
		setupObjectManager();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Each class is told in turn; the order carries no dependency visible here.
		User.onLowMemory();
		Beacon.onLowMemory();
		GGLocationManager.onLowMemory();
		BitmapLoader.onLowMemory();
	}

	public static Context getContext() {
		return sContext;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no default network, so that case yields
		// false rather than a NullPointerException.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Registers every data class of the contract with the shared mapper under its remote model
	 * name, so wrapped JSON objects and nested elements map to provider rows.
	 */
	public static void setupObjectManager() {
		// Both the shared manager and the shared client keep the base URL of whichever caller
		// reaches them first, so a URL passed here is ignored if another caller got there earlier.
		RestObjectMapper mapper = RestObjectManager.getSharedManager("https://production.travelguide.example", sContext).getMapper();
		mapper.registerClassforElementName(GGProviderContract.Ads.class, GGProviderContract.Ads.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Airports.class, GGProviderContract.Airports.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Bookmarks.class, GGProviderContract.Bookmarks.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Checkpoints.class, GGProviderContract.Checkpoints.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Flags.class, GGProviderContract.Flags.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.GeoTags.class, GGProviderContract.GeoTags.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Legs.class, GGProviderContract.Legs.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Photos.class, GGProviderContract.Photos.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Reviews.class, GGProviderContract.Reviews.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Scores.class, GGProviderContract.Scores.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Segments.class, GGProviderContract.Segments.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.ServiceLocations.class, GGProviderContract.ServiceLocations.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Trips.class, GGProviderContract.Trips.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Users.class, GGProviderContract.Users.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.WaitStages.class, GGProviderContract.WaitStages.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.WaitTimes.class, GGProviderContract.WaitTimes.getRemoteModelName());
		mapper.registerClassforElementName(GGProviderContract.Zones.class, GGProviderContract.Zones.getRemoteModelName());
	}
}
