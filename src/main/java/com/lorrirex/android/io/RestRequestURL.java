/*
 * Pairs a base URL with a resource path and joins them by plain concatenation, so one of the two
 * must carry the separating slash.
 */
package com.lorrirex.android.io;

public class RestRequestURL {
	private final String mBaseURL;
	private final String mResourcePath;
	
	public RestRequestURL(String base_url, String resource_path) {
		mBaseURL = base_url;
		mResourcePath = resource_path;
	}

	public String getResourcePath() {
		return mResourcePath;
	}

	public String getURL() {
		return mBaseURL + mResourcePath;
	}
	
	@Override
	public String toString() {
		return getURL();
	}
}
