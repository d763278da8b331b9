-- The preseeded app database (gateguru.db, version 1). build-preseed.sh turns this file into the
-- nine raw parts LaunchActivity writes back to back on first run. Every table keeps a local _id
-- and the remote id named in GGProviderContract; timestamps are epoch milliseconds, except
-- sync_status.updated_at, which is epoch seconds.

PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE airports (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	airport_id INTEGER,
	code TEXT,
	name TEXT,
	city TEXT,
	state TEXT,
	country TEXT,
	longitude REAL,
	latitude REAL,
	map_image_url TEXT,
	map_pdf_url TEXT,
	average_rating REAL,
	default_photo_id INTEGER,
	foursquare_venue_id TEXT,
	gowalla_spot_id TEXT,
	facebook_place_id TEXT,
	reviews_enabled INTEGER,
	sharing_url TEXT,
	rating_count INTEGER,
	photo_count INTEGER
);

-- Full-text index of airports for the airport search; its docid is the airport's _id.
CREATE VIRTUAL TABLE airports_search USING fts4 (airport_id, body);

CREATE TRIGGER airports_search_insert AFTER INSERT ON airports BEGIN
	INSERT INTO airports_search (docid, airport_id, body) VALUES (new._id, new.airport_id,
		ifnull(new.code, '') || ' ' || ifnull(new.name, '') || ' ' || ifnull(new.city, '') || ' ' || ifnull(new.state, '') || ' ' || ifnull(new.country, ''));
END;

CREATE TRIGGER airports_search_update AFTER UPDATE ON airports BEGIN
	UPDATE airports_search SET docid = new._id, airport_id = new.airport_id,
		body = ifnull(new.code, '') || ' ' || ifnull(new.name, '') || ' ' || ifnull(new.city, '') || ' ' || ifnull(new.state, '') || ' ' || ifnull(new.country, '')
		WHERE docid = old._id;
END;

CREATE TRIGGER airports_search_delete AFTER DELETE ON airports BEGIN
	DELETE FROM airports_search WHERE docid = old._id;
END;

CREATE TABLE zones (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	zone_id INTEGER,
	name TEXT,
	airport_id INTEGER,
	parent_id INTEGER,
	secure_area_id INTEGER,
	average_rating REAL,
	map_image_url TEXT,
	map_pdf_url TEXT,
	default_photo_id INTEGER,
	foursquare_venue_id TEXT,
	gowalla_spot_id TEXT,
	facebook_place_id TEXT,
	sharing_url TEXT,
	reviews_enabled INTEGER,
	rating_count INTEGER
);

CREATE TABLE checkpoints (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	checkpoint_id INTEGER,
	name TEXT,
	secure_area_id INTEGER,
	airport_id INTEGER,
	zone_id INTEGER,
	longitude REAL,
	latitude REAL,
	horizontal_accuracy REAL,
	average_rating REAL,
	rating_count INTEGER,
	foursquare_venue_id TEXT,
	facebook_place_id TEXT,
	gowalla_spot_id TEXT,
	reviews_enabled INTEGER,
	sharing_url TEXT
);

CREATE TABLE wait_times (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	wait_time_id INTEGER,
	user_id INTEGER,
	checkpoint_id INTEGER,
	airport_id INTEGER,
	zone_id INTEGER,
	start_time INTEGER,
	end_time INTEGER,
	estimated_time_minutes INTEGER,
	predicted_duration_minutes INTEGER,
	longitude REAL,
	latitude REAL,
	horizontal_accuracy REAL,
	created_at INTEGER
);

CREATE TABLE wait_stages (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	wait_stage_id INTEGER,
	wait_time_id INTEGER,
	wait_stage_type TEXT,
	time INTEGER
);

CREATE TABLE service_locations (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	service_location_id INTEGER,
	service_id INTEGER,
	name TEXT,
	airport_id INTEGER,
	zone_id INTEGER,
	pre_security INTEGER,
	default_photo_id INTEGER,
	service_description TEXT,
	sharing_url TEXT,
	subcategories_list TEXT,
	foursquare_venue_id TEXT,
	facebook_place_id TEXT,
	gowalla_spot_id TEXT,
	longitude REAL,
	latitude REAL,
	horizontal_accuracy REAL,
	average_rating REAL,
	rating_count INTEGER,
	photo_count INTEGER,
	is_food INTEGER,
	is_shop INTEGER,
	is_service INTEGER,
	ad_count INTEGER,
	reviews_enabled INTEGER
);

-- Full-text index of service locations for the amenity search; its docid is the location's _id.
CREATE VIRTUAL TABLE service_locations_search USING fts4 (service_location_id, body);

CREATE TRIGGER service_locations_search_insert AFTER INSERT ON service_locations BEGIN
	INSERT INTO service_locations_search (docid, service_location_id, body) VALUES (new._id, new.service_location_id,
		ifnull(new.name, '') || ' ' || ifnull(new.service_description, '') || ' ' || ifnull(new.subcategories_list, ''));
END;

CREATE TRIGGER service_locations_search_update AFTER UPDATE ON service_locations BEGIN
	UPDATE service_locations_search SET docid = new._id, service_location_id = new.service_location_id,
		body = ifnull(new.name, '') || ' ' || ifnull(new.service_description, '') || ' ' || ifnull(new.subcategories_list, '')
		WHERE docid = old._id;
END;

CREATE TRIGGER service_locations_search_delete AFTER DELETE ON service_locations BEGIN
	DELETE FROM service_locations_search WHERE docid = old._id;
END;

-- A tip is a review with rating 0; a draft has is_draft 1. The defaults sort rows that arrive
-- without those fields into tips and published rows.
CREATE TABLE reviews (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	review_id INTEGER,
	rating INTEGER DEFAULT 0,
	body TEXT,
	created_at INTEGER,
	reviewable_id INTEGER,
	reviewable_type TEXT,
	aasm_state TEXT,
	is_draft INTEGER DEFAULT 0,
	user_id INTEGER,
	user_login TEXT,
	longitude REAL,
	latitude REAL,
	horizontal_accuracy REAL
);

CREATE TABLE bookmarks (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	bookmark_id INTEGER,
	bookmarkable_id INTEGER,
	bookmarkable_type TEXT,
	user_id INTEGER
);

CREATE TABLE photos (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	photo_id INTEGER,
	url TEXT,
	small_url TEXT,
	photographable_id INTEGER,
	photographable_type TEXT,
	user_id INTEGER,
	created_at INTEGER,
	longitude REAL,
	latitude REAL,
	horizontal_accuracy REAL
);

CREATE TABLE users (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	user_id INTEGER,
	login TEXT,
	email_address TEXT,
	twitter_username TEXT,
	twitter_oauth_token TEXT,
	twitter_oauth_secret TEXT,
	foursquare_oauth_token TEXT,
	foursquare_oauth_secret TEXT,
	tripit_oauth_token TEXT,
	tripit_oauth_secret TEXT,
	gowalla_oauth_token TEXT,
	gowalla_refresh_token TEXT,
	kayak_auth_token TEXT,
	kayak_session_id TEXT,
	kayak_cluster_id TEXT,
	emails_allowed INTEGER,
	device_model REAL,
	device_name TEXT,
	system_name TEXT,
	system_version TEXT,
	udid TEXT,
	access_token TEXT,
	facebook_id TEXT,
	facebook_access_token TEXT,
	facebook_access_expires_on INTEGER
);

CREATE TABLE scores (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	score_id INTEGER,
	user_id INTEGER,
	airport_id INTEGER,
	event TEXT,
	points INTEGER,
	created_at INTEGER
);

CREATE TABLE trips (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	trip_id INTEGER,
	user_id INTEGER,
	name TEXT,
	start_date INTEGER,
	end_date INTEGER,
	trip_vendor TEXT,
	confirmation_number TEXT
);

CREATE TABLE segments (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	segment_id INTEGER,
	leg_id INTEGER,
	trip_id INTEGER,
	departure_time INTEGER,
	arrival_time INTEGER,
	departure_timezone TEXT,
	arrival_timezone TEXT,
	departure_airport_id INTEGER,
	arrival_airport_id INTEGER,
	departure_zone_id INTEGER,
	arrival_zone_id INTEGER,
	airline_name TEXT,
	flight_number TEXT,
	seat_numbers TEXT,
	distance TEXT,
	duration TEXT,
	check_in_url TEXT,
	stops INTEGER,
	operating_airline_name TEXT,
	operating_flight_number TEXT,
	departure_city TEXT,
	departure_airport_code TEXT,
	departure_gate_name TEXT,
	departure_terminal_name TEXT,
	arrival_city TEXT,
	arrival_airport_code TEXT,
	arrival_gate_name TEXT,
	arrival_terminal_name TEXT
);

CREATE TABLE legs (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	leg_id INTEGER,
	trip_id INTEGER
);

CREATE TABLE flags (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	flag_id INTEGER,
	user_id INTEGER,
	flaggable_id INTEGER,
	flaggable_type TEXT,
	flag_type TEXT
);

CREATE TABLE geotags (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	geotag_id INTEGER,
	user_id INTEGER,
	geotaggable_id INTEGER,
	geotaggable_type TEXT,
	horizontal_accuracy REAL,
	latitude REAL,
	longitude REAL
);

-- targeted_airport_ids and targeted_zone_ids hold the remote *_list strings.
CREATE TABLE ads (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	ad_id INTEGER,
	name TEXT,
	url TEXT,
	preview_text TEXT,
	is_food INTEGER,
	is_shop INTEGER,
	is_service INTEGER,
	tap_url TEXT,
	advertisable_id INTEGER,
	advertisable_type TEXT,
	targeted_airport_ids TEXT,
	targeted_zone_ids TEXT
);

-- One row per synced URI. A row with a status is a pending delete, post or update; a row without
-- one is a collection to refresh, stamped in epoch seconds when fetched.
CREATE TABLE sync_status (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	uri TEXT UNIQUE,
	updated_at INTEGER,
	status TEXT
);

-- Seed rows, as if synced from the backend.

INSERT INTO airports (airport_id, code, name, city, state, country, longitude, latitude, map_image_url, map_pdf_url, average_rating, default_photo_id, foursquare_venue_id, gowalla_spot_id, facebook_place_id, reviews_enabled, sharing_url, rating_count, photo_count) VALUES
	(1, 'SFO', 'San Francisco International', 'San Francisco', 'CA', 'US', -122.379, 37.6213, 'https://maps.example/airports/sfo.png', 'https://maps.example/airports/sfo.pdf', 4.0, 1, '4b1a2c3df964a520sfo1', NULL, '110001', 1, 'https://share.example/airports/sfo', 1, 1),
	(2, 'BOS', 'Boston Logan International', 'Boston', 'MA', 'US', -71.0096, 42.3656, 'https://maps.example/airports/bos.png', NULL, 3.0, NULL, '4b1a2c3df964a520bos2', NULL, '110002', 1, 'https://share.example/airports/bos', 1, 0),
	(3, 'ORD', 'Chicago O''Hare International', 'Chicago', 'IL', 'US', -87.9073, 41.9742, NULL, NULL, 0.0, NULL, '4b1a2c3df964a520ord3', NULL, '110003', 1, 'https://share.example/airports/ord', 0, 0);

-- Two terminals per airport; SFO's Terminal 1 also has a boarding area as a child zone. A zone
-- shares its secure_area_id with the checkpoints that lead into it.
INSERT INTO zones (zone_id, name, airport_id, parent_id, secure_area_id, average_rating, map_image_url, map_pdf_url, default_photo_id, foursquare_venue_id, gowalla_spot_id, facebook_place_id, sharing_url, reviews_enabled, rating_count) VALUES
	(1, 'Terminal 1', 1, NULL, 1, 3.0, 'https://maps.example/zones/1.png', NULL, NULL, NULL, NULL, NULL, 'https://share.example/zones/1', 1, 1),
	(2, 'Boarding Area B', 1, 1, 1, 0.0, NULL, NULL, NULL, NULL, NULL, NULL, 'https://share.example/zones/2', 1, 0),
	(3, 'International Terminal', 1, NULL, 2, 0.0, NULL, NULL, NULL, NULL, NULL, NULL, 'https://share.example/zones/3', 1, 0),
	(4, 'Terminal A', 2, NULL, 3, 0.0, NULL, NULL, NULL, NULL, NULL, NULL, 'https://share.example/zones/4', 1, 0),
	(5, 'Terminal B', 2, NULL, 4, 0.0, NULL, NULL, NULL, NULL, NULL, NULL, 'https://share.example/zones/5', 1, 0),
	(6, 'Terminal 1', 3, NULL, 5, 0.0, NULL, NULL, NULL, NULL, NULL, NULL, 'https://share.example/zones/6', 1, 0),
	(7, 'Terminal 3', 3, NULL, 6, 0.0, NULL, NULL, NULL, NULL, NULL, NULL, 'https://share.example/zones/7', 1, 0);

INSERT INTO checkpoints (checkpoint_id, name, secure_area_id, airport_id, zone_id, longitude, latitude, horizontal_accuracy, average_rating, rating_count, foursquare_venue_id, facebook_place_id, gowalla_spot_id, reviews_enabled, sharing_url) VALUES
	(1, 'Checkpoint B', 1, 1, 1, -122.3834, 37.6160, 20.0, 0.0, 0, NULL, NULL, NULL, 1, NULL),
	(2, 'Checkpoint G', 2, 1, 3, -122.3901, 37.6155, 20.0, 0.0, 0, NULL, NULL, NULL, 1, NULL),
	(3, 'Terminal A Checkpoint', 3, 2, 4, -71.0193, 42.3643, 25.0, 0.0, 0, NULL, NULL, NULL, 1, NULL),
	(4, 'Terminal B Checkpoint', 4, 2, 5, -71.0163, 42.3632, 25.0, 0.0, 0, NULL, NULL, NULL, 1, NULL),
	(5, 'Checkpoint 1', 5, 3, 6, -87.9067, 41.9786, 30.0, 0.0, 0, NULL, NULL, NULL, 1, NULL),
	(6, 'Checkpoint 6', 6, 3, 7, -87.9040, 41.9774, 30.0, 0.0, 0, NULL, NULL, NULL, 1, NULL);

INSERT INTO wait_times (wait_time_id, user_id, checkpoint_id, airport_id, zone_id, start_time, end_time, estimated_time_minutes, predicted_duration_minutes, longitude, latitude, horizontal_accuracy, created_at) VALUES
	(1, 501, 1, 1, 1, 1714634100000, 1714634820000, 12, 10, -122.3834, 37.6160, 15.0, 1714634820000),
	(2, 502, 1, 1, 1, 1714640400000, 1714640880000, 8, 10, -122.3834, 37.6160, 15.0, 1714640880000),
	(3, 503, 2, 1, 3, 1714636800000, 1714638000000, 20, 15, -122.3901, 37.6155, 15.0, 1714638000000),
	(4, 502, 3, 2, 4, 1714566000000, 1714566900000, 15, 12, -71.0193, 42.3643, 15.0, 1714566900000),
	(5, 501, 5, 3, 6, 1714572000000, 1714573500000, 25, 20, -87.9067, 41.9786, 15.0, 1714573500000);

-- The two stages of wait time 1: joining the line and clearing the checkpoint.
INSERT INTO wait_stages (wait_stage_id, wait_time_id, wait_stage_type, time) VALUES
	(1, 1, 'line_entered', 1714634100000),
	(2, 1, 'checkpoint_cleared', 1714634820000);

-- is_food, is_shop and is_service tell food, shops and services apart.
INSERT INTO service_locations (service_location_id, service_id, name, airport_id, zone_id, pre_security, default_photo_id, service_description, sharing_url, subcategories_list, foursquare_venue_id, facebook_place_id, gowalla_spot_id, longitude, latitude, horizontal_accuracy, average_rating, rating_count, photo_count, is_food, is_shop, is_service, ad_count, reviews_enabled) VALUES
	(1, 3, 'Coffee Bar', 1, 2, 0, 2, 'Espresso drinks, pastries and sandwiches near gate B6.', 'https://share.example/service_locations/1', 'Coffee, Bakery', NULL, NULL, NULL, -122.3846, 37.6168, 10.0, 5.0, 1, 1, 1, 0, 0, 1, 1),
	(2, 11, 'Bay Books', 1, 3, 0, NULL, 'Books, magazines and travel guides.', 'https://share.example/service_locations/2', 'Books, Newsstand', NULL, NULL, NULL, -122.3895, 37.6151, 10.0, 0.0, 0, 0, 0, 1, 0, 0, 1),
	(3, 12, 'Terminal 1 Chair Massage', 1, 1, 1, NULL, 'Ten and twenty minute chair massages before security.', 'https://share.example/service_locations/3', 'Spa, Massage', NULL, NULL, NULL, -122.3838, 37.6158, 10.0, 0.0, 0, 0, 0, 0, 1, 0, 1),
	(4, 13, 'Harbor Chowder House', 2, 4, 0, NULL, 'Clam chowder, lobster rolls and local beer.', 'https://share.example/service_locations/4', 'Seafood, Bar', NULL, NULL, NULL, -71.0190, 42.3646, 10.0, 0.0, 0, 0, 1, 0, 0, 1, 1),
	(5, 14, 'Logan News & Gifts', 2, 5, 0, NULL, 'Newspapers, snacks and souvenirs.', 'https://share.example/service_locations/5', 'Newsstand, Gifts', NULL, NULL, NULL, -71.0160, 42.3630, 10.0, 0.0, 0, 0, 0, 1, 0, 0, 1),
	(6, 15, 'Currency Exchange', 2, 4, 1, NULL, 'Foreign currency and travel cards.', 'https://share.example/service_locations/6', 'Currency Exchange, ATM', NULL, NULL, NULL, -71.0195, 42.3641, 10.0, 0.0, 0, 0, 0, 0, 1, 0, 1),
	(7, 16, 'Windy City Hot Dogs', 3, 6, 0, NULL, 'Chicago-style hot dogs and Italian beef.', 'https://share.example/service_locations/7', 'Hot Dogs, Fast Food', NULL, NULL, NULL, -87.9062, 41.9790, 10.0, 0.0, 0, 0, 1, 0, 0, 0, 1),
	(8, 17, 'Lakefront Outfitters', 3, 7, 0, NULL, 'Travel gear, headphones and chargers.', 'https://share.example/service_locations/8', 'Electronics, Travel Gear', NULL, NULL, NULL, -87.9043, 41.9771, 10.0, 0.0, 0, 0, 0, 1, 0, 0, 1),
	(9, 18, 'Shoe Shine Stand', 3, 7, 0, NULL, 'Shoe shines and minor repairs.', 'https://share.example/service_locations/9', 'Shoe Shine', NULL, NULL, NULL, -87.9045, 41.9772, 10.0, 0.0, 0, 0, 0, 0, 1, 0, 1);

-- Reviews carry a rating; tips (rating 0) do not.
INSERT INTO reviews (review_id, rating, body, created_at, reviewable_id, reviewable_type, aasm_state, is_draft, user_id, user_login, longitude, latitude, horizontal_accuracy) VALUES
	(1, 4, 'Clean, easy to get around and plenty of places to charge a phone.', 1714564800000, 1, 'Airport', 'published', 0, 501, 'jetsetter', NULL, NULL, NULL),
	(2, 5, 'Best cappuccino in the terminal and the line moves fast.', 1714635000000, 1, 'ServiceLocation', 'published', 0, 502, 'roadwarrior', -122.3846, 37.6168, 15.0),
	(3, 3, 'Gates are fine but seating fills up at rush hour.', 1714637000000, 1, 'Zone', 'published', 0, 503, 'gatehopper', NULL, NULL, NULL),
	(4, 3, 'Long walk between terminals; allow extra time.', 1714570000000, 2, 'Airport', 'published', 0, 501, 'jetsetter', NULL, NULL, NULL),
	(5, 0, 'Checkpoint B is quickest before 6am.', 1714633000000, 1, 'Airport', 'published', 0, 502, 'roadwarrior', NULL, NULL, NULL),
	(6, 0, 'Ask for the chowder bread bowl.', 1714571000000, 4, 'ServiceLocation', 'published', 0, 503, 'gatehopper', NULL, NULL, NULL),
	(7, 0, 'Free water refill station next to gate B5.', 1714574000000, 6, 'Zone', 'published', 0, 501, 'jetsetter', NULL, NULL, NULL);

INSERT INTO photos (photo_id, url, small_url, photographable_id, photographable_type, user_id, created_at, longitude, latitude, horizontal_accuracy) VALUES
	(1, 'https://photos.example/photos/1/original.jpg', 'https://photos.example/photos/1/thumb.jpg', 1, 'Airport', 501, 1714564900000, -122.3790, 37.6213, 30.0),
	(2, 'https://photos.example/photos/2/original.jpg', 'https://photos.example/photos/2/thumb.jpg', 1, 'ServiceLocation', 502, 1714635100000, -122.3846, 37.6168, 15.0);

-- Ad 1 is placed on one location; ad 2 on a service (brand), shown at the locations of that
-- service in the targeted airport.
INSERT INTO ads (ad_id, name, url, preview_text, is_food, is_shop, is_service, tap_url, advertisable_id, advertisable_type, targeted_airport_ids, targeted_zone_ids) VALUES
	(1, 'Coffee deal', 'https://ads.example/ads/1.png', '2 for 1 lattes before 9am', 1, 0, 0, 'https://ads.example/ads/1/tap', 1, 'ServiceLocation', '1', '1'),
	(2, 'Chowder special', 'https://ads.example/ads/2.png', 'Free bread bowl with any chowder', 1, 0, 0, 'https://ads.example/ads/2/tap', 13, 'Service', '2', NULL);
