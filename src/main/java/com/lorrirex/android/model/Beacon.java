/*
 * Sends app analytics events through FlurryAgent from one shared instance that holds no state of
 * its own. Code obtains the instance with getSharedBeacon, opens and closes sessions per activity,
 * and fires events named by the string constants grouped here as views, actions and errors.
 * Convenience methods build a parameter map, usually keyed "tab_name" for the screen the user came
 * from, and pass it to fireBeacon(String, Map), which hands name and map unchanged to FlurryAgent.
 * onLowMemory drops the instance; the next getSharedBeacon builds a fresh one, and nothing is lost
 * because the instance carries no fields.
 */
package com.lorrirex.android.model;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.Hashtable;
import java.util.Map;

public class Beacon {
	
	/**
	 * Key passed with every onStartSession call to identify the app to FlurryAgent.
	 */
	private static final String APP_ID = "YOUR_FLURRY_API_KEY";
	
	/**
	 * Lazily created; null until the first getSharedBeacon call and again after onLowMemory.
	 */
	private static Beacon sharedBeacon;
	
	/* View Beacons */
	public static final String VIEW_HOME = "view_home";
	/**
	 * View beacon names; those with no convenience method below, such as this one, are fired by
	 * passing the constant to fireBeacon directly.
	 */
	public static final String VIEW_AD = "view_ad";
	public static final String VIEW_AIRPORT_DETAIL = "view_airport_detail";
	public static final String VIEW_AMENITY_LIST = "view_amenity_list";
	public static final String VIEW_AMENITY_DETAIL = "view_amenity_detail";
	public static final String VIEW_ZONE_DETAIL = "view_zone_detail";
	public static final String VIEW_KAYAK_LOGIN = "view_kayak_login";
	public static final String VIEW_TRIPS = "view_trips";
	public static final String VIEW_TRIPS_DETAIL = "view_trips_detail";
	public static final String VIEW_ADD_REVIEW = "view_write_review";
	public static final String VIEW_ADD_WAIT_TIME = "view_add_wait_time";
	public static final String VIEW_ADD_AMENITY = "view_add_amenity";
	public static final String VIEW_UPDATE_AMENITY = "view_update_amenity";
	public static final String VIEW_BROWSE_PHOTOS = "view_photos";
	public static final String VIEW_USER_REVIEWS = "view_user_reviews";
	public static final String VIEW_USER = "view_user";
	public static final String VIEW_USER_CONNECT = "view_user_connect";
	public static final String VIEW_USER_SCORES = "view_user_scores";
	public static final String VIEW_USER_BOOKMARKS = "view_user_bookmarks";
	public static final String VIEW_USER_EDIT = "view_user_edit";
	public static final String VIEW_CHANGE_PASSWORD = "view_change_password";
	public static final String VIEW_LOGIN = "view_login";
	public static final String VIEW_LOGIN_HELP = "view_login_help";
	public static final String VIEW_TERMS_OF_SERVICE = "view_terms_of_service";
	public static final String VIEW_PRIVACY_POLICY = "view_privacy_policy";
	public static final String VIEW_SIGNUP_LANDING = "view_signup_landing";
	public static final String VIEW_SIGNUP = "view_sign_up";
	public static final String VIEW_MORE = "view_more";
	public static final String VIEW_LEGAL = "view_legal";
	public static final String VIEW_CREDITS = "view_credits";
	public static final String VIEW_CONTACT_US = "view_contact_us";
	public static final String VIEW_TELL_YOUR_FRIENDS = "view_tell_your_friends";
	public static final String VIEW_ACCOUNT = "view_account";
	public static final String VIEW_MAP = "view_map";
	public static final String VIEW_SHARING = "view_sharing";
	public static final String VIEW_HIGH_FLYERS = "view_high_flyers";
	/* End View Beacons */
	
	/* Action Beacons */
	public static final String LOGIN = "action_login";
	/**
	 * Action beacon names, fired through fireBeacon or the share helpers near the end of the
	 * class.
	 */
	public static final String LOGOUT = "action_logout";
	public static final String SIGNUP = "action_sign_up";
	public static final String PASSWORD_RESET = "action_password_reset";
	public static final String LOOKUP_USERNAME = "action_retrieve_username";
	public static final String EDIT_USER = "action_edit_user";
	public static final String CHANGE_PASSWORD = "action_change_password";
	public static final String VERIFY_EMAIL = "action_verify_email";
	public static final String CANCEL_SHARE = "action_share_cancel";
	public static final String SHARE = "action_share";
	/* End Action Beacons */
	
	/* Error Beacons */
	public static final String ADD_REVIEW_ERROR = "error_add_review";
	/**
	 * Error beacon names; no method in this class fires them, so callers pass them to fireBeacon.
	 */
	public static final String ADD_WAIT_TIME_ERROR = "error_add_wait_time";
	public static final String ADD_AMENITY_ERROR = "error_add_amenity";
	public static final String ADD_GEOTAG_ERROR = "error_add_geotag";
	public static final String UPDATE_AMENITY_ERROR = "error_update_amenity";
	public static final String ADD_PHOTO_ERROR = "error_add_photo";
	public static final String LOGIN_ERROR = "error_login";
	public static final String SIGNUP_ERROR = "error_sign_up";
	public static final String FACEBOOK_ERROR = "error_facebook";
	public static final String TWITTER_ERROR = "error_twitter";
	public static final String FOURSQUARE_ERROR = "error_foursquare";
	public static final String GOWALLA_ERROR = "error_gowalla";
	public static final String USER_SYNC_ERROR = "error_user_sync";
	/* End Error Beacons */
	
	/**
	 * Retrieves the shared beacon as a singleton.
	 * @return the shared beacon
	 */
	public synchronized static Beacon getSharedBeacon() {
		// The check and the creation sit inside a synchronized static method, so two threads
		// calling at once still get one instance.
		if (sharedBeacon == null) {
			sharedBeacon = new Beacon();
		}
		return sharedBeacon;
	}
	
	/**
	 * Object.clone is protected and this class does not implement Cloneable; the public override
	 * throws anyway, so no second instance can come from cloning.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Releasing the reference frees only this small object; session data lives in FlurryAgent, so
	 * a later getSharedBeacon call simply makes a new instance.
	 */
	public synchronized static void onLowMemory() {
		sharedBeacon = null;
	}
	
	/**
	 * Private so that getSharedBeacon is the only way to obtain an instance.
	 */
	private Beacon() { }
	
	/**
	 * Opens an analytics session for the given activity with APP_ID; onEndSession closes it for
	 * the same activity.
	 */
	public void onStartSession(Activity activity) {
		FlurryAgent.onStartSession(activity, APP_ID);
	}
	
	public void onEndSession(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}
	
	/**
	 * Publicly accessible method to set the user's id on demand
	 * @param login
	 */
	public void setLogin(String login) {
		// A null or empty login is ignored, so any user id set earlier stays in effect.
		if (login != null && login.length() > 0) {
			FlurryAgent.setUserId(login);
		}
	}
	
	/**
	 * Used to send generic events to the server
	 * @param event the beacon to fire
	 */
	public void fireBeacon(String event) {
		// The name is sent as given; nothing checks that it is one of the constants above.
		FlurryAgent.logEvent(event);
	}
	
	/**
	 * Used to send events to the beacon server, along with additional string data.
	 * @param event
	 */
	public void fireBeacon(String event, Map<String, String> data) {
		FlurryAgent.logEvent(event, data);
	}
	
	/**
	 * Convenience method to fire view_home beacon
	 * @param source
	 */
	public void viewHome(String source) {
		// Hashtable rejects null values, so a null source throws NullPointerException here instead
		// of sending the event; the same holds for every string argument put into a map below.
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		fireBeacon(VIEW_HOME, data);
	}
	
	/**
	 * Sends both the source tab and the airport code with the airport detail event.
	 */
	public void viewAirportDetail(String source, String airportCode) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		data.put("airport_code", airportCode);
		fireBeacon(VIEW_AIRPORT_DETAIL, data);
	}
	
	/**
	 * Convenience method to fire view amenity list (airport) beacon
	 * @param source
	 * @param airportCode
	 */
	public void viewAmenityList(String source, String airportCode) {
		// Airport form of the amenity list event; the zone form below sends the same event name
		// with "zone_id" in place of "airport_code", never both.
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		data.put("airport_code", airportCode);
		fireBeacon(VIEW_AMENITY_LIST, data);
	}
	
	/**
	 * Convenience method to fire view amenity list (zone) beacon
	 * @param source
	 * @param zoneId id of current zone
	 */
	public void viewAmenityList(String source, int zoneId) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		// The int is sent as its decimal text, so zone 42 becomes "42".
		data.put("zone_id", Integer.toString(zoneId));
		fireBeacon(VIEW_AMENITY_LIST, data);
	}
	
	/**
	 * Convenience method to fire view amenity detail beacon
	 * @param source
	 * @param amenityId
	 */
	public void viewAmenityDetail(String source, int amenityId) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		// The amenity id is sent under the key "service_location_id", e.g. 17 becomes "17".
		data.put("service_location_id", Integer.toString(amenityId));
		fireBeacon(VIEW_AMENITY_DETAIL, data);
	}
	
	/**
	 * Convenience method to fire view_zone_detail beacon
	 * @param source
	 * @param zoneId
	 */
	public void viewZoneDetail(String source, int zoneId) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		data.put("zone_id", Integer.toString(zoneId));
		fireBeacon(VIEW_ZONE_DETAIL, data);
	}
	
	public void viewUserBookmarks(String source) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		fireBeacon(VIEW_USER_BOOKMARKS, data);
	}
	
	public void viewUserReviews(String source) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		fireBeacon(VIEW_USER_REVIEWS, data);
	}
	
	public void viewAddReview(String source) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		fireBeacon(VIEW_ADD_REVIEW, data);
	}
	
	/**
	 * Sharing beacons use "type" for the source and "state" for the action rather than the
	 * "tab_name" key used by the view methods.
	 */
	public void viewSharing(String source, String action) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("type", source);
		data.put("state", action);
		fireBeacon(VIEW_SHARING, data);
	}
	
	/**
	 * Records that the user backed out of sharing; only the sharing type is sent.
	 */
	public void cancelSharing(String source) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("type", source);
		fireBeacon(CANCEL_SHARE, data);
	}
	
	/**
	 * Records a share with its type, under the same "type" key as cancelSharing.
	 */
	public void share(String source) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("type", source);
		fireBeacon(SHARE, data);
	}
	
	/**
	 * The second argument is sent under the key "duration".
	 */
	public void viewHighFlyers(String source, String type) {
		Map<String, String> data = new Hashtable<String, String>();
		data.put("tab_name", source);
		data.put("duration", type);
		fireBeacon(VIEW_HIGH_FLYERS, data);
	}
	
}
