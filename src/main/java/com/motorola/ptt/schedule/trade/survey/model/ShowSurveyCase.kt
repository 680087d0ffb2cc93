/*
 * Names seven cases for showing a survey, including FORM_OK and UNDEFINED.
 */
package com.motorola.ptt.schedule.trade.survey.model

enum class ShowSurveyCase {
    FORM_VERSION_MISMATCHED,
    FORM_THEME_INCONSISTENT,
    FORM_WITH_NO_ACTIVE_QUESTIONS,
    UNABLE_TO_GET_SURVEY_QUESTIONS,
    FORM_OK,
    FORM_NOT_PAGEABLE,
    UNDEFINED
}
