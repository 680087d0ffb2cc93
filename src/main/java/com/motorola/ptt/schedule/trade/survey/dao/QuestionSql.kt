package com.motorola.ptt.schedule.trade.survey.dao

/**
 * SQL of [QuestionNewDao] that joins the question_new table with its survey.
 */
object QuestionSql {
    const val VISIBLE_ACTIVE_QUESTIONS_BY_FORM_ID_SQL =
        "SELECT question_new.* FROM question_new " +
            "INNER JOIN survey_new ON question_new.survey_id = survey_new.id " +
            "WHERE survey_new.form_id = :formId AND question_new.is_visible = 1 " +
            "AND question_new.is_active = 1 ORDER BY question_new.question_order"

    const val QUESTIONS_BY_THEMES_SQL =
        "SELECT * FROM question_new WHERE survey_id = :surveyId " +
            "AND theme_name IN (:themeNames) ORDER BY question_order"
}
