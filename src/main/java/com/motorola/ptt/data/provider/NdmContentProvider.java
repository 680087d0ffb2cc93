/*
 * Exposes the app's SQLite database through content URIs by mapping each URI pattern to an integer
 * code, and each code to a table name or a joined FROM clause. query() matches the URI and adds
 * WHERE terms from the id segment or query parameters. It then picks projection maps, default sort
 * orders and limits, runs an SQLiteQueryBuilder and registers the URI for change notifications.
 * insert(), delete() and update() accept only plain-table codes, put id or parameter filters in
 * front of the caller's selection, and notify observers of the same URI after writing. The static
 * matcher and table array are filled once and shared by all calls, and the database helper
 * obtained in onCreate() must exist before any other call.
 */
package com.motorola.ptt.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NdmContentProvider extends ContentProvider {
    private static final String TAG = "NdmContentProvider";
    /**
     * Set in onCreate() only when a Context is available; query, insert, delete, update and
     * shutdown all dereference it.
     */
    private NdmDatabaseHelper dbHelper;

    /**
     * Match codes returned by sUriMatcher. Each value keys both the matcher and
     * sUriMatchTableArray, so two patterns sharing a code would also share a table. Codes without
     * the _ID suffix address a whole table; the _ID ones address a single row through the trailing
     * numeric segment.
     */
    private static final int LOCATION = 0;
    private static final int LIVE_LOCATION = 29;
    private static final int CROWD_MEMBER = 2;
    private static final int CAPABILITIES = 3;
    private static final int CONVERSATION = 4;
    private static final int CONVERSATION_EVENTS = 5;
    private static final int CROWD = 6;

    private static final int LOCATION_ID = 7;
    private static final int LIVE_LOCATION_ID = 30;
    private static final int CROWD_MEMBER_ID = 9;
    private static final int CAPABILITIES_ID = 10;
    private static final int CONVERSATION_ID = 11;
    private static final int CONVERSATION_MEDIA = 12;
    private static final int CONVERSATION_MOST_RECENT = 13;
    private static final int CONVERSATION_EVENTS_ID = 14;
    private static final int CONVERSATION_EVENTS_NEWEST = 15;
    private static final int CROWD_ID = 16;
    private static final int CAMPAIGN = 17;
    private static final int CROWD_WITH_MEMBERS_COUNT = 18;
    private static final int CROWD_WITH_MEMBERS_COUNT_ID = 19;
    private static final int MEDIA = 20;
    private static final int MEDIA_ID = 21;
    private static final int NEW_CONTACT = 22;
    private static final int NEW_CONTACT_ID = 23;
    private static final int NEW_EVENTS = 24;
    private static final int EVENT_STATUS = 25;
    private static final int EVENT_STATUS_ID = 26;
    private static final int CONVERSATION_EVENTS_VIEW = 27;
    private static final int CONVERSATION_LAST_CALLER = 28;

    private static final String CONTENT_AUTHORITY = "com.motorola.ptt.data.v2.com.motorola.ptt";

    private static final String CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX = "crowd_WITH_MEMBERS_COUNT";
    /**
     * Joined after the crowd table: the subquery counts crowd_member rows per crowd_id and exposes
     * the count as number_members. Because it is an inner join, a crowd with no members produces
     * no row at all; a crowd with member rows 10 and 11 yields number_members = 2.
     */
    private static final String JOIN_CROWD_WITH_MEMBERS_COUNT =
            " inner join (select crowd_member.crowd_id as crowd_id, count(crowd_member._id) as number_members "
            + "from crowd_member GROUP BY crowd_id ) on crowd_id = crowd._id";

    /**
     * Pairs every conversation (aliased c) with each of its events, so one conversation can
     * produce several rows before the WHERE, sort and limit in query() narrow them down.
     */
    private static final String JOIN_LAST_CALLER_CONVERSATION =
            " inner join conversation_events on conversation_events.conversation_id = c._id";

    /**
     * Provides access to a database of conversation events, conversations, capabilities and crowd members.
     * Each database call is for each different table, except for conversation because there are some specific joins for views.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Maps each match code to the text given to setTables(), either a bare table name or a FROM
     * clause with aliases and joins. insert, delete and update use the same lookup, so they only
     * accept codes whose entry is a plain table.
     */
    private static final SparseArray<String> sUriMatchTableArray;

    static {
        // NO_MATCH is returned for unrecognised URIs, which every method sends to its default
        // branch and an IllegalArgumentException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatchTableArray = new SparseArray<>();

        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation", CONVERSATION); //Generic query for this table
        // The # wildcard matches only numeric segments, so conversation/media,
        // conversation/recents and conversation/last_caller reach their literal patterns rather
        // than CONVERSATION_ID.
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation/#", CONVERSATION_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation/media", CONVERSATION_MEDIA);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation/recents", CONVERSATION_MOST_RECENT);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation/last_caller", CONVERSATION_LAST_CALLER);

        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events", CONVERSATION_EVENTS);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/#", CONVERSATION_EVENTS_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/newest", CONVERSATION_EVENTS_NEWEST);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events_view", CONVERSATION_EVENTS_VIEW);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "new_events", NEW_EVENTS);

        // Location, media, status and live_location URIs sit under the conversation_events path
        // but resolve to their own tables in the array below.
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/location", LOCATION);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/location/#", LOCATION_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "crowd_member", CROWD_MEMBER);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "crowd_member/#", CROWD_MEMBER_ID);

        sUriMatcher.addURI(CONTENT_AUTHORITY, "crowd", CROWD);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "crowd/#", CROWD_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX, CROWD_WITH_MEMBERS_COUNT);
        sUriMatcher.addURI(CONTENT_AUTHORITY, CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX + "/#", CROWD_WITH_MEMBERS_COUNT_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "capabilities", CAPABILITIES);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "capabilities/#", CAPABILITIES_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "campaign", CAMPAIGN);

        //Share
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/media", MEDIA);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/media/#", MEDIA_ID);

        sUriMatcher.addURI(CONTENT_AUTHORITY, "new_contacts", NEW_CONTACT);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "new_contacts/#", NEW_CONTACT_ID);

        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/status", EVENT_STATUS);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/status/#", EVENT_STATUS_ID);

        //Live Location
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/live_location", LIVE_LOCATION);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "conversation_events/live_location/#", LIVE_LOCATION_ID);

        sUriMatchTableArray.put(LOCATION, "location");
        sUriMatchTableArray.put(LOCATION_ID, "location");
        sUriMatchTableArray.put(CROWD_MEMBER, "crowd_member");
        sUriMatchTableArray.put(CROWD_MEMBER_ID, "crowd_member");
        sUriMatchTableArray.put(CAPABILITIES, "capabilities");
        sUriMatchTableArray.put(CAPABILITIES_ID, "capabilities");
        sUriMatchTableArray.put(CONVERSATION, "conversation");
        sUriMatchTableArray.put(CONVERSATION_LAST_CALLER, "conversation as c  " + JOIN_LAST_CALLER_CONVERSATION);

        sUriMatchTableArray.put(CONVERSATION_MEDIA, "conversation as c join conversation_events"
                + " as e on e.conversation_id=c._id join media as m on e.media_id = m._id");
        // The subquery keeps one event row per conversation; under SQLite's bare-column rule for
        // max(), that row is the one with the highest timestamp. The left joins keep conversations
        // whose crowd_id or media_id has no matching row, leaving the cr and m columns null.
        sUriMatchTableArray.put(CONVERSATION_MOST_RECENT, "conversation as c join (select *, max(timestamp) from conversation_events"
                + " group by conversation_id) as e on e.conversation_id=c._id left join crowd as cr on c.crowd_id = cr._id left join media"
                + " as m on e.media_id = m._id");
        sUriMatchTableArray.put(NEW_EVENTS, "new_events");

        sUriMatchTableArray.put(CONVERSATION_ID, "conversation");
        sUriMatchTableArray.put(CONVERSATION_EVENTS, "conversation_events");
        sUriMatchTableArray.put(CONVERSATION_EVENTS_ID, "conversation_events");
        sUriMatchTableArray.put(CONVERSATION_EVENTS_NEWEST, "conversation_events");
        sUriMatchTableArray.put(CONVERSATION_EVENTS_VIEW, "conversation_events_view");
        sUriMatchTableArray.put(CROWD, "crowd");
        sUriMatchTableArray.put(CROWD_ID, "crowd");
        sUriMatchTableArray.put(MEDIA, "media");
        sUriMatchTableArray.put(MEDIA_ID, "media");
        sUriMatchTableArray.put(CAMPAIGN, "campaign");
        sUriMatchTableArray.put(CROWD_WITH_MEMBERS_COUNT, "crowd" + JOIN_CROWD_WITH_MEMBERS_COUNT);
        sUriMatchTableArray.put(CROWD_WITH_MEMBERS_COUNT_ID, "crowd" + JOIN_CROWD_WITH_MEMBERS_COUNT);
        sUriMatchTableArray.put(NEW_CONTACT, "new_contacts");
        sUriMatchTableArray.put(NEW_CONTACT_ID, "new_contacts");
        // Both status codes resolve to the status table, not to conversation_events.
        sUriMatchTableArray.put(EVENT_STATUS, "status");
        sUriMatchTableArray.put(EVENT_STATUS_ID, "status");

        sUriMatchTableArray.put(LIVE_LOCATION, "live_location");
        sUriMatchTableArray.put(LIVE_LOCATION_ID, "live_location");
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            dbHelper = NdmDatabaseHelper.getInstance(context);
        }
        // Returns true even without a Context, in which case dbHelper stays null and later calls
        // fail.
        return true;
    }

    @Override
    public void shutdown() {
        dbHelper.close();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are published; every URI reports null.
        return null;
    }

    /**
     * Converts a query-parameter id to a long so that it is spliced into SQL as a number.
     * Surrounding whitespace is trimmed, so " 42 " gives 42, while "4x" raises
     * IllegalArgumentException carrying the NumberFormatException. Callers only pass values
     * already checked with TextUtils.isEmpty.
     */
    private static long parseId(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid id " + value, e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        try {
            // A missing resource while opening the database is logged and reported as a null
            // cursor instead of being thrown.
            db = dbHelper.getReadableDatabase();
        } catch (Resources.NotFoundException e) {
            String message = "Resource not found:\n" + e.getMessage();
            OLog.e(TAG, message);
            return null;
        }

        // SQLiteQueryBuilder combines terms added with appendWhere with the caller's selection as
        // (appended terms) AND (selection).
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        // Newest-first order, used as the default or as the forced order by several cases below.
        String timeDefaultSelection = "timestamp DESC";

        // projectionMap stays null for plain tables so caller projections pass straight through.
        // limit stays null unless a case needs a single row. hasViewFilter tells the shared
        // conversation branch whether a WHERE term already exists.
        Map<String, String> projectionMap = null;
        String limit = null;
        boolean hasViewFilter = false;

        // Follow the URI to decide query clause
        switch (sUriMatcher.match(uri)) {
            // Whole-table reads: only the caller's selection, sort order and projection apply.
            case LOCATION:
            case CROWD_MEMBER:
            case CROWD:
            case CAMPAIGN:
            case CROWD_WITH_MEMBERS_COUNT:
            case NEW_CONTACT:
            case LIVE_LOCATION:
                break;
            // Single-row reads: the trailing numeric segment becomes _id = N, so crowd/5 gives _id
            // = 5.
            case LOCATION_ID:
            case CROWD_MEMBER_ID:
            case CAPABILITIES_ID:
            case CROWD_ID:
            case CROWD_WITH_MEMBERS_COUNT_ID:
            case MEDIA_ID:
            case NEW_CONTACT_ID:
            case EVENT_STATUS_ID:
            case LIVE_LOCATION_ID:
                sqb.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case CONVERSATION_EVENTS_ID:
            case CONVERSATION_ID:
                sqb.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case CONVERSATION_EVENTS_VIEW:
                // Only the first non-empty parameter, in the order location_remote_id, remote_id,
                // event_status, live_location_id, becomes a condition; later ones are ignored.
                // Text values are quoted through sqlEscapeString, while live_location_id goes
                // through parseId.
                String locationRemoteId = uri.getQueryParameter("location_remote_id");
                String mediaRemoteId = uri.getQueryParameter("remote_id");
                String status = uri.getQueryParameter("event_status");
                String liveLocationId = uri.getQueryParameter("live_location_id");
                if(!TextUtils.isEmpty(locationRemoteId)) {
                    sqb.appendWhere("location_remote_id = " + DatabaseUtils.sqlEscapeString(locationRemoteId));
                } else if(!TextUtils.isEmpty(mediaRemoteId)) {
                    sqb.appendWhere("media_remote_id = " + DatabaseUtils.sqlEscapeString(mediaRemoteId));
                } else if(!TextUtils.isEmpty(status)) {
                    sqb.appendWhere("status = " + DatabaseUtils.sqlEscapeString(status));
                } else if(!TextUtils.isEmpty(liveLocationId)) {
                    sqb.appendWhere("live_location_id = " + parseId(liveLocationId));
                }
                // True exactly when one of the branches above appended a term, so the conversation
                // filter below is joined with AND. For example,
                // conversation_events_view?remote_id=abc&conversation_id=42 gives media_remote_id
                // = 'abc' AND conversation_id = 42, ordered timestamp ASC unless the caller sorts.
                hasViewFilter = !TextUtils.isEmpty(locationRemoteId) || !TextUtils.isEmpty(mediaRemoteId)
                        || !TextUtils.isEmpty(status) || !TextUtils.isEmpty(liveLocationId);
                // falls through to also apply the conversation filter and default ordering
            case CONVERSATION_EVENTS:
                // Reached directly for conversation_events and by fall-through from the view;
                // events default to chronological order, oldest first.
                String conversationId = uri.getQueryParameter("conversation_id");
                if (!TextUtils.isEmpty(conversationId)) {
                    sqb.appendWhere((hasViewFilter ? " AND " : "") + "conversation_id = " + parseId(conversationId));
                }
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "timestamp ASC";
                }
                break;
            case EVENT_STATUS:
                // Both parameters are optional, and the AND separator is added only when the event
                // id term was written first. For example, conversation_event_id=7&address=x gives
                // conversation_event_id = 7 AND address = 'x'.
                String eventId = uri.getQueryParameter("conversation_event_id");
                if (!TextUtils.isEmpty(eventId)) {
                    sqb.appendWhere("conversation_event_id = " + parseId(eventId));
                }
                String addressStatus = uri.getQueryParameter("address");
                if (!TextUtils.isEmpty(addressStatus)) {
                    sqb.appendWhere((TextUtils.isEmpty(eventId) ? "" : " AND ")
                            + "address = " + DatabaseUtils.sqlEscapeString(addressStatus));
                }

                break;
            case NEW_EVENTS:
                // New events default to newest first, but the caller's order wins when given.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = timeDefaultSelection;
                }
                break;
            case CONVERSATION_EVENTS_NEWEST:
                // Returns at most the single latest event, optionally within one conversation. The
                // caller's sortOrder is overwritten so that LIMIT 1 always picks the highest
                // timestamp.
                String conversationIdString = uri.getQueryParameter("conversation_id");
                if (!TextUtils.isEmpty(conversationIdString)) {
                    sqb.appendWhere("conversation_id = " + parseId(conversationIdString));
                }
                limit = "1";
                sortOrder = timeDefaultSelection;
                break;
            case CONVERSATION_LAST_CALLER:
                // Keeps only conversation columns in the result even though the rows come from the
                // join with conversation_events; a null projection returns all four mapped
                // columns.
                projectionMap = new HashMap<>();
                projectionMap.put("_id", "c._id");
                projectionMap.put("address", "c.address");
                projectionMap.put("crowd_id", "c.crowd_id");
                projectionMap.put("last_event_timestamp", "c.last_event_timestamp");

                sqb.setProjectionMap(projectionMap);
                // Filters to call events that were not missed by comparing the type column with
                // the Call constant's ordinal, so reordering the EventType constants would change
                // which rows match. Newest first plus LIMIT 1 yields the conversation of the
                // latest non-missed call, replacing any caller sort order.
                sqb.appendWhere("conversation_events.type = " + ConversationEvent.EventType.Call.ordinal());
                sqb.appendWhere(" AND conversation_events.missed = 0");
                sortOrder = "timestamp DESC";
                limit = "1";
                break;
            case CONVERSATION_MEDIA:
                // _id is taken from the media row, so each result row identifies one media item,
                // while address and the event columns come from the joined conversation and event.
                projectionMap = new HashMap<>();
                projectionMap.put("_id", "m._id");
                projectionMap.put("address", "c.address");
                projectionMap.put("last_event_timestamp", "c.last_event_timestamp");
                projectionMap.put("duration", "e.duration");
                projectionMap.put("direction", "e.direction");
                projectionMap.put("missed", "e.missed");
                projectionMap.put("type", "e.type");
                projectionMap.put("subtype", "e.subtype");
                projectionMap.put("originator_address", "e.originator_address");
                projectionMap.put("control_message_data", "e.control_message_data");
                projectionMap.put("path", "m.path");
                projectionMap.put("remote_id", "m.remote_id");
                projectionMap.put("status", "m.status");
                projectionMap.put("text", "m.text");
                projectionMap.put("thumbnail_path", "m.thumbnail_path");

                sqb.setProjectionMap(projectionMap);
                break;
            case CONVERSATION_MOST_RECENT:
                // The caller may override the newest-first default here, unlike in the
                // newest-event and last-caller cases.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = timeDefaultSelection;
                }

                // Each row is one conversation with its newest event. The media key is exposed as
                // media_id so that it does not clash with the conversation _id. Crowd and media
                // columns are null when the left joins find no row.
                projectionMap = new HashMap<>();
                projectionMap.put("_id", "c._id");
                projectionMap.put("address", "c.address");
                projectionMap.put("last_event_timestamp", "c.last_event_timestamp");
                projectionMap.put("duration", "e.duration");
                projectionMap.put("direction", "e.direction");
                projectionMap.put("missed", "e.missed");
                projectionMap.put("is_new", "e.is_new");
                projectionMap.put("is_forward", "e.is_forward");
                projectionMap.put("is_from_portal", "e.is_from_portal");
                projectionMap.put("type", "e.type");
                projectionMap.put("subtype", "e.subtype");
                projectionMap.put("originator_address", "e.originator_address");
                projectionMap.put("control_message_data", "e.control_message_data");

                projectionMap.put("alias", "cr.alias");
                projectionMap.put("owner_address", "cr.owner_address");

                projectionMap.put("media_id", "m._id");
                projectionMap.put("remote_id", "m.remote_id");
                projectionMap.put("text", "m.text");
                projectionMap.put("path", "m.path");
                projectionMap.put("is_enterprise", "cr.is_enterprise");
                projectionMap.put("is_broadcast", "cr.is_broadcast");

                sqb.setProjectionMap(projectionMap);
                break;
            case CONVERSATION:
                // Optional exact-match filter on the conversation address, quoted through
                // sqlEscapeString.
                String address = uri.getQueryParameter("address");
                if (!TextUtils.isEmpty(address)) {
                    sqb.appendWhere("address = " + DatabaseUtils.sqlEscapeString(address));
                }
                break;
            case CAPABILITIES:
                String eventAddress = uri.getQueryParameter("address");
                // When an address is given, at most one capabilities row is returned.
                if (!TextUtils.isEmpty(eventAddress)) {
                    sqb.appendWhere("address = " + DatabaseUtils.sqlEscapeString(eventAddress));
                    limit = "1";
                }
                break;
            case MEDIA:
                // remote_id and media_path may be combined; the second term gets AND only when the
                // first one was written.
                String remoteId = uri.getQueryParameter("remote_id");
                if (!TextUtils.isEmpty(remoteId)) {
                    sqb.appendWhere("remote_id = " + DatabaseUtils.sqlEscapeString(remoteId));
                }
                String mediaPath = uri.getQueryParameter("media_path");
                if (!TextUtils.isEmpty(mediaPath)) {
                    sqb.appendWhere((TextUtils.isEmpty(remoteId) ? "" : " AND ")
                            + "path = " + DatabaseUtils.sqlEscapeString(mediaPath));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // The URI is matched again to fetch the FROM text; the result equals the code switched on
        // above.
        sqb.setTables(sUriMatchTableArray.get(sUriMatcher.match(uri)));

        if (projectionMap != null) {
            sqb.setProjectionMap(projectionMap);
        }

        // No GROUP BY or HAVING is used, and limit is either null or "1".
        Cursor cursor = sqb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
        Context context = getContext();
        // Throws NullPointerException if the provider has no Context, before any cursor is
        // returned.
        Objects.requireNonNull(context);
        // Registers the request URI so that the cursor hears the notifyChange calls made by
        // insert, delete and update on the same URI.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection URIs accept inserts; an id-style or joined URI falls to the default
        // branch and throws.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long _id;
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
            case CROWD_MEMBER:
            case CAPABILITIES:
            case CONVERSATION:
            case CONVERSATION_EVENTS:
            case CROWD:
            case MEDIA:
            case CAMPAIGN:
            case NEW_CONTACT:
            case EVENT_STATUS:
            case LIVE_LOCATION:
                String tableName = sUriMatchTableArray.get(sUriMatcher.match(uri));
                // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
                _id = db.insert(tableName, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // The id is appended to the request URI: inserting into .../crowd that yields row 12
        // returns .../crowd/12, and a failed insert gives .../crowd/-1.
        Uri newUri = ContentUris.withAppendedId(uri, _id);
        if (getContext() != null) {
            // Observers are notified on the collection URI that was written, not on the returned
            // row URI.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case LOCATION_ID:
            case CROWD_MEMBER_ID:
            case CAPABILITIES_ID:
            case CONVERSATION_EVENTS_ID:
            case CONVERSATION_ID:
            case CROWD_ID:
            case MEDIA_ID:
            case NEW_CONTACT_ID:
            case EVENT_STATUS_ID:
            case LIVE_LOCATION_ID:
                // The trailing segment is put in front of the caller's selection, so crowd/7 with
                // selection alias=? becomes _id=7 AND alias=?.
                String whereArgs = "_id=" + uri.getLastPathSegment();
                selection = TextUtils.isEmpty(selection) ? whereArgs : whereArgs + " AND " + selection;

                break;
            case CONVERSATION_EVENTS:
                // An optional media_id parameter limits the delete to events that reference that
                // media row; the case then falls through to the break below.
                String mediaId = uri.getQueryParameter("media_id");
                if (!TextUtils.isEmpty(mediaId)) {
                    String mediaWhere = "media_id=" + parseId(mediaId);
                    selection = TextUtils.isEmpty(selection) ? mediaWhere : mediaWhere + " AND " + selection;
                }
            // Collection deletes use the caller's selection unchanged, and SQLiteDatabase.delete
            // removes every row when the selection is null.
            case LOCATION:
            case CROWD_MEMBER:
            case CAPABILITIES:
            case CONVERSATION:
            case CROWD:
            case MEDIA:
            case CAMPAIGN:
            case NEW_CONTACT:
            case EVENT_STATUS:
            case LIVE_LOCATION:
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        String tableName = sUriMatchTableArray.get(sUriMatcher.match(uri));

        // Returns the number of rows removed.
        int deleted = db.delete(tableName, selection, selectionArgs);

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return deleted;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        int updated;

        try {
            // Unlike query, a missing resource here is logged and reported as zero rows updated.
            db = dbHelper.getWritableDatabase();
        } catch (Resources.NotFoundException rnfe) {
            OLog.e(TAG, "Unexpected error");
            return 0;
        }

        // Holds the URI-derived condition. It stays null for collection URIs without parameters,
        // leaving the caller's selection as the only filter.
        String whereClause = null;
        switch (sUriMatcher.match(uri)) {
            case LOCATION_ID:
            case CROWD_MEMBER_ID:
            case CAPABILITIES_ID:
            case CONVERSATION_EVENTS_ID:
            case CONVERSATION_ID:
            case CROWD_ID:
            case MEDIA_ID:
            case EVENT_STATUS_ID:
            case LIVE_LOCATION_ID:
                // Row URIs update the row whose _id matches the trailing segment; only the
                // id-style codes listed here are accepted, and any other reaches the default
                // branch.
                whereClause = "_id=" + uri.getLastPathSegment();
                break;
            case CONVERSATION_EVENTS:
                // conversation_events?conversation_id=42 restricts the update to that
                // conversation's events; without the parameter the caller's selection alone
                // applies.
                String conversationId = uri.getQueryParameter("conversation_id");
                if (!TextUtils.isEmpty(conversationId)) {
                    whereClause = "conversation_id=" + parseId(conversationId);
                }
                break;
            case LOCATION:
            case CROWD_MEMBER:
            case CAPABILITIES:
            case CONVERSATION:
            case CROWD:
            case MEDIA:
            case CAMPAIGN:
            case NEW_CONTACT:
            case EVENT_STATUS:
            case LIVE_LOCATION:
                //Just go as it is
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        if (!TextUtils.isEmpty(whereClause)) {
            // The URI condition goes first and the caller's selection is appended with AND, so
            // _id=3 plus status=? gives _id=3 AND status=?.
            selection = TextUtils.isEmpty(selection) ? whereClause : whereClause + " AND " + selection;
        }

        String tableName = sUriMatchTableArray.get(sUriMatcher.match(uri));

        // Returns the number of rows changed; SQLiteDatabase.update rejects empty values with
        // IllegalArgumentException.
        updated = db.update(tableName, values, selection, selectionArgs);

        if (getContext() != null) {
            // Notifies the URI that was passed in, which matches the URIs that cursors registered
            // in query().
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return updated;
    }
}
