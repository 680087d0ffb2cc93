/*
 * Opens a date picker on click, seeded from the LiveData's time or a default, and stores the
 * chosen date back in the LiveData. The Calendar keeps its time of day, so only the date changes.
 * A maximum caps the picker and, for start dates, also sets a floor.
 */
package com.motorola.ptt.report.view

import android.app.DatePickerDialog
import android.view.View
import androidx.lifecycle.MutableLiveData
import java.util.Calendar

internal class NewReportActivitySetupPickerClosure(
    private val timeLiveData: MutableLiveData<Long>,
    private val defaultTime: Long,
    private val activity: NewReportActivity,
    private val maxTimestamp: Long?,
    private val isEndDate: Boolean
) : (View) -> Unit {
    override fun invoke(p0: View) {
        val calendar = Calendar.getInstance()
        // Uses defaultTime while the LiveData holds no value yet.
        calendar.timeInMillis = timeLiveData.value ?: defaultTime

        val dataSetListener = DatePickerDialog.OnDateSetListener { picker, year, month, dayOfMonth ->
            if (picker.isShown) {
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                val timestamp = calendar.timeInMillis
                timeLiveData.value = timestamp
            }
        }

        // Calendar months are zero-based, which is the form DatePickerDialog expects.
        val (year, month, day) = Triple(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        val datePickerDialog =
            DatePickerDialog(activity, dataSetListener, year, month, day)
        maxTimestamp?.let {
            datePickerDialog.datePicker.maxDate = it
            if (!isEndDate) {
                // Start dates reach back at most 30 days from the maximum
                datePickerDialog.datePicker.minDate = it - 30 * 24 * 60 * 60 * 1000L
            }
        }
        datePickerDialog.show()
    }
}
