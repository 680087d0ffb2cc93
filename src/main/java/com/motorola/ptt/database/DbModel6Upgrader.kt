/*
 * Holds two ALTER TABLE statements that add nullable REAL columns max_answer_value and
 * min_answer_value to form_question; existing rows get NULL, and each statement fails if run
 * twice.
 */
package com.motorola.ptt.database

class DbModel6Upgrader {
    companion object {
        private const val FORM_QUESTION_TABLE = "form_question"
        private const val MAX_ANSWER_VALUE = "max_answer_value"
        private const val MIN_ANSWER_VALUE = "min_answer_value"

        const val ADD_MAX_RANGE = "ALTER TABLE $FORM_QUESTION_TABLE ADD COLUMN $MAX_ANSWER_VALUE REAL ;"
        const val ADD_MIN_RANGE = "ALTER TABLE $FORM_QUESTION_TABLE ADD COLUMN $MIN_ANSWER_VALUE REAL ; "
    }
}
