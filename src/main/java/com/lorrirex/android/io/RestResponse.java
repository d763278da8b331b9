/*
 * Wraps an HttpClient response together with the URI of the request that produced it. The body
 * stream is read into a string cached after the first successful read, and getBodyAsJSON parses
 * that string and caches the value; getErrorMessage builds on both. Status predicates each call
 * getStatusCode anew, which logs every read. Content-type checks match substrings of the first
 * Content-Type header. Cookies are parsed from the headers with the request URI as origin.
 */
package com.lorrirex.android.io;

import com.lorrirex.android.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestResponse {
	private final URI mUri;
	private final HttpResponse mHttpResponse;

	private String mBodyAsString;
	/**
	 * Null until the first successful parse; JSONObject.NULL is a non-null value, so a body of
	 * null is cached too.
	 */
	private Object mBodyAsJSON;

	public RestResponse(HttpUriRequest httpRequest, HttpResponse httpResponse) {
		mUri = httpRequest.getURI();
		mHttpResponse = httpResponse;

		mBodyAsString = null;
		mBodyAsJSON = null;
	}

	public String getErrorMessage() {
		// Starts from the status line's reason phrase, replaced only when the body is a JSON
		// object with an errors or error key.
		String error = mHttpResponse.getStatusLine().getReasonPhrase();

		if (isJSON()) {
			Object bod_json_obj = getBodyAsJSON();

			if (bod_json_obj instanceof JSONObject) {
				JSONObject bod = (JSONObject) bod_json_obj;				
				// Lookup the 'errors' key:
				if (bod.has("errors")) {
					try {
						// join quotes string elements, so ["a","b"] gives "a", a blank line, then
						// "b" with quotes kept; a non-array errors value falls to getString.
						error = bod.getJSONArray("errors").join("\n\n");
					} catch (JSONException e) {
						try {
							error = bod.getString("errors");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				} else if (bod.has("error")) {
					// Lookup an 'error' key instead:
					try {
						error = bod.getString("error");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return error;
	}

	public int getStatusCode() {
		// Logged on every call, and the is* predicates call this up to four times each.
		int status_code = mHttpResponse.getStatusLine().getStatusCode();
		Logger.debug(this.getClass(), "getStatusCode(): statusCode<"
				+ status_code + ">");
		return status_code;
	}

	public String getBodyAsString() {
		// A failed read leaves the cache null, so the next call tries getBody again;
		// convertStreamToString closes the stream after reading.
		if (mBodyAsString == null) {
			InputStream is = getBody();

			if (is != null) {
				try {
					mBodyAsString = convertStreamToString(is);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Logger.debug(this.getClass(), "getBodyAsString(): bodyAsString<"
				+ mBodyAsString + ">");

		return mBodyAsString;
	}

	/**
	 * Returns the entity's stream, not the cached text; once getBodyAsString has consumed it, use
	 * that string instead.
	 */
	public InputStream getBody() {
		InputStream is = null;
		// Retrieve the response entity:
		HttpEntity entity = mHttpResponse.getEntity();
		// Get the HTTP entity if not null, and get the content stream:
		if (entity != null) {
			try {
				is = entity.getContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return is;
	}

	/**
	 * A parse failure leaves the cache null, so every call re-parses. A missing body is parsed
	 * as an empty one, which fails the same way. The result may be a JSONObject, JSONArray, String,
	 * Number, Boolean or JSONObject.NULL.
	 */
	public Object getBodyAsJSON() {
		// nextValue reads only the first JSON value, so trailing text is ignored: a body of {} x
		// yields an empty JSONObject.
		if (mBodyAsJSON == null) {
			// Initialize a JSON Tokenizer with the response as source
			String body = getBodyAsString();
			JSONTokener tokener = new JSONTokener((body != null) ? body : "");
			// Get the next value/object:
			try {
				mBodyAsJSON = tokener.nextValue();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (mBodyAsJSON == null) {
				Logger
						.error(this.getClass(),
								"getBodyAsJSON(): null object encountered after body parse");
			}
		}

		return mBodyAsJSON;
	}

	/**
	 * A new list on each call, in the response's header order, with duplicates kept.
	 */
	public ArrayList<NameValuePair> getAllHeaders() {
		// Convert the headers into a list of 'NameValuePair' objects:
		Header[] headers = mHttpResponse.getAllHeaders();

		ArrayList<NameValuePair> nvpHeaders = new ArrayList<NameValuePair>();

		for (Header h : headers) {
			nvpHeaders.add(new BasicNameValuePair(h.getName(), h.getValue()));
		}

		return nvpHeaders;
	}

	/**
	 * The origin port is 443 for https and 80 otherwise, whatever port the URI names. Headers the
	 * spec rejects throw MalformedCookieException and are skipped. Names match ignoring case, and
	 * the first matching cookie with a non-empty value wins; empty values let the search continue.
	 * Returns null when nothing matches.
	 */
	public String getCookie(String cookieName) {
		// Build a browser-compatible cookie specification:
		CookieSpecBase cookieSpecBase = new BrowserCompatSpec();

		// Collect all response headers:
		Header[] headers = mHttpResponse.getAllHeaders();

		// Determine cookie origin:
		CookieOrigin origin = new CookieOrigin(mUri.getHost(), (mUri
				.getScheme().equalsIgnoreCase("https") ? 443 : 80), mUri
				.getPath(), mUri.getScheme().equalsIgnoreCase("https"));

		for (Header h : headers) {
			try {
				// Parse while looking for match:
				List<Cookie> cookies = cookieSpecBase.parse(h, origin);
				// Check for matches:
				for (Cookie c : cookies) {
					// Does this cookie match the requested name?
					if (c.getName().equalsIgnoreCase(cookieName)) {
						// Only return if the cookie is valid:
						if ((c.getValue() != null)
								&& (c.getValue().length() > 0)) {
							return c.getValue();
						}
					}
				}

			} catch (MalformedCookieException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public boolean isInvalid() {
		// Codes from 100 to 600 count as valid; 600 itself falls in no class below, since
		// isServerError stops at 599.
		return ((getStatusCode() < 100) || (getStatusCode() > 600));
	}

	public boolean isInformational() {
		return ((getStatusCode() >= 100) && (getStatusCode() < 200));
	}

	public boolean isSuccessful() {
		return ((getStatusCode() >= 200) && (getStatusCode() < 300));
	}

	public boolean isRedirection() {
		return ((getStatusCode() >= 300) && (getStatusCode() < 400));
	}

	public boolean isClientError() {
		return ((getStatusCode() >= 400) && (getStatusCode() < 500));
	}

	public boolean isServerError() {
		return ((getStatusCode() >= 500) && (getStatusCode() < 600));
	}

	public boolean isError() {
		return (isClientError() || isServerError());
	}

	public boolean isOK() {
		return (getStatusCode() == 200);
	}

	public boolean isCreated() {
		return (getStatusCode() == 201);
	}

	public boolean isUnauthorized() {
		return (getStatusCode() == 401);
	}
	
	public boolean isForbidden() {
		return (getStatusCode() == 403);
	}

	public boolean isNotFound() {
		return (getStatusCode() == 404);
	}

	public boolean isUnprocessableEntity() {
		return (getStatusCode() == 422);
	}

	public boolean isServiceUnavailable() {
		return (getStatusCode() == 503);
	}

	public boolean isRedirect() {
		// Only these four codes count; 300, 304 and 308 are 3xx responses that isRedirection
		// accepts but this does not.
		return ((getStatusCode() == 301) || (getStatusCode() == 302)
				|| (getStatusCode() == 303) || (getStatusCode() == 307));
	}

	public boolean isEmpty() {
		// Decided by status alone, whatever the body holds: 201, 204 and 304.
		return ((getStatusCode() == 201) || (getStatusCode() == 204) || (getStatusCode() == 304));
	}

	public String contentType() {
		Header content_type_header = mHttpResponse
				.getFirstHeader("Content-Type");
		return ((content_type_header != null) ? content_type_header.getValue()
				: null);
	}

	public String contentLength() {
		Header content_length_header = mHttpResponse
				.getFirstHeader("Content-Length");
		return ((content_length_header != null) ? content_length_header
				.getValue() : null);
	}

	public String location() {
		Header location_header = mHttpResponse.getFirstHeader("Location");
		return ((location_header != null) ? location_header.getValue() : null);
	}

	/**
	 * These are substring tests on the first Content-Type header, so "application/json;
	 * charset=utf-8" still counts as JSON; isHTML is also true for XHTML.
	 */
	public boolean isHTML() {
		String content_type = contentType();
		return ((content_type != null) ? (content_type
				.contains("text/html") || isXHTML()) : false);
	}

	public boolean isXHTML() {
		String content_type = contentType();
		return ((content_type != null) ? (content_type
				.contains("application/xhtml+xml")) : false);
	}

	public boolean isXML() {
		String content_type = contentType();
		return ((content_type != null) ? (content_type
				.contains("application/xml")) : false);
	}

	public boolean isJSON() {
		String content_type = contentType();
		return ((content_type != null) ? (content_type
				.contains("application/json")) : false);
	}

	/**
	 * readLine drops line breaks, so lines are joined with nothing between them: a, newline, b
	 * becomes ab. Decoding uses the platform default charset, and the result is trimmed.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		// Instantiate a buffered reader around an input stream reader:
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		// Buffered reader support:
		StringBuilder sb = new StringBuilder();
		String line;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			// Close the input stream:
			is.close();
		}

		// Trim, and convert to string:
		return sb.toString().trim();
	}
}
