/*
 * Reads one workday's events from the repository inside the given coroutine scope. It hands them
 * back through a shared AtomicReference, which the caller reads after invoke returns.
 */
package com.motorola.ptt.schedule.workday.repository

import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

// Loads the events of the workday from the database into databaseEvents
internal class WorkdayEventRepositoryInsertWorkdayEventsClosure(
  private val databaseEvents: AtomicReference<List<WorkdayEvent>?>,
  private val repository: WorkdayEventRepository,
  private val workdayId: Long
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val insertWorkdayEventsJob = scope.async(start = CoroutineStart.LAZY) {
      repository.getWorkdayEvents(workdayId)
    }

    // Awaiting the lazy job is what starts it, so invoke suspends until the load finishes. If the
    // load throws, the reference keeps its previous value.
    databaseEvents.set(insertWorkdayEventsJob.await())
  }
}
