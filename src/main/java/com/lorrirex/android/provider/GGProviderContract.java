/*
 * Maps the app's content URIs onto local SQLite tables and onto remote JSON resource paths, with
 * one nested group of types per record kind. Each kind pairs a column-name interface with a final
 * class that holds its content URI, table and join strings, sort orders, MIME types and URI
 * builders; most kinds also have a remote-element-to-column map and a getSelection method. A
 * caller builds a URI with the builders, then getSelection matches it through
 * GGUriMatcher.uriMatcher and returns a SelectionBuilder carrying the table or join, projection
 * aliases, and a WHERE clause whose arguments come from the URI's path segments. The
 * build...ResourcePath helpers run such a builder against a database, read ids from the first row,
 * and format a nested remote path such as /airports/{a}/zones/{z}/reviews.json. URIs address a row
 * either by its local _ID, as a bare id segment, or by its remote id, as a pk segment.
 */
package com.lorrirex.android.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lorrirex.android.util.SelectionBuilder;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Defines database structure and content provider constants.
 */
public class GGProviderContract
{
    ////////////
    // URIs

    public static final String CONTENT_AUTHORITY = "com.lorrirex.android";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * These are the first path segments and sub-path words the builders append. A built URI
     * selects something only when GGUriMatcher.uriMatcher maps it to one of the codes a
     * getSelection switch handles. A word changed here without the matching pattern changed there
     * falls through every case and leaves the builder without a table.
     */
    private static final String PATH_AIRPORTS = "airports";
    private static final String PATH_ADS = "ads";
    private static final String PATH_BOOKMARKS = "bookmarks";
    private static final String PATH_CHECKPOINTS = "checkpoints";
    private static final String PATH_PHOTOS = "photos";
    private static final String PATH_REVIEWS = "reviews";
    private static final String PATH_TIPS = "tips";
    private static final String PATH_FOOD = "food";
    private static final String PATH_SHOPS = "shops";
    private static final String PATH_SERVICES = "services";
    /**
     * This is the singular form. pk/{id}/bookmark selects one airport or location left-joined with
     * its bookmark, while {id}/bookmarks, built from PATH_BOOKMARKS, selects the bookmark rows
     * themselves.
     */
    private static final String PATH_BOOKMARK = "bookmark";
    private static final String PATH_ZONES = "zones";
    private static final String PATH_WAIT_TIMES = "waittimes";
    private static final String PATH_RATINGS = "ratings";
    /**
     * This word is appended to a collection URI to get the plain table rows without the joins,
     * aliases and subqueries that the display URIs add. AIRPORT_ID_CHECKPOINTS_SYNC, for example,
     * skips the wait-time subqueries of AIRPORT_ID_CHECKPOINTS.
     */
    private static final String PATH_SYNC = "sync";
    /**
     * Reviews and Scores use this word for their current-user URIs, which select from inner joins
     * with the users table and add no user filter of their own.
     */
    private static final String PATH_CURRENT_USER = "currentuser";
    private static final String PATH_SCORES = "scores";
    private static final String PATH_DRAFTS = "drafts";
    /**
     * In a pk/{id} URI the remote id sits at path segment 2, after the record word and "pk", which
     * is why every *_PK case below reads getPathSegments().get(2).
     */
    private static final String PATH_PK = "pk"; // remote primary key
    /**
     * The codes are joined with commas into a single segment by buildAirportsClosestUri and split
     * back on commas in Airports.getSelection.
     */
    private static final String PATH_CLOSEST = "closest"; // airports by a list of codes
    /**
     * The raw term becomes the last path segment, and getSelection turns it into a prefix
     * full-text match on a body column.
     */
    private static final String PATH_SEARCH = "search"; // find by search term
    /**
     * This word addresses the sync_status table, whose updated_at and status columns decide which
     * stored URIs are due for a refresh.
     */
    private static final String PATH_SYNC_STATUS = "syncstatus";
    private static final String PATH_CODE = "code";
    private static final String PATH_FLAGS = "flags";
    private static final String PATH_GEOTAGS = "geotags";
    private static final String PATH_WAIT_STAGES = "waitstages";
    /**
     * Content URIs spell this word without an underscore, unlike the service_locations word in the
     * remote resource paths formatted further down. The two must not be swapped.
     */
    private static final String PATH_SERVICE_LOCATIONS = "servicelocations";
    /**
     * pk/{id}/airport_zone selects a location inner-joined with its airport and its zone, plus a
     * left join to that zone's parent zone.
     */
    private static final String PATH_AIRPORT_ZONE = "airport_zone";
    private static final String PATH_USERS = "users";
    private static final String PATH_TRIPS = "trips";
    private static final String PATH_SEGMENTS = "segments";
    private static final String PATH_LEGS = "legs";
    /**
     * PRESEED_PROBE_URI at the bottom of the class uses this word. No getSelection in this class
     * handles it.
     */
    private static final String PATH_PRESEED_PROBE = "preseedprobe";

    /**
     * This is 86,400 seconds (1 × 24 × 60 × 60), one day. SyncStatus compares it with the age of
     * updated_at in seconds to find rows due for a refresh.
     */
    private static final long DEFAULT_REFRESH_RATE_SECONDS = 1 * 24 * 60 * 60;

    ////////////
    // Interfaces

    public interface RowStates {
        /**
         * These marker strings name a row with a pending post, delete or update. Because they are
         * plain text constants, any stored value compared against them must use exactly these
         * lowercase words.
         */
        String STATUS_POSTING = "posting";
        String STATUS_DELETING = "deleting";
        String STATUS_UPDATING = "updating";
    }

    /**
     * These are the column names of service_locations. Several share their text with other tables
     * (name, airport_id, zone_id, average_rating), so any query that joins zones or airports must
     * qualify them with a table name to avoid an ambiguous-column error.
     */
    public interface ServiceLocationsColumns {
        String SERVICE_LOCATION_ID = "service_location_id";
        String SERVICE_ID = "service_id";
        String NAME = "name";
        String AIRPORT_ID = "airport_id";
        String ZONE_ID = "zone_id";
        String PRE_SECURITY = "pre_security";
        String DEFAULT_PHOTO_ID = "default_photo_id";
        String SERVICE_DESCRIPTION = "service_description";
        String SHARING_URL = "sharing_url";
        String SUBCATEGORIES_LIST = "subcategories_list";
        String FOURSQUARE_VENUE_ID = "foursquare_venue_id";
        String FACEBOOK_PLACE_ID = "facebook_place_id";
        String GOWALLA_SPOT_ID = "gowalla_spot_id";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String HORIZONTAL_ACCURACY = "horizontal_accuracy";
        String AVERAGE_RATING = "average_rating";
        String RATING_COUNT = "rating_count";
        String PHOTO_COUNT = "photo_count";
        String IS_FOOD = "is_food";
        String IS_SHOP = "is_shop";
        String IS_SERVICE = "is_service";
        String AD_COUNT = "ad_count";
        String REVIEWS_ENABLED = "reviews_enabled";
        /**
         * The last three names are not stored columns. They are projection aliases that
         * getSelection maps to zones.name, to the parent zone's name, or to airports.name in the
         * join queries, and only those queries can return them.
         */
        String SECONDARY_ZONE_NAME = "zone2_name";
        String PRIMARY_ZONE_NAME = "zone1_name";
        String AIRPORT_NAME = "airport_name";
    }

    /**
     * Service locations belong to an airport and a zone and carry is_food, is_shop and is_service
     * flags plus an ad_count. getSelection filters the airport and zone list URIs by those flags,
     * and the ads variants further require ad_count > 0.
     */
    public static final class ServiceLocations implements ServiceLocationsColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SERVICE_LOCATIONS).build();

        public static final String SERVICE_LOCATIONS_TABLE = "service_locations";
        /**
         * This search table is queried with "body MATCH ?" and linked back to service_locations by
         * service_location_id.
         */
        public static final String SERVICE_LOCATIONS_SEARCH_TABLE = "service_locations_search";
        /**
         * These two names alias the zones table when one query joins it twice: child_zones stands
         * for the location's own zone, and parent_zones for that zone's parent.
         */
        public static final String ZONE1_TABLE = "parent_zones";
        public static final String ZONE2_TABLE = "child_zones";

        /**
         * The left join keeps a location whose zone_id has no zones row; its zone columns come
         * back NULL. Both sides of the ON are qualified because service_locations and zones each
         * have zone_id and name.
         */
        public static final String SERVICE_LOCATIONS_JOIN_ZONES_TABLE =
                SERVICE_LOCATIONS_TABLE + " LEFT OUTER JOIN " + Zones.ZONES_TABLE + " ON " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocations.ZONE_ID + " = " + Zones.ZONES_TABLE + "." + Zones.ZONE_ID;


        /**
         * The join starts from the search table so MATCH can apply to its body column. The inner
         * join keeps only hits that still have a service_locations row, and the left join then
         * adds the zone name.
         */
        public static final String SERVICE_LOCATIONS_SEARCH_JOIN_SERVICE_LOCATIONS_JOIN_ZONES_TABLE =
                SERVICE_LOCATIONS_SEARCH_TABLE + " INNER JOIN " + SERVICE_LOCATIONS_TABLE + " ON " +
                        SERVICE_LOCATIONS_SEARCH_TABLE + "." + ServiceLocationsColumns.SERVICE_LOCATION_ID + " = " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocationsColumns.SERVICE_LOCATION_ID +
                                " LEFT OUTER JOIN " + Zones.ZONES_TABLE + " ON " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocations.ZONE_ID + " = " + Zones.ZONES_TABLE + "." + Zones.ZONE_ID;

        /**
         * Bookmarks are joined on bookmarkable_id alone, with no type test in the ON clause, so
         * Bookmarks.getSelection adds bookmarkable_type='ServiceLocation' in WHERE. That keeps an
         * airport bookmark with the same numeric id from joining a location. Airport and zone are
         * left-joined, so a missing one does not drop the row.
         */
        public static final String SERVICE_LOCATIONS_JOIN_AIRPORTS_JOIN_BOOKMARKS_TABLE =
                SERVICE_LOCATIONS_TABLE + " INNER JOIN " + Bookmarks.BOOKMARKS_TABLE + " ON " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocations.SERVICE_LOCATION_ID + " = " + Bookmarks.BOOKMARKS_TABLE + "." + Bookmarks.BOOKMARKABLE_ID +
                " LEFT OUTER JOIN " + Airports.AIRPORTS_TABLE + " ON " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocations.AIRPORT_ID + " = " + Airports.AIRPORTS_TABLE + "." + Airports.AIRPORT_ID +
                " LEFT OUTER JOIN " + Zones.ZONES_TABLE + " ON " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocations.ZONE_ID + " = " + Zones.ZONES_TABLE + "." + Zones.ZONE_ID;

        /**
         * Both joins are LEFT, so a location comes back whether or not it is bookmarked or has a
         * default photo. The type test sits in the ON clause: in WHERE it would drop unbookmarked
         * rows, whose bookmark columns are NULL. The photos join brings in the columns of the
         * location's default photo.
         */
        public static final String SERVICE_LOCATIONS_OUTER_JOIN_BOOKMARKS_TABLE =
                SERVICE_LOCATIONS_TABLE +
                        " LEFT OUTER JOIN " + Bookmarks.BOOKMARKS_TABLE + " ON " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocations.SERVICE_LOCATION_ID + " = " + Bookmarks.BOOKMARKS_TABLE + "." + Bookmarks.BOOKMARKABLE_ID + " AND " + Bookmarks.BOOKMARKS_TABLE + "." + Bookmarks.BOOKMARKABLE_TYPE + " = 'ServiceLocation'" +
                        " LEFT OUTER JOIN " + Photos.PHOTOS_TABLE + " ON " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocations.DEFAULT_PHOTO_ID + " = " + Photos.PHOTOS_TABLE + "." + Photos.PHOTO_ID;

        /**
         * The inner joins drop a location whose airport or zone row is missing, while the parent
         * zone is optional. For example, a location in zone 8 whose parent_id is 3 gets
         * child_zones for zone 8 and parent_zones for zone 3; a location in a top-level zone gets
         * NULL parent columns.
         */
        public static final String SERVICE_LOCATIONS_JOIN_AIRPORTS_OUTER_JOIN_ZONES_TABLE =
                SERVICE_LOCATIONS_TABLE +
                        " INNER JOIN " + Airports.AIRPORTS_TABLE + " ON " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocations.AIRPORT_ID + " = " + Airports.AIRPORTS_TABLE + "." + Airports.AIRPORT_ID +
                        " INNER JOIN " + Zones.ZONES_TABLE + " AS " + ZONE2_TABLE + " ON " + SERVICE_LOCATIONS_TABLE + "." + ServiceLocations.ZONE_ID + " = " + ZONE2_TABLE + "." + Zones.ZONE_ID +
                        " LEFT OUTER JOIN " + Zones.ZONES_TABLE + " AS " + ZONE1_TABLE + " ON " + ZONE2_TABLE + "." + Zones.PARENT_ID + " = " + ZONE1_TABLE + "." + Zones.ZONE_ID;

        /**
         * The order is qualified because joined zones and airports also have a name column, and a
         * bare name in ORDER BY would be ambiguous there.
         */
        public static final String DEFAULT_SORT_ORDER = ServiceLocations.SERVICE_LOCATIONS_TABLE + "." + NAME;
        /**
         * Rows come highest average_rating first, and ties are broken alphabetically by location
         * name.
         */
        public static final String RATING_SORT_ORDER = ServiceLocations.SERVICE_LOCATIONS_TABLE + "." + AVERAGE_RATING + " DESC" + ", " + ServiceLocations.SERVICE_LOCATIONS_TABLE + "." + NAME;
        /**
         * airport_name is an alias, not a column, so this order works only where the projection
         * maps it. The bookmarked-locations selection in Bookmarks.getSelection does that.
         */
        public static final String AIRPORT_SORT_ORDER = AIRPORT_NAME + ", " + ServiceLocations.SERVICE_LOCATIONS_TABLE + "." + NAME;

        /**
         * Both MIME types follow the Android vnd.android.cursor convention: dir marks a list of
         * rows and item marks a single row, and the same pattern repeats in each record class.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.servicelocation";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.servicelocation";

        /**
         * Builds servicelocations/pk/{id}, which addresses the row by its remote
         * service_location_id rather than the local _ID. The SERVICELOCATION_PK case reads the id
         * back from path segment 2.
         */
        public static Uri buildServiceLocationPkUri(final int serviceLocationId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(serviceLocationId))
                    .build();
        }

        /**
         * Builds servicelocations/pk/{id}/bookmark. Its selection left-joins the bookmark and the
         * default photo, so one location row comes back whether or not it is bookmarked.
         */
        public static Uri buildServiceLocationPkBookmarkUri(final int serviceLocationId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(serviceLocationId))
                    .appendPath(PATH_BOOKMARK)
                    .build();
        }

        /**
         * Builds servicelocations/pk/{id}/airport_zone. Its selection adds zone2_name for the
         * location's zone and zone1_name for that zone's parent.
         */
        public static Uri buildServiceLocationPkAirportZoneUri(final int serviceLocationId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(serviceLocationId))
                    .appendPath(PATH_AIRPORT_ZONE)
                    .build();
        }

        /**
         * Looks the location up through the ContentResolver to learn its airport and zone, then
         * builds the nested ads URI. The query runs synchronously on the caller's thread. The
         * result is null when the resolver returns no cursor or the location has no stored row.
         */
        public static Uri buildAdsUri(final int serviceLocationId, Context context) {
            Uri contentUri = buildServiceLocationPkUri(serviceLocationId);
            // airport_id and zone_id are the two values read from the row. The query goes through
            // the pk URI, so the location must already be stored locally under its remote id.
            final String[] projection = new String[] {BaseColumns._ID, ServiceLocationsColumns.AIRPORT_ID, ServiceLocationsColumns.SERVICE_LOCATION_ID, ServiceLocationsColumns.ZONE_ID};
            final ContentResolver contentResolver = context.getContentResolver();
            final Cursor cursor = contentResolver.query(contentUri, projection, null, null, null);
            Uri uri = null;
            // A resolver query can return null, for example when no provider answers for the URI,
            // so the null uri set above is kept.
            if (cursor != null) {
                try {
                    // Only the first row is read.
                    if (cursor.moveToFirst()) {
                        int airportId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.AIRPORT_ID));
                        int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.ZONE_ID));
                        uri = Airports.CONTENT_URI.buildUpon()
                                .appendPath(String.valueOf(airportId))
                                .appendPath(PATH_ZONES)
                                .appendPath(String.valueOf(zoneId))
                                .appendPath(PATH_SERVICE_LOCATIONS)
                                .appendPath(String.valueOf(serviceLocationId))
                                .appendPath(PATH_ADS)
                                .build();
                    }
                } finally {
                    // The cursor is closed in finally so it is released even when
                    // getColumnIndexOrThrow throws for a missing column.
                    cursor.close();
                }
            }
            // The result is null if the cursor was null or had no rows.
            return uri;
        }

        /**
         * Builds servicelocations/{id}/bookmarks. The id sits directly after the record word, and
         * the SERVICELOCATION_ID_BOOKMARKS case compares that segment with bookmarkable_id under
         * type 'ServiceLocation'.
         */
        public static Uri buildBookmarksUri(final int serviceLocationId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(serviceLocationId))
                    .appendPath(PATH_BOOKMARKS)
                    .build();
        }

        /**
         * Builds servicelocations/{id}/geotags. GeoTags.getSelection compares segment 1 with
         * geotaggable_id and restricts geotaggable_type to 'ServiceLocation'.
         */
        public static Uri buildGeoTagsUri(final int serviceLocationId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(serviceLocationId))
                    .appendPath(PATH_GEOTAGS)
                    .build();
        }

        /**
         * Builds servicelocations/{id}/photos. Photos.getSelection compares segment 1 with
         * photographable_id under type 'ServiceLocation'.
         */
        public static Uri buildPhotosUri(final int serviceLocationId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(serviceLocationId))
                    .appendPath(PATH_PHOTOS)
                    .build();
        }

        /**
         * Builds servicelocations/{id}/reviews. Its selection returns every review of the
         * location, drafts and tips included, filtered only by reviewable id and type.
         */
        public static Uri buildReviewsUri(final int serviceLocationId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(serviceLocationId))
                    .appendPath(PATH_REVIEWS)
                    .build();
        }

        /**
         * Appends ratings, which selects reviews of the location with a nonzero rating that are
         * not drafts.
         */
        public static Uri buildRatingsUri(final int serviceLocationId) {
            return buildReviewsUri(serviceLocationId).buildUpon()
                    .appendPath(PATH_RATINGS)
                    .build();
        }

        /**
         * Appends tips, which selects reviews of the location whose rating is 0 and that are not
         * drafts.
         */
        public static Uri buildTipsUri(final int serviceLocationId) {
            return buildReviewsUri(serviceLocationId).buildUpon()
                    .appendPath(PATH_TIPS)
                    .build();
        }

        /**
         * Runs the given builder and formats a zone's service-location list path from the first
         * row; for example, airport 4 and zone 9 give /airports/4/zones/9/service_locations.json.
         * The builder's table must expose airport_id and zone_id, or getColumnIndexOrThrow throws.
         * When the query returns no row, the method returns null.
         */
        public static String buildZoneServiceLocationsResourcePath(SelectionBuilder selectionBuilder, SQLiteDatabase database) {
            final String[] projection = new String[] { BaseColumns._ID, ServiceLocationsColumns.AIRPORT_ID, ZonesColumns.ZONE_ID};
            final Cursor cursor = selectionBuilder.query(database, projection, null);
            String resourcePath = null;
            if (cursor != null) {
                try {
                    // Only the first row's ids are used, however many rows the builder matches.
                    if (cursor.moveToFirst()) {
                        int airportId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.AIRPORT_ID));
                        int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow(ZonesColumns.ZONE_ID));
                        // The format uses %d, so both ids are written as plain decimal integers.
                        resourcePath = String.format("/airports/%d/zones/%d/service_locations.json", airportId, zoneId);
                    }
                } finally {
                    cursor.close();
                }
            }
            return resourcePath;
        }

        /**
         * Maps remote element names to local columns. Most names are the same on both sides, but
         * id becomes service_location_id and horizontal_accuracy_reading becomes
         * horizontal_accuracy. The alias names zone1_name, zone2_name and airport_name have no
         * entry because they are derived in queries. A new Hashtable is built on every call, so
         * one caller's changes never reach another caller.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("name", NAME);
            // The remote id goes to service_location_id, leaving _ID for the local row id.
            elementToColumnMappings.put("id", SERVICE_LOCATION_ID);
            elementToColumnMappings.put("service_id", SERVICE_ID);
            elementToColumnMappings.put("service_description", SERVICE_DESCRIPTION);
            elementToColumnMappings.put("airport_id", AIRPORT_ID);
            elementToColumnMappings.put("zone_id", ZONE_ID);
            elementToColumnMappings.put("pre_security", PRE_SECURITY);
            elementToColumnMappings.put("default_photo_id", DEFAULT_PHOTO_ID);
            elementToColumnMappings.put("subcategories_list", SUBCATEGORIES_LIST);
            elementToColumnMappings.put("reviews_enabled", REVIEWS_ENABLED);
            elementToColumnMappings.put("average_rating", AVERAGE_RATING);
            elementToColumnMappings.put("is_food", IS_FOOD);
            elementToColumnMappings.put("is_shop", IS_SHOP);
            elementToColumnMappings.put("is_service", IS_SERVICE);
            elementToColumnMappings.put("sharing_url", SHARING_URL);
            // The element name carries a v2 suffix that the column name drops.
            elementToColumnMappings.put("foursquare_v2_venue_id", FOURSQUARE_VENUE_ID);
            elementToColumnMappings.put("gowalla_spot_id", GOWALLA_SPOT_ID);
            elementToColumnMappings.put("facebook_place_id", FACEBOOK_PLACE_ID);
            elementToColumnMappings.put("longitude", LONGITUDE);
            elementToColumnMappings.put("latitude", LATITUDE);
            // The element name ends in _reading, while the column does not.
            elementToColumnMappings.put("horizontal_accuracy_reading", HORIZONTAL_ACCURACY);
            elementToColumnMappings.put("rating_count", RATING_COUNT);
            elementToColumnMappings.put("photo_count", PHOTO_COUNT);
            elementToColumnMappings.put("ad_count", AD_COUNT);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "service_location";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        /**
         * The key column is resolved through the map so it stays in step with it: "id" maps to
         * service_location_id. The whole map is rebuilt just to read that one entry.
         */
        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Turns a content URI into a SelectionBuilder. The matched code picks the table or join,
         * any projection aliases and the WHERE clause, and the URI's path segments supply the
         * bound arguments. A code that matches no case gets back a builder with no table and no
         * selection set.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                // Both codes select the whole table with no WHERE clause; any further filter has
                // to come from the caller.
                case GGUriMatcher.SERVICELOCATIONS:
                case GGUriMatcher.SERVICELOCATION_IDS:
                    selectionBuilder.table(SERVICE_LOCATIONS_TABLE);
                    break;
                // Segment 1 is the airport id, from airports/{id}/servicelocations. zone2_name is
                // aliased to zones.name so list rows carry their zone's name, and airport_id is
                // qualified because zones has the same column.
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS:
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where(SERVICE_LOCATIONS_TABLE + "." + AIRPORT_ID + "=?", uri.getPathSegments().get(1));
                    break;
                // This is the airport list restricted to locations with ad_count > 0. The "0" is
                // passed as a bound argument, like the airport id.
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS_ADS:
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where(SERVICE_LOCATIONS_TABLE + "." + AIRPORT_ID + "=? AND " + AD_COUNT + ">?", uri.getPathSegments().get(1), "0");
                    break;
                // The sync variant uses the plain table with no alias map. The bare airport_id is
                // unambiguous here because nothing is joined.
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS_SYNC:
                    selectionBuilder.table(SERVICE_LOCATIONS_TABLE)
                            .where(AIRPORT_ID + "=?", uri.getPathSegments().get(1));
                    break;
                // The food list keeps locations with is_food = 1 at the airport. The shops and
                // services cases below repeat the pattern with is_shop and is_service, and each
                // *_ADS case adds ad_count > 0.
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS_FOOD:
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where(SERVICE_LOCATIONS_TABLE + "." + AIRPORT_ID + "=? AND " + IS_FOOD + "=?", uri.getPathSegments().get(1), Integer.toString(1));
                    break;
                // Arguments bind in order: airport id, then "1" for is_food, then "0" for the
                // ad_count bound.
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS_FOOD_ADS:
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where(SERVICE_LOCATIONS_TABLE + "." + AIRPORT_ID + "=? AND " + IS_FOOD + "=? AND " + AD_COUNT + ">?", uri.getPathSegments().get(1), Integer.toString(1), "0");
                    break;
                // The shops list keeps locations with is_shop = 1, bound as the text "1" produced
                // by Integer.toString(1).
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS_SHOPS:
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where(SERVICE_LOCATIONS_TABLE + "." + AIRPORT_ID + "=? AND " + IS_SHOP + "=?", uri.getPathSegments().get(1), Integer.toString(1));
                    break;
                // Like the food ads case, with is_shop in place of is_food.
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS_SHOPS_ADS:
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where(SERVICE_LOCATIONS_TABLE + "." + AIRPORT_ID + "=? AND " + IS_SHOP + "=? AND " + AD_COUNT + ">?", uri.getPathSegments().get(1), Integer.toString(1), "0");
                    break;
                // The services list keeps locations with is_service = 1 at the airport.
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS_SERVICES:
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where(SERVICE_LOCATIONS_TABLE + "." + AIRPORT_ID + "=? AND " + IS_SERVICE + "=?", uri.getPathSegments().get(1), Integer.toString(1));
                    break;
                // Like the food ads case, with is_service in place of is_food.
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS_SERVICES_ADS:
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where(SERVICE_LOCATIONS_TABLE + "." + AIRPORT_ID + "=? AND " + IS_SERVICE + "=? AND " + AD_COUNT + ">?", uri.getPathSegments().get(1), Integer.toString(1), "0");
                    break;
                // Segment 4 holds the search term, from
                // airports/{id}/servicelocations/search/{term}. Each space-separated word becomes
                // a prefix term, so "gate cafe" turns into "gate* && cafe*".
                case GGUriMatcher.AIRPORT_ID_SERVICELOCATIONS_SEARCH:
                    String query = uri.getPathSegments().get(4);
                    selectionBuilder.table(SERVICE_LOCATIONS_SEARCH_JOIN_SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME);
                    // trim() removes only outer spaces, so two spaces in a row yield an empty
                    // word, and the loop turns it into a bare "*".
                    String[] queryTerms = query.trim().split(" ");
                    for (int i = 0; i < queryTerms.length; i++) {
                        queryTerms[i] = String.format("%s*", queryTerms[i]);
                    }
                    // body is left unqualified because only the search table has that column,
                    // while airport_id is qualified against service_locations. Arguments bind as
                    // airport id, then the joined MATCH string.
                    selectionBuilder.where(SERVICE_LOCATIONS_TABLE + "." + AIRPORT_ID + "=? AND body MATCH ?", uri.getPathSegments().get(1), TextUtils.join(" && ", queryTerms));
                    break;
                // Selects the local row by _ID taken from segment 1, as in
                // servicelocations/{rowId}.
                case GGUriMatcher.SERVICELOCATION_ID:
                    selectionBuilder.table(SERVICE_LOCATIONS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                // Selects by remote id taken from segment 2, as built by
                // buildServiceLocationPkUri.
                case GGUriMatcher.SERVICELOCATION_PK:
                    selectionBuilder.table(SERVICE_LOCATIONS_TABLE)
                            .where(SERVICE_LOCATION_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // service_location_id can stay unqualified here because neither BookmarksColumns
                // nor PhotosColumns declares a column by that name, so it resolves to
                // service_locations.
                case GGUriMatcher.SERVICELOCATION_PK_BOOKMARK:
                    selectionBuilder.table(SERVICE_LOCATIONS_OUTER_JOIN_BOOKMARKS_TABLE)
                            .where(SERVICE_LOCATION_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Both zone names come from the two aliases of zones. zone2_name comes from the
                // location's own zone, and zone1_name from that zone's parent, which is NULL when
                // the zone is top-level.
                case GGUriMatcher.SERVICELOCATION_PK_AIRPORT_ZONE:
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_AIRPORTS_OUTER_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, ZONE2_TABLE + "." + ZonesColumns.NAME)
                            .map(PRIMARY_ZONE_NAME, ZONE1_TABLE + "." + ZonesColumns.NAME)
                            .where(SERVICE_LOCATION_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Matches locations in zone {id} or in any zone whose parent_id is {id}, and the
                // id is bound twice, once for each placeholder. Only one level of children is
                // reached: for zone 3 with children 7 and 8, locations in 3, 7 and 8 are returned,
                // but not those in a child of 7.
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS:
                    final String zoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where(Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + "=? OR " + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)", zoneId, zoneId);
                    break;
                // The zone test is wrapped in parentheses so the added "AND ad_count > ?" applies
                // to both halves of the OR. Without them, AND would bind only to the subquery
                // half.
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS_ADS:
                    final String adZoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where("(" + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + "=? OR " + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)) AND " + AD_COUNT + ">?", adZoneId, adZoneId, "0");
                    break;
                // The sync variant uses the bare table with no join, so zone_id needs no
                // qualifier. It keeps the same one-level child-zone test.
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS_SYNC:
                    final String syncZoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_TABLE)
                            .where(ZONE_ID + "=? OR " + ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)", syncZoneId, syncZoneId);
                    break;
                // The food list for a zone and its direct children binds zone id, zone id, "1".
                // The parentheses keep is_food applying to both halves of the OR.
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS_FOOD:
                    final String foodZoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where("(" + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + "=? OR " + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)) AND " + IS_FOOD + "=?", foodZoneId, foodZoneId, "1");
                    break;
                // The food ads variant binds zone id twice, then "1" for is_food and "0" for the
                // ad_count bound.
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS_FOOD_ADS:
                    final String foodAdZoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where("(" + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + "=? OR " + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)) AND " + IS_FOOD + "=? AND " + AD_COUNT + ">?", foodAdZoneId, foodAdZoneId, "1", "0");
                    break;
                // The shops list for a zone and its direct children uses the same parenthesised
                // zone test.
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS_SHOPS:
                    final String shopZoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where("(" + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + "=? OR " + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)) AND " + IS_SHOP + "=?", shopZoneId, shopZoneId, "1");
                    break;
                // The shops ads variant takes four arguments: zone id twice, "1", "0".
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS_SHOPS_ADS:
                    final String shopAdZoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where("(" + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + "=? OR " + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)) AND " + IS_SHOP + "=? AND " + AD_COUNT + ">?", shopAdZoneId, shopAdZoneId, "1", "0");
                    break;
                // The services list for a zone and its direct children uses the same parenthesised
                // zone test.
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS_SERVICES:
                    final String serviceZoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where("(" + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + "=? OR " + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)) AND " + IS_SERVICE + "=?", serviceZoneId, serviceZoneId, "1");
                    break;
                // The services ads variant takes four arguments: zone id twice, "1", "0".
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS_SERVICES_ADS:
                    final String serviceAdZoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                            .where("(" + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + "=? OR " + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)) AND " + IS_SERVICE + "=? AND " + AD_COUNT + ">?", serviceAdZoneId, serviceAdZoneId, "1", "0");
                    break;
                // Search within a zone reads the zone id from segment 1 and the term from segment
                // 4, as in zones/{id}/servicelocations/search/{term}. Terms are prefix-expanded
                // the same way as in the airport search.
                case GGUriMatcher.ZONE_ID_SERVICELOCATIONS_SEARCH:
                    final String zoneQuery = uri.getPathSegments().get(4);
                    final String searchZoneId = uri.getPathSegments().get(1);
                    selectionBuilder.table(SERVICE_LOCATIONS_SEARCH_JOIN_SERVICE_LOCATIONS_JOIN_ZONES_TABLE)
                            .map(SECONDARY_ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME);
                    String[] zoneQueryTerms = zoneQuery.trim().split(" ");
                    for (int i = 0; i < zoneQueryTerms.length; i++) {
                        zoneQueryTerms[i] = String.format("%s*", zoneQueryTerms[i]);
                    }
                    // Arguments bind in order: the zone id twice, then the joined MATCH string.
                    selectionBuilder.where("(" + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + "=? OR " + Zones.ZONES_TABLE + "." + ZonesColumns.ZONE_ID + " IN (SELECT " + ZonesColumns.ZONE_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + ZonesColumns.PARENT_ID + "=?)) AND body MATCH ?", searchZoneId, searchZoneId, TextUtils.join(" && ", zoneQueryTerms));
                    break;
            }
            // For a code with no case, the builder is returned with no table set.
            return selectionBuilder;
        }
    }

    /**
     * These are the column names of reviews. reviewable_id and reviewable_type ('Airport',
     * 'ServiceLocation' or 'Zone') point at the reviewed record. The selections below treat rating
     * 0 as a tip and any other rating as a rating.
     */
    public interface ReviewsColumns {
        String REVIEW_ID = "review_id";
        String RATING = "rating";
        String BODY = "body";
        String CREATED_AT = "created_at";
        String REVIEWABLE_ID = "reviewable_id";
        String REVIEWABLE_TYPE = "reviewable_type";
        String AASM_STATE = "aasm_state";
        /**
         * is_draft is compared with "0" for published reviews and "1" for drafts in the selections
         * below.
         */
        String IS_DRAFT = "is_draft";
        String USER_ID = "user_id";
        String USER_LOGIN = "user_login";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String HORIZONTAL_ACCURACY = "horizontal_accuracy";
    }

    /**
     * Reviews are stored once in the reviews table and split into ratings, tips and drafts by the
     * rating and is_draft tests in getSelection.
     */
    public static final class Reviews implements ReviewsColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_REVIEWS).build();
        /**
         * reviews/currentuser selects reviews inner-joined with users, with no further WHERE
         * clause.
         */
        public static final Uri USER_REVIEWS_URI = CONTENT_URI.buildUpon().appendPath(PATH_CURRENT_USER).build();
        /**
         * reviews/ratings, reviews/tips and reviews/drafts apply the same rating and is_draft
         * tests as the per-record URIs, but across every reviewed record.
         */
        public static final Uri RATINGS_URI = CONTENT_URI.buildUpon().appendPath(PATH_RATINGS).build();
        public static final Uri TIPS_URI = CONTENT_URI.buildUpon().appendPath(PATH_TIPS).build();
        public static final Uri DRAFTS_URI = CONTENT_URI.buildUpon().appendPath(PATH_DRAFTS).build();

        /**
         * The table name is also used as the qualifier in REVIEWS_JOIN_USERS_TABLE.
         */
        public static final String REVIEWS_TABLE = "reviews";

        /**
         * This is an inner join, so a review whose user_id has no users row is left out of every
         * selection that uses it.
         */
        public static final String REVIEWS_JOIN_USERS_TABLE =
                REVIEWS_TABLE + " INNER JOIN " + Users.USERS_TABLE + " ON " + REVIEWS_TABLE + "." + Reviews.USER_ID + " = " + Users.USERS_TABLE + "." + Users.USER_ID;

        /**
         * Newest reviews come first.
         */
        public static final String DEFAULT_SORT_ORDER = CREATED_AT + " DESC";
        /**
         * Highest rating comes first, and reviews with the same rating are ordered newest first.
         */
        public static final String RATING_SORT_ORDER = RATING + " DESC, " + CREATED_AT + " DESC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.review";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.review";

        /**
         * Builds reviews/pk/{id}, which is matched by remote review_id read from segment 2.
         */
        public static Uri buildReviewPkUri(final int reviewId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(reviewId))
                    .build();
        }

        /**
         * Formats one service location's reviews path from the builder's first row; for example,
         * airport 12, zone 3 and location 55 give
         * /airports/12/zones/3/service_locations/55/reviews.json. The builder's table must expose
         * airport_id, zone_id and service_location_id. When there is no row, the method returns
         * null.
         */
        public static String buildServiceLocationReviewsResourcePath(SelectionBuilder selectionBuilder, SQLiteDatabase database) {
            final String[] projection = new String[] { BaseColumns._ID, ServiceLocationsColumns.AIRPORT_ID, ZonesColumns.ZONE_ID, ServiceLocationsColumns.SERVICE_LOCATION_ID };
            final Cursor cursor = selectionBuilder.query(database, projection, null);
            String resourcePath = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int airportId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.AIRPORT_ID));
                        int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow(ZonesColumns.ZONE_ID));
                        final int serviceLocationId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.SERVICE_LOCATION_ID));
                        // The order in the format is airport, zone, location, the same order in
                        // which the three ids are read.
                        resourcePath = String.format("/airports/%d/zones/%d/service_locations/%d/reviews.json", airportId, zoneId, serviceLocationId);
                    }
                } finally {
                    cursor.close();
                }
            }
            return resourcePath;
        }

        /**
         * Formats a zone's reviews path, /airports/{a}/zones/{z}/reviews.json. A zones pk builder
         * is enough because zone rows carry both airport_id and zone_id.
         */
        public static String buildZoneReviewsResourcePath(SelectionBuilder selectionBuilder, SQLiteDatabase database) {
            final String[] projection = new String[] { BaseColumns._ID, ServiceLocationsColumns.AIRPORT_ID, ZonesColumns.ZONE_ID };
            final Cursor cursor = selectionBuilder.query(database, projection, null);
            String resourcePath = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final int airportId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.AIRPORT_ID));
                        final int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow(ZonesColumns.ZONE_ID));
                        // For example, airport 12 and zone 3 give
                        // /airports/12/zones/3/reviews.json.
                        resourcePath = String.format("/airports/%d/zones/%d/reviews.json", airportId, zoneId);
                    }
                } finally {
                    cursor.close();
                }
            }
            return resourcePath;
        }

        /**
         * Builds the remote path for the first review row the builder returns. The path depends on
         * reviewable_type, compared ignoring case, against "Airport", "ServiceLocation" or "Zone".
         * The location and zone branches run a second query through that entity's pk selection to
         * learn the airport and zone ids the nested path needs. Returns null when the builder
         * yields no row, when the location or zone is not stored, or for any other type.
         */
        public static String buildResourcePath(SelectionBuilder selectionBuilder, SQLiteDatabase database) {
            // review_id decides whether an item id is appended, while reviewable_id and
            // reviewable_type choose the parent path.
            final String[] projection = new String[] { BaseColumns._ID, ReviewsColumns.REVIEW_ID, ReviewsColumns.REVIEWABLE_ID, ReviewsColumns.REVIEWABLE_TYPE };
            final Cursor cursor = selectionBuilder.query(database, projection, null);
            String resourcePath = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final int reviewId = cursor.getInt(cursor.getColumnIndexOrThrow(ReviewsColumns.REVIEW_ID));
                        final int reviewableId = cursor.getInt(cursor.getColumnIndexOrThrow(ReviewsColumns.REVIEWABLE_ID));
                        final String reviewableType = cursor.getString(cursor.getColumnIndexOrThrow(ReviewsColumns.REVIEWABLE_TYPE));
                        if (reviewableType.equalsIgnoreCase("Airport")) {
                            // The airport path needs no second lookup, since the reviewable id is
                            // the airport id itself.
                            resourcePath = String.format("/airports/%d/reviews.json", reviewableId);
                        } else if (reviewableType.equalsIgnoreCase("ServiceLocation")) {
                            // reviewable_id is passed to the pk URI builder as the remote location
                            // id, so the pk selection finds the location by service_location_id.
                            final SelectionBuilder serviceLocationBuilder = ServiceLocations.getSelection(ServiceLocations.buildServiceLocationPkUri(reviewableId));
                            resourcePath = buildServiceLocationReviewsResourcePath(serviceLocationBuilder, database);
                        } else if (reviewableType.equalsIgnoreCase("Zone")) {
                            // Zone rows carry airport_id and zone_id, so the zone's own pk row
                            // fills both parts of the zone path.
                            final SelectionBuilder zoneBuilder = Zones.getSelection(Zones.buildZonePkUri(reviewableId));
                            resourcePath = buildZoneReviewsResourcePath(zoneBuilder, database);
                        }
                        // getInt gives 0 for a NULL review_id, so a review without a remote id
                        // keeps the collection path. Otherwise the 5 characters of ".json" are cut
                        // and "/{id}.json" is appended. "/airports/7/reviews.json" with id 42
                        // becomes "/airports/7/reviews/42.json". A null path stays null.
                        if (reviewId != 0 && resourcePath != null) {
                            // replace the trailing ".json" with "/{reviewId}.json"
                            resourcePath = String.format("%s/%d.json", resourcePath.substring(0, resourcePath.length() - 5), reviewId);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return resourcePath;
        }

        /**
         * id maps to review_id. creator_id and creator_login fill user_id and user_login; user_id
         * is the column the users join matches on.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("id", REVIEW_ID);
            elementToColumnMappings.put("rating", RATING);
            elementToColumnMappings.put("body", BODY);
            elementToColumnMappings.put("created_at", CREATED_AT);
            elementToColumnMappings.put("reviewable_id", REVIEWABLE_ID);
            elementToColumnMappings.put("reviewable_type", REVIEWABLE_TYPE);
            elementToColumnMappings.put("aasm_state", AASM_STATE);
            elementToColumnMappings.put("is_draft", IS_DRAFT);
            // The element is named creator_id, but the column is user_id.
            elementToColumnMappings.put("creator_id", USER_ID);
            elementToColumnMappings.put("creator_login", USER_LOGIN);
            elementToColumnMappings.put("longitude", LONGITUDE);
            elementToColumnMappings.put("latitude", LATITUDE);
            elementToColumnMappings.put("horizontal_accuracy_reading", HORIZONTAL_ACCURACY);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "review";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        /**
         * Resolves "id" to review_id through the map.
         */
        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Picks reviews or reviews joined with users from the matched code. Ratings are rating !=
         * 0 and not a draft, tips are rating = 0 and not a draft, and drafts are is_draft = 1. The
         * 0 and 1 are bound as strings. A code with no case leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                // Both codes select the whole reviews table without filtering.
                case GGUriMatcher.REVIEWS:
                case GGUriMatcher.REVIEW_IDS:
                    selectionBuilder.table(REVIEWS_TABLE);
                    break;
                // There is no WHERE clause here; the inner join with users is the only
                // restriction.
                case GGUriMatcher.REVIEWS_CURRENT_USER:
                    selectionBuilder.table(REVIEWS_JOIN_USERS_TABLE);
                    break;
                // Ratings across all records take two arguments, "0" for the rating test and "0"
                // for is_draft.
                case GGUriMatcher.REVIEWS_RATINGS:
                    selectionBuilder.table(REVIEWS_JOIN_USERS_TABLE)
                            .where(Reviews.RATING + "!=? AND " + Reviews.IS_DRAFT + "=?", Integer.toString(0), Integer.toString(0));
                    break;
                // Tips across all records are reviews with rating exactly 0 that are not drafts.
                case GGUriMatcher.REVIEWS_TIPS:
                    selectionBuilder.table(REVIEWS_JOIN_USERS_TABLE)
                            .where(Reviews.RATING + "=? AND " + Reviews.IS_DRAFT + "=?", Integer.toString(0), Integer.toString(0));
                    break;
                // Drafts are selected whatever their rating, so a draft rating and a draft tip
                // both appear here.
                case GGUriMatcher.REVIEWS_DRAFTS:
                    selectionBuilder.table(REVIEWS_JOIN_USERS_TABLE)
                            .where(Reviews.IS_DRAFT + "=?", Integer.toString(1));
                    break;
                // Selects the local review row by _ID from segment 1.
                case GGUriMatcher.REVIEW_ID:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                // Selects by remote review_id from segment 2.
                case GGUriMatcher.REVIEW_PK:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEW_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Returns airport reviews of every kind, drafts included, matched by the id from
                // segment 1 and type 'Airport'.
                case GGUriMatcher.AIRPORT_ID_REVIEWS:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEWABLE_ID + "=? AND " + Reviews.REVIEWABLE_TYPE + "=?", uri.getPathSegments().get(1), "Airport");
                    break;
                // Airport ratings bind four arguments: id, "Airport", "0" for rating != ?, and "0"
                // for is_draft.
                case GGUriMatcher.AIRPORT_ID_RATINGS:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEWABLE_ID + "=? AND " + Reviews.REVIEWABLE_TYPE + "=? AND " + Reviews.RATING + "!=? AND " + Reviews.IS_DRAFT + "=?", uri.getPathSegments().get(1), "Airport", Integer.toString(0), Integer.toString(0));
                    break;
                // Airport tips are like airport ratings, with rating = ? in place of rating != ?.
                case GGUriMatcher.AIRPORT_ID_TIPS:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEWABLE_ID + "=? AND " + Reviews.REVIEWABLE_TYPE + "=? AND " + Reviews.RATING + "=? AND " + Reviews.IS_DRAFT + "=?", uri.getPathSegments().get(1), "Airport", Integer.toString(0), Integer.toString(0));
                    break;
                // Returns every review of a service location, drafts included; the id comes from
                // segment 1.
                case GGUriMatcher.SERVICELOCATION_ID_REVIEWS:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEWABLE_ID + "=? AND " + Reviews.REVIEWABLE_TYPE + "=?", uri.getPathSegments().get(1), "ServiceLocation");
                    break;
                // Returns every review of a zone, drafts included; the id comes from segment 1.
                case GGUriMatcher.ZONE_ID_REVIEWS:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEWABLE_ID + "=? AND " + Reviews.REVIEWABLE_TYPE + "=?", uri.getPathSegments().get(1), "Zone");
                    break;
                // Ratings for a location or a zone use the same four-argument pattern as airport
                // ratings, with the type changed.
                case GGUriMatcher.SERVICELOCATION_ID_RATINGS:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEWABLE_ID + "=? AND " + Reviews.REVIEWABLE_TYPE + "=? AND " + Reviews.RATING + "!=? AND " + Reviews.IS_DRAFT + "=?", uri.getPathSegments().get(1), "ServiceLocation", Integer.toString(0), Integer.toString(0));
                    break;
                case GGUriMatcher.ZONE_ID_RATINGS:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEWABLE_ID + "=? AND " + Reviews.REVIEWABLE_TYPE + "=? AND " + Reviews.RATING + "!=? AND " + Reviews.IS_DRAFT + "=?", uri.getPathSegments().get(1), "Zone", Integer.toString(0), Integer.toString(0));
                    break;
                // Tips for a location or a zone use the same four-argument pattern as airport
                // tips, with the type changed.
                case GGUriMatcher.SERVICELOCATION_ID_TIPS:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEWABLE_ID + "=? AND " + Reviews.REVIEWABLE_TYPE + "=? AND " + Reviews.RATING + "=? AND " + Reviews.IS_DRAFT + "=?", uri.getPathSegments().get(1), "ServiceLocation", Integer.toString(0), Integer.toString(0));
                    break;
                case GGUriMatcher.ZONE_ID_TIPS:
                    selectionBuilder.table(REVIEWS_TABLE)
                            .where(REVIEWABLE_ID + "=? AND " + Reviews.REVIEWABLE_TYPE + "=? AND " + Reviews.RATING + "=? AND " + Reviews.IS_DRAFT + "=?", uri.getPathSegments().get(1), "Zone", Integer.toString(0), Integer.toString(0));
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * A bookmark points at an airport or a service location through bookmarkable_id and
     * bookmarkable_type. The type strings used below are 'Airport' and 'ServiceLocation'.
     */
    public interface BookmarksColumns {
        String BOOKMARK_ID = "bookmark_id";
        String BOOKMARKABLE_ID = "bookmarkable_id";
        String BOOKMARKABLE_TYPE = "bookmarkable_type";
        String USER_ID = "user_id";
    }

    /**
     * Bookmark rows plus two views of the bookmarked records themselves, airports and service
     * locations, each joined with its bookmarks.
     */
    public static final class Bookmarks implements BookmarksColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BOOKMARKS).build();
        /**
         * bookmarks/airports and bookmarks/servicelocations return the bookmarked records joined
         * with their bookmark rows, not the bare bookmarks.
         */
        public static final Uri AIRPORTS_URI = CONTENT_URI.buildUpon().appendPath(PATH_AIRPORTS).build();
        public static final Uri SERVICELOCATIONS_URI = CONTENT_URI.buildUpon().appendPath(PATH_SERVICE_LOCATIONS).build();

        /**
         * The table name is also used as the qualifier in the airport and service-location join
         * strings.
         */
        public static final String BOOKMARKS_TABLE = "bookmarks";

        /**
         * Rows are sorted by remote bookmark id.
         */
        public static final String DEFAULT_SORT_ORDER = BOOKMARK_ID;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.bookmark";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.bookmark";

        /**
         * Builds bookmarks/pk/{id}, which is matched by remote bookmark_id read from segment 2.
         */
        public static Uri buildBookmarkPkUri(final int bookmarkId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(bookmarkId))
                    .build();
        }

        /**
         * id maps to bookmark_id; the other three elements keep their names.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("id", BOOKMARK_ID);
            elementToColumnMappings.put("bookmarkable_id", BOOKMARKABLE_ID);
            elementToColumnMappings.put("bookmarkable_type", BOOKMARKABLE_TYPE);
            elementToColumnMappings.put("user_id", USER_ID);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "bookmark";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Maps the matched code to the bookmarks table or to one of the bookmarked-record joins. A
         * code with no case leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                // Both codes select the whole bookmarks table without filtering.
                case GGUriMatcher.BOOKMARKS:
                case GGUriMatcher.BOOKMARK_IDS:
                    selectionBuilder.table(BOOKMARKS_TABLE);
                    break;
                // The airport join matches on bookmarkable_id only, so this type filter keeps a
                // service-location bookmark whose id equals an airport id from joining that
                // airport.
                case GGUriMatcher.BOOKMARKS_AIRPORTS:
                    selectionBuilder.table(Airports.AIRPORTS_JOIN_BOOKMARKS_TABLE)
                            .where(Bookmarks.BOOKMARKABLE_TYPE + "=?", "Airport");
                    break;
                // Adds the zone2_name and airport_name aliases so a bookmarked location can show
                // both. AIRPORT_SORT_ORDER depends on the airport_name alias set here.
                case GGUriMatcher.BOOKMARKS_SERVICELOCATIONS:
                    selectionBuilder.table(ServiceLocations.SERVICE_LOCATIONS_JOIN_AIRPORTS_JOIN_BOOKMARKS_TABLE)
                        .map(ServiceLocations.SECONDARY_ZONE_NAME , Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                        .map(ServiceLocations.AIRPORT_NAME, Airports.AIRPORTS_TABLE + "." + AirportsColumns.NAME)
                        .where(Bookmarks.BOOKMARKABLE_TYPE + "=?", "ServiceLocation");
                    break;
                // Selects the bookmark rows of one airport, from airports/{id}/bookmarks with the
                // id in segment 1.
                case GGUriMatcher.AIRPORT_ID_BOOKMARKS:
                    selectionBuilder.table(BOOKMARKS_TABLE)
                            .where(BOOKMARKABLE_ID + "=? AND " + Bookmarks.BOOKMARKABLE_TYPE + "=?", uri.getPathSegments().get(1), "Airport");
                    break;
                // Selects the local bookmark row by _ID from segment 1.
                case GGUriMatcher.BOOKMARK_ID:
                    selectionBuilder.table(BOOKMARKS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                // Selects by remote bookmark_id from segment 2.
                case GGUriMatcher.BOOKMARK_PK:
                    selectionBuilder.table(BOOKMARKS_TABLE)
                            .where(BOOKMARK_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Selects the bookmark rows of one service location, from
                // servicelocations/{id}/bookmarks with the id in segment 1.
                case GGUriMatcher.SERVICELOCATION_ID_BOOKMARKS:
                    selectionBuilder.table(BOOKMARKS_TABLE)
                            .where(BOOKMARKABLE_ID + "=? AND " + Bookmarks.BOOKMARKABLE_TYPE + "=?", uri.getPathSegments().get(1), "ServiceLocation");
                    break;
            }

            // For a code with no case, the builder is returned without a table.
            return selectionBuilder;
        }
    }

    /**
     * These are the checkpoint column names. The last three are computed by the airport checkpoint
     * selection rather than stored.
     */
    public interface CheckpointsColumns {
        String CHECKPOINT_ID = "checkpoint_id";
        String NAME = "name";
        /**
         * secure_area_id links checkpoints to zones: the Zones wait-time join matches
         * zones.secure_area_id with checkpoints.secure_area_id.
         */
        String SECURE_AREA_ID = "secure_area_id";
        String AIRPORT_ID = "airport_id";
        String ZONE_ID = "zone_id";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String HORIZONTAL_ACCURACY = "horizontal_accuracy";
        String AVERAGE_RATING = "average_rating";
        String RATING_COUNT = "rating_count";
        String FOURSQUARE_VENUE_ID = "foursquare_venue_id";
        String FACEBOOK_PLACE_ID = "facebook_place_id";
        String GOWALLA_SPOT_ID = "gowalla_spot_id";
        String REVIEWS_ENABLED = "reviews_enabled";
        String SHARING_URL = "sharing_url";
        String LAST_WAIT_TIME_CREATED_AT = "last_wait_time_created_at"; // derived in queries, not part of the model
        String LAST_WAIT_TIME = "last_wait_time"; // derived in queries, not part of the model
        String ZONE_NAME = "zone_name"; // derived in queries, not part of the model
    }

    /**
     * Checkpoints belong to an airport and a zone. Their list rows carry the newest wait time
     * through correlated subqueries on wait_times.
     */
    public static final class Checkpoints implements CheckpointsColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CHECKPOINTS).build();

        public static final String CHECKPOINTS_TABLE = "checkpoints";
        /**
         * This is an inner join, so a checkpoint whose zone_id has no zones row is left out of the
         * airport checkpoint list.
         */
        public static final String CHECKPOINTS_JOIN_ZONES_TABLE =
                CHECKPOINTS_TABLE + " INNER JOIN " + Zones.ZONES_TABLE + " ON " + CHECKPOINTS_TABLE + "." + Checkpoints.ZONE_ID + " = " + Zones.ZONES_TABLE + "." + Zones.ZONE_ID;

        /**
         * Rows are sorted by the bare checkpoint name, which is only unambiguous in queries on
         * checkpoints alone.
         */
        public static final String DEFAULT_SORT_ORDER = NAME;
        /**
         * Rows are sorted by the zone_name alias, then by checkpoint name. zone_name exists only
         * where the projection maps it, as the airport checkpoint list does.
         */
        public static final String ZONE_NAME_SORT_ORDER = ZONE_NAME + ", " + CHECKPOINTS_TABLE + "." + NAME;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.checkpoint";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.checkpoint";

        /**
         * Builds checkpoints/pk/{id}, which is matched by remote checkpoint_id read from segment
         * 2.
         */
        public static Uri buildCheckpointPkUri(final int remoteId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(remoteId))
                    .build();
        }

        /**
         * Builds checkpoints/{id}/waittimes. WaitTimes.getSelection compares segment 1 with
         * checkpoint_id.
         */
        public static Uri buildWaitTimesUri(final int remoteId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(remoteId))
                    .appendPath(PATH_WAIT_TIMES)
                    .build();
        }

        /**
         * The three derived columns have no element here. The others map one to one, apart from id
         * → checkpoint_id and horizontal_accuracy_reading → horizontal_accuracy.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("id", CHECKPOINT_ID);
            elementToColumnMappings.put("name", NAME);
            elementToColumnMappings.put("average_rating", AVERAGE_RATING);
            elementToColumnMappings.put("longitude", LONGITUDE);
            elementToColumnMappings.put("latitude", LATITUDE);
            elementToColumnMappings.put("horizontal_accuracy_reading", HORIZONTAL_ACCURACY);
            elementToColumnMappings.put("airport_id", AIRPORT_ID);
            elementToColumnMappings.put("zone_id", ZONE_ID);
            elementToColumnMappings.put("foursquare_v2_venue_id", FOURSQUARE_VENUE_ID);
            elementToColumnMappings.put("gowalla_spot_id", GOWALLA_SPOT_ID);
            elementToColumnMappings.put("facebook_place_id", FACEBOOK_PLACE_ID);
            elementToColumnMappings.put("reviews_enabled", REVIEWS_ENABLED);
            elementToColumnMappings.put("sharing_url", SHARING_URL);
            elementToColumnMappings.put("secure_area_id", SECURE_AREA_ID);
            elementToColumnMappings.put("rating_count", RATING_COUNT);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "checkpoint";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Maps the matched code to the checkpoints table or to the zone join with wait-time
         * subqueries. A code with no case leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                // Both codes select the whole table without filtering.
                case GGUriMatcher.CHECKPOINTS:
                case GGUriMatcher.CHECKPOINT_IDS:
                    selectionBuilder.table(CHECKPOINTS_TABLE);
                    break;
                // Each checkpoint row gets two correlated subqueries over wait_times: the newest
                // estimated_time_minutes and its created_at, each ordered by created_at DESC with
                // LIMIT 1. A checkpoint with no wait times gets NULL for both. zone_name is
                // aliased to zones.name.
                case GGUriMatcher.AIRPORT_ID_CHECKPOINTS:
                    selectionBuilder.table(CHECKPOINTS_JOIN_ZONES_TABLE)
                    .map(LAST_WAIT_TIME, "(SELECT " + WaitTimes.WAIT_TIMES_TABLE + "." + WaitTimes.ESTIMATED_TIME_MINUTES + " FROM " + WaitTimes.WAIT_TIMES_TABLE + " WHERE " + WaitTimes.WAIT_TIMES_TABLE + "." + WaitTimes.CHECKPOINT_ID + " = " + CHECKPOINTS_TABLE + "." + CHECKPOINT_ID +" ORDER BY " + WaitTimesColumns.CREATED_AT + " DESC LIMIT 1)")
                    .map(LAST_WAIT_TIME_CREATED_AT, "(SELECT " + WaitTimes.WAIT_TIMES_TABLE + "." + WaitTimesColumns.CREATED_AT + " FROM " + WaitTimes.WAIT_TIMES_TABLE + " WHERE " + WaitTimes.WAIT_TIMES_TABLE + "." + WaitTimes.CHECKPOINT_ID + " = " + CHECKPOINTS_TABLE + "." + CHECKPOINT_ID +" ORDER BY " + WaitTimesColumns.CREATED_AT + " DESC LIMIT 1)")
                    .map(ZONE_NAME, Zones.ZONES_TABLE + "." + ZonesColumns.NAME)
                    .where(CHECKPOINTS_TABLE + "." + AIRPORT_ID + "=?", uri.getPathSegments().get(1));
                    break;
                // The sync variant reads plain checkpoint rows for the airport, with no zone join
                // and no subqueries.
                case GGUriMatcher.AIRPORT_ID_CHECKPOINTS_SYNC:
                    selectionBuilder.table(CHECKPOINTS_TABLE)
                        .where(AIRPORT_ID + "=?", uri.getPathSegments().get(1));
                    break;
                // Selects the local checkpoint row by _ID from segment 1.
                case GGUriMatcher.CHECKPOINT_ID:
                    selectionBuilder.table(CHECKPOINTS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                // Selects by remote checkpoint_id from segment 2.
                case GGUriMatcher.CHECKPOINT_PK:
                    selectionBuilder.table(CHECKPOINTS_TABLE)
                            .where(CHECKPOINT_ID + "=?", uri.getPathSegments().get(2));
                    break;
            }
            // For a code with no case, the builder is returned without a table.
            return selectionBuilder;
        }
    }

    /**
     * These are the photo column names. photographable_id and photographable_type name the
     * photographed airport or service location.
     */
    public interface PhotosColumns {
        String PHOTO_ID = "photo_id";
        String URL = "url";
        String SMALL_URL = "small_url";
        /**
         * Like the other polymorphic ids, this column is only meaningful together with
         * photographable_type.
         */
        String PHOTOGRAPHABLE_ID = "photographable_id";
        String PHOTOGRAPHABLE_TYPE = "photographable_type";
        String USER_ID = "user_id";
        String CREATED_AT = "created_at";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String HORIZONTAL_ACCURACY = "horizontal_accuracy";
    }

    /**
     * Photos are stored in a single table and filtered by owner type and id. Airports and service
     * locations also reach them through default_photo_id joins.
     */
    public static final class Photos implements PhotosColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PHOTOS).build();

        /**
         * The airport and service-location outer joins on default_photo_id reference this table
         * name.
         */
        public static final String PHOTOS_TABLE = "photos";

        /**
         * Newest photos come first.
         */
        public static final String DEFAULT_SORT_ORDER = CREATED_AT + " DESC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.photo";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.photo";

        /**
         * Builds photos/pk/{id}, which is matched by remote photo_id read from segment 2.
         */
        public static Uri buildPhotoPkUri(final int photoId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(photoId))
                    .build();
        }

        /**
         * Formats one service location's photos path from the builder's first row; for example,
         * airport 12, zone 3 and location 55 give
         * /airports/12/zones/3/service_locations/55/photos.json. The builder must expose
         * airport_id, zone_id and service_location_id. When there is no row, the method returns
         * null.
         */
        public static String buildServiceLocationPhotosResourcePath(SelectionBuilder selectionBuilder, SQLiteDatabase database) {
            final String[] projection = new String[] { BaseColumns._ID, ServiceLocationsColumns.AIRPORT_ID, ZonesColumns.ZONE_ID, ServiceLocationsColumns.SERVICE_LOCATION_ID };
            final Cursor cursor = selectionBuilder.query(database, projection, null);
            String resourcePath = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int airportId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.AIRPORT_ID));
                        int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow(ZonesColumns.ZONE_ID));
                        int serviceLocationId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.SERVICE_LOCATION_ID));
                        resourcePath = String.format("/airports/%d/zones/%d/service_locations/%d/photos.json", airportId, zoneId, serviceLocationId);
                    }
                } finally {
                    cursor.close();
                }
            }
            return resourcePath;
        }

        /**
         * thumb_url fills small_url and creator_id fills user_id. id maps to photo_id, and
         * horizontal_accuracy_reading loses its suffix.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("url", URL);
            elementToColumnMappings.put("thumb_url", SMALL_URL);
            elementToColumnMappings.put("id", PHOTO_ID);
            elementToColumnMappings.put("photographable_id", PHOTOGRAPHABLE_ID);
            elementToColumnMappings.put("photographable_type", PHOTOGRAPHABLE_TYPE);
            elementToColumnMappings.put("creator_id", USER_ID);
            elementToColumnMappings.put("longitude", LONGITUDE);
            elementToColumnMappings.put("latitude", LATITUDE);
            elementToColumnMappings.put("horizontal_accuracy_reading", HORIZONTAL_ACCURACY);
            elementToColumnMappings.put("created_at", CREATED_AT);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "photo";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Maps the matched code to the photos table with an owner or id filter. A code with no
         * case leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.PHOTOS:
                case GGUriMatcher.PHOTO_IDS:
                    selectionBuilder.table(PHOTOS_TABLE);
                    break;
                // Selects the photos of one airport, matched by the id in segment 1 and type
                // 'Airport'.
                case GGUriMatcher.AIRPORT_ID_PHOTOS:
                    selectionBuilder.table(PHOTOS_TABLE)
                            .where(PHOTOGRAPHABLE_ID + "=? AND " + Photos.PHOTOGRAPHABLE_TYPE + "=?", uri.getPathSegments().get(1), "Airport");
                    break;
                // Selects the photos of one service location, matched by the id in segment 1 and
                // type 'ServiceLocation'.
                case GGUriMatcher.SERVICELOCATION_ID_PHOTOS:
                    selectionBuilder.table(PHOTOS_TABLE)
                            .where(PHOTOGRAPHABLE_ID + "=? AND " + Photos.PHOTOGRAPHABLE_TYPE + "=?", uri.getPathSegments().get(1), "ServiceLocation");
                    break;
                case GGUriMatcher.PHOTO_ID:
                    selectionBuilder.table(PHOTOS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.PHOTO_PK:
                    selectionBuilder.table(PHOTOS_TABLE)
                            .where(PHOTO_ID + "=?", uri.getPathSegments().get(2));
                    break;
            }

            return selectionBuilder;
        }
    }

    /**
     * These are the airport column names. airport_id holds the remote id, while the local row id
     * is BaseColumns._ID.
     */
    public interface AirportsColumns {
        String CODE = "code";
        String NAME = "name";
        String CITY = "city";
        String STATE = "state";
        String COUNTRY = "country";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        /**
         * This remote id is the column that bookmarks, service locations and scores join on.
         */
        String AIRPORT_ID = "airport_id";
        String MAP_IMAGE_URL = "map_image_url";
        String MAP_PDF_URL = "map_pdf_url";
        String AVERAGE_RATING = "average_rating";
        String DEFAULT_PHOTO_ID = "default_photo_id";
        String FOURSQUARE_VENUE_ID = "foursquare_venue_id";
        String GOWALLA_SPOT_ID = "gowalla_spot_id";
        String FACEBOOK_PLACE_ID = "facebook_place_id";
        String REVIEWS_ENABLED = "reviews_enabled";
        String SHARING_URL = "sharing_url";
        String RATING_COUNT = "rating_count";
        String PHOTO_COUNT = "photo_count";
    }

    /**
     * Airports can be listed, searched, looked up by code, and filtered to those that are
     * bookmarked or used by stored trip segments.
     */
    public static final class Airports implements AirportsColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AIRPORTS).build();
        /**
         * airports/bookmarks selects airports that have an 'Airport'-typed bookmark.
         */
        public static final Uri BOOKMARKS_URI = CONTENT_URI.buildUpon().appendPath(PATH_BOOKMARKS).build();
        /**
         * airports/trips selects airports used as a departure or arrival by any stored segment.
         */
        public static final Uri TRIPS_URI = CONTENT_URI.buildUpon().appendPath(PATH_TRIPS).build();

        public static final String AIRPORTS_TABLE = "airports";
        /**
         * This search table is queried with "body MATCH ?" and linked to airports by airport_id.
         */
        public static final String AIRPORTS_SEARCH_TABLE = "airports_search";

        /**
         * The inner join matches on id only. Bookmarks.getSelection adds the bookmarkable_type =
         * 'Airport' test in WHERE.
         */
        public static final String AIRPORTS_JOIN_BOOKMARKS_TABLE =
                AIRPORTS_TABLE + " INNER JOIN " + Bookmarks.BOOKMARKS_TABLE + " ON " + AIRPORTS_TABLE + "." + AIRPORT_ID + " = " + Bookmarks.BOOKMARKS_TABLE + "." + Bookmarks.BOOKMARKABLE_ID;
        /**
         * Both joins are LEFT, so an airport comes back whether or not it is bookmarked or has a
         * default photo. The type test sits in the ON clause so it does not drop unbookmarked
         * airports.
         */
        public static final String AIRPORTS_OUTER_JOIN_BOOKMARKS_TABLE =
                AIRPORTS_TABLE + " LEFT OUTER JOIN " + Bookmarks.BOOKMARKS_TABLE + " ON " + AIRPORTS_TABLE + "." + AIRPORT_ID + " = " + Bookmarks.BOOKMARKS_TABLE + "." + Bookmarks.BOOKMARKABLE_ID + " AND " + Bookmarks.BOOKMARKS_TABLE + "." + Bookmarks.BOOKMARKABLE_TYPE + " = 'Airport'" +
                        " LEFT OUTER JOIN " + Photos.PHOTOS_TABLE + " ON " + AIRPORTS_TABLE + "." + Airports.DEFAULT_PHOTO_ID + " = " + Photos.PHOTOS_TABLE + "." + Photos.PHOTO_ID;
        /**
         * The query starts from airports and inner-joins the search table, so only airports that
         * have a search row can match.
         */
        public static final String AIRPORTS_SEARCH_JOIN_AIRPORTS_TABLE =
                AIRPORTS_TABLE + " INNER JOIN " + AIRPORTS_SEARCH_TABLE + " ON " + AIRPORTS_TABLE + "." + AIRPORT_ID + " = " + AIRPORTS_SEARCH_TABLE + "." + AirportsColumns.AIRPORT_ID;

        /**
         * Airports are sorted by name.
         */
        public static final String DEFAULT_SORT_ORDER = NAME;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.airport";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.airport";

        /**
         * Joins the codes with commas into one segment, so ["AAA","BBB"] becomes
         * airports/closest/AAA,BBB. getSelection splits on the same comma, so a code containing a
         * comma would be split in two.
         */
        public static Uri buildAirportsClosestUri(List<String> codes) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_CLOSEST)
                    .appendPath(TextUtils.join(",", codes.toArray()))
                    .build();
        }

        /**
         * The raw query becomes one path segment. appendPath encodes it and getPathSegments
         * decodes it, so spaces survive the round trip to the MATCH terms.
         */
        public static Uri buildAirportsSearchUri(String query) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_SEARCH)
                    .appendPath(query)
                    .build();
        }

        /**
         * Builds airports/pk/{id}, which is matched by remote airport_id read from segment 2.
         */
        public static Uri buildAirportPkUri(final int airportId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(airportId))
                    .build();
        }

        /**
         * Builds airports/pk/{id}/bookmark, which selects the airport left-joined with its
         * bookmark and default photo.
         */
        public static Uri buildAirportPkBookmarkUri(final int airportId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(airportId))
                    .appendPath(PATH_BOOKMARK)
                    .build();
        }

        /**
         * Builds airports/code/{code}. getSelection compares the code case-insensitively.
         */
        public static Uri buildAirportCodeUri(final String airportCode) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_CODE)
                    .appendPath(airportCode)
                    .build();
        }

        /**
         * Builds airports/{id}/bookmarks, which selects the bookmark rows for this airport.
         */
        public static Uri buildBookmarksUri(final int airportId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(airportId))
                    .appendPath(PATH_BOOKMARKS)
                    .build();
        }

        /**
         * Builds airports/{id}/checkpoints, which selects checkpoints with the newest wait time
         * and their zone name.
         */
        public static Uri buildCheckpointsUri(final int airportId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(airportId))
                    .appendPath(PATH_CHECKPOINTS)
                    .build();
        }

        /**
         * The sync form of the checkpoint URI returns plain checkpoint rows, without the wait-time
         * subqueries or the zone join.
         */
        public static Uri buildCheckpointsSyncUri(final int airportId) {
            return buildCheckpointsUri(airportId).buildUpon()
                    .appendPath(PATH_SYNC)
                    .build();
        }

        /**
         * Builds airports/{id}/photos, which selects photos owned by this airport.
         */
        public static Uri buildPhotosUri(final int airportId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(airportId))
                    .appendPath(PATH_PHOTOS)
                    .build();
        }

        /**
         * Builds airports/{id}/reviews, which selects every review of the airport, drafts
         * included.
         */
        public static Uri buildReviewsUri(final int airportId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(airportId))
                    .appendPath(PATH_REVIEWS)
                    .build();
        }

        /**
         * Appends ratings, which selects the airport's non-draft reviews with a nonzero rating.
         */
        public static Uri buildRatingsUri(final int airportId) {
            return buildReviewsUri(airportId).buildUpon()
                    .appendPath(PATH_RATINGS)
                    .build();
        }

        /**
         * Appends tips, which selects the airport's non-draft reviews with rating 0.
         */
        public static Uri buildTipsUri(final int airportId) {
            return buildReviewsUri(airportId).buildUpon()
                    .appendPath(PATH_TIPS)
                    .build();
        }

        /**
         * This builder is the base for the food, shops and services, ads and sync variants below,
         * each of which appends one word to the URI before it. For example, airport 12 gives
         * airports/12/servicelocations/food/ads.
         */
        public static Uri buildServiceLocationsUri(final int airportId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(airportId))
                    .appendPath(PATH_SERVICE_LOCATIONS)
                    .build();
        }

        /**
         * Selects all of the airport's locations with ad_count > 0.
         */
        public static Uri buildServiceLocationsAdsUri(final int airportId) {
            return buildServiceLocationsUri(airportId).buildUpon()
                    .appendPath(PATH_ADS)
                    .build();
        }

        /**
         * The sync form selects plain service_locations rows for the airport, without the zone
         * join.
         */
        public static Uri buildServiceLocationsSyncUri(final int airportId) {
            return buildServiceLocationsUri(airportId).buildUpon()
                    .appendPath(PATH_SYNC)
                    .build();
        }

        /**
         * The food variant is then extended by buildServiceLocationsFoodAdsUri. The shops and
         * services builders below follow the same two-step shape.
         */
        public static Uri buildServiceLocationsFoodUri(final int airportId) {
            return buildServiceLocationsUri(airportId).buildUpon()
                    .appendPath(PATH_FOOD)
                    .build();
        }

        public static Uri buildServiceLocationsFoodAdsUri(final int airportId) {
            return buildServiceLocationsFoodUri(airportId).buildUpon()
                    .appendPath(PATH_ADS)
                    .build();
        }

        public static Uri buildServiceLocationsShopsUri(final int airportId) {
            return buildServiceLocationsUri(airportId).buildUpon()
                    .appendPath(PATH_SHOPS)
                    .build();
        }

        public static Uri buildServiceLocationsShopsAdsUri(final int airportId) {
            return buildServiceLocationsShopsUri(airportId).buildUpon()
                    .appendPath(PATH_ADS)
                    .build();
        }

        public static Uri buildServiceLocationsServicesUri(final int airportId) {
            return buildServiceLocationsUri(airportId).buildUpon()
                    .appendPath(PATH_SERVICES)
                    .build();
        }

        public static Uri buildServiceLocationsServicesAdsUri(final int airportId) {
            return buildServiceLocationsServicesUri(airportId).buildUpon()
                    .appendPath(PATH_ADS)
                    .build();
        }

        /**
         * The query is appended after search, so it lands in segment 4, where getSelection reads
         * it.
         */
        public static Uri buildServiceLocationsSearchUri(final int airportId, String query) {
            return buildServiceLocationsUri(airportId).buildUpon()
                    .appendPath(PATH_SEARCH)
                    .appendPath(query)
                    .build();
        }

        /**
         * Builds airports/{id}/zones, which selects top-level zones with an average wait time. The
         * sync variant below selects every zone of the airport, child zones included.
         */
        public static Uri buildZonesUri(final int airportId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(airportId))
                    .appendPath(PATH_ZONES)
                    .build();
        }

        /**
         * This is the form the AIRPORT_ID_ZONES_SYNC case in Zones.getSelection handles.
         */
        public static Uri buildZonesSyncUri(final int airportId) {
            return buildZonesUri(airportId).buildUpon()
                    .appendPath(PATH_SYNC)
                    .build();
        }

        /**
         * id maps to airport_id; the other elements keep their names apart from the v2 suffix on
         * one venue element.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("city", CITY);
            elementToColumnMappings.put("code", CODE);
            elementToColumnMappings.put("name", NAME);
            elementToColumnMappings.put("state", STATE);
            elementToColumnMappings.put("country", COUNTRY);
            elementToColumnMappings.put("latitude", LATITUDE);
            elementToColumnMappings.put("longitude", LONGITUDE);
            elementToColumnMappings.put("id", AIRPORT_ID);
            elementToColumnMappings.put("map_image_url", MAP_IMAGE_URL);
            elementToColumnMappings.put("foursquare_v2_venue_id", FOURSQUARE_VENUE_ID);
            elementToColumnMappings.put("map_pdf_url", MAP_PDF_URL);
            elementToColumnMappings.put("average_rating", AVERAGE_RATING);
            elementToColumnMappings.put("default_photo_id", DEFAULT_PHOTO_ID);
            elementToColumnMappings.put("gowalla_spot_id", GOWALLA_SPOT_ID);
            elementToColumnMappings.put("facebook_place_id", FACEBOOK_PLACE_ID);
            elementToColumnMappings.put("reviews_enabled", REVIEWS_ENABLED);
            elementToColumnMappings.put("sharing_url", SHARING_URL);
            elementToColumnMappings.put("rating_count", RATING_COUNT);
            elementToColumnMappings.put("photo_count", PHOTO_COUNT);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "airport";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        /**
         * Resolves "id" to airport_id through the map.
         */
        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Maps the matched code to the airports table, the search join or the bookmark join, with
         * filters by segment. A code with no case leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                // Selects airports referenced as a departure or arrival by any segment. The
                // segments only feed the IN list, so each airport row appears once however many
                // segments use it.
                case GGUriMatcher.AIRPORTS_TRIPS:
                    selectionBuilder.table(AIRPORTS_TABLE)
                            .where(AIRPORT_ID + " IN (SELECT " + Segments.DEPARTURE_AIRPORT_ID + " FROM " + Segments.SEGMENTS_TABLE + " UNION SELECT " + Segments.ARRIVAL_AIRPORT_ID + " FROM " + Segments.SEGMENTS_TABLE + ")");
                    break;
                // Uses IN rather than a join, so an airport with several bookmarks still appears
                // once.
                case GGUriMatcher.AIRPORTS_BOOKMARKS:
                    selectionBuilder.table(AIRPORTS_TABLE)
                            .where(AIRPORT_ID + " IN (SELECT " + Bookmarks.BOOKMARKABLE_ID + " FROM " + Bookmarks.BOOKMARKS_TABLE + " WHERE " + Bookmarks.BOOKMARKABLE_TYPE + "=?)", "Airport");
                    break;
                // Both codes select the whole table without filtering.
                case GGUriMatcher.AIRPORTS:
                case GGUriMatcher.AIRPORT_IDS:
                    selectionBuilder.table(AIRPORTS_TABLE);
                    break;
                // The codes arrive comma-joined in segment 2 and are split back into the list
                // passed to whereColumnIn.
                case GGUriMatcher.AIRPORTS_CLOSEST:
                    final String airportCodes = uri.getPathSegments().get(2);
                    selectionBuilder.table(AIRPORTS_TABLE)
                            .whereColumnIn(CODE, TextUtils.split(airportCodes, ","));
                    break;
                // Prefix search: "san fr" becomes "san* && fr*". Outer spaces are trimmed before
                // splitting.
                case GGUriMatcher.AIRPORTS_SEARCH:
                    final String query = uri.getPathSegments().get(2);
                    selectionBuilder.table(AIRPORTS_SEARCH_JOIN_AIRPORTS_TABLE);
                    String[] queryTerms = query.trim().split(" ");
                    for (int i = 0; i < queryTerms.length; i++) {
                        queryTerms[i] = String.format("%s*", queryTerms[i]);
                    }
                    // body is left unqualified because only the search table has that column.
                    selectionBuilder.where("body MATCH ?", TextUtils.join(" && ", queryTerms));
                    break;
                // Selects the local airport row by _ID from segment 1.
                case GGUriMatcher.AIRPORT_ID:
                    selectionBuilder.table(AIRPORTS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                // Selects by remote airport_id from segment 2.
                case GGUriMatcher.AIRPORT_PK:
                    selectionBuilder.table(AIRPORTS_TABLE)
                            .where(AIRPORT_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Runs the outer bookmark and photo join for one airport, keyed by the remote id
                // in segment 2.
                case GGUriMatcher.AIRPORT_PK_BOOKMARK:
                    selectionBuilder.table(AIRPORTS_OUTER_JOIN_BOOKMARKS_TABLE)
                            .where(AIRPORT_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Both sides are lowercased, so "abc" and "ABC" in the URI select the same
                // airport.
                case GGUriMatcher.AIRPORT_CODE:
                    selectionBuilder.table(AIRPORTS_TABLE)
                            .where("lower(" + Airports.CODE + ")=?", uri.getPathSegments().get(2).toLowerCase());
                    break;
            }

            // For a code with no case, the builder is returned without a table.
            return selectionBuilder;
        }
    }

    /**
     * These are the zone column names. average_wait_time is not stored; it is computed by the
     * airport zone list.
     */
    public interface ZonesColumns {
        String ZONE_ID = "zone_id";
        String NAME = "name";
        String AIRPORT_ID = "airport_id";
        /**
         * parent_id links a child zone to its parent. Top-level zones have parent_id NULL, which
         * the airport zone list filters on.
         */
        String PARENT_ID = "parent_id";
        String SECURE_AREA_ID = "secure_area_id";
        String AVERAGE_RATING = "average_rating";
        String MAP_IMAGE_URL = "map_image_url";
        String MAP_PDF_URL = "map_pdf_url";
        String DEFAULT_PHOTO_ID = "default_photo_id";
        String FOURSQUARE_VENUE_ID = "foursquare_venue_id";
        String GOWALLA_SPOT_ID = "gowalla_spot_id";
        String FACEBOOK_PLACE_ID = "facebook_place_id";
        String SHARING_URL = "sharing_url";
        String REVIEWS_ENABLED = "reviews_enabled";
        String RATING_COUNT = "rating_count";
        /**
         * This is an alias filled by AVG over the joined wait times. It has no remote element.
         */
        String AVERAGE_WAIT_TIME = "average_wait_time";
    }

    /**
     * Zones form a one-level tree under each airport. Top-level zones are listed with an average
     * of recent checkpoint wait times.
     */
    public static final class Zones implements ZonesColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ZONES).build();

        public static final String ZONES_TABLE = "zones";
        /**
         * Checkpoints join zones on secure_area_id. A wait time joins only if created_at, taken in
         * milliseconds and divided by 1000, lies within the lookback window from now. For example,
         * a time 3 days old is 259,200 s old, under 604,800, so it counts, while one 8 days old
         * does not join. Both joins are LEFT, so zones with no checkpoints or no recent times
         * still appear.
         */
        public static final String ZONES_JOIN_CHECKPOINTS_JOIN_WAIT_TIMES_TABLE =
                ZONES_TABLE + " LEFT OUTER JOIN " + Checkpoints.CHECKPOINTS_TABLE + " ON " + ZONES_TABLE + "." + SECURE_AREA_ID + " = " + Checkpoints.CHECKPOINTS_TABLE + "." + Checkpoints.SECURE_AREA_ID +
                        " LEFT OUTER JOIN " + WaitTimes.WAIT_TIMES_TABLE + " ON " + Checkpoints.CHECKPOINTS_TABLE + "." + Checkpoints.CHECKPOINT_ID + " = " + WaitTimes.WAIT_TIMES_TABLE + "." + WaitTimes.CHECKPOINT_ID + " AND (strftime('%s', 'now') - (" + WaitTimes.WAIT_TIMES_TABLE + "." + WaitTimesColumns.CREATED_AT + "/1000)) <= " + Zones.AVERAGE_WAIT_TIME_LOOKBACK_SECONDS;

        /**
         * This is 604,800 seconds (7 × 24 × 60 × 60), seven days. It is inlined as a compile-time
         * constant, so the join string above can use it before its declaration.
         */
        public static final long AVERAGE_WAIT_TIME_LOOKBACK_SECONDS = 7 * 24 * 60 * 60;

        /**
         * The name is qualified because the checkpoint join also brings a name column.
         */
        public static final String DEFAULT_SORT_ORDER = Zones.ZONES_TABLE + "." + NAME;


        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.zone";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.zone";

        /**
         * Builds zones/pk/{id}, which is matched by remote zone_id from segment 2. The review and
         * geotag path builders use it to find a zone's airport.
         */
        public static Uri buildZonePkUri(final int zoneId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(zoneId))
                    .build();
        }

        /**
         * Builds zones/{id}/reviews, which selects every review of the zone; the ratings and tips
         * forms below append one word.
         */
        public static Uri buildReviewsUri(final int zoneId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(zoneId))
                    .appendPath(PATH_REVIEWS)
                    .build();
        }

        public static Uri buildRatingsUri(final int zoneId) {
            return buildReviewsUri(zoneId).buildUpon()
                    .appendPath(PATH_RATINGS)
                    .build();
        }

        public static Uri buildTipsUri(final int zoneId) {
            return buildReviewsUri(zoneId).buildUpon()
                    .appendPath(PATH_TIPS)
                    .build();
        }

        /**
         * This builder is the base for the zone's location variants, mirroring the airport
         * builders. Their selections include locations in the zone's direct child zones.
         */
        public static Uri buildServiceLocationsUri(final int zoneId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(zoneId))
                    .appendPath(PATH_SERVICE_LOCATIONS)
                    .build();
        }

        public static Uri buildServiceLocationsAdsUri(final int zoneId) {
            return buildServiceLocationsUri(zoneId).buildUpon()
                    .appendPath(PATH_ADS)
                    .build();
        }

        /**
         * The sync form selects plain service_locations rows in the zone or its direct children,
         * without the zone join.
         */
        public static Uri buildServiceLocationsSyncUri(final int zoneId) {
            return buildServiceLocationsUri(zoneId).buildUpon()
                    .appendPath(PATH_SYNC)
                    .build();
        }

        public static Uri buildServiceLocationsFoodUri(final int zoneId) {
            return buildServiceLocationsUri(zoneId).buildUpon()
                    .appendPath(PATH_FOOD)
                    .build();
        }

        public static Uri buildServiceLocationsFoodAdsUri(final int zoneId) {
            return buildServiceLocationsFoodUri(zoneId).buildUpon()
                    .appendPath(PATH_ADS)
                    .build();
        }

        public static Uri buildServiceLocationsShopsUri(final int zoneId) {
            return buildServiceLocationsUri(zoneId).buildUpon()
                    .appendPath(PATH_SHOPS)
                    .build();
        }

        public static Uri buildServiceLocationsShopsAdsUri(final int zoneId) {
            return buildServiceLocationsShopsUri(zoneId).buildUpon()
                    .appendPath(PATH_ADS)
                    .build();
        }

        public static Uri buildServiceLocationsServicesUri(final int zoneId) {
            return buildServiceLocationsUri(zoneId).buildUpon()
                    .appendPath(PATH_SERVICES)
                    .build();
        }

        public static Uri buildServiceLocationsServicesAdsUri(final int zoneId) {
            return buildServiceLocationsServicesUri(zoneId).buildUpon()
                    .appendPath(PATH_ADS)
                    .build();
        }

        /**
         * The query is appended after search, so it lands in segment 4, as the zone search case
         * expects.
         */
        public static Uri buildServiceLocationsSearchUri(final int zoneId, String query) {
            return buildServiceLocationsUri(zoneId).buildUpon()
                    .appendPath(PATH_SEARCH)
                    .appendPath(query)
                    .build();
        }

        /**
         * id maps to zone_id. parent_id is stored as given, and the airport zone list relies on it
         * being NULL for top-level zones.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("name", NAME);
            elementToColumnMappings.put("airport_id", AIRPORT_ID);
            elementToColumnMappings.put("parent_id", PARENT_ID);
            elementToColumnMappings.put("id", ZONE_ID);
            elementToColumnMappings.put("secure_area_id", SECURE_AREA_ID);
            elementToColumnMappings.put("map_image_url", MAP_IMAGE_URL);
            elementToColumnMappings.put("map_pdf_url", MAP_PDF_URL);
            elementToColumnMappings.put("average_rating", AVERAGE_RATING);
            elementToColumnMappings.put("default_photo_id", DEFAULT_PHOTO_ID);
            elementToColumnMappings.put("foursquare_v2_venue_id", FOURSQUARE_VENUE_ID);
            elementToColumnMappings.put("gowalla_spot_id", GOWALLA_SPOT_ID);
            elementToColumnMappings.put("facebook_place_id", FACEBOOK_PLACE_ID);
            elementToColumnMappings.put("reviews_enabled", REVIEWS_ENABLED);
            elementToColumnMappings.put("sharing_url", SHARING_URL);
            elementToColumnMappings.put("rating_count", RATING_COUNT);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "zone";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Maps the matched code to the zones table or to the wait-time join. A code with no case
         * leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                // Both codes select the whole table without filtering.
                case GGUriMatcher.ZONES:
                case GGUriMatcher.ZONE_IDS:
                    selectionBuilder.table(ZONES_TABLE);
                    break;
                // airports/{id}/zones/sync, as built by Airports.buildZonesSyncUri.
                case GGUriMatcher.AIRPORT_ID_ZONES_SYNC:
                    selectionBuilder.table(ZONES_TABLE)
                            .where(AIRPORT_ID + "=?", uri.getPathSegments().get(1));
                    break;
                // Selects top-level zones only (parent_id IS NULL), grouped by zone name.
                // average_wait_time is AVG over the joined recent estimated_time_minutes, and it
                // is NULL when no time joins. The qualifiers are needed because checkpoints and
                // wait_times also have airport_id.
                case GGUriMatcher.AIRPORT_ID_ZONES:
                    selectionBuilder.table(ZONES_JOIN_CHECKPOINTS_JOIN_WAIT_TIMES_TABLE)
                    .map(AVERAGE_WAIT_TIME, "AVG(" + WaitTimes.WAIT_TIMES_TABLE + "." + WaitTimes.ESTIMATED_TIME_MINUTES + ")")
                    .where(Zones.ZONES_TABLE + "." + AIRPORT_ID + "=? AND " + Zones.ZONES_TABLE + "." + PARENT_ID + " IS NULL", uri.getPathSegments().get(1))
                    .groupBy(ZONES_TABLE + "." + NAME);
                    break;
                // Selects the local zone row by _ID from segment 1.
                case GGUriMatcher.ZONE_ID:
                    selectionBuilder.table(ZONES_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                // Selects by remote zone_id from segment 2.
                case GGUriMatcher.ZONE_PK:
                    selectionBuilder.table(ZONES_TABLE)
                            .where(Zones.ZONE_ID + "=?", uri.getPathSegments().get(2));
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * These are the user column names. Every one of them has an element in
     * getElementToColumnMappings.
     */
    public interface UsersColumns {
        String USER_ID = "user_id";
        String LOGIN = "login";
        String EMAIL_ADDRESS = "email_address";
        String TWITTER_USERNAME = "twitter_username";
        String TWITTER_OAUTH_TOKEN = "twitter_oauth_token";
        String TWITTER_OAUTH_SECRET = "twitter_oauth_secret";
        String FOURSQUARE_OAUTH_TOKEN = "foursquare_oauth_token";
        String FOURSQUARE_OAUTH_SECRET = "foursquare_oauth_secret";
        String TRIPIT_OAUTH_TOKEN = "tripit_oauth_token";
        String TRIPIT_OAUTH_SECRET = "tripit_oauth_secret";
        String GOWALLA_OAUTH_TOKEN = "gowalla_oauth_token";
        String GOWALLA_REFRESH_TOKEN = "gowalla_refresh_token";
        String KAYAK_AUTH_TOKEN = "kayak_auth_token";
        String KAYAK_SESSION_ID = "kayak_session_id";
        String KAYAK_CLUSTER_ID = "kayak_cluster_id";
        /**
         * The emails_allowed element keeps the same name as the column.
         */
        String EMAILS_ALLOWED = "emails_allowed";
        String DEVICE_MODEL = "device_model";
        String DEVICE_NAME = "device_name";
        String SYSTEM_NAME = "system_name";
        String SYSTEM_VERSION = "system_version";
        String UDID = "udid";
        String ACCESS_TOKEN = "access_token";
        String FACEBOOK_ID = "facebook_id";
        String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
        String FACEBOOK_ACCESS_EXPIRES_ON = "facebook_access_expires_on";
    }

    /**
     * Users are stored in one table. Reviews and scores join it on user_id.
     */
    public static final class Users implements UsersColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERS).build();

        public static final String USERS_TABLE = "users";

        /**
         * Users are sorted by login.
         */
        public static final String DEFAULT_SORT_ORDER = LOGIN;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.user";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.user";

        /**
         * Builds users/{rowId}, which addresses the local _ID, unlike buildUserPkUri.
         */
        public static Uri buildUserUri(final int rowId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(rowId))
                    .build();
        }

        /**
         * Builds users/pk/{id}, which is matched by remote user_id from segment 2.
         */
        public static Uri buildUserPkUri(final int userId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(userId))
                    .build();
        }

        /**
         * Maps each remote element to its column, mostly under the same name. The exceptions are
         * id → user_id, single_access_token → access_token, and one oauth token element that
         * carries a _key suffix the column drops.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("id", USER_ID);
            elementToColumnMappings.put("login", LOGIN);
            elementToColumnMappings.put("email_address", EMAIL_ADDRESS);
            elementToColumnMappings.put("twitter_username", TWITTER_USERNAME);
            elementToColumnMappings.put("twitter_oauth_token_key", TWITTER_OAUTH_TOKEN);
            elementToColumnMappings.put("twitter_oauth_secret", TWITTER_OAUTH_SECRET);
            elementToColumnMappings.put("foursquare_oauth_token", FOURSQUARE_OAUTH_TOKEN);
            elementToColumnMappings.put("foursquare_oauth_secret", FOURSQUARE_OAUTH_SECRET);
            elementToColumnMappings.put("tripit_oauth_token", TRIPIT_OAUTH_TOKEN);
            elementToColumnMappings.put("tripit_oauth_secret", TRIPIT_OAUTH_SECRET);
            elementToColumnMappings.put("gowalla_oauth_token", GOWALLA_OAUTH_TOKEN);
            elementToColumnMappings.put("gowalla_refresh_token", GOWALLA_REFRESH_TOKEN);
            elementToColumnMappings.put("kayak_auth_token", KAYAK_AUTH_TOKEN);
            elementToColumnMappings.put("kayak_session_id", KAYAK_SESSION_ID);
            elementToColumnMappings.put("kayak_cluster_id", KAYAK_CLUSTER_ID);
            elementToColumnMappings.put("emails_allowed", EMAILS_ALLOWED);
            elementToColumnMappings.put("device_model", DEVICE_MODEL);
            elementToColumnMappings.put("device_name", DEVICE_NAME);
            elementToColumnMappings.put("system_name", SYSTEM_NAME);
            elementToColumnMappings.put("system_version", SYSTEM_VERSION);
            elementToColumnMappings.put("udid", UDID);
            elementToColumnMappings.put("facebook_id", FACEBOOK_ID);
            elementToColumnMappings.put("facebook_access_token", FACEBOOK_ACCESS_TOKEN);
            elementToColumnMappings.put("facebook_access_expires_on", FACEBOOK_ACCESS_EXPIRES_ON);
            // The element is named single_access_token, but the column is access_token.
            elementToColumnMappings.put("single_access_token", ACCESS_TOKEN);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "user";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Maps the matched code to the users table. A code with no case leaves the builder without
         * a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.USERS:
                case GGUriMatcher.USER_IDS:
                    selectionBuilder.table(USERS_TABLE);
                    break;
                case GGUriMatcher.USER_ID:
                    selectionBuilder.table(USERS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.USER_PK:
                    selectionBuilder.table(USERS_TABLE)
                            .where(USER_ID + "=?", uri.getPathSegments().get(2));
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * These are the wait time column names. A wait time links a checkpoint, a zone and an airport.
     */
    public interface WaitTimesColumns {
        String WAIT_TIME_ID = "wait_time_id";
        String USER_ID = "user_id";
        String CHECKPOINT_ID = "checkpoint_id";
        String AIRPORT_ID = "airport_id";
        String ZONE_ID = "zone_id";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        /**
         * Both the airport checkpoint list and the zone averages read this column.
         */
        String ESTIMATED_TIME_MINUTES = "estimated_time_minutes";
        String PREDICTED_DURATION_MINUTES = "predicted_duration_minutes";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String HORIZONTAL_ACCURACY = "horizontal_accuracy";
        /**
         * The zones join divides created_at by 1000 before comparing it with seconds, so it is
         * stored in milliseconds. The checkpoint subqueries sort by it.
         */
        String CREATED_AT = "created_at";
    }

    /**
     * Wait times are stored in one table and selected by checkpoint. Checkpoints and zones read
     * them through subqueries and joins.
     */
    public static final class WaitTimes implements WaitTimesColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_WAIT_TIMES).build();

        public static final String WAIT_TIMES_TABLE = "wait_times";

        /**
         * Rows are sorted by remote wait time id.
         */
        public static final String DEFAULT_SORT_ORDER = WAIT_TIME_ID;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.waittime";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.waittime";

        /**
         * Builds waittimes/pk/{id}, which is matched by remote wait_time_id from segment 2.
         */
        public static Uri buildWaitTimePkUri(final int waitTimeId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(waitTimeId))
                    .build();
        }

        /**
         * Formats a checkpoint's wait-times path from the builder's first row. The builder must
         * expose airport_id, checkpoint_id and zone_id. When there is no row, the method returns
         * null.
         */
        public static String buildCheckpointWaitTimesResourcePath(SelectionBuilder selectionBuilder, SQLiteDatabase database) {
            final String[] projection = new String[] { BaseColumns._ID, ServiceLocationsColumns.AIRPORT_ID, CheckpointsColumns.CHECKPOINT_ID, ZonesColumns.ZONE_ID };
            final Cursor cursor = selectionBuilder.query(database, projection, null);
            String resourcePath = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int airportId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.AIRPORT_ID));
                        int checkpointId = cursor.getInt(cursor.getColumnIndexOrThrow(CheckpointsColumns.CHECKPOINT_ID));
                        int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow(ZonesColumns.ZONE_ID));
                        // The zone goes before the checkpoint in the path, although checkpoint_id
                        // is read second. For example, airport 12, checkpoint 40 and zone 3 give
                        // /airports/12/zones/3/checkpoints/40/wait_times.json.
                        resourcePath = String.format("/airports/%d/zones/%d/checkpoints/%d/wait_times.json", airportId, zoneId, checkpointId);
                    }
                } finally {
                    cursor.close();
                }
            }
            return resourcePath;
        }

        /**
         * id maps to wait_time_id, and horizontal_accuracy_reading loses its suffix; the other
         * elements keep their names.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("id", WAIT_TIME_ID);
            elementToColumnMappings.put("user_id", USER_ID);
            elementToColumnMappings.put("airport_id", AIRPORT_ID);
            elementToColumnMappings.put("zone_id", ZONE_ID);
            elementToColumnMappings.put("checkpoint_id", CHECKPOINT_ID);
            elementToColumnMappings.put("start_time", START_TIME);
            elementToColumnMappings.put("end_time", END_TIME);
            elementToColumnMappings.put("estimated_time_minutes", ESTIMATED_TIME_MINUTES);
            elementToColumnMappings.put("predicted_duration_minutes", PREDICTED_DURATION_MINUTES);
            elementToColumnMappings.put("longitude", LONGITUDE);
            elementToColumnMappings.put("latitude", LATITUDE);
            elementToColumnMappings.put("horizontal_accuracy_reading", HORIZONTAL_ACCURACY);
            elementToColumnMappings.put("created_at", CREATED_AT);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "wait_time";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Maps the matched code to the wait_times table with an id or checkpoint filter. A code
         * with no case leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.WAITTIMES:
                case GGUriMatcher.WAITTIME_IDS:
                    selectionBuilder.table(WAIT_TIMES_TABLE);
                    break;
                // Selects the local row by _ID from segment 1.
                case GGUriMatcher.WAITTIME_ID:
                    selectionBuilder.table(WAIT_TIMES_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                // Selects by remote wait_time_id from segment 2.
                case GGUriMatcher.WAITTIME_PK:
                    selectionBuilder.table(WAIT_TIMES_TABLE)
                            .where(WaitTimes.WAIT_TIME_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Selects the wait times of one checkpoint, from checkpoints/{id}/waittimes with
                // the id in segment 1.
                case GGUriMatcher.CHECKPOINT_ID_WAITTIMES:
                    selectionBuilder.table(WAIT_TIMES_TABLE)
                            .where(WaitTimes.CHECKPOINT_ID + "=?", uri.getPathSegments().get(1));
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * These are the score column names. A score records points for an event, optionally at an
     * airport.
     */
    public interface ScoresColumns {
        String SCORE_ID = "score_id";
        String USER_ID = "user_id";
        String AIRPORT_ID = "airport_id";
        String EVENT = "event";
        String POINTS = "points";
        String CREATED_AT = "created_at";
    }

    /**
     * Scores are stored in one table. The current-user view joins users and airports.
     */
    public static final class Scores implements ScoresColumns, BaseColumns
    {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SCORES).build();
        /**
         * scores/currentuser joins users with an inner join and airports with a left join, so
         * scores without an airport still appear.
         */
        public static final Uri USER_SCORES_URI = CONTENT_URI.buildUpon().appendPath(PATH_CURRENT_USER).build();

        public static final String SCORES_TABLE = "scores";
        /**
         * A score is dropped only when its user_id has no users row; a missing airport just gives
         * NULL airport columns.
         */
        public static final String SCORES_JOIN_USERS_JOIN_AIRPORTS_TABLE =
                SCORES_TABLE + " INNER JOIN " + Users.USERS_TABLE + " ON " + SCORES_TABLE + "." + USER_ID + " = " + Users.USERS_TABLE + "." + Users.USER_ID +
                        " LEFT OUTER JOIN " + Airports.AIRPORTS_TABLE + " ON " + SCORES_TABLE + "." + Scores.AIRPORT_ID + " = " + Airports.AIRPORTS_TABLE + "." + Airports.AIRPORT_ID;

        /**
         * Newest scores come first.
         */
        public static final String DEFAULT_SORT_ORDER = CREATED_AT + " DESC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.score";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.score";

        /**
         * Builds scores/pk/{id}, which is matched by remote score_id from segment 2.
         */
        public static Uri buildScorePkUri(final int scoreId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(scoreId))
                    .build();
        }

        /**
         * id maps to score_id; the other elements keep their names.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<String, String>();
            elementToColumnMappings.put("id", SCORE_ID);
            elementToColumnMappings.put("user_id", USER_ID);
            elementToColumnMappings.put("airport_id", AIRPORT_ID);
            elementToColumnMappings.put("event", EVENT);
            elementToColumnMappings.put("points", POINTS);
            elementToColumnMappings.put("created_at", CREATED_AT);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "score";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Maps the matched code to the scores table or the user join. A code with no case leaves
         * the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.SCORES:
                case GGUriMatcher.SCORE_IDS:
                    selectionBuilder.table(SCORES_TABLE);
                    break;
                // There is no WHERE clause here; the inner join with users is the only
                // restriction.
                case GGUriMatcher.SCORES_CURRENT_USER:
                    selectionBuilder.table(SCORES_JOIN_USERS_JOIN_AIRPORTS_TABLE);
                    break;
                case GGUriMatcher.SCORE_ID:
                    selectionBuilder.table(SCORES_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.SCORE_PK:
                    selectionBuilder.table(SCORES_TABLE)
                            .where(SCORE_ID + "=?", uri.getPathSegments().get(2));
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * These are the trip column names. A trip groups segments through trip_id.
     */
    public interface TripsColumns {
        String TRIP_ID = "trip_id";
        String USER_ID = "user_id";
        String NAME = "name";
        String START_DATE = "start_date";
        String END_DATE = "end_date";
        /**
         * The element name and the column name are the same here.
         */
        String TRIP_VENDOR = "trip_vendor";
        String CONFIRMATION_NUMBER = "confirmation_number";
    }

    /**
     * Trips are stored in one table. Their segments are reached through Segments and
     * trips/segments.
     */
    public static final class Trips implements TripsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TRIPS).build();
        /**
         * trips/segments selects every segment inner-joined with its trip.
         */
        public static final Uri SEGMENTS_URI = CONTENT_URI.buildUpon().appendPath(PATH_SEGMENTS).build();

        /**
         * The segments join references this table name in its ON clause.
         */
        public static final String TRIPS_TABLE = "trips";

        public static final String DEFAULT_SORT_ORDER = NAME;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.trip";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.trip";

        /**
         * id maps to trip_id; the other elements keep their names.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<>();
            elementToColumnMappings.put("id", TRIP_ID);
            elementToColumnMappings.put("user_id", USER_ID);
            elementToColumnMappings.put("name", NAME);
            elementToColumnMappings.put("start_date", START_DATE);
            elementToColumnMappings.put("end_date", END_DATE);
            elementToColumnMappings.put("trip_vendor", TRIP_VENDOR);
            elementToColumnMappings.put("confirmation_number", CONFIRMATION_NUMBER);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "trip";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        /**
         * Resolves "id" to trip_id through the map.
         */
        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Builds trips/pk/{id}, which is matched by remote trip_id from segment 2.
         */
        public static Uri buildTripPkUri(final int tripId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(tripId))
                    .build();
        }

        /**
         * Maps the matched code to the trips table. A code with no case leaves the builder without
         * a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.TRIPS:
                case GGUriMatcher.TRIP_IDS:
                    selectionBuilder.table(TRIPS_TABLE);
                    break;
                case GGUriMatcher.TRIP_ID:
                    selectionBuilder.table(TRIPS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.TRIP_PK:
                    selectionBuilder.table(TRIPS_TABLE)
                            .where(TRIP_ID + "=?", uri.getPathSegments().get(2));
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * These are the segment column names. Each segment belongs to a trip and a leg and names its
     * departure and arrival airports.
     */
    public interface SegmentsColumns {
        String SEGMENT_ID = "segment_id";
        String LEG_ID = "leg_id";
        String TRIP_ID = "trip_id";
        String DEPARTURE_TIME = "departure_time";
        String ARRIVAL_TIME = "arrival_time";
        String DEPARTURE_TIMEZONE = "departure_timezone";
        String ARRIVAL_TIMEZONE = "arrival_timezone";
        /**
         * Airports.getSelection reads the departure and arrival airport ids for the
         * airports-with-trips list.
         */
        String DEPARTURE_AIRPORT_ID = "departure_airport_id";
        String ARRIVAL_AIRPORT_ID = "arrival_airport_id";
        String DEPARTURE_ZONE_ID = "departure_zone_id";
        String ARRIVAL_ZONE_ID = "arrival_zone_id";
        String AIRLINE_NAME = "airline_name";
        String FLIGHT_NUMBER = "flight_number";
        String SEAT_NUMBERS = "seat_numbers";
        String DISTANCE = "distance";
        String DURATION = "duration";
        String CHECK_IN_URL = "check_in_url";
        String STOPS = "stops";
        String OPERATING_AIRLINE_NAME = "operating_airline_name";
        String OPERATING_FLIGHT_NUMBER = "operating_flight_number";
        String DEPARTURE_CITY = "departure_city";
        String DEPARTURE_AIRPORT_CODE = "departure_airport_code";
        String DEPARTURE_GATE_NAME = "departure_gate_name";
        String DEPARTURE_TERMINAL_NAME = "departure_terminal_name";
        String ARRIVAL_CITY = "arrival_city";
        String ARRIVAL_AIRPORT_CODE = "arrival_airport_code";
        String ARRIVAL_GATE_NAME = "arrival_gate_name";
        String ARRIVAL_TERMINAL_NAME = "arrival_terminal_name";
    }

    /**
     * Segments are selected alone, by trip and id, or joined with their trip.
     */
    public static final class Segments implements SegmentsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SEGMENTS).build();

        public static final String SEGMENTS_TABLE = "segments";
        /**
         * This is an inner join, so a segment whose trip row is missing is left out.
         */
        public static final String SEGMENTS_JOIN_TRIPS_TABLE = SEGMENTS_TABLE + " INNER JOIN " + Trips.TRIPS_TABLE + " ON " + SEGMENTS_TABLE + "." + TRIP_ID + " = " + Trips.TRIPS_TABLE + "." + Trips.TRIP_ID;

        /**
         * The order is qualified because trips also has trip_id. It sorts by trip, then by
         * departure time within a trip.
         */
        public static final String TRIP_SORT_ORDER = SEGMENTS_TABLE + "." + TRIP_ID + ", " + SEGMENTS_TABLE + "." + DEPARTURE_TIME;

        /**
         * This unqualified version is for queries on segments alone.
         */
        public static final String DEFAULT_SORT_ORDER = TRIP_ID + ", " + DEPARTURE_TIME;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.segment";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.segment";

        /**
         * id maps to segment_id; the other elements keep their names.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<>();
            elementToColumnMappings.put("id", SEGMENT_ID);
            elementToColumnMappings.put("trip_id", TRIP_ID);
            elementToColumnMappings.put("leg_id", LEG_ID);
            elementToColumnMappings.put("departure_time", DEPARTURE_TIME);
            elementToColumnMappings.put("arrival_time", ARRIVAL_TIME);
            elementToColumnMappings.put("departure_timezone", DEPARTURE_TIMEZONE);
            elementToColumnMappings.put("arrival_timezone", ARRIVAL_TIMEZONE);
            elementToColumnMappings.put("departure_airport_id", DEPARTURE_AIRPORT_ID);
            elementToColumnMappings.put("arrival_airport_id", ARRIVAL_AIRPORT_ID);
            elementToColumnMappings.put("departure_zone_id", DEPARTURE_ZONE_ID);
            elementToColumnMappings.put("arrival_zone_id", ARRIVAL_ZONE_ID);
            elementToColumnMappings.put("airline_name", AIRLINE_NAME);
            elementToColumnMappings.put("flight_number", FLIGHT_NUMBER);
            elementToColumnMappings.put("seat_numbers", SEAT_NUMBERS);
            elementToColumnMappings.put("distance", DISTANCE);
            elementToColumnMappings.put("duration", DURATION);
            elementToColumnMappings.put("check_in_url", CHECK_IN_URL);
            elementToColumnMappings.put("stops", STOPS);
            elementToColumnMappings.put("operating_airline_name", OPERATING_AIRLINE_NAME);
            elementToColumnMappings.put("operating_flight_number", OPERATING_FLIGHT_NUMBER);
            elementToColumnMappings.put("departure_city", DEPARTURE_CITY);
            elementToColumnMappings.put("departure_airport_code", DEPARTURE_AIRPORT_CODE);
            elementToColumnMappings.put("departure_gate_name", DEPARTURE_GATE_NAME);
            elementToColumnMappings.put("departure_terminal_name", DEPARTURE_TERMINAL_NAME);
            elementToColumnMappings.put("arrival_city", ARRIVAL_CITY);
            elementToColumnMappings.put("arrival_airport_code", ARRIVAL_AIRPORT_CODE);
            elementToColumnMappings.put("arrival_gate_name", ARRIVAL_GATE_NAME);
            elementToColumnMappings.put("arrival_terminal_name", ARRIVAL_TERMINAL_NAME);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "segment";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        public static Uri buildSegmentPkUri(final int segmentId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(segmentId))
                    .build();
        }

        /**
         * Maps the matched code to the segments table or the trips join. A code with no case
         * leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.SEGMENTS:
                case GGUriMatcher.SEGMENT_IDS:
                    selectionBuilder.table(SEGMENTS_TABLE);
                    break;
                case GGUriMatcher.SEGMENT_ID:
                    selectionBuilder.table(SEGMENTS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.SEGMENT_PK:
                    selectionBuilder.table(SEGMENTS_TABLE)
                            .where(SEGMENT_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Reads the trip id from segment 1 and the segment id from segment 3, and both
                // must match.
                case GGUriMatcher.TRIP_ID_SEGMENTS_ID:
                    selectionBuilder.table(SEGMENTS_TABLE)
                            .where(TRIP_ID + "=? AND " + SEGMENT_ID + "=?", uri.getPathSegments().get(1), uri.getPathSegments().get(3));
                    break;
                // Returns every segment joined with its trip, with no filter.
                case GGUriMatcher.TRIPS_SEGMENTS:
                    selectionBuilder.table(SEGMENTS_JOIN_TRIPS_TABLE);
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * These are the leg column names: a remote leg id and its trip.
     */
    public interface LegsColumns {
        String LEG_ID = "leg_id";
        String TRIP_ID = "trip_id";
    }

    /**
     * Legs are stored in one table. Segments refer to them through leg_id.
     */
    public static final class Legs implements LegsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LEGS).build();

        public static final String LEGS_TABLE = "legs";

        public static final String DEFAULT_SORT_ORDER = LEG_ID;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.leg";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.leg";

        /**
         * id maps to leg_id, and trip_id keeps its name.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<>();
            elementToColumnMappings.put("id", LEG_ID);
            elementToColumnMappings.put("trip_id", TRIP_ID);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "leg";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        public static Uri buildLegPkUri(final int legId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(legId))
                    .build();
        }

        /**
         * Maps the matched code to the legs table. A code with no case leaves the builder without
         * a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.LEGS:
                case GGUriMatcher.LEG_IDS:
                    selectionBuilder.table(LEGS_TABLE);
                    break;
                case GGUriMatcher.LEG_ID:
                    selectionBuilder.table(LEGS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.LEG_PK:
                    selectionBuilder.table(LEGS_TABLE)
                            .where(LEG_ID + "=?", uri.getPathSegments().get(2));
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * These are the flag column names. flaggable_id and flaggable_type name the flagged record,
     * and flag_type names the kind of flag.
     */
    public interface FlagsColumns {
        String FLAG_ID = "flag_id";
        String USER_ID = "user_id";
        /**
         * Like the other polymorphic ids, this column is only meaningful together with
         * flaggable_type.
         */
        String FLAGGABLE_ID = "flaggable_id";
        String FLAGGABLE_TYPE = "flaggable_type";
        String FLAG_TYPE = "flag_type";
    }

    /**
     * Flags are stored in one table and selected by local or remote id.
     */
    public static final class Flags implements FlagsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FLAGS).build();

        public static final String FLAGS_TABLE = "flags";

        public static final String DEFAULT_SORT_ORDER = FLAG_ID;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.flag";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.flag";

        /**
         * id maps to flag_id; the other elements keep their names.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<>();
            elementToColumnMappings.put("id", FLAG_ID);
            elementToColumnMappings.put("user_id", USER_ID);
            elementToColumnMappings.put("flaggable_id", FLAGGABLE_ID);
            elementToColumnMappings.put("flaggable_type", FLAGGABLE_TYPE);
            elementToColumnMappings.put("flag_type", FLAG_TYPE);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "flag";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        public static Uri buildFlagPkUri(final int flagId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(flagId))
                    .build();
        }

        /**
         * Maps the matched code to the flags table. A code with no case leaves the builder without
         * a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.FLAGS:
                case GGUriMatcher.FLAG_IDS:
                    selectionBuilder.table(FLAGS_TABLE);
                    break;
                case GGUriMatcher.FLAG_ID:
                    selectionBuilder.table(FLAGS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.FLAG_PK:
                    selectionBuilder.table(FLAGS_TABLE)
                            .where(FLAG_ID + "=?", uri.getPathSegments().get(2));
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * These are the geotag column names. geotaggable_id and geotaggable_type name the tagged
     * record, and the selections below use the type 'ServiceLocation'.
     */
    public interface GeoTagsColumns {
        String GEOTAG_ID = "geotag_id";
        String USER_ID = "user_id";
        String GEOTAGGABLE_ID = "geotaggable_id";
        String GEOTAGGABLE_TYPE = "geotaggable_type";
        String HORIZONTAL_ACCURACY = "horizontal_accuracy";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }

    /**
     * Geotags are stored in one table. Their remote path is nested under the tagged service
     * location.
     */
    public static final class GeoTags implements GeoTagsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GEOTAGS).build();

        public static final String GEOTAGS_TABLE = "geotags";

        public static final String DEFAULT_SORT_ORDER = GEOTAG_ID;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.geotag";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.geotag";

        /**
         * Accepts a builder on geotags or on service_locations, compared by bare table name
         * ignoring case. For geotags, the first row's geotaggable_id is taken as the service
         * location id and looked up through that location's pk selection. For service_locations,
         * the builder is used as is. Airport 12, zone 3, location 55 gives
         * "/airports/12/zones/3/service_locations/55/geotags.json". Returns null when no location
         * row is found, or for a builder on any other table.
         */
        public static String buildServiceLocationGeoTagsResourcePath(SelectionBuilder selectionBuilder, SQLiteDatabase database) {
            // The first projection finds which location a geotag belongs to; the second reads that
            // location's airport, zone and id.
            final String[] geoTagProjection = new String[] { BaseColumns._ID, GeoTagsColumns.GEOTAGGABLE_ID, GeoTagsColumns.GEOTAGGABLE_TYPE };
            final String[] serviceLocationProjection = new String[] { BaseColumns._ID, ServiceLocationsColumns.AIRPORT_ID, ZonesColumns.ZONE_ID, ServiceLocationsColumns.SERVICE_LOCATION_ID };
            Cursor cursor;
            String resourcePath = null;
            SelectionBuilder serviceLocationSelectionBuilder = null;
            if (selectionBuilder.getTable().equalsIgnoreCase(GEOTAGS_TABLE)) {
                // resolve the geotagged service location first
                cursor = selectionBuilder.query(database, geoTagProjection, null);
                if (cursor != null) {
                    try {
                        // Only the first geotag row is read, so a builder covering several geotags
                        // resolves the path from whichever row comes first.
                        if (cursor.moveToFirst()) {
                            final int geoTaggableId = cursor.getInt(cursor.getColumnIndexOrThrow(GeoTagsColumns.GEOTAGGABLE_ID));
                            // geotaggable_id is passed as the remote location id, so the pk
                            // selection finds the location by service_location_id.
                            serviceLocationSelectionBuilder = ServiceLocations.getSelection(ServiceLocations.buildServiceLocationPkUri(geoTaggableId));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                // A service_locations builder is used as is, so its own WHERE clause decides which
                // location's path is built.
                if (selectionBuilder.getTable().equalsIgnoreCase(ServiceLocations.SERVICE_LOCATIONS_TABLE)) {
                    serviceLocationSelectionBuilder = selectionBuilder;
                }
            }

            // Both branches meet here: the pk builder from the geotag branch and a passed-in
            // service_locations builder are queried with the same projection.
            cursor = (serviceLocationSelectionBuilder != null) ? serviceLocationSelectionBuilder.query(database, serviceLocationProjection, null) : null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int airportId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.AIRPORT_ID));
                        int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow(ZonesColumns.ZONE_ID));
                        int serviceLocationId = cursor.getInt(cursor.getColumnIndexOrThrow(ServiceLocationsColumns.SERVICE_LOCATION_ID));
                        // The zone goes before the location in the path, after the airport.
                        resourcePath = String.format("/airports/%d/zones/%d/service_locations/%d/geotags.json", airportId, zoneId, serviceLocationId);
                    }
                } finally {
                    cursor.close();
                }
            }
            return resourcePath;
        }

        /**
         * id maps to geotag_id, and horizontal_accuracy_reading loses its suffix.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<>();
            elementToColumnMappings.put("id", GEOTAG_ID);
            elementToColumnMappings.put("user_id", USER_ID);
            elementToColumnMappings.put("geotaggable_id", GEOTAGGABLE_ID);
            elementToColumnMappings.put("geotaggable_type", GEOTAGGABLE_TYPE);
            elementToColumnMappings.put("longitude", LONGITUDE);
            elementToColumnMappings.put("latitude", LATITUDE);
            elementToColumnMappings.put("horizontal_accuracy_reading", HORIZONTAL_ACCURACY);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "geotag";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Builds geotags/{rowId}, which addresses the local _ID, unlike buildGeoTagPkUri.
         */
        public static Uri buildGeoTagUri(final int geoTagId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(geoTagId))
                    .build();
        }

        /**
         * Builds geotags/pk/{id}, which is matched by remote geotag_id from segment 2.
         */
        public static Uri buildGeoTagPkUri(final int geoTagId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(geoTagId))
                    .build();
        }

        /**
         * Maps the matched code to the geotags table with an id or owner filter. A code with no
         * case leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.GEOTAGS:
                case GGUriMatcher.GEOTAG_IDS:
                    selectionBuilder.table(GEOTAGS_TABLE);
                    break;
                case GGUriMatcher.GEOTAG_ID:
                    selectionBuilder.table(GEOTAGS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.GEOTAG_PK:
                    selectionBuilder.table(GEOTAGS_TABLE)
                            .where(GeoTagsColumns.GEOTAG_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Selects the geotags of one service location, matched by the id in segment 1 and
                // type 'ServiceLocation'.
                case GGUriMatcher.SERVICELOCATION_ID_GEOTAGS:
                    selectionBuilder.table(GEOTAGS_TABLE)
                            .where(GEOTAGGABLE_ID + "=? AND " + GeoTagsColumns.GEOTAGGABLE_TYPE + "=?", uri.getPathSegments().get(1), "ServiceLocation");
                    break;

            }
            return selectionBuilder;
        }
    }

    /**
     * These are the wait stage column names. Each stage belongs to a wait time and records a stage
     * type and a time.
     */
    public interface WaitStagesColumns {
        String WAIT_STAGE_ID = "wait_stage_id";
        String WAIT_TIME_ID = "wait_time_id";
        String WAIT_STAGE_TYPE = "wait_stage_type";
        String TIME = "time";
    }

    /**
     * Wait stages are stored in one table and selected by local or remote id.
     */
    public static final class WaitStages implements WaitStagesColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_WAIT_STAGES).build();

        public static final String WAIT_STAGES_TABLE = "wait_stages";

        public static final String DEFAULT_SORT_ORDER = WAIT_STAGE_ID;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.waitstage";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.waitstage";

        /**
         * id maps to wait_stage_id; the other elements keep their names.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<>();
            elementToColumnMappings.put("id", WAIT_STAGE_ID);
            elementToColumnMappings.put("wait_time_id", WAIT_TIME_ID);
            elementToColumnMappings.put("wait_stage_type", WAIT_STAGE_TYPE);
            elementToColumnMappings.put("time", TIME);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "wait_stage";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        public static Uri buildWaitStagePkUri(final int waitStageId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(waitStageId))
                    .build();
        }

        /**
         * Maps the matched code to the wait_stages table. A code with no case leaves the builder
         * without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.WAITSTAGES:
                case GGUriMatcher.WAITSTAGE_IDS:
                    selectionBuilder.table(WAIT_STAGES_TABLE);
                    break;
                case GGUriMatcher.WAITSTAGE_ID:
                    selectionBuilder.table(WAIT_STAGES_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.WAITSTAGE_PK:
                    selectionBuilder.table(WAIT_STAGES_TABLE)
                            .where(WAIT_STAGE_ID + "=?", uri.getPathSegments().get(2));
                    break;

            }
            return selectionBuilder;
        }
    }

    /**
     * These are the ad column names. An ad targets a service location or a service through
     * advertisable_id and advertisable_type, and lists the airport and zone ids it is targeted at.
     */
    public interface AdsColumns {
        String NAME = "name";
        String URL = "url";
        String PREVIEW_TEXT = "preview_text";
        String AD_ID = "ad_id";
        String IS_FOOD = "is_food";
        String IS_SHOP = "is_shop";
        String IS_SERVICE = "is_service";
        String TAP_URL = "tap_url";
        /**
         * The service-location ads selection compares this id with a location id under type
         * 'ServiceLocation', or with that location's service_id under type 'Service'.
         */
        String ADVERTISABLE_ID = "advertisable_id";
        String ADVERTISABLE_TYPE = "advertisable_type";
        /**
         * The selection tests the airport id from the URI against this column with an IN
         * expression.
         */
        String TARGETED_AIRPORT_IDS = "targeted_airport_ids";
        String TARGETED_ZONE_IDS = "targeted_zone_ids";
    }

    /**
     * Ads are stored in one table. They are selected for a service location by its id, its
     * service, and airport or zone targeting.
     */
    public static final class Ads implements AdsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ADS).build();

        public static final String ADS_TABLE = "ads";

        public static final String DEFAULT_SORT_ORDER = NAME;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.ad";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.ad";

        /**
         * The remote list elements end in _list, and their columns drop that suffix. id maps to
         * ad_id.
         */
        public static Map<String, String> getElementToColumnMappings() {
            Map<String, String> elementToColumnMappings = new Hashtable<>();
            elementToColumnMappings.put("name", NAME);
            elementToColumnMappings.put("url", URL);
            elementToColumnMappings.put("preview_text", PREVIEW_TEXT);
            elementToColumnMappings.put("id", AD_ID);
            elementToColumnMappings.put("is_food", IS_FOOD);
            elementToColumnMappings.put("is_shop", IS_SHOP);
            elementToColumnMappings.put("is_service", IS_SERVICE);
            elementToColumnMappings.put("tap_url", TAP_URL);
            elementToColumnMappings.put("advertisable_id", ADVERTISABLE_ID);
            elementToColumnMappings.put("advertisable_type", ADVERTISABLE_TYPE);
            // The element is targeted_airport_ids_list, but the column is targeted_airport_ids.
            elementToColumnMappings.put("targeted_airport_ids_list", TARGETED_AIRPORT_IDS);
            elementToColumnMappings.put("targeted_zone_ids_list", TARGETED_ZONE_IDS);
            return elementToColumnMappings;
        }

        public static String getRemoteModelName() {
            return "ad";
        }

        public static String getPrimaryKeyElement() {
            return "id";
        }

        public static String getPrimaryKeyColumn() {
            return getElementToColumnMappings().get(getPrimaryKeyElement());
        }

        /**
         * Builds ads/pk/{id}, which is matched by remote ad_id from segment 2.
         */
        public static Uri buildAdPkUri(final int adId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PK)
                    .appendPath(String.valueOf(adId))
                    .build();
        }

        /**
         * Maps the matched code to the ads table with an id filter or the service-location
         * targeting clause. A code with no case leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                case GGUriMatcher.ADS:
                case GGUriMatcher.AD_IDS:
                    selectionBuilder.table(ADS_TABLE);
                    break;
                case GGUriMatcher.AD_ID:
                    selectionBuilder.table(ADS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                case GGUriMatcher.AD_PK:
                    selectionBuilder.table(ADS_TABLE)
                            .where(AD_ID + "=?", uri.getPathSegments().get(2));
                    break;
                // Reads the airport, zone and location ids from segments 1, 3 and 5 of the URI
                // built by ServiceLocations.buildAdsUri. Placeholders bind in order: the location
                // id and 'ServiceLocation', the location id and 'Service' for its service_id
                // subquery, the airport id tested against targeted_airport_ids, then the zone id
                // whose parent_id is tested against targeted_zone_ids.
                case GGUriMatcher.SERVICELOCATION_ID_ADS:
                    selectionBuilder.table(ADS_TABLE)
                            .where("(" + ADVERTISABLE_ID + "=? AND " + ADVERTISABLE_TYPE + "=?)" + " OR " +
                                    "(" + ADVERTISABLE_ID + " IN (SELECT " + ServiceLocationsColumns.SERVICE_ID + " FROM " + ServiceLocations.SERVICE_LOCATIONS_TABLE + " WHERE " + ServiceLocationsColumns.SERVICE_LOCATION_ID + "=?) AND " + ADVERTISABLE_TYPE + "=?) " +
                                    "AND ((? IN (" + TARGETED_AIRPORT_IDS + "))" + " OR (" + "(SELECT " + ZonesColumns.PARENT_ID + " FROM " + Zones.ZONES_TABLE + " WHERE " + Zones.ZONE_ID + "=?" + ") IN (" + TARGETED_ZONE_IDS + ")))",
                                    uri.getPathSegments().get(5), "ServiceLocation", uri.getPathSegments().get(5), "Service", uri.getPathSegments().get(1), uri.getPathSegments().get(3));
                    break;
            }
            return selectionBuilder;
        }
    }

    /**
     * These are the sync status column names. uri holds the synced URI, updated_at holds seconds
     * since the epoch, and status holds a value while a sync is in progress.
     */
    public interface SyncStatusColumns {
        String URI = "uri";
        /**
         * The updated-at selection subtracts this value from STRFTIME('%s','now') with no scaling,
         * so it is stored in seconds, unlike wait-time created_at.
         */
        String UPDATED_AT = "updated_at";
        String STATUS = "status";
    }

    /**
     * Sync status rows decide which stored URIs are stale and which are in progress. This class
     * has no element map and no remote model.
     */
    public static final class SyncStatus implements SyncStatusColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SYNC_STATUS).build();

        public static final String SYNC_STATUS_TABLE = "sync_status";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorrirex.syncstatus";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lorrirex.syncstatus";

        /**
         * Builds syncstatus/{rowId}, which addresses the local _ID in segment 1.
         */
        public static Uri buildSyncStatusUri(final int rowId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(rowId))
                    .build();
        }

        /**
         * Builds syncstatus/lastupdated, which selects rows due for a refresh.
         */
        public static Uri buildLastUpdatedUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("lastupdated")
                    .build();
        }

        /**
         * Builds syncstatus/objects, which selects rows whose status is set.
         */
        public static Uri buildSyncStatusObjectsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("objects")
                    .build();
        }

        /**
         * Sync status rows have no remote id and no element map, so there is no key column and
         * null is returned.
         */
        public static String getPrimaryKeyColumn() {
            return null;
        }

        /**
         * Maps the matched code to the sync_status table with a staleness or status filter. A code
         * with no case leaves the builder without a table.
         */
        public static SelectionBuilder getSelection(final Uri uri) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            final int matchedUriCode = GGUriMatcher.uriMatcher.match(uri);
            switch (matchedUriCode) {
                // Selects the whole table without filtering.
                case GGUriMatcher.SYNCSTATUS:
                    selectionBuilder.table(SYNC_STATUS_TABLE);
                    break;
                // Selects the local row by _ID from segment 1.
                case GGUriMatcher.SYNCSTATUS_ID:
                    selectionBuilder.table(SYNC_STATUS_TABLE)
                            .where(BaseColumns._ID + "=?", uri.getPathSegments().get(1));
                    break;
                // For example, with now at 200,000 s, a row with updated_at 100,000 is 100,000 s
                // old, above 86,400, so it is due; updated_at 150,000 is 50,000 s old and is
                // skipped. The refresh rate is concatenated into the clause, so there are no bound
                // arguments.
                case GGUriMatcher.SYNCSTATUS_UPDATEDAT:
                    // never updated or older than the refresh rate, and not currently in progress
                    selectionBuilder.table(SYNC_STATUS_TABLE)
                            .where("((" + UPDATED_AT + " IS NULL) OR ((STRFTIME('%s', 'now') - " + UPDATED_AT + ") > " + DEFAULT_REFRESH_RATE_SECONDS + ")) AND " + STATUS + " IS NULL");
                    break;
                // Selects rows whose status column is set.
                case GGUriMatcher.SYNCSTATUS_OBJECTS:
                    selectionBuilder.table(SYNC_STATUS_TABLE)
                            .where(STATUS + " IS NOT NULL", null);
                    break;
            }
            // For a code with no case, the builder is returned without a table.
            return selectionBuilder;
        }
    }

    public static final Uri PRESEED_PROBE_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PRESEED_PROBE).build();
}
