/*
 * Wraps a scoring event and maps its event name to categories and display text. Each isScoreFor
 * predicate compares getEvent() with one fixed name, ignoring case. isActivityScore and
 * isSharingScore group those predicates, and getDisplayString reuses them to build a title. The
 * creator rebuilds a Score from a Parcel or from JSON wrapped in a "score" object.
 */
package com.lorrirex.android.model;

import android.os.Parcel;

import com.yelp.parcelgen.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class Score extends _Score {

    public static final JsonParser.DualCreator<Score> CREATOR = new JsonParser.DualCreator<Score>() {

	@Override
	public Score[] newArray(final int size) {
	    return new Score[size];
	}

	@Override
	public Score createFromParcel(final Parcel source) {
	    final Score object = new Score();
	    object.readFromParcel(source);
	    return object;
	}

	@Override
	public Score parse(final JSONObject obj) throws JSONException {
	    final Score newInstance = new Score();
	    newInstance.readFromJson(obj.getJSONObject("score"));
	    return newInstance;
	}
    };
	
	public static String getDisplayString(String scoreEvent, int scoreValue, String airportCode) {
		
		// A throwaway Score with only the event set lets the instance predicates classify a bare
		// event name.
		Score tempScore = new Score();
		tempScore.mEvent = scoreEvent;
		String pointsTitle = null;
		// The first predicate that matches picks the text: ("tweeted", any value, "SFO") gives
		// "Shared with Twitter from SFO", while an event that matches none returns null.
		if (tempScore.isScoreForCheckIn()) {
			pointsTitle = String.format("Checked-in to %s", airportCode);
		} else if (tempScore.isScoreForFacebookSharing()) {
			pointsTitle = String.format("Shared with Facebook from %s", airportCode);
		} else if (tempScore.isScoreForTwitterSharing()) {
			pointsTitle = String.format("Shared with Twitter from %s", airportCode);			
		} else if (tempScore.isScoreForFoursquareSharing()) {
			pointsTitle = String.format("Shared with Foursquare from %s", airportCode);
		} else if (tempScore.isScoreForGowallaSharing()) {
			pointsTitle = String.format("Shared with Gowalla from %s", airportCode);
		} else if (tempScore.isScoreForPhoto()) {
			pointsTitle = String.format("Photo Approved at %s", airportCode);	
		} else if (tempScore.isScoreForReview()) {
			pointsTitle = String.format("Review Approved at %s", airportCode);			
		} else if (tempScore.isScoreForWaitTime()) {
			pointsTitle = String.format("Wait Time Submitted at %s", airportCode);			
		} else if (tempScore.isScoreForGeoTag()) {
			pointsTitle = String.format("GeoTag Submitted at %s", airportCode);			
		} else if (tempScore.isScoreForAddAmenity()) {
			pointsTitle = String.format("Amenity Added in %s", airportCode);			
		} else if (tempScore.isScoreForUpdateAmenity()) {
			pointsTitle = String.format("Amenity Updated in %s", airportCode);			
		}
		
		return pointsTitle;
	}
	
	/**
	 * Covers seven event kinds; the four sharing events are grouped by isSharingScore instead, so
	 * no event falls in both groups.
	 */
	public boolean isActivityScore() {
		return isScoreForCheckIn() || isScoreForReview() || isScoreForPhoto() 
				|| isScoreForAddAmenity() || isScoreForUpdateAmenity()|| isScoreForWaitTime()|| isScoreForGeoTag();
	}
	
	public boolean isSharingScore() {
		return isScoreForFacebookSharing() || isScoreForTwitterSharing() 
				|| isScoreForFoursquareSharing() || isScoreForGowallaSharing();
	}
	
	public boolean isScoreForCheckIn() {
		// Because equalsIgnoreCase is used, "Check_In" matches as well as "check_in".
		return getEvent().equalsIgnoreCase("check_in");
	}
	
	public boolean isScoreForReview() {
		return getEvent().equalsIgnoreCase("review_approved");
	}
	
	public boolean isScoreForPhoto() {
		return getEvent().equalsIgnoreCase("photo_approved");
	}

	public boolean isScoreForWaitTime() {
		return getEvent().equalsIgnoreCase("wait_time");
	}
	
	public boolean isScoreForGeoTag() {
		return getEvent().equalsIgnoreCase("geotag");
	}

	public boolean isScoreForAddAmenity() {
		return getEvent().equalsIgnoreCase("service_location_request");
	}

	public boolean isScoreForUpdateAmenity() {
		return getEvent().equalsIgnoreCase("support_incident_request");
	}

	public boolean isScoreForFacebookSharing() {
		return getEvent().equalsIgnoreCase("facebooked");
	}
	
	public boolean isScoreForTwitterSharing() {
		return getEvent().equalsIgnoreCase("tweeted");
	}
	
	public boolean isScoreForFoursquareSharing() {
		// The same name as FoursquareSharingAdapter.ADAPTER_EVENT_NAME.
		return getEvent().equalsIgnoreCase("foursquared");
	}
	
	public boolean isScoreForGowallaSharing() {
		return getEvent().equalsIgnoreCase("gowallaed");
	}
}
