/*
 * Stateless grouping step that indexes answers by survey. Answers keep their original order within
 * each group, and answers with a null surveyId collect under the null key.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer

internal object SurveyViewModelGetAllSurveyAnswersClosure :
    (List<SurveyAnswer>) -> Map<Long?, List<SurveyAnswer>> {
    /**
     * Groups answers by survey id; surveys with no answers get no key.
     */
    override fun invoke(answers: List<SurveyAnswer>): Map<Long?, List<SurveyAnswer>> =
        answers.groupBy { it.surveyId }
}
