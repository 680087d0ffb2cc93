/*
 * Opens a time picker for the task's end time. On confirm it writes the picked hour and minute
 * into the view model's end calendar and the new task's end timestamp, and then refreshes the
 * activity's error feedback. The day part of the end calendar is left as it was.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.TimePickerDialog
import android.text.format.DateFormat
import android.view.View
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import java.util.Calendar

/**
 * Click handler for the end time; unlike the start handler it leaves the start unchanged.
 */
class TaskCreationActivityGetHourPickEndTimeClosure(
    private val endCalendarFromViewModel: Calendar,
    private val context: TaskCreationActivity,
    private val activity: TaskCreationActivity
) : (View) -> Unit {
    override fun invoke(v: View) {
        // Unlike the start handler, the CHANGE_END analytics event is logged before the isShown
        // check, so it fires even when nothing is written.
        val time = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            AnalyticsWrapper.logCreateTaskAction(AnalyticsWrapper.CreateTaskAction.CHANGE_END)
            // Without a view model the activity calendar changes instead and the apply block below
            // is skipped, so no task gets the new time.
            val cal: Calendar = activity.taskCreationViewModel?.endCalendar
                ?: activity.calendar
            if (view.isShown) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                activity.taskCreationViewModel?.apply {
                    // No check against the start time here; the error-state refresh below reports
                    // an end before the start.
                    endCalendar.timeInMillis = cal.timeInMillis
                    newTask.endTimestamp = cal.timeInMillis
                }
                activity.updateErrorFeedbackState()
            }
        }
        // The picker opens at endCalendarFromViewModel, captured at construction, while the
        // listener reads endCalendar again at confirm time.
        val timePickerDialog = TimePickerDialog(
            context,
            time,
            endCalendarFromViewModel.get(Calendar.HOUR_OF_DAY),
            endCalendarFromViewModel.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)
        )
        timePickerDialog.setTitle(context.getString(R.string.workday_delay_offset_choose_time))
        timePickerDialog.show()
    }
}
