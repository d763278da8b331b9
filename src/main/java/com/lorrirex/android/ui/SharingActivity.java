/*
 * Collects a message and network choices, then performs a check-in or shares a review, bookmark or
 * wait time through the current User. The intent's "sharingType" extra picks the mode, the title
 * and the visible controls. Pressing share copies the intent extras into mSharingOptions, adds the
 * toggle states and the message, shows a progress dialog and starts the User call with this
 * activity as listener. A successful check-in chains into sharing it, and a sharing success opens
 * the results screen; failures re-enable the button and show the error. The in-progress flags and
 * options go into saved state, and onStart re-registers the listener that onStop clears.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.GGLocationManager;
import com.lorrirex.android.model.Score;
import com.lorrirex.android.model.User;
import com.lorrirex.android.util.ActionBarHelper;

import java.util.ArrayList;

public class SharingActivity extends Activity implements View.OnClickListener,
		User.OnShareListener, User.OnCheckInListener {

	/**
	 * The four SHARING_TYPE values are matched against the "sharingType" extra in onCreate and
	 * onClick.
	 */
	public static final int SHARING_TYPE_CHECK_IN = 0;
	public static final int SHARING_TYPE_REVIEW = 1;
	public static final int SHARING_TYPE_BOOKMARK = 2;
	public static final int SHARING_TYPE_WAIT_TIME = 3;
	/**
	 * Saved-state keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String PARAM_CHECK_IN_IN_PROGRESS = "checkInInProgress";
	private static final String PARAM_SHARING_IN_PROGRESS = "sharingInProgress";
	private static final String PARAM_SHARING_OPTIONS = "sharingOptions";
	/**
	 * Dialog ids for the check-in and sharing progress dialogs, each dismissed by its own success
	 * and failure callbacks.
	 */
	private static final int DIALOG_CHECK_IN_PROGRESS = 0;
	private static final int DIALOG_SHARING_PROGRESS = 1;
	private final ActionBarHelper mActionBarHelper = ActionBarHelper
			.createInstance(this);
	private TextView mSharingTitleLabel;
	private EditText mSharingMessageEditText;
	private ToggleButton mFacebookShareButton;
	private ToggleButton mTwitterShareButton;
	private ToggleButton mFoursquareShareButton;
	private Button mShareButton;
	private Button mNoThanksButton;
	/**
	 * Read once in onCreate. A value outside 0 to 3 leaves the title null, and a share press then
	 * only disables the button and fires the beacon.
	 */
	private int mSharingType;
	/**
	 * Both type strings are compared case-insensitively, so "airport" matches "Airport".
	 */
	private String mReviewableType;
	private String mBookmarkableType;
	/**
	 * These flags tell onStart which listener to re-attach after recreation; check-in is tested
	 * first.
	 */
	private boolean mCheckInInProgress;
	private boolean mSharingInProgress;
	/**
	 * Built on each share press; a check-in success adds "scores" to this same bundle before
	 * sharing it.
	 */
	private Bundle mSharingOptions;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.sharing);
		mActionBarHelper.setupActionBar(null);
		Bundle extras = getIntent().getExtras();
		// A missing "sharingType" reads as 0, which is check-in mode.
		mSharingType = extras.getInt("sharingType");
		mSharingTitleLabel = (TextView) findViewById(R.id.sharing_title_label);
		mSharingMessageEditText = (EditText) findViewById(R.id.sharing_message_edit);
		mFacebookShareButton = (ToggleButton) findViewById(R.id.facebook_sharing_button);
		mTwitterShareButton = (ToggleButton) findViewById(R.id.twitter_sharing_button);
		mFoursquareShareButton = (ToggleButton) findViewById(R.id.foursquare_sharing_button);
		mShareButton = (Button) findViewById(R.id.share_button);
		mNoThanksButton = (Button) findViewById(R.id.no_thanks_button);
		mShareButton.setOnClickListener(this);
		mNoThanksButton.setOnClickListener(this);
		mReviewableType = extras.getString("reviewableType");
		mBookmarkableType = extras.getString("bookmarkableType");
		String title = null;
		switch (mSharingType) {
		case SHARING_TYPE_CHECK_IN:
			mActionBarHelper.setActionBarTitle(getString(R.string.check_in_label));
			mShareButton.setText(getString(R.string.check_in_label));
			mNoThanksButton.setVisibility(View.GONE);
			title = extras.getString("airportName");
			break;
		case SHARING_TYPE_REVIEW:
			mActionBarHelper.setActionBarTitle(getString(R.string.share_label));
			mFoursquareShareButton.setVisibility(View.INVISIBLE);
			// Review mode requires the "reviewableType" extra, since calling equalsIgnoreCase on a
			// null value throws.
			if (mReviewableType.equalsIgnoreCase("Airport")) {
				title = extras.getString("airportName");
			} else if (mReviewableType.equalsIgnoreCase("ServiceLocation")) {
				title = extras.getString("serviceLocationName");
			} else if (mReviewableType.equalsIgnoreCase("Zone")) {
				title = extras.getString("zoneName");
			}
			break;
		case SHARING_TYPE_BOOKMARK:
			mActionBarHelper.setActionBarTitle(getString(R.string.share_label));
			mFoursquareShareButton.setVisibility(View.INVISIBLE);
			if (mBookmarkableType.equalsIgnoreCase("Airport")) {
				title = extras.getString("airportName");
			} else if (mBookmarkableType.equalsIgnoreCase("ServiceLocation")) {
				title = extras.getString("serviceLocationName");
			}
			break;
		case SHARING_TYPE_WAIT_TIME:
			mActionBarHelper.setActionBarTitle(getString(R.string.share_label));
			mFoursquareShareButton.setVisibility(View.INVISIBLE);
			title = extras.getString("checkpointName");
			break;
		}
		mSharingTitleLabel.setText(title);
		User user = User.getCurrentUser(this);
		// A network toggle starts checked only for an authenticated account; otherwise it is
		// disabled and counts as off when sharing.
		if (user.getFacebookAdapter().isAuthenticated()) {
			mFacebookShareButton.setChecked(true);
		} else {
			mFacebookShareButton.setEnabled(false);
		}
		if (user.getTwitterAdapter().isAuthenticated()) {
			mTwitterShareButton.setChecked(true);
		} else {
			mTwitterShareButton.setEnabled(false);
		}
		// Foursquare is only offered for check-ins
		if (user.getFoursquareAdapter().isAuthenticated()
				&& mSharingType == SHARING_TYPE_CHECK_IN) {
			mFoursquareShareButton.setChecked(true);
		} else {
			mFoursquareShareButton.setEnabled(false);
		}
		// Only the flags and options are restored here; onStart re-attaches the listener.
		if (icicle != null) {
			mCheckInInProgress = icicle.getBoolean(PARAM_CHECK_IN_IN_PROGRESS);
			mSharingInProgress = icicle.getBoolean(PARAM_SHARING_IN_PROGRESS);
			mSharingOptions = icicle.getBundle(PARAM_SHARING_OPTIONS);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GGLocationManager.getSharedManager(this).startUpdatingLocation();
		Beacon.getSharedBeacon().onStartSession(this);
		Beacon.getSharedBeacon().fireBeacon("view_sharing");
		// Re-attaches this activity as the listener that onStop cleared, so a request started
		// earlier reports its result here.
		if (mCheckInInProgress) {
			User.getCurrentUser(this).setOnCheckInListener(this);
		} else if (mSharingInProgress) {
			User.getCurrentUser(this).setOnShareListener(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		GGLocationManager.getSharedManager(this).stopUpdatingLocation();
		Beacon.getSharedBeacon().onEndSession(this);
		User user = User.getCurrentUser(this);
		// Clearing both listeners keeps callbacks from reaching a stopped activity.
		user.setOnCheckInListener(null);
		user.setOnShareListener(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putBoolean(PARAM_CHECK_IN_IN_PROGRESS, mCheckInInProgress);
		icicle.putBoolean(PARAM_SHARING_IN_PROGRESS, mSharingInProgress);
		icicle.putBundle(PARAM_SHARING_OPTIONS, mSharingOptions);
	}

	public void onClick(View v) {
		if (v == mShareButton) {
			// Disabled to stop repeat submissions; only a failure callback enables it again.
			mShareButton.setEnabled(false);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSharingMessageEditText
					.getWindowToken(), 0);
			// Works on a shallow copy, so the keys added below do not change the intent's own
			// extras.
			mSharingOptions = (Bundle) getIntent().getExtras().clone();
			// Requiring isEnabled means a toggle counts as on only if its account was
			// authenticated at creation, even if it shows as checked.
			mSharingOptions.putBoolean("facebookSharing",
					mFacebookShareButton.isChecked()
							&& mFacebookShareButton.isEnabled());
			mSharingOptions.putBoolean("twitterSharing",
					mTwitterShareButton.isChecked()
							&& mTwitterShareButton.isEnabled());
			mSharingOptions.putBoolean("foursquareSharing",
					mFoursquareShareButton.isChecked()
							&& mFoursquareShareButton.isEnabled());
			mSharingOptions.putString("sharingMessage",
					mSharingMessageEditText.getEditableText().toString());
			User user = User.getCurrentUser(this);
			switch (mSharingType) {
			case SHARING_TYPE_CHECK_IN:
				mCheckInInProgress = true;
				showDialog(DIALOG_CHECK_IN_PROGRESS);
				user.checkInToAirport(mSharingOptions, this);
				break;
			case SHARING_TYPE_REVIEW:
				mSharingInProgress = true;
				showDialog(DIALOG_SHARING_PROGRESS);
				if (mReviewableType.equalsIgnoreCase("Airport")) {
					user.shareReviewOfAirport(mSharingOptions, this);
				} else if (mReviewableType
						.equalsIgnoreCase("ServiceLocation")) {
					user.shareReviewOfServiceLocation(mSharingOptions, this);
				} else if (mReviewableType.equalsIgnoreCase("Zone")) {
					user.shareReviewOfZone(mSharingOptions, this);
				}
				break;
			case SHARING_TYPE_BOOKMARK:
				mSharingInProgress = true;
				showDialog(DIALOG_SHARING_PROGRESS);
				if (mBookmarkableType.equalsIgnoreCase("Airport")) {
					user.shareBookmarkOfAirport(mSharingOptions, this);
				} else if (mBookmarkableType
						.equalsIgnoreCase("ServiceLocation")) {
					user.shareBookmarkOfServiceLocation(mSharingOptions, this);
				}
				break;
			case SHARING_TYPE_WAIT_TIME:
				mSharingInProgress = true;
				showDialog(DIALOG_SHARING_PROGRESS);
				user.shareWaitTime(mSharingOptions, this);
				break;
			}
			// Fires on every share press, whatever the sharing type.
			Beacon.getSharedBeacon().fireBeacon("action_share");
		} else if (v == mNoThanksButton) {
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CHECK_IN_PROGRESS:
			dialog = ProgressDialog.show(this, null,
					getString(R.string.check_in_loading), true, true);
			break;
		case DIALOG_SHARING_PROGRESS:
			dialog = ProgressDialog.show(this, null,
					getString(R.string.share_loading), true, true);
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	/**
	 * The results bundle's keys are merged into the results screen's intent alongside the type and
	 * title, and finish removes this screen from the back stack.
	 */
	public void onSharingSucceeded(String adapterName, Bundle results) {
		mSharingInProgress = false;
		dismissDialog(DIALOG_SHARING_PROGRESS);
		Intent intent = new Intent(this, SharingResultsActivity.class);
		intent.putExtra("sharingType", mSharingType);
		intent.putExtra("sharingTitle", mSharingTitleLabel.getText()
				.toString());
		intent.putExtras(results);
		startActivity(intent);
		finish();
	}

	public void onSharingFailed(String adapterName, String error) {
		mShareButton.setEnabled(true);
		mSharingInProgress = false;
		dismissDialog(DIALOG_SHARING_PROGRESS);
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	// A successful check-in is followed by sharing it
	public void onCheckInSucceeded(ArrayList<Score> scores) {
		mCheckInInProgress = false;
		// The share button stays disabled because the sharing request starts straight away.
		dismissDialog(DIALOG_CHECK_IN_PROGRESS);
		mSharingInProgress = true;
		showDialog(DIALOG_SHARING_PROGRESS);
		// The sharing call receives the scores together with the message and toggle choices
		// already in the bundle.
		mSharingOptions.putParcelableArrayList("scores", scores);
		User.getCurrentUser(this).shareCheckInToAirport(mSharingOptions, this);
	}

	/**
	 * Resets the state set by the share press, so the user can try again.
	 */
	public void onCheckInFailed(String error) {
		mShareButton.setEnabled(true);
		mCheckInInProgress = false;
		dismissDialog(DIALOG_CHECK_IN_PROGRESS);
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

}
