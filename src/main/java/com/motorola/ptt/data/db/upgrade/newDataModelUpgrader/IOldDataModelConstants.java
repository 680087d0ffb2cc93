/*
 * Describes the old call-log database. It holds the SQL steps that take it from version 102 up to
 * 111, the table and column names those steps and the upgrader use, and the numeric codes kept in
 * its numbertype, type and subtype columns. It also holds a query that turns old call rows into
 * rows keyed by new conversation ids. OldDataModelUpgrader runs the UPGRADE_ scripts in version
 * order, and each script relies on the tables and columns added by the earlier ones. The query
 * joins on the conversation table, so it only works once that table has been created and filled.
 */
package com.motorola.ptt.data.db.upgrade.newDataModelUpgrader;

interface IOldDataModelConstants {
    
    /**
     * Returns one row per call in the column order that MigrateEventsCallQueryIndex lists. With
     * the LEFT JOIN, a call whose number matches no conversation address still comes back, with
     * conversation_id NULL. A number that matches several conversation rows returns the call once
     * per match.
     */
    static final String MIGRATE_EVENTS_CALLS_QUERY = "SELECT conv._id as conversation_id, " +
            "call.type, " +
            "call.subtype, " +
            "call.date, " +
            "call.duration, " +
            "call.crowd_orig_id, " +
            "call.auxdata, " +
            "call.vnid, " +
            "call.status, " +
            "call.location_data, " +
            "call.numbertype " +
            "FROM calls as call " +
            " LEFT JOIN conversation as conv ON conv.address = call.number;";
    
    /**
     * Each constant's ordinal is the cursor column index of the same column in
     * MIGRATE_EVENTS_CALLS_QUERY; for example, DATE.ordinal() is 3 for call.date. Adding or
     * reordering a selected column needs the same change here.
     */
    static enum MigrateEventsCallQueryIndex{
        CONVERSATION_ID,
        TYPE,
        SUBTYPE,
        DATE,
        DURATION,
        CROWD_ORIG_ID,
        AUX_DATA,
        VNID,
        STATUS,
        LOCATION_DATA,
        NUMBER_TYPE
    }
    
    /**
     * Upgrade from iden db to db version 103<p>
     * <ul>
     *  <li>Add 'subtype' column to calls table</li>
     *  <li>Add 'auxdata' column to calls table</li>
     * </ul>
     */
    static final String UPGRADE_102_103 = "ALTER TABLE calls ADD COLUMN subtype;" +
            "ALTER TABLE calls ADD COLUMN auxdata";

    /**
     * Upgrade from iden db to db version 104<p>
     * <ul>
     *  <li>Add 'capabilities' table</li>
     * </ul>
     */
    static final String UPGRADE_103_104 = 
            "CREATE TABLE capabilities (" +
                OldColumnConstants.IdenCapabilityColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                OldColumnConstants.IdenCapabilityColumns.NUMBER + " TEXT," +
                OldColumnConstants.IdenCapabilityColumns.OM_CAPABLE + " INTEGER);";
    
    /**
     * Upgrade from iden db to db version 105
     */
    static final String UPGRADE_104_105 = 
            "CREATE TABLE threads (" +
                OldColumnConstants.ConvThreadsColumns.THREAD_ID + " INTEGER UNIQUE ON CONFLICT REPLACE," +
                OldColumnConstants.ConvThreadsColumns.NUMBER + " TEXT," +
                OldColumnConstants.ConvThreadsColumns.DATE + " INTEGER," +
                OldColumnConstants.ConvThreadsColumns.DURATION + " INTEGER," +
                OldColumnConstants.ConvThreadsColumns.TYPE + " INTEGER," +
                OldColumnConstants.ConvThreadsColumns.NEW + " INTEGER," +
                OldColumnConstants.ConvThreadsColumns.CACHED_NAME + " TEXT," +
                OldColumnConstants.ConvThreadsColumns.CACHED_NUMBER_TYPE + " INTEGER," +
                OldColumnConstants.ConvThreadsColumns.CACHED_NUMBER_LABEL + " TEXT," +
                OldColumnConstants.ConvThreadsColumns.SUBTYPE + " INTEGER NOT NULL DEFAULT 0," +
                OldColumnConstants.ConvThreadsColumns.AUX_DATA + " TEXT);" +

            "CREATE TABLE addresses (" +
                OldColumnConstants.ConvAddressesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                OldColumnConstants.ConvAddressesColumns.NUMBER + " TEXT UNIQUE);" +

            "ALTER TABLE calls ADD COLUMN thread_id;" +
            "ALTER TABLE calls ADD COLUMN group_id;";

    /**
     * Upgrade from iden db to db version 106
     */
    static final String UPGRADE_105_106 =
            "ALTER TABLE calls ADD COLUMN status;" + 
            "ALTER TABLE threads ADD COLUMN status;" +

            "ALTER TABLE capabilities ADD COLUMN feature_capabilities;" + 
            "ALTER TABLE capabilities ADD COLUMN capability_acquire_time;";

    /**
     * Upgrade from iden db to db version 107
     */
    static final String UPGRADE_106_107 =
            "ALTER TABLE calls ADD COLUMN vnid;" + 
            "ALTER TABLE threads ADD COLUMN vnId;";

    /**
     * Upgrade from iden db to db version 108
     */
    static final String UPGRADE_107_108 =
            "ALTER TABLE capabilities ADD COLUMN om_fail_count;" + 
            "ALTER TABLE capabilities ADD COLUMN om_fail_time;";

    /**
     * Upgrade from iden db to db version 109
     */
    static final String UPGRADE_108_109 =
            "CREATE TABLE crowd (" + OldColumnConstants.CrowdColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + OldColumnConstants.CrowdColumns.SERVER_ID + " TEXT UNIQUE, " + OldColumnConstants.CrowdColumns.ALIAS + " TEXT, " + OldColumnConstants.CrowdColumns.OWNER_ID + " TEXT, " + OldColumnConstants.CrowdColumns.ACTIVE + " INTEGER, " + OldColumnConstants.CrowdColumns.VERSION + " INTEGER);" +
            "CREATE TABLE crowd_member (" + OldColumnConstants.CrowdMemberColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + OldColumnConstants.CrowdMemberColumns.CROWD_ID + " INTEGER, " + OldColumnConstants.CrowdMemberColumns.UFMI + " TEXT, " + "UNIQUE (" + OldColumnConstants.CrowdMemberColumns.CROWD_ID + ", " + OldColumnConstants.CrowdMemberColumns.UFMI + ") " + "FOREIGN KEY(" + OldColumnConstants.CrowdMemberColumns.CROWD_ID + ") REFERENCES " + OldTableNames.CROWD + "(" + OldColumnConstants.CrowdColumns._ID + ") ON DELETE CASCADE" + ");" +
            "ALTER TABLE calls ADD COLUMN crowd_orig_id TEXT;" +
            "ALTER TABLE threads ADD COLUMN crowd_orig_id TEXT;";

    /**
     * Upgrade from iden db to db version 110
     */
    static final String UPGRADE_109_110 =
            "ALTER TABLE "+ OldTableNames.CROWD +" ADD COLUMN "+ OldColumnConstants.CrowdColumns.ALIAS_NORMALIZED +" TEXT";

    /**
     * Upgrade from iden db to db version 111
     */
    static final String UPGRADE_110_111 =
            "ALTER TABLE "+ OldTableNames.CAPABILITIES +" ADD COLUMN "+ OldColumnConstants.IdenCapabilityColumns.SHARE_LOCATION_SETTING +" INTEGER;" +
            "ALTER TABLE "+ OldTableNames.CTHREADS +" ADD COLUMN "+ OldColumnConstants.ConvThreadsColumns.LOCATION_DATA +" TEXT;" +
            "ALTER TABLE "+ OldTableNames.CALLS +" ADD COLUMN "+ OldColumnConstants.IdenCallsColumns.LOCATION_DATA +" TEXT;";
    
    /**
     * Codes kept in the old calls and threads rows. The grouping code reads the 1000-series values
     * from numbertype and the 1 to 5 values from type, and the cleanup script checks the
     * 4000-series values in subtype.
     */
    static interface IOldCallLogConstants{
        static final int IDEN_DISPATCH_BASE = 1000;
        static final int IDEN_DISPATCH_PRIVATE = 1001;
        static final int IDEN_DISPATCH_ALERT = 1002;
        /**
         * FIX_TG_ADDRESSES prefixes '#' to the numbers of rows with number type 1003 or 1006.
         */
        static final int IDEN_DISPATCH_TALKGROUP = 1003;
        static final int IDEN_DISPATCH_PTX = 1004;
        /**
         * isCallsSameGroup never puts a row with this number type in the same group as a
         * neighbouring call.
         */
        static final int IDEN_ATTACHMENT = 1005;
        /**
         * CLEAN_OLD_DB_INCONSISTENCIES keeps rows of this number type only when their subtype is
         * between 4000 and 4003.
         */
        static final int IDEN_TALKGROUP_AFFILIATION = 1006;
        static final int IDEN_DISPATCH_FULL_DUPLEX = 1007;
        static final int IDEN_DISPATCH_CROWD_CALL = 1008;
        
        
        /**
         * isCallsSameGroup keeps missed calls apart from non-missed ones and never groups
         * AFFILIATION_TYPE rows. Incoming and outgoing calls of the same number type can share a
         * group.
         */
        static final int INCOMING_TYPE = 1;
        static final int OUTGOING_TYPE = 2;
        static final int MISSED_TYPE = 3;
        static final int AFFILIATION_TYPE = 4;
        static final int LOCATION_TYPE = 5;
        
        static final int SUBTYPE_ATTACHMENT_BASE = 3000;
        static final int SUBTYPE_ATT_VOICENOTE = 3001;
        
        static final int SUBTYPE_AFFILIATION_BASE = 4000;
        static final int SUBTYPE_AFFILIATION_JOINED = 4001;
        static final int SUBTYPE_AFFILIATION_LEFT = 4002;
        static final int SUBTYPE_AFFILIATION_UPDATED = 4003;
        
        static final int SUBTYPE_CROWD_BASE = 5000;
        static final int SUBTYPE_CROWD_JOINED = 5001;
        static final int SUBTYPE_CROWD_LEFT = 5002;
        static final int SUBTYPE_CROWD_UPDATED = 5003;
        static final int SUBTYPE_CROWD_ALIAS_CHANGED = 5004;
        static final int SUBTYPE_CROWD_DELETED = 5005;
    }
    
    /**
     * DROP_OLD_TABLES drops every table named here; RENAME_NEW_TABLES then reuses the
     * capabilities, crowd and crowd_member names for the migrated tables.
     */
    static interface OldTableNames {
        static final String CADDRESSES = "addresses";
        static final String CTHREADS = "threads";
        static final String CALLS = "calls";
        static final String CAPABILITIES = "capabilities";
        static final String CROWD = "crowd";
        static final String CROWD_MEMBER = "crowd_member";
    }
    
    static interface OldColumnConstants {
        
        static interface CrowdColumns {
            static final String ALIAS_NORMALIZED = "alias_normalized";
            static final String ACTIVE = "active";
            static final String VERSION = "version";
            static final String OWNER_ID = "owner_id";
            static final String ALIAS = "alias";
            static final String SERVER_ID = "server_id";
            static final String _ID = "_id";
            static final String MEMBER_COUNT = "member_count";
            /**
             * An aggregate expression rather than a stored column: it counts crowd_member._id
             * values, so it only fits a query that joins crowd_member and groups by crowd.
             */
            static final String CROWD_COUNT_MEMBERS = "COUNT(" + OldTableNames.CROWD_MEMBER + "." + CrowdMemberColumns._ID + ")";
        }
        
        static interface CrowdMemberColumns {
            static final String UFMI = "ufmi";
            static final String CROWD_ID = "crowd_id";
            static final String _ID = "_id";
        }

        static interface ConvAddressesColumns {
            static final String _ID = "_id";
            static final String NUMBER = "number";
        }
    
        /**
         * Columns of the threads table that UPGRADE_104_105 creates. Its _id is declared UNIQUE ON
         * CONFLICT REPLACE, so inserting an _id that already exists replaces the old row instead
         * of failing.
         */
        static interface ConvThreadsColumns {
            //Threads info
            static final String THREAD_ID = "_id";
            static final String NEW = "new";
            static final String DATE = "date";
            static final String DURATION = "duration";
            static final String TYPE = "type";
            static final String STATUS = "status";
            static final String CACHED_NAME = "name";
            static final String CACHED_NUMBER_TYPE = "numbertype";
            static final String CACHED_NUMBER_LABEL = "numberlabel";
            static final String NUMBER = "number";
            static final String AUX_DATA = "auxdata";
            static final String SUBTYPE = "subtype";
            static final String VNID = "vnId";
            static final String CROWD_ORIG_ID = "crowd_orig_id";
            static final String LOCATION_DATA = "location_data";
        }
    
        /**
         * Columns of the calls table. thread_id and group_id come from UPGRADE_104_105 and are
         * filled by the upgrader during the 104 to 105 step. addCall writes several of these names
         * into threads, which has columns with the same names.
         */
        static interface IdenCallsColumns {
            static final String _ID = "_id";
            static final String THREAD_ID = "thread_id";
            //Call info
            static final String NUMBER = "number";
            static final String TYPE = "type";
            static final String DATE = "date";
            static final String DURATION = "duration";
            static final String NEW = "new";
            static final String STATUS = "status";
            static final String GROUP_ID = "group_id";
            
            //Contact info
            static final String CACHED_NAME = "name";
            /**
             * Holds the 1000-series IOldCallLogConstants codes that the grouping code compares
             * with getInt.
             */
            static final String CACHED_NUMBER_TYPE = "numbertype";
            static final String CACHED_NUMBER_LABEL = "numberlabel";
            
            static final String SUBTYPE = "subtype";
            static final String AUX_DATA = "auxdata";
            static final String VNID = "vnid";
            static final String CROWD_ORIG_ID = "crowd_orig_id";
            static final String LOCATION_DATA = "location_data";
        }
        
        /**
         * MIGRATE_CAPABILITIES copies number, capability_acquire_time, feature_capabilities,
         * om_fail_count and om_fail_time into address, timestamp, type_bitmask,
         * omicron_call_fail_count and omicron_call_fail_timestamp; om_capable is not carried over,
         * and MIGRATE_CONVERSATIONS reads share_location.
         */
        static interface IdenCapabilityColumns{
            static final String _ID = "_id";
            static final String NUMBER = "number";
            static final String OM_CAPABLE = "om_capable";
            static final String FEATURE_CAPABILITIES = "feature_capabilities";
            static final String CAPABILITY_ACQUIRE_TIME = "capability_acquire_time";
            static final String OMICRON_FAIL_COUNT = "om_fail_count";
            static final String OMICRON_FAIL_TIME = "om_fail_time";
            static final String SHARE_LOCATION_SETTING = "share_location";
        }
        
    }
}
