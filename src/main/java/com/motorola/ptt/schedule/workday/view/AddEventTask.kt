package com.motorola.ptt.schedule.workday.view

import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import org.jetbrains.anko.AnkoAsyncContext

/**
 * A [doAsync] task to add a new workday event to the given workday.
 */
class AddEventTask(
    private val activity: WorkdayProgressActivity,
    private val workdayEvent: WorkdayEvent,
    private val workday: Workday
) : (AnkoAsyncContext<WorkdayProgressActivity>) -> Unit {

    override fun invoke(ankoAsyncContext: AnkoAsyncContext<WorkdayProgressActivity>) {
        // Runs on the doAsync background thread; the activity is held directly, so the async
        // context goes unused.
        activity.workdayViewModel.addWorkdayEvent(workdayEvent, workday)
    }
}
