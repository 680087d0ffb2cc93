/*
 * Models one option of a question; remoteId and formQuestionId have no default, so every option
 * must be built with both.
 */
package com.motorola.ptt.schedule.trade.form.model

data class FormQuestionOption(
    var id: Long? = null,

    var description: String? = null,
    var remoteId: Long,
    var order: Int? = null,
    var formQuestionId: Long,
    var isActive: Boolean = true,
) {
    companion object {
        const val TABLE_NAME = "form_question_option"
        const val COLUMN_FORMQUESTION_ID = "question_id"
    }
}
