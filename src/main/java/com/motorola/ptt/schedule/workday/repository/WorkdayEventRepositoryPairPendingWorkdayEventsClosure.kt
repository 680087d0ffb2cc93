/*
 * Reads the pending workday events from the repository inside the given coroutine scope. It hands
 * them back through a shared AtomicReference, which the caller reads after invoke returns.
 */
package com.motorola.ptt.schedule.workday.repository

import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

// Loads the pending events from the database into pendingWorkdayEvents
internal class WorkdayEventRepositoryPairPendingWorkdayEventsClosure(
  private val pendingWorkdayEvents: AtomicReference<List<WorkdayEvent>?>,
  private val repository: WorkdayEventRepository
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val pendingWorkdayEventsJob = scope.async(start = CoroutineStart.LAZY) {
      repository.findPendingWorkdayEvents()
    }

    // Awaiting the lazy job is what starts it, so the set happens only once the query completes.
    // If the query throws, the reference is left unchanged.
    pendingWorkdayEvents.set(pendingWorkdayEventsJob.await())
  }
}
