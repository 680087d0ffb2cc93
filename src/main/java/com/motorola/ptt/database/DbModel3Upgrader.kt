/*
 * Holds SQL text as compile-time string constants that builds six tables and their indexes: task,
 * its task_activity and task_event children, task_activity_event under task_activity, and workday
 * with its workday_event children. Nothing here runs the SQL. A caller must execute each table
 * statement before the indexes on that table, because CREATE INDEX on a missing table fails. The
 * table statements use IF NOT EXISTS and do nothing when the table is already there. The index
 * statements lack that clause and fail if an index of that name exists, so they can run only once
 * per database.
 */
package com.motorola.ptt.database

class DbModel3Upgrader {
    companion object {

        private const val TASK_TABLE = "task"
        /**
         * Each task row gets an autoincrement id. title falls back to 'Task' when an insert omits
         * it, and remote_id is nullable with no constraint of its own.
         */
        const val CREATE_TASK_TABLE = "CREATE TABLE IF NOT EXISTS $TASK_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, title TEXT NOT NULL DEFAULT 'Task', date TEXT, description TEXT, location TEXT, location_tolerance INTEGER, start_timestamp INTEGER, end_timestamp INTEGER, timezone TEXT);"
        /**
         * A plain index for lookups by date; it does not make dates unique, so many tasks can
         * share one date.
         */
        const val TASK_INDEX_DATE = "CREATE INDEX index_task_date ON $TASK_TABLE (date)"
        /**
         * id is already the primary key, so every (id, remote_id) pair is distinct whatever
         * remote_id holds. In SQLite, NULL values in a unique index never clash with each other
         * either.
         */
        const val TASK_INDEX_ID_REMOTE_ID = "CREATE UNIQUE INDEX index_task_id_remote_id ON $TASK_TABLE (id, remote_id)"

        private const val TASK_ACTIVITY_TABLE = "task_activity"
        const val CREATE_TASK_ACTIVITY_TABLE = "CREATE TABLE IF NOT EXISTS $TASK_ACTIVITY_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, task_id INTEGER, remote_task_id INTEGER, description TEXT, evidence_type INTEGER NOT NULL DEFAULT 0, activity_status INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(task_id) REFERENCES $TASK_TABLE(id) ON DELETE CASCADE);"
        /**
         * Indexing task_id speeds up fetching one task's activities and finding child rows when a
         * task is deleted.
         */
        const val TASK_ACTIVITY_INDEX_TASK_ID = "CREATE INDEX index_task_activity_task_id ON $TASK_ACTIVITY_TABLE (task_id)"
        const val TASK_ACTIVITY_INDEX_ID_REMOTE_ID = "CREATE UNIQUE INDEX index_task_activity_id_remote_id ON $TASK_ACTIVITY_TABLE (id, remote_id)"

        private const val TASK_EVENT_TABLE = "task_event"
        /**
         * Only task_id is a foreign key; remote_task_id is a plain column. pending has no default,
         * so it stays NULL unless an insert sets it.
         */
        const val CREATE_TASK_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS $TASK_EVENT_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, timestamp INTEGER, status INTEGER NOT NULL DEFAULT 0, text_evidence TEXT, photo_evidence TEXT, pending INTEGER, task_id INTEGER, remote_task_id INTEGER, FOREIGN KEY(task_id) REFERENCES $TASK_TABLE(id) ON DELETE CASCADE);"
        const val TASK_EVENT_INDEX_TASK_ID = "CREATE INDEX index_task_event_task_id ON $TASK_EVENT_TABLE (task_id)"
        /**
         * Lets rows with a given pending value be found without scanning the whole table.
         */
        const val TASK_EVENT_INDEX_PENDING = "CREATE INDEX index_task_event_pending ON $TASK_EVENT_TABLE (pending)"
        const val TASK_EVENT_INDEX_ID_REMOTE_ID = "CREATE UNIQUE INDEX index_task_event_id_remote_id ON $TASK_EVENT_TABLE (id, remote_id)"

        private const val TASK_ACTIVITY_EVENT_TABLE = "task_activity_event"
        /**
         * There is no trailing semicolon here, which SQLite accepts for a single statement. These
         * rows cascade from task_activity, so with foreign keys on, deleting a task removes its
         * activities and then their activity events. is_pending defaults to 0.
         */
        const val CREATE_TASK_ACTIVITY_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS $TASK_ACTIVITY_EVENT_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, finish_timestamp INTEGER, remote_activity_id INTEGER, next_activity_status INTEGER, evidence TEXT, activity_id INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(activity_id) REFERENCES $TASK_ACTIVITY_TABLE(id) ON DELETE CASCADE)"
        const val TASK_ACTIVITY_EVENT_INDEX_ACTIVITY_ID = "CREATE INDEX index_task_activity_event_activity_id ON $TASK_ACTIVITY_EVENT_TABLE (activity_id)"
        const val TASK_ACTIVITY_EVENT_INDEX_IS_PENDING = "CREATE INDEX index_task_activity_event_is_pending ON $TASK_ACTIVITY_EVENT_TABLE (is_pending)"
        const val TASK_ACTIVITY_EVENT_INDEX_ID_REMOTE_ID = "CREATE UNIQUE INDEX index_task_activity_event_id_remote_id ON $TASK_ACTIVITY_EVENT_TABLE (id, remote_id)"

        private const val WORKDAY_TABLE = "workday"
        /**
         * timezone defaults to 'UTC', and evidence_support and is_location_mandatory default to 0,
         * so inserts may omit them. location_tolerance is REAL here, whereas
         * task.location_tolerance is INTEGER.
         */
        const val CREATE_WORKDAY_TABLE = "CREATE TABLE IF NOT EXISTS $WORKDAY_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, start_time INTEGER, start_time_tolerance INTEGER, end_time INTEGER, end_time_tolerance INTEGER, start_interval INTEGER, end_interval INTEGER, interval INTEGER, location TEXT, location_tolerance REAL, evidence_support INTEGER NOT NULL DEFAULT 0, is_location_mandatory INTEGER NOT NULL DEFAULT 0, is_recurrent INTEGER, remote_id INTEGER, timezone TEXT NOT NULL DEFAULT 'UTC');"
        const val WORKDAY_INDEX_DATE = "CREATE INDEX index_workday_date ON $WORKDAY_TABLE (date)"
        const val WORKDAY_INDEX_ID_REMOTE_ID = "CREATE UNIQUE INDEX index_workday_id_remote_id ON $WORKDAY_TABLE (id, remote_id)"

        private const val WORKDAY_EVENT_TABLE = "workday_event"
        /**
         * notes defaults to an empty string rather than NULL. With foreign keys on, deleting a
         * workday deletes its events.
         */
        const val CREATE_WORKDAY_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS $WORKDAY_EVENT_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER, timestamp INTEGER, location TEXT, workday_id INTEGER, notes TEXT NOT NULL DEFAULT '', offset INTEGER, evidence_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(workday_id) REFERENCES $WORKDAY_TABLE(id) ON DELETE CASCADE);"
        const val WORKDAY_EVENT_INDEX_WORKDAY_ID = "CREATE INDEX index_workday_event_workday_id ON $WORKDAY_EVENT_TABLE (workday_id)"
        const val WORKDAY_EVENT_INDEX_IS_PENDING = "CREATE INDEX index_workday_event_is_pending ON $WORKDAY_EVENT_TABLE (is_pending)"
    }
}
