package com.lorrirex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

abstract class _Score implements Parcelable {
	// The event that generated this score.
	protected String mEvent;
	
	// The time at which the event was posted.
	protected String mCreatedAt;
	
	// The number of points earned.
	protected int mPoints;

	// The ID of the airport to which the score applies.
	protected int mAirportId;
	
	/**
	 * Base for a scoring event with its time, points and airport.
	 */
	protected _Score(String event, String createdAt, int points, int airportId) {
		this();
		
		mEvent = event;
		mCreatedAt = createdAt;
		mPoints = points;
		mAirportId = airportId;
	}
	
	protected _Score() {
		// Intentionally blank.
	}
	
	/*
	 * Getters.
	 */

	public String getEvent() {
		return mEvent;
	}

	public String getCreatedAt() {
		return mCreatedAt;
	}
	
	public int getPoints() {
		return mPoints;
	}

	public int getAirportId() {
		return mAirportId;
	}

	/*
	 * Parcelable implementation.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match readFromParcel(): event, createdAt, points, airportId.
		out.writeString(mEvent);
		out.writeString(mCreatedAt);
		out.writeInt(mPoints);
		out.writeInt(mAirportId);
	}

	public void readFromParcel(Parcel in) {
		mEvent = in.readString();
		mCreatedAt = in.readString();
		mPoints = in.readInt();
		mAirportId = in.readInt();
	}
	
	public void readFromJson(JSONObject jsonObject) throws JSONException {
		// The check skips both missing keys and JSON null, so optString() cannot store the text
		// "null" and the previous value is kept.
		if (!jsonObject.isNull("event"))
			mEvent = jsonObject.optString("event");
		
		if (!jsonObject.isNull("created_at"))
			mCreatedAt = jsonObject.optString("created_at");
		
		// A number.
		mPoints = jsonObject.optInt("points");
		// A missing or non-numeric airport_id gives 0, while a numeric string such as "12" is
		// coerced to 12.
		mAirportId = jsonObject.optInt("airport_id");
	}
}
