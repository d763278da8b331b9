// Stand-in for parcelgen's JsonUtil (com.yelp.parcelgen, not served by any registry): only parseJsonList.
package com.yelp.parcelgen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonUtil {
	/**
	 * Parses each object of the array with the given parser, in order.
	 */
	public static <T> ArrayList<T> parseJsonList(JSONArray array, JsonParser<T> parser) throws JSONException {
		ArrayList<T> list = new ArrayList<T>(array.length());
		for (int i = 0; i < array.length(); i++) {
			list.add(parser.parse(array.getJSONObject(i)));
		}
		return list;
	}
}
