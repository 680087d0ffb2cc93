/*
 * Opens a time picker for the task's start time. On confirm it sets the picked hour and minute and
 * keeps the end exactly one hour after the start. Both view-model calendars and both timestamps of
 * the new task are updated before the activity's error feedback is refreshed.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.TimePickerDialog
import android.text.format.DateFormat
import android.view.View
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import java.util.Calendar

/**
 * Click handler for the start time; the picker opens at the view model's start time.
 */
class TaskCreationActivityGetHourPickStartTimeClosure(
    private val startCalendarFromViewModel: Calendar,
    private val context: TaskCreationActivity,
    private val activity: TaskCreationActivity
) : (View) -> Unit {
    override fun invoke(v: View) {
        val time = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            if (view.isShown) {
                AnalyticsWrapper.logCreateTaskAction(AnalyticsWrapper.CreateTaskAction.CHANGE_START)
                // Falls back to the activity calendar when there is no view model, and then only
                // that calendar changes.
                val cal: Calendar = activity.taskCreationViewModel?.startCalendar
                    ?: activity.calendar
                // Only the hour and minute change, so the start stays on whatever day the calendar
                // already held.
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                activity.taskCreationViewModel?.apply {
                    startCalendar.timeInMillis = cal.timeInMillis
                    // The end time moves to one hour after the new start
                    endCalendar.timeInMillis = cal.timeInMillis + (60 * 60 * 1000)
                    // Example: a start of 09:30 gives an end of 10:30, while 23:30 gives 00:30 of
                    // the next day, because 3,600,000 ms is added to the instant rather than to
                    // the hour field.
                    newTask.startTimestamp = cal.timeInMillis
                    newTask.endTimestamp = endCalendar.timeInMillis
                }
                // Runs after both timestamps are set so the error state sees the new start and end
                // together.
                activity.updateErrorFeedbackState()
            }
        }
        // The picker opens at startCalendarFromViewModel, captured at construction, not at a value
        // read again from the view model.
        val timePickerDialog = TimePickerDialog(
            context,
            time,
            startCalendarFromViewModel.get(Calendar.HOUR_OF_DAY),
            startCalendarFromViewModel.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)
        )
        timePickerDialog.setTitle(context.getString(R.string.workday_delay_offset_choose_time))
        timePickerDialog.show()
    }
}
