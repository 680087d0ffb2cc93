/*
 * Carries the result of sending survey answers: a Status, GENERIC_ERROR by default, plus an
 * optional error body. Each Status has a string key and title and description resource ids, and
 * the companion maps a key back to its Status.
 */
package com.motorola.ptt.schedule.trade.survey.model

import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.remote.SurveyErrorBody

data class SendSurveyEvent(
        var status: Status = Status.GENERIC_ERROR,
        var surveyError: SurveyErrorBody? = null
) {
    enum class Status(val stringId: String,
                      val titleResource: Int,
                      val descriptionResource: Int) {
        GENERIC_ERROR("genericError", R.string.form_generic_error_send_title, R.string.form_generic_error_send_description),
        FORM_ALREADY_ANSWERED("formAlreadyAnswered", R.string.form_generic_error_send_title, R.string.error_survey_already_answered),
        FORM_VERSION_MISMATCH("formVersionMismatch", R.string.form_generic_error_send_title, R.string.error_survey_version_mismatch),
        FORM_NO_INTERNET("noInternetConnection", R.string.schedule_no_connection_title, R.string.schedule_no_connection_description),
        ANSWER_MISSING_PARENT("missingParentQuestionAnswer", R.string.form_generic_error_send_title, R.string.form_generic_error_send_description),
        /**
         * TASK_NOT_STARTED and TASK_WITH_ANSWER_OUT share both resources, so their shown text is
         * identical, and ANSWER_MISSING_PARENT shows the same text as GENERIC_ERROR.
         */
        TASK_NOT_STARTED("taskNotStarted", R.string.form_generic_error_send_title, R.string.error_task_survey),
        TASK_WITH_ANSWER_OUT("answerOutsideTaskEventTimeframe", R.string.form_generic_error_send_title, R.string.error_task_survey),
        FORM_NOT_FOUND("formNotFound", R.string.form_not_found_title, R.string.form_not_found_description),
        OK("ok", R.string.sent_answers_label, R.string.empty_label);

        companion object {
            /**
             * Built once from every value; all stringIds are distinct, so no entry overwrites
             * another.
             */
            private val fromStringIdentifier = values()
                    .map { it.stringId to it }
                    .toMap()

            /**
             * Lets callers write Status("formNotFound"). Any key missing from the map, including
             * one that differs only in case, returns GENERIC_ERROR; for example, Status("unknown")
             * gives GENERIC_ERROR.
             */
            operator fun invoke(stringIdentifier: String) = fromStringIdentifier[stringIdentifier] ?: GENERIC_ERROR
        }

    }
}
