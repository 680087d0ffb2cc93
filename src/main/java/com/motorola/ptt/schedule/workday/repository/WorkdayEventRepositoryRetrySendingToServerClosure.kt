/*
 * Background action run through Anko's async context; it marks one workday event as no longer
 * pending and writes it back through the repository, without using the context argument.
 */
package com.motorola.ptt.schedule.workday.repository

import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import org.jetbrains.anko.AnkoAsyncContext

internal class WorkdayEventRepositoryRetrySendingToServerClosure(
  private val workdayEvent: WorkdayEvent,
  private val repository: WorkdayEventRepository
) : (AnkoAsyncContext<WorkdayEventRepository>) -> Unit {

  override fun invoke(async: AnkoAsyncContext<WorkdayEventRepository>) {
    // Clears pending before the update so the stored copy is no longer picked up for retry.
    workdayEvent.isPending = false
    // The captured event object itself is changed, so any other holder of it also sees isPending
    // as false after this runs.
    repository.updateWorkdayEvent(workdayEvent)
  }
}
