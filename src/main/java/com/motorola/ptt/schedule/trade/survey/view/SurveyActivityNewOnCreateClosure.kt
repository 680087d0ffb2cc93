/*
 * Coroutine body run when the new survey screen is created. It hands the view model's paged
 * question stream to the screen's paging adapter and ties that submission to the activity's
 * lifecycle.
 */
package com.motorola.ptt.schedule.trade.survey.view

import com.motorola.ptt.frameworks.logger.OLog
import kotlinx.coroutines.CoroutineScope

internal class SurveyActivityNewOnCreateClosure(
    private val activity: SurveyActivityNew
) : suspend (CoroutineScope) -> Unit {
    /**
     * Feeds the current paged questions into the adapter. A failure is logged and does not crash
     * the screen. When the view model or adapter is null, nothing is submitted.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            activity.surveyViewModel?.currentQuestionsPaged?.let { pagingData ->
                activity.questionAdapterPagedNew?.submitData(activity.lifecycle, pagingData)
            }
        } catch (e: Exception) {
            OLog.e("SurveyActivityNew", e.toString())
        }
    }
}
