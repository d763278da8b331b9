/*
 * A test screen with buttons that seed the local database, load the airports collection through
 * the shared REST object manager, or send a GET to a typed resource path. Each of the three
 * tracked buttons disables itself on click. Whichever loader or request callback arrives next
 * re-enables all three through enableButtons and shows a toast naming the URL. The manager is
 * fetched in onCreate before any listener is attached, so every click handler finds it set.
 */
package com.lorrirex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrirex.android.R;
import com.lorrirex.android.io.RestObjectLoader;
import com.lorrirex.android.io.RestObjectManager;
import com.lorrirex.android.io.RestObjectSeeder;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.provider.GGProviderContract;
import com.lorrirex.android.util.Logger;

import java.util.Hashtable;
import java.util.Map;

/**
 * Introductory sub-Activity to kick off testing of the REST code.
 * 
 */
public class RestTestActivity extends Activity implements RestObjectLoader.OnObjectLoadedListener, RestRequest.OnRequestCompletedListener {
	/**
	 * Shared manager obtained once in onCreate; the collection button uses it directly, and the
	 * resource-path button uses its client.
	 */
	private RestObjectManager mObjectManager;
    
	private Button mPreSeedButton;
	private Button mGetCollectionButton;
	private EditText mResourcePathEditText;
	private Button mGetResourcePathButton;

    /**
     * Called when the Activity is initially created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.rest_test);
        
        mPreSeedButton = (Button)this.findViewById(R.id.preSeedButton);
        mGetCollectionButton = (Button)this.findViewById(R.id.getCollectionButton);
        mResourcePathEditText = (EditText)this.findViewById(R.id.resource_path_edit);
        mGetResourcePathButton = (Button)this.findViewById(R.id.getButton);
        
        // Initialize the RestObjectManager for all requests.
        this.mObjectManager = RestObjectManager.getSharedManager("https://rest.example", this);
        
        // Set up callbacks.
        mPreSeedButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// The seeder gives this screen no callback, so the button stays off until a REST
            	// load or request finishes and enableButtons runs.
            	mPreSeedButton.setEnabled(false);
            	
            	// Each key is a name passed to the seeder, and each value is the contract class
            	// that name seeds; Hashtable rejects null keys and values.
            	Map<String,Class<?>> filenameToClassMapping = new Hashtable<String,Class<?>>();
            	filenameToClassMapping.put("ads.csv", GGProviderContract.Ads.class);
            	filenameToClassMapping.put("airports.csv", GGProviderContract.Airports.class);
            	filenameToClassMapping.put("checkpoints.csv", GGProviderContract.Checkpoints.class);
            	filenameToClassMapping.put("photos.csv", GGProviderContract.Photos.class);
            	filenameToClassMapping.put("reviews", GGProviderContract.Reviews.class);
            	filenameToClassMapping.put("service_locations", GGProviderContract.ServiceLocations.class);
            	filenameToClassMapping.put("wait_times.csv", GGProviderContract.WaitTimes.class);
            	filenameToClassMapping.put("zones.csv", GGProviderContract.Zones.class);
            	
            	RestObjectSeeder seeder = new RestObjectSeeder(RestTestActivity.this);
            	seeder.seedDatabaseWithFilenamesAndClasses(filenameToClassMapping);
            }
        });
        
        mGetCollectionButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Logger.debug(this.getClass(), "getCollectionButton: onClick() entered");
            	mGetCollectionButton.setEnabled(false);
            	// The activity is passed as listener, so the result arrives in
            	// onObjectLoadCompleted or onObjectLoadFailed, and either one re-enables the
            	// button.
            	mObjectManager.getObject(GGProviderContract.Airports.CONTENT_URI, RestTestActivity.this);
            	
            	// Enabling the buttons is handled by the callbacks.
            }
        });
        
        mGetResourcePathButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Logger.debug(this.getClass(), "getResourcePath(" + mResourcePathEditText.getText().toString() + "): onClick() entered");
            	mGetResourcePathButton.setEnabled(false);
            	// The path is read from the text field at click time, and the activity becomes the
            	// request's completion listener.
            	RestRequest request = mObjectManager.getClient().requestWithResourcePath(mResourcePathEditText.getText().toString(), RestTestActivity.this);
            	request.setRequestMethod(RestRequest.RequestMethod.GET);
            	// The method is set before executeAsync so the request goes out as a GET.
            	request.executeAsync();
            }
        });
        
        // This button only shows a toast; it touches no REST state, and enableButtons does not
        // toggle it.
        Button jankButton = (Button)this.findViewById(R.id.jankedButton);
        jankButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Toast.makeText(RestTestActivity.this, "Janked Button Clicked!", Toast.LENGTH_SHORT).show();
        	}
        });
    }

	@Override
	public void onObjectLoadCompleted(RestObjectLoader task) {
    	// All tracked buttons come back on, even ones disabled by a different operation that is
    	// still pending.
    	this.enableButtons();
    	Toast.makeText(this, "Finished loading " + task.getURL(), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onObjectLoadFailed(RestObjectLoader task) {
    	this.enableButtons();
    	Toast.makeText(this, "Failed to load " + task.getURL(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * executeAsync reports success and failure alike here, on the main thread.
	 */
	@Override
	public void onRequestCompleted(RestRequest request) {
		this.enableButtons();
		// Leave the query string (which may carry the access token) out of the toast:
		String url = request.getURL().split("\\?")[0];
		// split keeps the text before the first '?': "/airports?token=x" gives "/airports", and a
		// URL without '?' comes back whole at index 0.
		Toast.makeText(this, (request.isSuccessful() ? "Finished loading " : "Failed to load ") + url, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestFailed(RestRequest request) {
		// Failure is routed into onRequestCompleted, so both outcomes share one re-enable and
		// toast path; isSuccessful picks the wording.
		onRequestCompleted(request);
	}

	/**
	 * Turns all three buttons back on regardless of which one was disabled, so one finished
	 * operation unlocks the others.
	 */
	private void enableButtons() {
       	mPreSeedButton.setEnabled(true);
    	mGetCollectionButton.setEnabled(true);
    	mGetResourcePathButton.setEnabled(true);
	}
}
