/*
 * Lets the user write either a rated review or an unrated tip for the item named by the launching
 * intent's reviewableId and reviewableType, switching between the two with a radio group whose
 * checked id is kept in mSelectedSegment. That segment drives populateView (rating bar visibility
 * and hint), the validation in saveReview and the confirmation text. saveReview inserts a row into
 * the reviews content URI through NotifyingAsyncQueryHandler. onInsertComplete then shows a toast,
 * may start SharingActivity, and finishes. Pressing back with unsaved input offers a draft dialog
 * whose "Yes" sets mSavingDraft before the same saveReview path, so that flag must be set first
 * for the is_draft column and the sharing skip to agree.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.GGLocationManager;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.util.ActionBarHelper;
import com.lorrirex.android.util.NotifyingAsyncQueryHandler;

import java.util.Date;

public class AddReviewActivity extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, NotifyingAsyncQueryHandler.AsyncInsertListener {
    
    /**
     * Id passed to showDialog and removeDialog for the "Save Draft?" dialog that onCreateDialog
     * builds.
     */
    private static final int DIALOG_DRAFT_ID = 0;
    
    /**
     * Bundle key for the checked segment id, so a recreated activity keeps the user's tab instead
     * of falling back to the showRatingTab extra.
     */
    private static final String PARAM_SELECTED_SEGMENT = "selectedSegment";
    
    private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
    
    private NotifyingAsyncQueryHandler mHandler;
    
    private Integer mReviewableId;
    
    private String mReviewableType;
    
    private EditText mReviewEditText;
    
    private RatingBar mRatingView;
    
    private Button mSubmitButton;
    
    private RadioGroup mSegmentedControl;
    
    /**
     * Checked radio id, either R.id.add_review_segment or R.id.add_tip_segment; onKeyDown,
     * populateView, saveReview and onInsertComplete all branch on it.
     */
    private int mSelectedSegment;

    /**
     * Determines if the ratings tab is initially selected (as opposed to the tips tab).
     */
    private boolean mShowRatingTab;

    /**
     * Set by the "Yes" button of the draft dialog and cleared by the submit button. It marks the
     * insert as a draft, and onInsertComplete skips sharing for it.
     */
    private boolean mSavingDraft;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.add_review);
        
        mActionBarHelper.setupActionBar(null);
        
        // This activity is the insert listener, so each finished insert comes back to
        // onInsertComplete.
        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt yields 0 when reviewableId is absent, and the extras bundle itself is
        // expected to be present.
        mReviewableId = new Integer(extras.getInt("reviewableId"));
        mReviewableType = extras.getString("reviewableType");
        mShowRatingTab = extras.getBoolean("showRatingTab");

        mReviewEditText = (EditText) findViewById(R.id.review_edit);
        mRatingView = (RatingBar) findViewById(R.id.rating_view);
        mSubmitButton = (Button) findViewById(R.id.add_review_button);
        mSubmitButton.setOnClickListener(this);
        
        mSegmentedControl = (RadioGroup) findViewById(R.id.segmentedControl);
        // A saved segment wins over the intent extra, so rotation keeps the tab the user picked.
        if (icicle != null) {
            mSelectedSegment = icicle.getInt(PARAM_SELECTED_SEGMENT);
        } else {
            mSelectedSegment = mShowRatingTab ? R.id.add_review_segment : R.id.add_tip_segment;
        }
        // The segment is checked before the listener is attached, so this does not fire
        // onCheckedChanged; onStart calls populateView to apply it.
        mSegmentedControl.check(mSelectedSegment);
        mSegmentedControl.setOnCheckedChangeListener(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Location is only tracked while the activity is started, so saveReview can attach a
        // current fix.
        GGLocationManager.getSharedManager(this).startUpdatingLocation();
        
        Beacon.getSharedBeacon().onStartSession(this);
        Beacon.getSharedBeacon().fireBeacon("view_write_review");

        // Runs on every start, so the rating bar and hint always match mSelectedSegment.
        populateView();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        GGLocationManager.getSharedManager(this).stopUpdatingLocation();
        
        Beacon.getSharedBeacon().onEndSession(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putInt(PARAM_SELECTED_SEGMENT, mSelectedSegment);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean finished;
        // Only the first back event is intercepted, and key repeats are passed through.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Leaves without asking only when there is no text and either the tip tab is shown or
            // no stars are set; for example, on the review tab with 3 stars and no text the second
            // test fails, and the draft dialog opens.
            if (TextUtils.isEmpty(mReviewEditText.getText())
                    && ((mSelectedSegment != R.id.add_review_segment) || (mRatingView.getRating() <= 0))) {
                finished = super.onKeyDown(keyCode, event);
            } else {
                showDialog(DIALOG_DRAFT_ID);
                // Returning true consumes the back key, so the activity stays open behind the
                // dialog.
                finished = true;
            }
        } else {
            finished = super.onKeyDown(keyCode, event);
        }
        return finished;
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog;
        switch (id) {
        case DIALOG_DRAFT_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Save Draft?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Set before saveReview so the row is stored with is_draft 1 and
                            // onInsertComplete skips sharing; if validation refuses the draft, the
                            // flag stays set until the submit button clears it.
                            mSavingDraft = true;
                            saveReview();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // "No" throws the input away and leaves.
                            dialog.cancel();
                            finish();
                        }
                    });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id, bundle);
            break;
        }
        return dialog;
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mSelectedSegment = checkedId;
        populateView();
    }
    
    @Override
    public void onClick(View view) {
        // A draft that validation refused must not turn this submission into a draft.
        mSavingDraft = false;
        saveReview();
    }
    
    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
        // Drops the managed draft dialog, which may still be on screen after "Yes", before the
        // activity finishes.
        removeDialog(DIALOG_DRAFT_ID);
        
        String text = ((mSelectedSegment == R.id.add_review_segment) ? getString(R.string.add_review_user_confirmation)
                : getString(R.string.add_tip_user_confirmation));
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        
        // Only non-draft submissions are offered for sharing.
        if ((!mSavingDraft) && User.getCurrentUser(this).isSharingEnabled()) {
            Intent sharingIntent = new Intent(this, SharingActivity.class);
            // All launching extras are copied first, and the explicit puts below then override
            // matching keys.
            sharingIntent.putExtras(getIntent().getExtras());
            sharingIntent.putExtra("sharingType", SharingActivity.SHARING_TYPE_REVIEW);
            sharingIntent.putExtra("reviewableId", mReviewableId.intValue());
            sharingIntent.putExtra("reviewableType", mReviewableType);
            // The rating is truncated, so 3.5 stars is shared as 3.
            sharingIntent.putExtra("rating", new Float(mRatingView.getRating()).intValue());
            sharingIntent.putExtra("body", mReviewEditText.getText().toString());
            startActivity(sharingIntent);
        }
        
        mSavingDraft = false;
        
        finish();
    }

    /**
     * Shows the rating bar and review hint on the review tab, hides the bar and uses the tip hint
     * on the tip tab; any other id leaves the views as they are.
     */
    private void populateView() {
        switch (mSelectedSegment) {
        case R.id.add_review_segment:
            mRatingView.setVisibility(View.VISIBLE);
            mReviewEditText.setHint(R.string.add_review_hint);
            break;
        case R.id.add_tip_segment:
            mRatingView.setVisibility(View.GONE);
            mReviewEditText.setHint(R.string.add_tip_hint);
            break;
        }
    }
    
    /**
     * Validates by tab, then builds the row and starts an asynchronous insert. A review needs at
     * least one whole star but may have an empty body, and a tip needs non-blank text.
     */
    private void saveReview() {
        // Validate parameters.
        if (mSelectedSegment == R.id.add_review_segment) {
            // Truncation means half a star gives 0 here and is refused.
            int rating = new Float(mRatingView.getRating()).intValue();
            if (rating < 1) {
                Toast.makeText(this, getString(R.string.add_review_rating_missing), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String body = mReviewEditText.getText().toString().trim();
            if ((body == null) || (body.length() == 0)) {
                Toast.makeText(this, getString(R.string.add_tip_body_missing), Toast.LENGTH_LONG).show();
                return;
            }
        }
        
        // Disabled only after validation passes, so a refused attempt can be retried; it is not
        // re-enabled because onInsertComplete finishes the activity.
        mSubmitButton.setEnabled(false);
        
        // Insert review.
        ContentValues values = new ContentValues();
        values.put("reviewable_id", mReviewableId);
        values.put("reviewable_type", mReviewableType);
        // Coordinates and accuracy are stored only when a fix is available.
        Location location = GGLocationManager.getSharedManager(this).getCurrentLocation();
        if (location != null) {
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("horizontal_accuracy", location.getAccuracy());
        }
        User user = User.getCurrentUser(this);
        values.put("user_id", user.getUserId());
        values.put("user_login", user.getLogin());
        // Creation time in milliseconds since the epoch.
        values.put("created_at", new Date().getTime());
        values.put("is_draft", mSavingDraft ? 1 : 0);
        values.put("body", mReviewEditText.getText().toString().trim());
        // Tips always store rating 0, even if the hidden rating bar still holds stars.
        if (mSelectedSegment == R.id.add_tip_segment) {
            values.put("rating", 0);
        } else {
            values.put("rating", new Float(mRatingView.getRating()).intValue());
        }

        // Returns at once; the result arrives in onInsertComplete.
        mHandler.startSyncableInsert(GGProviderContract.Reviews.CONTENT_URI, values);
    }

}
