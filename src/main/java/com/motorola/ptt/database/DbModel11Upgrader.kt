/*
 * Holds one ALTER statement that adds interval_option to report_template, with existing rows
 * receiving 0.
 */
package com.motorola.ptt.database

class DbModel11Upgrader {
    companion object {
        private const val REPORT_TABLE = "report_template"

        const val UPDATE_REPORT_TABLE = "ALTER TABLE $REPORT_TABLE ADD COLUMN interval_option " +
                "INTEGER NOT NULL DEFAULT 0"

        private const val REPORT_INTERVAL_OPTION = "interval_option"
    }
}
