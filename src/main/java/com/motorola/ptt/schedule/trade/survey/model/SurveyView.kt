/*
 * Pairs a survey with paged question views; reading survey copies each view's question into
 * surveyNew, replacing its list.
 */
package com.motorola.ptt.schedule.trade.survey.model

data class SurveyView(
        var surveyNew: SurveyNew,
        var questions: List<QuestionPagedView> = mutableListOf()
) {
    val survey: SurveyNew
        get() = surveyNew.also { it.questions = questions.map { q -> q.getQuestion() } }
}
