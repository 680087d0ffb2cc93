/*
 * Re-inserts a question and its options under another survey. The question is saved first so that
 * its generated id can become each option's questionId. The question object and every option
 * object are changed in place, so the caller's instances end up holding the new survey id and the
 * new row ids. Being a suspend function, it must be invoked from a coroutine.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.schedule.trade.survey.model.QuestionNew

/**
 * Copies a question and its options into the given survey, inserting them as new rows.
 */
internal class SurveyRepositoryGetDatabaseFormClosure(
    private val surveyId: Long,
    private val repository: SurveyRepository
) : suspend (QuestionNew) -> Unit {

    override suspend fun invoke(questionNew: QuestionNew) {
        questionNew.apply {
            this.surveyId = this@SurveyRepositoryGetDatabaseFormClosure.surveyId
            // Clearing the id makes the insert create a new row instead of reusing the source
            // question's id.
            id = null
            val insertedId = repository.questionsNewDao.insert(this)
            formQuestionOptions.map { option ->
                option.apply {
                    // Each option is linked to the newly inserted question row.
                    questionId = insertedId
                    id = null
                    // Clearing and then reassigning the id leaves each option holding the id
                    // returned by its own insert.
                    id = repository.questionOptionNewDao.insert(this)
                }
            }
            // The id is set after the options, so the object ends holding the new row's id.
            id = insertedId
        }
    }
}
