package com.motorola.ptt.schedule.trade.survey.dao

/**
 * SQL of [QuestionOptionNewDao]; the columns are named after the fields of QuestionOptionUnique.
 */
object QuestionOptionSql {
    const val OPTION_UNIQUE_SQL =
        "SELECT question_option_new.remote_id AS remoteId, " +
            "question_option_new.question_id AS questionId, question_option_new.id AS id " +
            "FROM question_option_new " +
            "INNER JOIN question_new ON question_option_new.question_id = question_new.id " +
            "WHERE question_new.survey_id = :surveyId"
}
