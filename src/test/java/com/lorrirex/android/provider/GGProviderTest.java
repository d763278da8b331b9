/*
 * Tests the content provider's URI routes by querying and writing through the application's
 * ContentResolver, the way the screens do. setUp reseeds the database before every test, so row
 * counts, codes and ids start from the same rows each time. The column and count helpers reduce a
 * query to a comma-joined string or a row count, and the tests assert on those. Each test checks
 * one behaviour: listing, prefix search, terminal wait averages, writes and their notifications,
 * sync-status bookkeeping, rejected input, batch rollback or resource-path lookup.
 */
package com.lorrirex.android.provider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.provider.GGProviderContract.Airports;
import com.lorrirex.android.provider.GGProviderContract.Bookmarks;
import com.lorrirex.android.provider.GGProviderContract.Reviews;
import com.lorrirex.android.provider.GGProviderContract.SyncStatus;
import com.lorrirex.android.provider.GGProviderContract.WaitTimes;
import com.lorrirex.android.ui.AirportDetailActivity;
import com.lorrirex.android.ui.AirportListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The provider's routes over the preseeded database, through the app's ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class GGProviderTest {
	/**
	 * Reflection reads the activities' private static projections, so the provider is asked for
	 * exactly the columns those screens request. Renaming either field breaks this class at load
	 * time.
	 */
	private static final String[] LIST_PROJECTION = ReflectionHelpers.getStaticField(AirportListActivity.class, "PROJECTION");
	private static final String[] TERMINAL_PROJECTION = ReflectionHelpers.getStaticField(AirportDetailActivity.class, "TERMINAL_PROJECTION");

	private ContentResolver mResolver;

	@Before
	public void setUp() {
		AppTestSupport.seed();
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Joins one column from every row in cursor order with commas. Three rows BOS, ORD and SFO
	 * give "BOS,ORD,SFO", and an empty cursor gives "". getColumnIndexOrThrow fails if the
	 * projection does not include the column.
	 */
	private String column(Uri uri, String[] projection, String column, String sortOrder) {
		StringBuilder values = new StringBuilder();
		Cursor c = mResolver.query(uri, projection, null, null, sortOrder);
		while (c.moveToNext()) {
			values.append(values.length() > 0 ? "," : "").append(c.getString(c.getColumnIndexOrThrow(column)));
		}
		c.close();
		return values.toString();
	}

	/**
	 * Projects only _id because only the count matters. A call such as count(uri, null) passes an
	 * empty args array.
	 */
	private int count(Uri uri, String selection, String... args) {
		Cursor c = mResolver.query(uri, new String[] { "_id" }, selection, args, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private static ContentValues bookmark(int id, int airportId) {
		ContentValues values = new ContentValues();
		values.put(Bookmarks.BOOKMARK_ID, id);
		values.put(Bookmarks.BOOKMARKABLE_ID, airportId);
		values.put(Bookmarks.BOOKMARKABLE_TYPE, "Airport");
		return values;
	}

	@Test
	public void airportListComesFromPreseed() {
		assertEquals("BOS,ORD,SFO", column(Airports.CONTENT_URI, LIST_PROJECTION, "code", "name"));
	}

	@Test
	public void airportTerminalsCarryRecentAverageWaitTime() {
		// Two reports on checkpoint 1, stamped with the current time so they count as recent,
		// should average (10 + 15) / 2 = 12.5.
		for (int minutes : new int[] { 10, 15 }) {
			ContentValues values = new ContentValues();
			values.put(WaitTimes.CHECKPOINT_ID, 1);
			values.put(WaitTimes.ESTIMATED_TIME_MINUTES, minutes);
			values.put(WaitTimes.CREATED_AT, System.currentTimeMillis());
			mResolver.insert(WaitTimes.CONTENT_URI, values);
		}
		// Sorting by zones.name puts "International Terminal" ahead of "Terminal 1". The
		// international terminal has no recent reports here, so its average is SQL NULL.
		Cursor c = mResolver.query(Airports.buildZonesUri(1), TERMINAL_PROJECTION, null, null, "zones.name");
		try {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("International Terminal", c.getString(c.getColumnIndexOrThrow("name")));
			assertTrue(c.isNull(c.getColumnIndexOrThrow("average_wait_time")));
			c.moveToNext();
			assertEquals("Terminal 1", c.getString(c.getColumnIndexOrThrow("name")));
			assertEquals(12.5, c.getDouble(c.getColumnIndexOrThrow("average_wait_time")), 0.001);
		} finally {
			c.close();
		}
	}

	@Test
	public void airportSearchMatchesEveryWordAsPrefix() {
		// Both words must match as prefixes, so "san fran" selects only the San Francisco airport.
		assertEquals("SFO", column(Airports.buildAirportsSearchUri("san fran"), LIST_PROJECTION, "code", null));
	}

	@Test
	public void insertUpdateDeleteAndBulkInsertGoThroughProvider() {
		Uri uri = mResolver.insert(Bookmarks.CONTENT_URI, bookmark(11, 1));
		// The URI returned by insert is queried back directly, and the next line requires a change
		// notification for that same URI.
		assertEquals("11", column(uri, null, Bookmarks.BOOKMARK_ID, null));
		assertTrue(shadowOf(mResolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(uri)));
		assertEquals(2, mResolver.bulkInsert(Bookmarks.CONTENT_URI, new ContentValues[] { bookmark(12, 2), bookmark(13, 3) }));
		assertEquals(3, count(Airports.BOOKMARKS_URI, null));

		ContentValues moved = new ContentValues();
		moved.put(Bookmarks.BOOKMARKABLE_TYPE, "ServiceLocation");
		// Bookmark 13 stops being an airport bookmark, so only the other two airports stay in the
		// list, sorted by name.
		assertEquals(1, mResolver.update(Bookmarks.buildBookmarkPkUri(13), moved, null, null));
		assertEquals("BOS,SFO", column(Airports.BOOKMARKS_URI, LIST_PROJECTION, "code", "name"));

		// Only bookmarks 11 and 12 still have the type "Airport", so exactly two rows are deleted.
		assertEquals(2, mResolver.delete(Bookmarks.CONTENT_URI, Bookmarks.BOOKMARKABLE_TYPE + "=?", new String[] { "Airport" }));
		assertEquals(0, count(Airports.BOOKMARKS_URI, null));
	}

	@Test
	public void syncedRouteAddsItsSyncStatusRowOnce() {
		// The route's sync URI, as a string, is the key for its row in the sync-status table.
		String syncUri = Airports.buildZonesSyncUri(2).toString();
		assertEquals(0, count(SyncStatus.CONTENT_URI, SyncStatus.URI + "=?", syncUri));
		// Querying the same route twice must still leave a single status row.
		for (int i = 0; i < 2; i++) {
			mResolver.query(Airports.buildZonesUri(2), TERMINAL_PROJECTION, null, null, null).close();
		}
		assertEquals(1, count(SyncStatus.CONTENT_URI, SyncStatus.URI + "=?", syncUri));
	}

	@Test
	public void unknownUriAndEmptyInsertAreRejected() {
		assertThrows(IllegalArgumentException.class, () -> count(Uri.parse("content://com.lorrirex.android/nowhere"), null));
		assertThrows(IllegalArgumentException.class, () -> mResolver.insert(Bookmarks.CONTENT_URI, new ContentValues()));
	}

	@Test
	public void failedBulkInsertRollsBackWholeBatch() {
		ContentValues broken = bookmark(15, 2);
		// The unknown column makes the second insert fail. The first row in the same batch must be
		// undone as well, so the count below is 0.
		broken.put("no_such_column", 1);
		assertThrows(SQLException.class, () -> mResolver.bulkInsert(Bookmarks.CONTENT_URI, new ContentValues[] { bookmark(14, 1), broken }));
		assertEquals(0, count(Bookmarks.CONTENT_URI, null));
	}

	@Test
	public void reviewOfAPlaceNotStoredHasNoResourcePath() {
		ContentValues review = new ContentValues();
		review.put(Reviews.REVIEW_ID, 30);
		// Reviewable id 99 is not among the seeded zones, so getResourcePath must return null for
		// this review.
		review.put(Reviews.REVIEWABLE_ID, 99);
		review.put(Reviews.REVIEWABLE_TYPE, "Zone");
		mResolver.insert(Reviews.CONTENT_URI, review);
		assertNull(GGUriMatcher.getResourcePath(Reviews.buildReviewPkUri(30), RuntimeEnvironment.getApplication()));
	}
}
