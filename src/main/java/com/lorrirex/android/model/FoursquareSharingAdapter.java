/*
 * Connects the current user to Foursquare through OAuth 2 and posts check-ins there. authenticate
 * opens the authorization page in a browser, and onAuthorizeCallback exchanges the returned code
 * for an access token, which it saves on the current User. shareCheckIn then posts asynchronously
 * with that token, and the request callbacks report the outcome to the share listener kept by
 * SharingAdapter. The string "0" stands for an absent stored credential, both when the constructor
 * reads credentials and when logout clears them.
 */
package com.lorrirex.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.lorrirex.android.io.RestClient;
import com.lorrirex.android.io.RestRequest;
import com.lorrirex.android.io.RestResponse;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FoursquareSharingAdapter extends SharingAdapter implements RestRequest.OnRequestCompletedListener {

	public static final String ADAPTER_EVENT_NAME = "foursquared";
	public static final String CALLBACK_URL = "gateguru://sharing/foursquare/oauth-callback";

	private static final String FOURSQUARE_CONSUMER_KEY = "YOUR_FOURSQUARE_CLIENT_ID";
	private static final String FOURSQUARE_CONSUMER_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	
	private static final String AUTHORIZE_URL = "https://foursquare.com/oauth2/authenticate?client_id=%s&response_type=code&redirect_uri=%s&display=touch";
	private static final String ACCESS_URL = "https://foursquare.com/oauth2/access_token";

	/**
	 * Holds the token used for every Foursquare call; null means signed out, and that null check
	 * is all isAuthenticated does.
	 */
	private String mAccessToken;

	public FoursquareSharingAdapter(String oauthToken, String oauthSecret, Context context) {
		super(ADAPTER_EVENT_NAME, context);
		// A stored value of "0" counts as absent. A token with no secret is used directly, but
		// when both are set the secret becomes the token: ("abc", "0") gives "abc", ("abc", "xyz")
		// gives "xyz", and ("0", "xyz") leaves the adapter signed out.
		if (oauthToken != null && !oauthToken.equalsIgnoreCase("0") && (oauthSecret == null || oauthSecret.equalsIgnoreCase("0"))) {
			mAccessToken = oauthToken;
		} else if (oauthToken != null && !oauthToken.equalsIgnoreCase("0") && oauthSecret != null && !oauthSecret.equalsIgnoreCase("0")) {
			mAccessToken = oauthSecret;			
		}
	}
	
	@Override
	public void authenticate(Activity context) { 
		// FLAG_ACTIVITY_NO_HISTORY keeps the opened page off the back stack once the user leaves
		// it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RestClient.serviceURL(String.format(AUTHORIZE_URL, FOURSQUARE_CONSUMER_KEY, CALLBACK_URL)))).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);        
        context.startActivity(intent);
	}

	@Override
	public boolean isAuthenticated() {
		return mAccessToken != null;
	}

	@Override
	public void logout() {
		User currentUser = User.getCurrentUser(mContext);
		mAccessToken = null;
		// Writes the same "0" sentinel that the constructor treats as absent, so an adapter later
		// built from this user starts signed out.
		currentUser.setFoursquareOAuthToken("0");
		currentUser.setFoursquareOAuthSecret("0");
	}
	
	public void onAuthorizeCallback(String verifier) {
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("client_id", FOURSQUARE_CONSUMER_KEY));
		params.add(new BasicNameValuePair("client_secret", FOURSQUARE_CONSUMER_SECRET));
		params.add(new BasicNameValuePair("code", verifier));
		params.add(new BasicNameValuePair("redirect_uri", CALLBACK_URL));
		
		RestClient client = RestClient.getSharedClient("https://api.airportguide.example", mContext);
		RestRequest request = client.requestWithURL(ACCESS_URL, null);
		request.setRequestMethod(RestRequest.RequestMethod.GET);
		request.addParams(params);

		// Runs the token exchange on the calling thread and blocks it until the response arrives.
		request.executeSynchronously();

		RestResponse response = request.getResponse();
		// On an unsuccessful response, or on a body that is not a JSON object, the current token
		// is left as it was and nothing is stored.
		if (response != null && response.isSuccessful()) {
			Object jsonBody = response.getBodyAsJSON();
			if (jsonBody instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) jsonBody;
				
				mAccessToken = jsonObject.optString("access_token");
				
				User currentUser = User.getCurrentUser(mContext);
				currentUser.setFoursquareOAuthToken(mAccessToken);
				// Storing the secret as "0" makes the constructor's first branch pick up this
				// token the next time an adapter is built.
				currentUser.setFoursquareOAuthSecret("0");
			}
		}
	}
	
	@Override
	public void shareCheckIn(Bundle checkInData, User.OnShareListener listener) {
		// The base call records the listener first, so the completion callbacks below can reach
		// it.
		super.shareCheckIn(checkInData, listener);

		boolean shareWithFoursquare = checkInData.getBoolean("foursquareSharing");
		// If sharing is switched off in the bundle or there is no token, no request is made and
		// the listener is never called.
		if (shareWithFoursquare && isAuthenticated()) {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("oauth_token", mAccessToken));
			params.add(new BasicNameValuePair("venueId", checkInData.getString("foursquareId")));
			params.add(new BasicNameValuePair("broadcast", "public"));
			params.add(new BasicNameValuePair("shout", checkInData.getString("sharingMessage")));
			
			Location currentLocation = GGLocationManager.getSharedManager(mContext).getCurrentLocation();
			// Position fields are added only when a fix is known; for latitude 40.5 and longitude
			// -73.25, ll becomes "40.5,-73.25".
			if (currentLocation != null) {
				params.add(new BasicNameValuePair("ll", String.format("%s,%s", 
						Double.toString(currentLocation.getLatitude()), 
						Double.toString(currentLocation.getLongitude()))));
				
				params.add(new BasicNameValuePair("llAcc", Float.toString(currentLocation.getAccuracy())));
				params.add(new BasicNameValuePair("alt", Double.toString(currentLocation.getAltitude())));
			}
			
			RestClient client = RestClient.getSharedClient("https://api.airportguide.example", mContext);
			RestRequest request = client.requestWithURL("https://api.foursquare.com/v2/checkins/add", this);
			request.setRequestMethod(RestRequest.RequestMethod.POST);
			request.addParams(params);

			// Returns at once; the result arrives in onRequestCompleted or onRequestFailed,
			// because this adapter was passed as the request listener.
			request.executeAsync();
		}
	}
	
	@Override
	public void onRequestCompleted(RestRequest request) {

		RestResponse response = request.getResponse();
		if (response != null && response.isSuccessful()) {
			// The listener is held weakly, so once it has been collected the outcome is dropped
			// without notice.
			if (mOnShareListener != null && mOnShareListener.get() != null) {
				mOnShareListener.get().onSharingSucceeded("foursquared", new Bundle());
			}
		} else {
			if (mOnShareListener != null && mOnShareListener.get() != null) {
				mOnShareListener.get().onSharingFailed("foursquared", null);
			}
		}
	}

	@Override
	public void onRequestFailed(RestRequest request) {
		if (mOnShareListener != null && mOnShareListener.get() != null) {
			mOnShareListener.get().onSharingFailed("foursquared", null);
		}
	}
}
