// Stand-in for the outside sign-in services the app reaches at their own hosts, which can't be had
// here: Twitter and TripIt (OAuth 1.0a as signpost calls it, and Twitter's status update as
// twitter4j 3.0.6 calls it), Foursquare (OAuth 2 and check-ins) and Kayak (its API session, for one
// account: KAYAK_LOGIN / KAYAK_PASSWORD). BackendServer answers for it at <api.base.url>/<host><path>.
// It keeps its state in memory and grants at once what its authorize pages are asked. Each TripIt
// or Kayak connection it grants gets a couple of itineraries, which the backend stand-in hands on as
// the user's trips.
package com.lorrirex.backend;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every token, code and session it hands out is a Grant of one service. Calls come in under
 * BackendServer's lock.
 */
public class SignInServices {
	/** The one Kayak account. */
	public static final String KAYAK_LOGIN = "flyer";
	public static final String KAYAK_PASSWORD = "kayak1";

	private static final Map<String, String> SERVICE_OF_HOST = new HashMap<String, String>();
	static {
		SERVICE_OF_HOST.put("api.twitter.com", "twitter");
		SERVICE_OF_HOST.put("api.tripit.com", "tripit");
		SERVICE_OF_HOST.put("m.tripit.com", "tripit");
		SERVICE_OF_HOST.put("foursquare.com", "foursquare");
		SERVICE_OF_HOST.put("api.foursquare.com", "foursquare");
		SERVICE_OF_HOST.put("kayak.com", "kayak");
	}

	/**
	 * The flights of the itineraries a TripIt or Kayak connection gets: service, trip, from, to,
	 * airline, flight number, days from now, departure hour (UTC), minutes in the air.
	 */
	private static final Object[][] FLIGHTS = {
		{ "tripit", "Boston meetings", "SFO", "BOS", "Example Air", "12", 7, 15, 330 },
		{ "tripit", "Boston meetings", "BOS", "SFO", "Example Air", "13", 10, 22, 390 },
		{ "tripit", "Chicago weekend", "SFO", "ORD", "Sample Airlines", "408", 21, 16, 250 },
		{ "kayak", "Chicago conference", "BOS", "ORD", "Sample Airlines", "221", 14, 13, 165 },
		{ "kayak", "Chicago conference", "ORD", "BOS", "Sample Airlines", "222", 16, 23, 140 },
		{ "kayak", "California coast", "ORD", "SFO", "Example Air", "77", 30, 18, 280 },
	};
	/** City and time zone of each airport the flights use. */
	private static final Map<String, String[]> AIRPORTS = new HashMap<String, String[]>();
	static {
		AIRPORTS.put("SFO", new String[] { "San Francisco", "America/Los_Angeles" });
		AIRPORTS.put("BOS", new String[] { "Boston", "America/New_York" });
		AIRPORTS.put("ORD", new String[] { "Chicago", "America/Chicago" });
	}
	private static final Pattern OAUTH_HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private static final class Grant {
		final String service;
		/** "request", "access" or "code". */
		final String kind;
		final String secret = BackendServer.newToken();
		String callback;
		String verifier;

		Grant(String service, String kind) {
			this.service = service;
			this.kind = kind;
		}
	}

	private final Map<String, Grant> mGrants = new HashMap<String, Grant>();
	private final Map<String, List<Map<String, Object>>> mItineraries = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, List<String>> mPosts = new HashMap<String, List<String>>();
	private int mNextId = 1;

	static boolean serves(String host) {
		return SERVICE_OF_HOST.containsKey(host);
	}

	/**
	 * The statuses (Twitter) or check-in shouts (Foursquare) posted to a service, oldest first.
	 */
	public synchronized List<String> getPosts(String service) {
		List<String> posts = mPosts.get(service);
		return (posts == null) ? new ArrayList<String>() : new ArrayList<String>(posts);
	}

	/**
	 * The itineraries of the TripIt access token or Kayak session given; none for anything else.
	 * Each trip holds its segments under "segment".
	 */
	synchronized List<Map<String, Object>> getItineraries(String connection) {
		List<Map<String, Object>> itineraries = mItineraries.get(connection);
		return (itineraries == null) ? new ArrayList<Map<String, Object>>() : itineraries;
	}

	synchronized BackendServer.Reply route(BackendServer.Request r) throws IOException {
		String service = SERVICE_OF_HOST.get(r.segments[0]);
		String call = service + " " + String.join("/", Arrays.copyOfRange(r.segments, 1, r.segments.length));
		Map<String, String> params = params(r);
		String token = params.get("oauth_token");
		Grant request = held(token, service, "request");
		boolean granted = held(token, service, "access") != null;

		switch (call) {
			case "twitter oauth/request_token":
			case "tripit oauth/request_token":
				if (params.get("oauth_consumer_key") == null || params.get("oauth_callback") == null) {
					return text(401, "text/plain", "A consumer key and a callback are needed");
				}
				String requestToken = BackendServer.newToken();
				Grant issued = grant(requestToken, service, "request");
				issued.callback = params.get("oauth_callback");
				return text(200, "application/x-www-form-urlencoded", "oauth_token=" + requestToken + "&oauth_token_secret=" + issued.secret
						+ "&oauth_callback_confirmed=true");

			case "twitter oauth/authorize":
			case "tripit oauth/authorize":
				if (request == null) {
					return text(404, "text/plain", "Unknown request token");
				}
				request.verifier = BackendServer.newToken();
				return redirect(request.callback, "oauth_token=" + token + "&oauth_verifier=" + request.verifier);

			case "twitter oauth/access_token":
			case "tripit oauth/access_token":
				if (request == null || request.verifier == null || !request.verifier.equals(params.get("oauth_verifier"))) {
					return text(401, "text/plain", "Invalid request token or verifier");
				}
				mGrants.remove(token);
				String accessToken = BackendServer.newToken();
				Grant access = grant(accessToken, service, "access");
				return text(200, "application/x-www-form-urlencoded", "oauth_token=" + accessToken + "&oauth_token_secret=" + access.secret);

			case "twitter 1.1/statuses/update":
				if (!granted) {
					return BackendServer.json(401, Collections.singletonMap("errors", Arrays.asList(Collections.singletonMap("message", "Invalid or expired token"))));
				}
				if (params.get("status") == null || params.get("status").trim().isEmpty()) {
					return BackendServer.json(403, Collections.singletonMap("errors", Arrays.asList(Collections.singletonMap("message", "Missing status"))));
				}
				Map<String, Object> status = new LinkedHashMap<String, Object>();
				status.put("id", post(service, params.get("status")));
				status.put("text", params.get("status"));
				SimpleDateFormat twitterTime = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
				twitterTime.setTimeZone(TimeZone.getTimeZone("UTC"));
				status.put("created_at", twitterTime.format(new Date()));
				return BackendServer.json(200, status);

			case "foursquare oauth2/authenticate":
				if (params.get("client_id") == null || params.get("redirect_uri") == null) {
					return text(400, "text/plain", "A client id and a redirect URI are needed");
				}
				String code = BackendServer.newToken();
				grant(code, service, "code");
				return redirect(params.get("redirect_uri"), "code=" + code);

			case "foursquare oauth2/access_token":
				if (held(params.get("code"), service, "code") == null) {
					return BackendServer.json(400, Collections.singletonMap("error", "invalid_grant"));
				}
				mGrants.remove(params.get("code"));
				String foursquareToken = BackendServer.newToken();
				grant(foursquareToken, service, "access");
				return BackendServer.json(200, Collections.singletonMap("access_token", foursquareToken));

			case "foursquare v2/checkins/add":
				if (!granted) {
					return foursquareMeta(401, "invalid_auth", null);
				}
				if (params.get("venueId") == null) {
					return foursquareMeta(400, "param_error", null);
				}
				Map<String, Object> checkIn = new LinkedHashMap<String, Object>();
				checkIn.put("id", post(service, params.get("shout")));
				checkIn.put("shout", params.get("shout"));
				checkIn.put("venue", Collections.singletonMap("id", params.get("venueId")));
				return foursquareMeta(200, null, Collections.singletonMap("checkin", checkIn));

			case "kayak k/ident/apisession":
				if (!KAYAK_LOGIN.equals(params.get("username")) || !KAYAK_PASSWORD.equals(params.get("password"))) {
					return text(200, "text/xml", "<?xml version=\"1.0\"?><ident><error>Invalid username or password</error></ident>");
				}
				String sessionId = BackendServer.newToken();
				grant(sessionId, service, "access");
				BackendServer.Reply session = text(200, "text/xml", "<?xml version=\"1.0\"?><ident><token>" + BackendServer.newToken()
						+ "</token><sid>" + sessionId + "</sid></ident>");
				session.headers.put("Set-Cookie", "cluster=" + BackendServer.newToken().substring(0, 4) + "; Path=/");
				return session;
		}
		return text(404, "text/plain", "Not found");
	}

	/**
	 * Query, form and OAuth Authorization header parameters, the header's winning.
	 */
	private static Map<String, String> params(BackendServer.Request r) {
		Map<String, String> params = new HashMap<String, String>();
		for (String name : r.params.keySet()) {
			params.put(name, r.param(name));
		}
		if (r.authorization != null && r.authorization.startsWith("OAuth ")) {
			Matcher m = OAUTH_HEADER_PARAM.matcher(r.authorization);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/**
	 * The grant a token, code or session stands for, when it is one of this service and kind.
	 */
	private Grant held(String token, String service, String kind) {
		Grant grant = (token == null) ? null : mGrants.get(token);
		return (grant != null && grant.service.equals(service) && grant.kind.equals(kind)) ? grant : null;
	}

	/**
	 * Records a grant; a TripIt access token or a Kayak session also gets its itineraries.
	 */
	private Grant grant(String token, String service, String kind) {
		Grant grant = new Grant(service, kind);
		mGrants.put(token, grant);
		if (kind.equals("access") && (service.equals("tripit") || service.equals("kayak"))) {
			mItineraries.put(token, itineraries(service));
		}
		return grant;
	}

	/**
	 * The service's flights as trips from today on, each trip running from its first departure to
	 * its last arrival.
	 */
	private List<Map<String, Object>> itineraries(String service) {
		long today = System.currentTimeMillis() / 86400000L * 86400000L;
		Map<String, Map<String, Object>> trips = new LinkedHashMap<String, Map<String, Object>>();
		for (Object[] flight : FLIGHTS) {
			if (!flight[0].equals(service)) {
				continue;
			}
			long departure = today + (Integer) flight[6] * 86400000L + (Integer) flight[7] * 3600000L;
			long arrival = departure + (Integer) flight[8] * 60000L;
			Map<String, Object> trip = trips.get(flight[1]);
			if (trip == null) {
				trip = new HashMap<String, Object>();
				trip.put("id", mNextId++);
				trip.put("name", flight[1]);
				trip.put("start_date", BackendServer.formatTime(departure));
				trip.put("trip_vendor", service.equals("tripit") ? "TripIt" : "Kayak");
				trip.put("confirmation_number", BackendServer.newToken().substring(0, 6).toUpperCase());
				trip.put("segment", new ArrayList<Map<String, Object>>());
				trips.put((String) flight[1], trip);
			}
			trip.put("end_date", BackendServer.formatTime(arrival));
			Map<String, Object> segment = new HashMap<String, Object>();
			segment.put("id", mNextId++);
			segment.put("trip_id", trip.get("id"));
			segment.put("departure_airport_code", flight[2]);
			segment.put("departure_city", AIRPORTS.get(flight[2])[0]);
			segment.put("departure_timezone", AIRPORTS.get(flight[2])[1]);
			segment.put("departure_time", BackendServer.formatTime(departure));
			segment.put("arrival_airport_code", flight[3]);
			segment.put("arrival_city", AIRPORTS.get(flight[3])[0]);
			segment.put("arrival_timezone", AIRPORTS.get(flight[3])[1]);
			segment.put("arrival_time", BackendServer.formatTime(arrival));
			segment.put("airline_name", flight[4]);
			segment.put("flight_number", flight[5]);
			((List<Map<String, Object>>) trip.get("segment")).add(segment);
		}
		return new ArrayList<Map<String, Object>>(trips.values());
	}

	/**
	 * Keeps a post and returns its id.
	 */
	private int post(String service, String text) {
		List<String> posts = mPosts.get(service);
		if (posts == null) {
			posts = new ArrayList<String>();
			mPosts.put(service, posts);
		}
		posts.add(text);
		return mNextId++;
	}

	private static BackendServer.Reply foursquareMeta(int code, String errorType, Object response) throws IOException {
		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put("code", code);
		if (errorType != null) {
			meta.put("errorType", errorType);
		}
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("meta", meta);
		body.put("response", (response == null) ? Collections.emptyMap() : response);
		return BackendServer.json(code, body);
	}

	private static BackendServer.Reply text(int code, String contentType, String text) {
		return new BackendServer.Reply(code, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The browser is sent on to the callback with the given query.
	 */
	private static BackendServer.Reply redirect(String callback, String query) {
		BackendServer.Reply reply = new BackendServer.Reply(302, null, null);
		reply.headers.put("Location", callback + (callback.contains("?") ? "&" : "?") + query);
		return reply;
	}
}
