/*
 * Runs checks on a survey's active questions before it is sent, logging the offending questions
 * through OLog as warnings. Each public check reads only the constructor's question list and keeps
 * no state of its own, so the checks can be called in any order. The survey property is not read
 * by any of them.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew

/**
 * This class is responsible for some validations before sending a survey.
 */
internal class SendSurveyValidator(
    val activeQuestions: List<QuestionNew>,
    val survey: SurveyNew
) {

    /**
     * Whether the survey is incomplete.
     */
    fun isSurveyIncomplete(): Boolean {
        // Only required questions with empty answers count as unsolved; optional empty answers are
        // ignored.
        val unsolvedQuestions = activeQuestions
            .filter { it.isAnswerEmpty() && it.isRequired }

        // The count is logged only when something is missing, followed by one line per question
        // with its title and theme.
        if (unsolvedQuestions.isNotEmpty()) {
            OLog.w(TAG, "There are ${unsolvedQuestions.size} unanswered question(s):")
        }
        unsolvedQuestions.forEach {
            OLog.w(TAG, "Unanswered question ${it.title} (${it.themeName})")
        }
        return unsolvedQuestions.isNotEmpty()
    }

    fun isSurveyEmpty() : Boolean {
        // `all` on an empty list returns true, so a survey with no active questions counts as
        // empty.
        return activeQuestions.all { it.isAnswerEmpty() }
    }

    /**
     * Only numerical questions with at least one bound are checked, so a question with neither
     * bound set can never fail here.
     */
    fun hasSomeAnswerOutOfRange(): Boolean =
        activeQuestions
            .filter { it.isNumerical() }
            .filter { it.maxAnswerValue != null || it.minAnswerValue != null }
            .any { isOutOfRange(it) }

    /**
     * An answer that is null or not parsable as a Double never counts as out of range, and a
     * missing bound never fails. Example: with min 1.0 and max 5.0, "6" gives 6.0 > 5.0 and fails,
     * while "abc" passes.
     */
    private fun isOutOfRange(question: QuestionNew): Boolean =
        question.answer
            ?.toDoubleOrNull()
            ?.let { answer ->
                (question.minAnswerValue?.let { answer < it }
                    ?: false) ||
                        (question.maxAnswerValue?.let { answer > it }
                            ?: false)
            } ?: false

    /**
     * A number answer fails when it is non-blank and ends with '.' or holds no digit, as "12." or
     * "-" would. A null answer fails only if the question is required. A blank non-null answer
     * passes.
     */
    fun hasSomeNumberQuestionInvalid(): Boolean =
        activeQuestions
            .filter { it.type in NUMBER_TYPES }
            .filter { questionNew ->
                questionNew.answer?.let { answer ->
                    answer.isNotBlank() && (answer.last() == RADIX_CHAR || answer.none { it.isDigit() })
                } ?: questionNew.isRequired
            }
            .isNotEmpty()

    fun hasSomeImeiInvalid(): Boolean =
        activeQuestions
            .filter { it.type == FormQuestionType.IMEI }
            .any { isImeiInvalid(it) }

    /**
     * Plain `let` rather than `?.let`, so a null answer still reaches the `when`.
     */
    private fun isImeiInvalid(question: QuestionNew): Boolean =
        question.answer.let {
            when {
                // An empty answer fails only when the question is required.
                it.isNullOrBlank() -> {
                    if (question.isRequired) OLog.w(TAG, "Required answer is empty")
                    question.isRequired
                }

                // Answers shorter than 15 characters fail, and any longer answer passes, because
                // characters are not checked.
                it.length < IMEI_MAX_LENGTH -> {
                    OLog.w(TAG, "IMEI answer is too small")
                    true
                }

                else -> {
                    OLog.d(TAG, "IMEI answer: $it")
                    false
                }
            }
        }

    companion object {
        private val NUMBER_TYPES =
            setOf(FormQuestionType.INTEGER, FormQuestionType.DECIMAL, FormQuestionType.VALUE)

        private const val RADIX_CHAR = '.'

        private const val IMEI_MAX_LENGTH = 15

        private const val TAG = "SendSurveyValidator"
    }
}
