/*
 * Resends older-format pending surveys, loading each survey's answers from the database before
 * deciding whether it qualifies. Surveys are handled concurrently through forEachParallel, and the
 * sync state is logged only after all of them are done.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.util.forEachParallel
import kotlinx.coroutines.CoroutineScope

internal class SurveyRepositorySendPendingDailySurveysClosure(
        private val repository: SurveyRepository) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A survey with no id gets an empty answer list, and all() on an empty list is true, so
        // that survey is still sent.
        repository.surveyDao.selectPending().forEachParallel { survey ->
            survey.answers = survey.id?.let { repository.surveyItemDao.selectBySurveyId(it) } ?: emptyList()

            // Only surveys whose answers carry no remote position are sent here
            if (survey.answers.all { it.remotePosId == null }) {
                repository.sendSurvey(survey, true)
            }
        }
        // Logged after every pending survey has been processed, whatever each send returned.
        AnalyticsWrapper.logSyncState(AnalyticsWrapper.SyncState.DAY_SURVEYS_SYNCED)
    }
}
