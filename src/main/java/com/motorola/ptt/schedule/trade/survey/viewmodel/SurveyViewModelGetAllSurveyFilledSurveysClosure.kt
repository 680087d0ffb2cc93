/*
 * Second stage after the grouping step. It takes the answers-by-survey map with the survey list
 * and returns a new list in the same order, each survey carrying its matching answers. A survey
 * with a null id receives the answers grouped under the null key.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.survey.model.Survey

internal object SurveyViewModelGetAllSurveyFilledSurveysClosure :
    (Pair<Map<Long?, List<SurveyAnswer>>, List<Survey>>) -> List<Survey> {
    override fun invoke(
        pair: Pair<Map<Long?, List<SurveyAnswer>>, List<Survey>>
    ): List<Survey> {
        val (answersMap, surveys) = pair
        // Surveys missing from the map get an empty answer list, never null; copy leaves the input
        // surveys unchanged.
        return surveys.map { survey ->
            survey.copy(answers = answersMap[survey.id].orEmpty())
        }
    }
}
