/*
 * Shows the account menu as a list built from a string array when the device is online, and an
 * offline image when it is not. Row clicks open screens by position, and signed-out users are sent
 * to signup instead. Analytics sessions are opened in onResume and closed in onPause.
 */
package com.lorrirex.android.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrirex.android.GGApplication;
import com.lorrirex.android.R;
import com.lorrirex.android.model.Beacon;
import com.lorrirex.android.model.User;

public class AccountListActivity extends ListActivity {
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.empty_list);
		ImageView emptyView = (ImageView) findViewById(android.R.id.empty);
		// ListActivity shows the android.R.id.empty view while the list has no adapter, so this
		// image is what offline users see.
		emptyView.setImageResource(R.drawable.offline);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Beacon.getSharedBeacon().onStartSession(this);
		Beacon.getSharedBeacon().fireBeacon("view_account");
		if (GGApplication.isOnline(this)) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.account_row, R.id.label, getResources().getStringArray(R.array.account_activity_array));			
			setListAdapter(adapter);		
		} else {
			// Clearing the adapter brings back the offline empty view when connectivity is lost
			// between resumes.
			setListAdapter(null);		
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Beacon.getSharedBeacon().onEndSession(this);
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		Intent intent = null;
		// Position 5 is checked before authentication, so RestTestActivity opens even for
		// signed-out users.
		if (position == 5) {
			intent = new Intent(this, RestTestActivity.class);
			startActivity(intent);
		} else {
			if (User.getCurrentUser(this).isAuthenticated()) {
				// Positions follow the order of entries in account_activity_array; reordering that
				// array changes which screen each row opens.
				switch (position) {
		    	case 0:
		    		intent = new Intent(this, UserActivity.class);
		    		break;
		    	case 1:
		    		intent = new Intent(this, ConnectActivity.class);
		    		break;
		    	case 2:
		    		intent = new Intent(this, BookmarkListActivity.class);
		    		break;
		    	case 3:
		    		intent = new Intent(this, ReviewListActivity.class);
		    		break;
		    	case 4:
		    		intent = new Intent(this, ScoreListActivity.class);
		    		break;
		    	}
			} else {
				// Signed-out users go to signup instead.
				intent = new Intent(this, SignupLandingActivity.class);
				// The extra tells the signup flow which entry point started it.
				intent.putExtra("authType", SignupActivity.AUTH_TYPE_ACCOUNT);
			}
			startActivity(intent);
		}
	}
}
