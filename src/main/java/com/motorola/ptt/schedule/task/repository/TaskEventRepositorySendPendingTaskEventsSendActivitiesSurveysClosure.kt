/*
 * Runs the pending sends that are not tied to one task: the activity repository's pending events,
 * then both survey variants. The pending-events sender hands it to withContext as one suspend
 * block.
 */
package com.motorola.ptt.schedule.task.repository

import kotlinx.coroutines.CoroutineScope

/**
 * Sends all pending task activities and surveys.
 */
internal class TaskEventRepositorySendPendingTaskEventsSendActivitiesSurveysClosure(
    private val repository: TaskEventRepository
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope is not used; the three sends run in sequence, each waiting for the one before.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        repository.taskActivityRepository.sendPendingTaskActivityEvents()
        repository.surveyRepository.sendPendingTaskSurveys()
        repository.surveyRepository.sendPendingTaskSurveysNew()
    }
}
