/*
 * Holds one survey question and its answer string. Checkbox, dropdown and multiple-choice
 * questions keep the answer as a JSON list of options, which getAnswerOptions parses with Gson.
 * Other types keep plain text. isAnswerEmpty and prepareNewQuestion share the same split by type,
 * so a prepared question counts as empty under either rule.
 */
package com.motorola.ptt.schedule.trade.survey.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType

data class QuestionNew(
    var id: Long? = null,
    var remoteId: Long? = null,
    var surveyId: Long? = null,
    var order: Int? = null,
    var title: String? = null,
    var description: String? = null,
    var type: FormQuestionType = FormQuestionType.UNDEFINED,
    var themeName: String? = null,
    var remoteThemeId: Long? = null,
    var isRequired: Boolean = false,
    var answer: String? = null,
    var minAnswerValue: Double? = null,
    var maxAnswerValue: Double? = null,
    var remoteParentOptionId: Long? = null,
    var isActive: Boolean = true,
    var isVisible: Boolean = remoteParentOptionId == null,
    var numOfChildren: Long = DEFAULT_NUMBER_OF_CHILDREN,
    var parentOptionDescription: String? = null,
    var formQuestionOptions: List<QuestionOptionNew> = emptyList()
) {

    /**
     * Returns null both when there is no answer and when the JSON fails to parse; the parse error
     * is only logged.
     */
    fun getAnswerOptions() = try {
        answer?.let {
            Gson().fromJson<List<QuestionOptionNew>>(
                it,
                object : TypeToken<List<QuestionOptionNew>>() {}.type
            )
        }
    } catch (e: Exception) {
        OLog.e(TAG, "Couldn't parse answer string! Error: $e")
        null
    }

    fun isAnswerEmpty(): Boolean = when (type) {
        FormQuestionType.CHECKBOX,
        FormQuestionType.DROPDOWN,
        FormQuestionType.MULTIPLE_CHOICE -> {
            // For these types only "[]" or null count as empty, so an answer of "" or " " is not
            // empty here.
            answer in setOf(EMPTY_ANSWER_OPTION, null)
        }
        else -> answer.isNullOrBlank()
    }

    fun isNumerical() = type in setOf(
        FormQuestionType.INTEGER,
        FormQuestionType.DECIMAL,
        FormQuestionType.VALUE
    )

    companion object {
        const val TAG = "QuestionNew"
        const val EMPTY_ANSWER_OPTION = "[]"

        const val DEFAULT_NUMBER_OF_CHILDREN = 0L
    }

    fun prepareNewQuestion(surveyId: Long?) = apply {
        this.surveyId = surveyId
        // Keeps any existing answer and only fills a null one; apply returns this for chaining
        // with addId.
        this.answer = this.answer ?: when (type) {
            FormQuestionType.CHECKBOX,
            FormQuestionType.DROPDOWN,
            FormQuestionType.MULTIPLE_CHOICE -> {
                EMPTY_ANSWER_OPTION
            }
            else -> ""
        }
    }

    fun addId(id: Long?) = apply { this.id = id }

}
