package com.motorola.ptt.report.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Date picker dialog of the report form. It opens on defaultTime, keeps the pick between
 * minTimestamp and maxTimestamp when they are set, and hands the chosen year, month and day to the
 * callback.
 */
class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    var defaultTime: Long = Calendar.getInstance().timeInMillis
    var maxTimestamp: Long? = null
    var minTimestamp: Long? = null
    private var callback: ((year: Int, month: Int, dayOfMonth: Int) -> Unit)? = null

    fun setCallback(callback: (year: Int, month: Int, dayOfMonth: Int) -> Unit) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance().apply { timeInMillis = defaultTime }
        return DatePickerDialog(
            requireContext(),
            this,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).apply {
            maxTimestamp?.let { datePicker.maxDate = it }
            minTimestamp?.let { datePicker.minDate = it }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        callback?.invoke(year, month, dayOfMonth)
    }
}
