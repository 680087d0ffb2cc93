/*
 * Coroutine task that loads one Workday by id through the repository's workdayDao. The repository
 * and workdayId are fixed at construction, and the nullable result of select is returned
 * unchanged.
 */
package com.motorola.ptt.schedule.workday.repository

import com.motorola.ptt.schedule.workday.model.Workday
import kotlinx.coroutines.CoroutineScope

internal class WorkdayEventRepositoryPairPendingWorkdayEventsTaskClosure(
  private val repository: WorkdayEventRepository,
  private val workdayId: Long
) : suspend (CoroutineScope) -> Workday? {

  /**
   * Returns the workday row from workdayDao for workdayId; runs in whatever scope invokes it.
   */
  override suspend fun invoke(scope: CoroutineScope): Workday? =
    repository.workdayDao.select(workdayId)
}
