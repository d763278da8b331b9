/*
 * Collects the results of one share across the services selected in a bundle and reports once when
 * all have answered. The constructor counts the true flags among Facebook, Twitter and Foursquare
 * sharing; each adapter later calls onSharingSucceeded or onSharingFailed with its name. A success
 * posts a high flyer event to the server, and an AsyncTask stores the mapped reply in the content
 * provider and parses a new Score; a failure of the share or the post is counted at once. When the
 * count of finished services equals the count selected, the gathered scores go into a copy of the
 * bundle, which is passed to the weakly held listener.
 */
package com.lorrirex.android.model;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.lorrirex.android.io.RestObjectManager;
import com.lorrirex.android.io.RestObjectMapper;
import com.lorrirex.android.io.RestObjectMapperResult;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.io.RestResponse;
import com.lorrirex.android.ui.SharingActivity;
import com.lorrirex.android.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that listens for some number of share notifications, and calls
 * back upon the original listener when all are received. 
 */
public class EventShareListener implements User.OnShareListener, RestRequest.OnRequestCompletedListener {
	
	/**
	 * Weak so this helper does not keep the listener, such as a screen, alive; if it has been
	 * collected, completion does nothing.
	 */
	private WeakReference<User.OnShareListener> mOnShareListener;

	private final Context mContext;
	private final RestObjectManager mObjectManager;
	/**
	 * A copy of the caller's bundle; per-adapter "<name>Succeeded" flags and the final scores list
	 * are written into it.
	 */
	private final Bundle mResponse;
	private final int mShareType;
	private final int mAirportId;
	private final ArrayList<Score> mScores;
	
	/**
	 * Services finished so far, success or failure; compared with mNumServices in checkCompletion.
	 */
	private int mCallbackCount;
	/**
	 * How many sharing flags were true, from 0 to 3.
	 */
	private final int mNumServices;
	
	public EventShareListener(Bundle response, User.OnShareListener onShareListener, Context context) {
		mContext = context;
		mObjectManager = RestObjectManager.getSharedManager("https://production.terminalmate.example", context);
		setOnShareListener(onShareListener);
		
		mShareType = response.getInt("sharingType");
		mAirportId = response.getInt("airportId");
		
		mResponse = new Bundle(response);
		mScores = new ArrayList<Score>();
		// Scores already in the bundle, if any; copied into a new list so added scores do not
		// change the caller's list.
		ArrayList<Score> checkinScores = response.getParcelableArrayList("scores");
		if (checkinScores != null) {
			mScores.addAll(checkinScores);
		}
		boolean shareFacebook = response.getBoolean("facebookSharing");
		boolean shareTwitter = response.getBoolean("twitterSharing");
		boolean shareFoursquare = response.getBoolean("foursquareSharing");
		
		// Determine count of services to share with
		mCallbackCount = 0;
		// Example: Facebook and Foursquare true, Twitter false gives 2, so two finished callbacks
		// are needed.
		int numServices = 0;
		if (shareFacebook) {
			numServices++;
		}
		if (shareTwitter) {
			numServices++;
		}
		if (shareFoursquare) {
			numServices++;
		}
		mNumServices = numServices;
		
		Logger.debug(getClass(), "EventShareListener(): mNumServices<" + mNumServices + ">, mCallbackCount<" + mCallbackCount + ">");
		// Check completion, in case no services were selected
		checkCompletion();
	}
	
	public void setOnShareListener(User.OnShareListener listener) {
		mOnShareListener = new WeakReference<User.OnShareListener>(listener);
	}
	
	/**
	 * The test is equality, so the listener fires when the count first reaches mNumServices; with
	 * 0 services that happens inside the constructor. The adapter name passed is null because the
	 * report covers all services.
	 */
	public void checkCompletion() {
		Logger.debug(getClass(), "checkCompletion(): mNumServices<" + mNumServices + ">, mCallbackCount<" + mCallbackCount + ">");
		if (mNumServices == mCallbackCount) {
			mResponse.putParcelableArrayList("scores", mScores);
			Logger.debug(getClass(), "checkCompletion(): Done. About to call listener...");
			// After a successful report the current user's reference to this helper is cleared; if
			// the listener is gone, neither happens.
			if ((mOnShareListener != null) && (mOnShareListener.get() != null)) {
				mOnShareListener.get().onSharingSucceeded(null, mResponse);
				User.getCurrentUser(mContext).setEventShareListener(null);
			}
		}
	}

	/**
	 * Does not count the service yet; the count moves only when the server post completes in
	 * onPostExecute or fails in onRequestFailed. For adapter "facebooked" the path is
	 * "/high_flyers/facebooked.json".
	 */
	@Override
	public void onSharingSucceeded(String adapterName, Bundle response) {
		// Notify the server of a high flyer event
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("airport_id", Integer.toString(mAirportId)));
		params.add(new BasicNameValuePair("event", getEventName()));
		
		RestRequest request = mObjectManager.getClient().requestWithResourcePath(String.format("/high_flyers/%s.json", adapterName),
				this);
		request.setRequestMethod(RestRequest.RequestMethod.POST);
		request.addParams(params);
		// The adapter name rides with the request so the completion callbacks can write its
		// "<name>Succeeded" flag.
		request.setUserData(adapterName);
		request.executeAsync();
	}

	/**
	 * A failed share counts as finished at once; e.g. adapter "facebooked" sets
	 * "facebookedSucceeded" to false. The description is not kept.
	 */
	@Override
	public void onSharingFailed(String adapterName, String description) {
		mCallbackCount++;
		mResponse.putBoolean(String.format("%s%s", adapterName, "Succeeded"), false);
		checkCompletion();
	}
	
	/**
	 * Maps the sharing type from the bundle to the server's event name; any other type gives null.
	 */
	private String getEventName() {
		String eventName;
		switch (mShareType) {
		case SharingActivity.SHARING_TYPE_CHECK_IN:
			eventName = "check_in";
			break;
		case SharingActivity.SHARING_TYPE_REVIEW:
			eventName = "review";
			break;
		case SharingActivity.SHARING_TYPE_BOOKMARK:
			eventName = "bookmark";
			break;
		case SharingActivity.SHARING_TYPE_WAIT_TIME:
			eventName = "wait_time";
			break;
		default:
			eventName = null;
			break;
		}
		return eventName;
	}

	/**
	 * The flag is set here, but the count waits for the background task, so completion is reported
	 * only after its data is stored and its score added.
	 */
	@Override
	public void onRequestCompleted(RestRequest request) {
		mResponse.putBoolean(String.format("%s%s", request.getUserData(), "Succeeded"), true);
		new EventShareAsyncTask().execute(request);
	}

	/**
	 * A failed post counts this service as finished immediately.
	 */
	@Override
	public void onRequestFailed(RestRequest request) {
		mCallbackCount++;
		mResponse.putBoolean(String.format("%s%s", request.getUserData(), "Succeeded"), true);
		checkCompletion();
	}
	
	/**
	 * doInBackground runs off the main thread for the mapping and database work; onPostExecute
	 * runs on the main thread, where mScores and mCallbackCount are changed.
	 */
	private class EventShareAsyncTask extends AsyncTask<RestRequest, Void, Score> {

		@Override
		protected Score doInBackground(RestRequest... params) {
			// Only one request is passed in; the method returns for the first successful JSON
			// response, and otherwise yields null.
			for (RestRequest request : params) {
				RestResponse response = request.getResponse();
				if ((response != null) && response.isSuccessful() && response.isJSON()) {
					// Process server responses
					ArrayList<RestObjectMapperResult> results = null;
					try {
						results = mObjectManager.getMapper().mapFromResponse(response, mContext);
					} catch (RestObjectMapper.RestObjectMapperException e) {
						// Nothing is stored; the completion is still counted.
						e.printStackTrace();
					}
					
					if (results != null) {
						// Each mapped result builds one operation, and all are applied as a single
						// batch to the "com.lorrirex.android" authority.
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(results.size());
						
						for (RestObjectMapperResult result : results) {
							ops.add(result.build());
						}
						
						// Insert returned data into ContentProvider
						try {
							mContext.getContentResolver().applyBatch("com.lorrirex.android", ops);
						} catch (RemoteException e) {
							// Wrapped as unchecked because doInBackground cannot throw checked
							// exceptions.
							throw new RuntimeException("Failed to apply batch", e);
						} catch (OperationApplicationException e) {
							throw new RuntimeException("Failed to apply batch", e);
						}		
					}
					
					// Now process singleton score object
					Object body = response.getBodyAsJSON();
					// A body that is not a JSON object is replaced by an empty one so the parser
					// always gets an object.
					JSONObject responseJson = (body instanceof JSONObject) ? (JSONObject) body : new JSONObject();
					Score newScore = null;
					try {
						// On a parse failure, or a body that is no object, the score stays null;
						// the completion is still counted.
						newScore = Score.CREATOR.parse(responseJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					return newScore;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Score newScore) {
			// A null score, from a failed response or parse, is skipped, but the service is still
			// counted below.
			if (newScore != null) {
				mScores.add(newScore);
			}
			
			// Update callback count
			mCallbackCount++;
			
			// Check for final callback to be called
			checkCompletion();
		}
		
	}

}
