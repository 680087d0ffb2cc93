/*
 * Suspend function that saves the view model's cached questions and then reports which save case
 * finished. On the IO dispatcher it saves a copy of cachedQuestions for currentSurveyNew, clears
 * the cache and posts saveCase.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.survey.view.SaveSurveyCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SurveyViewModelSaveQuestionsClosure(
    private val saveCase: SaveSurveyCase,
    private val model: SurveyViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            OLog.d("SurveyViewModel", "Saving questions: $saveCase")
            model.currentSurveyNew?.let { surveyNew ->
                model.surveyRepository.saveQuestions(
                    model.cachedQuestions.toList(),
                    surveyNew
                )
            }
            // Runs even when currentSurveyNew is null, so the cache is emptied either way.
            model.cachedQuestions.clear()
            // postValue is used because this code runs off the main thread.
            model.saveSurveyCase.postValue(saveCase)
        }
    }
}
