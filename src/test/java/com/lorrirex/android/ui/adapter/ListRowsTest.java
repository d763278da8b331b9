/*
 * Checks that screen list adapters bind rows correctly on seeded data when a row view is reused,
 * and that rows with missing values sort after the others and still bind. setUp seeds the store
 * before each test. insert adds rows through the app's content resolver, and list waits until a
 * screen's ListView adapter holds an exact number of rows. Rows are fetched with getView, passing
 * an earlier view as convertView to imitate a scrolling list.
 */
package com.lorrirex.android.ui.adapter;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.R;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.AirportDetailActivity;
import com.lorrirex.android.ui.BookmarkListActivity;
import com.lorrirex.android.ui.ScoreListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * List rows of the screens that group or recycle them, on the preseeded data: a row view that
 * showed one row is bound to the next, as a scrolling list does.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.seed();
	}

	/**
	 * Takes alternating column names and values and stores each value in its String form, e.g. 501
	 * becomes "501" and 1714600000000L becomes "1714600000000"; an odd number of arguments fails
	 * with an index error on the last name.
	 */
	private void insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		mContext.getContentResolver().insert(uri, values);
	}

	/**
	 * Waits until the adapter is set and holds exactly the given number of rows; any other count
	 * keeps it waiting.
	 */
	private static ListView list(Activity activity, int rows) {
		ListView lv = (ListView) activity.findViewById(android.R.id.list);
		AppTestSupport.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return lv;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void checkpointRowRecycledForOneWithNoWaitTimeShowsNone() {
		// Boston's Terminal A checkpoint has a wait time; its Terminal B checkpoint has none.
		Intent intent = new Intent(mContext, AirportDetailActivity.class).putExtra("airportId", 2).putExtra("airportCode", "BOS");
		AirportDetailActivity detail = Robolectric.buildActivity(AirportDetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.checkpoints).performClick();
		ListView lv = list(detail, 2);
		// Binding row 0 with no convertView inflates a fresh row view showing Terminal A's wait.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("15 mins", text(row, R.id.wait_time_label));
		// Passing that view back as convertView must reuse it for row 1, so any field the adapter
		// fails to reset would still show Terminal A's values.
		assertSame(row, lv.getAdapter().getView(1, row, lv));
		assertEquals("Terminal B Checkpoint", text(row, R.id.name_label));
		// Each wait-time field must be cleared or set to its empty prefix, not carried over from
		// row 0.
		assertEquals("", text(row, R.id.wait_time_label));
		assertEquals(mContext.getString(R.string.checkpoint_row_wait_time_prefix_empty), text(row, R.id.wait_time_prefix_label));
		assertEquals("", text(row, R.id.wait_time_created_at_label));
	}

	@Test
	public void scoreWithNoTimeAndPlaceWithNoAirportNameBindAfterOthers() {
		insert(GGProviderContract.Users.CONTENT_URI, "user_id", 501, "login", "jetsetter", "access_token", "token501");
		// Called so that the next getCurrentUser picks up the inserted user 501, as the assertion
		// after it checks.
		User.onLowMemory();
		assertTrue(User.getCurrentUser(mContext).isAuthenticated());

		// The newest score comes first; the one with no time (0) last.
		insert(GGProviderContract.Scores.CONTENT_URI, "score_id", 60, "user_id", 501, "airport_id", 1,
				"event", "check_in", "points", 10, "created_at", 1714600000000L);
		insert(GGProviderContract.Scores.CONTENT_URI, "score_id", 61, "user_id", 501, "airport_id", 1,
				"event", "check_in", "points", 5, "created_at", 0);
		ListView points = list(Robolectric.buildActivity(ScoreListActivity.class).setup().get(), 2);
		// Row 1 holds the score with created_at 0, which must still bind its points as "+5".
		assertEquals("+5", text(points.getAdapter().getView(1, null, points), R.id.score_value_label));

		// A bookmarked place whose airport is not stored has no airport name, so it comes first.
		insert(GGProviderContract.ServiceLocations.CONTENT_URI, "service_location_id", 20, "name", "Gate Cafe", "airport_id", 99);
		insert(GGProviderContract.Bookmarks.CONTENT_URI, "bookmark_id", 81, "bookmarkable_id", 1,
				"bookmarkable_type", "ServiceLocation", "user_id", 501);
		insert(GGProviderContract.Bookmarks.CONTENT_URI, "bookmark_id", 82, "bookmarkable_id", 20,
				"bookmarkable_type", "ServiceLocation", "user_id", 501);
		BookmarkListActivity bookmarks = Robolectric.buildActivity(BookmarkListActivity.class).setup().get();
		((RadioButton) bookmarks.findViewById(R.id.service_location_bookmarks)).setChecked(true);
		ListView places = list(bookmarks, 2);
		// Row 1 holds seeded place 1, Coffee Bar, placed after Gate Cafe because Gate Cafe's
		// airport 99 is not stored.
		assertEquals("Coffee Bar", text(places.getAdapter().getView(1, null, places), R.id.name_label));
	}
}
