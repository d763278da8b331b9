/*
 * Lists the user's reviews in three segments (ratings, tips, drafts), chosen with a RadioGroup.
 * Each segment gets its own adapter, created when the segment is first shown, and its own query
 * token. populateListView swaps in the matching adapter and starts an async provider query.
 * onQueryComplete routes the result by token back to that segment's adapter. The selected
 * segment's view id survives recreation, and the list is queried again on every onStart. Only the
 * cursor of the segment on screen stays managed by the activity, and onDestroy closes what every
 * adapter still holds. Tapping a row written by the signed-in user opens it for editing.
 */
package com.lorrirex.android.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.ui.adapter.UserReviewCursorAdapter;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

public class ReviewListActivity extends ListActivity implements RadioGroup.OnCheckedChangeListener,
        NotifyingAsyncQueryHandler.AsyncQueryListener {
	/**
	 * Bundle key under which the checked segment's view id is saved.
	 */
	private static final String PARAM_SELECTED_SEGMENT = "selectedSegment";
	/**
	 * The tokens are distinct, so onQueryComplete can tell which segment's query finished, even if
	 * the user has switched segments since then.
	 */
	private static final int RATING_QUERY_TOKEN = 1000;
	private static final int TIP_QUERY_TOKEN = 1001;
	private static final int DRAFT_QUERY_TOKEN = 1002;

    /**
     * The adapters and onListItemClick read these columns by name; onListItemClick needs user_id
     * and review_id.
     */
    private static final String[] REVIEW_PROJECTION = {
        "reviews._id",
        "reviews.review_id",
        "reviews.reviewable_id",
        "reviews.reviewable_type",
        "reviews.body",
        "reviews.rating",
        "reviews.user_login",
        "reviews.created_at",
        "reviews.user_id",
    };

	private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
    private NotifyingAsyncQueryHandler mHandler;
    private ImageView mEmptyView;
    private RadioGroup mSegmentedControl;
    /**
     * Holds a RadioButton view id (R.id.reviews, tips or drafts), not an index; an id matching
     * none of them leaves the list as it is.
     */
    private int mSelectedSegment;
    /**
     * The adapters are created the first time their segment is shown, so any of them can still be
     * null in onDestroy.
     */
    private UserReviewCursorAdapter mRatingAdapter;
    private UserReviewCursorAdapter mTipAdapter;
    private UserReviewCursorAdapter mDraftAdapter;

    /**
     * Called when the Activity is initially created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.review_list);

        mActionBarHelper.setupActionBar(null);
        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        mEmptyView = (ImageView)findViewById(android.R.id.empty);
        mSegmentedControl = (RadioGroup)findViewById(R.id.segmentedControl);
        if (icicle != null) {
        	mSelectedSegment = icicle.getInt(PARAM_SELECTED_SEGMENT);
            // check runs before the listener is attached, so restoring the segment does not start
            // a query; onStart does that.
            mSegmentedControl.check(mSelectedSegment);
        }
        else {
        	// On a fresh start the segment is whatever the layout checks, or -1 when nothing is
        	// checked.
        	mSelectedSegment = mSegmentedControl.getCheckedRadioButtonId();
        }
        mSegmentedControl.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_user_reviews");
        // Re-queries every time the activity becomes visible, including on return from the edit
        // screen.
        populateListView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Beacon.getSharedBeacon().onEndSession(this);
        // Stops the framework from managing the shown cursor while stopped; the cursor stays open
        // on its adapter until it is replaced or onDestroy.
        Cursor currentCursor = ((CursorAdapter)getListAdapter()).getCursor();
        if (currentCursor != null) {
        	stopManagingCursor(currentCursor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The segments' cursors are no longer managed after onStop or a switch, so they are
        // closed here.
        if (mRatingAdapter != null) mRatingAdapter.changeCursor(null);
        if (mTipAdapter != null) mTipAdapter.changeCursor(null);
        if (mDraftAdapter != null) mDraftAdapter.changeCursor(null);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
    	super.onSaveInstanceState(icicle);
    	// The id is restored in onCreate and re-checked on the RadioGroup.
    	icicle.putInt(PARAM_SELECTED_SEGMENT, mSelectedSegment);
    }
    
    /* (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        // For a cursor-backed list the item is the cursor moved to that row.
        Cursor cursor = (Cursor)parent.getItemAtPosition(position);
        if (cursor != null) {
    		User user = User.getCurrentUser(this);
        	// Only the author's own reviews open for editing: the user must be signed in and match
        	// the row's user_id; other taps do nothing.
        	if (user.isAuthenticated() && user.getUserId() == cursor.getInt(cursor.getColumnIndexOrThrow("user_id"))) {
	        	this.showEditReview(cursor.getInt(cursor.getColumnIndexOrThrow("review_id")));
        	}
        }
    }

	/* (non-Javadoc)
	 * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
	 */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	// Any checked change, by the user or in code, switches the segment and queries again.
    	mSelectedSegment = checkedId;
    	this.populateListView();
    }

	/* (non-Javadoc)
	 * @see com.lorrirex.android.util.NotifyingAsyncQueryHandler.AsyncQueryListener#onQueryComplete(int, java.lang.Object, android.database.Cursor)
	 */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		Cursor currentCursor;
		// Each case hands the old cursor's management to the new one, then changeCursor swaps it
		// in and closes the old. A null result clears the adapter without touching management.
		switch (token) {
		case RATING_QUERY_TOKEN:
			if (cursor != null) {
		        currentCursor = mRatingAdapter.getCursor();
		        if (currentCursor != null) {
		        	stopManagingCursor(currentCursor);
		        }
		    	this.startManagingCursor(cursor);
			}
			mRatingAdapter.changeCursor(cursor);
			break;
		case TIP_QUERY_TOKEN:
			if (cursor != null) {
		        currentCursor = mTipAdapter.getCursor();
		        if (currentCursor != null) {
		        	stopManagingCursor(currentCursor);
		        }
		    	this.startManagingCursor(cursor);
			}
			mTipAdapter.changeCursor(cursor);
			break;
		case DRAFT_QUERY_TOKEN:
			if (cursor != null) {
		        currentCursor = mDraftAdapter.getCursor();
		        if (currentCursor != null) {
		        	stopManagingCursor(currentCursor);
		        }
		    	this.startManagingCursor(cursor);
			}
			mDraftAdapter.changeCursor(cursor);
			break;
		default:
			break;
		}
	}

	private void populateListView() {
		// This is still the previous segment's adapter, or null on the first call.
		CursorAdapter adapter = (CursorAdapter)getListAdapter();
		switch (mSelectedSegment) {
		case R.id.reviews:
			if (mRatingAdapter == null) {
				mRatingAdapter = new UserReviewCursorAdapter(this, true);
			}
			// When the user leaves another segment, that segment's cursor stops being managed. It
			// stays with its adapter until that adapter's next result replaces it, or onDestroy.
			if ((adapter != null) && (!adapter.equals(mRatingAdapter))) {
				Cursor currentCursor = adapter.getCursor();
				if (currentCursor != null) {
					stopManagingCursor(currentCursor);
				}
			}
			// The adapter and empty image change before the query starts, so the segment switches
			// at once and its rows fill in when onQueryComplete runs.
			this.setListAdapter(mRatingAdapter);
			mEmptyView.setImageResource(R.drawable.no_reviews);
			// The last argument is an SQL ordering that puts the newest created_at first.
			mHandler.startQuery(
					RATING_QUERY_TOKEN,
					GGProviderContract.Reviews.RATINGS_URI,
					REVIEW_PROJECTION,
					"created_at DESC");
			break;
		case R.id.tips:
			if (mTipAdapter == null) {
				// The tips adapter is the only one built with false.
				mTipAdapter = new UserReviewCursorAdapter(this, false);
			}
			if ((adapter != null) && (!adapter.equals(mTipAdapter))) {
				Cursor currentCursor = adapter.getCursor();
				if (currentCursor != null) {
					stopManagingCursor(currentCursor);
				}
			}
			this.setListAdapter(mTipAdapter);
			mEmptyView.setImageResource(R.drawable.notips);
			mHandler.startQuery(
					TIP_QUERY_TOKEN,
					GGProviderContract.Reviews.TIPS_URI,
					REVIEW_PROJECTION,
					"created_at DESC");
			break;
		case R.id.drafts:
			if (mDraftAdapter == null) {
				mDraftAdapter = new UserReviewCursorAdapter(this, true);
			}
			if ((adapter != null) && (!adapter.equals(mDraftAdapter))) {
				Cursor currentCursor = adapter.getCursor();
				if (currentCursor != null) {
					stopManagingCursor(currentCursor);
				}
			}
			this.setListAdapter(mDraftAdapter);
			mEmptyView.setImageResource(R.drawable.drafts);
			mHandler.startQuery(
					DRAFT_QUERY_TOKEN,
					GGProviderContract.Reviews.DRAFTS_URI,
					REVIEW_PROJECTION,
					"created_at DESC");
			break;
		}
	}

	/**
     * Shows the EditReviewActivity
     * @param reviewId The ID of the Review to show.
     */
    private void showEditReview(int reviewId) {
        Intent intent = new Intent(this, EditReviewActivity.class);
        // The review id goes under "reviewId" as an int.
        intent.putExtra("reviewId", reviewId);
        startActivity(intent);
    }
}
