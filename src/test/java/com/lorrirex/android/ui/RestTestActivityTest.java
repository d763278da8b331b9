/*
 * Robolectric tests that click the three buttons of RestTestActivity and check what reached the
 * content provider and which toast was shown. setUp seeds the provider and starts a backend server
 * before it builds the activity, so the screen exists only once its data and server are ready;
 * tearDown stops the server after each test. A click starts work that ends later, so each test
 * polls with await, on a toast or on the button being enabled again, before it reads results.
 */
package com.lorrirex.android.ui;

import static com.lorrirex.android.AppTestSupport.await;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.R;
import com.lorrirex.android.provider.GGProviderContract.Ads;
import com.lorrirex.android.provider.GGProviderContract.Airports;
import com.lorrirex.android.provider.GGProviderContract.Checkpoints;
import com.lorrirex.android.provider.GGProviderContract.Photos;
import com.lorrirex.android.provider.GGProviderContract.Reviews;
import com.lorrirex.android.provider.GGProviderContract.ServiceLocations;
import com.lorrirex.android.provider.GGProviderContract.WaitTimes;
import com.lorrirex.android.provider.GGProviderContract.Zones;
import com.lorrirex.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The REST test screen's pre-seed, get-collection and get buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class RestTestActivityTest {
	/**
	 * Started fresh in setUp and stopped in tearDown; its base URL forms the URLs the get test
	 * expects in its toasts.
	 */
	private BackendServer mServer;
	private ContentResolver mResolver;
	private RestTestActivity mActivity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.seed();
		mServer = AppTestSupport.startBackend();
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		mActivity = Robolectric.buildActivity(RestTestActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopBackend(mServer);
	}

	/**
	 * Returns the first row's value of one column, or null when the URI matches no row; the cursor
	 * is closed in finally whether or not reading succeeds.
	 */
	private String first(Uri uri, String column) {
		Cursor c = mResolver.query(uri, new String[] { column }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void preSeedInsertsTheCsvAssets() {
		Uri[] seeded = { Airports.buildAirportPkUri(4), Zones.buildZonePkUri(9), Checkpoints.buildCheckpointPkUri(8),
				ServiceLocations.buildServiceLocationPkUri(11), Reviews.buildReviewPkUri(9), Photos.buildPhotoPkUri(3),
				Ads.buildAdPkUri(3), WaitTimes.buildWaitTimePkUri(7) };
		// Airport 4 must be absent before the click, so finding it afterwards shows that the
		// pre-seed inserted it and setUp's seed did not.
		assertNull(first(seeded[0], "_id"));
		mActivity.findViewById(R.id.preSeedButton).performClick();
		// Rows are read only once the completion toast has appeared.
		await(() -> "Pre-seed complete!".equals(ShadowToast.getTextOfLatestToast()));
		for (Uri uri : seeded) {
			assertNotNull(uri.toString(), first(uri, "_id"));
		}
		assertEquals("DEN", first(Airports.buildAirportPkUri(4), "code"));
	}

	@Test
	public void getCollectionStoresTheAirports() {
		View getCollection = mActivity.findViewById(R.id.getCollectionButton);
		ContentValues stale = new ContentValues();
		stale.put("name", "Stale");
		// Airport 1's name is overwritten first, so the last assert passes only if the fetched
		// collection wrote the server's name back over the local row.
		mResolver.update(Airports.buildAirportPkUri(1), stale, null, null);
		getCollection.performClick();
		// The button is disabled while its request runs and enabled again when it ends, and the
		// await waits for that.
		assertFalse(getCollection.isEnabled());
		await(() -> getCollection.isEnabled());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Finished loading"));
		assertEquals("San Francisco International", first(Airports.buildAirportPkUri(1), "name"));
	}

	@Test
	public void getLoadsTheTypedPathOrSaysItFailed() {
		View get = mActivity.findViewById(R.id.getButton);
		EditText path = (EditText) mActivity.findViewById(R.id.resource_path_edit);
		path.setText("/airports.json");
		get.performClick();
		assertFalse(get.isEnabled());
		await(() -> get.isEnabled());
		// The toast names the full URL: the server's base URL with the typed path appended.
		assertEquals("Finished loading " + mServer.getBaseUrl() + "/airports.json", ShadowToast.getTextOfLatestToast());
		// A path the server does not serve ends in the failure toast, and the button must still be
		// enabled again for the second await to succeed.
		path.setText("/nowhere.json");
		get.performClick();
		await(() -> get.isEnabled());
		assertEquals("Failed to load " + mServer.getBaseUrl() + "/nowhere.json", ShadowToast.getTextOfLatestToast());
	}
}
