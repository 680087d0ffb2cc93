/*
 * Models one form question as a mutable data class whose fields all have defaults, so a question
 * can be built empty and filled in field by field; the companion's constants name its table and
 * columns.
 */
package com.motorola.ptt.schedule.trade.form.model

data class FormQuestion(
    var id: Long? = null,

    var description: String? = null,
    var formQuestionOptions: List<FormQuestionOption> = emptyList(),

    var theme: ThemeItem? = null,

    var answers: List<SurveyAnswer>? = null,
    var isRequired: Boolean = false,
    var order: Int? = null,
    var title: String? = null,
    var type: FormQuestionType = FormQuestionType.UNDEFINED,
    var formId: Long? = null,
    var remoteId: Long? = null,
    var minAnswerValue: Double? = null,
    var maxAnswerValue: Double? = null,
    var remoteParentOptionId: Long? = null,
    var isActive: Boolean = true,
    var isVisible: Boolean? = null,
    var remoteFormId: Long? = null,
) {
    /**
     * True only for INTEGER, DECIMAL and VALUE; for example, a DATE or UNDEFINED question returns
     * false. The set is rebuilt on every call.
     */
    fun isNumerical() = setOf(FormQuestionType.INTEGER, FormQuestionType.DECIMAL, FormQuestionType.VALUE)
        .contains(type)

    companion object {
        const val TABLE_NAME = "form_question"
        const val COLUMN_ID = "id"
        const val COLUMN_FORM_ID = "form_id"
    }

}
