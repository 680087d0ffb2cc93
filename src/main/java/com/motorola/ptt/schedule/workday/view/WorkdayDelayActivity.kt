/*
 * Lets the user report a delayed start for a workday by picking a later start time and adding an
 * optional note, then hands a DelayedStart event to the progress screen. onCreate first finds the
 * workday, either from a Gson-encoded intent extra or from the first of the current week's
 * workdays. It then wires the time preview, the note counter and the send button. showHourPicker
 * turns the picked clock time into offsetInMinutes and afterEndTime, and both
 * setEstimatedHourPreview and the send handler read that shared state. Sending goes ahead only
 * when the offset is positive and the new start is before the workday's end.
 */
package com.motorola.ptt.schedule.workday.view

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.setSafeOnClickListener

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class WorkdayDelayActivity : BaseActivity() {
    companion object {
        const val TAG: String = "WorkdayDelayActivity"
    }

    private var currentWorkday: Workday? = null
    /**
     * Minutes added to the workday's start time. It is 0 until a time is picked, is set in
     * showHourPicker, and is read by the preview and the send button.
     */
    private var offsetInMinutes: Int = 0
    /**
     * True when the picked time is earlier than the workday's end time. It stays false until a
     * time is picked, or while endTime is null, and while false it blocks sending.
     */
    private var afterEndTime: Boolean = false
    lateinit var workdayViewModel: WorkdayViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workday_delay)

        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        setTitle(R.string.workday_delay_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)

        // Retrieve the current workday from extra information or the database.
        this.intent?.run {
            extras?.let {
                // If the extra is absent, fromJson receives null and returns null, so the lookup
                // below runs.
                currentWorkday = Gson().fromJson(it.getString("extra_workday_value"), Workday::class.java)
            }
        }
        if (currentWorkday == null) {
            // Blocks the main thread until the lookup finishes. The workday stays null if the
            // current week has no workdays.
            runBlocking(Dispatchers.Default) {
                // Takes the first workday found for the current week on a background dispatcher.
                val workdayDeferred = async { workdayViewModel.findCurrentWeekWorkdays().firstOrNull() }
                currentWorkday = workdayDeferred.await()
            }
        }
        // Without a workday, the estimated time is never filled in and tapping it opens no picker.
        currentWorkday?.run {
            setEstimatedHourPreview(this)
            findViewById<TextView>(R.id.text_view_estimated_time_value).setSafeOnClickListener {
                showHourPicker(this)
            }
        }

        findViewById<EditText>(R.id.edit_text_report).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke, so the counter always matches the current text length.
                showTextCounter(
                    s,
                    findViewById<View>(R.id.text_counter_workday_delay)?.findViewById(R.id.text_characters_limit)!!,
                   findViewById(R.id.edit_text_report)
                )
            }
        })

        findViewById<Button>(R.id.button_send)?.setSafeOnClickListener {
            currentWorkday?.let {
                // For example, with start 08:00 and end 17:00, picking 08:30 gives offset 30 and
                // afterEndTime true, so the event is sent. Picking 07:45 gives offset -15, so the
                // toast is shown instead.
                if (offsetInMinutes > 0 && afterEndTime) {
                    val event = WorkdayEvent(
                        timestamp = System.currentTimeMillis(),
                        workdayId = it.id,
                        notes = StringUtils.getStringWithoutEmptySpaces(
                            findViewById<EditText>(
                                R.id.edit_text_report
                            ).text.toString()
                        ),
                        offset = offsetInMinutes,
                        workdayDate = it.date,
                    )
                    // The category is stored as the enum's ordinal, not the enum itself.
                    event.category = WorkdayEventCategory.DelayedStart.ordinal
                    startActivity(workdayViewModel.intentToProgressActivity(event, it))
                    // Finishing removes this screen, so going back from the progress screen skips
                    // it.
                    finish()
                } else {
                    val message = getString(R.string.workday_delay_offset_too_early_error)
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            } ?: OLog.e(TAG, "The current workday could not be retrieved from the database.")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the preview, since the device's 24-hour setting may have changed while the
        // screen was away.
        currentWorkday?.run { setEstimatedHourPreview(this) }
    }

    private fun showHourPicker(workday: Workday) {
        workday.startTime?.let { startTime ->
            val calendar = Calendar.getInstance()
            // The picker opens at start plus the current offset; for example, start 09:00 with
            // offset 15 opens at 09:15.
            calendar.time = Date(startTime + offsetInMinutes * 60000L)
            val timeSetListener: TimePickerDialog.OnTimeSetListener =
                TimePickerDialog.OnTimeSetListener { timePicker, hour, min ->
                    if (timePicker.isShown) {
                        val hourValue = hour.toString().padStart(2, '0')
                        val minValue = min.toString().padStart(2, '0')
                        // Builds a timestamp on the workday's own date in the device time zone
                        // from a zero-padded time; for example, hour 8 and minute 5 become
                        // "08:05:00".
                        val newTime = DateUtils.buildDate(
                            workday.date,
                            "$hourValue:$minValue:00",
                            TimeZone.getDefault()
                        ).time
                        // Long division truncates toward zero, and a time before the start gives a
                        // negative offset.
                        offsetInMinutes = ((newTime - startTime) / 60000L).toInt()
                        // If endTime is null, afterEndTime keeps its previous value.
                        workday.endTime?.let { endTime -> afterEndTime = newTime < endTime }
                        setEstimatedHourPreview(workday)
                    }
                }
            val dialog = TimePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                timeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(this)
            )
            dialog.setTitle(getString(R.string.workday_delay_offset_choose_time))
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            // Block focus on the picker's input fields so they can't be edited by keyboard.
            val field = dialog::class.java.getDeclaredField("mTimePicker")
            // The field is private, so access must be opened before it can be read. If no field of
            // that name exists, getDeclaredField throws NoSuchFieldException.
            field.isAccessible = true
            val timePicker = field[dialog] as TimePicker
            timePicker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

            dialog.show()
        }
    }

    private fun setEstimatedHourPreview(workday: Workday) {
        // The formatter follows the current 24-hour setting: "HH:mm" shows 14:05, while "hh:mm a"
        // shows 02:05 PM.
        val formatter = if (DateFormat.is24HourFormat(this)) {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("hh:mm a", Locale.getDefault())
        }
        // Without a startTime, the preview text is left as it was.
        workday.startTime?.let { startTime ->
            findViewById<TextView>(R.id.text_view_estimated_time_value).text =
                formatter.format(Date(startTime + offsetInMinutes * 60000L))
        }
    }

    private fun showTextCounter(
        textChar: CharSequence?, textCounter: TextView?, textLayout: EditText?
    ) {
        // The length filter is set again on every change and caps input at text_max_length
        // characters.
        textLayout?.filters = arrayOf(
            InputFilter.LengthFilter(resources.getInteger(R.integer.text_max_length))
        )
        // Blank text, including text that is only whitespace, hides the counter.
        textCounter?.visibility = if (textChar.isNullOrBlank()) View.GONE else View.VISIBLE
        textCounter?.text = "${textChar?.length}/${resources.getInteger(R.integer.text_max_length)}"

        // The error color shows only at exactly the maximum length, because the filter above stops
        // the text from going past it.
        if (textChar != null && textChar.length == resources.getInteger(R.integer.text_max_length)) {
            textCounter?.setTextColor(
                ContextCompat.getColor(applicationContext, R.color.text_counter_error)
            )
        } else {
            textCounter?.setTextColor(
                ContextCompat.getColor(applicationContext, R.color.text_counter_default)
            )
        }
    }
}
