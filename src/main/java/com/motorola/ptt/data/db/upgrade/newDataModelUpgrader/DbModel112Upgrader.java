/*
 * Migrates a SQLite database from schema version 111 to 112. SQL scripts clean the old calls and
 * threads rows, build replacement capabilities, crowd and crowd_member tables beside the old ones,
 * and create the new conversation and event tables. migrateEvents then turns every old call into
 * one conversation_events row, adding media, location and myinfo rows where needed and translating
 * old codes through the static maps and DBModel112Constants. Only afterwards are old tables
 * dropped and replacements renamed, and the version is set to 112 last.
 */
package com.motorola.ptt.data.db.upgrade.newDataModelUpgrader;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.data.db.upgrade.IDbUpgrader;
import com.motorola.ptt.frameworks.logger.OLog;

import java.net.URISyntaxException;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state, only the static lookup maps. A second call on an already upgraded
 * database fails the version check, because a successful run ends with setVersion(112).
 */
public class DbModel112Upgrader implements IDbUpgrader {

    private static final String TAG = DbModel112Upgrader.class.getSimpleName();
    /**
     * The only source version accepted; upgrade throws for any other, including a database already
     * at 112.
     */
    private static final int MIN_VERSION = 111;

    /**
     * Lookup tables from old call-log codes to new stored values, filled once in the static block
     * below and only read afterwards. SparseIntArray.get returns 0 for a key that was never put,
     * so an unmapped code becomes 0 rather than failing.
     */
    private static final SparseIntArray crowdAffiliationMap = new SparseIntArray();
    private static final SparseIntArray talkgroupAffiliationMap = new SparseIntArray();
    /**
     * Values are EventDirection ordinals: incoming and missed map to 0 and outgoing to 1; any
     * other old type, such as affiliation or location, also reads back as 0.
     */
    private static final SparseIntArray typeDirectionMap = new SparseIntArray();
    /**
     * Values are EventCallSubtype ordinals; three different number types all map to Private (0).
     */
    private static final SparseIntArray numberTypeCallSubTypeMap = new SparseIntArray();

    static {
        // Crowd joined, left, deleted and alias-changed become 5000, 5001, 5005 and 5004. Crowd
        // updates are left out because getAffiliationSubType resolves them from the auxdata JSON.
        crowdAffiliationMap.put(IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_CROWD_JOINED, DBModel112Constants.EventControlSubtype.CrowdCallJoined.getValue());
        crowdAffiliationMap.put(IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_CROWD_LEFT, DBModel112Constants.EventControlSubtype.CrowdCallLeft.getValue());
        crowdAffiliationMap.put(IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_CROWD_DELETED, DBModel112Constants.EventControlSubtype.CrowdCallDeleted.getValue());
        crowdAffiliationMap.put(IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_CROWD_ALIAS_CHANGED, DBModel112Constants.EventControlSubtype.CrowdCallAliasChanged.getValue());

        // Talkgroup joined and left become 4000 and 4001.
        talkgroupAffiliationMap.put(IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_AFFILIATION_JOINED, DBModel112Constants.EventControlSubtype.TalkgroupJoined.getValue());
        talkgroupAffiliationMap.put(IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_AFFILIATION_LEFT, DBModel112Constants.EventControlSubtype.TalkgroupLeft.getValue());

        // Missed calls share the Incoming direction; migrateEvents records the missed flag in its
        // own column.
        typeDirectionMap.put(IOldDataModelConstants.IOldCallLogConstants.INCOMING_TYPE, DBModel112Constants.EventDirection.Incoming.ordinal());
        typeDirectionMap.put(IOldDataModelConstants.IOldCallLogConstants.MISSED_TYPE, DBModel112Constants.EventDirection.Incoming.ordinal());
        typeDirectionMap.put(IOldDataModelConstants.IOldCallLogConstants.OUTGOING_TYPE, DBModel112Constants.EventDirection.Outgoing.ordinal());

        numberTypeCallSubTypeMap.put(IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_PRIVATE, DBModel112Constants.EventCallSubtype.Private.ordinal());
        numberTypeCallSubTypeMap.put(IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_PTX, DBModel112Constants.EventCallSubtype.Private.ordinal());
        numberTypeCallSubTypeMap.put(IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_ALERT, DBModel112Constants.EventCallSubtype.Private.ordinal());
        numberTypeCallSubTypeMap.put(IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_TALKGROUP, DBModel112Constants.EventCallSubtype.Talkgroup.ordinal());
        numberTypeCallSubTypeMap.put(IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_FULL_DUPLEX, DBModel112Constants.EventCallSubtype.FullDuplex.ordinal());
        numberTypeCallSubTypeMap.put(IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_CROWD_CALL, DBModel112Constants.EventCallSubtype.Crowd.ordinal());
    }

    /**
     * Runs each schema step as a separate script in a fixed order, with later steps reading tables
     * the earlier ones fill. If migrateEvents throws, setVersion is never reached.
     */
    @Override
    public void upgrade(SQLiteDatabase db) {

        final int version = db.getVersion();
        if (version != MIN_VERSION) {
            throw new InvalidParameterException("Database version different from expected, expected: "
                + MIN_VERSION + " got: " + version);
        }
        // The '#' prefix in the cleanup scripts is applied to both calls.number and
        // threads.number, so the later join of calls to conversation addresses (copied from
        // threads) still matches. The NOT LIKE '#%' guard keeps a number from gaining a second
        // '#': '123' becomes '#123', while '#123' stays as it is.
        OLog.i(TAG, "onUpgrade, upgrading to db version 112");

        // Remove orphan calls and unsupported talkgroup events
        DbUtils.executeSqlScript(db,
            "DELETE FROM calls WHERE thread_id NOT IN (SELECT _id FROM threads);"
                + " DELETE FROM calls WHERE numbertype = 1006 AND subtype NOT BETWEEN 4000 AND 4003;");
        // Prefix group addresses with '#'
        DbUtils.executeSqlScript(db,
            "UPDATE calls SET number='#'||number WHERE (numbertype = 1003 OR numbertype = 1006) AND number NOT LIKE '#%';"
                + "UPDATE threads SET number='#'||number WHERE (numbertype = 1003 OR numbertype = 1006) AND number NOT LIKE '#%';");
        // NULL acquire times and feature bits are set to 0 first because the target columns are
        // NOT NULL. GROUP BY number keeps one row per number so the UNIQUE address holds, and rows
        // with a NULL number are skipped. The old table stays in place because the conversation
        // step still reads its share_location column.
        DbUtils.executeSqlScript(db,
            "CREATE TABLE capabilities_NEW (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL UNIQUE,"
                + " timestamp INTEGER NOT NULL, type_bitmask INTEGER NOT NULL, omicron_call_fail_count INTEGER,"
                + " omicron_call_fail_timestamp INTEGER);"
                + "UPDATE capabilities SET capability_acquire_time = 0 WHERE capability_acquire_time IS NULL;"
                + "UPDATE capabilities SET feature_capabilities = 0 WHERE feature_capabilities IS NULL;"
                + "INSERT INTO capabilities_NEW (address, timestamp, type_bitmask, omicron_call_fail_count,"
                + " omicron_call_fail_timestamp) SELECT number, capability_acquire_time, feature_capabilities,"
                + " om_fail_count, om_fail_time FROM capabilities WHERE number IS NOT NULL GROUP BY number;");
        // Each old _id is copied unchanged, so crowd_id values in crowd_member_NEW and
        // conversation still point at the same crowd after the rename. server_id becomes address
        // and owner_id becomes owner_address.
        DbUtils.executeSqlScript(db,
            "CREATE TABLE crowd_NEW (_id INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT, alias_normalized TEXT,"
                + " address TEXT NOT NULL UNIQUE, owner_address TEXT NOT NULL, version INTEGER NOT NULL,"
                + " is_active INTEGER NOT NULL DEFAULT 0);"
                + "INSERT INTO crowd_NEW (_id, alias, alias_normalized, address, owner_address, version, is_active)"
                + " SELECT _id, alias, alias_normalized, server_id, owner_id, version, active FROM crowd;");
        // Members keep their crowd_id as is, and android_contact_id starts out NULL.
        DbUtils.executeSqlScript(db,
            "CREATE TABLE crowd_member_NEW (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
                + " crowd_id INTEGER NOT NULL REFERENCES crowd ON DELETE CASCADE, android_contact_id INTEGER,"
                + "UNIQUE (crowd_id, address));"
                + "INSERT INTO crowd_member_NEW (address, crowd_id) SELECT ufmi, crowd_id FROM crowd_member;");
        // Creates one conversation per non-null thread number. This must run after crowd_NEW is
        // filled, because crowd_id comes from a LEFT JOIN on the crowd address and is NULL when
        // the number is not a crowd. NULL threads.new values become 0 to satisfy has_new_event NOT
        // NULL. share_location_enabled is then set to 1 where the old capabilities row for that
        // address had share_location = 1.
        DbUtils.executeSqlScript(db,
            "CREATE TABLE conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL,"
                + " android_contact_id INTEGER, crowd_id INTEGER REFERENCES crowd ON DELETE CASCADE,"
                + " last_event_timestamp INTEGER, has_new_event INTEGER NOT NULL DEFAULT 0,"
                + " share_location_enabled INTEGER NOT NULL DEFAULT 0);"
                + "UPDATE threads SET new = 0 WHERE new IS NULL;"
                + "INSERT INTO conversation (address, crowd_id, last_event_timestamp, has_new_event)"
                + " SELECT t.number, c._id, t.date, t.new FROM threads as t "
                + " LEFT JOIN crowd_NEW as c ON c.address = t.number WHERE t.number IS NOT NULL;"
                + "UPDATE conversation SET share_location_enabled = 1 WHERE conversation.address IN"
                + " (SELECT capabilities.number FROM conversation, capabilities WHERE"
                + " capabilities.number = conversation.address AND capabilities.share_location = 1);");
        // Only migrateEvents writes to this table here. missed keeps its default of 0 unless the
        // call was missed, and the location, myinfo and media links stay NULL unless a row was
        // inserted for them.
        DbUtils.executeSqlScript(db,
            "CREATE TABLE conversation_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, direction INTEGER NOT NULL,"
                + " duration INTEGER, missed INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL,"
                + " type INTEGER NOT NULL, subtype INTEGER NOT NULL, originator_address TEXT,"
                + " control_message_data TEXT, conversation_id INTEGER NOT NULL REFERENCES conversation"
                + " ON DELETE CASCADE, location_id INTEGER REFERENCES location ON DELETE CASCADE,"
                + " myinfo_id REFERENCES myinfo ON DELETE CASCADE, media_id REFERENCES media"
                + " ON DELETE CASCADE ON UPDATE CASCADE);");
        // Latitude and longitude are NOT NULL, so each location row needs both parts of the old
        // location_data string.
        DbUtils.executeSqlScript(db,
            "CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, country TEXT, state TEXT, city TEXT,"
                + " description TEXT, latitude REAL NOT NULL, longitude REAL NOT NULL);");
        // Filled by insertMyInfo from auxdata. Fields that are empty there stay NULL.
        DbUtils.executeSqlScript(db,
            "CREATE TABLE myinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ptt1 TEXT, ptt2 TEXT,"
                + " phone1 TEXT, phone1_type TEXT, phone2 TEXT, phone2_type TEXT, mail1 TEXT, mail1_type TEXT,"
                + " mail2 TEXT, mail2_type TEXT, talkgroup INTEGER);");
        // path is UNIQUE, so a second voice note with the same auxdata path makes db.insert return
        // -1. That event is then stored without a media_id.
        DbUtils.executeSqlScript(db,
            "CREATE TABLE media(_id INTEGER PRIMARY KEY AUTOINCREMENT,remote_id TEXT, text TEXT, path TEXT UNIQUE,"
                + " status INTEGER);");
        // Created empty; no old data feeds it.
        DbUtils.executeSqlScript(db,
            "CREATE TABLE campaign (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT NOT NULL UNIQUE);");

        // Must run after conversation and the media, location and myinfo tables exist, and before
        // the drops below, since it reads calls and joins on conversation.address.
        migrateEvents(db);

        // The old tables are dropped only now because the steps above read capabilities, threads,
        // crowd and calls.
        DbUtils.executeSqlScript(db,
            "DROP TABLE capabilities;DROP TABLE calls;DROP TABLE crowd;DROP TABLE crowd_member;"
                + "DROP TABLE addresses;DROP TABLE threads;");
        // Renaming after the drops lets each replacement take over the original name without a
        // collision.
        DbUtils.executeSqlScript(db,
            "ALTER TABLE capabilities_NEW RENAME TO capabilities;ALTER TABLE crowd_NEW RENAME TO crowd;"
                + "ALTER TABLE crowd_member_NEW RENAME TO crowd_member;");

        // Set last, so the version reads 112 only once every step above has run.
        db.setVersion(112);
    }

///////////////////////////////
/////// MIGRATE EVENTS ////////
///////////////////////////////

    private void migrateEvents(SQLiteDatabase db) {
        // Converts each old calls row into one conversation_events row inside a single
        // transaction. setTransactionSuccessful is reached only when the loop finishes, so an
        // exception rolls back all event, media, location and myinfo inserts together. The finally
        // block still ends the transaction and closes the cursor.
        Cursor cursor = null;
        try {
            db.beginTransaction();
            // The SELECT column order must match the ordinals of MigrateEventsCallQueryIndex,
            // because every value below is read by ordinal position.
            cursor = db.rawQuery("SELECT conv._id as conversation_id, call.type, call.subtype,"
                        + " call.date, call.duration, call.crowd_orig_id, call.auxdata, call.vnid,"
                        + " call.status, call.location_data, call.numbertype"
                        + " FROM calls as call "
                        + " LEFT JOIN conversation as conv ON conv.address = call.number;", null);

            if (cursor != null) {
                // One ContentValues is reused for the media, location, myinfo and event rows of
                // each call, so it is cleared before each row is built. Without the clears,
                // columns meant for one table would be carried into the next insert.
                ContentValues cv = new ContentValues();

                while (cursor.moveToNext()) {
                    final long converationId = cursor.getLong(IOldDataModelConstants.MigrateEventsCallQueryIndex.CONVERSATION_ID
                        .ordinal());
                    final int oldType = cursor.getInt(IOldDataModelConstants.MigrateEventsCallQueryIndex.TYPE.ordinal());
                    final int oldSubType = cursor.getInt(IOldDataModelConstants.MigrateEventsCallQueryIndex.SUBTYPE
                        .ordinal());
                    final long date = cursor.getLong(IOldDataModelConstants.MigrateEventsCallQueryIndex.DATE.ordinal());
                    final long duration = cursor.getLong(IOldDataModelConstants.MigrateEventsCallQueryIndex.DURATION
                        .ordinal());
                    final String crowdOriginatorAddress = cursor
                        .getString(IOldDataModelConstants.MigrateEventsCallQueryIndex.CROWD_ORIG_ID.ordinal());
                    final String auxData = cursor.getString(IOldDataModelConstants.MigrateEventsCallQueryIndex.AUX_DATA
                        .ordinal());
                    final String remoteId = cursor.getString(IOldDataModelConstants.MigrateEventsCallQueryIndex.VNID
                        .ordinal());
                    final int status = cursor.getInt(IOldDataModelConstants.MigrateEventsCallQueryIndex.STATUS.ordinal());
                    final String locationData = cursor
                        .getString(IOldDataModelConstants.MigrateEventsCallQueryIndex.LOCATION_DATA.ordinal());
                    final int numberType = cursor
                        .getInt(IOldDataModelConstants.MigrateEventsCallQueryIndex.NUMBER_TYPE.ordinal());

                    // The three flags are independent, so one call can produce a media, a location
                    // and a myinfo row at once.
                    final boolean hasLocation = (locationData != null);
                    final boolean hasMyInfo = (numberType == IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_PTX);
                    final boolean media = (oldSubType == IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_ATT_VOICENOTE);

                    // -1 serves as the "no row" marker, matching what db.insert returns on
                    // failure, so a failed insert only leaves the link column out.
                    long mediaId = -1;
                    if (media) {
                        cv.clear();
                        cv.put("remote_id", remoteId);
                        cv.put("path", auxData);
                        cv.put("status", status);
                        mediaId = db.insert("media", null, cv);
                    }

                    long locationId = -1;
                    if (hasLocation) {
                        // location_data holds "latitude:longitude". For example, "41.88:-87.63"
                        // gives latitude "41.88" and longitude "-87.63", which are stored as
                        // strings into REAL columns.
                        final String latLongPair[] = locationData.split(":");
                        cv.clear();
                        cv.put("latitude", latLongPair[0]);
                        cv.put("longitude", latLongPair[1]);
                        locationId = db.insert("location", null, cv);
                    }

                    long myInfoId = -1;
                    if (hasMyInfo) {
                        // insertMyInfo clears and fills the shared cv itself. It returns -1 when
                        // auxdata holds no contact data.
                        myInfoId = insertMyInfo(db, cv, auxData);
                    }

                    // Unmapped types read back as 0, the Incoming ordinal; an affiliation entry,
                    // for example, gets direction 0.
                    final long direction = typeDirectionMap.get(oldType);
                    final ConversationType converationType = getCallType(oldType, numberType, oldSubType, auxData);

                    cv.clear();
                    cv.put("conversation_id", converationId);
                    cv.put("type", converationType.getType());
                    cv.put("subtype", converationType.getSubType());
                    // old type 3 is a missed call
                    if (oldType == IOldDataModelConstants.IOldCallLogConstants.MISSED_TYPE) {
                        cv.put("missed", 1);
                    }
                    cv.put("direction", direction);
                    cv.put("timestamp", date);
                    cv.put("duration", duration);

                    // Link columns are added only for rows that were actually inserted; otherwise
                    // the references stay NULL.
                    if (mediaId != -1) {
                        cv.put("media_id", mediaId);
                    }

                    if (locationId != -1) {
                        cv.put("location_id", locationId);
                    }

                    if (myInfoId != -1) {
                        cv.put("myinfo_id", myInfoId);
                    }

                    // For Control events, crowd_orig_id is replaced by the address parsed from
                    // auxdata, which is null except for crowd user added or removed events. Every
                    // other type keeps crowd_orig_id. A null or empty result leaves
                    // originator_address NULL.
                    String originatorAddress = crowdOriginatorAddress;
                    if (converationType.getType() == DBModel112Constants.EventType.Control
                        .ordinal()) {
                        originatorAddress = getCrowdOriginatorAddress(converationType, auxData);
                    }
                    if (!TextUtils.isEmpty(originatorAddress)) {
                        cv.put("originator_address", originatorAddress);
                    }

                    // Only crowd alias-changed events produce a value here; the new alias text
                    // goes into control_message_data.
                    final String newAlias = getNewAlias(converationType, auxData);
                    if (!TextUtils.isEmpty(newAlias)) {
                        cv.put("control_message_data", newAlias);
                    }

                    // Written after its media, location and myinfo rows, so their ids are already
                    // known.
                    db.insert("conversation_events", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the "aliasChanged" string from the auxdata JSON only when the subtype is
     * CrowdCallAliasChanged (5004); for example, {"aliasChanged":"Team"} gives "Team". Any other
     * subtype, a missing key or a JSON parse error gives null, and parse errors are only logged.
     */
    private String getNewAlias(ConversationType converationType, String auxdata) {
        String alias = null;
        if (converationType.getSubType() == DBModel112Constants.EventControlSubtype.CrowdCallAliasChanged
            .getValue()) {
            try {
                final JSONObject auxObj = new JSONObject(auxdata);
                if (auxObj.has("aliasChanged")) {
                    alias = auxObj.getString("aliasChanged");
                }
            } catch (JSONException e) {
                OLog.e(TAG, e.getMessage());
            }
        }
        return alias;
    }

    /**
     * Applies only to crowd user added (5002) or removed (5003) events. It takes the "add" value
     * if that key exists, otherwise "remove", and keeps the part before the first '@', so
     * {"add":"123@host"} yields "123". Other subtypes give null. A JSON error, including a missing
     * "remove" key, is logged and also gives null.
     */
    private String getCrowdOriginatorAddress(ConversationType converationType, String auxdata) {
        String address = null;
        if (converationType.getSubType() == DBModel112Constants.EventControlSubtype.CrowdCallUserAdded
            .getValue() || converationType.getSubType() == DBModel112Constants.EventControlSubtype.CrowdCallUserRemoved
            .getValue()) {
            try {
                final JSONObject auxObj = new JSONObject(auxdata);
                if (auxObj.has("add")) {
                    address = auxObj.getString("add");
                } else {
                    address = auxObj
                        .getString("remove");
                }
            } catch (JSONException e) {
                OLog.e(TAG, e.getMessage());
            }
        }

        // An address without '@' comes back unchanged as element 0.
        if (!TextUtils.isEmpty(address)) {
            final String addressParts[] = address.split("@");
            address = addressParts[0];
        }

        return address;
    }

    /**
     * Parses auxdata as an Intent URI and reads one string extra: a ';'-separated list of eleven
     * fields in the order name, ptt1, ptt2, phone1, phone1 type, phone2, phone2 type, mail1, mail1
     * type, mail2, mail2 type. Returns the new myinfo id, or -1 when the extra is empty or the URI
     * fails to parse, which is only logged. It clears the caller's cv.
     */
    private long insertMyInfo(SQLiteDatabase db, ContentValues cv, String auxData) {
        long myInfoId = -1;

        try {
            cv.clear();
            final Intent auxDataIntent = Intent.parseUri(auxData, 0);
            final String myInfoData = auxDataIntent
                .getStringExtra("motorola.intent.extra.MYINFO_XMPP");
            if (!TextUtils.isEmpty(myInfoData)) {
                // TextUtils.split keeps empty fields, so an empty value between two ';' still
                // holds its position and every later field keeps its index.
                final String infoParts[] = TextUtils.split(myInfoData, ";");
                final String name = infoParts[0];
                final String ptt1 = infoParts[1];
                final String ptt2 = infoParts[2];
                final String phone1 = infoParts[3];
                final String phone1Type = infoParts[4];
                final String phone2 = infoParts[5];
                final String phone2Type = infoParts[6];
                final String mail1 = infoParts[7];
                final String mail1Type = infoParts[8];
                final String mail2 = infoParts[9];
                final String mail2Type = infoParts[10];

                // Empty fields are skipped, so their columns stay NULL rather than holding empty
                // strings.
                if (!TextUtils.isEmpty(name)) {
                    cv.put("name", name);
                }
                if (!TextUtils.isEmpty(ptt1)) {
                    cv.put("ptt1", ptt1);
                }
                if (!TextUtils.isEmpty(ptt2)) {
                    cv.put("ptt2", ptt2);
                }
                if (!TextUtils.isEmpty(phone1)) {
                    cv.put("phone1", phone1);
                }
                if (!TextUtils.isEmpty(phone1Type)) {
                    cv.put("phone1_type", phone1Type);
                }
                if (!TextUtils.isEmpty(phone2)) {
                    cv.put("phone2", phone2);
                }
                if (!TextUtils.isEmpty(phone2Type)) {
                    cv.put("phone2_type", phone2Type);
                }
                if (!TextUtils.isEmpty(mail1)) {
                    cv.put("mail1", mail1);
                }
                if (!TextUtils.isEmpty(mail1Type)) {
                    cv.put("mail1_type", mail1Type);
                }
                if (!TextUtils.isEmpty(mail2)) {
                    cv.put("mail2", mail2);
                }
                if (!TextUtils.isEmpty(mail2Type)) {
                    cv.put("mail2_type", mail2Type);
                }

                myInfoId = db.insert("myinfo", null, cv);
            }
        } catch (URISyntaxException e) {
            OLog.e(TAG, "insertMyInfo exception " + e.getMessage());
        }

        return myInfoId;
    }

    /**
     * Chooses the new type by precedence. A voice-note subtype wins and becomes Media/VoiceNote
     * (2, 1). Otherwise the alert number type gives Alert with subtype Private (1, 0). Otherwise
     * affiliation or location types give Control with a subtype from getControlSubType. Everything
     * else becomes Call, with a subtype from numberTypeCallSubTypeMap, which is 0 when unmapped.
     */
    private ConversationType getCallType(int type, int numberType, int subType, String auxData) {
        ConversationType converationType;
        if (subType == IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_ATT_VOICENOTE) {
            converationType = new ConversationType(
                DBModel112Constants.EventType.Media.ordinal(),
                DBModel112Constants.EventMediaSubtype.VoiceNote.ordinal());
        } else if (numberType == IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_ALERT) {
            converationType = new ConversationType(
                DBModel112Constants.EventType.Alert.ordinal(),
                numberTypeCallSubTypeMap.get(numberType));
        } else if ((type == IOldDataModelConstants.IOldCallLogConstants.AFFILIATION_TYPE)
            || (type == IOldDataModelConstants.IOldCallLogConstants.LOCATION_TYPE)) {
            converationType = new ConversationType(
                DBModel112Constants.EventType.Control.ordinal(),
                getControlSubType(type, numberType, subType, auxData));
        } else {
            converationType = new ConversationType(
                DBModel112Constants.EventType.Call.ordinal(),
                numberTypeCallSubTypeMap.get(numberType));
        }
        return converationType;
    }

    /**
     * Dispatches on the old type. getCallType calls this only with the affiliation or location
     * type, so the -1 default is not reached from there.
     */
    private int getControlSubType(int type, int numberType, int subType, String auxData) {
        switch (type) {
        case IOldDataModelConstants.IOldCallLogConstants.AFFILIATION_TYPE:
            return getAffiliationSubType(numberType, subType, auxData);
        case IOldDataModelConstants.IOldCallLogConstants.LOCATION_TYPE:
            return getLocationSubType(auxData);
        default:
            return -1;
        }
    }

    /**
     * A null auxdata means waiting (6002). "true" in any letter case means activated (6000), and
     * any other text, including "false", means deactivated (6001).
     */
    private int getLocationSubType(String auxData) {
        int subType;
        if (auxData != null) {
            if (Boolean.parseBoolean(auxData)) {
                subType = DBModel112Constants.EventControlSubtype.LocationSharingActivated
                    .getValue();
            } else {
                subType = DBModel112Constants.EventControlSubtype.LocationSharingDeactivated
                    .getValue();
            }
        } else {
            subType = DBModel112Constants.EventControlSubtype.LocationSharingWaiting.getValue();
        }
        return subType;
    }

    /**
     * Talkgroup affiliation subtypes go through talkgroupAffiliationMap, where unmapped subtypes
     * read as 0. For crowd calls, an update is split by its auxdata JSON: an "add" key gives
     * CrowdCallUserAdded (5002), otherwise CrowdCallUserRemoved (5003). Other crowd subtypes use
     * crowdAffiliationMap. Any other number type, or a JSON parse error, returns -1.
     */
    private int getAffiliationSubType(int numberType, int subType, String auxData) {
        int controlSubType = -1;
        switch (numberType) {
        case IOldDataModelConstants.IOldCallLogConstants.IDEN_TALKGROUP_AFFILIATION:
            controlSubType = talkgroupAffiliationMap.get(subType);
            break;

        case IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_CROWD_CALL:
            if (subType == IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_CROWD_UPDATED) {
                try {
                    final JSONObject auxObj = new JSONObject(auxData);
                    controlSubType = auxObj.has("add") ? DBModel112Constants.EventControlSubtype.CrowdCallUserAdded
                        .getValue() : DBModel112Constants.EventControlSubtype.CrowdCallUserRemoved
                        .getValue();
                } catch (JSONException e) {
                    OLog.e(TAG, e.getMessage());
                }
            } else {
                controlSubType = crowdAffiliationMap.get(subType);
            }
            break;
        }

        return controlSubType;
    }

    /**
     * Values written into the new schema. EventType, EventDirection, EventCallSubtype and
     * EventMediaSubtype are stored by ordinal, so inserting or reordering their constants changes
     * the stored numbers; EventControlSubtype stores explicit values instead.
     */
    interface DBModel112Constants {

        /**
         * Control subtypes are numbered in blocks: talkgroup from 4000, crowd from 5000 and
         * location from 6000, so a value's block shows its category.
         */
        public static final int CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE = 4000;
        public static final int CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE = 5000;
        public static final int CONTROL_SUBTYPE_LOCATION_BASE = 6000;

        enum EventType {
            Call, Alert, Media, Control
        }

        enum EventDirection {
            Incoming, Outgoing,
        }

        enum EventCallSubtype {
            Private, Talkgroup, Crowd, FullDuplex
        }

        enum EventMediaSubtype {
            TextOnly, VoiceNote,
        }

        enum EventControlSubtype {

            TalkgroupJoined(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE),
            TalkgroupLeft(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE + 1),
            CrowdCallJoined(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE),
            CrowdCallLeft(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 1),
            CrowdCallUserAdded(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 2),
            CrowdCallUserRemoved(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 3),
            CrowdCallAliasChanged(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 4),
            CrowdCallDeleted(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 5),
            LocationSharingActivated(CONTROL_SUBTYPE_LOCATION_BASE),
            LocationSharingDeactivated(CONTROL_SUBTYPE_LOCATION_BASE + 1),
            LocationSharingWaiting(CONTROL_SUBTYPE_LOCATION_BASE + 2);

            private final int value;
            /**
             * Reverse lookup from stored value to constant, filled by the static block, which runs
             * after all constants are constructed.
             */
            final static SparseArray<EventControlSubtype> sEnumMapping = new SparseArray<DbModel112Upgrader.DBModel112Constants.EventControlSubtype>();

            static {
                for (EventControlSubtype controlType : EventControlSubtype.values()) {
                    sEnumMapping.put(controlType.getValue(), controlType);
                }
            }

            EventControlSubtype(int value) {
                this.value = value;
            }

            public int getValue() {
                return this.value;
            }

            /**
             * Returns the constant for a stored value, such as CrowdCallAliasChanged for 5004, or
             * null when no constant has that value.
             */
            public static EventControlSubtype valueOf(int value) {
                return sEnumMapping.get(value);
            }
        }
    }

    /**
     * Immutable pair of the new EventType ordinal and its subtype value. getCallType creates it,
     * and migrateEvents and the auxdata helpers read it.
     */
    class ConversationType {

        private final int type;
        private final int subType;

        public ConversationType(int type, int subType) {
            this.type = type;
            this.subType = subType;
        }

        public int getType() {
            return type;
        }

        public int getSubType() {
            return subType;
        }
    }
}
