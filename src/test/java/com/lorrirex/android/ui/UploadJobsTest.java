/*
 * Drives the photo, amenity and ad screens under Robolectric against a backend started fresh for
 * each test, and checks which HTTP calls reached it by reading the call log kept by the front
 * server from SharingJobsTest. Each test opens screens, fills fields, clicks, or feeds a camera or
 * gallery result, then waits until an entry of the form "METHOD path status" appears in the log.
 * setUp starts the backend and then the front, and tearDown stops both. Photo tests register a
 * content provider under the media store authority, so the camera writes to a file that the test
 * itself fills.
 */
package com.lorrirex.android.ui;

import static com.lorrirex.android.AppTestSupport.await;
import static com.lorrirex.android.model.SharingJobsTest.awaitStarted;
import static com.lorrirex.android.model.SharingJobsTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lorrirex.android.R;
import com.lorrirex.android.model.SharingJobsTest;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Photos, amenity requests and reports, and ad events, each through its screens against the
 * backend stand-in behind SharingJobsTest's logging front.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
	private BackendServer mServer;
	private HttpServer mFront;
	/**
	 * Handed to the front, which records calls into it while tests poll it from their own thread;
	 * the synchronized wrapper keeps those reads and writes consistent. JUnit builds a new
	 * instance for each test, so every test starts with an empty list.
	 */
	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// The front is built around this server, so the server must start first.
		mServer = BackendServer.start(0);
		mFront = SharingJobsTest.startFront(mServer, mCalls);
	}

	@After
	public void tearDown() {
		SharingJobsTest.stopFront(mFront, mServer);
	}

	/**
	 * Blocks until the log holds the given entry, e.g. "POST /airports/1/photos 201" for an
	 * airport photo upload answered with status 201.
	 */
	private void awaitCall(String call) {
		await(() -> SharingJobsTest.called(mCalls, call));
	}

	/**
	 * Extras that open a place screen for service location 1 in zone 2 of airport 1, which is why
	 * the expected paths read /airports/1/zones/2/service_locations/1; adCount is passed as 1.
	 */
	private static Intent place() {
		return new Intent().putExtra("serviceLocationId", 1).putExtra("airportId", 1).putExtra("zoneId", 2).putExtra("adCount", 1);
	}

	/**
	 * The media store, which Android asks to scan the file a camera intent names (file URIs are
	 * allowed at this app's target SDK). It answers with the file's own URI, so the camera writes
	 * where the app will read.
	 */
	public static class MediaStub extends ContentProvider {
		/**
		 * Answers every call, whatever its method, with the file URI built from arg as the path.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Yields no cursor, so any query the app makes here gets null.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The media store for an image it holds no file path for, as one kept only online. */
	public static class NoPathMediaStub extends MediaStub {
		/**
		 * Gives one row with a null value for whatever is asked; the projection must name exactly
		 * one column, because the row carries exactly one value.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor row = new MatrixCursor(projection);
			row.addRow(new Object[] { null });
			return row;
		}
	}

	/** Takes a new photo from the screen's photo dialog; the camera writes a small JPEG where asked. */
	private static void takePhoto(Activity screen) throws Exception {
		// Registered before the click so that the scan of the camera's output path reaches
		// MediaStub.
		Robolectric.setupContentProvider(MediaStub.class, MediaStore.AUTHORITY);
		screen.findViewById(R.id.default_photo).performClick();
		// In the photo dialog, the negative button is the one that opens the camera.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the queued main-looper work so the camera intent has been started before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The app names its output file through EXTRA_OUTPUT, and the test writes there as the
		// camera would.
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The directory may not exist yet in the test file system, and ImageIO would fail to
		// create the file.
		file.getParentFile().mkdirs();
		// An 8x8 all-black RGB image is enough to make a valid JPEG for the upload to read.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// RESULT_OK with no data intent leaves the app to read the file it named itself.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	@Test
	public void photosUploadToAnAirportAndToAPlaceOpenedFromABookmark() throws Exception {
		// An upload from the airport screen is expected to show up as POST /airports/1/photos.
		takePhoto(start(AirportDetailActivity.class, new Intent().putExtra("airportId", 1).putExtra("airportCode", "SFO")));
		awaitCall("POST /airports/1/photos 201");

		// A ServiceLocation bookmark for place 1, owned by the current user, so the bookmarks tab
		// has a row to open.
		ContentValues bookmark = new ContentValues();
		bookmark.put("bookmark_id", 0);
		bookmark.put("bookmarkable_id", 1);
		bookmark.put("bookmarkable_type", "ServiceLocation");
		bookmark.put("user_id", User.getCurrentUser(RuntimeEnvironment.getApplication()).getUserId());
		RuntimeEnvironment.getApplication().getContentResolver().insert(GGProviderContract.Bookmarks.CONTENT_URI, bookmark);
		BookmarkListActivity bookmarks = start(BookmarkListActivity.class, null);
		((RadioGroup) bookmarks.findViewById(R.id.segmentedControl)).check(R.id.service_location_bookmarks);
		// The adapter's cursor may still be unset right after the tab switch, so the test waits
		// for a non-empty one before clicking.
		await(() -> ((CursorAdapter) bookmarks.getListAdapter()).getCursor() != null
				&& ((CursorAdapter) bookmarks.getListAdapter()).getCursor().getCount() > 0);
		// Clicking row 0 starts the place screen; awaitStarted returns its intent, and start opens
		// it.
		bookmarks.getListView().performItemClick(null, 0, 0);
		takePhoto(start(ServiceLocationDetailActivity.class, awaitStarted(bookmarks)));
		awaitCall("POST /airports/1/zones/2/service_locations/1/photos 201");

		// With the server out of reach, the upload says it failed instead of thanking.
		System.setProperty("api.base.url", "http://127.0.0.1:1");
		takePhoto(start(AirportDetailActivity.class, new Intent().putExtra("airportId", 1).putExtra("airportCode", "SFO")));
		// Taken from the app's own resources, so the check follows whatever the failure text is.
		String failed = RuntimeEnvironment.getApplication().getString(R.string.add_photo_failure);
		await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void adPreviewsAndTheAdScreenThrowTheirEvents() {
		start(ServiceLocationListActivity.class, new Intent().putExtra("airportId", 1).putExtra("airportCode", "SFO"));
		// Opening the place list on its own throws a preview event for ad 1.
		awaitCall("POST /airports/1/ads/1/throw_preview_event.json 201");

		ServiceLocationDetailActivity place = start(ServiceLocationDetailActivity.class, place());
		((RadioGroup) place.findViewById(R.id.segmentedControl)).check(R.id.ads);
		// Switching the place screen to its ads tab throws the place-level preview event.
		awaitCall("POST /airports/1/zones/2/service_locations/1/ads/1/throw_sl_preview_event.json 201");
		// Waits for the ad rows to load before clicking the first one.
		await(() -> place.getListView().getCount() > 0);
		place.getListView().performItemClick(null, 0, 0);
		// Opening the ad screen from that click throws the full event.
		start(AdActivity.class, awaitStarted(place));
		awaitCall("POST /airports/1/zones/2/service_locations/1/ads/1/throw_full_event.json 201");
	}

	@Test
	public void amenityRequestAndUpdateReachTheServer() {
		ServiceLocationListActivity list = start(ServiceLocationListActivity.class,
				new Intent().putExtra("airportId", 1).putExtra("airportCode", "SFO").putExtra("airportName", "San Francisco"));
		// The menu item starts the add screen, and awaitStarted returns the intent it used.
		shadowOf(list).clickMenuItem(R.id.add_amenity);
		AddServiceLocationActivity add = start(AddServiceLocationActivity.class, awaitStarted(list));
		((EditText) add.findViewById(R.id.add_amenity_name_edit)).setText("Juice Stand");
		((EditText) add.findViewById(R.id.add_amenity_category_edit)).setText("Drinks");
		((EditText) add.findViewById(R.id.add_amenity_location_edit)).setText("Gate B2");
		add.findViewById(R.id.add_amenity_button).performClick();
		// The log is checked right after this without waiting, so the test counts on the screen
		// finishing only once the request has been answered.
		await(add::isFinishing);
		assertTrue(SharingJobsTest.called(mCalls, "POST /airports/1/service_location_requests.json 201"));

		ServiceLocationDetailActivity place = start(ServiceLocationDetailActivity.class, place());
		shadowOf(place).clickMenuItem(R.id.update_amenity);
		EditServiceLocationActivity edit = start(EditServiceLocationActivity.class, awaitStarted(place));
		((EditText) edit.findViewById(R.id.edit_amenity_details_edit)).setText("Closed for renovation");
		edit.findViewById(R.id.edit_amenity_button).performClick();
		await(edit::isFinishing);
		// An amenity update is sent as a support incident request to the airport, not to the
		// place's own path.
		assertTrue(SharingJobsTest.called(mCalls, "POST /airports/1/support_incident_requests.json 201"));
	}

	@Test
	public void aPhotoTakenWhileTheScreenIsRecreatedUploadsAndAPickWithNoPathDoesNot() throws Exception {
		// The no-path provider serves both halves of this test: its inherited call still answers
		// the camera scan, and its query gives the gallery pick a null path.
		Robolectric.setupContentProvider(NoPathMediaStub.class, MediaStore.AUTHORITY);
		ActivityController<AirportDetailActivity> airport = Robolectric.buildActivity(AirportDetailActivity.class,
				new Intent().putExtra("airportId", 1).putExtra("airportCode", "SFO")).setup();
		airport.get().findViewById(R.id.default_photo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(airport.get()).getNextStartedActivityForResult().intent;
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// Recreating the activity between the camera start and its result checks that the output
		// file survives into the new activity instance.
		airport.recreate();
		// The result goes to the new instance returned by get after the recreation.
		shadowOf(airport.get()).receiveResult(camera, Activity.RESULT_OK, null);
		awaitCall("POST /airports/1/photos 201");

		ServiceLocationDetailActivity place = start(ServiceLocationDetailActivity.class, place());
		place.findViewById(R.id.default_photo).performClick();
		// The neutral button opens a gallery pick instead of the camera.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(place).getNextStartedActivityForResult().intent;
		// The picked URI is the pick intent's data with item 1 appended, and NoPathMediaStub finds
		// only a null path for it.
		shadowOf(place).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "1")));
		shadowOf(Looper.getMainLooper()).idle();
		// The check matches on the path alone, with no method or status, so no photo call for
		// place 1 may appear at all.
		assertFalse(SharingJobsTest.called(mCalls, "/service_locations/1/photos"));
	}

	@Test
	public void amenityUpdateLeftBeforeItsAnswerOrFailing() {
		// Sent, its progress cancelled and the screen left with Back before the answer.
		ActivityController<EditServiceLocationActivity> left =
				Robolectric.buildActivity(EditServiceLocationActivity.class, place()).setup();
		((EditText) left.get().findViewById(R.id.edit_amenity_details_edit)).setText("Closed for renovation");
		left.get().findViewById(R.id.edit_amenity_button).performClick();
		// The request is in flight when its progress dialog is cancelled and the screen is
		// finished, which is the case under test.
		ShadowDialog.getLatestDialog().cancel();
		left.get().finish();
		// After the destroy, any late answer reaches an activity that is already destroyed.
		left.pause().stop().destroy();

		// With the server out of reach, the next update says it failed and can be sent again. Its
		// request runs after the first one, so this also waits for the first answer.
		System.setProperty("api.base.url", "http://127.0.0.1:1");
		EditServiceLocationActivity edit = start(EditServiceLocationActivity.class, place());
		((EditText) edit.findViewById(R.id.edit_amenity_details_edit)).setText("Closed for renovation");
		View send = edit.findViewById(R.id.edit_amenity_button);
		send.performClick();
		// The send button becoming enabled again marks that the failed answer has been handled.
		await(send::isEnabled);
		assertFalse(edit.isFinishing());
		assertEquals("Edit Amenity Failed", ShadowToast.getTextOfLatestToast());
		// The first, abandoned update still reached the server.
		assertTrue(SharingJobsTest.called(mCalls, "POST /airports/1/support_incident_requests.json 201"));
	}
}
