/*
 * Holds two ALTER statements that add an integer version column to form and a form_version column
 * to survey. DEFAULT 0 fills existing rows, which is what allows the NOT NULL constraint.
 */
package com.motorola.ptt.database

class DbModel10Upgrader {
    companion object {
        private const val FORM_TABLE = "form"
        private const val SURVEY_TABLE = "survey"

        const val UPDATE_FORM_TABLE = "ALTER TABLE $FORM_TABLE ADD COLUMN version " +
                "INTEGER NOT NULL DEFAULT 0"
        const val UPDATE_SURVEY_TABLE = "ALTER TABLE $SURVEY_TABLE ADD COLUMN form_version " +
                "INTEGER NOT NULL DEFAULT 0"

        private const val FORM_VERSION = "version"
        private const val FORM_SURVEY_VERSION = "form_version"
    }
}
