package com.lorrirex.android.model;

import static com.lorrirex.android.AppTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.AddReviewActivity;
import com.lorrirex.android.ui.AirportDetailActivity;
import com.lorrirex.android.ui.ConnectActivity;
import com.lorrirex.android.ui.HighFlyerListActivity;
import com.lorrirex.android.ui.KayakLoginActivity;
import com.lorrirex.android.ui.SegmentDetailActivity;
import com.lorrirex.android.ui.SharingActivity;
import com.lorrirex.android.ui.SharingResultsActivity;
import com.lorrirex.android.ui.TripListActivity;
import com.lorrirex.backend.BackendServer;
import com.lorrirex.backend.SignInServices;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Check-in, sharing with points, the leaderboard and connecting the sign-in services, each through
 * its screens against the backend stand-in and its sign-in services. A front server logs every call
 * the app makes ("METHOD /path?query CODE") and hands it to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
	private BackendServer mServer;
	private HttpServer mFront;
	/**
	 * The front's handler thread appends while the test thread reads, hence a synchronized list
	 * that called also locks while it iterates.
	 */
	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
	private Context mContext;

	/** Starts the stand-in behind a logging front and signs in as LoginActivity does. */
	public static HttpServer startFront(BackendServer server, List<String> calls) throws Exception {
		// Port 0 takes any free port; a backlog of 0 leaves the queue length to the system
		// default.
		HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		front.createContext("/", exchange -> {
			String call = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			server.handle(exchange);
			calls.add(call + " " + exchange.getResponseCode());
		});
		front.start();
		AppTestSupport.seed();
		System.setProperty("api.base.url", "http://127.0.0.1:" + front.getAddress().getPort());
		Context context = RuntimeEnvironment.getApplication();
		// No listener is passed, so the test polls for the signed-in state instead of being called
		// back.
		User.login(BackendServer.SEED_LOGIN, BackendServer.SEED_PASSWORD, context, null);
		await(() -> User.getCurrentUser(context).isAuthenticated());
		// Screens started so far (the home screen) are no test's concern.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		return front;
	}

	public static void stopFront(HttpServer front, BackendServer server) {
		// Draining comes first, so no queued request reaches a server that has already stopped.
		AppTestSupport.drainBackgroundTasks();
		front.stop(0);
		server.stop();
		System.clearProperty("api.base.url");
		// The token and the cached user are cleared so the next test's setUp starts signed out.
		RestClient.getSharedClient(null, RuntimeEnvironment.getApplication()).setAccessToken(null);
		User.onLowMemory();
	}

	@Before
	public void setUp() throws Exception {
		mServer = BackendServer.start(0);
		mFront = startFront(mServer, mCalls);
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		stopFront(mFront, mServer);
	}

	private User user() {
		return User.getCurrentUser(mContext);
	}

	/** Whether a logged call holds every part. */
	public static boolean called(List<String> calls, String... parts) {
		// Locks the list while iterating, because the front may add a call at the same moment.
		synchronized (calls) {
			for (String call : calls) {
				boolean all = true;
				for (String part : parts) {
					// Each part need only appear somewhere in the same call, in any order, so a
					// query string can be matched piece by piece.
					all = all && call.contains(part);
				}
				if (all) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean called(String... parts) {
		return called(mCalls, parts);
	}

	/** A call of the test's own, straight to the stand-in; returns the JSON answer. */
	private JSONObject call(String method, String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getBaseUrl() + path).openConnection();
		connection.setRequestMethod(method);
		if (form != null) {
			connection.setDoOutput(true);
			// Writing the form sends it as the request body for both the POST and the PUT calls.
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Any status of 300 or above fails, with method, path and code in the message.
		assertTrue(method + " " + path + " " + connection.getResponseCode(), connection.getResponseCode() < 300);
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the action bar button with the given description. */
	private static void clickAction(Activity activity, int description) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches on content description; the first match is clicked, and with none get(0) throws.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	public static Intent awaitStarted(Activity activity) {
		// Waits until anything was started; getNextStartedActivity then consumes that intent.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens SFO's detail screen once its name has loaded, with Facebook connected. */
	private AirportDetailActivity openAirportWithFacebook() {
		ConnectActivity connect = start(ConnectActivity.class, null);
		connect.findViewById(R.id.facebook_connect_button).performClick();
		// Connecting Facebook completes within the click, with no waiting needed.
		assertTrue(user().getFacebookAdapter().isAuthenticated());
		AirportDetailActivity airport = start(AirportDetailActivity.class,
				new Intent().putExtra("airportId", 1).putExtra("airportCode", "SFO"));
		// The loaded name shows the airport's data is in place before any action is taken.
		await(() -> text(airport, R.id.airport_name_label).length() > 0);
		return airport;
	}

	/** Presses Share on the sharing screen the intent opens and returns the results screen. */
	private SharingResultsActivity share(Intent sharing) {
		SharingActivity screen = start(SharingActivity.class, sharing);
		screen.findViewById(R.id.share_button).performClick();
		// The results screen is built from the intent that the sharing screen started.
		return start(SharingResultsActivity.class, awaitStarted(screen));
	}

	@Test
	public void checkInSharedOnFacebookShowsItsPoints() {
		AirportDetailActivity airport = openAirportWithFacebook();
		clickAction(airport, R.string.check_in_button_label);
		SharingResultsActivity results = share(awaitStarted(airport));

		assertEquals("+10", text(results, R.id.sharing_results_event_score_label));
		assertEquals("+5", text(results, R.id.sharing_results_sharing_score_label));
		// The footer is the sum of the event and sharing scores: 10 + 5 = 15.
		assertEquals("+15", text(results, R.id.sharing_results_score_footer_label));
		assertEquals(results.getString(R.string.sharing_results_status_success), text(results, R.id.sharing_results_facebook_label));
		assertTrue(called("POST /high_flyers/facebooked.json 201"));
		// The local scores table also records the check-in's 10 points for this user.
		Cursor scores = mContext.getContentResolver().query(GGProviderContract.Scores.CONTENT_URI, new String[] { "points" },
				"user_id=? AND event='check_in'", new String[] { String.valueOf(user().getUserId()) }, null);
		assertTrue(scores.moveToFirst());
		assertEquals(10, scores.getInt(0));
		scores.close();
	}

	@Test
	public void reviewFromAirportSharedOnFacebookEarnsPointsThere() {
		AirportDetailActivity airport = openAirportWithFacebook();
		clickAction(airport, R.string.menu_add_review);
		AddReviewActivity review = start(AddReviewActivity.class, awaitStarted(airport));
		((RatingBar) review.findViewById(R.id.rating_view)).setRating(4);
		review.findViewById(R.id.add_review_button).performClick();
		SharingResultsActivity results = share(awaitStarted(review));

		// A review shared on Facebook earns the same +5 sharing score as a check-in.
		assertEquals("+5", text(results, R.id.sharing_results_sharing_score_label));
		assertTrue(called("POST /high_flyers/facebooked.json 201"));
	}

	@Test
	public void highFlyersRankServerPointsGloballyAmongFriendsAndAtAnAirport() throws Exception {
		// Another flyer checks in twice at SFO and has Facebook id 777; the signed-in user checks
		// in once at BOS.
		JSONObject other = call("POST", "/users.json", "user[login]=skyhopper&user[password]=secret2&user[email_address]=sky@example.com")
				.getJSONObject("user");
		String otherToken = "access_token=" + other.getString("single_access_token");
		call("POST", "/airports/1/check_in.json", otherToken);
		call("POST", "/airports/1/check_in.json", otherToken);
		call("PUT", "/users/" + other.getInt("id") + ".json", otherToken + "&user[facebook_id]=777");
		// Two check-ins give skyhopper 20 and one gives the seed user 10, the totals the list is
		// expected to show.
		call("POST", "/airports/2/check_in.json", "access_token=" + user().getAccessToken());

		HighFlyerListActivity list = start(HighFlyerListActivity.class, null);
		await(() -> "skyhopper 20, traveller 10".equals(rows(list)));
		ListAdapter month = list.getListAdapter();
		// Selects position 1 of the period control, which the log check below ties to
		// period=all_time.
		list.onItemSelected(null, null, 1, 1);
		// The rows stay the same across periods, so only a new adapter shows that the reload
		// happened.
		await(() -> list.getListAdapter() != month);
		assertEquals("skyhopper 20, traveller 10", rows(list));
		assertTrue(called("GET /high_flyers?", "period=all_time", " 200"));

		// Friends come from the Facebook session; the stand-in's user has none, so one is added.
		user().getFacebookAdapter().authenticate(list);
		// With friend id 777 added, the friends list should hold only skyhopper.
		user().getFacebookAdapter().getFacebookFriendIds().add(new BasicNameValuePair("facebook_friend_ids[]", "777"));
		ListAdapter allTime = list.getListAdapter();
		((RadioGroup) list.findViewById(R.id.segmentedControl)).check(R.id.friends_high_flyers);
		// Checking the friends button posts the friend ids, and the answer replaces the adapter.
		await(() -> list.getListAdapter() != allTime);
		assertEquals("skyhopper 20", rows(list));
		assertTrue(called("POST /high_flyers/facebook_friends 200"));

		HighFlyerListActivity bos = start(HighFlyerListActivity.class, new Intent().putExtra("airportId", 2).putExtra("airportCode", "BOS"));
		// For BOS only the seed user's single check-in counts.
		await(() -> "traveller 10".equals(rows(bos)));
	}

	private static String rows(HighFlyerListActivity list) {
		StringBuilder rows = new StringBuilder();
		// A null adapter counts as no rows, so await can poll before the first load.
		for (int i = 0; list.getListAdapter() != null && i < list.getListAdapter().getCount(); i++) {
			HighFlyer flyer = (HighFlyer) list.getListAdapter().getItem(i);
			rows.append(i > 0 ? ", " : "").append(flyer.getUserLogin()).append(' ').append(flyer.getPoints());
		}
		return rows.toString();
	}

	/** Plays the browser: opens the sign-in page the app started and hands its redirect back. */
	private static void connectThroughBrowser(ActivityController<ConnectActivity> controller, int button) throws Exception {
		controller.get().findViewById(button).performClick();
		// The started intent's data is the sign-in page URL; redirects are not followed, so the
		// 302 and its Location can be read.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(controller.get()).getNextStartedActivity().getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// The redirect target comes back as a new VIEW intent, as if the browser had returned to
		// the app.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
	}

	/**
	 * Waits for the user sync a connection starts and for the app to store its answer (AsyncTasks
	 * run one at a time); returns the user the stand-in then holds.
	 */
	private JSONObject awaitSyncedUser() throws Exception {
		// Waits for the app's PUT of the user to be answered with 200.
		await(() -> called("PUT /users/" + user().getUserId() + ".json 200"));
		// Clearing the log makes the next call of this method wait for a new PUT, not match this
		// one.
		mCalls.clear();
		AppTestSupport.drainBackgroundTasks();
		return call("GET", "/users/" + user().getUserId() + ".json?access_token=" + user().getAccessToken(), null).getJSONObject("user");
	}

	private static int drawable(Activity activity, int id) {
		// The resource the drawable came from tells the connect icon apart from the log-out icon.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void twitterAndFoursquareConnectThroughTheirSignInPagesAndDisconnect() throws Exception {
		ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
		ConnectActivity connect = controller.get();
		connectThroughBrowser(controller, R.id.twitter_connect_button);
		assertEquals(R.drawable.ic_logout_twitter, drawable(connect, R.id.twitter_connect_button));
		assertEquals(user().getTwitterOAuthToken(), awaitSyncedUser().getString("twitter_oauth_token_key"));
		connectThroughBrowser(controller, R.id.foursquare_connect_button);
		assertEquals(R.drawable.ic_logout_foursquare, drawable(connect, R.id.foursquare_connect_button));
		assertEquals(user().getFoursquareOAuthToken(), awaitSyncedUser().getString("foursquare_oauth_token"));

		connect.findViewById(R.id.twitter_connect_button).performClick();
		assertEquals(R.drawable.ic_connect_twitter, drawable(connect, R.id.twitter_connect_button));
		assertEquals("0", awaitSyncedUser().getString("twitter_oauth_token_key"));
		connect.findViewById(R.id.foursquare_connect_button).performClick();
		assertEquals("0", awaitSyncedUser().getString("foursquare_oauth_token"));
		assertFalse(user().getFoursquareAdapter().isAuthenticated());
	}

	@Test
	public void twitterAndTripItConnectionsFinishWhenLowMemoryRebuiltTheirAdapters() throws Exception {
		ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
		for (int button : new int[] { R.id.twitter_connect_button, R.id.tripit_connect_button }) {
			controller.get().findViewById(button).performClick();
			URL page = new URL(shadowOf(controller.get()).getNextStartedActivity().getDataString());
			// Memory runs low while the browser shows the page: the new adapter restores the
			// request token, which is no connection yet.
			((GGApplication) mContext).onLowMemory();
			// Fetched after onLowMemory, so this is the rebuilt adapter, the one the callback must
			// complete.
			SharingAdapter adapter = (button == R.id.twitter_connect_button) ? user().getTwitterAdapter() : user().getTripItAdapter();
			assertFalse(adapter.isAuthenticated());
			HttpURLConnection redirect = (HttpURLConnection) page.openConnection();
			redirect.setInstanceFollowRedirects(false);
			// getHeaderField opens the connection itself; with redirects off it reads the page's
			// Location.
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.getHeaderField("Location"))));
			assertTrue(adapter.isAuthenticated());
		}
		assertEquals(R.drawable.ic_logout_twitter, drawable(controller.get(), R.id.twitter_connect_button));
		assertEquals(R.drawable.ic_logout_tripit, drawable(controller.get(), R.id.tripit_connect_button));
	}

	@Test
	public void lowMemoryWhileAnAirportIsShownLeavesNoLocationUpdatesOnceItStops() {
		ActivityController<AirportDetailActivity> airport = Robolectric.buildActivity(AirportDetailActivity.class,
				new Intent().putExtra("airportId", 1).putExtra("airportCode", "SFO")).setup();
		ShadowLocationManager locations = shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
		// A shown airport registers location listeners.
		assertFalse(locations.getLocationUpdateListeners().isEmpty());
		((GGApplication) mContext).onLowMemory();
		airport.pause().stop();
		// After low memory, stopping still removes every listener the screen had registered.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		airport.restart().resume();
		// Coming back registers the listeners again on the same screen.
		assertFalse(locations.getLocationUpdateListeners().isEmpty());
		airport.pause().stop();
	}

	/** Opens the trips tab once it lists the rows; returns the flights it shows, in order. */
	private static String trips(int rows) {
		TripListActivity trips = start(TripListActivity.class, null);
		ListView lv = trips.getListView();
		// Waits until the list shows exactly the expected number of rows.
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		StringBuilder flights = new StringBuilder();
		for (int i = 0; i < rows; i++) {
			// getView builds each row directly, so its codes can be read without laying out the
			// list.
			View row = lv.getAdapter().getView(i, null, lv);
			flights.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.airport_codes_label)).getText());
		}
		// Clicking the last row opens its segment, whose cities end the returned text.
		lv.performItemClick(null, rows - 1, 0);
		SegmentDetailActivity segment = start(SegmentDetailActivity.class, awaitStarted(trips));
		await(() -> text(segment, R.id.cities_label).length() > 0);
		return flights + "; last: " + text(segment, R.id.cities_label);
	}

	@Test
	public void tripItConnectionFillsTheTripsTab() throws Exception {
		ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
		connectThroughBrowser(controller, R.id.tripit_connect_button);
		assertEquals(R.drawable.ic_logout_tripit, drawable(controller.get(), R.id.tripit_connect_button));
		assertEquals(user().getTripItOAuthToken(), awaitSyncedUser().getString("tripit_oauth_token"));
		// TripIt's three flights appear in this order; the last one is SFO to ORD.
		assertEquals("SFO to BOS, BOS to SFO, SFO to ORD; last: San Francisco to Chicago", trips(3));
	}

	@Test
	public void kayakConnectsWithItsAccountAndFillsTheTripsTab() throws Exception {
		ConnectActivity connect = start(ConnectActivity.class, null);
		connect.findViewById(R.id.kayak_connect_button).performClick();
		// Kayak's login opens for a result, and that intent is reused when the result is handed
		// back.
		Intent login = shadowOf(connect).getNextStartedActivityForResult().intent;
		KayakLoginActivity kayak = start(KayakLoginActivity.class, login);
		((EditText) kayak.findViewById(R.id.kayak_login_edit)).setText(SignInServices.KAYAK_LOGIN);
		((EditText) kayak.findViewById(R.id.kayak_password_edit)).setText("wrong");
		kayak.findViewById(R.id.kayak_login_button).performClick();
		// The button is enabled again once the failed attempt has been answered.
		await(() -> kayak.findViewById(R.id.kayak_login_button).isEnabled());
		assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
		// A wrong password keeps the login screen open.
		assertFalse(kayak.isFinishing());

		((EditText) kayak.findViewById(R.id.kayak_password_edit)).setText(SignInServices.KAYAK_PASSWORD);
		kayak.findViewById(R.id.kayak_login_button).performClick();
		await(() -> kayak.isFinishing());
		// The test runs the two screens separately, so the login's result is passed to
		// ConnectActivity by hand.
		shadowOf(connect).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(R.drawable.ic_logout_kayak, drawable(connect, R.id.kayak_connect_button));
		// The credentials went in the form body, out of the logged URL.
		assertTrue(called("POST /kayak.com/k/ident/apisession 200"));
		// No logged call contains "password=", so the credentials never appeared in a URL.
		assertFalse(called("password="));
		assertEquals(user().getKayakSessionId(), awaitSyncedUser().getString("kayak_session_id"));
		// Kayak's trips differ from TripIt's, which shows the tab lists this connection's flights.
		assertEquals("BOS to ORD, ORD to BOS, ORD to SFO; last: Chicago to San Francisco", trips(3));
	}

	@Test
	public void checkInSharedOnTwitterAndFoursquareReachesBothWithTheMessage() throws Exception {
		ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
		connectThroughBrowser(controller, R.id.twitter_connect_button);
		connectThroughBrowser(controller, R.id.foursquare_connect_button);
		AirportDetailActivity airport = start(AirportDetailActivity.class, new Intent().putExtra("airportId", 1).putExtra("airportCode", "SFO"));
		await(() -> text(airport, R.id.airport_name_label).length() > 0);
		clickAction(airport, R.string.check_in_button_label);
		SharingActivity screen = start(SharingActivity.class, awaitStarted(airport));
		((EditText) screen.findViewById(R.id.sharing_message_edit)).setText("Made my connection");
		screen.findViewById(R.id.share_button).performClick();
		SharingResultsActivity results = start(SharingResultsActivity.class, awaitStarted(screen));

		String shared = results.getString(R.string.sharing_results_status_success);
		assertEquals(shared, text(results, R.id.sharing_results_twitter_label));
		assertEquals(shared, text(results, R.id.sharing_results_foursquare_label));
		// Sharing to two services gives +10, twice the +5 of the single Facebook share above.
		assertEquals("+10", text(results, R.id.sharing_results_sharing_score_label));
		SignInServices services = mServer.getSignInServices();
		assertTrue(services.getPosts("twitter").get(0).startsWith("Made my connection"));
		assertTrue(services.getPosts("foursquare").get(0).startsWith("Made my connection"));
	}
}
