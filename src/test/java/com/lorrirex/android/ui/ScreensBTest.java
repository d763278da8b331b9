/*
 * Robolectric tests that open the writing, trips, high flyer, account, sign-up and sharing screens
 * with their callers' extras, act on them, and check the rows written to the provider, the toasts,
 * the intents started and the dialogs. Helpers turn alternating name and value arguments into
 * ContentValues or Intent extras, so each test reads like the call its caller makes. signIn
 * inserts a users row with an access token and calls User.onLowMemory before reading the current
 * user; tests that reach the network start the backend server themselves, and tearDown stops it.
 * Work that finishes later is waited on with await, which polls a list's count, a finishing
 * activity or a toast.
 */
package com.lorrirex.android.ui;

import static com.lorrirex.android.AppTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.R;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.syncadapter.GGAuthenticatorService;
import com.lorrirex.backend.BackendServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens of writing, trips, high flyers, the account tab, sign-up and sharing, each opened
 * from its real start with the extras its caller passes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensBTest {
	private static final String SFO = "San Francisco International";

	/**
	 * The application context: its resolver holds every row the tests write and read, and its
	 * strings supply the expected toast and label texts.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Null unless a test starts the server; tearDown passes it to stopBackend either way.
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

	/** Signs in as a login leaves it: a users row, then the user read back with its account. */
	private void signIn() {
		// User 501's row carries an access token; onLowMemory is called before getCurrentUser, as
		// after each later users update, and the assert shows that the user then read is
		// authenticated.
		mContext.getContentResolver().insert(GGProviderContract.Users.CONTENT_URI, values("user_id", 501,
				"login", "jetsetter", "email_address", "jet@example.com", "access_token", "token501"));
		User.onLowMemory();
		assertTrue(User.getCurrentUser(mContext).isAuthenticated());
	}

	/**
	 * Pairs alternate name then value, and each value is stored as its String.valueOf text, so 501
	 * goes in as "501"; an odd number of arguments throws ArrayIndexOutOfBoundsException at the
	 * last name.
	 */
	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return values;
	}

	private void insert(Uri uri, Object... pairs) {
		mContext.getContentResolver().insert(uri, values(pairs));
	}

	/** The intent a caller builds: its extras as name, value pairs. */
	private Intent intent(Class<?> screen, Object... pairs) {
		// Integer and Boolean values keep their types as extras, so getIntExtra and
		// getBooleanExtra on the screen find them; any other value is cast to String, so a Long
		// would throw ClassCastException.
		Intent intent = new Intent(mContext, screen);
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			if (value instanceof Integer) {
				intent.putExtra((String) pairs[i], (Integer) value);
			} else if (value instanceof Boolean) {
				intent.putExtra((String) pairs[i], (Boolean) value);
			} else {
				intent.putExtra((String) pairs[i], (String) value);
			}
		}
		return intent;
	}

	private <T extends Activity> T open(Class<T> screen, Object... pairs) {
		// Returns right after setup without idling, so anything the screen loads later must be
		// awaited by the test.
		return Robolectric.buildActivity(screen, intent(screen, pairs)).setup().get();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Answers the shown dialog with its positive button. */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void check(Activity activity, int id) {
		((RadioButton) activity.findViewById(id)).setChecked(true);
	}

	/**
	 * Pops the next started activity, so each call consumes one intent; a wrong class fails the
	 * assert, and with none started getComponent throws.
	 */
	private static Intent next(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static Intent nextForResult(Activity activity, Class<?> expected) {
		// Reads the intent from the record of a startActivityForResult call, for screens that
		// expect an answer.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void assertToast(int message) {
		assertEquals(mContext.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static ListView list(ListActivity activity, int rows) {
		ListView lv = activity.getListView();
		// Waits until an adapter exists and holds exactly rows entries, so a list still loading,
		// or still showing rows from before a change, keeps the wait going.
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return lv;
	}

	/** The text of a view in the list's row. */
	private static String row(ListView lv, int position, int id) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so any
		// position can be read without layout.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	private int count(Uri uri, String selection, String... args) {
		Cursor c = mContext.getContentResolver().query(uri, null, selection, args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int drawable(Activity activity, int id) {
		Drawable d = ((ImageView) activity.findViewById(id)).getDrawable();
		// Gives the resource id the drawable was made from, or 0 when the view shows none, so
		// asserts compare against R.drawable ids.
		return (d == null) ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void writeReviewTipDraftEditAndWaitTime() {
		signIn();
		// A tip from the airport's tips tab, left with Back and saved as a draft.
		AddReviewActivity add = open(AddReviewActivity.class, "reviewableId", 1, "reviewableType", "Airport",
				"airportName", SFO, "airportCode", "SFO", "showRatingTab", false);
		// With showRatingTab false the rating bar is hidden, so the entry is a tip, and its draft
		// keeps rating 0.
		assertEquals(View.GONE, add.findViewById(R.id.rating_view).getVisibility());
		((EditText) add.findViewById(R.id.review_edit)).setText("Gate B5 has power outlets.");
		// Back with text typed asks whether to save; yes stores a draft and finishes the screen,
		// which the await waits for.
		add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		yes();
		await(add::isFinishing);
		assertEquals(1, count(GGProviderContract.Reviews.CONTENT_URI, "is_draft=1 AND rating=0 AND user_id=501 AND body=?",
				"Gate B5 has power outlets."));

		// One's own review 1 opened for editing, as the airport's reviews tab does.
		EditReviewActivity edit = open(EditReviewActivity.class, "reviewId", 1);
		// The editor fills in review 1 later, so its body is awaited before the four-star rating
		// is read.
		await(() -> text(edit, R.id.review_edit).startsWith("Clean"));
		assertEquals(4f, ((RatingBar) edit.findViewById(R.id.rating_view)).getRating(), 0f);
		((EditText) edit.findViewById(R.id.review_edit)).setText("Clean and calm.");
		click(edit, R.id.edit_review_button);
		await(edit::isFinishing);
		assertEquals(1, count(GGProviderContract.Reviews.buildReviewPkUri(1), "body=?", "Clean and calm."));

		// A wait time for checkpoint 1, as the airport's checkpoints tab starts it.
		AddWaitTimeActivity wait = open(AddWaitTimeActivity.class, "airportId", 1, "airportName", SFO,
				"airportCode", "SFO", "checkpointId", 1, "zoneId", 2, "checkpointName", "Checkpoint A");
		assertEquals("Checkpoint A", text(wait, R.id.add_wait_time_checkpoint_label));
		((Spinner) wait.findViewById(R.id.spinner)).setSelection(3);
		// Idling delivers the spinner's selection callback before the button is clicked; position
		// 3 is stored as 10 minutes, as the row counted below shows.
		ShadowLooper.idleMainLooper();
		click(wait, R.id.add_wait_time_button);
		await(wait::isFinishing);
		// The wait time is stored for checkpoint 1 under the signed-in user 501.
		assertEquals(1, count(GGProviderContract.WaitTimes.CONTENT_URI, "checkpoint_id=1 AND estimated_time_minutes=10 AND user_id=501"));
	}

	@Test
	public void tripsEmptyStatesAndSegmentDetail() {
		// Signed out, the empty trips image leads to sign-up; signed in, to connecting services.
		TripListActivity trips = open(TripListActivity.class);
		click(trips, android.R.id.empty);
		// The empty view sends a signed-out user to sign-up with the trips auth type.
		assertEquals(SignupActivity.AUTH_TYPE_TRIPS, next(trips, SignupLandingActivity.class).getIntExtra("authType", 0));
		signIn();
		trips = open(TripListActivity.class);
		// Signed in but with no trip service tokens, the empty image becomes the connect drawable
		// and leads to ConnectActivity.
		assertEquals(R.drawable.empty_trips_connect, drawable(trips, android.R.id.empty));
		click(trips, android.R.id.empty);
		next(trips, ConnectActivity.class);

		// With TripIt connected, the trip's segment is listed and opens its detail.
		mContext.getContentResolver().update(GGProviderContract.Users.buildUserPkUri(501),
				values("tripit_oauth_token", "tt", "tripit_oauth_secret", "ts"), null, null);
		// As in signIn, onLowMemory follows the users update before the list is opened again.
		User.onLowMemory();
		insert(GGProviderContract.Trips.CONTENT_URI, "trip_id", 70, "user_id", 501, "name", "Boston visit");
		// Segment 700 of trip 70 runs from SFO to BOS, with each end's time given in its own time
		// zone.
		insert(GGProviderContract.Segments.CONTENT_URI, "segment_id", 700, "trip_id", 70,
				"departure_time", 1717236000000L, "departure_timezone", "America/Los_Angeles",
				"departure_airport_code", "SFO", "departure_city", "San Francisco",
				"arrival_time", 1717255800000L, "arrival_timezone", "America/New_York",
				"arrival_airport_code", "BOS", "arrival_city", "Boston", "airline_name", "Example Air", "flight_number", "12");
		trips = open(TripListActivity.class);
		// One trip with one segment gives one row, whose codes label joins the departure and
		// arrival codes.
		ListView lv = list(trips, 1);
		assertEquals("SFO to BOS", row(lv, 0, R.id.airport_codes_label));
		// performItemClick with a null view still reaches the list's item listener at position 0.
		lv.performItemClick(null, 0, 0);
		SegmentDetailActivity segment = open(SegmentDetailActivity.class, next(trips, SegmentDetailActivity.class));
		// The detail fills its labels later, so the cities label is awaited before the others are
		// read.
		await(() -> text(segment, R.id.cities_label).equals("San Francisco to Boston"));
		assertEquals("BOS", text(segment, R.id.arrival_code_label));
		assertEquals("Saturday, June 01, 2024", text(segment, R.id.departure_date_label));
	}

	@Test
	public void highFlyersOpenWithTheirSegmentsAndEmptyStates() throws Exception {
		// The screen fetches high flyers from the server when it opens, so the server is started
		// before the screen.
		mServer = AppTestSupport.startBackend();
		// From the home tab, signed out: global and friends, this month or all time, a login footer.
		HighFlyerListActivity home = open(HighFlyerListActivity.class);
		assertEquals("Global", text(home, R.id.global_high_flyers));
		assertEquals("Friends", text(home, R.id.friends_high_flyers));
		Spinner range = (Spinner) home.findViewById(R.id.spinner);
		assertEquals("All Time", range.getAdapter().getItem(1));
		// Waiting for the latest dialog to hide means the loading dialog is gone and the fetch has
		// ended.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		ListView lv = home.getListView();
		// Signed out from the home tab, the list has one footer, the login row; clicking the last
		// adapter position reaches it and opens sign-up with auth type 7.
		assertEquals(1, lv.getFooterViewsCount());
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		assertEquals(7, next(home, SignupLandingActivity.class).getIntExtra("authType", 0));
		check(home, R.id.friends_high_flyers);
		// Friends over all time while signed out shows the empty view with no image; idling lets
		// the spinner selection take effect first.
		range.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
		assertEquals(0, drawable(home, R.id.empty));

		// From an airport, signed in: the airport's own segment, and friends asks for Facebook.
		signIn();
		// With airport extras, a segment labelled with the airport code is added and checked, and
		// the signed-in list has no login footer.
		HighFlyerListActivity airport = open(HighFlyerListActivity.class, "airportId", 1, "airportCode", "SFO");
		assertEquals("SFO", text(airport, R.id.airport_high_flyers));
		assertTrue(((RadioButton) airport.findViewById(R.id.airport_high_flyers)).isChecked());
		assertEquals(0, airport.getListView().getFooterViewsCount());
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Signed in but not linked to the social service, the friends segment shows the empty view
		// with the connect image.
		check(airport, R.id.friends_high_flyers);
		assertEquals(View.VISIBLE, airport.findViewById(R.id.empty).getVisibility());
		assertEquals(R.drawable.connect_to_facebook, drawable(airport, R.id.empty));
	}

	@Test
	public void accountTabAndEachEntry() throws Exception {
		// Signed out, each entry but the REST test leads to sign-up.
		AccountListActivity account = open(AccountListActivity.class);
		// Six entries; signed out, entry 2 opens sign-up with auth type 3, while entry 5, the REST
		// test screen, opens directly.
		ListView entries = list(account, 6);
		assertEquals("My Profile", row(entries, 0, R.id.label));
		entries.performItemClick(null, 2, 2);
		assertEquals(3, next(account, SignupLandingActivity.class).getIntExtra("authType", 0));
		entries.performItemClick(null, 5, 5);
		next(account, RestTestActivity.class);
		signIn();
		// Signed in, entries 0 to 4 of the same list open these screens in order.
		Class<?>[] screens = { UserActivity.class, ConnectActivity.class, BookmarkListActivity.class,
				ReviewListActivity.class, ScoreListActivity.class };
		for (int i = 0; i < screens.length; i++) {
			entries.performItemClick(null, i, i);
			next(account, screens[i]);
		}

		// The profile, its edit and change-password screens.
		UserActivity user = open(UserActivity.class);
		// The profile shows the login and email from the users row that signIn wrote.
		assertEquals("jetsetter", text(user, R.id.user_login_label));
		assertEquals("jet@example.com", text(user, R.id.user_email_label));
		click(user, R.id.user_edit_button);
		next(user, EditUserActivity.class);
		click(user, R.id.change_password_button);
		next(user, ChangePasswordActivity.class);
		EditUserActivity edit = open(EditUserActivity.class);
		assertEquals("jet@example.com", text(edit, R.id.user_edit_email_edit));
		// Done with nothing changed gives the unchanged error toast; an empty change-password form
		// gives the missing-parameters toast.
		click(edit, R.id.user_done_button);
		assertToast(R.string.user_error_change_user_unchanged);
		click(open(ChangePasswordActivity.class), R.id.change_password_button);
		assertToast(R.string.user_error_change_password_missing_params);

		// Connect: nothing linked yet; Kayak opens its login for a result.
		ConnectActivity connect = open(ConnectActivity.class);
		// No service is linked yet, so the connect button shows its plain icon.
		assertEquals(R.drawable.ic_connect_twitter, drawable(connect, R.id.twitter_connect_button));
		click(connect, R.id.kayak_connect_button);
		// The service's login screen is started for a result, so it can answer the connect screen.
		nextForResult(connect, KayakLoginActivity.class);

		// Bookmarks of an airport and a place; the airport's is deleted through its context menu.
		insert(GGProviderContract.Bookmarks.CONTENT_URI, "bookmark_id", 80, "bookmarkable_id", 1,
				"bookmarkable_type", "Airport", "user_id", 501);
		insert(GGProviderContract.Bookmarks.CONTENT_URI, "bookmark_id", 81, "bookmarkable_id", 1,
				"bookmarkable_type", "ServiceLocation", "user_id", 501);
		BookmarkListActivity bookmarks = open(BookmarkListActivity.class);
		// Only bookmark 80 shows in the default airport segment, titled with SFO's name.
		assertEquals(SFO, row(list(bookmarks, 1), 0, R.id.name_label));
		// Idling lays out the list so that getChildAt(0) exists for the long click.
		ShadowLooper.idleMainLooper();
		bookmarks.getListView().getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mContext.getString(R.string.bookmark_list_menu_delete), menu.getListView().getAdapter().getItem(0).toString());
		// The context menu's first item is delete; it asks again, and yes removes the row from the
		// list and bookmark 80 from the provider.
		shadowOf(menu).clickOnItem(0);
		yes();
		list(bookmarks, 0);
		assertEquals(0, count(GGProviderContract.Bookmarks.CONTENT_URI, "bookmark_id=80"));
		// The place segment still lists bookmark 81, service location 1.
		check(bookmarks, R.id.service_location_bookmarks);
		assertEquals("Coffee Bar", row(list(bookmarks, 1), 0, R.id.name_label));

		// My reviews, tips (in the tip row) and drafts; one's own review opens in the editor.
		insert(GGProviderContract.Reviews.CONTENT_URI, "review_id", 90, "rating", 0, "body", "Half-written tip",
				"reviewable_id", 2, "reviewable_type", "Airport", "is_draft", 1, "user_id", 501, "created_at", 1714600000000L);
		ReviewListActivity reviews = open(ReviewListActivity.class);
		// My reviews shows two rows; row 0 is for Boston and opens review 4 in the editor.
		ListView mine = list(reviews, 2);
		assertEquals("Boston Logan International", row(mine, 0, R.id.review_header_label));
		mine.performItemClick(null, 0, 0);
		assertEquals(4, next(reviews, EditReviewActivity.class).getIntExtra("reviewId", 0));
		// The tips segment lists one tip, and its row layout has no rating bar.
		check(reviews, R.id.tips);
		mine = list(reviews, 1);
		assertEquals("Free water refill station next to gate B5.", row(mine, 0, R.id.body_label));
		assertNull(mine.getAdapter().getView(0, null, mine).findViewById(R.id.rating_view));
		// The drafts segment lists the draft review 90 inserted above.
		check(reviews, R.id.drafts);
		assertEquals("Half-written tip", row(list(reviews, 1), 0, R.id.body_label));

		// My points.
		insert(GGProviderContract.Scores.CONTENT_URI, "score_id", 60, "user_id", 501, "airport_id", 1,
				"event", "check_in", "points", 10, "created_at", 1714600000000L);
		// A check_in score of 10 points at airport 1 reads as a check-in at SFO with the signed
		// value +10.
		ListView points = list(open(ScoreListActivity.class), 1);
		assertEquals("Checked-in to SFO", row(points, 0, R.id.score_description_label));
		assertEquals("+10", row(points, 0, R.id.score_value_label));

		// The REST test screen pre-seeds from the CSV assets and fetches the airports from the stand-in.
		mServer = AppTestSupport.startBackend();
		RestTestActivity rest = open(RestTestActivity.class);
		click(rest, R.id.preSeedButton);
		// The collection is fetched only after the pre-seed toast has appeared.
		await(() -> "Pre-seed complete!".equals(ShadowToast.getTextOfLatestToast()));
		click(rest, R.id.getCollectionButton);
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Finished loading"));
	}

	@Test
	public void signupLandingSignupLoginHelpKayakAndAuthenticator() throws Exception {
		// The landing as "write a review" opens it: sign up carries the reason on.
		SignupLandingActivity landing = open(SignupLandingActivity.class, "authType", 4);
		// Opened with auth type 4, the landing starts sign-up for a result, and sign-up shows the
		// add-review prompt, so the reason is carried on.
		click(landing, R.id.signup_button);
		SignupActivity signup = open(SignupActivity.class, nextForResult(landing, SignupActivity.class));
		assertEquals(mContext.getString(R.string.signup_prompt_add_review), text(signup, R.id.signup_prompt));
		click(signup, R.id.signup_signup_button);
		// An empty sign-up form gives the missing-parameters toast.
		assertToast(R.string.user_error_signup_missing_params);
		click(landing, R.id.login_button);
		Intent loginIntent = nextForResult(landing, LoginActivity.class);
		// A RESULT_OK from login makes the landing finish.
		shadowOf(landing).receiveResult(loginIntent, Activity.RESULT_OK, new Intent());
		assertTrue(landing.isFinishing());

		// Log in, its help screen, and Kayak's login as Connect starts it.
		LoginActivity login = open(LoginActivity.class, loginIntent);
		click(login, R.id.login_login_button);
		// The empty login, login help and service login forms each toast their own
		// missing-parameters message.
		assertToast(R.string.user_error_login_missing_params);
		click(login, R.id.login_help_button);
		click(open(LoginHelpActivity.class, next(login, LoginHelpActivity.class)), R.id.reset_password_button);
		assertToast(R.string.user_error_login_lookup_missing_params);
		click(open(KayakLoginActivity.class), R.id.kayak_login_button);
		assertToast(R.string.kayak_login_missing_params);

		// The system's "add account" binds the authenticator service, whose answer is the login screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// After the ACCOUNT_MANAGER permission is granted, binding with
		// ACTION_AUTHENTICATOR_INTENT returns the authenticator binder, wrapped here so addAccount
		// can be called directly.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
				.setupService(GGAuthenticatorService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		// A one-slot array holds the result, because the anonymous response class cannot assign a
		// local variable.
		Bundle[] answer = new Bundle[1];
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				answer[0] = value;
			}

			public void onRequestContinued() {
			}

			public void onError(int errorCode, String errorMessage) {
			}
		}, "com.lorrirex.android", "com.lorrirex.android", null, new Bundle());
		// The answer's KEY_INTENT is an intent for LoginActivity that carries the auth token type
		// passed to addAccount.
		Intent fromSystem = answer[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals("com.lorrirex.android", open(LoginActivity.class, fromSystem).getIntent()
				.getStringExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE));
	}

	@Test
	public void sharingOpensForEachCallerAndShowsResults() {
		signIn();
		// Check-in from an airport, a zone review from the review form, a place's bookmark, a wait time.
		Intent[] callers = {
				intent(SharingActivity.class, "sharingType", 0, "airportId", 1, "airportName", SFO, "airportCode", "SFO",
						"facebookId", "110001", "foursquareId", "4b1a2c3df964a520sfo1"),
				intent(SharingActivity.class, "reviewableId", 3, "reviewableType", "Zone", "airportName", SFO,
						"airportCode", "SFO", "zoneName", "Terminal 2", "showRatingTab", true, "sharingType", 1,
						"rating", 4, "body", "Quiet gates."),
				intent(SharingActivity.class, "sharingType", 2, "bookmarkableId", 1, "bookmarkableType", "ServiceLocation",
						"airportId", 1, "airportName", SFO, "airportCode", "SFO", "zoneName", "Terminal 2",
						"locationString", "Terminal 2, Gates 50-59", "serviceLocationName", "Coffee Bar"),
				intent(SharingActivity.class, "airportId", 1, "airportName", SFO, "airportCode", "SFO", "checkpointId", 1,
						"zoneId", 2, "checkpointName", "Checkpoint A", "sharingType", 3, "waitTime", 10) };
		// Expected titles, one per caller: the airport, the zone, the place and the checkpoint.
		String[] titles = { SFO, "Terminal 2", "Coffee Bar", "Checkpoint A" };
		SharingActivity sharing = null;
		for (int i = 0; i < callers.length; i++) {
			sharing = open(SharingActivity.class, callers[i]);
			// The first sharing button starts disabled for every caller; only the check-in hides
			// the no-thanks button.
			assertEquals(titles[i], text(sharing, R.id.sharing_title_label));
			assertFalse(sharing.findViewById(R.id.facebook_sharing_button).isEnabled());
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, sharing.findViewById(R.id.no_thanks_button).getVisibility());
		}
		// For the check-in, the share button shows the check-in label.
		assertEquals(mContext.getString(R.string.check_in_label), text(open(SharingActivity.class, callers[0]), R.id.share_button));

		// With no service connected, sharing the wait time goes straight to its results.
		click(sharing, R.id.share_button);
		SharingResultsActivity results = open(SharingResultsActivity.class, next(sharing, SharingResultsActivity.class));
		assertTrue(sharing.isFinishing());
		assertEquals("Checkpoint A", text(results, R.id.sharing_title_label));
		assertEquals(mContext.getString(R.string.sharing_results_wait_time_thanks), text(results, R.id.sharing_results_message_label));
		// The results show +0 points and hide the status header.
		assertEquals("+0", text(results, R.id.sharing_results_score_footer_label));
		assertEquals(View.GONE, results.findViewById(R.id.sharing_results_status_header_label).getVisibility());
	}

	@Test
	public void tripsCloseTheListCursorOfEachEarlierResumeAndAtTheEnd() {
		signIn();
		// The users row gets trip service tokens before the list opens, as in the empty-state
		// test, where the tokens lead to a listed trip.
		mContext.getContentResolver().update(GGProviderContract.Users.buildUserPkUri(501),
				values("tripit_oauth_token", "tt", "tripit_oauth_secret", "ts"), null, null);
		User.onLowMemory();
		ActivityController<TripListActivity> trips =
				Robolectric.buildActivity(TripListActivity.class, intent(TripListActivity.class)).setup();
		Cursor first = ((CursorAdapter) trips.get().getListAdapter()).getCursor();
		// A pause and resume replaces the list's cursor; the earlier one must be closed by then,
		// and the current one once the screen is destroyed.
		trips.pause().resume();
		assertTrue(first.isClosed());
		Cursor second = ((CursorAdapter) trips.get().getListAdapter()).getCursor();
		trips.pause().stop().destroy();
		assertTrue(second.isClosed());
	}

	@Test
	public void bookmarkRemovalConfirmedAfterTheScreenIsRecreatedDeletesIt() {
		signIn();
		insert(GGProviderContract.Bookmarks.CONTENT_URI, "bookmark_id", 80, "bookmarkable_id", 1,
				"bookmarkable_type", "Airport", "user_id", 501);
		ActivityController<BookmarkListActivity> bookmarks =
				Robolectric.buildActivity(BookmarkListActivity.class, intent(BookmarkListActivity.class)).setup();
		list(bookmarks.get(), 1);
		ShadowLooper.idleMainLooper();
		// A long click, then delete, asks for confirmation, and the screen is recreated while that
		// question is showing.
		bookmarks.get().getListView().getChildAt(0).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Dialog asked = ShadowDialog.getLatestDialog();
		bookmarks.recreate();
		// The dialog after recreation must be a new one, and answering yes on it still deletes
		// bookmark 80.
		assertNotSame(asked, ShadowDialog.getLatestDialog());
		yes();
		list(bookmarks.get(), 0);
		assertEquals(0, count(GGProviderContract.Bookmarks.CONTENT_URI, "bookmark_id=80"));
	}

	@Test
	public void reviewDraftRefusedForNoStarsThenSubmitted() {
		signIn();
		AddReviewActivity add = open(AddReviewActivity.class, "reviewableId", 1, "reviewableType", "Airport",
				"airportName", SFO, "airportCode", "SFO", "showRatingTab", true);
		((EditText) add.findViewById(R.id.review_edit)).setText("Long lines at security.");
		// Back with text typed and the rating tab shown asks to save; with no stars set, yes is
		// refused with the rating-missing toast.
		add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		yes();
		ShadowLooper.idleMainLooper();
		assertToast(R.string.add_review_rating_missing);
		((RatingBar) add.findViewById(R.id.rating_view)).setRating(3);
		click(add, R.id.add_review_button);
		await(add::isFinishing);
		assertEquals(1, count(GGProviderContract.Reviews.CONTENT_URI, "is_draft=0 AND rating=3 AND body=?", "Long lines at security."));
	}

	@Test
	public void highFlyersFetchInFlightKeepsOneDialogAndANewSegmentFetches() throws Exception {
		mServer = AppTestSupport.startBackend();
		// Not drawn yet, so the fetch's answer waits until the test idles.
		ActivityController<HighFlyerListActivity> controller = Robolectric.buildActivity(HighFlyerListActivity.class,
				intent(HighFlyerListActivity.class, "airportId", 1, "airportCode", "SFO")).create().start().resume();
		// Opened with create, start and resume but not made visible, the fetch's loading dialog is
		// showing.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// A pause and resume during the fetch keeps the same dialog rather than opening a second
		// one.
		controller.pause().resume();
		assertSame(loading, ShadowDialog.getLatestDialog());
		// The loading dialog cancelled, another segment fetches its own list.
		loading.cancel();
		// After the first dialog is cancelled, checking global starts a new fetch with its own
		// dialog, which hides when the fetch is done.
		check(controller.get(), R.id.global_high_flyers);
		Dialog global = ShadowDialog.getLatestDialog();
		assertNotSame(loading, global);
		await(() -> !global.isShowing());
	}

	@Test
	public void signupRecreatedWhileSendingReturnsTheTypedLogin() throws Exception {
		mServer = AppTestSupport.startBackend();
		// The sign-up is sent and the screen recreated before an answer arrives; the recreated
		// screen still finishes with the typed login as the account name.
		ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
		SignupActivity signup = controller.get();
		((EditText) signup.findViewById(R.id.signup_login_edit)).setText("newflyer");
		((EditText) signup.findViewById(R.id.signup_password_edit)).setText("pass1234");
		((EditText) signup.findViewById(R.id.signup_email_edit)).setText("newflyer@example.com");
		click(signup, R.id.signup_signup_button);
		SignupActivity recreated = controller.recreate().get();
		await(recreated::isFinishing);
		assertEquals("newflyer", shadowOf(recreated).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
	}
}
