/*
 * Holds SQL that creates report_template and two indexes on it. The table must exist before either
 * index statement runs, and each index statement fails if its index already exists.
 */
package com.motorola.ptt.database

class DbModel7Upgrader {
    companion object {
        private const val FORM_TABLE = "form"
        private const val FORM_QUESTION_TABLE = "form_question"
        private const val REPORT_TEMPLATE_TABLE = "report_template"
        /**
         * With SQLite foreign keys on, ON DELETE NO ACTION makes a delete of a referenced form or
         * question fail while any template still points at it, instead of cascading.
         * aggregation_type and main_axis default to 0.
         */
        const val CREATE_REPORT_TEMPLATE_TABLE = "CREATE TABLE IF NOT EXISTS $REPORT_TEMPLATE_TABLE (" +
                " id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "creation_timestamp INTEGER, " +
                "creation_date TEXT, " +
                "name TEXT, " +
                "start_date INTEGER, " +
                "end_date INTEGER, " +
                "form_id INTEGER, " +
                "form_remote_id INTEGER, " +
                "question_id INTEGER, " +
                "aggregation_type INTEGER NOT NULL DEFAULT 0, " +
                "main_axis INTEGER NOT NULL DEFAULT 0, " +
                "FOREIGN KEY (form_id) REFERENCES $FORM_TABLE(id) ON DELETE NO ACTION, " +
                "FOREIGN KEY (question_id) REFERENCES $FORM_QUESTION_TABLE(id) ON DELETE NO ACTION);"
        const val CREATE_REPORT_TEMPLATE_CREATION_DATE_INDEX =
            "CREATE INDEX index_report_template_creation_date ON $REPORT_TEMPLATE_TABLE(creation_date)"
        const val CREATE_REPORT_TEMPLATE_ID_INDEX =
            "CREATE UNIQUE INDEX index_report_template_id ON $REPORT_TEMPLATE_TABLE(id)"
    }
}
