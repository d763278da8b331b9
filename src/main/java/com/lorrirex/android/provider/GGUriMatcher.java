/*
 * Maps content URIs under one authority to integer route codes, then uses each code to answer the
 * questions a content provider asks about a request: which SelectionBuilder to query with, which
 * MIME type to report, which contract class owns the route, which JSON resource path to fetch and
 * which URI to sync. A single UriMatcher is built once when the class loads. Every public lookup
 * method first matches the incoming Uri against it and then dispatches on the code in a switch.
 * The lookups are independent and need no call order. Only getResourcePath touches the database,
 * and it opens and closes its own readable handle on each call.
 */
package com.lorrirex.android.provider;

import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lorrirex.android.model.User;
import com.lorrirex.android.util.SelectionBuilder;

import java.util.List;

/**
 * Helper for matching {@link Uri}s with a content URI pattern.
 */
public final class GGUriMatcher {

    /**
     * Route codes that uriMatcher.match returns for the paths registered in buildUriMatcher. Every
     * code must stay distinct and must differ from UriMatcher.NO_MATCH (-1). If two constants
     * shared a value, any switch below that lists both would have a duplicate case label and would
     * not compile. The ads routes follow the pattern repeated for most tables: a plain list, a #
     * row, a pk/# row and the literal ids path.
     */
    public static final int ADS = 1;
    public static final int AD_ID = 2;
    public static final int AD_PK = 3;
    public static final int AD_IDS = 4;

    public static final int AIRPORTS = 5;
    public static final int AIRPORTS_BOOKMARKS = 6;
    public static final int AIRPORTS_CLOSEST = 7;
    public static final int AIRPORTS_TRIPS = 8;
    public static final int AIRPORTS_SEARCH = 9;
    public static final int AIRPORT_ID = 10;
    public static final int AIRPORT_PK = 11;
    public static final int AIRPORT_PK_BOOKMARK = 12;
    public static final int AIRPORT_IDS = 13;
    /**
     * Numbered 129, outside the sequence of its neighbours. Only uniqueness matters, so a new code
     * can take any unused value, such as 131, without renumbering existing ones.
     */
    public static final int AIRPORT_CODE = 129;

    public static final int AIRPORT_ID_BOOKMARKS = 14;
    public static final int AIRPORT_ID_CHECKPOINTS = 15;
    public static final int AIRPORT_ID_CHECKPOINTS_SYNC = 16;
    public static final int AIRPORT_ID_PHOTOS = 17;
    public static final int AIRPORT_ID_REVIEWS = 18;
    public static final int AIRPORT_ID_RATINGS = 19;
    public static final int AIRPORT_ID_TIPS = 20;
    public static final int AIRPORT_ID_SERVICELOCATIONS = 21;
    public static final int AIRPORT_ID_SERVICELOCATIONS_ADS = 22;
    public static final int AIRPORT_ID_SERVICELOCATIONS_SYNC = 23;
    public static final int AIRPORT_ID_SERVICELOCATIONS_FOOD = 24;
    public static final int AIRPORT_ID_SERVICELOCATIONS_FOOD_ADS = 25;
    public static final int AIRPORT_ID_SERVICELOCATIONS_SHOPS = 26;
    public static final int AIRPORT_ID_SERVICELOCATIONS_SHOPS_ADS = 27;
    public static final int AIRPORT_ID_SERVICELOCATIONS_SERVICES = 28;
    public static final int AIRPORT_ID_SERVICELOCATIONS_SERVICES_ADS = 29;
    public static final int AIRPORT_ID_SERVICELOCATIONS_SEARCH = 30;
    public static final int AIRPORT_ID_ZONES = 31;
    public static final int AIRPORT_ID_ZONES_SYNC = 32;

    /**
     * Bookmark routes. The fixed words airports and servicelocations sit beside the numeric
     * bookmarks/# form and never compete with it.
     */
    public static final int BOOKMARKS = 33;
    public static final int BOOKMARKS_AIRPORTS = 34;
    public static final int BOOKMARKS_SERVICELOCATIONS = 35;
    public static final int BOOKMARK_ID = 36;
    public static final int BOOKMARK_PK = 37;
    public static final int BOOKMARK_IDS = 38;

    /**
     * Checkpoint routes. checkpoints/#/waittimes is among them, but every switch below dispatches
     * it to the wait-times entries rather than the checkpoint ones.
     */
    public static final int CHECKPOINTS = 39;
    public static final int CHECKPOINT_ID = 40;
    public static final int CHECKPOINT_PK = 41;
    public static final int CHECKPOINT_IDS = 42;
    public static final int CHECKPOINT_ID_WAITTIMES = 43;

    /**
     * Flags, geotags, legs and photos use only the four-route pattern (list, #, pk/#, ids) at the
     * top level. Geotags and photos also appear as routes nested under service locations or
     * airports.
     */
    public static final int FLAGS = 44;
    public static final int FLAG_ID = 45;
    public static final int FLAG_PK = 46;
    public static final int FLAG_IDS = 47;

    public static final int GEOTAGS = 48;
    public static final int GEOTAG_ID = 49;
    public static final int GEOTAG_PK = 50;
    public static final int GEOTAG_IDS = 51;

    public static final int LEGS = 52;
    public static final int LEG_ID = 53;
    public static final int LEG_PK = 54;
    public static final int LEG_IDS = 55;

    public static final int PHOTOS = 56;
    public static final int PHOTO_ID = 57;
    public static final int PHOTO_PK = 58;
    public static final int PHOTO_IDS = 59;

    /**
     * Review routes. currentuser, ratings, tips and drafts are fixed words under reviews; in
     * getResourcePath, all four resolve to the current user's reviews path rather than to a single
     * row.
     */
    public static final int REVIEWS = 60;
    public static final int REVIEWS_CURRENT_USER = 61;
    public static final int REVIEWS_RATINGS = 62;
    public static final int REVIEWS_TIPS = 63;
    public static final int REVIEWS_DRAFTS = 64;
    public static final int REVIEW_ID = 65;
    public static final int REVIEW_PK = 66;
    public static final int REVIEW_IDS = 67;

    /**
     * Score routes. Both scores and scores/currentuser resolve to the current user's scores path
     * in getResourcePath, and both sync through the scores content URI.
     */
    public static final int SCORES = 68;
    public static final int SCORES_CURRENT_USER = 69;
    public static final int SCORE_ID = 70;
    public static final int SCORE_PK = 71;
    public static final int SCORE_IDS = 72;

    /**
     * Segment routes. trips/segments and trips/#/segments/# belong to the segments entries in
     * every switch, even though their paths start with trips.
     */
    public static final int SEGMENTS = 73;
    public static final int SEGMENT_ID = 74;
    public static final int SEGMENT_PK = 75;
    public static final int SEGMENT_IDS = 76;

    /**
     * Service-location routes. Declaration order does not follow value order (IDS is 81, PK is
     * 79), and the airport_zone route uses 128; codes are only compared for equality, so this has
     * no effect. The ads route for one location is registered under
     * airports/#/zones/#/servicelocations/#/ads, not under servicelocations.
     */
    public static final int SERVICELOCATIONS = 77;
    public static final int SERVICELOCATION_ID = 78;
    public static final int SERVICELOCATION_IDS = 81;
    public static final int SERVICELOCATION_PK = 79;
    public static final int SERVICELOCATION_PK_BOOKMARK = 80;
    public static final int SERVICELOCATION_PK_AIRPORT_ZONE = 128;
    public static final int SERVICELOCATION_ID_ADS = 82;
    public static final int SERVICELOCATION_ID_BOOKMARKS = 83;
    public static final int SERVICELOCATION_ID_GEOTAGS = 84;
    public static final int SERVICELOCATION_ID_PHOTOS = 85;
    public static final int SERVICELOCATION_ID_REVIEWS = 86;
    public static final int SERVICELOCATION_ID_RATINGS = 87;
    public static final int SERVICELOCATION_ID_TIPS = 88;

    /**
     * Trip routes. TRIP_ID_SEGMENTS_ID carries two numeric segments: the trip number at index 1
     * and the segment number at index 3.
     */
    public static final int TRIPS = 89;
    public static final int TRIPS_SEGMENTS = 90;
    public static final int TRIP_ID = 91;
    public static final int TRIP_PK = 92;
    public static final int TRIP_IDS = 93;
    public static final int TRIP_ID_SEGMENTS_ID = 94;

    /**
     * User routes. Among these, only the list and the pk/# forms have a case in getResourcePath.
     */
    public static final int USERS = 95;
    public static final int USER_ID = 96;
    public static final int USER_PK = 97;
    public static final int USER_IDS = 98;

    /**
     * Wait-stage routes use the plain four-route pattern with no nested paths. They have no case
     * in getResourcePath, which therefore throws for them, and getSyncUri returns null.
     */
    public static final int WAITSTAGES = 99;
    public static final int WAITSTAGE_ID = 100;
    public static final int WAITSTAGE_PK = 101;
    public static final int WAITSTAGE_IDS = 102;

    /**
     * Wait-time routes. WAITTIME_ID is one of two codes whose resource path is derived by the
     * wait-times contract from the database.
     */
    public static final int WAITTIMES = 103;
    public static final int WAITTIME_ID = 104;
    public static final int WAITTIME_PK = 105;
    public static final int WAITTIME_IDS = 106;

    public static final int ZONES = 107;
    public static final int ZONE_ID = 108;
    public static final int ZONE_PK = 109;
    public static final int ZONE_IDS = 110;
    public static final int ZONE_ID_REVIEWS = 111;
    public static final int ZONE_ID_RATINGS = 112;
    public static final int ZONE_ID_TIPS = 113;
    public static final int ZONE_ID_SERVICELOCATIONS = 114;
    public static final int ZONE_ID_SERVICELOCATIONS_ADS = 115;
    public static final int ZONE_ID_SERVICELOCATIONS_SYNC = 116;
    public static final int ZONE_ID_SERVICELOCATIONS_FOOD = 117;
    public static final int ZONE_ID_SERVICELOCATIONS_FOOD_ADS = 118;
    public static final int ZONE_ID_SERVICELOCATIONS_SHOPS = 119;
    public static final int ZONE_ID_SERVICELOCATIONS_SHOPS_ADS = 120;
    public static final int ZONE_ID_SERVICELOCATIONS_SERVICES = 121;
    public static final int ZONE_ID_SERVICELOCATIONS_SERVICES_ADS = 122;
    public static final int ZONE_ID_SERVICELOCATIONS_SEARCH = 123;

    /**
     * Sync bookkeeping routes. lastupdated and objects are fixed words, and syncstatus/# is the
     * only one getType reports as an item.
     */
    public static final int SYNCSTATUS = 124;
    public static final int SYNCSTATUS_ID = 125;
    public static final int SYNCSTATUS_UPDATEDAT = 126;
    public static final int SYNCSTATUS_OBJECTS = 127;

    /**
     * Probe route that needs no contract: getSelectionBuilder turns it into a query over
     * sqlite_master. getType, getContractClass and getResourcePath have no case for it and throw,
     * and getSyncUri returns null.
     */
    public static final int PRESEED_PROBE = 130;

    /**
     * Built once during class initialisation and shared by every lookup. The route codes are
     * compile-time constants, so they are already usable while this initialiser runs. In this
     * class, routes are added only inside buildUriMatcher; the other methods only call match.
     */
    public static final UriMatcher uriMatcher = buildUriMatcher();

    /**
     * Returns a SelectionBuilder for the table behind the URI by passing the full URI to the
     * owning contract's getSelection, so the contract, not this method, reads any ids or search
     * terms from the path. The case lists match those in getContractClass, apart from the probe
     * route. A route's selection and its contract class therefore come from the same nested
     * contract. Codes not listed throw IllegalArgumentException naming the URI.
     */
    public static SelectionBuilder getSelectionBuilder(Uri url) {
        // A URI that was never registered, or that uses another authority, yields
        // UriMatcher.NO_MATCH. No case lists that value, so it falls to the default branch.
        final int matchedId = uriMatcher.match(url);

        SelectionBuilder builder;

        switch (matchedId) {
            case PRESEED_PROBE:
                // Lists the database's tables from SQLite's own catalogue, sqlite_master, keeping
                // only rows whose type is 'table'. The cast makes null go in as the whole argument
                // array, so the literal clause binds no values.
                builder = new SelectionBuilder().table("sqlite_master")
                        .where("type='table'", (String[]) null);
                break;

            // The ads route nested under a zone's service location is also served by the ads
            // contract. It receives the full nested URI, and Ads.getSelection decides how to use
            // those segments.
            case ADS:
            case AD_ID:
            case AD_PK:
            case AD_IDS:
            case SERVICELOCATION_ID_ADS:
                builder = GGProviderContract.Ads.getSelection(url);
                break;

            case AIRPORTS:
            case AIRPORTS_BOOKMARKS:
            case AIRPORTS_CLOSEST:
            case AIRPORTS_TRIPS:
            case AIRPORTS_SEARCH:
            case AIRPORT_ID:
            case AIRPORT_PK:
            case AIRPORT_PK_BOOKMARK:
            case AIRPORT_CODE:
            case AIRPORT_IDS:
                builder = GGProviderContract.Airports.getSelection(url);
                break;

            // Checkpoints listed under one airport, including the sync variant, use the same
            // checkpoints contract as the top-level routes.
            case CHECKPOINTS:
            case CHECKPOINT_ID:
            case CHECKPOINT_PK:
            case CHECKPOINT_IDS:
            case AIRPORT_ID_CHECKPOINTS:
            case AIRPORT_ID_CHECKPOINTS_SYNC:
                builder = GGProviderContract.Checkpoints.getSelection(url);
                break;

            // Bookmark lists nested under an airport or a service location share the bookmarks
            // contract with the top-level bookmark routes.
            case BOOKMARKS:
            case BOOKMARKS_AIRPORTS:
            case BOOKMARKS_SERVICELOCATIONS:
            case BOOKMARK_ID:
            case BOOKMARK_PK:
            case BOOKMARK_IDS:
            case AIRPORT_ID_BOOKMARKS:
            case SERVICELOCATION_ID_BOOKMARKS:
                builder = GGProviderContract.Bookmarks.getSelection(url);
                break;

            case FLAGS:
            case FLAG_ID:
            case FLAG_PK:
            case FLAG_IDS:
                builder = GGProviderContract.Flags.getSelection(url);
                break;

            case GEOTAGS:
            case GEOTAG_ID:
            case GEOTAG_PK:
            case GEOTAG_IDS:
            case SERVICELOCATION_ID_GEOTAGS:
                builder = GGProviderContract.GeoTags.getSelection(url);
                break;

            case LEGS:
            case LEG_ID:
            case LEG_PK:
            case LEG_IDS:
                builder = GGProviderContract.Legs.getSelection(url);
                break;

            case PHOTOS:
            case PHOTO_ID:
            case PHOTO_PK:
            case PHOTO_IDS:
            case AIRPORT_ID_PHOTOS:
            case SERVICELOCATION_ID_PHOTOS:
                builder = GGProviderContract.Photos.getSelection(url);
                break;

            // Ratings and tips are read through the reviews contract whether they are global,
            // under an airport, under a service location or under a zone.
            case REVIEWS:
            case REVIEWS_CURRENT_USER:
            case REVIEWS_RATINGS:
            case REVIEWS_TIPS:
            case REVIEWS_DRAFTS:
            case REVIEW_ID:
            case REVIEW_PK:
            case REVIEW_IDS:
            case AIRPORT_ID_REVIEWS:
            case AIRPORT_ID_RATINGS:
            case AIRPORT_ID_TIPS:
            case SERVICELOCATION_ID_REVIEWS:
            case SERVICELOCATION_ID_RATINGS:
            case SERVICELOCATION_ID_TIPS:
            case ZONE_ID_REVIEWS:
            case ZONE_ID_RATINGS:
            case ZONE_ID_TIPS:
                builder = GGProviderContract.Reviews.getSelection(url);
                break;

            case SCORES:
            case SCORES_CURRENT_USER:
            case SCORE_ID:
            case SCORE_PK:
            case SCORE_IDS:
                builder = GGProviderContract.Scores.getSelection(url);
                break;

            case SEGMENTS:
            case SEGMENT_ID:
            case SEGMENT_PK:
            case SEGMENT_IDS:
            case TRIP_ID_SEGMENTS_ID:
            case TRIPS_SEGMENTS:
                builder = GGProviderContract.Segments.getSelection(url);
                break;

            // Every servicelocations route nested under an airport or a zone, including the
            // category, ads, search and sync variants, resolves to service-location rows. The
            // category or search term stays in the URI for ServiceLocations.getSelection to
            // interpret.
            case SERVICELOCATIONS:
            case SERVICELOCATION_ID:
            case SERVICELOCATION_PK:
            case SERVICELOCATION_PK_BOOKMARK:
            case SERVICELOCATION_IDS:
            case SERVICELOCATION_PK_AIRPORT_ZONE:
            case AIRPORT_ID_SERVICELOCATIONS:
            case AIRPORT_ID_SERVICELOCATIONS_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_FOOD:
            case AIRPORT_ID_SERVICELOCATIONS_FOOD_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SHOPS:
            case AIRPORT_ID_SERVICELOCATIONS_SHOPS_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SERVICES:
            case AIRPORT_ID_SERVICELOCATIONS_SERVICES_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SEARCH:
            case AIRPORT_ID_SERVICELOCATIONS_SYNC:
            case ZONE_ID_SERVICELOCATIONS:
            case ZONE_ID_SERVICELOCATIONS_ADS:
            case ZONE_ID_SERVICELOCATIONS_FOOD:
            case ZONE_ID_SERVICELOCATIONS_FOOD_ADS:
            case ZONE_ID_SERVICELOCATIONS_SHOPS:
            case ZONE_ID_SERVICELOCATIONS_SHOPS_ADS:
            case ZONE_ID_SERVICELOCATIONS_SERVICES:
            case ZONE_ID_SERVICELOCATIONS_SERVICES_ADS:
            case ZONE_ID_SERVICELOCATIONS_SEARCH:
            case ZONE_ID_SERVICELOCATIONS_SYNC:
                builder = GGProviderContract.ServiceLocations.getSelection(url);
                break;

            case TRIPS:
            case TRIP_ID:
            case TRIP_PK:
            case TRIP_IDS:
                builder = GGProviderContract.Trips.getSelection(url);
                break;

            case USERS:
            case USER_ID:
            case USER_PK:
            case USER_IDS:
                builder = GGProviderContract.Users.getSelection(url);
                break;

            case WAITSTAGES:
            case WAITSTAGE_ID:
            case WAITSTAGE_PK:
            case WAITSTAGE_IDS:
                builder = GGProviderContract.WaitStages.getSelection(url);
                break;

            // checkpoints/#/waittimes is handled by the wait-times contract here, not by the
            // checkpoints one.
            case WAITTIMES:
            case WAITTIME_ID:
            case WAITTIME_PK:
            case WAITTIME_IDS:
            case CHECKPOINT_ID_WAITTIMES:
                builder = GGProviderContract.WaitTimes.getSelection(url);
                break;

            // Zones under one airport, and their sync variant, share the zones contract with the
            // top-level zone routes.
            case ZONES:
            case AIRPORT_ID_ZONES:
            case ZONE_ID:
            case ZONE_PK:
            case ZONE_IDS:
            case AIRPORT_ID_ZONES_SYNC:
                builder = GGProviderContract.Zones.getSelection(url);
                break;

            // All four sync-status routes, including lastupdated and objects, select through the
            // same contract.
            case SYNCSTATUS:
            case SYNCSTATUS_ID:
            case SYNCSTATUS_UPDATEDAT:
            case SYNCSTATUS_OBJECTS:
                builder = GGProviderContract.SyncStatus.getSelection(url);
                break;

            // Reached for NO_MATCH and for any code without a case. The message carries the URI so
            // the failing request can be identified.
            default:
                throw new IllegalArgumentException("Could not find SelectionBuilder for url<"
                        + url + ">");
        }

        return builder;
    }

    /**
     * Reports the MIME type for a URI using Android's content-provider convention:
     * vnd.android.cursor.dir/... for routes that can yield many rows, and
     * vnd.android.cursor.item/... for routes that name one row, with the vendor subtype naming the
     * row kind. For example, airports/5 matches AIRPORT_ID and gives the airport item type, while
     * airports/5/zones matches AIRPORT_ID_ZONES and gives the zone dir type. Codes not listed
     * throw IllegalArgumentException.
     */
    public static String getType(Uri url) {
        String type;

        switch (uriMatcher.match(url)) {

            // The nested service-location ads route is typed as a list of ads, the row kind it
            // selects, not as a service location.
            case ADS:
            case AD_IDS:
            case SERVICELOCATION_ID_ADS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.ad";
                break;

            case AD_ID:
            case AD_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.ad";
                break;

            case AIRPORTS:
            case AIRPORTS_CLOSEST:
            case AIRPORTS_TRIPS:
            case AIRPORTS_SEARCH:
            case AIRPORTS_BOOKMARKS:
            case AIRPORT_IDS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.airport";
                break;

            // Each of these names one airport row: the local number, the pk, the bookmark of one
            // airport by pk, and lookup by code.
            case AIRPORT_ID:
            case AIRPORT_PK:
            case AIRPORT_PK_BOOKMARK:
            case AIRPORT_CODE:
                type = "vnd.android.cursor.item/vnd.lorrirex.airport";
                break;

            case CHECKPOINTS:
            case CHECKPOINT_IDS:
            case AIRPORT_ID_CHECKPOINTS:
            case AIRPORT_ID_CHECKPOINTS_SYNC:
                type = "vnd.android.cursor.dir/vnd.lorrirex.checkpoint";
                break;

            case CHECKPOINT_ID:
            case CHECKPOINT_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.checkpoint";
                break;

            case BOOKMARKS:
            case BOOKMARKS_AIRPORTS:
            case BOOKMARKS_SERVICELOCATIONS:
            case BOOKMARK_IDS:
            case AIRPORT_ID_BOOKMARKS:
            case SERVICELOCATION_ID_BOOKMARKS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.bookmark";
                break;

            case BOOKMARK_ID:
            case BOOKMARK_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.bookmark";
                break;

            case FLAGS:
            case FLAG_IDS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.flag";
                break;

            case FLAG_ID:
            case FLAG_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.flag";
                break;

            case GEOTAGS:
            case GEOTAG_IDS:
            case SERVICELOCATION_ID_GEOTAGS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.geotag";
                break;

            case GEOTAG_ID:
            case GEOTAG_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.geotag";
                break;

            case LEGS:
            case LEG_IDS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.leg";
                break;

            case LEG_ID:
            case LEG_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.leg";
                break;

            // Photos nested under an airport or a service location are typed as photo lists,
            // matching the photos contract that serves them.
            case PHOTOS:
            case PHOTO_IDS:
            case AIRPORT_ID_PHOTOS:
            case SERVICELOCATION_ID_PHOTOS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.photo";
                break;

            case PHOTO_ID:
            case PHOTO_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.photo";
                break;

            case REVIEWS:
            case REVIEWS_CURRENT_USER:
            case REVIEWS_RATINGS:
            case REVIEWS_TIPS:
            case REVIEWS_DRAFTS:
            case REVIEW_IDS:
            case AIRPORT_ID_REVIEWS:
            case AIRPORT_ID_RATINGS:
            case AIRPORT_ID_TIPS:
            case SERVICELOCATION_ID_REVIEWS:
            case SERVICELOCATION_ID_RATINGS:
            case SERVICELOCATION_ID_TIPS:
            case ZONE_ID_REVIEWS:
            case ZONE_ID_RATINGS:
            case ZONE_ID_TIPS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.review";
                break;

            case REVIEW_ID:
            case REVIEW_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.review";
                break;

            case SCORES:
            case SCORES_CURRENT_USER:
            case SCORE_IDS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.score";
                break;

            case SCORE_ID:
            case SCORE_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.score";
                break;

            case SEGMENTS:
            case SEGMENT_IDS:
            case TRIPS_SEGMENTS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.segment";
                break;

            // trips/#/segments/# names one segment within a trip, so it is typed as a segment item
            // even though its path starts with trips.
            case SEGMENT_ID:
            case SEGMENT_PK:
            case TRIP_ID_SEGMENTS_ID:
                type = "vnd.android.cursor.item/vnd.lorrirex.segment";
                break;

            case SERVICELOCATIONS:
            case SERVICELOCATION_IDS:
            case AIRPORT_ID_SERVICELOCATIONS:
            case AIRPORT_ID_SERVICELOCATIONS_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_FOOD:
            case AIRPORT_ID_SERVICELOCATIONS_FOOD_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SHOPS:
            case AIRPORT_ID_SERVICELOCATIONS_SHOPS_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SERVICES:
            case AIRPORT_ID_SERVICELOCATIONS_SERVICES_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SEARCH:
            case AIRPORT_ID_SERVICELOCATIONS_SYNC:
            case ZONE_ID_SERVICELOCATIONS:
            case ZONE_ID_SERVICELOCATIONS_ADS:
            case ZONE_ID_SERVICELOCATIONS_FOOD:
            case ZONE_ID_SERVICELOCATIONS_FOOD_ADS:
            case ZONE_ID_SERVICELOCATIONS_SHOPS:
            case ZONE_ID_SERVICELOCATIONS_SHOPS_ADS:
            case ZONE_ID_SERVICELOCATIONS_SERVICES:
            case ZONE_ID_SERVICELOCATIONS_SERVICES_ADS:
            case ZONE_ID_SERVICELOCATIONS_SEARCH:
            case ZONE_ID_SERVICELOCATIONS_SYNC:
                type = "vnd.android.cursor.dir/vnd.lorrirex.servicelocation";
                break;

            // The bookmark and airport_zone routes under one service-location pk are both typed as
            // a single service location.
            case SERVICELOCATION_ID:
            case SERVICELOCATION_PK:
            case SERVICELOCATION_PK_BOOKMARK:
            case SERVICELOCATION_PK_AIRPORT_ZONE:
                type = "vnd.android.cursor.item/vnd.lorrirex.servicelocation";
                break;

            case TRIPS:
            case TRIP_IDS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.trip";
                break;

            case TRIP_ID:
            case TRIP_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.trip";
                break;

            case USERS:
            case USER_IDS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.user";
                break;

            case USER_ID:
            case USER_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.user";
                break;

            case WAITSTAGES:
            case WAITSTAGE_IDS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.waitstage";
                break;

            case WAITSTAGE_ID:
            case WAITSTAGE_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.waitstage";
                break;

            case WAITTIMES:
            case WAITTIME_IDS:
            // The wait times of one checkpoint are typed as a wait-time list, not as checkpoints.
            case CHECKPOINT_ID_WAITTIMES:
                type = "vnd.android.cursor.dir/vnd.lorrirex.waittime";
                break;

            case WAITTIME_ID:
            case WAITTIME_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.waittime";
                break;

            // Zones under one airport, and their sync variant, are typed as zone lists.
            case ZONES:
            case ZONE_IDS:
            case AIRPORT_ID_ZONES:
            case AIRPORT_ID_ZONES_SYNC:
                type = "vnd.android.cursor.dir/vnd.lorrirex.zone";
                break;

            case ZONE_ID:
            case ZONE_PK:
                type = "vnd.android.cursor.item/vnd.lorrirex.zone";
                break;

            // lastupdated and objects are dir-typed like the plain syncstatus route; only
            // syncstatus/# names one row.
            case SYNCSTATUS:
            case SYNCSTATUS_UPDATEDAT:
            case SYNCSTATUS_OBJECTS:
                type = "vnd.android.cursor.dir/vnd.lorrirex.syncstatus";
                break;

            case SYNCSTATUS_ID:
                type = "vnd.android.cursor.item/vnd.lorrirex.syncstatus";
                break;

            // The probe route has no case here, so asking for its type throws, as does any unknown
            // URI.
            default:
                throw new IllegalArgumentException("Could not find content type for url<" + url
                        + ">");
        }

        return type;
    }

    /**
     * Builds the JSON resource path for a URI. Fixed lists map to constant paths, and nested
     * routes splice the number from path segment 1 into a format string. Current-user routes take
     * the id from User.getCurrentUser, and routes whose path depends on stored rows pass a
     * SelectionBuilder and the open database to a contract helper. Routes without a case throw
     * IllegalArgumentException.
     */
    public static String getResourcePath(Uri url, Context context) {
        final int matchedId = uriMatcher.match(url);
        // Opens a new helper and readable database on every call, even for branches that build the
        // path from the URI alone. The finally block below closes it on every exit, including the
        // throwing default.
        final GGDatabase dbHelper = new GGDatabase(context);
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<String> pathSegments = url.getPathSegments();

        String resourcePath;

        // The switch runs inside try so that db.close() runs whether a branch sets a path, a
        // contract helper throws, or parseInt rejects a segment.
        try {
            switch (matchedId) {
                // The airport list, bookmarks, closest, trips and single-airport routes all map to
                // the full airport list. AIRPORTS_SEARCH, AIRPORT_PK, AIRPORT_CODE and AIRPORT_IDS
                // have no case and throw.
                case AIRPORTS:
                case AIRPORTS_BOOKMARKS:
                case AIRPORTS_CLOSEST:
                case AIRPORTS_TRIPS:
                case AIRPORT_ID:
                    resourcePath = "/airports.json";
                    break;

                // Worked example: airports/12/checkpoints/sync gives segment 1 = "12" and the path
                // /airports/12/checkpoints.json. %s copies the digits as written, so a segment
                // such as "007" stays "007".
                case AIRPORT_ID_CHECKPOINTS:
                case AIRPORT_ID_CHECKPOINTS_SYNC:
                    String selectedAirportId = pathSegments.get(1);
                    resourcePath = String.format("/airports/%s/checkpoints.json",
                            selectedAirportId);
                    break;

                case AIRPORT_ID_PHOTOS:
                    selectedAirportId = pathSegments.get(1);
                    resourcePath = String.format("/airports/%s/photos.json", selectedAirportId);
                    break;

                // Reviews, ratings and tips under one airport all map to the same reviews path, so
                // the path does not vary with the view.
                case AIRPORT_ID_REVIEWS:
                case AIRPORT_ID_RATINGS:
                case AIRPORT_ID_TIPS:
                    selectedAirportId = pathSegments.get(1);
                    resourcePath = String.format("/airports/%s/reviews.json", selectedAirportId);
                    break;

                // Every service-location variant under one airport (category, ads, sync and search
                // alike) maps to the same airport-wide path. For example,
                // airports/3/servicelocations/food/ads gives /airports/3/service_locations.json,
                // and the search term in segment 4 is not used.
                case AIRPORT_ID_SERVICELOCATIONS:
                case AIRPORT_ID_SERVICELOCATIONS_ADS:
                case AIRPORT_ID_SERVICELOCATIONS_SYNC:
                case AIRPORT_ID_SERVICELOCATIONS_FOOD:
                case AIRPORT_ID_SERVICELOCATIONS_FOOD_ADS:
                case AIRPORT_ID_SERVICELOCATIONS_SHOPS:
                case AIRPORT_ID_SERVICELOCATIONS_SHOPS_ADS:
                case AIRPORT_ID_SERVICELOCATIONS_SERVICES:
                case AIRPORT_ID_SERVICELOCATIONS_SERVICES_ADS:
                case AIRPORT_ID_SERVICELOCATIONS_SEARCH:
                    selectedAirportId = pathSegments.get(1);
                    resourcePath = String.format("/airports/%s/service_locations.json",
                            selectedAirportId);
                    break;

                case AIRPORT_ID_ZONES:
                case AIRPORT_ID_ZONES_SYNC:
                    selectedAirportId = pathSegments.get(1);
                    resourcePath = String.format("/airports/%s/zones.json", selectedAirportId);
                    break;

                // All bookmark lists, and a bookmark by local number, map to the one bookmarks
                // path; only the pk form addresses a single bookmark.
                case BOOKMARKS:
                case BOOKMARKS_AIRPORTS:
                case BOOKMARKS_SERVICELOCATIONS:
                case BOOKMARK_ID:
                case AIRPORT_ID_BOOKMARKS:
                case SERVICELOCATION_ID_BOOKMARKS:
                    resourcePath = "/bookmarks.json";
                    break;

                case BOOKMARK_PK:
                    // For bookmarks/pk/42 the segments are [bookmarks, pk, 42], so index 2 gives
                    // /bookmarks/42.json.
                    String bookmarkId = pathSegments.get(2);
                    resourcePath = String.format("/bookmarks/%s.json", bookmarkId);
                    break;

                // Both routes build their path from stored data. The wait-times helper receives
                // the selection for this exact URI plus the open handle, and the handle is closed
                // when this method returns.
                case CHECKPOINT_ID_WAITTIMES:
                case WAITTIME_ID:
                    final SelectionBuilder waitTimeSelectionBuilder = GGProviderContract.WaitTimes
                            .getSelection(url);
                    resourcePath = GGProviderContract.WaitTimes.buildCheckpointWaitTimesResourcePath(
                            waitTimeSelectionBuilder, db);
                    break;

                case GEOTAG_ID:
                    // parseInt accepts the digits that # matched. A digit run beyond int range
                    // throws NumberFormatException, which still passes through the finally block.
                    final int geoTagId = Integer.parseInt(pathSegments.get(1));
                    // The geotag URI is rebuilt from the parsed number and its selection is taken
                    // from GeoTags. That selection is then passed, with the database, to the
                    // helper that yields the resource path.
                    final Uri geoTagUri = GGProviderContract.GeoTags.buildGeoTagUri(geoTagId);
                    final SelectionBuilder geoTagSelectionBuilder = GGProviderContract.GeoTags
                            .getSelection(geoTagUri);
                    resourcePath = GGProviderContract.GeoTags
                            .buildServiceLocationGeoTagsResourcePath(geoTagSelectionBuilder, db);
                    break;

                // Every current-user review view maps to one per-user path. A user id of 7 gives
                // /users/7/reviews.json, with %d formatting the int in decimal.
                case REVIEWS_CURRENT_USER:
                case REVIEWS_RATINGS:
                case REVIEWS_TIPS:
                case REVIEWS_DRAFTS:
                    final User currentUser = User.getCurrentUser(context);
                    final int userId = currentUser.getUserId();
                    resourcePath = String.format("/users/%d/reviews.json", userId);
                    break;

                // Selects the review by its local _id column using segment 1 (reviews/15 gives
                // _id=15), then lets the reviews contract derive the path from that selection and
                // the database.
                case REVIEW_ID:
                    final SelectionBuilder reviewSelectionBuilder = new SelectionBuilder()
                            .table("reviews").where("_id=?", pathSegments.get(1));
                    resourcePath = GGProviderContract.Reviews.buildResourcePath(reviewSelectionBuilder, db);
                    break;

                // The pk form filters on the review_id column using segment 2 instead;
                // reviews/pk/900 gives review_id=900. The value is passed as a bound argument, not
                // spliced into the clause text.
                case REVIEW_PK:
                    final SelectionBuilder reviewPkBuilder = new SelectionBuilder()
                            .table("reviews").where("review_id=?", pathSegments.get(2));
                    resourcePath = GGProviderContract.Reviews.buildResourcePath(reviewPkBuilder, db);
                    break;

                // Both score routes use the current user's id, like the review views above; a user
                // id of 7 gives /users/7/scores.json.
                case SCORES_CURRENT_USER:
                case SCORES:
                    final User user = User.getCurrentUser(context);
                    final int scoreUserId = user.getUserId();
                    resourcePath = String.format("/users/%d/scores.json", scoreUserId);
                    break;

                // Worked example: airports/1/zones/2/servicelocations/3/ads has segments
                // [airports, 1, zones, 2, servicelocations, 3, ads]. Indexes 1, 3 and 5 therefore
                // give /airports/1/zones/2/service_locations/3/ads.json.
                case SERVICELOCATION_ID_ADS:
                    resourcePath = String.format("/airports/%s/zones/%s/service_locations/%s/ads.json",
                            pathSegments.get(1), pathSegments.get(3), pathSegments.get(5));
                    break;

                // The number from servicelocations/#/geotags becomes a service-location pk URI and
                // selection, which the geotags helper uses with the database. The photos and
                // reviews cases below repeat this pattern with their own helpers.
                case SERVICELOCATION_ID_GEOTAGS:
                    final Uri geoTagServiceLocationUri = GGProviderContract.ServiceLocations
                            .buildServiceLocationPkUri(Integer.parseInt(pathSegments.get(1)));
                    final SelectionBuilder geoTagServiceLocationBuilder = GGProviderContract.ServiceLocations
                            .getSelection(geoTagServiceLocationUri);
                    resourcePath = GGProviderContract.GeoTags
                            .buildServiceLocationGeoTagsResourcePath(geoTagServiceLocationBuilder, db);
                    break;

                case SERVICELOCATION_ID_PHOTOS:
                    final Uri photoServiceLocationUri = GGProviderContract.ServiceLocations
                            .buildServiceLocationPkUri(Integer.parseInt(pathSegments.get(1)));
                    final SelectionBuilder photoServiceLocationBuilder = GGProviderContract.ServiceLocations
                            .getSelection(photoServiceLocationUri);
                    resourcePath = GGProviderContract.Photos
                            .buildServiceLocationPhotosResourcePath(photoServiceLocationBuilder, db);
                    break;

                // Reviews, ratings and tips of one service location share the reviews helper, so
                // the path does not depend on which of the three was requested.
                case SERVICELOCATION_ID_REVIEWS:
                case SERVICELOCATION_ID_RATINGS:
                case SERVICELOCATION_ID_TIPS:
                    final Uri reviewServiceLocationUri = GGProviderContract.ServiceLocations
                            .buildServiceLocationPkUri(Integer.parseInt(pathSegments.get(1)));
                    final SelectionBuilder reviewServiceLocationBuilder = GGProviderContract.ServiceLocations
                            .getSelection(reviewServiceLocationUri);
                    resourcePath = GGProviderContract.Reviews
                            .buildServiceLocationReviewsResourcePath(reviewServiceLocationBuilder, db);
                    break;

                // Both trip routes map to the full trips path; single trips have no case and
                // throw.
                case TRIPS:
                case TRIPS_SEGMENTS:
                    resourcePath = "/trips.json";
                    break;

                case USERS:
                    resourcePath = "/users.json";
                    break;

                // For users/pk/31, segment 2 gives /users/31.json. users/# by local number has no
                // case and throws.
                case USER_PK:
                    resourcePath = String.format("/users/%s.json", pathSegments.get(2));
                    break;

                // Same pattern as for service locations: the zone number becomes a zone pk URI and
                // selection, which the reviews helper resolves with the database.
                case ZONE_ID_REVIEWS:
                case ZONE_ID_RATINGS:
                case ZONE_ID_TIPS:
                    final Uri reviewZoneUri = GGProviderContract.Zones
                            .buildZonePkUri(Integer.parseInt(pathSegments.get(1)));
                    final SelectionBuilder reviewZoneBuilder = GGProviderContract.Zones
                            .getSelection(reviewZoneUri);
                    resourcePath = GGProviderContract.Reviews
                            .buildZoneReviewsResourcePath(reviewZoneBuilder, db);
                    break;

                // All service-location variants under one zone, sync included, go through the same
                // zone-based helper, so the category or search term does not change the path.
                case ZONE_ID_SERVICELOCATIONS:
                case ZONE_ID_SERVICELOCATIONS_ADS:
                case ZONE_ID_SERVICELOCATIONS_SYNC:
                case ZONE_ID_SERVICELOCATIONS_FOOD:
                case ZONE_ID_SERVICELOCATIONS_FOOD_ADS:
                case ZONE_ID_SERVICELOCATIONS_SHOPS:
                case ZONE_ID_SERVICELOCATIONS_SHOPS_ADS:
                case ZONE_ID_SERVICELOCATIONS_SERVICES:
                case ZONE_ID_SERVICELOCATIONS_SERVICES_ADS:
                case ZONE_ID_SERVICELOCATIONS_SEARCH:
                    final Uri serviceLocationZoneUri = GGProviderContract.Zones
                            .buildZonePkUri(Integer.parseInt(pathSegments.get(1)));
                    final SelectionBuilder serviceLocationZoneBuilder = GGProviderContract.Zones
                            .getSelection(serviceLocationZoneUri);
                    resourcePath = GGProviderContract.ServiceLocations
                            .buildZoneServiceLocationsResourcePath(serviceLocationZoneBuilder, db);
                    break;

                // Any route not listed, for example flags or waitstages, throws here, and the
                // finally block still closes the database first.
                default:
                    throw new IllegalArgumentException("Failed to find a resourcePath for url<"
                            + url + ">");
            }
        } finally {
            // Closes the handle opened above. Each branch finishes its database work before
            // reaching break, so nothing in this method uses the handle afterwards.
            db.close();
        }

        return resourcePath;
    }

    /**
     * Returns the URI a sync runs against for a route, or null when the route has no sync target.
     * List views sync a table-wide URI, nested views sync a URI built from the parent number, and
     * a few routes sync through themselves. Unlike the other lookups, it does not throw for an
     * unmatched URI, so callers must treat null as nothing to sync.
     */
    public static Uri getSyncUri(Uri url) {
        final int matchedId = uriMatcher.match(url);
        Uri syncUri;

        switch (matchedId) {
            case AIRPORTS:
            case AIRPORTS_BOOKMARKS:
            case AIRPORTS_CLOSEST:
            case AIRPORTS_TRIPS:
                syncUri = GGProviderContract.Airports.CONTENT_URI;
                break;

            // For airports/8/checkpoints, the number 8 is passed to buildCheckpointsSyncUri. The
            // checkpoints/sync route itself has no case and yields null.
            case AIRPORT_ID_CHECKPOINTS:
                int airportId = Integer.parseInt(url.getPathSegments().get(1));
                syncUri = GGProviderContract.Airports.buildCheckpointsSyncUri(airportId);
                break;

            // Ratings and tips under an airport sync through that airport's reviews URI. The plain
            // airports/#/reviews route has no case and yields null.
            case AIRPORT_ID_RATINGS:
            case AIRPORT_ID_TIPS:
                airportId = Integer.parseInt(url.getPathSegments().get(1));
                syncUri = GGProviderContract.Airports.buildReviewsUri(airportId);
                break;

            // Category and ads views under an airport all sync through the airport's
            // service-location sync URI. The search and sync variants have no case and yield null.
            case AIRPORT_ID_SERVICELOCATIONS:
            case AIRPORT_ID_SERVICELOCATIONS_FOOD:
            case AIRPORT_ID_SERVICELOCATIONS_FOOD_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SHOPS_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SHOPS:
            case AIRPORT_ID_SERVICELOCATIONS_SERVICES:
            case AIRPORT_ID_SERVICELOCATIONS_SERVICES_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_ADS:
                airportId = Integer.parseInt(url.getPathSegments().get(1));
                syncUri = GGProviderContract.Airports.buildServiceLocationsSyncUri(airportId);
                break;

            case AIRPORT_ID_ZONES:
                airportId = Integer.parseInt(url.getPathSegments().get(1));
                syncUri = GGProviderContract.Airports.buildZonesSyncUri(airportId);
                break;

            // Zone ratings and tips sync through the zone's reviews URI, mirroring the airport
            // case.
            case ZONE_ID_RATINGS:
            case ZONE_ID_TIPS:
                final int zoneId = Integer.parseInt(url.getPathSegments().get(1));
                syncUri = GGProviderContract.Zones.buildReviewsUri(zoneId);
                break;

            // Zone service-location views, apart from search and sync, sync through the zone's
            // service-location sync URI built from segment 1.
            case ZONE_ID_SERVICELOCATIONS:
            case ZONE_ID_SERVICELOCATIONS_ADS:
            case ZONE_ID_SERVICELOCATIONS_FOOD:
            case ZONE_ID_SERVICELOCATIONS_FOOD_ADS:
            case ZONE_ID_SERVICELOCATIONS_SHOPS:
            case ZONE_ID_SERVICELOCATIONS_SHOPS_ADS:
            case ZONE_ID_SERVICELOCATIONS_SERVICES:
            case ZONE_ID_SERVICELOCATIONS_SERVICES_ADS:
                final int zoneViewServiceLocationsId = Integer.parseInt(url.getPathSegments().get(1));
                syncUri = GGProviderContract.Zones.buildServiceLocationsSyncUri(zoneViewServiceLocationsId);
                break;

            // The user's rating, tip and draft views share the user-reviews URI. REVIEWS and
            // REVIEWS_CURRENT_USER have no case and yield null.
            case REVIEWS_RATINGS:
            case REVIEWS_TIPS:
            case REVIEWS_DRAFTS:
                syncUri = GGProviderContract.Reviews.USER_REVIEWS_URI;
                break;

            // Both score views sync the whole scores content URI.
            case SCORES_CURRENT_USER:
            case SCORES:
                syncUri = GGProviderContract.Scores.CONTENT_URI;
                break;

            // Service-location ratings and tips sync through that location's reviews URI, built
            // from the number in segment 1.
            case SERVICELOCATION_ID_RATINGS:
            case SERVICELOCATION_ID_TIPS:
                final int serviceLocationId = Integer.parseInt(url.getPathSegments().get(1));
                syncUri = GGProviderContract.ServiceLocations.buildReviewsUri(serviceLocationId);
                break;

            // These routes are synced through their own uri
            case SERVICELOCATION_ID_ADS:
            case CHECKPOINT_ID_WAITTIMES:
            case SERVICELOCATION_ID_GEOTAGS:
            case SERVICELOCATION_ID_PHOTOS:
            case AIRPORT_ID_PHOTOS:
                // Returning the same Uri lets the caller sync exactly the URI it was given, with
                // all its path numbers intact.
                syncUri = url;
                break;

            // Every other code, including NO_MATCH, ends here and returns null.
            default:
                syncUri = null;
                break;
        }

        return syncUri;
    }

    /**
     * Returns the nested GGProviderContract class that owns a route, as a Class object. The
     * groupings match getSelectionBuilder case for case, except the probe route, which throws here
     * like any unknown URI.
     */
    public static Class<?> getContractClass(Uri url) {
        final int matchedId = uriMatcher.match(url);
        Class<?> contractClass;

        switch (matchedId) {
            case ADS:
            case AD_ID:
            case AD_PK:
            case AD_IDS:
            case SERVICELOCATION_ID_ADS:
                contractClass = GGProviderContract.Ads.class;
                break;

            case AIRPORTS_BOOKMARKS:
            case AIRPORTS_CLOSEST:
            case AIRPORTS_TRIPS:
            case AIRPORTS_SEARCH:
            case AIRPORTS:
            case AIRPORT_ID:
            case AIRPORT_PK:
            case AIRPORT_PK_BOOKMARK:
            case AIRPORT_IDS:
            case AIRPORT_CODE:
                contractClass = GGProviderContract.Airports.class;
                break;

            case CHECKPOINTS:
            case CHECKPOINT_ID:
            case CHECKPOINT_PK:
            case CHECKPOINT_IDS:
            case AIRPORT_ID_CHECKPOINTS:
            case AIRPORT_ID_CHECKPOINTS_SYNC:
                contractClass = GGProviderContract.Checkpoints.class;
                break;

            case BOOKMARKS:
            case BOOKMARKS_AIRPORTS:
            case BOOKMARKS_SERVICELOCATIONS:
            case BOOKMARK_ID:
            case BOOKMARK_PK:
            case BOOKMARK_IDS:
            case AIRPORT_ID_BOOKMARKS:
            case SERVICELOCATION_ID_BOOKMARKS:
                contractClass = GGProviderContract.Bookmarks.class;
                break;

            case FLAGS:
            case FLAG_ID:
            case FLAG_PK:
            case FLAG_IDS:
                contractClass = GGProviderContract.Flags.class;
                break;

            case GEOTAGS:
            case GEOTAG_ID:
            case GEOTAG_PK:
            case GEOTAG_IDS:
            case SERVICELOCATION_ID_GEOTAGS:
                contractClass = GGProviderContract.GeoTags.class;
                break;

            case LEGS:
            case LEG_ID:
            case LEG_PK:
            case LEG_IDS:
                contractClass = GGProviderContract.Legs.class;
                break;

            case PHOTOS:
            case PHOTO_ID:
            case PHOTO_PK:
            case PHOTO_IDS:
            case AIRPORT_ID_PHOTOS:
            case SERVICELOCATION_ID_PHOTOS:
                contractClass = GGProviderContract.Photos.class;
                break;

            // The global rating, tip and draft views and every nested review route belong to
            // Reviews.
            case REVIEWS:
            case REVIEWS_CURRENT_USER:
            case REVIEWS_DRAFTS:
            case REVIEW_ID:
            case REVIEW_PK:
            case REVIEW_IDS:
            case AIRPORT_ID_REVIEWS:
            case AIRPORT_ID_RATINGS:
            case AIRPORT_ID_TIPS:
            case SERVICELOCATION_ID_REVIEWS:
            case SERVICELOCATION_ID_RATINGS:
            case SERVICELOCATION_ID_TIPS:
            case REVIEWS_RATINGS:
            case REVIEWS_TIPS:
            case ZONE_ID_REVIEWS:
            case ZONE_ID_RATINGS:
            case ZONE_ID_TIPS:
                contractClass = GGProviderContract.Reviews.class;
                break;

            case SCORES:
            case SCORES_CURRENT_USER:
            case SCORE_ID:
            case SCORE_PK:
            case SCORE_IDS:
                contractClass = GGProviderContract.Scores.class;
                break;

            case SEGMENTS:
            case SEGMENT_ID:
            case SEGMENT_PK:
            case SEGMENT_IDS:
            case TRIPS_SEGMENTS:
            case TRIP_ID_SEGMENTS_ID:
                contractClass = GGProviderContract.Segments.class;
                break;

            // The airport_zone route under one service-location pk belongs to ServiceLocations,
            // not to Zones.
            case SERVICELOCATIONS:
            case SERVICELOCATION_ID:
            case SERVICELOCATION_PK:
            case SERVICELOCATION_PK_BOOKMARK:
            case SERVICELOCATION_IDS:
            case AIRPORT_ID_SERVICELOCATIONS:
            case AIRPORT_ID_SERVICELOCATIONS_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_FOOD:
            case AIRPORT_ID_SERVICELOCATIONS_FOOD_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SHOPS:
            case AIRPORT_ID_SERVICELOCATIONS_SHOPS_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SERVICES:
            case AIRPORT_ID_SERVICELOCATIONS_SERVICES_ADS:
            case AIRPORT_ID_SERVICELOCATIONS_SEARCH:
            case AIRPORT_ID_SERVICELOCATIONS_SYNC:
            case SERVICELOCATION_PK_AIRPORT_ZONE:
            case ZONE_ID_SERVICELOCATIONS:
            case ZONE_ID_SERVICELOCATIONS_ADS:
            case ZONE_ID_SERVICELOCATIONS_FOOD:
            case ZONE_ID_SERVICELOCATIONS_FOOD_ADS:
            case ZONE_ID_SERVICELOCATIONS_SHOPS:
            case ZONE_ID_SERVICELOCATIONS_SHOPS_ADS:
            case ZONE_ID_SERVICELOCATIONS_SERVICES:
            case ZONE_ID_SERVICELOCATIONS_SERVICES_ADS:
            case ZONE_ID_SERVICELOCATIONS_SEARCH:
            case ZONE_ID_SERVICELOCATIONS_SYNC:
                contractClass = GGProviderContract.ServiceLocations.class;
                break;

            case TRIPS:
            case TRIP_ID:
            case TRIP_PK:
            case TRIP_IDS:
                contractClass = GGProviderContract.Trips.class;
                break;

            case USERS:
            case USER_ID:
            case USER_PK:
            case USER_IDS:
                contractClass = GGProviderContract.Users.class;
                break;

            case WAITSTAGES:
            case WAITSTAGE_ID:
            case WAITSTAGE_PK:
            case WAITSTAGE_IDS:
                contractClass = GGProviderContract.WaitStages.class;
                break;

            case WAITTIMES:
            case WAITTIME_ID:
            case WAITTIME_PK:
            case WAITTIME_IDS:
            // checkpoints/#/waittimes belongs to WaitTimes here, as it does in getSelectionBuilder
            // and getType.
            case CHECKPOINT_ID_WAITTIMES:
                contractClass = GGProviderContract.WaitTimes.class;
                break;

            case ZONES:
            case ZONE_ID:
            case AIRPORT_ID_ZONES:
            case ZONE_PK:
            case ZONE_IDS:
            case AIRPORT_ID_ZONES_SYNC:
                contractClass = GGProviderContract.Zones.class;
                break;

            case SYNCSTATUS:
            case SYNCSTATUS_ID:
            case SYNCSTATUS_UPDATEDAT:
            case SYNCSTATUS_OBJECTS:
                contractClass = GGProviderContract.SyncStatus.class;
                break;

            // Unknown URIs and the probe route end here with an exception naming the URI.
            default:
                throw new IllegalArgumentException("Could not find contract class for url<"
                        + url + ">");
        }

        return contractClass;
    }

    /**
     * Registers every path pattern under the single authority and pairs it with its route code. In
     * UriMatcher patterns, # matches one segment made only of digits and * matches any one
     * segment. No * sits beside a fixed word at the same level, and fixed words such as ids or pk
     * can never satisfy #, so registration order among sibling patterns does not change any result
     * here.
     */
    private static UriMatcher buildUriMatcher() {
        // The root and every intermediate node carry NO_MATCH. A URI that stops at an unregistered
        // prefix, such as airports/pk with no number, therefore returns NO_MATCH.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // URIs with any other authority return NO_MATCH and reach the default branch of each
        // lookup.
        final String authority = "com.lorrirex.android";

        matcher.addURI(authority, "ads", ADS);
        matcher.addURI(authority, "ads/#", AD_ID);
        matcher.addURI(authority, "ads/pk/#", AD_PK);
        matcher.addURI(authority, "ads/ids", AD_IDS);

        matcher.addURI(authority, "airports", AIRPORTS);
        matcher.addURI(authority, "airports/bookmarks", AIRPORTS_BOOKMARKS);
        // * takes the whole next segment, so airports/closest/abc matches. A value containing a
        // slash would add a segment and fail to match.
        matcher.addURI(authority, "airports/closest/*", AIRPORTS_CLOSEST);
        matcher.addURI(authority, "airports/trips", AIRPORTS_TRIPS);
        matcher.addURI(authority, "airports/search/*", AIRPORTS_SEARCH);
        // # accepts digits only, so airports/-3 and airports/3a do not match this route.
        matcher.addURI(authority, "airports/#", AIRPORT_ID);
        matcher.addURI(authority, "airports/pk/#", AIRPORT_PK);
        matcher.addURI(authority, "airports/pk/#/bookmark", AIRPORT_PK_BOOKMARK);
        matcher.addURI(authority, "airports/code/*", AIRPORT_CODE);

        matcher.addURI(authority, "airports/#/bookmarks", AIRPORT_ID_BOOKMARKS);
        matcher.addURI(authority, "airports/#/checkpoints", AIRPORT_ID_CHECKPOINTS);
        matcher.addURI(authority, "airports/#/checkpoints/sync",
                AIRPORT_ID_CHECKPOINTS_SYNC);
        matcher.addURI(authority, "airports/#/photos", AIRPORT_ID_PHOTOS);
        matcher.addURI(authority, "airports/#/reviews", AIRPORT_ID_REVIEWS);
        matcher.addURI(authority, "airports/#/reviews/ratings", AIRPORT_ID_RATINGS);
        matcher.addURI(authority, "airports/#/reviews/tips", AIRPORT_ID_TIPS);
        matcher.addURI(authority, "airports/#/servicelocations",
                AIRPORT_ID_SERVICELOCATIONS);
        matcher.addURI(authority, "airports/#/servicelocations/ads",
                AIRPORT_ID_SERVICELOCATIONS_ADS);
        matcher.addURI(authority, "airports/#/servicelocations/sync",
                AIRPORT_ID_SERVICELOCATIONS_SYNC);
        matcher.addURI(authority, "airports/#/servicelocations/food",
                AIRPORT_ID_SERVICELOCATIONS_FOOD);
        matcher.addURI(authority, "airports/#/servicelocations/food/ads",
                AIRPORT_ID_SERVICELOCATIONS_FOOD_ADS);
        matcher.addURI(authority, "airports/#/servicelocations/shops",
                AIRPORT_ID_SERVICELOCATIONS_SHOPS);
        matcher.addURI(authority, "airports/#/servicelocations/shops/ads",
                AIRPORT_ID_SERVICELOCATIONS_SHOPS_ADS);
        matcher.addURI(authority, "airports/#/servicelocations/services",
                AIRPORT_ID_SERVICELOCATIONS_SERVICES);
        matcher.addURI(authority, "airports/#/servicelocations/services/ads",
                AIRPORT_ID_SERVICELOCATIONS_SERVICES_ADS);
        // The search term is the fifth segment (index 4), after airports, the number,
        // servicelocations and search.
        matcher.addURI(authority, "airports/#/servicelocations/search/*",
                AIRPORT_ID_SERVICELOCATIONS_SEARCH);
        matcher.addURI(authority, "airports/#/zones", AIRPORT_ID_ZONES);
        matcher.addURI(authority, "airports/#/zones/sync", AIRPORT_ID_ZONES_SYNC);

        // Registered after airports/#, yet ids still resolves here, because # rejects segments
        // containing letters.
        matcher.addURI(authority, "airports/ids", AIRPORT_IDS);

        matcher.addURI(authority, "bookmarks", BOOKMARKS);
        matcher.addURI(authority, "bookmarks/airports", BOOKMARKS_AIRPORTS);
        matcher.addURI(authority, "bookmarks/servicelocations",
                BOOKMARKS_SERVICELOCATIONS);
        matcher.addURI(authority, "bookmarks/#", BOOKMARK_ID);
        matcher.addURI(authority, "bookmarks/pk/#", BOOKMARK_PK);
        matcher.addURI(authority, "bookmarks/ids", BOOKMARK_IDS);

        matcher.addURI(authority, "checkpoints", CHECKPOINTS);
        matcher.addURI(authority, "checkpoints/#", CHECKPOINT_ID);
        matcher.addURI(authority, "checkpoints/pk/#", CHECKPOINT_PK);
        // The checkpoint number sits at index 1, the position getResourcePath and the wait-times
        // contract read it from.
        matcher.addURI(authority, "checkpoints/#/waittimes", CHECKPOINT_ID_WAITTIMES);

        matcher.addURI(authority, "checkpoints/ids", CHECKPOINT_IDS);

        matcher.addURI(authority, "flags", FLAGS);
        matcher.addURI(authority, "flags/#", FLAG_ID);
        matcher.addURI(authority, "flags/pk/#", FLAG_PK);
        matcher.addURI(authority, "flags/ids", FLAG_IDS);

        matcher.addURI(authority, "geotags", GEOTAGS);
        matcher.addURI(authority, "geotags/#", GEOTAG_ID);
        matcher.addURI(authority, "geotags/pk/#", GEOTAG_PK);
        matcher.addURI(authority, "geotags/ids", GEOTAG_IDS);

        matcher.addURI(authority, "legs", LEGS);
        matcher.addURI(authority, "legs/#", LEG_ID);
        matcher.addURI(authority, "legs/pk/#", LEG_PK);
        matcher.addURI(authority, "legs/ids", LEG_IDS);

        matcher.addURI(authority, "photos", PHOTOS);
        matcher.addURI(authority, "photos/#", PHOTO_ID);
        matcher.addURI(authority, "photos/pk/#", PHOTO_PK);
        matcher.addURI(authority, "photos/ids", PHOTO_IDS);

        matcher.addURI(authority, "reviews", REVIEWS);
        matcher.addURI(authority, "reviews/currentuser", REVIEWS_CURRENT_USER);
        matcher.addURI(authority, "reviews/ratings", REVIEWS_RATINGS);
        matcher.addURI(authority, "reviews/tips", REVIEWS_TIPS);
        matcher.addURI(authority, "reviews/drafts", REVIEWS_DRAFTS);
        matcher.addURI(authority, "reviews/#", REVIEW_ID);
        matcher.addURI(authority, "reviews/pk/#", REVIEW_PK);
        matcher.addURI(authority, "reviews/ids", REVIEW_IDS);

        matcher.addURI(authority, "scores", SCORES);
        matcher.addURI(authority, "scores/currentuser", SCORES_CURRENT_USER);
        matcher.addURI(authority, "scores/#", SCORE_ID);
        matcher.addURI(authority, "scores/pk/#", SCORE_PK);
        matcher.addURI(authority, "scores/ids", SCORE_IDS);

        matcher.addURI(authority, "segments", SEGMENTS);
        matcher.addURI(authority, "segments/#", SEGMENT_ID);
        matcher.addURI(authority, "segments/pk/#", SEGMENT_PK);
        matcher.addURI(authority, "segments/ids", SEGMENT_IDS);

        matcher.addURI(authority, "servicelocations", SERVICELOCATIONS);
        matcher.addURI(authority, "servicelocations/#", SERVICELOCATION_ID);
        matcher.addURI(authority, "servicelocations/pk/#", SERVICELOCATION_PK);
        // The bookmark and airport_zone lookups hang off the pk/# form, not the plain # form.
        matcher.addURI(authority, "servicelocations/pk/#/bookmark",
                SERVICELOCATION_PK_BOOKMARK);
        matcher.addURI(authority, "servicelocations/pk/#/airport_zone",
                SERVICELOCATION_PK_AIRPORT_ZONE);

        // The per-location ads route sits under the airport and zone path and needs all three
        // numbers, which getResourcePath reads from segments 1, 3 and 5.
        matcher.addURI(authority, "airports/#/zones/#/servicelocations/#/ads",
                SERVICELOCATION_ID_ADS);
        matcher.addURI(authority, "servicelocations/#/bookmarks",
                SERVICELOCATION_ID_BOOKMARKS);
        matcher.addURI(authority, "servicelocations/#/geotags",
                SERVICELOCATION_ID_GEOTAGS);
        matcher.addURI(authority, "servicelocations/#/photos",
                SERVICELOCATION_ID_PHOTOS);
        matcher.addURI(authority, "servicelocations/#/reviews",
                SERVICELOCATION_ID_REVIEWS);
        matcher.addURI(authority, "servicelocations/#/reviews/ratings",
                SERVICELOCATION_ID_RATINGS);
        matcher.addURI(authority, "servicelocations/#/reviews/tips", SERVICELOCATION_ID_TIPS);

        matcher.addURI(authority, "servicelocations/ids", SERVICELOCATION_IDS);

        matcher.addURI(authority, "trips", TRIPS);
        matcher.addURI(authority, "trips/segments", TRIPS_SEGMENTS);
        matcher.addURI(authority, "trips/#", TRIP_ID);
        matcher.addURI(authority, "trips/pk/#", TRIP_PK);
        // Two numeric segments. trips/segments above is a fixed word and does not clash with
        // trips/#.
        matcher.addURI(authority, "trips/#/segments/#", TRIP_ID_SEGMENTS_ID);
        matcher.addURI(authority, "trips/ids", TRIP_IDS);

        matcher.addURI(authority, "users", USERS);
        matcher.addURI(authority, "users/#", USER_ID);
        matcher.addURI(authority, "users/pk/#", USER_PK);
        matcher.addURI(authority, "users/ids", USER_IDS);

        matcher.addURI(authority, "waitstages", WAITSTAGES);
        matcher.addURI(authority, "waitstages/#", WAITSTAGE_ID);
        matcher.addURI(authority, "waitstages/pk/#", WAITSTAGE_PK);
        matcher.addURI(authority, "waitstages/ids", WAITSTAGE_IDS);

        matcher.addURI(authority, "waittimes", WAITTIMES);
        matcher.addURI(authority, "waittimes/#", WAITTIME_ID);
        matcher.addURI(authority, "waittimes/pk/#", WAITTIME_PK);
        matcher.addURI(authority, "waittimes/ids", WAITTIME_IDS);

        matcher.addURI(authority, "zones", ZONES);
        matcher.addURI(authority, "zones/#", ZONE_ID);
        matcher.addURI(authority, "zones/pk/#", ZONE_PK);
        matcher.addURI(authority, "zones/#/reviews", ZONE_ID_REVIEWS);
        matcher.addURI(authority, "zones/#/reviews/ratings", ZONE_ID_RATINGS);
        matcher.addURI(authority, "zones/#/reviews/tips", ZONE_ID_TIPS);
        matcher.addURI(authority, "zones/#/servicelocations", ZONE_ID_SERVICELOCATIONS);
        matcher.addURI(authority, "zones/#/servicelocations/ads",
                ZONE_ID_SERVICELOCATIONS_ADS);
        matcher.addURI(authority, "zones/#/servicelocations/sync",
                ZONE_ID_SERVICELOCATIONS_SYNC);
        matcher.addURI(authority, "zones/#/servicelocations/food",
                ZONE_ID_SERVICELOCATIONS_FOOD);
        matcher.addURI(authority, "zones/#/servicelocations/food/ads",
                ZONE_ID_SERVICELOCATIONS_FOOD_ADS);
        matcher.addURI(authority, "zones/#/servicelocations/shops",
                ZONE_ID_SERVICELOCATIONS_SHOPS);
        matcher.addURI(authority, "zones/#/servicelocations/shops/ads",
                ZONE_ID_SERVICELOCATIONS_SHOPS_ADS);
        matcher.addURI(authority, "zones/#/servicelocations/services",
                ZONE_ID_SERVICELOCATIONS_SERVICES);
        matcher.addURI(authority, "zones/#/servicelocations/services/ads",
                ZONE_ID_SERVICELOCATIONS_SERVICES_ADS);
        matcher.addURI(authority, "zones/#/servicelocations/search/*",
                ZONE_ID_SERVICELOCATIONS_SEARCH);

        matcher.addURI(authority, "zones/ids", ZONE_IDS);

        matcher.addURI(authority, "syncstatus", SYNCSTATUS);
        matcher.addURI(authority, "syncstatus/#", SYNCSTATUS_ID);
        // The path word is lastupdated, even though the constant is named UPDATEDAT; callers must
        // build URIs with the word in the path.
        matcher.addURI(authority, "syncstatus/lastupdated", SYNCSTATUS_UPDATEDAT);
        matcher.addURI(authority, "syncstatus/objects", SYNCSTATUS_OBJECTS);

        // The probe route has one fixed segment and no number.
        matcher.addURI(authority, "preseedprobe", PRESEED_PROBE);

        // Returned to the static initialiser of uriMatcher; this method runs once per class load.
        return matcher;
    }
}
