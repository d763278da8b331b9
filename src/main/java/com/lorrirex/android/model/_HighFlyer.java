package com.lorrirex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single high flyer.
 *
 */
abstract class _HighFlyer implements Parcelable {
	// The login of the high-flyer.
	protected String mUserLogin;
	
	// The number of points earned.
	protected int mPoints;
	
	/**
	 * Base for a high-flyer entry that carries a login and a point total.
	 */
	protected _HighFlyer(String userLogin, int points) {
		this();
		
		mUserLogin = userLogin;
		mPoints = points;
	}
	
	protected _HighFlyer() {
		// Intentionally blank.
	}

	/*
	 * Getters.
	 */
	public String getUserLogin() {
		return mUserLogin;
	}

	public int getPoints() {
		return mPoints;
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
		// The write order must match readFromParcel(): login first, then points.
		out.writeString(mUserLogin);
		out.writeInt(mPoints);
	}
	
	public void readFromParcel(Parcel in) {
		mUserLogin = in.readString();
		mPoints = in.readInt();
	}

	/**
	 * Reads the login and points from a JSONObject.
	 * 
	 * @param jsonObject  The JSONObject to read the high flyer from.
	 * @throws JSONException
	 */
	public void readFromJson(JSONObject jsonObject) throws JSONException {
		// isNull() is true for both a missing key and a JSON null. The check keeps optString()
		// from storing the text "null" and leaves the previous login in place.
		if (!jsonObject.isNull("login"))
			mUserLogin = jsonObject.optString("login");
		
		// A missing or non-numeric value gives 0, so this line never throws.
		mPoints = jsonObject.optInt("points");
	}
}
