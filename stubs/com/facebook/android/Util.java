// Stand-in for the Facebook Android SDK's Util (not served by any registry): only parseJson.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	/**
	 * Parses a Graph API answer; an answer carrying an error becomes a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (response.equals("true")) {
			response = "{\"value\" : true}";
		}
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"));
		}
		if (json.has("error_msg")) {
			throw new FacebookError(json.getString("error_msg"));
		}
		return json;
	}
}
