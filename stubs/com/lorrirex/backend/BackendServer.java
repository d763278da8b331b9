// Stand-in for the app's backend server, which can't be had: a small working replacement on the
// JDK's HttpServer. It keeps its data in memory, starts with the preseeded airports, zones,
// checkpoints, places, reviews, photos, ads and wait times (BackendSeed) and one user who can log
// in (SEED_LOGIN / SEED_PASSWORD, email verified), and answers the calls the app makes
// (io/, model/, syncadapter/, ui/, GGUriMatcher.getResourcePath) in the shapes the app reads. It
// also answers for the sign-in services' stand-in (SignInServices) at /<host><path>.
package com.lorrirex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Every call is answered under one lock, so the in-memory tables need no other guarding. Records
 * are maps keyed by the element names the app reads; keys starting with "_" are never sent.
 */
public class BackendServer implements HttpHandler {
	/** The seeded user tests and manual runs can log in with. */
	public static final String SEED_LOGIN = "traveller";
	public static final String SEED_PASSWORD = "secret1";
	public static final String SEED_EMAIL = "traveller@example.com";

	/** Points for each scoring event. The three sharing events are named after their services. */
	private static final Map<String, Integer> POINTS = new HashMap<String, Integer>();
	static {
		POINTS.put("check_in", 10);
		POINTS.put("review_approved", 10);
		POINTS.put("photo_approved", 10);
		POINTS.put("wait_time", 5);
		POINTS.put("geotag", 5);
		POINTS.put("service_location_request", 10);
		POINTS.put("support_incident_request", 5);
		POINTS.put("facebooked", 5);
		POINTS.put("tweeted", 5);
		POINTS.put("foursquared", 5);
	}
	private static final Set<String> SHARED_EVENTS = new HashSet<String>(Arrays.asList("check_in", "review", "bookmark", "wait_time"));

	/** What a client may set on each model it posts or puts; the server fills in the rest. */
	private static final Map<String, List<String>> SETTABLE = new HashMap<String, List<String>>();
	static {
		SETTABLE.put("review", Arrays.asList("rating", "body", "is_draft", "latitude", "longitude", "horizontal_accuracy_reading"));
		SETTABLE.put("bookmark", Arrays.asList("bookmarkable_id", "bookmarkable_type"));
		SETTABLE.put("wait_time", Arrays.asList("start_time", "end_time", "estimated_time_minutes", "latitude", "longitude", "horizontal_accuracy_reading"));
		SETTABLE.put("geotag", Arrays.asList("latitude", "longitude", "horizontal_accuracy_reading"));
		SETTABLE.put("photo", Arrays.asList("latitude", "longitude", "horizontal_accuracy_reading"));
		SETTABLE.put("service_location_request", Arrays.asList("subject", "message", "latitude", "longitude", "horizontal_accuracy_reading"));
		SETTABLE.put("support_incident_request", Arrays.asList("service_location_id", "subject", "message", "latitude", "longitude", "horizontal_accuracy_reading"));
		SETTABLE.put("user", Arrays.asList("login", "email_address", "password", "twitter_username", "twitter_oauth_token_key",
				"twitter_oauth_secret", "foursquare_oauth_token", "foursquare_oauth_secret", "tripit_oauth_token", "tripit_oauth_secret",
				"gowalla_oauth_token", "gowalla_refresh_token", "kayak_auth_token", "kayak_session_id", "kayak_cluster_id", "emails_allowed",
				"device_model", "device_name", "system_name", "system_version", "udid", "facebook_id", "facebook_access_token",
				"facebook_access_expires_on"));
	}

	private static final Set<String> INT_KEYS = new HashSet<String>(Arrays.asList("id", "airport_id", "zone_id", "parent_id",
			"secure_area_id", "service_id", "default_photo_id", "checkpoint_id", "reviewable_id", "bookmarkable_id", "geotaggable_id",
			"photographable_id", "advertisable_id", "user_id", "creator_id", "service_location_id", "rating", "points", "rating_count",
			"photo_count", "ad_count", "estimated_time_minutes", "predicted_duration_minutes"));
	private static final Set<String> DOUBLE_KEYS = new HashSet<String>(Arrays.asList("latitude", "longitude",
			"horizontal_accuracy_reading", "average_rating", "device_model"));
	private static final Set<String> BOOLEAN_KEYS = new HashSet<String>(Arrays.asList("is_draft", "is_food", "is_shop", "is_service",
			"pre_security", "reviews_enabled", "emails_allowed"));
	private static final Set<String> TIME_KEYS = new HashSet<String>(Arrays.asList("created_at", "start_time", "end_time",
			"facebook_access_expires_on"));

	/** Reviewable and photographable path prefixes, with the type and model each one names. */
	private static final String[] REVIEWABLE_PATHS = { "airports/#", "airports/#/zones/#", "airports/#/zones/#/service_locations/#" };
	private static final String[] REVIEWABLE_TYPES = { "Airport", "Zone", "ServiceLocation" };
	private static final String[] PHOTOGRAPHABLE_PATHS = { "airports/#", "airports/#/zones/#/service_locations/#" };
	private static final String[] PHOTOGRAPHABLE_TYPES = { "Airport", "ServiceLocation" };
	private static final Map<String, String> MODEL_OF_TYPE = new HashMap<String, String>();
	static {
		MODEL_OF_TYPE.put("Airport", "airport");
		MODEL_OF_TYPE.put("Zone", "zone");
		MODEL_OF_TYPE.put("ServiceLocation", "service_location");
	}

	private static final ObjectMapper sMapper = new ObjectMapper();
	private static final SecureRandom sRandom = new SecureRandom();

	private final HttpServer mServer;
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private final Map<String, TreeMap<Integer, Map<String, Object>>> mTables = new HashMap<String, TreeMap<Integer, Map<String, Object>>>();
	private final Map<String, Integer> mNextIds = new HashMap<String, Integer>();
	private final Map<Integer, Part> mPhotoImages = new HashMap<Integer, Part>();
	private final SignInServices mSignInServices = new SignInServices();

	private BackendServer(int port) throws IOException {
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		BackendSeed.fill(this);
		Map<String, Object> user = insert("user", new HashMap<String, Object>());
		user.put("login", SEED_LOGIN);
		user.put("email_address", SEED_EMAIL);
		user.put("emails_allowed", true);
		user.put("single_access_token", newToken());
		user.put("_password", SEED_PASSWORD);
		user.put("_verified", true);

		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/**
	 * Starts a server on 127.0.0.1; port 0 picks a free one.
	 */
	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/**
	 * The sign-in services' stand-in this server also answers for.
	 */
	public SignInServices getSignInServices() {
		return mSignInServices;
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Backend stand-in listening on port " + server.getPort() + " (" + server.getBaseUrl() + ")");
	}

	/*
	 * Requests and replies.
	 */

	private static final class Part {
		final String contentType;
		final byte[] data;

		Part(String contentType, byte[] data) {
			this.contentType = contentType;
			this.data = data;
		}
	}

	static final class Request {
		final String method;
		final String[] segments;
		final String host;
		final String authorization;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		final Map<String, Part> files = new HashMap<String, Part>();

		Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod().toUpperCase();
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith(".json")) {
				path = path.substring(0, path.length() - 5);
			}
			segments = path.replaceAll("^/+|/+$", "").split("/+");
			host = exchange.getRequestHeaders().getFirst("Host");
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			parseForm(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
				parseMultipart(body, contentType);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			}
		}

		String param(String name) {
			List<String> values = params.get(name);
			return (values == null || values.isEmpty()) ? null : values.get(0);
		}

		private void add(String name, String value) {
			List<String> values = params.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				params.put(name, values);
			}
			values.add(value);
		}

		private void parseForm(String form) {
			if (form == null || form.length() == 0) {
				return;
			}
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				String name = (equals < 0) ? pair : pair.substring(0, equals);
				String value = (equals < 0) ? "" : pair.substring(equals + 1);
				if (name.length() > 0) {
					add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}

		/**
		 * Text parts become params; parts with a file name are kept whole in files.
		 */
		private void parseMultipart(byte[] body, String contentType) {
			int at = contentType.indexOf("boundary=");
			if (at < 0) {
				return;
			}
			String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delimiter, 0);
			while (start >= 0) {
				int partStart = start + delimiter.length;
				if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
					break;
				}
				int next = indexOf(body, delimiter, partStart);
				int headersEnd = indexOf(body, headerEnd, partStart);
				if (next < 0 || headersEnd < 0 || headersEnd > next) {
					break;
				}
				String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
				// The content runs to the CRLF before the next delimiter.
				byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
				String name = headerValue(headers, "name");
				String fileName = headerValue(headers, "filename");
				if (name != null) {
					if (fileName != null) {
						String type = "application/octet-stream";
						for (String line : headers.split("\r\n")) {
							if (line.toLowerCase().startsWith("content-type:")) {
								type = line.substring(13).trim();
							}
						}
						files.put(name, new Part(type, content));
					} else {
						add(name, new String(content, StandardCharsets.UTF_8));
					}
				}
				start = next;
			}
		}

		private static String headerValue(String headers, String key) {
			for (String field : headers.split("[;\r\n]")) {
				field = field.trim();
				if (field.startsWith(key + "=")) {
					return field.substring(key.length() + 1).replace("\"", "");
				}
			}
			return null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = from; i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	static final class Reply {
		final int code;
		final String contentType;
		final byte[] body;
		/** Further response headers, such as Location or Set-Cookie. */
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int code, String contentType, byte[] body) {
			this.code = code;
			this.contentType = contentType;
			this.body = body;
		}
	}

	static Reply json(int code, Object value) throws IOException {
		return new Reply(code, "application/json; charset=utf-8", sMapper.writeValueAsBytes(value));
	}

	private static Reply error(int code, String message) throws IOException {
		return json(code, Collections.singletonMap("error", message));
	}

	private static Reply errors(List<String> messages) throws IOException {
		return json(422, Collections.singletonMap("errors", messages));
	}

	private static Reply empty(int code) {
		return new Reply(code, null, null);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Reply reply;
			try {
				Request request = new Request(exchange);
				synchronized (this) {
					reply = route(request);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = error(500, String.valueOf(e));
			}
			if (reply.contentType != null) {
				exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			}
			for (Map.Entry<String, String> header : reply.headers.entrySet()) {
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			}
			if (reply.body == null) {
				exchange.sendResponseHeaders(reply.code, -1);
			} else {
				exchange.sendResponseHeaders(reply.code, reply.body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * Matches the request against a method and a path pattern whose "#" segments take numbers.
	 * Returns those numbers in order, or null when the request does not match.
	 */
	private static int[] match(Request request, String method, String pattern) {
		String[] parts = pattern.split("/");
		if (!request.method.equals(method) || parts.length != request.segments.length) {
			return null;
		}
		int[] ids = new int[parts.length];
		int count = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("#")) {
				if (!request.segments[i].matches("\\d{1,9}")) {
					return null;
				}
				ids[count++] = Integer.parseInt(request.segments[i]);
			} else if (!parts[i].equals(request.segments[i])) {
				return null;
			}
		}
		return Arrays.copyOf(ids, count);
	}

	private Reply route(Request r) throws IOException {
		Map<String, Object> user = null;
		String token = r.param("access_token");
		if (token != null) {
			List<Map<String, Object>> found = where("user", "single_access_token", token);
			user = found.isEmpty() ? null : found.get(0);
		}
		int[] m;

		// The sign-in services, at <host><path>
		if (SignInServices.serves(r.segments[0])) {
			return mSignInServices.route(r);
		}

		// Accounts
		if (match(r, "POST", "logins") != null) {
			return login(r);
		}
		if (match(r, "POST", "users") != null) {
			return signup(r);
		}
		if (match(r, "POST", "users/retrieve_username") != null) {
			return retrieveUsername(r);
		}
		if (match(r, "POST", "password_resets") != null) {
			return passwordReset(r);
		}
		if (match(r, "POST", "email_verifications/send_verification_email") != null) {
			return sendVerification(r);
		}
		if (match(r, "GET", "email_verifications/verify") != null) {
			List<Map<String, Object>> found = where("user", "_verification_token", r.param("token"));
			if (r.param("token") == null || found.isEmpty()) {
				return error(404, "Unknown verification link");
			}
			found.get(0).put("_verified", true);
			found.get(0).remove("_verification_token");
			return new Reply(200, "text/plain; charset=utf-8", "Email address verified.".getBytes(StandardCharsets.UTF_8));
		}
		if ((m = match(r, "GET", "users/#")) != null) {
			Reply denied = checkOwner(user, m[0]);
			return (denied != null) ? denied : userReply(200, user);
		}
		if ((m = match(r, "PUT", "users/#")) != null) {
			Reply denied = checkOwner(user, m[0]);
			return (denied != null) ? denied : updateUser(r, user);
		}
		if ((m = match(r, "GET", "users/#/reviews")) != null) {
			Reply denied = checkOwner(user, m[0]);
			return (denied != null) ? denied : json(200, wrapAll("review", where("review", "creator_id", m[0])));
		}
		if ((m = match(r, "GET", "users/#/scores")) != null) {
			Reply denied = checkOwner(user, m[0]);
			return (denied != null) ? denied : json(200, wrapAll("score", where("score", "user_id", m[0])));
		}

		// Points
		if ((m = match(r, "POST", "airports/#/check_in")) != null) {
			if (user == null) {
				return error(401, "You must be logged in to check in");
			}
			if (get("airport", m[0]) == null) {
				return error(404, "No such airport");
			}
			return json(201, wrap("score", addScore(user, "check_in", m[0])));
		}
		for (String service : new String[] { "facebooked", "tweeted", "foursquared" }) {
			if (match(r, "POST", "high_flyers/" + service) != null) {
				return shared(r, user, service);
			}
		}
		if (match(r, "GET", "high_flyers") != null) {
			return highFlyers(r.param("period"), null, null);
		}
		if ((m = match(r, "GET", "airports/#/high_flyers")) != null) {
			return (get("airport", m[0]) == null) ? error(404, "No such airport") : highFlyers(r.param("period"), m[0], null);
		}
		if (match(r, "POST", "high_flyers/facebook_friends") != null) {
			List<String> friendIds = r.params.get("facebook_friend_ids[]");
			return highFlyers(r.param("period"), null, (friendIds == null) ? new ArrayList<String>() : friendIds);
		}

		// Requests about places
		if ((m = match(r, "POST", "airports/#/service_location_requests")) != null) {
			return placeRequest(r, user, "service_location_request", m[0]);
		}
		if ((m = match(r, "POST", "airports/#/support_incident_requests")) != null) {
			return placeRequest(r, user, "support_incident_request", m[0]);
		}

		// Ads
		if ((m = match(r, "GET", "airports/#/zones/#/service_locations/#/ads")) != null) {
			return (place(m[0], m[1], m[2]) == null) ? error(404, "No such place") : json(200, wrapAll("ad", adsFor(m[0], m[1], m[2])));
		}
		if ((m = match(r, "POST", "airports/#/zones/#/service_locations/#/ads/#/throw_full_event")) != null
				|| (m = match(r, "POST", "airports/#/zones/#/service_locations/#/ads/#/throw_sl_preview_event")) != null
				|| (m = match(r, "POST", "airports/#/zones/#/ads/#/throw_preview_event")) != null
				|| (m = match(r, "POST", "airports/#/ads/#/throw_preview_event")) != null) {
			Map<String, Object> ad = get("ad", m[m.length - 1]);
			if (ad == null) {
				return error(404, "No such ad");
			}
			String counter = "_" + r.segments[r.segments.length - 1] + "_count";
			ad.put(counter, intOf(ad.get(counter)) + 1);
			return empty(201);
		}

		// Collections the app loads
		if (match(r, "GET", "airports") != null) {
			return json(200, wrapAll("airport", all("airport")));
		}
		if ((m = match(r, "GET", "airports/#/zones")) != null) {
			return (get("airport", m[0]) == null) ? error(404, "No such airport") : json(200, wrapAll("zone", where("zone", "airport_id", m[0])));
		}
		if ((m = match(r, "GET", "airports/#/checkpoints")) != null) {
			return (get("airport", m[0]) == null) ? error(404, "No such airport") : json(200, wrapAll("checkpoint", where("checkpoint", "airport_id", m[0])));
		}
		if ((m = match(r, "GET", "airports/#/service_locations")) != null) {
			return (get("airport", m[0]) == null) ? error(404, "No such airport") : json(200, wrapAll("service_location", where("service_location", "airport_id", m[0])));
		}
		if ((m = match(r, "GET", "airports/#/zones/#/service_locations")) != null) {
			if (zone(m[0], m[1]) == null) {
				return error(404, "No such terminal");
			}
			List<Map<String, Object>> places = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> place : where("service_location", "airport_id", m[0])) {
				if (inZone(place, m[1])) {
					places.add(place);
				}
			}
			return json(200, wrapAll("service_location", places));
		}

		// Reviews and tips
		for (int i = 0; i < REVIEWABLE_PATHS.length; i++) {
			String prefix = REVIEWABLE_PATHS[i];
			String type = REVIEWABLE_TYPES[i];
			if ((m = match(r, "GET", prefix + "/reviews")) != null) {
				if (reviewable(type, m) == null) {
					return error(404, "No such " + type);
				}
				List<Map<String, Object>> reviews = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> review : where("review", "reviewable_type", type, "reviewable_id", m[m.length - 1])) {
					if (!Boolean.TRUE.equals(review.get("is_draft"))) {
						reviews.add(review);
					}
				}
				return json(200, wrapAll("review", reviews));
			}
			if ((m = match(r, "POST", prefix + "/reviews")) != null) {
				return postReview(r, user, type, m);
			}
			if ((m = match(r, "PUT", prefix + "/reviews/#")) != null) {
				return putReview(r, user, type, m);
			}
		}

		// Photos
		for (int i = 0; i < PHOTOGRAPHABLE_PATHS.length; i++) {
			String prefix = PHOTOGRAPHABLE_PATHS[i];
			String type = PHOTOGRAPHABLE_TYPES[i];
			if ((m = match(r, "GET", prefix + "/photos")) != null) {
				return (reviewable(type, m) == null) ? error(404, "No such " + type)
						: json(200, wrapAll("photo", where("photo", "photographable_type", type, "photographable_id", m[m.length - 1])));
			}
			if ((m = match(r, "POST", prefix + "/photos")) != null) {
				return postPhoto(r, user, type, m);
			}
		}
		if ((m = match(r, "GET", "photos/#/image")) != null || (m = match(r, "GET", "photos/#/thumb")) != null) {
			Part image = mPhotoImages.get(m[0]);
			return (image == null) ? error(404, "No such photo") : new Reply(200, image.contentType, image.data);
		}

		// Wait times and geotags
		if ((m = match(r, "GET", "airports/#/zones/#/checkpoints/#/wait_times")) != null) {
			return (checkpoint(m[0], m[1], m[2]) == null) ? error(404, "No such checkpoint") : json(200, wrapAll("wait_time", where("wait_time", "checkpoint_id", m[2])));
		}
		if ((m = match(r, "POST", "airports/#/zones/#/checkpoints/#/wait_times")) != null) {
			return postWaitTime(r, user, m);
		}
		if ((m = match(r, "GET", "airports/#/zones/#/service_locations/#/geotags")) != null) {
			return (place(m[0], m[1], m[2]) == null) ? error(404, "No such place")
					: json(200, wrapAll("geotag", where("geotag", "geotaggable_type", "ServiceLocation", "geotaggable_id", m[2])));
		}
		if ((m = match(r, "POST", "airports/#/zones/#/service_locations/#/geotags")) != null) {
			return postGeoTag(r, user, m);
		}

		// Bookmarks
		if (match(r, "GET", "bookmarks") != null) {
			return (user == null) ? error(401, "You must be logged in") : json(200, wrapAll("bookmark", where("bookmark", "user_id", user.get("id"))));
		}
		if (match(r, "POST", "bookmarks") != null) {
			return postBookmark(r, user);
		}
		if ((m = match(r, "DELETE", "bookmarks/#")) != null) {
			if (user == null) {
				return error(401, "You must be logged in");
			}
			Map<String, Object> bookmark = get("bookmark", m[0]);
			if (bookmark == null) {
				return error(404, "No such bookmark");
			}
			if (!same(bookmark.get("user_id"), user.get("id"))) {
				return error(403, "Not your bookmark");
			}
			table("bookmark").remove(m[0]);
			return empty(200);
		}

		return error(404, "Not found");
	}

	/*
	 * Accounts.
	 */

	private Reply login(Request r) throws IOException {
		Map<String, Object> user = findUser(r.param("login"));
		if (user == null || r.param("password") == null || !r.param("password").equals(user.get("_password"))) {
			return error(401, "Invalid login or password");
		}
		return userReply(201, user);
	}

	private Reply signup(Request r) throws IOException {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("emails_allowed", true);
		List<String> problems = applyUser(r, user);
		if (user.get("login") == null) {
			problems.add("Login can't be blank");
		}
		if (user.get("_password") == null) {
			problems.add("Password can't be blank");
		}
		if (user.get("email_address") == null) {
			problems.add("Email address can't be blank");
		}
		if (!problems.isEmpty()) {
			return errors(problems);
		}
		user.put("single_access_token", newToken());
		user.put("_verified", false);
		return json(201, wrap("user", insert("user", user)));
	}

	private Reply updateUser(Request r, Map<String, Object> user) throws IOException {
		Map<String, Object> changed = new HashMap<String, Object>(user);
		List<String> problems = applyUser(r, changed);
		if (!problems.isEmpty()) {
			return errors(problems);
		}
		if (!same(changed.get("email_address"), user.get("email_address"))) {
			changed.put("_verified", false);
		}
		user.putAll(changed);
		return userReply(200, user);
	}

	/**
	 * A user with the trips of the TripIt and Kayak connections it holds, as those services keep
	 * them, each trip with its segments nested.
	 */
	private Reply userReply(int code, Map<String, Object> user) throws IOException {
		List<Map<String, Object>> trips = new ArrayList<Map<String, Object>>();
		for (Object connection : new Object[] { user.get("tripit_oauth_token"), user.get("kayak_session_id") }) {
			for (Map<String, Object> itinerary : mSignInServices.getItineraries(String.valueOf(connection))) {
				Map<String, Object> trip = new HashMap<String, Object>(itinerary);
				trip.put("user_id", user.get("id"));
				trip.put("segment", wrapAll("segment", (List<Map<String, Object>>) itinerary.get("segment")));
				trips.add(trip);
			}
		}
		Map<String, Object> shown = new HashMap<String, Object>(user);
		shown.put("trip", wrapAll("trip", trips));
		return json(code, wrap("user", shown));
	}

	/**
	 * Copies the posted user[...] fields onto user and returns what is wrong with them. The
	 * password is kept aside, never sent back.
	 */
	private List<String> applyUser(Request r, Map<String, Object> user) {
		List<String> problems = new ArrayList<String>();
		Map<String, Object> fields = fields(r, "user");
		String login = (String) fields.get("login");
		String email = (String) fields.get("email_address");
		Object password = fields.remove("password");
		if (login != null) {
			Map<String, Object> other = findUser(login);
			if (login.trim().length() < 3) {
				problems.add("Login is too short (minimum is 3 characters)");
			} else if (other != null && !same(other.get("id"), user.get("id"))) {
				problems.add("Login has already been taken");
			}
		}
		if (email != null) {
			Map<String, Object> other = findUser(email);
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				problems.add("Email address is invalid");
			} else if (other != null && !same(other.get("id"), user.get("id"))) {
				problems.add("Email address has already been taken");
			}
		}
		if (password != null) {
			if (((String) password).length() < 4) {
				problems.add("Password is too short (minimum is 4 characters)");
			}
			user.put("_password", password);
		}
		user.putAll(fields);
		return problems;
	}

	private Reply retrieveUsername(Request r) throws IOException {
		Map<String, Object> user = findUserByEmail(r.param("email_address"));
		if (user == null) {
			return error(404, "No user has that email address");
		}
		mail(user, "Your login is " + user.get("login"));
		return empty(200);
	}

	private Reply passwordReset(Request r) throws IOException {
		Map<String, Object> user = findUserByEmail(r.param("email_address"));
		if (user == null) {
			return error(404, "No user has that email address");
		}
		if (!Boolean.TRUE.equals(user.get("_verified"))) {
			return errors(Arrays.asList("Email address has not been verified"));
		}
		// The reset sets a new password and mails it; the user can change it after logging in.
		String password = newToken().substring(0, 10);
		user.put("_password", password);
		mail(user, "Your password has been reset to " + password);
		return empty(201);
	}

	private Reply sendVerification(Request r) throws IOException {
		Map<String, Object> user = findUserByEmail(r.param("email_address"));
		if (user == null) {
			return error(404, "No user has that email address");
		}
		String verificationToken = newToken();
		user.put("_verification_token", verificationToken);
		mail(user, "Verify your address: " + getBaseUrl() + "/email_verifications/verify?token=" + verificationToken);
		return empty(200);
	}

	/**
	 * There is no mail server: a mail is printed.
	 */
	private static void mail(Map<String, Object> user, String text) {
		System.out.println("[mail to " + user.get("email_address") + "] " + text);
	}

	private Map<String, Object> findUser(String loginOrEmail) {
		if (loginOrEmail == null) {
			return null;
		}
		for (Map<String, Object> user : all("user")) {
			if (loginOrEmail.trim().equalsIgnoreCase((String) user.get("login"))) {
				return user;
			}
		}
		return findUserByEmail(loginOrEmail);
	}

	private Map<String, Object> findUserByEmail(String email) {
		if (email != null) {
			for (Map<String, Object> user : all("user")) {
				if (email.trim().equalsIgnoreCase((String) user.get("email_address"))) {
					return user;
				}
			}
		}
		return null;
	}

	private static Reply checkOwner(Map<String, Object> user, int userId) throws IOException {
		if (user == null) {
			return error(401, "You must be logged in");
		}
		return same(user.get("id"), userId) ? null : error(403, "Not your account");
	}

	static String newToken() {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			token.append(Character.forDigit(sRandom.nextInt(36), 36));
		}
		return token.toString();
	}

	/*
	 * Points and high flyers.
	 */

	private Map<String, Object> addScore(Map<String, Object> user, String event, Object airportId) {
		Map<String, Object> score = new HashMap<String, Object>();
		score.put("user_id", user.get("id"));
		score.put("airport_id", airportId);
		score.put("event", event);
		score.put("points", POINTS.get(event));
		score.put("created_at", now());
		return insert("score", score);
	}

	private Reply shared(Request r, Map<String, Object> user, String service) throws IOException {
		if (user == null) {
			return error(401, "You must be logged in");
		}
		List<String> problems = new ArrayList<String>();
		Object airportId = convert("airport_id", r.param("airport_id"));
		if (airportId == null || get("airport", airportId) == null) {
			problems.add("Airport is unknown");
		}
		if (!SHARED_EVENTS.contains(r.param("event"))) {
			problems.add("Event must be one of " + SHARED_EVENTS);
		}
		return problems.isEmpty() ? json(201, wrap("score", addScore(user, service, airportId))) : errors(problems);
	}

	/**
	 * Sums each user's points for the period, optionally at one airport or among the users with
	 * the given Facebook ids, highest first.
	 */
	private Reply highFlyers(String period, Integer airportId, List<String> facebookIds) throws IOException {
		if (!"month".equals(period) && !"all_time".equals(period)) {
			return errors(Arrays.asList("Period must be month or all_time"));
		}
		String month = now().substring(0, 7);
		final Map<Object, Integer> points = new HashMap<Object, Integer>();
		for (Map<String, Object> score : all("score")) {
			boolean inPeriod = period.equals("all_time") || ((String) score.get("created_at")).startsWith(month);
			if (inPeriod && (airportId == null || same(score.get("airport_id"), airportId))) {
				Integer sum = points.get(score.get("user_id"));
				points.put(score.get("user_id"), ((sum == null) ? 0 : sum) + intOf(score.get("points")));
			}
		}
		List<Map<String, Object>> flyers = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Object, Integer> entry : points.entrySet()) {
			Map<String, Object> user = get("user", entry.getKey());
			if (user != null && entry.getValue() > 0 && (facebookIds == null || facebookIds.contains(user.get("facebook_id")))) {
				Map<String, Object> flyer = new LinkedHashMap<String, Object>();
				flyer.put("id", user.get("id"));
				flyer.put("login", user.get("login"));
				flyer.put("points", entry.getValue());
				flyers.add(flyer);
			}
		}
		Collections.sort(flyers, (a, b) -> (intOf(a.get("points")) != intOf(b.get("points")))
				? intOf(b.get("points")) - intOf(a.get("points")) : ((String) a.get("login")).compareToIgnoreCase((String) b.get("login")));
		return json(200, wrapAll("high_flyer", flyers));
	}

	/*
	 * Posted things.
	 */

	private Reply placeRequest(Request r, Map<String, Object> user, String model, int airportId) throws IOException {
		if (user == null) {
			return error(401, "You must be logged in");
		}
		if (get("airport", airportId) == null) {
			return error(404, "No such airport");
		}
		Map<String, Object> request = fields(r, model);
		List<String> problems = new ArrayList<String>();
		if (blank(request.get("message"))) {
			problems.add("Message can't be blank");
		}
		if (model.equals("support_incident_request")) {
			Map<String, Object> place = get("service_location", request.get("service_location_id"));
			if (place == null || !same(place.get("airport_id"), airportId)) {
				problems.add("Service location is unknown at this airport");
			}
		}
		if (!problems.isEmpty()) {
			return errors(problems);
		}
		request.put("airport_id", airportId);
		request.put("user_id", user.get("id"));
		request.put("created_at", now());
		insert(model, request);
		addScore(user, model, airportId);
		return json(201, wrap(model, request));
	}

	private Reply postReview(Request r, Map<String, Object> user, String type, int[] m) throws IOException {
		if (user == null) {
			return error(401, "You must be logged in");
		}
		Map<String, Object> target = reviewable(type, m);
		if (target == null) {
			return error(404, "No such " + type);
		}
		Map<String, Object> review = fields(r, "review");
		if (review.get("rating") == null) {
			review.put("rating", 0);
		}
		if (review.get("is_draft") == null) {
			review.put("is_draft", false);
		}
		List<String> problems = checkReview(review);
		if (!problems.isEmpty()) {
			return errors(problems);
		}
		review.put("reviewable_type", type);
		review.put("reviewable_id", target.get("id"));
		review.put("creator_id", user.get("id"));
		review.put("creator_login", user.get("login"));
		review.put("created_at", now());
		insert("review", review);
		publish(review, user);
		return json(201, wrap("review", review));
	}

	private Reply putReview(Request r, Map<String, Object> user, String type, int[] m) throws IOException {
		if (user == null) {
			return error(401, "You must be logged in");
		}
		Map<String, Object> target = reviewable(type, Arrays.copyOf(m, m.length - 1));
		Map<String, Object> review = get("review", m[m.length - 1]);
		if (target == null || review == null || !type.equals(review.get("reviewable_type")) || !same(review.get("reviewable_id"), target.get("id"))) {
			return error(404, "No such review");
		}
		if (!same(review.get("creator_id"), user.get("id"))) {
			return error(403, "Not your review");
		}
		Map<String, Object> changed = new HashMap<String, Object>(review);
		changed.putAll(fields(r, "review"));
		List<String> problems = checkReview(changed);
		if (!problems.isEmpty()) {
			return errors(problems);
		}
		countRating(review, -1);
		review.putAll(changed);
		publish(review, user);
		return json(200, wrap("review", review));
	}

	private static List<String> checkReview(Map<String, Object> review) {
		List<String> problems = new ArrayList<String>();
		int rating = intOf(review.get("rating"));
		if (rating < 0 || rating > 5) {
			problems.add("Rating must be between 0 and 5");
		}
		if (rating == 0 && blank(review.get("body")) && !Boolean.TRUE.equals(review.get("is_draft"))) {
			problems.add("A tip needs some text");
		}
		return problems;
	}

	/**
	 * Nobody moderates here: a review that is not a draft is published at once, counts towards its
	 * place's rating, and earns the "review_approved" points the first time.
	 */
	private void publish(Map<String, Object> review, Map<String, Object> user) {
		boolean draft = Boolean.TRUE.equals(review.get("is_draft"));
		review.put("aasm_state", draft ? "draft" : "published");
		if (!draft) {
			countRating(review, 1);
			if (review.get("_scored") == null) {
				review.put("_scored", true);
				addScore(user, "review_approved", airportOf((String) review.get("reviewable_type"), review.get("reviewable_id")));
			}
		}
	}

	/**
	 * Adds (sign 1) or takes away (sign -1) a published review's stars on its place's average.
	 */
	private void countRating(Map<String, Object> review, int sign) {
		int rating = intOf(review.get("rating"));
		Map<String, Object> target = get(MODEL_OF_TYPE.get(review.get("reviewable_type")), review.get("reviewable_id"));
		if (target == null || rating <= 0 || Boolean.TRUE.equals(review.get("is_draft"))) {
			return;
		}
		int count = intOf(target.get("rating_count"));
		double sum = doubleOf(target.get("average_rating")) * count + sign * rating;
		count += sign;
		target.put("rating_count", count);
		target.put("average_rating", (count > 0) ? Math.round(sum / count * 100) / 100.0 : 0.0);
	}

	private Reply postPhoto(Request r, Map<String, Object> user, String type, int[] m) throws IOException {
		Map<String, Object> target = reviewable(type, m);
		if (target == null) {
			return error(404, "No such " + type);
		}
		Part image = r.files.get("photo[image]");
		if (image == null || image.data.length == 0) {
			return errors(Arrays.asList("Image can't be blank"));
		}
		Map<String, Object> photo = fields(r, "photo");
		photo.put("photographable_type", type);
		photo.put("photographable_id", target.get("id"));
		if (user != null) {
			photo.put("creator_id", user.get("id"));
		}
		photo.put("created_at", now());
		insert("photo", photo);
		String base = (r.host != null) ? "http://" + r.host : getBaseUrl();
		photo.put("url", base + "/photos/" + photo.get("id") + "/image");
		photo.put("thumb_url", base + "/photos/" + photo.get("id") + "/thumb");
		mPhotoImages.put((Integer) photo.get("id"), image);
		target.put("photo_count", intOf(target.get("photo_count")) + 1);
		if (intOf(target.get("default_photo_id")) == 0) {
			target.put("default_photo_id", photo.get("id"));
		}
		if (user != null) {
			addScore(user, "photo_approved", airportOf(type, target.get("id")));
		}
		return json(201, wrap("photo", photo));
	}

	private Reply postWaitTime(Request r, Map<String, Object> user, int[] m) throws IOException {
		Map<String, Object> checkpoint = checkpoint(m[0], m[1], m[2]);
		if (checkpoint == null) {
			return error(404, "No such checkpoint");
		}
		Map<String, Object> waitTime = fields(r, "wait_time");
		if (waitTime.get("estimated_time_minutes") == null) {
			return errors(Arrays.asList("Estimated time can't be blank"));
		}
		waitTime.put("checkpoint_id", checkpoint.get("id"));
		waitTime.put("airport_id", checkpoint.get("airport_id"));
		waitTime.put("zone_id", checkpoint.get("zone_id"));
		waitTime.put("created_at", now());
		if (user != null) {
			waitTime.put("user_id", user.get("id"));
			addScore(user, "wait_time", checkpoint.get("airport_id"));
		}
		return json(201, wrap("wait_time", insert("wait_time", waitTime)));
	}

	private Reply postGeoTag(Request r, Map<String, Object> user, int[] m) throws IOException {
		Map<String, Object> place = place(m[0], m[1], m[2]);
		if (place == null) {
			return error(404, "No such place");
		}
		Map<String, Object> geoTag = fields(r, "geotag");
		if (geoTag.get("latitude") == null || geoTag.get("longitude") == null) {
			return errors(Arrays.asList("A geotag needs a latitude and a longitude"));
		}
		geoTag.put("geotaggable_type", "ServiceLocation");
		geoTag.put("geotaggable_id", place.get("id"));
		if (user != null) {
			geoTag.put("user_id", user.get("id"));
			addScore(user, "geotag", place.get("airport_id"));
		}
		return json(201, wrap("geotag", insert("geotag", geoTag)));
	}

	private Reply postBookmark(Request r, Map<String, Object> user) throws IOException {
		if (user == null) {
			return error(401, "You must be logged in");
		}
		Map<String, Object> bookmark = fields(r, "bookmark");
		Object type = bookmark.get("bookmarkable_type");
		if (!"Airport".equals(type) && !"ServiceLocation".equals(type) || get(MODEL_OF_TYPE.get(type), bookmark.get("bookmarkable_id")) == null) {
			return errors(Arrays.asList("Bookmarked thing is unknown"));
		}
		// Bookmarking the same thing again answers the bookmark already held.
		List<Map<String, Object>> held = where("bookmark", "user_id", user.get("id"), "bookmarkable_type", type, "bookmarkable_id", bookmark.get("bookmarkable_id"));
		if (!held.isEmpty()) {
			return json(201, wrap("bookmark", held.get(0)));
		}
		bookmark.put("user_id", user.get("id"));
		return json(201, wrap("bookmark", insert("bookmark", bookmark)));
	}

	/*
	 * Places along a path.
	 */

	private Map<String, Object> zone(int airportId, int zoneId) {
		Map<String, Object> zone = get("zone", zoneId);
		return (zone != null && same(zone.get("airport_id"), airportId)) ? zone : null;
	}

	/**
	 * A place sits in a terminal when its own zone is that terminal or a zone inside it.
	 */
	private boolean inZone(Map<String, Object> place, int zoneId) {
		Map<String, Object> zone = get("zone", place.get("zone_id"));
		return same(place.get("zone_id"), zoneId) || (zone != null && same(zone.get("parent_id"), zoneId));
	}

	private Map<String, Object> place(int airportId, int zoneId, int placeId) {
		Map<String, Object> place = get("service_location", placeId);
		return (place != null && same(place.get("airport_id"), airportId) && inZone(place, zoneId)) ? place : null;
	}

	private Map<String, Object> checkpoint(int airportId, int zoneId, int checkpointId) {
		Map<String, Object> checkpoint = get("checkpoint", checkpointId);
		return (checkpoint != null && same(checkpoint.get("airport_id"), airportId) && same(checkpoint.get("zone_id"), zoneId)) ? checkpoint : null;
	}

	/**
	 * The airport, zone or place a path names, given the path's numbers in order.
	 */
	private Map<String, Object> reviewable(String type, int[] m) {
		if (type.equals("Airport")) {
			return get("airport", m[0]);
		} else if (type.equals("Zone")) {
			return zone(m[0], m[1]);
		}
		return place(m[0], m[1], m[2]);
	}

	private Object airportOf(String type, Object id) {
		Map<String, Object> target = get(MODEL_OF_TYPE.get(type), id);
		return type.equals("Airport") ? id : (target == null) ? null : target.get("airport_id");
	}

	/**
	 * A place's ads: those placed on it, and those placed on its service that target its airport or
	 * its terminal.
	 */
	private List<Map<String, Object>> adsFor(int airportId, int zoneId, int placeId) {
		Map<String, Object> place = get("service_location", placeId);
		Map<String, Object> zone = get("zone", place.get("zone_id"));
		List<Map<String, Object>> ads = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> ad : all("ad")) {
			if ("ServiceLocation".equals(ad.get("advertisable_type")) && same(ad.get("advertisable_id"), placeId)) {
				ads.add(ad);
			} else if ("Service".equals(ad.get("advertisable_type")) && same(ad.get("advertisable_id"), place.get("service_id"))) {
				List<String> airports = Arrays.asList(String.valueOf(ad.get("targeted_airport_ids_list")).split("\\s*,\\s*"));
				List<String> zones = Arrays.asList(String.valueOf(ad.get("targeted_zone_ids_list")).split("\\s*,\\s*"));
				if (airports.contains(String.valueOf(airportId)) || zones.contains(String.valueOf(zoneId))
						|| (zone != null && zones.contains(String.valueOf(zone.get("parent_id"))))) {
					ads.add(ad);
				}
			}
		}
		return ads;
	}

	/*
	 * The tables.
	 */

	private TreeMap<Integer, Map<String, Object>> table(String model) {
		TreeMap<Integer, Map<String, Object>> table = mTables.get(model);
		if (table == null) {
			table = new TreeMap<Integer, Map<String, Object>>();
			mTables.put(model, table);
		}
		return table;
	}

	private List<Map<String, Object>> all(String model) {
		return new ArrayList<Map<String, Object>>(table(model).values());
	}

	private Map<String, Object> get(String model, Object id) {
		if (model == null || id == null || !String.valueOf(id).matches("\\d{1,9}")) {
			return null;
		}
		return table(model).get(Integer.valueOf(String.valueOf(id)));
	}

	/**
	 * The records whose fields equal the given key/value pairs.
	 */
	private List<Map<String, Object>> where(String model, Object... keyValues) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> record : table(model).values()) {
			boolean matches = true;
			for (int i = 0; i < keyValues.length; i += 2) {
				matches = matches && same(record.get(keyValues[i]), keyValues[i + 1]);
			}
			if (matches) {
				found.add(record);
			}
		}
		return found;
	}

	/**
	 * Stores a record under the next id of its model, or under its own id when it has one.
	 */
	Map<String, Object> insert(String model, Map<String, Object> record) {
		Integer next = mNextIds.get(model);
		int id = (record.get("id") != null) ? intOf(record.get("id")) : (next == null) ? 1 : next;
		record.put("id", id);
		table(model).put(id, record);
		mNextIds.put(model, Math.max((next == null) ? 1 : next, id + 1));
		return record;
	}

	/**
	 * Seeds a record from element/value pairs.
	 */
	void seed(String model, Object... keyValues) {
		Map<String, Object> record = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			record.put((String) keyValues[i], keyValues[i + 1]);
		}
		insert(model, record);
	}

	/**
	 * The settable <model>[<element>] fields of a request, typed.
	 */
	private static Map<String, Object> fields(Request r, String model) {
		Map<String, Object> fields = new HashMap<String, Object>();
		for (String element : SETTABLE.get(model)) {
			String value = r.param(model + "[" + element + "]");
			if (value != null) {
				fields.put(element, convert(element, value));
			}
		}
		return fields;
	}

	private static Object convert(String key, String value) {
		String text = (value == null) ? "" : value.trim();
		try {
			if (INT_KEYS.contains(key)) {
				return (text.length() == 0) ? null : (int) Double.parseDouble(text);
			} else if (DOUBLE_KEYS.contains(key)) {
				return (text.length() == 0) ? null : Double.parseDouble(text);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		if (BOOLEAN_KEYS.contains(key)) {
			return text.equals("1") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("t");
		} else if (TIME_KEYS.contains(key) && text.matches("\\d{10,}")) {
			// Epoch milliseconds, as the app stores times.
			return formatTime(Long.parseLong(text));
		}
		return value;
	}

	static String formatTime(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private String now() {
		return mDateFormat.format(new Date());
	}

	private static Map<String, Object> wrap(String model, Map<String, Object> record) {
		Map<String, Object> shown = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(record).entrySet()) {
			if (!entry.getKey().startsWith("_") && entry.getValue() != null) {
				shown.put(entry.getKey(), entry.getValue());
			}
		}
		return Collections.singletonMap(model, shown);
	}

	private static List<Map<String, Object>> wrapAll(String model, List<Map<String, Object>> records) {
		List<Map<String, Object>> wrapped = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> record : records) {
			wrapped.add(wrap(model, record));
		}
		return wrapped;
	}

	private static boolean same(Object a, Object b) {
		return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
	}

	private static boolean blank(Object value) {
		return value == null || String.valueOf(value).trim().length() == 0;
	}

	private static int intOf(Object value) {
		return (value instanceof Number) ? ((Number) value).intValue() : 0;
	}

	private static double doubleOf(Object value) {
		return (value instanceof Number) ? ((Number) value).doubleValue() : 0.0;
	}
}
