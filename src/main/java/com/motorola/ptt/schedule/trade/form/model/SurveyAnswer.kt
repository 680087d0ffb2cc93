/*
 * Holds one stored answer to a form question, whose text may be a JSON list of chosen options.
 * getAnswerOptions parses that list with Gson. The emptiness checks and removeOption build on it,
 * and removeOption rewrites answer in place.
 */
package com.motorola.ptt.schedule.trade.form.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.frameworks.logger.OLog

data class SurveyAnswer(
    var id: Long? = null,
    var formId: Long? = null,
    var remoteFormId: Long? = null,
    var questionId: Long? = null,
    var remoteQuestionId: Long? = null,
    var themeId: Long? = null,
    var remoteProductId: Long? = null,
    var remoteBrandId: Long? = null,
    var surveyId: Long? = null,
    var remotePosId: Long? = null,
    var answer: String? = null
) {


    /**
     * Returns null when answer is null or cannot be parsed; parse errors are logged and not
     * thrown.
     */
    private fun getAnswerOptions(): List<FormQuestionOption>? {
        var answerOptions: List<FormQuestionOption>? = null
        val gson = Gson()
        val json = answer

        try {
            if (json != null) {
                val listType = object : TypeToken<List<FormQuestionOption>>() {}.type
                answerOptions = gson.fromJson(json, listType)
            }
        } catch (ex: Exception) {
            OLog.e(TAG, "Couldn't parse answer string! Error: $ex")
        }
        return answerOptions
    }

    fun isNullOrEmpty(): Boolean {
        // A parsed empty list counts as empty. If parsing gave null, it falls back to a blank
        // check, so unparseable text like "abc" is not empty.
        return this.getAnswerOptions()?.isEmpty() ?: (this.answer.isNullOrBlank())
    }

    /**
     * Also treats "[]" as blank, but only when the map holds a non-null type for this questionId.
     */
    fun isNullOrBlank(questionIdsToType: Map<Long?, FormQuestionType?>): Boolean {
        val answer = this.answer

        // Nulo ou em branco
        return answer.isNullOrBlank() ||
                (answer == EMPTY_ANSWER_OPTION && questionIdsToType[this.questionId] != null)
    }

    fun removeOption(question: FormQuestion, optionRemoteId: Long?): SurveyAnswer {
        val gson = Gson()
        val answerOptions = this.getAnswerOptions()
        val updatedList = answerOptions?.filter {
            optionRemoteId != it.remoteId
        }
        // An empty result stores null rather than "[]", so removing the last option clears the
        // answer.
        val updatedOptions = if (updatedList.isNullOrEmpty()) null else gson.toJson(updatedList)
        this.answer = updatedOptions

        return this
    }

    companion object {
        const val EMPTY_ANSWER_OPTION = "[]"
        const val TAG = "SurveyAnswer"
    }
}
