/*
 * Fetches the newest survey id from the survey DAO in the caller's scope and stores it, possibly
 * null, in the shared reference.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

/**
 * Loads the latest survey id into [latestId].
 */
internal class SurveyRepositoryGetNextSurveyIdClosure(
  private val latestId: AtomicReference<Long?>,
  private val repository: SurveyRepository
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // The lazy child starts only at await, so the caller suspends until the id arrives.
    latestId.set(
      scope
        .async(start = CoroutineStart.LAZY) { repository.surveyDao.latestId() }
        .await()
    )
  }
}
