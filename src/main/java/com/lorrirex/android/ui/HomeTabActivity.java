/*
 * Hosts four tabs (airports, trips, high flyers, account), each running its own activity through
 * an intent, with icons drawn from one shared indicator layout. The selected tab's tag is tracked
 * by a change listener and saved in the instance state, so recreation such as a rotation returns
 * to the same tab.
 */
package com.lorrirex.android.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.lorrirex.android.R;
import com.lorrirex.android.util.Logger;

/**
 * Primary Activity housing the other Activity screens via tabs.
 */
public class HomeTabActivity extends TabActivity
{
    // Tab Tag IDs
    private static final String TAG_AIRPORTS = "airports";
    private static final String TAG_TRIPS = "trips";
    private static final String TAG_HIGH_FLYERS = "highflyers";
    private static final String TAG_ACCOUNT = "account";

    // Restore State
    private static final String PARAM_SELECTED_TAB = "selectedTab";

    // Members
    private String mSelectedTab;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        Logger.debug(getClass(), "onCreate()");

        // Setup tabs
        setContentView(R.layout.tab);

        TabHost tabs = getTabHost();

        TabHost.TabSpec airportsSpec = tabs.newTabSpec(TAG_AIRPORTS);
        TabHost.TabSpec tripsSpec = tabs.newTabSpec(TAG_TRIPS);
        TabHost.TabSpec highFlyersSpec = tabs.newTabSpec(TAG_HIGH_FLYERS);
        TabHost.TabSpec accountSpec = tabs.newTabSpec(TAG_ACCOUNT);

        // Inflating with a null parent gives each tab its own indicator instance, so each can hold
        // a different icon.
        View airportsView = getLayoutInflater().inflate(R.layout.tab_indicator, null);
        View tripsView = getLayoutInflater().inflate(R.layout.tab_indicator, null);
        View highFlyersView = getLayoutInflater().inflate(R.layout.tab_indicator, null);
        View accountView = getLayoutInflater().inflate(R.layout.tab_indicator, null);

        ((ImageView)airportsView.findViewById(R.id.tabImage)).setImageResource(R.drawable.ic_tab_airports);
        ((ImageView)tripsView.findViewById(R.id.tabImage)).setImageResource(R.drawable.ic_tab_trips);
        ((ImageView)highFlyersView.findViewById(R.id.tabImage)).setImageResource(R.drawable.ic_tab_highflyers);
        ((ImageView)accountView.findViewById(R.id.tabImage)).setImageResource(R.drawable.ic_tab_accounts);

        airportsSpec.setIndicator(airportsView);
        tripsSpec.setIndicator(tripsView);
        highFlyersSpec.setIndicator(highFlyersView);
        accountSpec.setIndicator(accountView);

        // Each tab hosts a whole activity started from this intent rather than a view built here.
        airportsSpec.setContent(new Intent(this, AirportListActivity.class));
        tripsSpec.setContent(new Intent(this, TripListActivity.class));
        highFlyersSpec.setContent(new Intent(this, HighFlyerListActivity.class));
        accountSpec.setContent(new Intent(this, AccountListActivity.class));

        tabs.addTab(airportsSpec);
        tabs.addTab(tripsSpec);
        tabs.addTab(highFlyersSpec);
        tabs.addTab(accountSpec);


        // Setup the current tab if it exists due to an orientation change
        if (icicle != null) {
            // The restored tag selects the tab that was showing before recreation. A fresh launch
            // starts on airports.
            mSelectedTab = icicle.getString(PARAM_SELECTED_TAB);
        } else {
            mSelectedTab = TAG_AIRPORTS;
        }

        // The default is set first, then the remembered tag is applied over it.
        setDefaultTab(TAG_AIRPORTS);
        tabs.setCurrentTabByTag(mSelectedTab);

        // The listener is attached after the initial selection, so it records only the user's
        // later tab switches.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                mSelectedTab = tabId;
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.debug(getClass(), "onStart()");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.debug(getClass(), "onResume()");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Logger.debug(getClass(), "onNewIntent()");
        // Stores the newest intent so that later getIntent calls return it instead of the one the
        // activity was created with.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        state.putString(PARAM_SELECTED_TAB, mSelectedTab);
    }
}
