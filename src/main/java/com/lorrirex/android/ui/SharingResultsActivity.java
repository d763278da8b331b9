/*
 * Shows the outcome of a sharing action, built once in onCreate from the launching intent's
 * extras. The list of Score objects is split into event points and sharing points, which are
 * summed into three "+N" labels. Boolean extras decide which of the Facebook, Twitter and
 * Foursquare result rows stay on screen and whether each shows success or failure text. The
 * integer sharing type picks the thank-you message and the event label, and onStart/onStop open
 * and close a Beacon session around the visible period.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.Score;
import com.lorrirex.android.util.ActionBarHelper;

import java.util.ArrayList;

/**
 * Shows the result of a sharing action including what events occurred on our end (and any points
 * earned) as well as what sharing services the action was or was not fired to.
 */
public class SharingResultsActivity extends Activity {

    private ActionBarHelper mActionBarHelper;

    private int mSharingType;
    private ArrayList<Score> mScores;
    private TextView mSharingTitleLabel;
    // bei event results
    private TextView mSharingMessageLabel;
    private TextView mEventScoreLabel;
    private TextView mEventScore;
    private TextView mSharingScore;
    private TextView mTotalScore;
    /**
     * Running sums filled by the single pass over mScores in onCreate; they start at zero and are
     * not reset, so they assume onCreate runs once per instance.
     */
    private int mTotalEventScore;
    private int mTotalSharingScore;

    // Bei Sharing Results
    private TextView mSharingServicesHeaderLabel;
    private ImageView mFacebookResultsImageView;
    private TextView mFacebookResultsLabel;
    private ImageView mTwitterResultsImageView;
    private TextView mTwitterResultsLabel;
    private ImageView mFoursquareResultsImageView;
    private TextView mFoursquareResultsLabel;

    /**
     * Built in the constructor so the helper already exists when onCreate calls setupActionBar
     * right after setContentView.
     */
    public SharingResultsActivity() {
        mActionBarHelper = ActionBarHelper.createInstance(this);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.sharing_results);
        mActionBarHelper.setupActionBar(null);

        // Setup the label views and the images

        mSharingTitleLabel = (TextView) findViewById(R.id.sharing_title_label);

        mSharingMessageLabel = (TextView) findViewById(R.id.sharing_results_message_label);
        mEventScoreLabel = (TextView) findViewById(R.id.sharing_results_event_score_text_label);
        mEventScore = (TextView) findViewById(R.id.sharing_results_event_score_label);
        mSharingScore = (TextView) findViewById(R.id.sharing_results_sharing_score_label);
        mTotalScore = (TextView) findViewById(R.id.sharing_results_score_footer_label);

        mSharingServicesHeaderLabel = (TextView) findViewById(R.id.sharing_results_status_header_label);
        mFacebookResultsImageView = (ImageView) findViewById(R.id.sharing_results_facebook_image);
        mTwitterResultsImageView = (ImageView) findViewById(R.id.sharing_results_twitter_image);
        mFoursquareResultsImageView = (ImageView) findViewById(R.id.sharing_results_foursquare_image);
        mFacebookResultsLabel = (TextView) findViewById(R.id.sharing_results_facebook_label);
        mTwitterResultsLabel = (TextView) findViewById(R.id.sharing_results_twitter_label);
        mFoursquareResultsLabel = (TextView) findViewById(R.id.sharing_results_foursquare_label);

        // Grab the extras from the intent to determine what to put where

        Bundle extras = getIntent().getExtras();
        // The extras must be present; the int selects a SharingActivity type constant for the
        // message switch further down, and an absent key reads as 0.
        mSharingType = extras.getInt("sharingType");
        mScores = extras.getParcelableArrayList("scores");

        // Determine when the total score earned were for event/sharing

        for (Score score : mScores) {
            // Each score adds to at most one total, and the activity check comes first, so a score
            // that reports both kinds counts only as event points; scores of neither kind are
            // ignored.
            if (score.isActivityScore()) {
                mTotalEventScore += score.getPoints();
            }
            else if (score.isSharingScore()) {
                mTotalSharingScore += score.getPoints();
            }
        }

        // With scores of 10 (activity), 5 and 3 (sharing), the labels read "+10", "+8" and a total
        // of "+18".
        mEventScore.setText(String.format("+%d", mTotalEventScore));
        mSharingScore.setText(String.format("+%d", mTotalSharingScore));
        mTotalScore.setText(String.format("+%d", mTotalEventScore + mTotalSharingScore));

        // Determine the results for sharing services from the Intent extras

        boolean shareWithFacebook = extras.getBoolean("facebookSharing");
        boolean shareWithTwitter = extras.getBoolean("twitterSharing");
        boolean shareWithFoursquare = extras.getBoolean("foursquareSharing");

        // Becomes true only when at least one service was requested, so the header appears only
        // above at least one visible result row.
        boolean showServiceResultsHeader = false;

        if (shareWithFacebook) {
            showServiceResultsHeader = true;
            // The key is the two words joined, giving "facebookedSucceeded"; an absent key reads
            // as false, so the failure text is shown.
            boolean facebookSucceeded = extras.getBoolean(String.format("%s%s", "facebooked", "Succeeded"));
            mFacebookResultsLabel.setText(facebookSucceeded
                    ? getString(R.string.sharing_results_status_success)
                    : getString(R.string.sharing_results_status_failure));
        } else {
            // GONE removes both the icon and the label from the layout, so rows for unrequested
            // services leave no blank space.
            mFacebookResultsImageView.setVisibility(View.GONE);
            mFacebookResultsLabel.setVisibility(View.GONE);
        }

        if (shareWithTwitter) {
            showServiceResultsHeader = true;
            boolean twitterSucceeded = extras.getBoolean(String.format("%s%s", "tweeted", "Succeeded"));
            mTwitterResultsLabel.setText(twitterSucceeded
                    ? getString(R.string.sharing_results_status_success)
                    : getString(R.string.sharing_results_status_failure));
        } else {
            mTwitterResultsImageView.setVisibility(View.GONE);
            mTwitterResultsLabel.setVisibility(View.GONE);
        }

        if (shareWithFoursquare) {
            showServiceResultsHeader = true;
            boolean foursquareSucceeded = extras.getBoolean(
                    String.format("%s%s", "foursquared", "Succeeded"));
            mFoursquareResultsLabel.setText(foursquareSucceeded
                    ? getString(R.string.sharing_results_status_success)
                    : getString(R.string.sharing_results_status_failure));

            // Visibility is set explicitly on this success path as well as on the GONE path.
            mFoursquareResultsImageView.setVisibility(View.VISIBLE);
            mFoursquareResultsLabel.setVisibility(View.VISIBLE);

        } else {
            mFoursquareResultsImageView.setVisibility(View.GONE);
            mFoursquareResultsLabel.setVisibility(View.GONE);
        }

        // Applied after all three checks so the flag reflects every service.
        mSharingServicesHeaderLabel.setVisibility(showServiceResultsHeader ? View.VISIBLE : View.GONE);

        // Set the appropriate message based on the sharing type

        String messageText = null;
        // Only the four listed types set text; any other value leaves messageText null and the
        // event score label with its layout text.
        switch (mSharingType) {
            case SharingActivity.SHARING_TYPE_CHECK_IN:
                // The check-in template receives the sharing title as its format argument, so the
                // same title that fills the heading below also appears inside the message.
                messageText = String.format(getString(R.string.sharing_results_check_in_thanks),
                        extras.getString("sharingTitle"));
                mEventScoreLabel.setText(getString(R.string.sharing_results_check_in_event));
                break;
            case SharingActivity.SHARING_TYPE_REVIEW:
                messageText = getString(R.string.sharing_results_review_thanks);
                mEventScoreLabel.setText(getString(R.string.sharing_results_review_event));
                break;
            case SharingActivity.SHARING_TYPE_BOOKMARK:
                messageText = getString(R.string.sharing_results_bookmark_thanks);
                mEventScoreLabel.setText(getString(R.string.sharing_results_bookmark_event));
                break;
            case SharingActivity.SHARING_TYPE_WAIT_TIME:
                messageText = getString(R.string.sharing_results_wait_time_thanks);
                mEventScoreLabel.setText(getString(R.string.sharing_results_wait_time_event));
                break;
        }
        mSharingMessageLabel.setText(messageText);
        mSharingTitleLabel.setText(extras.getString("sharingTitle"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period has exactly one session start
        // and end.
        Beacon.getSharedBeacon().onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Beacon.getSharedBeacon().onEndSession(this);
    }
}
