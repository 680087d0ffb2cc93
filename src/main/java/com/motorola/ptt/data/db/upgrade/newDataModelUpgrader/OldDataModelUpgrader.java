/*
 * Brings an old call-log database from any version between 101 and 110 up to version 111 by
 * running the IOldDataModelConstants scripts one version at a time. Most steps run a single
 * script, but the 104 to 105 step also rebuilds data. First updateCalls creates an address and a
 * threads row for each distinct called number and stamps that number's calls with the thread id
 * and group 1. Then updateCallsGrouping walks each thread's calls by date and splits them into
 * groups with isCallsSameGroup. The 109 to 110 step also fills the new normalized crowd alias
 * column. Every helper works on the database that upgrade stores in mDb.
 */
package com.motorola.ptt.data.db.upgrade.newDataModelUpgrader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.data.db.upgrade.IDbUpgrader;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.StringUtils;

public class OldDataModelUpgrader implements IDbUpgrader {
    
    private static final String TAG = OldDataModelUpgrader.class.getSimpleName();
    
    private SQLiteDatabase mDb;
    
    @Override
    public void upgrade(SQLiteDatabase db) {
        // Kept in a field because the private helpers take no database argument; they only work
        // after this assignment.
        mDb = db;

        // The cases have no break, so execution starts at the stored version and falls through
        // every later step. A database at 107 runs the 107-108, 108-109, 109-110 and 110-111 steps
        // and ends at 111. Versions 101 and 102 share the first step, and any other version,
        // including 111 and above, reaches default and is left unchanged.
        switch (db.getVersion()) {
            case 101 :
            case 102 :
                OLog.i(TAG, "upgrade, upgrading to db version 103");
                DbUtils.executeSqlScript(mDb, IOldDataModelConstants.UPGRADE_102_103);
                // Each step records its version before the next starts, so if a later step throws,
                // another call to upgrade resumes at the first step not yet recorded.
                db.setVersion(103);
            case 103 :
                OLog.i(TAG, "upgrade, upgrading to db version 104");
                DbUtils.executeSqlScript(mDb, IOldDataModelConstants.UPGRADE_103_104);
                db.setVersion(104);
            case 104 :
                OLog.i(TAG, "upgrade, upgrading to db version 105");
                DbUtils.executeSqlScript(mDb, IOldDataModelConstants.UPGRADE_104_105);
                // updateCalls has to run first. It fills calls.thread_id, and its result, the last
                // thread id it assigned, is the upper bound of the ids that updateCallsGrouping
                // scans. Both rely on the threads and addresses tables and the thread_id and
                // group_id columns the script just created.
                updateCallsGrouping(updateCalls());
                db.setVersion(105);
            case 105:
                OLog.i(TAG, "upgrade, upgrading to db version 106");
                DbUtils.executeSqlScript(mDb, IOldDataModelConstants.UPGRADE_105_106);
                db.setVersion(106);
            case 106:
                OLog.i(TAG, "upgrade, upgrading to db version 107");
                DbUtils.executeSqlScript(mDb, IOldDataModelConstants.UPGRADE_106_107);
                db.setVersion(107);
            case 107:
                OLog.i(TAG, "upgrade, upgrading to db version 108");
                DbUtils.executeSqlScript(mDb, IOldDataModelConstants.UPGRADE_107_108);
                db.setVersion(108);
            case 108:
                OLog.i(TAG, "upgrade, upgrading to db version 109");
                DbUtils.executeSqlScript(mDb, IOldDataModelConstants.UPGRADE_108_109);
                db.setVersion(109);
            case 109:
                OLog.i(TAG, "upgrade, upgrading to db version 110");
                DbUtils.executeSqlScript(mDb, IOldDataModelConstants.UPGRADE_109_110);
                // Has to follow the script, because it writes the alias_normalized column that
                // UPGRADE_109_110 adds.
                addNormalizedCrowdAlias();
                db.setVersion(110);
            case 110:
                OLog.i(TAG, "upgrade, upgrading to db version 111");
                DbUtils.executeSqlScript(mDb, IOldDataModelConstants.UPGRADE_110_111);
                db.setVersion(111);
            default :
                break;
        }
    }
    
    /**
     * Fills the normalized alias column for every existing crowd
     */
    private void addNormalizedCrowdAlias() {
        // Reads every crowd's server_id and alias and writes the normalized alias back to the row
        // with that server_id. server_id is UNIQUE in crowd, so each update changes at most one
        // row.
        Cursor cursor = mDb.query(IOldDataModelConstants.OldTableNames.CROWD,
                new String[] { IOldDataModelConstants.OldColumnConstants.CrowdColumns.SERVER_ID, IOldDataModelConstants.OldColumnConstants.CrowdColumns.ALIAS }, null, null, null, null, null);
        if (cursor != null) {
            // All updates share one transaction, so either every crowd gets its normalized alias
            // or, if any update throws, none does.
            mDb.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);                    
                    String alias = StringUtils.getNormalizedString(cursor.getString(1));
                    cv.put(IOldDataModelConstants.OldColumnConstants.CrowdColumns.ALIAS_NORMALIZED, alias);
                    String[] whereArgs = {
                            id
                    };
                    mDb.update(IOldDataModelConstants.OldTableNames.CROWD, cv,
                            IOldDataModelConstants.OldColumnConstants.CrowdColumns.SERVER_ID + " = ?", whereArgs);
                    // The same ContentValues object is reused for every crowd, so it is emptied
                    // before the next row.
                    cv.clear();
                }
                mDb.setTransactionSuccessful();
            }
            catch (Exception e) {
                // The failure is only logged. setTransactionSuccessful was not reached, so
                // endTransaction rolls the updates back, and upgrade still moves on and sets
                // version 110.
                OLog.e(TAG, "onUpgrade, failed to add normalized alias.", e);
            }
            finally {
                mDb.endTransaction();
                cursor.close();
            }
        }
    }

    /**
     * Returns the addresses row id for a number and inserts a new row when none exists; the caller
     * uses that id as the thread id. number is UNIQUE in addresses, so the lookup finds at most
     * one row. SQLiteDatabase.insert returns -1 when the insert fails.
     */
    private long addContactAddress(String number) {

        String[] projection = {
                IOldDataModelConstants.OldColumnConstants.ConvAddressesColumns._ID,
                IOldDataModelConstants.OldColumnConstants.ConvAddressesColumns.NUMBER
        };
        String selection = IOldDataModelConstants.OldColumnConstants.ConvAddressesColumns.NUMBER + "=?";
        String[] selectionArgs = {
            number
        };
        Cursor cursor = mDb.query(IOldDataModelConstants.OldTableNames.CADDRESSES, projection, selection, selectionArgs, null, null, null);

        long ret = -1;
        try {

            if ((cursor != null) && cursor.moveToFirst()) {

                // The _id is read as a string and parsed to a long; a NULL value gives -1.
                ret = (cursor.getString(0) != null) ? Long.valueOf(cursor.getString(0)) : -1;
            } else {

                ContentValues values = new ContentValues();
                values.put(IOldDataModelConstants.OldColumnConstants.ConvAddressesColumns.NUMBER, number);

                ret = this.mDb.insert(IOldDataModelConstants.OldTableNames.CADDRESSES, null, values);

            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }

        return ret;
    }

    /**
     * Writes one threads row for a call, using the thread id as the row's _id, and returns the new
     * rowid or -1 if the insert fails. Because threads._id is UNIQUE ON CONFLICT REPLACE, a second
     * call with the same thread id replaces the earlier row.
     */
    private long addCall(String callerName,
            String numberType,
            String numberLabel,
            long threadId,
            String number,
            int presentation,
            int callType,
            int subType,
            long date,
            int duration,
            boolean isNew) {

        ContentValues values = new ContentValues();

        /**
         * Fill table id value with thread id to make it easier to group
         * calls that have the same thread id
         */
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns._ID, threadId);
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.NUMBER, number);
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.TYPE, callType);
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.SUBTYPE, subType);
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.DATE, date);
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.DURATION, (long) duration);
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.NEW, isNew ? 1 : 0);
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.CACHED_NAME, callerName);
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.CACHED_NUMBER_TYPE, numberType);
        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.CACHED_NUMBER_LABEL, numberLabel);

        long ret = this.mDb.insert(IOldDataModelConstants.OldTableNames.CTHREADS, null, values);
        OLog.v(TAG, "addCall, inserting " + "with _id =" + threadId + " into database with id = "
                + ret);

        return ret;
    }

    /**
     * Update calls timeline
     * 
     * @return last thread id
     */
    private long updateCalls() {

        // This order fixes the cursor indexes used below: 0 number, 1 numbertype, 2 name, 3
        // numberlabel, 4 date, 5 duration, 6 type, 7 subtype, 8 new.
        String[] columns = {
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.NUMBER,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.CACHED_NUMBER_TYPE,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.CACHED_NAME,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.CACHED_NUMBER_LABEL,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.DATE,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.DURATION,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.TYPE,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.SUBTYPE,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.NEW
        };

        String where = IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.NUMBER
                + " NOT NULL";
        // Stays 0 when no call has a number, in which case updateCallsGrouping only looks at
        // thread id 0.
        long threadId = 0;
        ContentValues values = new ContentValues();
        // Grouped by number, so the loop sees one row per distinct number, with values taken from
        // one of that number's calls. The date ordering decides which number gets the next address
        // id.
        Cursor cursor = mDb.query(IOldDataModelConstants.OldTableNames.CALLS,
                columns, where, null, IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.NUMBER, null, "date ASC");

        if (cursor != null) {

            try {

                while (cursor.moveToNext()) {

                    String number = cursor.getString(0);
                    threadId = addContactAddress(number);

                    // Only the value 1 counts as new; 0, 2 or any other value is treated as not
                    // new.
                    int idenCallsNewIntValue = cursor.getInt(8);
                    boolean isNew = (idenCallsNewIntValue == 1);

                    // Arguments follow the addCall signature rather than the column order: name
                    // (2), numbertype (1), numberlabel (3), then type (6), subtype (7), date (4)
                    // and duration (5).
                    addCall(cursor.getString(2),
                            cursor.getString(1),
                            cursor.getString(3),
                            threadId,
                            number,
                            0,
                            cursor.getInt(6),
                            cursor.getInt(7),
                            cursor.getLong(4),
                            cursor.getInt(5),
                            isNew);

                    // Every call with this number gets the thread id and group 1;
                    // updateCallsGrouping later raises the group of each call that starts a new
                    // group.
                    values.clear();
                    values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.THREAD_ID,
                            threadId);
                    values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.GROUP_ID,
                            1);

                    String[] whereArgs = {
                            number
                    };
                    mDb.update(IOldDataModelConstants.OldTableNames.CALLS,
                            values,
                            IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.NUMBER
                                    + "=?",
                            whereArgs);

                }

            } finally {
                cursor.close();
            }

        }

        // The id assigned to the last number processed. addresses is created empty in this same
        // step and hands out ids in insert order, so this is normally the highest thread id, and
        // updateCallsGrouping uses it as its upper bound.
        return threadId;
    }

    /**
     * Sets group_id for the calls of each thread id from 0 to lastId. Calls are taken in date
     * order, and the first keeps the group 1 that updateCalls gave it. Each later call gets the
     * current group, which goes up by one whenever isCallsSameGroup says the call does not belong
     * with the one before it. Calls (1001, incoming), (1001, outgoing), (1001, missed), (1005,
     * incoming) get groups 1, 1, 2, 3.
     */
    private void updateCallsGrouping(long lastId) {
        // These starting values are overwritten from the first call of every thread before any
        // comparison, so they never affect the result.
        int lastNumberType = IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_BASE; // dispatch base
        int lastCallType = 0;
        // groupId restarts at 1 for each thread, matching the group 1 that updateCalls gave the
        // first call of every thread.
        int groupId = 1;

        /**
         * Walk the calls of every thread in date order and start a new group
         * id whenever a call does not belong to the same group as the
         * previous one.
         */

        String[] columns = {
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns._ID,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.CACHED_NUMBER_TYPE,
                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.TYPE
        };

        ContentValues values = new ContentValues();
        String order = IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.DATE
                + " ASC";
        Cursor cursor = null;
        // Thread ids are probed one at a time, including 0; an id with no calls gives an empty
        // cursor and is skipped.
        for (int i = 0; i <= lastId; i++) {

            try {

                cursor = mDb.query(IOldDataModelConstants.OldTableNames.CALLS,
                        columns,
                        IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.THREAD_ID
                                + "=" + i, null, null, null, order);

                // A thread with only one call needs no update, since that call already has group
                // 1.
                if ((cursor != null) && (cursor.getCount() > 1)) {

                    // The first call only seeds the comparison values and is itself left
                    // unchanged.
                    if (cursor.moveToFirst()) {

                        lastNumberType = cursor.getInt(1);
                        lastCallType = cursor.getInt(2);
                        groupId = 1;
                    }

                    while (cursor.moveToNext()) {

                        int numberType = cursor.getInt(1);
                        int callType = cursor.getInt(2);

                        if (isCallsSameGroup(numberType, callType, lastNumberType, lastCallType)) {

                            OLog.d(TAG, " :same number type. group them");

                        } else {
                            groupId++;
                        }

                        values.clear();
                        values.put(IOldDataModelConstants.OldColumnConstants.IdenCallsColumns.GROUP_ID,
                                groupId);

                        String[] whereArgs = {
                            String.valueOf(cursor
                                    .getInt(0))
                        };
                        mDb.update(IOldDataModelConstants.OldTableNames.CALLS,
                                values,
                                IOldDataModelConstants.OldColumnConstants.IdenCallsColumns._ID + "=?",
                                whereArgs);

                        // Each call is compared with the call just before it, not with the first
                        // call of its group.
                        lastNumberType = cursor.getInt(1);
                        lastCallType = cursor.getInt(2);
                    }

                }

            } finally {

                if (cursor != null) {
                    cursor.close();
                }

            }

        }
    }

    /**
     * Decides whether a call joins the previous call's group, and the first check that applies
     * wins. An affiliation type or attachment number type on either call splits them, and a missed
     * call next to a non-missed one splits them. Equal number types join, a PTX and a private
     * number type in either order join, and anything else splits. Last (1001, incoming) and
     * current (1004, outgoing) join, while last (1003, missed) and current (1003, incoming) split.
     */
    private static boolean isCallsSameGroup(int currentNumberType,
            int currentCallType,
            int lastNumberType,
            int lastCallType) {

        boolean isSameGroup = false;

        /**
         * The new group calls to 3 types.. Incoming/Outgoing, Missed and
         * Affiliations
         */

        if ((currentCallType == IOldDataModelConstants.IOldCallLogConstants.AFFILIATION_TYPE)
                || (lastCallType == IOldDataModelConstants.IOldCallLogConstants.AFFILIATION_TYPE)
                || (currentNumberType == IOldDataModelConstants.IOldCallLogConstants.IDEN_ATTACHMENT)
                || (lastNumberType == IOldDataModelConstants.IOldCallLogConstants.IDEN_ATTACHMENT)) {

            /**
             * Don't stack calls that involves Affiliation or Attachment. Both
             * are displayed as single calls
             */
            isSameGroup = false;
        } else if (((currentCallType == IOldDataModelConstants.IOldCallLogConstants.MISSED_TYPE) && (lastCallType != IOldDataModelConstants.IOldCallLogConstants.MISSED_TYPE))
                || ((currentCallType != IOldDataModelConstants.IOldCallLogConstants.MISSED_TYPE) && (lastCallType == IOldDataModelConstants.IOldCallLogConstants.MISSED_TYPE))) {

            /**
             * If there is incoming call and previous call was missed don't
             * group them
             */
            isSameGroup = false;
        } else if (currentNumberType == lastNumberType) {

            /**
             * Same talkgroup, private call, crowd-call and so, not affiliations
             * or attachments
             */
            isSameGroup = true;
        } else if (((currentNumberType == IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_PTX) && (lastNumberType == IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_PRIVATE))
                || ((currentNumberType == IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_PRIVATE) && (lastNumberType == IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_PTX))) {

            /**
             * Allow to group callback event. X calls Y and then Y calls X!
             */
            isSameGroup = true;
        }

        return isSameGroup;
    }
}
