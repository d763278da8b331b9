/*
 * Links the current User to Facebook and posts the user's shares to their feed. authenticate asks
 * for permissions, then stores the token and expiry on the User; the constructor restores them on
 * a later run, and logout resets them to a value the constructor ignores. With a valid session the
 * adapter fetches the user's Facebook id, saved on the User, and the friends' ids, kept as form
 * pairs. Every request goes through one AsyncFacebookRunner with this object as listener;
 * callbacks tell replies apart by the state string sent with each request, and only share replies
 * reach the share listener.
 */
package com.lorrirex.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSharingAdapter extends SharingAdapter implements AsyncFacebookRunner.RequestListener {
	/**
	 * Passed as the adapter name in share callbacks; EventShareListener builds its server path and
	 * "<name>Succeeded" flag from it.
	 */
	public static final String ADAPTER_EVENT_NAME = "facebooked";

	/**
	 * JSON action link attached to every feed post under "actions".
	 */
	private static final String FACEBOOK_ACTION_LINKS = "{\"name\": \"Get TerminalMate for Android!\", \"link\": \"http://terminalmate.example/\"}";
	
	/**
	 * Request tags compared by identity in the callbacks, so only these constant objects match;
	 * another string with equal text would fall into the share-success branch of onComplete.
	 */
	private static final String STATUS_UPDATE_STATE = "STATUS_UPDATE_STATE";
	private static final String FRIENDS_ID_STATE = "FRIENDS_ID_STATE";
	private static final String ME_STATE = "ME_STATE";
	private static final String CHECKIN_STATE = "CHECKIN_STATE";
	
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * One session object per adapter, shared by the runner and the sign-in flow.
	 */
	private final Facebook mFacebook = new Facebook(FACEBOOK_APP_ID);
	private final AsyncFacebookRunner mFacebookRunner;
	private final List<NameValuePair> mFacebookFriendIds;
	
	public FacebookSharingAdapter(String accessToken, Date accessExpiresOn, Context context) {
		super(ADAPTER_EVENT_NAME, context);	
		
		// Restore previous accessToken, if any
		if ((accessToken != null) && !accessToken.equalsIgnoreCase("0") && (accessExpiresOn != null)) {
			mFacebook.setAccessToken(accessToken);
			mFacebook.setAccessExpires(accessExpiresOn.getTime());
		}
		
		mFacebookRunner = new AsyncFacebookRunner(mFacebook);
		// Synchronized, as the runner's thread fills it while callers read it.
		mFacebookFriendIds = Collections.synchronizedList(new ArrayList<NameValuePair>());
		
		// Without a restored, unexpired session the two lookups wait until authenticate completes.
		if (mFacebook.isSessionValid()) {
			// Fetches the user's Facebook ID and friend IDs
			refreshUserId();
			refreshFriendsList();
		}
	}
	
	/**
	 * Signs in without anyone to notify when it ends.
	 */
	@Override
	public void authenticate(Activity activity) {
		authenticate(activity, null);
	}
	
	public void authenticate(Activity activity, final AuthenticationListener listener) {
		// The listener is told on success, Facebook error, dialog error and cancel alike, so
		// callers check isAuthenticated to learn the outcome.
		mFacebook.authorize(activity, new String[] { "read_stream", "user_checkins", "offline_access", "publish_stream", "publish_checkins"  }, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
				// Both lookups are asynchronous; their replies arrive later in onComplete.
				refreshUserId();
				refreshFriendsList();
				
				User user = User.getCurrentUser(mContext);
				user.setFacebookAccessToken(mFacebook.getAccessToken());
				// getAccessExpires is in milliseconds, the same unit the constructor reads back
				// with getTime.
				user.setFacebookAccessExpiresOn(new Date(mFacebook.getAccessExpires()));
				notifyListener();
            }

            @Override public void onFacebookError(FacebookError error) { notifyListener(); }
            @Override public void onError(DialogError e) { notifyListener(); }
            @Override public void onCancel() { notifyListener(); }

            private void notifyListener() {
				if (listener != null) {
					listener.onAuthenticationComplete();
				}
            }
		});
	}
	
	@Override
	public boolean isAuthenticated() {
		return mFacebook.isSessionValid();
	}

	@Override
	public void logout() {
		logout(null);
	}
	
	/**
	 * An IOException from the Facebook logout is only printed; the User's token is set to "0" and
	 * the expiry to the epoch either way, so the constructor will not restore the session, and the
	 * listener is then notified.
	 */
	public void logout(LogoutListener listener) {
		try {
			mFacebook.logout(mContext);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		User user = User.getCurrentUser(mContext);
		user.setFacebookAccessToken("0");
		user.setFacebookAccessExpiresOn(new Date(0));
		if (listener != null) {
			listener.onLogoutComplete();
		}
	}
	
	/**
	 * The activity that started authenticate passes its result here so the Facebook object can
	 * finish the sign-in and call the dialog listener.
	 */
	public void onAuthorizeCallback(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	public void shareStatus(Bundle bundle, User.OnShareListener onShareListener) {
		// The superclass runs first; a post is made only when the bundle's Facebook flag is true
		// and the session is valid, and otherwise nothing is posted here.
		super.shareStatus(bundle, onShareListener);
		boolean facebookSharing = bundle.getBoolean("facebookSharing");
		// Share status to Facebook asynchronously
		if (facebookSharing && isAuthenticated()) {
			Bundle status = new Bundle();
			status.putString("actions", FacebookSharingAdapter.FACEBOOK_ACTION_LINKS);
			status.putString("message", bundle.getString("sharingMessage"));
			// The reply arrives in onComplete or a failure callback tagged STATUS_UPDATE_STATE.
			mFacebookRunner.request("me/feed", status, "POST", this, STATUS_UPDATE_STATE);
		}
	}
	
	@Override
	public void shareCheckIn(Bundle bundle, User.OnShareListener onShareListener) {
		// A check-in is posted as an ordinary feed message under the same request tag.
		shareStatus(bundle, onShareListener);
	}
	
	/**
	 * Returns the live synchronized list, not a copy; callers that iterate it must synchronize on
	 * it, and its contents change when a friends reply arrives.
	 */
	public List<NameValuePair> getFacebookFriendIds() {
		return mFacebookFriendIds;
	}
	
	private void refreshFriendsList() {
		// The ids of an earlier sign-in give way to the new answer.
		mFacebookFriendIds.clear();
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		// The FQL reply is a JSON array of objects, each holding one friend id under "uid2".
		params.putString("query", "SELECT uid2 FROM friend WHERE uid1=me()");
		mFacebookRunner.request(params, this, FRIENDS_ID_STATE);
	}
	
	private void refreshUserId() {
		mFacebookRunner.request("me", this, ME_STATE);
	}
	
	/**
	 * Example: [{"uid2":"11"},{"uid2":"12"}] gives two pairs both named "facebook_friend_ids[]",
	 * ready to send as a repeated form parameter; a missing "uid2" throws JSONException before
	 * anything is added.
	 */
	private void processFriendsResponse(JSONArray jsonFriendsArray) throws JSONException {
		ArrayList<NameValuePair> friendIds = new ArrayList<NameValuePair>();
		for (int i = 0; i < jsonFriendsArray.length(); i++) {
			JSONObject jsonFriendObj = jsonFriendsArray.getJSONObject(i);
			friendIds.add(new BasicNameValuePair("facebook_friend_ids[]", jsonFriendObj.getString("uid2")));		
		}
		// Added at once, so a reader never sees part of the answer.
		mFacebookFriendIds.addAll(friendIds);
	}
	
	/**
	 * A reply without "id" throws JSONException, leaving the stored id unchanged.
	 */
	private void processMeResponse(JSONObject jsonMeObj) throws JSONException {
		String facebookId = jsonMeObj.getString("id");
		User user = User.getCurrentUser(mContext);
		user.setFacebookId(facebookId);
	}
	
	/**
	 * Synchronized with the other runner callbacks so replies are handled one at a time. A share
	 * success is reported with an empty bundle.
	 */
	@Override
	public synchronized void onComplete(String response, Object state) {
		try {
			if (state == FRIENDS_ID_STATE) {
				// Only type is "uid2"
				
				JSONArray jsonFriendsArray = new JSONArray(response);
				processFriendsResponse(jsonFriendsArray);
			} else if (state == ME_STATE) {
				// Facebook ID is in "id" parameter
				
				JSONObject jsonMeObj = Util.parseJson(response);
				processMeResponse(jsonMeObj);
			} else {
				// Share status succeeded...
				
				Util.parseJson(response);
				if ((mOnShareListener != null) && (mOnShareListener.get() != null)) {
					mOnShareListener.get().onSharingSucceeded(ADAPTER_EVENT_NAME, new Bundle());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			// Alert OnShareListener (if any) that sharing failed
			if ((state == STATUS_UPDATE_STATE) || (state == CHECKIN_STATE)) {
				if ((mOnShareListener != null) && (mOnShareListener.get() != null)) {
					mOnShareListener.get().onSharingFailed(ADAPTER_EVENT_NAME, e.getMessage());
				}
			}
		} catch (FacebookError e) {
			e.printStackTrace();
			
			// Alert OnShareListener (if any) that sharing failed
			if ((state == STATUS_UPDATE_STATE) || (state == CHECKIN_STATE)) {
				if ((mOnShareListener != null) && (mOnShareListener.get() != null)) {
					mOnShareListener.get().onSharingFailed(ADAPTER_EVENT_NAME, e.getMessage());
				}
			}
		}
	}

	/**
	 * Like the other failure callbacks below, reports only share requests; lookup failures pass
	 * silently.
	 */
	@Override
	public synchronized void onIOException(IOException e, Object state) {
		// Alert OnShareListener (if any) that sharing failed
		if ((state == STATUS_UPDATE_STATE) || (state == CHECKIN_STATE)) {
			if ((mOnShareListener != null) && (mOnShareListener.get() != null)) {
				mOnShareListener.get().onSharingFailed(ADAPTER_EVENT_NAME, e.getMessage());
			}
		}
	}

	@Override
	public synchronized void onFileNotFoundException(FileNotFoundException e, Object state) {
		// Alert OnShareListener (if any) that sharing failed
		if ((state == STATUS_UPDATE_STATE) || (state == CHECKIN_STATE)) {
			if ((mOnShareListener != null) && (mOnShareListener.get() != null)) {
				mOnShareListener.get().onSharingFailed(ADAPTER_EVENT_NAME, e.getMessage());
			}
		}
	}

	@Override
	public synchronized void onMalformedURLException(MalformedURLException e, Object state) {
		// Alert OnShareListener (if any) that sharing failed
		if ((state == STATUS_UPDATE_STATE) || (state == CHECKIN_STATE)) {
			if ((mOnShareListener != null) && (mOnShareListener.get() != null)) {
				mOnShareListener.get().onSharingFailed(ADAPTER_EVENT_NAME, e.getMessage());
			}
		}
	}

	@Override
	public synchronized void onFacebookError(FacebookError e, Object state) {
		// Alert OnShareListener (if any) that sharing failed
		if ((state == STATUS_UPDATE_STATE) || (state == CHECKIN_STATE)) {
			if ((mOnShareListener != null) && (mOnShareListener.get() != null)) {
				mOnShareListener.get().onSharingFailed(ADAPTER_EVENT_NAME, e.getMessage());
			}
		}
	}

	/**
	 * Told when a sign-in attempt ends, whatever its outcome.
	 */
	public interface AuthenticationListener {
		public void onAuthenticationComplete();
	}
	
	/**
	 * Told after logout has reset the stored token.
	 */
	public interface LogoutListener {
		public void onLogoutComplete();
	}

}
