/*
 * Holds SQL text for one schema step. It empties the ufmi, email and phone tables and adds unique
 * indexes to them, adds four columns to task, and creates tables for task location events, forms
 * with their questions, options and theme items, surveys with answers, absences and internal
 * notifications. Each DELETE must run before the matching unique index, because CREATE UNIQUE
 * INDEX fails when existing rows already hold a duplicate pair. The task columns use ALTER TABLE
 * ADD COLUMN, which in SQLite requires a non-null default on a NOT NULL column; that is why
 * DEFAULT 0 appears. Each ALTER fails if its column already exists. New tables must be created
 * before their indexes.
 */
package com.motorola.ptt.database

class DbModel4Upgrader {
    companion object {
        private const val UFMI_TABLE = "ufmi"
        /**
         * Removes every ufmi row, so the unique index below cannot meet duplicate (profile_ufmi,
         * ufmi) pairs left from earlier data.
         */
        const val CLEAR_TABLE_UFMI = "DELETE FROM $UFMI_TABLE"
        /**
         * Once this index exists, a second row with the same profile_ufmi and ufmi is rejected. A
         * NULL in either column never clashes in SQLite.
         */
        const val UFMI_INDEX_PROFILE_UFMI_UFMI = "CREATE UNIQUE INDEX index_ufmi_profile_ufmi_ufmi ON $UFMI_TABLE(profile_ufmi, ufmi)"
        private const val EMAIL_TABLE = "email"
        /**
         * Empties email for the same reason: the unique index below would fail on duplicate
         * (profile_ufmi, email) pairs.
         */
        const val CLEAR_TABLE_EMAIL = "DELETE FROM $EMAIL_TABLE"
        const val EMAIL_INDEX_PROFILE_UFMI_EMAIL = "CREATE UNIQUE INDEX index_email_profile_ufmi_email ON $EMAIL_TABLE(profile_ufmi, email)"
        private const val PHONE_TABLE = "phone"
        /**
         * Empties phone so the (profile_ufmi, number) unique index can be built without hitting
         * duplicates.
         */
        const val CLEAR_TABLE_PHONE = "DELETE FROM $PHONE_TABLE"
        const val PHONE_INDEX_PROFILE_UFMI_NUMBER = "CREATE UNIQUE INDEX index_phone_profile_ufmi_number ON $PHONE_TABLE(profile_ufmi, number)"

        private const val IS_START_LOCATION_MANDATORY = "is_start_location_mandatory"
        private const val TASK_TABLE = "task"
        /**
         * Every existing task row reads 0 in the new column.
         */
        const val ADD_IS_START_LOCATION_MANDATORY_COLUMN = "ALTER TABLE $TASK_TABLE ADD COLUMN $IS_START_LOCATION_MANDATORY INTEGER NOT NULL DEFAULT 0;"

        private const val IS_EVIDENCE_MANDATORY = "is_evidence_mandatory"
        const val ADD_IS_EVIDENCE_MANDATORY_COLUMN = "ALTER TABLE $TASK_TABLE ADD COLUMN $IS_EVIDENCE_MANDATORY INTEGER NOT NULL DEFAULT 0"

        private const val IS_LOCATION_EVENT_ENABLED = "is_location_event_enabled"
        const val ADD_IS_LOCATION_EVENT_ENABLED = "ALTER TABLE $TASK_TABLE ADD COLUMN $IS_LOCATION_EVENT_ENABLED INTEGER NOT NULL DEFAULT 0;"

        private const val TASK_LOCATION_EVENT_TABLE = "task_location_event"
        /**
         * category holds text and defaults to 'UNDEFINED'. task_id cascades deletes from task,
         * while task_remote_id is unconstrained.
         */
        const val CREATE_TASK_LOCATION_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS $TASK_LOCATION_EVENT_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, task_remote_id INTEGER, timestamp INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, category TEXT NOT NULL DEFAULT 'UNDEFINED', FOREIGN KEY(task_id) REFERENCES $TASK_TABLE(id) ON DELETE CASCADE);"
        const val CREATE_TASK_LOCATION_EVENT_TASK_ID_INDEX = "CREATE INDEX index_task_location_event_task_id ON $TASK_LOCATION_EVENT_TABLE(task_id)"
        const val CREATE_TASK_LOCATION_EVENT_IS_PENDING_INDEX = "CREATE INDEX index_task_location_event_is_pending ON $TASK_LOCATION_EVENT_TABLE(is_pending)"

        private const val REMOTE_POS_ID = "remote_pos_id"
        /**
         * The column is nullable with no default, so all existing task rows get NULL.
         */
        const val ADD_REMOTE_POS_ID_COLUMN = "ALTER TABLE $TASK_TABLE ADD COLUMN $REMOTE_POS_ID INTEGER;"

        private const val FORM_TABLE = "form"
        /**
         * theme defaults to 'UNDEFINED' and has_goal to 0. is_mandatory and is_sent have no
         * default and stay NULL when an insert omits them.
         */
        const val CREATE_FORM_TABLE = "CREATE TABLE IF NOT EXISTS $FORM_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, date TEXT, title TEXT, description TEXT, is_mandatory INTEGER, theme TEXT NOT NULL DEFAULT 'UNDEFINED', is_sent INTEGER, pos_id INTEGER, has_goal INTEGER NOT NULL DEFAULT 0);"
        const val CREATE_FORM_ID_REMOTE_ID_INDEX = "CREATE UNIQUE INDEX index_form_id_remote_id ON $FORM_TABLE(id, remote_id)"
        const val CREATE_FORM_POS_ID_INDEX = "CREATE INDEX index_form_pos_id ON $FORM_TABLE(pos_id)"

        private const val FORM_QUESTION_TABLE = "form_question"
        const val CREATE_FORM_QUESTION_TABLE = "CREATE TABLE IF NOT EXISTS $FORM_QUESTION_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, is_required INTEGER NOT NULL DEFAULT 0, question_order INTEGER, title TEXT, type TEXT NOT NULL DEFAULT 'UNDEFINED', form_id INTEGER, remote_id INTEGER, FOREIGN KEY(form_id) REFERENCES $FORM_TABLE(id) ON DELETE CASCADE);"
        /**
         * A remote question id may repeat across forms but not within one form. For example,
         * (remote_id 7, form_id 3) can exist once, while (7, 4) is a separate allowed row.
         */
        const val CREATE_FORM_QUESTION_REMOTE_FORM_ID_INDEX = "CREATE UNIQUE INDEX index_form_question_remote_id_form_id ON $FORM_QUESTION_TABLE(remote_id, form_id)"
        const val CREATE_FORM_QUESTION_FORM_ID_INDEX = "CREATE INDEX index_form_question_form_id ON $FORM_QUESTION_TABLE(form_id)"

        private const val FORM_QUESTION_OPTION_TABLE = "form_question_option"
        /**
         * remote_id and question_id are NOT NULL, so every option must name a parent question.
         * Options are deleted with their question, which in turn is deleted with its form.
         */
        const val CREATE_FORM_QUESTION_OPTION_TABLE = "CREATE TABLE IF NOT EXISTS $FORM_QUESTION_OPTION_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, remote_id INTEGER NOT NULL, question_order INTEGER, question_id INTEGER NOT NULL, FOREIGN KEY(question_id) REFERENCES $FORM_QUESTION_TABLE(id) ON DELETE CASCADE);"
        const val CREATE_FORM_QUESTION_OPTION_REMOTE_QUESTION_ID_INDEX = "CREATE UNIQUE INDEX index_form_question_option_remote_id_question_id ON $FORM_QUESTION_OPTION_TABLE(remote_id, question_id)"
        const val CREATE_FORM_QUESTION_OPTION_QUESTION_ID_INDEX = "CREATE INDEX index_form_question_option_question_id ON $FORM_QUESTION_OPTION_TABLE(question_id)"

        private const val SURVEY_TABLE = "survey"
        /**
         * is_working defaults to 1, whereas is_pending defaults to 0.
         */
        const val CREATE_SURVEY_TABLE = "CREATE TABLE IF NOT EXISTS $SURVEY_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, form_id INTEGER, form_remote_id INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, is_working INTEGER NOT NULL DEFAULT 1, timestamp INTEGER, FOREIGN KEY(form_id) REFERENCES $FORM_TABLE(id) ON DELETE CASCADE);"
        const val CREATE_SURVEY_FORM_ID_INDEX = "CREATE INDEX index_survey_form_id ON $SURVEY_TABLE(form_id)"

        private const val SURVEY_ANSWER_TABLE = "survey_answer"
        /**
         * Only survey_id is a foreign key; form_id, question_id and theme_id are plain integers.
         * Answers are therefore deleted only through their survey, which itself cascades from
         * form.
         */
        const val CREATE_SURVEY_ANSWER_TABLE = "CREATE TABLE IF NOT EXISTS $SURVEY_ANSWER_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, form_id INTEGER, remote_form_id INTEGER, question_id INTEGER, remote_question_id INTEGER, theme_id INTEGER, remote_product_id INTEGER, remote_brand_id INTEGER, survey_id INTEGER, remote_pos_id INTEGER, answer TEXT, FOREIGN KEY(survey_id) REFERENCES $SURVEY_TABLE(id) ON DELETE CASCADE); "
        /**
         * This allows one answer per question and theme within a survey, so a second insert with
         * the same three ids fails. A NULL theme_id never clashes, so answers without a theme can
         * repeat for the same question.
         */
        const val CREATE_SURVEY_ANSWER_SURVEY_QUESTION_THEME_ID_INDEX = "CREATE UNIQUE INDEX index_survey_answer_survey_id_question_id_theme_id ON $SURVEY_ANSWER_TABLE(survey_id, question_id, theme_id)"
        const val CREATE_SURVEY_ANSWER_FORM_ID_INDEX = "CREATE INDEX index_survey_answer_form_id ON $SURVEY_ANSWER_TABLE(form_id)"

        private const val ABSENCE_TABLE = "absence"
        /**
         * The string is built by concatenation, and each piece carries its own comma or leading
         * space, so the joined text still separates the column definitions. type defaults to
         * 'OTHER'.
         */
        const val CREATE_ABSENCE_TABLE = "CREATE TABLE IF NOT EXISTS $ABSENCE_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER," +
                "description TEXT," +
                " type TEXT NOT NULL DEFAULT 'OTHER'," +
                " date TEXT," +
                " start_timestamp INTEGER," +
                " end_timestamp INTEGER," +
                " timezone TEXT); "
        /**
         * The same remote_id can appear on different dates, but only once for a given date.
         */
        const val CREATE_ABSENCE_DATE_REMOTE_ID_INDEX = "CREATE UNIQUE INDEX index_absence_date_remote_id ON $ABSENCE_TABLE(date, remote_id)"
        const val CREATE_ABSENCE_DATE_INDEX = "CREATE INDEX index_absence_date ON $ABSENCE_TABLE(date)"

        private const val THEME_ITEM_TABLE = "theme_item"
        /**
         * Theme items are deleted with their form. The unique (remote_id, form_id) index below
         * allows one row per remote id within a form.
         */
        const val CREATE_THEME_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS $THEME_ITEM_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, form_id INTEGER, remote_id INTEGER, FOREIGN KEY(form_id) REFERENCES $FORM_TABLE(id) ON DELETE CASCADE);"
        const val CREATE_THEME_ITEM_REMOTE_FORM_ID_INDEX = "CREATE UNIQUE INDEX index_theme_item_remote_id_form_id ON $THEME_ITEM_TABLE(remote_id, form_id)"
        const val CREATE_THEME_ITEM_FORM_ID_INDEX = "CREATE INDEX index_theme_item_form_id ON $THEME_ITEM_TABLE(form_id)"

        private const val INTERNAL_NOTIFICATION_TABLE = "internal_notification"
        /**
         * ufmi and description default to empty strings rather than NULL. type and status default
         * to 'UNDEFINED' but still accept an explicit NULL.
         */
        const val CREATE_INTERNAL_NOTIFICATION_TABLE = "CREATE TABLE IF NOT EXISTS $INTERNAL_NOTIFICATION_TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, type TEXT DEFAULT 'UNDEFINED', timestamp INTEGER, description TEXT NOT NULL DEFAULT '', ufmi TEXT NOT NULL DEFAULT '', status TEXT DEFAULT 'UNDEFINED'); "
        /**
         * remote_id must be unique across all notifications, but any number of rows may have a
         * NULL remote_id.
         */
        const val CREATE_INTERNAL_NOTIFICATION_REMOTE_ID_INDEX = "CREATE UNIQUE INDEX index_internal_notification_remote_id ON $INTERNAL_NOTIFICATION_TABLE(remote_id)"
        const val CREATE_INTERNAL_NOTIFICATION_ID_INDEX = "CREATE INDEX index_internal_notification_id ON $INTERNAL_NOTIFICATION_TABLE(id)"
    }
}
