/*
 * Report error kinds, each pairing a numeric code, a description and a user-facing message
 * resource. Errors from the server are identified by their camelCase description key, which
 * toReportErrorType looks up; the others are plain sentences with negative codes. Several kinds
 * deliberately share one message resource, so the resource alone cannot tell them apart.
 */
package com.motorola.ptt.report.model

import androidx.annotation.StringRes
import com.motorola.ptt.R

/**
 * code is not unique across constants, for example 400 appears many times, so description is the
 * field that identifies a constant.
 */
enum class ReportErrorType(val code: Int, val description: String, @StringRes val stringResource: Int) {
    /**
     * Negative codes are not HTTP statuses, which keeps them apart from the server error codes
     * below.
     */
    UNDEFINED(-1, "Generic Error", R.string.error_no_internet),
    NO_CONNECTION(-2, "No internet connection", R.string.report_error_no_internet_connection),
    REPORT_INCONSISTENT(-3, "Report is inconsistent", R.string.report_error_invalid_report),
    REPORT_EMPTY(-4, "Report is empty", R.string.report_error_empty_report),
    REPORT_MAIN_AXIS_HEADER_EMPTY(-5, "Main axis is invalid", R.string.report_error_invalid_main_axis),
    REPORT_CROSS_AXIS_HEADER_EMPTY(-6, "Cross axis is invalid", R.string.report_error_invalid_cross_axis),
    /**
     * Here code mirrors an HTTP status; both 409 constants differ only by description and message.
     */
    QUESTION_TYPE_CONFLICT(409, "questionTypeConflict", R.string.report_error_question_type_unsupported),
    QUESTION_BELONGS_TO_OTHER_FORM_OR_DOES_NOT_EXIST(
        409,
        "questionBelongsToOtherFormOrDoesNotExist",
        R.string.report_error_question_not_found
    ),
    EXCEED_SURVEY_DATA_ALPHANUMERIC_MAX_SIZE(400, "exceedSurveyDataAlphanumericMaxSize", R.string.report_error_too_much_information),
    INVALID_GET_SURVEY_PARAMETERS(400, "invalidGetSurveyParameters", R.string.error_invalid_protocol),
    MISSING_START_DATE(400, "missingStartDate", R.string.report_error_start_date_missing),
    MISSING_END_DATE(400, "missingEndDate", R.string.report_error_end_date_missing),
    INVALID_START_DATE(400, "invalidStartDate", R.string.report_error_start_date_invalid),
    INVALID_END_DATE(400, "invalidEndDate", R.string.report_error_end_date_invalid),
    INVALID_DATE_RANGE(400, "invalidDateRange", R.string.report_error_date_range_invalid),
    MISSING_QUESTION_ID(400, "missingQuestionId", R.string.report_error_question_not_found),
    MISSING_AGGREGATION_TYPE(400, "missingAggregationType", R.string.report_error_aggregation_type_missing),
    INVALID_AGGREGATION_TYPE(400, "invalidAggregationType", R.string.report_error_aggregation_type_invalid),
    MISSING_MAIN_AXIS(400, "missingMainAxis", R.string.report_error_main_axis_missing),
    INVALID_MAIN_AXIS(400, "invalidMainAxis", R.string.report_error_main_axis_invalid),
    ERROR_QUERYING_ATHENA(500, "errorQueryingAthena", R.string.report_error_error_querying_athena),

    /**
     * Form-related errors; INVALID_FORM_ID and FORM_ALREADY_ANSWERED reuse the form-not-found
     * message, and the two invalid-params kinds reuse the invalid-protocol message.
     */
    FORM_NOT_FOUND(404, "formNotFound", R.string.report_error_form_not_found),
    FORM_BELONGS_TO_OTHER_COMPANY(403, "formBelongsToOtherCompany", R.string.report_error_form_out_of_company),
    FORM_GET_INVALID_QUERY_PARAMS(400, "invalidGetFormQueryParams", R.string.error_invalid_protocol),
    FORM_GET_INVALID_PATH_PARAMS(400, "invalidGetFormPathParams", R.string.error_invalid_protocol),
    MISSING_DATE(400, "missingDate", R.string.report_error_date_range_invalid),
    INVALID_DATE(400, "invalidDate", R.string.report_error_date_range_invalid),
    INVALID_FORM_ID(400, "invalidFormId", R.string.report_error_form_not_found),
    FORM_ALREADY_ANSWERED(409, "formAlreadyAnswered", R.string.report_error_form_not_found),
    FORM_QUESTION_NOT_FOUND(404, "formQuestionNotFound", R.string.report_error_question_not_found),
    FORM_QUESTION_BELONGS_TO_ANOTHER_COMPANY(403, "formQuestionBelongsToAnotherCompany", R.string.report_error_question_out_of_company),
    ;

    companion object {
        /**
         * Descriptions are all distinct, so every constant is reachable; the match is exact and
         * case-sensitive, and an unknown string gives null rather than UNDEFINED, leaving the
         * fallback to the caller.
         */
        private val fromDescription = values().associateBy(ReportErrorType::description)
        fun String.toReportErrorType() = fromDescription[this]
    }
}
