/*
 * Feeds JSON strings and CSV asset files through the app's shared mapper and seeder, then reads
 * back the provider rows they leave. Each test starts from a freshly seeded database, so the row
 * ids asserted, such as review 1, refer to seed data. Mapped results are built into
 * ContentProviderOperations and applied in one batch. Rows are then read back as pipe-joined
 * strings for comparison. One test checks a JSON error reply that has no body.
 */
package com.lorrirex.android.io;

import static org.junit.Assert.*;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.provider.GGProviderContract.Airports;
import com.lorrirex.android.provider.GGProviderContract.Reviews;
import com.lorrirex.android.provider.GGProviderContract.ServiceLocations;
import com.lorrirex.android.provider.GGProviderContract.Zones;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * JSON and CSV rows reaching the provider through the shared mapper and the seeder.
 */
@RunWith(RobolectricTestRunner.class)
public class RestObjectMapperTest {
	private Context mContext;
	private RestObjectMapper mMapper;

	@Before
	public void setUp() {
		// seed drops the process singletons and reruns first-run seeding, so every test sees the
		// same rows, for example review 1 with rating 4.
		AppTestSupport.seed();
		mContext = RuntimeEnvironment.getApplication();
		mMapper = RestObjectManager.getSharedManager("https://api.example", mContext).getMapper();
	}

	/** Applies the results in one batch, as User does with a mapped response. */
	private List<ContentProviderOperation> apply(ArrayList<RestObjectMapperResult> results) throws Exception {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for (RestObjectMapperResult result : results) {
			// Each mapped result builds one operation; returning the list lets a test check
			// whether it became an insert or an update.
			batch.add(result.build());
		}
		mContext.getContentResolver().applyBatch("com.lorrirex.android", batch);
		return batch;
	}

	/** The rows at uri, each as its projected columns joined with "|". */
	private List<String> rows(Uri uri, String... projection) {
		List<String> rows = new ArrayList<String>();
		Cursor c = mContext.getContentResolver().query(uri, projection, null, null, null);
		// Columns follow the projection's order; a null column comes back as null from getString
		// and is appended as the text "null".
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < projection.length; i++) {
				row.append(i > 0 ? "|" : "").append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	@Test
	public void wrappedObjectIsInserted() throws Exception {
		// An object wrapped under its type key ("review") gives one operation, an insert, since
		// review 20 is not among the seeded rows.
		List<ContentProviderOperation> ops = apply(mMapper.mapFromString(
				"{\"review\":{\"id\":20,\"rating\":5,\"body\":\"Short lines\",\"reviewable_id\":2,\"reviewable_type\":\"Airport\",\"mood\":\"happy\"}}", mContext));
		assertEquals(1, ops.size());
		assertTrue(ops.get(0).isInsert());
		assertEquals(List.of("5|Short lines"), rows(Reviews.buildReviewPkUri(20), Reviews.RATING, Reviews.BODY));
	}

	@Test
	public void arrayUpdatesKnownObjectsAndInsertsNewOnes() throws Exception {
		// Array elements map in order: review 1 already exists, so it is updated and keeps its
		// seeded rating 4 while the body changes; review 21 is new and inserted.
		List<ContentProviderOperation> ops = apply(mMapper.mapFromString("[{\"review\":{\"id\":1,\"body\":\"Updated\"}},"
				+ "{\"review\":{\"id\":21,\"body\":\"New\",\"reviewable_id\":3,\"reviewable_type\":\"Airport\"}}]", mContext));
		assertTrue(ops.get(0).isUpdate());
		assertTrue(ops.get(1).isInsert());
		assertEquals(List.of("4|Updated"), rows(Reviews.buildReviewPkUri(1), Reviews.RATING, Reviews.BODY));
		assertEquals(List.of("New"), rows(Reviews.buildReviewPkUri(21), Reviews.BODY));
	}

	@Test
	public void valuesConvertGmtTimestampsAndBooleansAndSkipNulls() throws Exception {
		Uri review = Reviews.buildReviewPkUri(1);
		// This object is not wrapped; the target uri picks the row. created_at becomes epoch
		// milliseconds, true becomes 1, and the null creator_login is skipped, so the row keeps
		// its earlier login.
		apply(mMapper.mapFromString("{\"id\":1,\"created_at\":\"2024-05-03T08:00:00Z\",\"is_draft\":true,"
				+ "\"body\":\"Open 2024-05-03\",\"creator_login\":null}", review, mContext));
		// The expected value comes from the same UTC instant, so the check does not depend on the
		// host's time zone.
		long expected = Instant.parse("2024-05-03T08:00:00Z").toEpochMilli();
		assertEquals(List.of(expected + "|1|Open 2024-05-03|jetsetter"),
				rows(review, Reviews.CREATED_AT, Reviews.IS_DRAFT, Reviews.BODY, Reviews.USER_LOGIN));
	}

	@Test
	public void seederFillsTablesFromCsvAssets() {
		// Keys are asset names mapped to the contract class whose table they fill; "reviews" and
		// "service_locations" are given without an extension.
		Map<String, Class<?>> files = new Hashtable<String, Class<?>>();
		files.put("ads.csv", GGProviderContract.Ads.class);
		files.put("airports.csv", Airports.class);
		files.put("checkpoints.csv", GGProviderContract.Checkpoints.class);
		files.put("photos.csv", GGProviderContract.Photos.class);
		files.put("reviews", Reviews.class);
		files.put("service_locations", ServiceLocations.class);
		files.put("wait_times.csv", GGProviderContract.WaitTimes.class);
		files.put("zones.csv", Zones.class);
		// Seeding runs in the background; the toast awaited next marks its end.
		new RestObjectSeeder(mContext).seedDatabaseWithFilenamesAndClasses(files);
		AppTestSupport.await(() -> "Pre-seed complete!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("DEN|1"), rows(Airports.buildAirportPkUri(4), Airports.CODE, Airports.REVIEWS_ENABLED));
		assertEquals(List.of("4|Airport"), rows(Reviews.buildReviewPkUri(8), Reviews.REVIEWABLE_ID, Reviews.REVIEWABLE_TYPE));
		assertEquals(List.of("Concourse A"), rows(Zones.buildZonePkUri(8), Zones.NAME));
		assertEquals(List.of("Mile High Burgers"), rows(ServiceLocations.buildServiceLocationPkUri(10), ServiceLocations.NAME));
	}

	@Test
	public void jsonReplyWithoutBodyGivesItsReasonPhrase() {
		// Status 422 with a JSON content type but no entity at all.
		BasicHttpResponse reply = new BasicHttpResponse(HttpVersion.HTTP_1_1, 422, "Unprocessable Entity");
		reply.setHeader("Content-Type", "application/json; charset=utf-8");
		RestResponse response = new RestResponse(new HttpPost("http://127.0.0.1/users.json"), reply);
		// With no body to parse, getBodyAsJSON gives null and the error message falls back to the
		// status line's reason phrase.
		assertNull(response.getBodyAsJSON());
		assertEquals("Unprocessable Entity", response.getErrorMessage());
	}
}
