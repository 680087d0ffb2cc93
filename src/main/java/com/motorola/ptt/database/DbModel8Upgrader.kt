/*
 * Holds SQL that adds remote_parent_option_id to form_question, and is_active to both
 * form_question and form_question_option.
 */
package com.motorola.ptt.database

class DbModel8Upgrader {
    companion object {
        private const val FORM_QUESTION_TABLE = "form_question"
        private const val FORM_QUESTION_OPTION_TABLE = "form_question_option"
        private const val REMOTE_PARENT_OPTION_ID = "remote_parent_option_id"
        private const val IS_ACTIVE = "is_active"

        const val ADD_REMOTE_PARENT_OPTION_ID = "ALTER TABLE $FORM_QUESTION_TABLE ADD COLUMN $REMOTE_PARENT_OPTION_ID INTEGER ;"
        /**
         * is_active defaults to 1, so every existing question and option counts as active after
         * the upgrade, while remote_parent_option_id starts as NULL.
         */
        const val ADD_IS_ACTIVE_ON_FORM_QUESTION = "ALTER TABLE $FORM_QUESTION_TABLE ADD COLUMN $IS_ACTIVE INTEGER NOT NULL DEFAULT 1"
        const val ADD_IS_ACTIVE_ON_FORM_QUESTION_OPTION = "ALTER TABLE $FORM_QUESTION_OPTION_TABLE ADD COLUMN $IS_ACTIVE INTEGER NOT NULL DEFAULT 1"
    }
}
