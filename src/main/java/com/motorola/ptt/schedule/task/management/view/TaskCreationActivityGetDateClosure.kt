/*
 * Opens a date picker for the task-creation date field and applies the picked day across the
 * screen. invoke builds the confirm listener and then the dialog. On confirm the listener writes
 * the day into newCalendar and shows it in the field, stores it on the new task, logs analytics,
 * passes the calendar to the view model and then refreshes the error feedback. newCalendar is the
 * one piece of state shared between successive clicks.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.DatePickerDialog
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Click handler that opens a date picker seeded from newCalendar and writes the chosen day back
 * into that same calendar, so later opens start from the last choice.
 */
class TaskCreationActivityGetDateClosure(
    private val newCalendar: Calendar,
    private val activity: TaskCreationActivity,
    private val dateFormat: DateFormat,
    private val remoteDateFormat: SimpleDateFormat
) : (View) -> Unit {
    /**
     * Each click builds a fresh listener and dialog; the clicked view v is not used.
     */
    override fun invoke(v: View) {
        val date = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            if (view.isShown) {
                // Only the date fields change; the hour and minute already in newCalendar are
                // kept.
                newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The picker's month is zero-based, like Calendar.MONTH, so it is set without
                // adjustment; for example, March arrives as 2.
                newCalendar.set(Calendar.MONTH, monthOfYear)
                newCalendar.set(Calendar.YEAR, year)
                val editText = activity.findViewById<TextInputEditText>(R.id.edit_text_date)
                // The field shows the local display format, while the task stores the
                // remoteDateFormat string.
                editText.setText(dateFormat.format(newCalendar.time))
                // With no view model the task date is not stored, although the field text above
                // has already changed.
                activity.taskCreationViewModel?.newTask?.date =
                    remoteDateFormat.format(newCalendar.time)
            }
            // Analytics and the view-model update below run even when the picker view is not
            // shown.
            AnalyticsWrapper.logCreateTaskAction(AnalyticsWrapper.CreateTaskAction.CHANGE_DATE)
            // Only the day of month is compared, so the same day in another month also counts as
            // today.
            if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ==
                newCalendar.get(Calendar.DAY_OF_MONTH)
            ) {
                AnalyticsWrapper.logCreateTaskDateChange(AnalyticsWrapper.SelectedDay.TODAY)
            } else {
                AnalyticsWrapper.logCreateTaskDateChange(AnalyticsWrapper.SelectedDay.OTHER)
            }
            // Runs after newCalendar holds the picked date, so the view model reads the new day
            // together with the hour and minute already kept there.
            activity.taskCreationViewModel?.setStartEndDate(newCalendar)
            // The error feedback is refreshed last, once the view model has the new dates.
            activity.updateErrorFeedbackState()
        }

        // The dialog opens on the date newCalendar holds now, which on the first click is whatever
        // the caller seeded it with.
        val datePickerDialog = DatePickerDialog(
            activity,
            date,
            newCalendar.get(Calendar.YEAR),
            newCalendar.get(Calendar.MONTH),
            newCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // Blocks past days; the current time is taken when the dialog opens, so today stays
        // selectable.
        datePickerDialog.datePicker.minDate = Calendar.getInstance().timeInMillis
        // show returns at once; the listener above runs later, when the user confirms a date.
        datePickerDialog.show()
    }
}
