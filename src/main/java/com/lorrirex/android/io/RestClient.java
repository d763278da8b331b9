package com.lorrirex.android.io;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The one client every caller shares. It builds requests against the backend's base URL and adds
 * the access token, once it holds one, to each of them.
 */
public class RestClient {
	
	private static RestClient sSharedClient;
	
	private final String mBaseURL;
	private String mAccessToken;
	
	private RestClient(String base_url) {
		mBaseURL = base_url;
	}
	
	/**
	 * The first caller's base URL is kept; later callers get the same client whatever URL they
	 * pass.
	 */
	public static synchronized RestClient getSharedClient(String base_url, Context context) {
		if (sSharedClient == null) {
			sSharedClient = new RestClient(base_url);
		}
		return sSharedClient;
	}
	
	/**
	 * The system property "api.base.url", when set, stands in for the base URL. It is read for
	 * each request, and like the base URL it must not end with '/'.
	 */
	public String getBaseURL() {
		return System.getProperty("api.base.url", mBaseURL);
	}
	
	/**
	 * A full URL of another service. While "api.base.url" is set it goes to
	 * "<api.base.url>/<host><path>" instead; unset, it is returned as it is.
	 */
	public static String serviceURL(String url) {
		String base = System.getProperty("api.base.url");
		return (base == null) ? url : base + url.replaceFirst("^https?://", "/");
	}
	
	/**
	 * Null or empty clears the token, and later requests go without one.
	 */
	public synchronized void setAccessToken(String access_token) {
		mAccessToken = access_token;
	}
	
	/**
	 * Returns an unsent request for a path on the backend, with the access token added. The path
	 * must start with '/'.
	 */
	public synchronized RestRequest requestWithResourcePath(String path, RestRequest.OnRequestCompletedListener listener) {
		RestRequest request = new RestRequest(new RestRequestURL(getBaseURL(), path));
		request.setOnRequestCompletedListener(listener);
		request.setAccessToken(mAccessToken);
		return request;
	}
	
	/**
	 * Returns an unsent request for a full URL, through serviceURL. Such URLs lead to other
	 * services, so the access token is not added.
	 */
	public RestRequest requestWithURL(String url, RestRequest.OnRequestCompletedListener listener) {
		RestRequest request = new RestRequest(serviceURL(url));
		request.setOnRequestCompletedListener(listener);
		return request;
	}
	
	public RestRequest get(String path, List<NameValuePair> params, RestRequest.OnRequestCompletedListener listener) {
		return send(RestRequest.RequestMethod.GET, path, params, listener);
	}
	
	public RestRequest post(String path, List<NameValuePair> params, RestRequest.OnRequestCompletedListener listener) {
		return send(RestRequest.RequestMethod.POST, path, params, listener);
	}
	
	public RestRequest put(String path, List<NameValuePair> params, RestRequest.OnRequestCompletedListener listener) {
		return send(RestRequest.RequestMethod.PUT, path, params, listener);
	}
	
	/**
	 * Starts the request with executeAsync and returns it. params may be null.
	 */
	private RestRequest send(RestRequest.RequestMethod method, String path, List<NameValuePair> params, RestRequest.OnRequestCompletedListener listener) {
		RestRequest request = requestWithResourcePath(path, listener);
		request.setRequestMethod(method);
		if (params != null) {
			request.addParams(params);
		}
		request.executeAsync();
		return request;
	}
}
