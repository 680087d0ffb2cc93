/*
 * Defines the names that the data layer's content URIs and SQLite schema share: one authority, the
 * table and view names, the column names for each table or view, and the query parameter names.
 * Each URI joins the content scheme, the authority and a table or view name, and several URIs nest
 * one more segment under the conversation events URI. The column interfaces extend BaseColumns, so
 * each also carries the _ID column. The CREATE statements in DbConstants spell the same column
 * names as literals, so changing a value here means changing the SQL too.
 */
package com.motorola.ptt.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class NdmContract {
    /**
     * Authority string.
     */
    public static final String AUTHORITY = "com.motorola.ptt.data.v2.com.motorola.ptt";

    public static final String BASE_URI = "content://" + AUTHORITY + "/";
    /**
     * Adding a Uri to a String uses its toString form, so a URI built from this one, such as
     * LOCATION_URI, resolves to the authority path /conversation_events/location.
     */
    public static final Uri CONVERSATION_EVENTS_URI = Uri.parse(BASE_URI + TableNames.CONVERSATION_EVENTS_TABLE);
    public static final Uri CROWDS_URI = Uri.parse(BASE_URI + TableNames.CROWD_TABLE);
    /**
     * The last segment is crowd_WITH_MEMBERS_COUNT, made from the crowd table name plus a suffix;
     * it is not one of the TableNames values.
     */
    public static final Uri CROWDS_WITH_MEMBERS_COUNT_URI = Uri.parse(BASE_URI + TableNames.CROWD_TABLE +
            "_WITH_MEMBERS_COUNT");
    public static final Uri CROWDS_MEMBER_URI = Uri.parse(BASE_URI + TableNames.CROWD_MEMBER_TABLE);
    public static final Uri CAMPAIGN_URI = Uri.parse(BASE_URI + TableNames.CAMPAIGN_TABLE);

    /**
     * Location, MYINFO, media, status and live location URIs sit under the conversation events
     * path rather than directly under the authority, so their paths have two segments.
     */
    public static final Uri LOCATION_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/" + TableNames.LOCATION_TABLE);
    public static final Uri MYINFO_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/" + TableNames.MYINFO_TABLE);

    /**
     * The empty string literal adds nothing, so the path is /conversation_events/media.
     */
    public static final Uri MEDIA_URI = Uri.parse(CONVERSATION_EVENTS_URI + "" + "/" + TableNames.MEDIA_TABLE);
    public static final Uri CAPABILITIES_URI = Uri.parse(BASE_URI + TableNames.CAPABILITIES_TABLE);

    /**
     * newest, recents and last_caller are not table names; each gives its URI a second segment
     * under the conversation events or conversation path.
     */
    public static final Uri CONVERSATION_EVENTS_NEWEST_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/newest");
    public static final Uri CONVERSATION_URI = Uri.parse(BASE_URI + TableNames.CONVERSATION_TABLE);
    public static final Uri CONVERSATION_MOST_RECENT_URI = Uri.parse(CONVERSATION_URI + "/recents");
    public static final Uri CONVERSATION_LAST_CALLER = Uri.parse(CONVERSATION_URI + "/last_caller");
    /**
     * Names the SQL view that joins each event with its location, media, status and live location
     * rows, so its columns are those in ConversationEventsViewColumns.
     */
    public static final Uri CONVERSATION_EVENTS_VIEW_URI = Uri.parse(BASE_URI + TableNames.CONVERSATION_EVENTS_VIEW);
    public static final Uri NEW_CONTACTS_URI = Uri.parse(BASE_URI + TableNames.NEW_CONTACTS_TABLE);
    /**
     * new_events is a view that keeps only events whose is_new is 1, joined with their
     * conversation's address and their media.
     */
    public static final Uri NEW_EVENTS_URI = Uri.parse(BASE_URI + TableNames.NEW_EVENTS_VIEW);
    public static final Uri EVENT_STATUS_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/" + TableNames.STATUS_TABLE);
    public static final Uri LIVE_LOCATION_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/" + TableNames.LIVE_LOCATION_TABLE);


    /**
     * DbConstants builds its DROP script from these constants, while its CREATE statements write
     * the same names as literals.
     */
    public interface TableNames {
        String STATUS_TABLE = "status";
        String CAMPAIGN_TABLE = "campaign";
        String CAPABILITIES_TABLE = "capabilities";
        String LOCATION_TABLE = "location";
        String LIVE_LOCATION_TABLE = "live_location";
        String MEDIA_TABLE = "media";
        String CONVERSATION_TABLE = "conversation";
        String CONVERSATION_EVENTS_TABLE = "conversation_events";
        String CROWD_TABLE = "crowd";
        String CROWD_MEMBER_TABLE = "crowd_member";
        String CONVERSATION_EVENTS_VIEW = "conversation_events_view";
        String MYINFO_TABLE = "myinfo";
        String NEW_CONTACTS_TABLE = "new_contacts";
        String NEW_EVENTS_VIEW = "new_events";
    }

    /**
     * The schema marks address UNIQUE, so each address has at most one capabilities row.
     */
    public interface CapabilitiesColumns extends BaseColumns {

        String ADDRESS = "address";
        String TIMESTAMP = "timestamp";
        /**
         * type_bitmask is declared TEXT in the capabilities schema, so the bitmask is stored and
         * read back as text.
         */
        String TYPE_BITMASK = "type_bitmask";
        /**
         * Both Omicron columns are nullable in the schema, so a row inserted without them reads
         * back null there.
         */
        String OMICRON_CALL_FAIL_COUNT = "omicron_call_fail_count";
        String OMICRON_CALL_FAIL_TIMESTAMP = "omicron_call_fail_timestamp";
    }
    /**
     * In the crowd schema address is UNIQUE, owner_address and version are NOT NULL, and every
     * flag column defaults to 0 when omitted.
     */
    public interface CrowdColumns extends BaseColumns {
        String ALIAS = "alias";
        String ALIAS_NORMALIZED = "alias_normalized";
        String ADDRESS = "address";
        String OWNER_ADDRESS = "owner_address";
        String VERSION = "version";
        String IS_ACTIVE = "is_active";
        /**
         * The constant name and its value differ: the column is voice_note_enabled.
         */
        String AUTO_VOICE_NOTE_ENABLED = "voice_note_enabled";
        String IS_ENTERPRISE = "is_enterprise";
        String IS_EXIT_RESTRICTED = "is_exit_restricted";
        String IS_BROADCAST = "is_broadcast";
        String IS_PTT_FEATURE_DISABLED = "is_ptt_feature_disabled";
    }

    public interface CampaignColumns extends BaseColumns {
        String CAMPAIGN_ID = "campaign_id";
    }

    /**
     * Extends CrowdColumns, so a row exposes every crowd column plus number_members.
     */
    public interface CrowdWithMembersCountColumns extends CrowdColumns {
        String NUMBER_OF_MEMBERS = "number_members";
    }

    /**
     * The schema makes crowd_id plus address unique, so one address can belong to several crowds
     * but appears once per crowd.
     */
    public interface CrowdMemberColumns extends BaseColumns {
        String CROWD_ID = "crowd_id";
        String ADDRESS = "address";
        String ANDROID_CONTACT_ID = "android_contact_id";
    }

    /**
     * latitude and longitude are REAL NOT NULL, so an insert must supply both; remote_id may be
     * null.
     */
    public interface LocationColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }

    /**
     * duration is NOT NULL with no default, last_updated defaults to 0 and session_number is
     * stored as text.
     */
    public interface LiveLocationColumns extends BaseColumns {
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String LAST_UPDATED = "last_updated";
        String DURATION = "duration";
        String SESSION_NUMBER = "session_number";
    }

    /**
     * Columns come in numbered pairs: two ptt, two phone and two mail values, plus a separate type
     * column for each phone and mail value.
     */
    public interface MyInfoColumns extends BaseColumns {

        public static final String NAME = "name";

        public static final String PTT1 = "ptt1";

        public static final String PTT2 = "ptt2";

        public static final String PHONE1 = "phone1";

        public static final String PHONE2 = "phone2";

        public static final String MAIL1 = "mail1";

        public static final String MAIL2 = "mail2";

        public static final String PHONE1_TYPE = "phone1_type";

        public static final String PHONE2_TYPE = "phone2_type";

        public static final String MAIL1_TYPE = "mail1_type";

        public static final String MAIL2_TYPE = "mail2_type";

        public static final String TALKGROUP = "talkgroup";
    }
    /**
     * Events refer to a media row through ConversationEventColumns.MEDIA_ID; the media table
     * itself holds no link back to the event.
     */
    public interface MediaColumns extends BaseColumns  {
        String REMOTE_ID = "remote_id";
        String TEXT = "text";
        String PATH = "path";
        String SIZE = "size";
        String NAME = "name";
        String THUMBNAIL_PATH = "thumbnail_path";
        String STATUS = "status";
    }

    /**
     * address is UNIQUE in the schema, so there is at most one conversation per address; crowd_id
     * may be null, and deleting the crowd it names deletes the conversation.
     */
    public interface ConversationColumns extends BaseColumns  {
        String LAST_EVENT_TIMESTAMP = "last_event_timestamp";
        String ADDRESS = "address";
        String CROWD_ID = "crowd_id";
    }

    /**
     * The schema requires direction, timestamp, type, subtype and conversation_id; missed, is_new,
     * is_forward and is_from_portal default to 0, so these flags read 0 unless set.
     */
    public interface ConversationEventColumns extends BaseColumns  {
        String DIRECTION = "direction";
        String DURATION = "duration";
        String CONTROL_MESSAGE_DATA = "control_message_data";
        String MISSED = "missed";
        String TIMESTAMP = "timestamp";
        String TYPE = "type";
        String SUBTYPE = "subtype";
        String IS_NEW = "is_new";
        String IS_FORWARD = "is_forward";
        String ORIGINATOR_ADDRESS = "originator_address";
        String CONVERSATION_ID = "conversation_id";
        /**
         * Deleting the referenced location or live_location row deletes the event itself, whereas
         * deleting its media row only sets media_id to null.
         */
        String MEDIA_ID = "media_id";
        String LOCATION_ID = "location_id";
        String TECHNOLOGY  = "technology";
        String NUMBER_OF_STREAMED = "number_of_streamed";
        String IS_FROM_PORTAL = "is_from_portal";
        String LIVE_LOCATION_ID = "live_location_id";
        String SECTION_TIMESTAMP = "section_timestamp";
    }

    /**
     * Inherited names keep their event meaning, and joined columns that would clash get aliases:
     * live_location.duration becomes live_location_duration so it does not shadow the event's
     * duration, and status.timestamp becomes status_timestamp.
     */
    public interface ConversationEventsViewColumns extends ConversationEventColumns  {
        String LOCATION_REMOTE_ID = "location_remote_id";
        String MEDIA_REMOTE_ID = "media_remote_id";
        String TEXT = "text";
        String PATH = "path";
        String NAME = "name";
        String SIZE = "size";
        String THUMBNAIL_PATH = "thumbnail_path";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String LAST_UPDATED = "last_updated";
        String LIVE_LOCATION_DURATION = "live_location_duration";
        String SESSION_NUMBER = "session_number";
        /**
         * Status columns come from a LEFT JOIN on the event id. An event with two status rows
         * yields two view rows with the same _id, and an event with none yields one row whose
         * status columns are null.
         */
        String STATUS = "status";
        String STATUS_ID = "status_id";
        String STATUS_ADDRESS = "status_address";
        String STATUS_TIMESTAMP = "status_timestamp";
        /**
         * Repeats the inherited LIVE_LOCATION_ID with the same value; in the view this column is
         * the joined live_location row's _id.
         */
        String LIVE_LOCATION_ID = "live_location_id";
        String LIVE_LOCATION_LATITUDE = "live_location_latitude";
        String LIVE_LOCATION_LONGITUDE = "live_location_longitude";
    }

    /**
     * The new_events view inner-joins conversation, so every row carries the address and crowd_id
     * of its conversation.
     */
    public interface NewEventsColumns extends BaseColumns  {
        String CONVERSATION_ID = "conversation_id";
        String ADDRESS = "address";
        String TYPE = "type";
        String SUBTYPE = "subtype";
        String PATH = "path";
        String TEXT = "text";
        String CROWD_ID = "crowd_id";
        /**
         * The value is remote_id, not media_remote_id as in ConversationEventsViewColumns, because
         * new_events selects m.remote_id without an alias.
         */
        String MEDIA_REMOTE_ID = "remote_id";
        String MEDIA_ID = "media_id";
        String IS_FROM_PORTAL = "is_from_portal";
        String TIMESTAMP = "timestamp";
        String IS_NEW = "is_new";
        String MISSED = "missed";
        String ORIGINATOR_ADDRESS = "originator_address";
        String CONTROL_MESSAGE_DATA = "control_message_data";
        /**
         * Same value as the inherited BaseColumns._ID, so either constant resolves to _id.
         */
        public static final String _ID = "_id";
    }

    /**
     * contact_id is UNIQUE and NOT NULL, so each contact id can be recorded only once.
     */
    public interface NewContactColumns extends BaseColumns  {
        String NEW_CONTACT_ID = "contact_id";
    }

    /**
     * A status row links to an event through conversation_event_id; address and status are
     * required, and timestamp defaults to 0.
     */
    public interface StatusColumns extends BaseColumns  {
        String CONVERSATION_EVENT_ID = "conversation_event_id";
        String STATUS = "status";
        String TIMESTAMP = "timestamp";
        String ADDRESS = "address";
    }

    /**
     * Several values equal column names; CONVERSATION_ID, for example, matches
     * ConversationEventColumns.CONVERSATION_ID.
     */
    public interface QueryParams {
        String CONVERSATION_ID = "conversation_id";
        String ADDRESS = "address";
        String MEDIA_PATH = "media_path";
        String MEDIA_ID = "media_id";
        String LOCATION_REMOTE_ID= "location_remote_id";
        /**
         * Like NewEventsColumns.MEDIA_REMOTE_ID this is remote_id, whereas LOCATION_REMOTE_ID uses
         * the view alias location_remote_id.
         */
        String MEDIA_REMOTE_ID= "remote_id";
        String CONVERSATION_EVENT_ID = "conversation_event_id";
        String EVENT_TYPE = "event_type";
        String EVENT_STATUS = "event_status";
        String LIVE_LOCATION_ID = "live_location_id";
    }
}
