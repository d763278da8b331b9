/*
 * Supplies the creator that rebuilds a HighFlyer either from a Parcel or from JSON in which its
 * fields sit inside a "high_flyer" object.
 */
package com.lorrirex.android.model;

import android.os.Parcel;

import com.yelp.parcelgen.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class HighFlyer extends _HighFlyer {

    public static final JsonParser.DualCreator<HighFlyer> CREATOR = new JsonParser.DualCreator<HighFlyer>() {

	@Override
	public HighFlyer[] newArray(final int size) {
	    return new HighFlyer[size];
	}

	@Override
	public HighFlyer createFromParcel(final Parcel source) {
	    final HighFlyer object = new HighFlyer();
	    object.readFromParcel(source);
	    return object;
	}

	@Override
	public HighFlyer parse(final JSONObject obj) throws JSONException {
	    final HighFlyer newInstance = new HighFlyer();
	    // getJSONObject throws JSONException when the wrapper key is missing, so an unwrapped
	    // object is rejected.
	    newInstance.readFromJson(obj.getJSONObject("high_flyer"));
	    return newInstance;
	}
    };
}
