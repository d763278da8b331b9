// Stand-in for the Facebook Android SDK's AsyncFacebookRunner (not served by any registry). A plain
// stand-in with no network: each request is answered on its own thread with the JSON the Graph API
// would give for what was asked, built from the session's token.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private static final AtomicInteger sPostCount = new AtomicInteger();

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(String graphPath, RequestListener listener, Object state) {
		request(graphPath, new Bundle(), "GET", listener, state);
	}

	public void request(Bundle parameters, RequestListener listener, Object state) {
		request(null, parameters, "GET", listener, state);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					response = answer(graphPath, parameters, httpMethod);
				} catch (JSONException e) {
					listener.onIOException(new IOException(e.getMessage()), state);
					return;
				}
				listener.onComplete(response, state);
			}
		}.start();
	}

	private String answer(String graphPath, Bundle parameters, String httpMethod) throws JSONException {
		if (!mFacebook.isSessionValid() || !mFacebook.getAccessToken().startsWith(Facebook.TOKEN_PREFIX)) {
			return new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
					.put("message", "An active access token must be used.")).toString();
		}
		String userId = mFacebook.getAccessToken().substring(Facebook.TOKEN_PREFIX.length());
		if (graphPath == null) {
			// Old REST API: the stand-in user has no friends, so an FQL friend query finds no rows.
			if ("fql.query".equals(parameters.getString("method"))) {
				return new JSONArray().toString();
			}
			return new JSONObject().put("error_code", 3).put("error_msg", "Unknown method").toString();
		}
		if ("POST".equals(httpMethod) && graphPath.endsWith("/feed")) {
			return new JSONObject().put("id", userId + "_" + sPostCount.incrementAndGet()).toString();
		}
		if (graphPath.equals("me")) {
			return new JSONObject().put("id", userId).put("name", "Stand-in User " + userId).toString();
		}
		if (graphPath.equals("me/friends")) {
			return new JSONObject().put("data", new JSONArray()).toString();
		}
		return new JSONObject().put("error", new JSONObject().put("type", "GraphMethodException")
				.put("message", "Unsupported request: " + graphPath)).toString();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);
		public void onIOException(IOException e, Object state);
		public void onFileNotFoundException(FileNotFoundException e, Object state);
		public void onMalformedURLException(MalformedURLException e, Object state);
		public void onFacebookError(FacebookError e, Object state);
	}
}
