package com.motorola.ptt.schedule.trade.survey.dao

/**
 * SQL shared by the question DAOs, on question_new and survey_new.
 */
object QuestionSql {
    /**
     * Only questions with both is_active and is_visible set to 1 are returned.
     */
    const val VISIBLE_ACTIVE_QUESTIONS_BY_FORM_ID_SQL =
        "SELECT * FROM question_new WHERE survey_id IN (SELECT id FROM survey_new WHERE form_id = :formId) " +
            "AND is_active = 1 AND is_visible = 1"

    /**
     * An empty themeNames list matches no row.
     */
    const val QUESTIONS_BY_THEMES_SQL =
        "SELECT * FROM question_new WHERE survey_id = :surveyId AND theme_name IN (:themeNames)"
}
