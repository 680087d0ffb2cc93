package com.motorola.ptt.schedule.trade.survey.dao

/**
 * SQL shared by the option DAOs: the unique keys of the options of one survey's questions.
 */
object QuestionOptionSql {
    /**
     * Options are reached through question_new, so only options of questions belonging to
     * :surveyId are returned.
     */
    const val OPTION_UNIQUE_SQL =
        "SELECT remote_id, question_id, id FROM question_option_new WHERE question_id IN " +
            "(SELECT id FROM question_new WHERE survey_id = :surveyId)"
}
