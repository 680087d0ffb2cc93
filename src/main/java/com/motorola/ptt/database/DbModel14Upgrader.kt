/*
 * Supplies the SQL for five tables with a _new suffix (form, survey, question, question option and
 * theme item), each with a DROP statement and indexes. Foreign keys chain them: theme items and
 * surveys point at forms, questions at surveys, and options at questions, all with ON DELETE
 * CASCADE. When SQLite foreign key enforcement is on, deleting a form therefore removes its theme
 * items, its surveys, their questions and those questions' options. The tables use IF NOT EXISTS
 * and the drops use IF EXISTS, so both can be repeated, but the CREATE INDEX statements cannot.
 */
package com.motorola.ptt.database

class DbModel14Upgrader {
    companion object {
        private const val FORM_NEW_TABLE: String = "form_new"
        private const val QUESTION_NEW_TABLE = "question_new"
        private const val SURVEY_NEW_TABLE = "survey_new"
        /**
         * The defaults let rows be inserted without these fields: is_mandatory, is_sent and
         * has_goal start at 0, allows_multiple_answers at 1, theme at 'UNDEFINED' and version at
         * 0.
         */
        const val CREATE_FORM_TABLE = "CREATE TABLE IF NOT EXISTS $FORM_NEW_TABLE ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "remote_id INTEGER, " +
                "date TEXT, " +
                "title TEXT, " +
                "description TEXT, " +
                "is_mandatory INTEGER NOT NULL DEFAULT 0, " +
                "is_sent INTEGER NOT NULL DEFAULT 0, " +
                "remote_pos_id INTEGER, " +
                "theme TEXT NOT NULL DEFAULT 'UNDEFINED', " +
                "has_goal INTEGER NOT NULL DEFAULT 0, " +
                "allows_multiple_answers INTEGER NOT NULL DEFAULT 1, " +
                "version INTEGER NOT NULL DEFAULT 0" +
                ");"

        const val DELETE_FORM_TABLE = "DROP TABLE IF EXISTS $FORM_NEW_TABLE ;"

        const val FORM_INDEX_ID_REMOTE_ID = "CREATE UNIQUE INDEX " +
                "index_${FORM_NEW_TABLE}_id_remote_id ON $FORM_NEW_TABLE (id, remote_id)"
        const val FORM_INDEX_REMOTE_POS_ID = "CREATE INDEX " +
                "index_${FORM_NEW_TABLE}_remote_pos_id ON $FORM_NEW_TABLE(remote_pos_id)"

        private const val QUESTION_OPTION_NEW_TABLE: String = "question_option_new"
        /**
         * is_active starts at 1 and has_child at 0, and deleting the referenced question row
         * removes its options.
         */
        const val CREATE_QUESTION_OPTION_TABLE = "CREATE TABLE IF NOT EXISTS " +
                "$QUESTION_OPTION_NEW_TABLE ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "remote_id INTEGER, " +
                "description TEXT, " +
                "option_order INTEGER, " +
                "question_id INTEGER, " +
                "is_active INTEGER NOT NULL DEFAULT 1, " +
                "has_child INTEGER NOT NULL DEFAULT 0, " +
                "FOREIGN KEY(question_id) REFERENCES $QUESTION_NEW_TABLE(id) ON DELETE CASCADE" +
                ");"
        const val DELETE_QUESTION_OPTION_TABLE = "DROP TABLE IF EXISTS " +
                "$QUESTION_OPTION_NEW_TABLE ;"

        /**
         * Example: a second option with remote_id 5 for question_id 2 violates this index, while
         * remote_id 5 under question_id 3 is allowed. Rows with a NULL remote_id never clash,
         * because SQLite treats NULLs as distinct in unique indexes.
         */
        const val QUESTION_OPTION_INDEX_ID_REMOTE_ID = "CREATE UNIQUE INDEX " +
                "index_${QUESTION_OPTION_NEW_TABLE}_remote_id_question_id ON $QUESTION_OPTION_NEW_TABLE" +
                " (remote_id, question_id)"
        const val QUESTION_OPTION_INDEX_QUESTION_ID = "CREATE INDEX " +
                "index_${QUESTION_OPTION_NEW_TABLE}_question_id ON $QUESTION_OPTION_NEW_TABLE" +
                "(question_id)"

        /**
         * min_answer_value and max_answer_value are REAL, so fractional bounds are kept. type
         * defaults to 'UNDEFINED', and is_active and is_visible start at 1.
         */
        const val CREATE_QUESTION_TABLE = "CREATE TABLE IF NOT EXISTS $QUESTION_NEW_TABLE ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "remote_id INTEGER, " +
                "survey_id INTEGER, " +
                "question_order INTEGER, " +
                "title TEXT, " +
                "description TEXT, " +
                "type TEXT NOT NULL DEFAULT 'UNDEFINED', " +
                "theme_name TEXT, " +
                "remote_theme_id INTEGER, " +
                "is_required INTEGER NOT NULL DEFAULT 0, " +
                "answer TEXT, " +
                "min_answer_value REAL, " +
                "max_answer_value REAL, " +
                "remote_parent_option_id INTEGER, " +
                "is_active INTEGER NOT NULL DEFAULT 1, " +
                "is_visible INTEGER NOT NULL DEFAULT 1, " +
                "num_of_children INTEGER NOT NULL DEFAULT 0, " +
                "parent_option_description TEXT, " +
                "FOREIGN KEY(survey_id) REFERENCES ${SURVEY_NEW_TABLE}(id) ON DELETE CASCADE" +
                ");"

        const val DELETE_QUESTION_TABLE = "DROP TABLE IF EXISTS $QUESTION_NEW_TABLE ;"

        /**
         * A remote_id may repeat across themes or surveys; only a repeat of the full triple of
         * remote_id, remote_theme_id and survey_id is rejected.
         */
        const val QUESTION_INDEX_ID_REMOTE_ID = "CREATE UNIQUE INDEX " +
                "index_${QUESTION_NEW_TABLE}_remote_id_remote_theme_id_survey_id ON $QUESTION_NEW_TABLE" +
                " (remote_id, remote_theme_id, survey_id)"
        /**
         * This index and the next are plain indexes for finding questions by survey or by theme,
         * and both allow duplicates.
         */
        const val QUESTION_INDEX_SURVEY_ID = "CREATE INDEX " +
                "index_${QUESTION_NEW_TABLE}_survey_id ON $QUESTION_NEW_TABLE(survey_id)"
        const val QUESTION_INDEX_THEME_ID = "CREATE INDEX " +
                "index_${QUESTION_NEW_TABLE}_remote_theme_id ON $QUESTION_NEW_TABLE(remote_theme_id)"

        private const val THEME_ITEM_NEW_TABLE = "theme_item_new"
        /**
         * Each theme item belongs to a form through form_id and is deleted along with it.
         */
        const val CREATE_THEME_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS $THEME_ITEM_NEW_TABLE ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "form_id INTEGER, " +
                "remote_id INTEGER, " +
                "FOREIGN KEY(form_id) REFERENCES $FORM_NEW_TABLE(id) ON DELETE CASCADE" +
                ");"

        const val DELETE_THEME_ITEM_TABLE = "DROP TABLE IF EXISTS $THEME_ITEM_NEW_TABLE ;"

        /**
         * A remote theme id can appear once per form but may repeat across forms.
         */
        const val THEME_ITEM_INDEX_ID_REMOTE_ID = "CREATE UNIQUE INDEX " +
                "index_${THEME_ITEM_NEW_TABLE}_remote_id_form_id ON $THEME_ITEM_NEW_TABLE " +
                "(remote_id, form_id)"
        const val THEME_ITEM_INDEX_FORM_ID = "CREATE INDEX " +
                "index_${THEME_ITEM_NEW_TABLE}_form_id ON $THEME_ITEM_NEW_TABLE(form_id)"

        /**
         * status starts as 'UNDEFINED' and form_version as 0, and surveys are deleted along with
         * their form.
         */
        const val CREATE_SURVEY_TABLE = "CREATE TABLE IF NOT EXISTS $SURVEY_NEW_TABLE ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "form_id INTEGER, " +
                "status TEXT NOT NULL DEFAULT 'UNDEFINED', " +
                "timestamp INTEGER, " +
                "form_version INTEGER NOT NULL DEFAULT 0, " +
                "FOREIGN KEY(form_id) REFERENCES $FORM_NEW_TABLE(id) ON DELETE CASCADE" +
                ");"

        const val DELETE_SURVEY_TABLE = "DROP TABLE IF EXISTS $SURVEY_NEW_TABLE ;"

        const val SURVEY_INDEX_FORM_ID = "CREATE INDEX " +
                "index_${SURVEY_NEW_TABLE}_form_id ON $SURVEY_NEW_TABLE(form_id)"
    }
}
