/*
 * Shows a ranked list of HighFlyer scores fetched over REST, chosen by a radio-group segment
 * (global, friends, or airport when the screen is opened with extras) and a date-range spinner.
 * populateListView starts a request only when neither a request nor loaded data exists.
 * onRequestCompleted and onRequestFailed clear mRequest and the progress dialog, and setupAdapter
 * then binds mHighFlyers or shows the empty image. Changing the segment or the range clears the
 * data and detaches the pending request through dropRequest before repopulating. The list and both
 * selections survive recreation through the saved-state bundle, while an in-flight request is
 * handed to the next instance and reattached in onResume.
 */
package com.lorrirex.android.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.io.RestResponse;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.FacebookSharingAdapter;
import com.lorrirex.android.model.HighFlyer;
import com.lorrirex.android.model.User;
import com.lorrirex.android.ui.adapter.HighFlyerArrayAdapter;
import com.yelp.parcelgen.JsonUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Displays a list of high flyers scores.  List mode can be switched between "Global", "Friends"
 * and, when opened for an airport, "Airport".
 */
public class HighFlyerListActivity extends ListActivity
        implements RadioGroup.OnCheckedChangeListener, RestRequest.OnRequestCompletedListener,
                AdapterView.OnItemSelectedListener
{
    // Restore State
    private static final String PARAM_HIGH_FLYERS = "highFlyers";
    private static final String PARAM_DATE_RANGE = "dateRange";
    private static final String PARAM_SELECTED_SEGMENT = "selectedSegment";

    // Date range static values
    private static final int MONTH_DATE_RANGE = 0;

    // UI elements
    private RadioGroup mSegmentedControl;
    private Spinner mDateRangeSpinner;
    /**
     * Image shown in place of the list when no adapter is set; its picture is switched between the
     * no-data, connect-to-Facebook, offline and blank states.
     */
    private ImageView mEmptyView;
    private ImageButton mLoginFooterView;

    // Members
    private int mDateRange;
    /**
     * Null means "not loaded". Setting it to null is how every selection change and the refresh
     * item force a new fetch in populateListView.
     */
    private ArrayList<HighFlyer> mHighFlyers;
    /**
     * Non-null exactly while a request is pending. It blocks a second request and hides the
     * refresh menu item.
     */
    private RestRequest mRequest;
    private Dialog mDialog;
    /**
     * Holds the checked radio button's view id, not an index, so it is compared directly against
     * R.id values in populateListView.
     */
    private int mSelectedSegment;
    /**
     * Set only when the screen is opened with extras, and unboxed only by the airport segment.
     */
    private Integer mAirportId;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Check if we are coming from the airport details screen
        Bundle bundle = getIntent().getExtras();
        // Any extras bundle selects the airport layout. A missing "airportId" makes Bundle.getInt
        // return 0.
        if (bundle != null) {
            setContentView(R.layout.high_flyer_airport_list);
            mAirportId = new Integer(bundle.getInt("airportId"));
            SegmentedControlButton button = (SegmentedControlButton)findViewById(R.id.airport_high_flyers);
            button.setText(getIntent().getExtras().getString("airportCode"));
        } else {
            setContentView(R.layout.high_flyer_list);
        }

        // Setup the static login footer
        mLoginFooterView = new ImageButton(this);
        mLoginFooterView.setBackgroundResource(R.drawable.highflyers_login_button);
        mLoginFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HighFlyerListActivity.this, SignupLandingActivity.class);
                intent.putExtra("authType", SignupActivity.AUTH_TYPE_HIGH_FLYERS);
                startActivity(intent);
            }
        });

        // Retrieve UI elements
        mEmptyView = (ImageView)findViewById(R.id.empty);
        mSegmentedControl = (RadioGroup)findViewById(R.id.segmentedControl);
        mDateRangeSpinner = (Spinner)findViewById(R.id.spinner);
        // The spinner position is used directly as mDateRange, with position 0 meaning the month
        // range.
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(this, R.array.high_flyer_date_range_array, R.layout.spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDateRangeSpinner.setAdapter(adapter);

        // Get the high flyers list previous instance state if available
        if (icicle != null) {
            // Restored before the listeners are attached, so check() and setSelection() here do
            // not trigger a reload.
            mHighFlyers = icicle.getParcelableArrayList(PARAM_HIGH_FLYERS);
            mDateRange = icicle.getInt(PARAM_DATE_RANGE);
            mDateRangeSpinner.setSelection(mDateRange);
            mSelectedSegment = icicle.getInt(PARAM_SELECTED_SEGMENT);
            mSegmentedControl.check(mSelectedSegment);
        } else {
            mDateRange = MONTH_DATE_RANGE;
            // A fresh start takes whichever button the layout checks by default.
            mSelectedSegment = mSegmentedControl.getCheckedRadioButtonId();
        }

        // Setup segmented control listener
        mSegmentedControl.setOnCheckedChangeListener(this);

        // Setup spinner listener
        mDateRangeSpinner.setOnItemSelectedListener(this);

        // Get a previous rest request if available
        mRequest = (RestRequest)getLastNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Start tracking this session
        Beacon.getSharedBeacon().onStartSession(this);

        // Connect the rest request callback with the current acitivty context
        if (mRequest != null) {
            // The previous instance dismissed its dialog on retain, so a new one is shown while
            // the request finishes. This instance's own dialog, from a pause and resume, is kept.
            mRequest.setOnRequestCompletedListener(this);
            if (mDialog == null) {
                mDialog = ProgressDialog.show(this, null, getString(R.string.high_flyer_loading), true, true);
            }
        }

        // Check if we should display the login footer
        ListView listView = getListView();
        if (listView != null) {
            User user = User.getCurrentUser(this);
            // The footer is shown only to a signed-out user who is online. The footer count check
            // stops it being added twice over repeated resumes.
            if (!user.isAuthenticated() && GGApplication.isOnline(this)) {
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(mLoginFooterView);
                }
            } else {
                listView.removeFooterView(mLoginFooterView);
            }
        }

        // Setup the adapter and populate the listview
        setupAdapter();
        // Cached or restored data is bound first, so it shows at once. populateListView then
        // fetches only if nothing is cached and no request is pending.
        populateListView();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stop tracking this session
        Beacon.getSharedBeacon().onEndSession(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        state.putParcelableArrayList(PARAM_HIGH_FLYERS, mHighFlyers);
        state.putInt(PARAM_DATE_RANGE, mDateRange);
        state.putInt(PARAM_SELECTED_SEGMENT, mSelectedSegment);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Clearing the listener keeps completion callbacks from reaching this instance. With no
        // request pending, null is returned and the next instance starts fresh.
        if (mRequest != null) {
            mRequest.setOnRequestCompletedListener(null);
            mDialog.dismiss();
        }
        return mRequest;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean ret;
        ret = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.high_flyer_list_menu, menu);
        return ret;
    }

    /** Determine whether or not to enable a network dependent menu items once the user determines
     * to open the menu and NOT before creation (the user is amidst a different/current state).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean ret;
        ret = super.onPrepareOptionsMenu(menu);

        MenuItem refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshMenuItem != null) {
            // Refresh is hidden offline or while a request is running, since populateListView
            // ignores it while mRequest is set.
            if (GGApplication.isOnline(this) && mRequest == null) {
                refreshMenuItem.setEnabled(true);
                refreshMenuItem.setVisible(true);
            } else {
                refreshMenuItem.setEnabled(false);
                refreshMenuItem.setVisible(false);
            }
        }

        MenuItem rulesMenuItem = menu.findItem(R.id.contest_rules);
        if (rulesMenuItem != null) {
            if (GGApplication.isOnline(this)) {
                rulesMenuItem.setEnabled(true);
                rulesMenuItem.setVisible(true);
            } else {
                rulesMenuItem.setEnabled(false);
                rulesMenuItem.setVisible(false);
            }
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = super.onOptionsItemSelected(item);
        Intent webIntent;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Dropping the cached list is what makes populateListView issue a new request.
                mHighFlyers = null;
                populateListView();
                ret = true;
                break;
            case R.id.contest_rules:
                webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("http://www.example/high-flyers-scoring/"));
                startActivity(webIntent);
                ret = true;
                break;
        }
        return ret;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Re-checking the current button, as check() does on restore, is ignored. Only a real
        // change clears the data and refetches.
        if (mSelectedSegment != checkedId) {
            mSelectedSegment = checkedId;
            mHighFlyers = null;
            dropRequest();
            populateListView();
        }
    }

    private void populateListView()
    {
        // Offline, any data is discarded and the offline image is shown, so going back online and
        // resuming triggers a fetch.
        if (GGApplication.isOnline(this)) {
            mEmptyView.setVisibility(View.GONE);
            if (mRequest == null && mHighFlyers == null) {
                switch (mSelectedSegment) {
                    case R.id.global_high_flyers:
                        mEmptyView.setImageResource(R.drawable.no_high_flyers);
                        String globalResourcePath = "/high_flyers";

                        // Setup the query params
                        ArrayList<NameValuePair> globalParams = new ArrayList<NameValuePair>();
                        // mDateRange 0 sends period=month; any other spinner position sends
                        // period=all_time.
                        globalParams.add(new BasicNameValuePair("period",
                                (mDateRange == MONTH_DATE_RANGE) ? "month" : "all_time"));

                        // Fire the request
                        mRequest = RestClient.getSharedClient("https://production.api.example", this).get(globalResourcePath, globalParams, this);
                        mDialog = ProgressDialog.show(this, null, getString(R.string.high_flyer_loading), true, true);
                        break;
                    case R.id.airport_high_flyers:
                        mEmptyView.setImageResource(R.drawable.no_high_flyers);
                        // Setup the request resource
                        String airportResourcePath = String.format("/airports/%d/high_flyers", mAirportId.intValue());

                        // Setup the query params
                        ArrayList<NameValuePair> airportParams = new ArrayList<NameValuePair>();
                        airportParams.add(new BasicNameValuePair("period",
                                (mDateRange == MONTH_DATE_RANGE) ? "month" : "all_time"));

                        // Fire the request
                        mRequest = RestClient.getSharedClient("https://production.api.example", this).get(airportResourcePath, airportParams, this);
                        mDialog = ProgressDialog.show(this, null, getString(R.string.high_flyer_loading), true, true);
                        break;
                    case R.id.friends_high_flyers:
                        User user = User.getCurrentUser(this);
                        // Friend scores need both a signed-in user and an authenticated Facebook
                        // adapter. Otherwise no request is made, mRequest stays null and the empty
                        // view shows either the connect image or no image.
                        if (user.isAuthenticated()) {
                            FacebookSharingAdapter adapter = user.getFacebookAdapter();
                            if (adapter.isAuthenticated()) {
                                mEmptyView.setImageResource(R.drawable.no_high_flyers);
                                String friendsResourcePath = "/high_flyers/facebook_friends";

                                // Setup the query params
                                ArrayList<NameValuePair> friendsParams = new ArrayList<NameValuePair>();
                                friendsParams.add(new BasicNameValuePair("period",
                                        (mDateRange == MONTH_DATE_RANGE) ? "month" : "all_time"));
                                // Each friend id is appended as an extra name-value pair, which is
                                // why this query is sent by POST rather than GET.
                                friendsParams.addAll(adapter.getFacebookFriendIds());

                                // Fire the request
                                mRequest = RestClient.getSharedClient("https://production.api.example", this).post(friendsResourcePath, friendsParams, this);
                                mDialog = ProgressDialog.show(this, null, getString(R.string.high_flyer_loading), true, true);
                            } else {
                                mEmptyView.setImageResource(R.drawable.connect_to_facebook);
                                setupAdapter();
                            }
                        } else {
                            mEmptyView.setImageResource(0);
                            setupAdapter();
                        }
                        break;
                }

                // Track the view event
                String mode = ((SegmentedControlButton)(mSegmentedControl.findViewById(mSelectedSegment))).getText().toString();
                String period = (mDateRange == MONTH_DATE_RANGE) ? "month" : "all_time";
                Beacon.getSharedBeacon().viewHighFlyers(mode, period);
            }
        } else {
            mHighFlyers = null;
            mEmptyView.setImageResource(R.drawable.offline);
            setupAdapter();
        }
    }

    /**
     * A new selection is possible while a request is pending only after its loading dialog was
     * cancelled. That request is for the old selection, so it is detached and a new one may start.
     */
    private void dropRequest()
    {
        if (mRequest != null) {
            mRequest.setOnRequestCompletedListener(null);
            mRequest = null;
        }
    }

    private void setupAdapter()
    {
        // A non-null list, even an empty one, gets an adapter and hides the image. Null shows the
        // image with no adapter.
        if (mHighFlyers != null) {
            HighFlyerArrayAdapter adapter = new HighFlyerArrayAdapter(this, R.layout.high_flyer_row, mHighFlyers);
            setListAdapter(adapter);
            mEmptyView.setVisibility(View.GONE);
        } else {
            setListAdapter(null);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestCompleted(RestRequest request)
    {
        // With a null or non-JSON response the adapter is left as it was. A non-array body or a
        // parse error keeps the previous mHighFlyers before rebinding.
        RestResponse response = request.getResponse();
        if (response != null) {
            if (response.isJSON()) {
                Object jsonBody = response.getBodyAsJSON();
                if (jsonBody instanceof JSONArray) {
                    try{
                        mHighFlyers = JsonUtil.parseJsonList((JSONArray)jsonBody, HighFlyer.CREATOR);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Setup the adapter regardless if we have new data
                setupAdapter();
            }
        }
        // Dismissing the dialog and clearing mRequest lets the next selection change or refresh
        // start a new request.
        mDialog.dismiss();
        mRequest = null;
    }

    @Override
    public void onRequestFailed(RestRequest request)
    {
        // Data is cleared and the empty image shown, so the next resume or refresh requests again.
        mDialog.dismiss();
        mRequest = null;
        mEmptyView.setVisibility(View.VISIBLE);
        mHighFlyers = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The first callback after the adapter is set reports the current position. That equals
        // mDateRange, so it does not reload.
        if (mDateRange != position) {
            mDateRange = position;
            mHighFlyers = null;
            dropRequest();
            populateListView();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {
        // Losing the selection falls back to the month range and reloads only if another range was
        // active.
        if (mDateRange != MONTH_DATE_RANGE) {
            mDateRange = MONTH_DATE_RANGE;
            mHighFlyers = null;
            dropRequest();
            populateListView();
        }
    }
}
