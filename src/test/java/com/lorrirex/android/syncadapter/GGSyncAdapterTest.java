/*
 * Runs the sync adapter the way the sync manager would, against a local backend that is started
 * before each test and stopped after it. setUp seeds the database, starts the server and logs in
 * the seeded user, which creates the account that sync() looks up. sync() creates GGSyncService so
 * that its static adapter exists, then calls onPerformSync with that account and a provider
 * client. Local writes go through the handler's syncable calls, which queue sync-status rows
 * asynchronously. Tests therefore wait for the queue to fill before syncing, then inspect both the
 * local tables and the server's JSON.
 */
package com.lorrirex.android.syncadapter;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.R;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract.Airports;
import com.lorrirex.android.provider.GGProviderContract.Bookmarks;
import com.lorrirex.android.provider.GGProviderContract.GeoTags;
import com.lorrirex.android.provider.GGProviderContract.Reviews;
import com.lorrirex.android.provider.GGProviderContract.RowStates;
import com.lorrirex.android.provider.GGProviderContract.Scores;
import com.lorrirex.android.provider.GGProviderContract.ServiceLocations;
import com.lorrirex.android.provider.GGProviderContract.SyncStatus;
import com.lorrirex.android.provider.GGProviderContract.WaitTimes;
import com.lorrirex.android.ui.ServiceLocationDetailActivity;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;
import com.lorrirex.backend.BackendServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sync as the system's sync manager runs it: onPerformSync on the adapter GGSyncService hands
 * out, with the signed-in user's account, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GGSyncAdapterTest {
	private BackendServer mServer;
	private Context mContext;
	private ContentResolver mResolver;
	private NotifyingAsyncQueryHandler mHandler;
	private User mUser;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.seed();
		mServer = AppTestSupport.startBackend();
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		// A null listener means no callbacks are delivered. Tests observe the handler's effects
		// only by querying the sync-status table.
		mHandler = new NotifyingAsyncQueryHandler(mResolver, (NotifyingAsyncQueryHandler.AsyncQueryListener) null);
		// Login must succeed before sync(), because sync() takes the first account of the app's
		// type.
		assertTrue(User.loginSynchronously(BackendServer.SEED_LOGIN, BackendServer.SEED_PASSWORD, mContext));
		mUser = User.getCurrentUser(mContext);
	}

	@After
	public void tearDown() {
		AppTestSupport.stopBackend(mServer);
	}

	private void sync() {
		// setupService runs the service's creation, which is what fills the static mSyncAdapter
		// field read on the next line.
		Robolectric.setupService(GGSyncService.class);
		GGSyncAdapter adapter = ReflectionHelpers.getStaticField(GGSyncService.class, "mSyncAdapter");
		// Indexing [0] throws if login did not add an account of this type.
		Account account = AccountManager.get(mContext).getAccountsByType("com.lorrirex.android")[0];
		assertEquals(BackendServer.SEED_LOGIN, account.name);
		adapter.onPerformSync(account, new Bundle(), "com.lorrirex.android",
				mResolver.acquireContentProviderClient("com.lorrirex.android"), new SyncResult());
	}

	/**
	 * Arguments alternate key and value, and every value is stored as a String via String.valueOf,
	 * so 4 becomes "4" and 37.6168 becomes "37.6168". An odd number of arguments throws on the
	 * missing value.
	 */
	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return values;
	}

	/**
	 * Returns the first row's single column, or null when no row matches. The selection is raw SQL
	 * with no arguments.
	 */
	private String first(Uri uri, String column, String selection) {
		Cursor c = mResolver.query(uri, new String[] { column }, selection, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private int count(Uri uri, String selection) {
		Cursor c = mResolver.query(uri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Polls until exactly this many sync-status rows have a non-null status. Any other count,
	 * including a higher one, keeps it waiting.
	 */
	private void awaitQueued(int rows) {
		AppTestSupport.await(() -> count(SyncStatus.CONTENT_URI, "status IS NOT NULL") == rows);
	}

	private String serverGet(String path) throws Exception {
		// The signed-in user's access token is sent as a query parameter, the same way the app
		// authenticates.
		try (InputStream in = new URL(mServer.getBaseUrl() + path + "?access_token=" + mUser.getAccessToken()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void refreshesTheCollectionsTheScreensQueried() {
		// Local data is made stale first, so that the sync must overwrite the renamed airport and
		// restore the deleted review.
		mResolver.update(Airports.buildAirportPkUri(1), values("name", "Stale"), null, null);
		mResolver.delete(Reviews.buildReviewPkUri(1), null, null);
		Uri[] screens = { Airports.CONTENT_URI, Airports.buildZonesUri(1), Airports.buildCheckpointsUri(1),
				Airports.buildServiceLocationsUri(1), Airports.buildRatingsUri(1), Airports.buildPhotosUri(1),
				ServiceLocations.buildAdsUri(1, mContext), Scores.USER_SCORES_URI };
		// Querying a screen's URI records its collection in sync status with updated_at still
		// null, which is what the sync then refreshes.
		for (Uri uri : screens) {
			mResolver.query(uri, null, null, null, null).close();
		}
		// The eight screens' collections and the user row the login queued.
		assertEquals(9, count(SyncStatus.CONTENT_URI, "updated_at IS NULL"));
		sync();
		assertEquals(0, count(SyncStatus.CONTENT_URI, "updated_at IS NULL"));
		assertEquals("San Francisco International", first(Airports.buildAirportPkUri(1), "name", null));
		assertNotNull(first(Reviews.buildReviewPkUri(1), "body", null));
	}

	@Test
	public void postsNewRowsThenPutsAnEditAndDeletesABookmark() throws Exception {
		long now = System.currentTimeMillis();
		// startSyncableInsert writes the row locally and queues it with status POSTING. The five
		// inserts here give the five queued rows awaited below.
		mHandler.startSyncableInsert(Reviews.CONTENT_URI, values("reviewable_id", 1, "reviewable_type", "Airport", "rating", 4,
				"body", "Quick security", "is_draft", 0, "user_id", mUser.getUserId(), "user_login", mUser.getLogin(), "created_at", now));
		mHandler.startSyncableInsert(Reviews.CONTENT_URI, values("reviewable_id", 1, "reviewable_type", "ServiceLocation", "rating", 0,
				"body", "Try the scones", "is_draft", 0, "user_id", mUser.getUserId(), "user_login", mUser.getLogin(), "created_at", now));
		mHandler.startSyncableInsert(WaitTimes.CONTENT_URI, values("checkpoint_id", 1, "airport_id", 1, "zone_id", 1,
				"estimated_time_minutes", 7, "user_id", mUser.getUserId(), "created_at", now));
		mHandler.startSyncableInsert(Bookmarks.CONTENT_URI, values("bookmarkable_id", 2, "bookmarkable_type", "Airport",
				"bookmark_id", 0, "user_id", mUser.getUserId()));
		mHandler.startSyncableInsert(GeoTags.CONTENT_URI, values("geotaggable_id", 1, "geotaggable_type", "ServiceLocation",
				"latitude", 37.6168, "longitude", -122.3846, "horizontal_accuracy", 5.0, "user_id", mUser.getUserId()));
		awaitQueued(5);
		assertEquals(5, count(SyncStatus.CONTENT_URI, "status = '" + RowStates.STATUS_POSTING + "'"));
		sync();
		assertEquals(0, count(SyncStatus.CONTENT_URI, "status IS NOT NULL"));
		// The server numbers its rows after the seeded ones.
		assertEquals("8", first(Reviews.CONTENT_URI, "review_id", "body = 'Quick security'"));
		assertEquals("9", first(Reviews.CONTENT_URI, "review_id", "body = 'Try the scones'"));
		assertEquals("6", first(WaitTimes.CONTENT_URI, "wait_time_id", "estimated_time_minutes = 7"));
		// After the sync, the local rows carry the ids the server assigned.
		assertEquals("1", first(Bookmarks.CONTENT_URI, "bookmark_id", null));
		assertEquals("1", first(GeoTags.CONTENT_URI, "geotag_id", null));

		// The edit targets review 8, the id the server just assigned, and the delete targets
		// bookmark 1, which yields two queued rows.
		mHandler.startSyncableUpdate(Reviews.buildReviewPkUri(8), values("review_id", 8, "is_draft", 0, "body", "Quicker now", "rating", 5));
		mHandler.startSyncableDelete(Bookmarks.buildBookmarkPkUri(1));
		awaitQueued(2);
		sync();
		assertEquals(0, count(SyncStatus.CONTENT_URI, "status IS NOT NULL"));
		assertTrue(serverGet("/airports/1/reviews.json").contains("Quicker now"));
		// An empty JSON array shows the server no longer holds any bookmark for this user.
		assertEquals("[]", serverGet("/bookmarks.json"));
		assertEquals(0, count(Bookmarks.CONTENT_URI, null));
	}

	@Test
	public void failedRequestsStayQueued() {
		mHandler.startSyncableInsert(Reviews.CONTENT_URI, values("reviewable_id", 2, "reviewable_type", "Airport", "rating", 0,
				"body", "Bring a jacket", "is_draft", 0, "user_id", mUser.getUserId(), "created_at", 1L));
		awaitQueued(1);
		// The server stops only after the row is queued, so the POST fails during sync.
		mServer.stop();
		sync();
		// The failed row keeps its POSTING status and gets no server review_id.
		assertEquals(RowStates.STATUS_POSTING, first(SyncStatus.CONTENT_URI, "status", "status IS NOT NULL"));
		assertNull(first(Reviews.CONTENT_URI, "review_id", "body = 'Bring a jacket'"));
		assertEquals(1, count(SyncStatus.CONTENT_URI, "updated_at IS NULL"));
	}

	@Test
	public void geotagCoordinatesReachTheServerAndStayUnrounded() throws Exception {
		// A last-known network fix with five decimal places lets the test detect any rounding on
		// the way to the server or back.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.61512);
		fix.setLongitude(-122.38951);
		Shadows.shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		ServiceLocationDetailActivity place = Robolectric.buildActivity(ServiceLocationDetailActivity.class,
				new Intent().putExtra("serviceLocationId", 1).putExtra("airportId", 1).putExtra("zoneId", 2)).setup().get();
		// The menu item and the dialog's positive button together queue a single geotag for the
		// service location passed in the extras.
		Shadows.shadowOf(place).clickMenuItem(R.id.add_geotag);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitQueued(1);
		sync();
		String server = serverGet("/airports/1/zones/2/service_locations/1/geotags.json");
		// The server's body is the assertion message, so a failure shows the coordinates the
		// server actually stored.
		assertTrue(server, server.contains("\"latitude\":37.61512") && server.contains("\"longitude\":-122.38951"));
		Cursor c = mResolver.query(GeoTags.CONTENT_URI, new String[] { "latitude", "longitude" }, null, null, null);
		assertTrue(c.moveToFirst());
		// A delta of 0 requires the stored doubles to match exactly.
		assertEquals(37.61512, c.getDouble(0), 0);
		assertEquals(-122.38951, c.getDouble(1), 0);
		c.close();
	}
}
