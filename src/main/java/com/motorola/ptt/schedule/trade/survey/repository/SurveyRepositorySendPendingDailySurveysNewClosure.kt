/*
 * Gathers the surveys attached to the daily form views and resends each one through the
 * repository's new-format send path. These surveys arrive already joined to their form views, so
 * no separate answer query is made.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.util.forEachParallel
import kotlinx.coroutines.CoroutineScope

internal class SurveyRepositorySendPendingDailySurveysNewClosure(
        private val repository: SurveyRepository) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only PENDING surveys from the daily form views are sent, in parallel; the sync state is
        // logged afterwards even when none were pending.
        repository.formNewDao.selectViewDaily().flatMap { formViewDaily ->
            formViewDaily.surveyViews.filter { it.survey.status == SurveyStatus.PENDING }
        }.forEachParallel { repository.sendSurveyNew(it.survey, true) }
        AnalyticsWrapper.logSyncState(AnalyticsWrapper.SyncState.DAY_SURVEYS_SYNCED)
    }
}
