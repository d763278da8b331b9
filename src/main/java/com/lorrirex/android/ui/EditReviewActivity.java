/*
 * Loads one review row by its primary key with an asynchronous query, fills the text box and
 * rating bar from it, and on submit writes the edited body and rating back through a syncable
 * update. The shared location manager runs between onStart and onStop, so a submit can attach the
 * current fix to the row. The same handler serves both directions: onQueryComplete fills the form,
 * and onUpdateComplete closes the screen. A stored rating of 0 switches the screen to tip mode,
 * which hides the rating bar.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.GGLocationManager;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

public class EditReviewActivity extends Activity implements View.OnClickListener,
        NotifyingAsyncQueryHandler.AsyncQueryListener, NotifyingAsyncQueryHandler.AsyncUpdateListener {
    private static final String[] REVIEW_PROJECTION = new String[] {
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

    private RatingBar mRatingView;
    private EditText mReviewEditText;
    private Button mSubmitButton;

    private Integer mReviewId;
    private NotifyingAsyncQueryHandler mHandler;

    private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.edit_review);
        mActionBarHelper.setupActionBar(null);

        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this, null, this, null);
        // Bundle.getInt yields 0 when the extra is absent, and the query and update both build
        // their URI from this id.
        mReviewId = getIntent().getExtras().getInt("reviewId");
        mReviewEditText = (EditText) findViewById(R.id.review_edit);
        mRatingView = (RatingBar) findViewById(R.id.rating_view);
        mSubmitButton = (Button) findViewById(R.id.edit_review_button);
        mSubmitButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GGLocationManager.getSharedManager(this).startUpdatingLocation();
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_write_review");

        // Runs on every onStart, so the fields are refilled from the stored row each time the
        // activity becomes visible again.
        mHandler.startQuery(GGProviderContract.Reviews.buildReviewPkUri(mReviewId), REVIEW_PROJECTION);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GGLocationManager.getSharedManager(this).stopUpdatingLocation();
        Beacon.getSharedBeacon().onEndSession(this);
    }

    @Override
    public void onClick(View v) {
        // Nothing here re-enables the button, because onUpdateComplete finishes the activity once
        // the update returns.
        mSubmitButton.setEnabled(false);

        ContentValues values = new ContentValues();
        Location loc = GGLocationManager.getSharedManager(this).getCurrentLocation();

        values.put("review_id", mReviewId);
        // Without a fix the location columns are left out of the values, so the stored coordinates
        // stay as they were.
        if (loc != null) {
            values.put("latitude", loc.getLatitude());
            values.put("longitude", loc.getLongitude());
            values.put("horizontal_accuracy", loc.getAccuracy());
        }

        // Set the draft status
        values.put("is_draft", 0);

        values.put("body", mReviewEditText.getText().toString());

        // intValue truncates the star count toward zero, so a rating of 3.5 is saved as 3.
        values.put("rating", new Float(mRatingView.getRating()).intValue());
        mHandler.startSyncableUpdate(GGProviderContract.Reviews.buildReviewPkUri(mReviewId), values);
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        // Finishes whatever the result count is, including 0 rows updated.
        finish();
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mReviewEditText.setText(cursor.getString(cursor.getColumnIndexOrThrow("body")));
                    int rating = cursor.getInt(cursor.getColumnIndexOrThrow("rating"));
                    // A stored rating of 0 marks the row as a tip: the rating bar is hidden, and a
                    // submit then writes rating 0 again.
                    if (rating != 0) {
                        mActionBarHelper.setActionBarTitle(getString(R.string.edit_review_activity_label));
                        mRatingView.setRating(rating);
                        mReviewEditText.setHint(R.string.add_review_hint);
                    } else {
                        mActionBarHelper.setActionBarTitle(getString(R.string.edit_tip_activity_label));
                        mRatingView.setVisibility(View.GONE);
                        mReviewEditText.setHint(R.string.add_tip_hint);
                    }
                }
            } finally {
                // The finally block closes the cursor even when getColumnIndexOrThrow throws for a
                // missing column.
                cursor.close();
            }
        }
    }
}
