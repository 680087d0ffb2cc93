/*
 * Holds one ALTER TABLE statement that adds allows_multiple_answers to form; existing rows read 1.
 */
package com.motorola.ptt.database

class DbModel5Upgrader {
    companion object {
        private const val FORM_TABLE = "form"
        private const val ALLOW_MULTIPLE_ANSWERS = "allows_multiple_answers"

        const val ADD_ALLOW_MULTIPLE_ANSWERS = "ALTER TABLE $FORM_TABLE ADD COLUMN $ALLOW_MULTIPLE_ANSWERS INTEGER NOT NULL DEFAULT 1;"
    }
}
