/*
 * Robolectric tests that open the airport, amenity, search, map and photo screens with the intents
 * their callers build, then check the text shown, the intents started and the cursors released.
 * Each screen goes through open, which builds it with its intent and then idles through
 * StartApp.idle, so queries queued at startup have delivered before any assertion. Shown text is
 * compared against the bracketed string StartApp.texts makes from the window's view tree, with
 * star ratings in braces. setUp seeds the provider; a test that needs a signed-in user calls
 * logIn, which also starts the backend server that tearDown stops.
 */
package com.lorrirex.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.R;
import com.lorrirex.android.HostShadows;
import com.lorrirex.android.StartApp;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.backend.BackendServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Airport and amenity screens, each opened with the intent its caller passes, on the preseeded
 * data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.RealAsyncQueryHandler.class)
public class ScreensATest {
	private static final String SFO = "San Francisco International";
	/**
	 * Null until logIn starts a server, so tests that never sign in pass null to stopBackend in
	 * tearDown.
	 */
	private BackendServer mServer;

	@Before
	public void setUp() {
		AppTestSupport.seed();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopBackend(mServer);
	}

	/**
	 * The server is started first and the login uses its seed credentials; the second assert
	 * checks that the stored current user is authenticated, not only that the call returned true.
	 */
	private void logIn() throws Exception {
		mServer = AppTestSupport.startBackend();
		assertTrue(User.loginSynchronously(BackendServer.SEED_LOGIN, BackendServer.SEED_PASSWORD, RuntimeEnvironment.getApplication()));
		assertTrue(User.getCurrentUser(RuntimeEnvironment.getApplication()).isAuthenticated());
	}

	/**
	 * Runs create, start, resume and the visible step with the given intent, then idles so the
	 * screen's first queries have finished before the caller inspects it.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		T activity = Robolectric.buildActivity(c, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		StartApp.idle();
	}

	private static String shown(Activity a) {
		return StartApp.texts(a.getWindow().getDecorView());
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Strips the .ui. package part from the short class name, so .ui.AirportDetailActivity becomes
	 * AirportDetailActivity.
	 */
	private static String target(Intent intent) {
		return intent.getComponent().getShortClassName().replace(".ui.", "");
	}

	private static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	private static void segment(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Builds the row's view from the adapter and clicks with its position and row id, so the item
	 * listener gets what a real tap would pass even when the row is not laid out.
	 */
	private static void row(ListActivity a, int position) {
		ListView list = a.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** Clicks the action bar button described by the string resource. */
	private static void actionButton(Activity a, int descId) {
		// Action bar buttons are matched by content description against the resource's text; the
		// first match is clicked, and with no match get(0) throws IndexOutOfBoundsException.
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(descId), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	private static void menu(Activity a, int id) {
		// clickMenuItem returns false when no item with that id is in the menu, so the assert
		// fails on a missing entry.
		assertTrue(shadowOf(a).clickMenuItem(id));
	}

	private static Cursor cursor(ListActivity a) {
		// Assumes a CursorAdapter; a list backed by another adapter throws ClassCastException
		// here.
		return ((CursorAdapter) a.getListAdapter()).getCursor();
	}

	/** Opens the screen, shows each segment, then ends it: every cursor its lists held is closed. */
	private static void assertCursorsClosedAtEnd(ActivityController<? extends ListActivity> screen, int... segments) {
		// The starting segment's cursor is recorded, then each clicked segment's cursor after its
		// click, so cursors replaced by a segment change are checked as well as the last one.
		ListActivity a = screen.setup().get();
		idle();
		ArrayList<Cursor> held = new ArrayList<Cursor>(Arrays.asList(cursor(a)));
		for (int id : segments) {
			segment(a, id);
			held.add(cursor(a));
		}
		// Pause, stop and destroy run in lifecycle order before the checks, so a cursor may be
		// closed at any of those steps.
		screen.pause().stop().destroy();
		for (Cursor c : held) {
			assertTrue(a.getClass().getSimpleName(), c.isClosed());
		}
	}

	@Test
	public void airportLinkOpensAirportOrToastsUnknownCode() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/SFO"));
		// Resolving through the package manager proves the manifest routes such links to
		// LaunchActivity before the launch is tried.
		assertEquals(LaunchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		// AppTestSupport.launch returns the intent the launch started; a known code leads to the
		// detail with the airport's id and code as extras.
		Intent started = AppTestSupport.launch(link);
		assertEquals("AirportDetailActivity", target(started));
		assertEquals(1, started.getIntExtra("airportId", 0));
		assertEquals("SFO", started.getStringExtra("airportCode"));

		// An unknown code falls back to the home tabs, and the toast holds the code in upper case:
		// XYZ for the lowercase xyz link.
		assertEquals("HomeTabActivity", target(AppTestSupport.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/xyz")))));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("XYZ"));
	}

	@Test
	public void homeShowsFourTabsWithAirportsFirst() {
		// A later launch goes straight on to the home screen.
		HomeTabActivity home = open(HomeTabActivity.class, AppTestSupport.launch(null));
		// Each tag's indicator must hold a tab image, and its content intent must name the
		// expected screen, which is then opened to show it starts with that intent.
		TabHost tabs = home.getTabHost();
		String[] tags = { "airports", "trips", "highflyers", "account" };
		Class<?>[] screens = { AirportListActivity.class, TripListActivity.class, HighFlyerListActivity.class, AccountListActivity.class };
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tags[i]);
			assertNotNull(((ImageView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabImage)).getDrawable());
			Intent content = shadowOf(spec).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
			assertNotNull(open(screens[i].asSubclass(Activity.class), content));
		}
		// After setup the first tab, airports, is the current one.
		assertEquals("airports", tabs.getCurrentTabTag());
	}

	@Test
	public void airportListShowsSegmentsRowsAndMenuLinks() throws Exception {
		AirportListActivity list = open(AirportListActivity.class, intent(AirportListActivity.class));
		// Nearby with no location fix lists every airport, by name.
		assertTrue(shown(list), shown(list).contains("[BOS][Boston Logan International][ORD][Chicago O'Hare International][SFO][" + SFO + "]"));
		// Signed out, the bookmarked and trip segments are hidden.
		assertEquals(View.GONE, list.findViewById(R.id.bookmarked_airports).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.trip_airports).getVisibility());
		// A fix near Boston narrows nearby to Boston Logan.
		Location boston = new Location(LocationManager.GPS_PROVIDER);
		// A fix near Boston Logan with a current time and a small accuracy radius.
		boston.setLatitude(42.36);
		boston.setLongitude(-71.01);
		boston.setAccuracy(50);
		boston.setTime(System.currentTimeMillis());
		// Feeding the fix to the shadow location manager makes the screen query nearby again;
		// idling lets that query deliver before the count.
		shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(boston);
		idle();
		assertEquals(1, list.getListAdapter().getCount());
		assertTrue(shown(list).contains("[BOS][Boston Logan International]"));
		segment(list, R.id.all_airports);
		// The all segment lists the three seeded airports sorted by name, so position 2 is SFO,
		// which the row click then opens.
		assertEquals(3, list.getListAdapter().getCount());

		row(list, 2);
		Intent detail = next(list);
		assertEquals("AirportDetailActivity", target(detail));
		assertEquals("SFO", detail.getStringExtra("airportCode"));
		assertEquals(1, detail.getIntExtra("airportId", 0));

		menu(list, R.id.contact_us);
		// The started intent wraps the mail intent under EXTRA_INTENT, so the action and address
		// are read from that inner intent; tell your friends is read the same way.
		Intent mail = next(list).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		menu(list, R.id.tell_your_friends);
		assertEquals(list.getString(R.string.tell_your_friends_body), ((Intent) next(list).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		menu(list, R.id.privacy_policy);
		// Privacy, terms and credits each start a view of a fixed URL given as the intent's data.
		assertEquals("http://app.example/privacy-policy/", next(list).getDataString());
		menu(list, R.id.terms_of_service);
		assertEquals("http://app.example/mobile_terms_of_service.html", next(list).getDataString());
		menu(list, R.id.credits);
		assertEquals("http://app.example/credits/", next(list).getDataString());

		// A signed-in user with a bookmark gets the bookmarked segment.
		logIn();
		// Bookmark 7 ties airport 2, Boston, to the signed-in user; a new screen is opened after
		// the insert, and its bookmarked segment lists only that airport.
		ContentValues bookmark = new ContentValues();
		bookmark.put("bookmark_id", 7);
		bookmark.put("bookmarkable_id", 2);
		bookmark.put("bookmarkable_type", "Airport");
		bookmark.put("user_id", User.getCurrentUser(list).getUserId());
		list.getContentResolver().insert(GGProviderContract.Bookmarks.CONTENT_URI, bookmark);
		list = open(AirportListActivity.class, intent(AirportListActivity.class));
		segment(list, R.id.bookmarked_airports);
		assertEquals(1, list.getListAdapter().getCount());
		assertTrue(shown(list).contains("[Boston Logan International]"));
		// Each resume queries the bookmarks again; that cursor is closed once read, and only the
		// list's own stays managed.
		ActivityController<AirportListActivity> again = Robolectric.buildActivity(AirportListActivity.class, intent(AirportListActivity.class)).setup();
		idle();
		again.pause().resume();
		idle();
		// After the pause and resume the managed cursors must be exactly the list's current
		// cursor, so a bookmarks cursor left managed would fail here.
		assertEquals(Arrays.asList(cursor(again.get())), shadowOf(again.get()).getManagedCursors());
	}

	@Test
	public void airportSearchListsMatchesAndOpensOne() throws Exception {
		// The list's search button brings up the system search, which starts the list's default
		// searchable with the query.
		AirportListActivity list = open(AirportListActivity.class, intent(AirportListActivity.class));
		// Opening search hides the segmented control.
		list.findViewById(R.id.search_button).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.segmentedControl).getVisibility());
		// The manifest names AirportSearchActivity as the default searchable, so the test opens it
		// directly with ACTION_SEARCH and the query, as the system search would.
		assertEquals(".ui.AirportSearchActivity", list.getPackageManager().getActivityInfo(list.getComponentName(), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable"));
		AirportSearchActivity search = open(AirportSearchActivity.class,
				intent(AirportSearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Boston"));
		// The query echo heads the screen, followed by the single Boston match.
		assertTrue(shown(search), shown(search).contains("[Search: Boston][BOS][Boston Logan International]"));
		assertEquals(1, search.getListAdapter().getCount());
		row(search, 0);
		// The match opens airport 2, Boston.
		assertEquals(2, next(search).getIntExtra("airportId", 0));
	}

	@Test
	public void airportDetailShowsSegmentsAndHandsOn() throws Exception {
		// A wait time of 14 minutes for checkpoint 1 in zone 1 of airport 1, stamped now, gives
		// the 14 mins shown in the terminal row and in the checkpoint segment.
		ContentValues wait = new ContentValues();
		wait.put("wait_time_id", 6);
		wait.put("checkpoint_id", 1);
		wait.put("airport_id", 1);
		wait.put("zone_id", 1);
		wait.put("estimated_time_minutes", 14);
		wait.put("created_at", System.currentTimeMillis());
		RuntimeEnvironment.getApplication().getContentResolver().insert(GGProviderContract.WaitTimes.CONTENT_URI, wait);
		AirportDetailActivity detail = open(AirportDetailActivity.class, intent(AirportDetailActivity.class).putExtra("airportId", 1).putExtra("airportCode", "SFO"));
		String header = shown(detail);
		// The header shows airport 1's name, city, rating and rating count; the terminal row adds
		// zone 1's rating and the average wait from the inserted row.
		assertTrue(header, header.contains("[" + SFO + "][San Francisco, CA US]{4.0 stars}[1 Ratings]"));
		assertTrue(header, header.contains("[Terminal 1]{3.0 stars}[1 Ratings][Avg. wait:][14 mins]"));
		segment(detail, R.id.checkpoints);
		assertTrue(shown(detail), shown(detail).contains("[Checkpoint B]") && shown(detail).contains("[14 mins]"));
		segment(detail, R.id.reviews);
		assertTrue(shown(detail).contains("[Clean, easy to get around and plenty of places to charge a phone.]"));
		segment(detail, R.id.tips);
		assertTrue(shown(detail).contains("[Checkpoint B is quickest before 6am.]"));

		segment(detail, R.id.terminals);
		row(detail, 1);
		assertEquals("ServiceLocationListActivity", target(next(detail)));
		actionButton(detail, R.string.menu_view_map);
		// SFO's map action opens a PDF URL as the intent's data.
		assertEquals("https://maps.example/airports/sfo.pdf", next(detail).getDataString());
		menu(detail, R.id.view_high_flyers);
		assertEquals("HighFlyerListActivity", target(next(detail)));
		menu(detail, R.id.toggle_bookmark);
		// Signed out, the bookmark toggle sends the user to sign-up instead of asking.
		assertEquals("SignupLandingActivity", target(next(detail)));
		// Tapping the default photo asks in a dialog; its positive button opens the photo list
		// with the photographable type Airport.
		detail.findViewById(R.id.default_photo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent photos = next(detail);
		assertEquals("PhotoListActivity", target(photos));
		assertEquals("Airport", photos.getStringExtra("photographableType"));

		logIn();
		// Signed in, the same toggle asks to add; after confirming, asking again offers removal,
		// which shows the bookmark was stored.
		menu(detail, R.id.toggle_bookmark);
		AlertDialog bookmark = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Add Bookmark?", shadowOf(bookmark).getMessage());
		bookmark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		menu(detail, R.id.toggle_bookmark);
		assertEquals("Remove Bookmark?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void zoneDetailShowsRatingReviewsAndTips() {
		ZoneDetailActivity zone = open(ZoneDetailActivity.class, intent(ZoneDetailActivity.class)
				.putExtra("airportId", 1).putExtra("zoneId", 1).putExtra("airportName", SFO).putExtra("airportCode", "SFO"));
		// Zone 1 of airport 1 shows its rating, its rating count and its review.
		assertTrue(shown(zone), shown(zone).contains("[Terminal 1]{3.0 stars}[1 Ratings]"));
		assertTrue(shown(zone).contains("[Gates are fine but seating fills up at rush hour.]"));
		// Zone 6 of airport 3 is opened for its tips segment.
		zone = open(ZoneDetailActivity.class, intent(ZoneDetailActivity.class)
				.putExtra("airportId", 3).putExtra("zoneId", 6).putExtra("airportName", "Chicago O'Hare International").putExtra("airportCode", "ORD"));
		segment(zone, R.id.tips);
		assertTrue(shown(zone), shown(zone).contains("[Free water refill station next to gate B5.]"));
	}

	@Test
	public void amenityListShowsSegmentsAdsMapSearchAndRequest() throws Exception {
		ServiceLocationListActivity list = open(ServiceLocationListActivity.class,
				intent(ServiceLocationListActivity.class).putExtra("airportId", 1).putExtra("airportCode", "SFO"));
		// Airport 1 has three amenities in the default segment.
		assertEquals(3, list.getListAdapter().getCount());
		segment(list, R.id.food_sls);
		// The food segment shows the coffee bar but not the shop; the shops segment shows the shop
		// with the ads banner hidden.
		assertTrue(shown(list), shown(list).contains("[Coffee Bar]") && !shown(list).contains("[Bay Books]"));
		segment(list, R.id.shops_sls);
		assertTrue(shown(list).contains("[Bay Books]"));
		assertEquals(View.GONE, list.findViewById(R.id.ads_banner).getVisibility());
		segment(list, R.id.services_sls);
		assertTrue(shown(list).contains("[Terminal 1 Chair Massage]"));
		segment(list, R.id.all_sls);
		// The all segment's banner counts the ads; tapping it narrows the list to the one ad and
		// relabels the banner with the hide text.
		assertTrue(shown(list).contains("[Show 1 Ads]"));
		list.findViewById(R.id.ads_banner).performClick();
		idle();
		assertEquals(1, list.getListAdapter().getCount());
		assertTrue(shown(list).contains("[" + list.getString(R.string.service_location_list_hide_ads) + "]"));

		// Row 0 of the ads-only list opens the detail for service location 1.
		row(list, 0);
		Intent detail = next(list);
		assertEquals("ServiceLocationDetailActivity", target(detail));
		assertEquals(1, detail.getIntExtra("serviceLocationId", 0));
		actionButton(list, R.string.menu_view_map);
		assertEquals("https://maps.example/airports/sfo.pdf", next(list).getDataString());

		// The search screen reads the airport from SearchManager.APP_DATA, not from top-level
		// extras, and passes the airport name on to the detail it opens.
		Bundle appData = new Bundle();
		appData.putInt("airportId", 1);
		appData.putString("airportCode", "SFO");
		appData.putString("airportName", SFO);
		ServiceLocationSearchActivity search = open(ServiceLocationSearchActivity.class, intent(ServiceLocationSearchActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "coffee").putExtra(SearchManager.APP_DATA, appData));
		assertTrue(shown(search), shown(search).contains("[Search: coffee][Coffee Bar]"));
		row(search, 0);
		assertEquals(SFO, next(search).getStringExtra("airportName"));

		// Adding an amenity needs a signed-in user: signed out it opens sign-up, signed in it
		// opens the add screen with the airport name.
		menu(list, R.id.add_amenity);
		assertEquals("SignupLandingActivity", target(next(list)));
		logIn();
		menu(list, R.id.add_amenity);
		Intent add = next(list);
		assertEquals("AddServiceLocationActivity", target(add));
		assertEquals(SFO, add.getStringExtra("airportName"));
		assertTrue(shown(open(AddServiceLocationActivity.class, add)).contains("[Send Request]"));
	}

	@Test
	public void amenityDetailShowsReviewsAndOpensAdAndUpdate() throws Exception {
		// Opened with an ad count of 1 and zone 2, the detail shows location 1's rating, zone,
		// area, categories and review.
		ServiceLocationDetailActivity detail = open(ServiceLocationDetailActivity.class, intent(ServiceLocationDetailActivity.class)
				.putExtra("serviceLocationId", 1).putExtra("adCount", 1).putExtra("airportCode", "SFO").putExtra("airportName", SFO)
				.putExtra("airportId", 1).putExtra("zoneId", 2));
		assertTrue(shown(detail), shown(detail).contains("{5.0 stars}[1 Ratings][Terminal 1][Boarding Area B][Category:][Coffee, Bakery]"));
		assertTrue(shown(detail).contains("[Best cappuccino in the terminal and the line moves fast.]"));
		// The ads segment's first row starts AdActivity with the tap URL; tapping the ad view
		// opens that URL.
		segment(detail, R.id.ads);
		row(detail, 0);
		Intent ad = next(detail);
		assertEquals("https://ads.example/ads/1/tap", ad.getStringExtra("tapUrl"));
		AdActivity adScreen = open(AdActivity.class, ad);
		adScreen.findViewById(R.id.ad_view).performClick();
		assertEquals("https://ads.example/ads/1/tap", next(adScreen).getDataString());

		logIn();
		// Signed in, the update menu item opens the edit screen for the same location.
		menu(detail, R.id.update_amenity);
		Intent update = next(detail);
		assertEquals(1, update.getIntExtra("serviceLocationId", 0));
		assertTrue(shown(open(EditServiceLocationActivity.class, update)).contains("[Send Update]"));
	}

	@Test
	public void mapAndPhotoGalleryOpen() {
		// Boston has only a map image, which MapActivity shows.
		AirportDetailActivity boston = open(AirportDetailActivity.class, intent(AirportDetailActivity.class).putExtra("airportId", 2).putExtra("airportCode", "BOS"));
		actionButton(boston, R.string.menu_view_map);
		Intent map = next(boston);
		// Boston's map is an image URL passed to MapActivity as an extra, unlike SFO's PDF, which
		// is given as the intent's data.
		assertEquals("https://maps.example/airports/bos.png", map.getStringExtra("mapImageUrl"));
		assertNotNull(open(MapActivity.class, map).findViewById(R.id.map_view));
		PhotoListActivity photos = open(PhotoListActivity.class, intent(PhotoListActivity.class)
				.putExtra("photographableId", 1).putExtra("photographableType", "ServiceLocation"));
		// Service location 1 has one photo in the gallery.
		assertEquals(1, ((Gallery) photos.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void searchZoneAndBookmarkScreensCloseTheirCursorsWhenDestroyed() {
		// The search screen is checked with no segment change; the zone and bookmark screens
		// switch segment once, so the cursor each replaced is checked too.
		assertCursorsClosedAtEnd(Robolectric.buildActivity(AirportSearchActivity.class,
				intent(AirportSearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Boston")));
		assertCursorsClosedAtEnd(Robolectric.buildActivity(ZoneDetailActivity.class, intent(ZoneDetailActivity.class)
				.putExtra("airportId", 1).putExtra("zoneId", 1).putExtra("airportName", SFO).putExtra("airportCode", "SFO")), R.id.tips);
		assertCursorsClosedAtEnd(Robolectric.buildActivity(BookmarkListActivity.class, intent(BookmarkListActivity.class)),
				R.id.service_location_bookmarks);
	}

	@Test
	public void amenitySearchKeepsOneMapButtonWhenResorted() {
		Bundle appData = new Bundle();
		appData.putInt("airportId", 1);
		appData.putString("airportMapPDFUrl", "https://maps.example/airports/sfo.pdf");
		ServiceLocationSearchActivity search = open(ServiceLocationSearchActivity.class, intent(ServiceLocationSearchActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "coffee").putExtra(SearchManager.APP_DATA, appData));
		// Sorting rebuilds the list; after the sort dialog is answered with its negative button,
		// finding exactly one map button shows the action bar did not gain a second one.
		menu(search, R.id.sort_view);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		ArrayList<View> found = new ArrayList<View>();
		search.getWindow().getDecorView().findViewsWithText(found, search.getString(R.string.menu_view_map), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(1, found.size());
	}
}
