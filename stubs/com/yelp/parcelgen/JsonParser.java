// Stand-in for parcelgen's JsonParser (com.yelp.parcelgen, not served by any registry): reads one
// object from JSON; DualCreator also creates it from a Parcel.
package com.yelp.parcelgen;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser<T> {
	public abstract T parse(JSONObject obj) throws JSONException;

	public static abstract class DualCreator<T> extends JsonParser<T> implements Parcelable.Creator<T> {
	}
}
