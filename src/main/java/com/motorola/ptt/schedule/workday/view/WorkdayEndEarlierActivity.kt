/*
 * Lets the user pick an earlier end time for the current workday and send it as an early-end
 * event. The workday comes as JSON from the intent extras. If it is missing, the first of the view
 * model's current-week workdays is used instead. The time picker turns the chosen clock time into
 * offsetInMinutes before the workday's end time. It also sets beforeStartTime by comparing that
 * time with the latest start event or the workday's start time. The preview label and the send
 * button both read that shared state, so a time must be picked before sending can succeed.
 */
package com.motorola.ptt.schedule.workday.view

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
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
import java.lang.reflect.Field
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Implements the "work ended earlier" activity.
 */
class WorkdayEndEarlierActivity : BaseActivity() {

    companion object {
        private const val TAG = "WorkdayEndEarlierActivity"
    }

    /**
     * Null when neither the extras nor the view model yield a workday; the send button then only
     * logs an error.
     */
    private var currentWorkday: Workday? = null
    /**
     * Minutes between the workday end time and the picked time; it is 0 until a time is picked, so
     * the preview first shows the end time itself.
     */
    private var offsetInMinutes = 0
    /**
     * Latest Start or StartOutOfTolerance event, with a null timestamp ranked as 0.
     */
    private var startWorkdayEvent: WorkdayEvent? = null

    internal lateinit var workdayViewModel: WorkdayViewModel

    /**
     * Starts true, so sending is refused until a picked time lands after the start.
     */
    private var beforeStartTime = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workday_end_earlier)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        setTitle(R.string.workday_end_earlier_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)

        intent?.extras?.let {
            val workdayJson = it.getString("extra_workday_value")
            val workday = Gson().fromJson(workdayJson, Workday::class.java)
            currentWorkday = workday
        }

        // Computed before the fallback fetch, so a workday loaded from the view model leaves this
        // null and the picker compares against the workday's startTime instead.
        startWorkdayEvent = currentWorkday?.events?.filter { event ->
            (event.category == WorkdayEventCategory.StartOutOfTolerance.ordinal) ||
                    (event.category == WorkdayEventCategory.Start.ordinal)
        }?.maxByOrNull { it.timestamp ?: 0L }

        if (currentWorkday == null) {
            //data around the workday was not passed in, try to fetch it
            runBlocking(Dispatchers.Default) {
                val workday = async {
                    workdayViewModel.findCurrentWeekWorkdays().firstOrNull()
                }
                currentWorkday = workday.await()
            }
        }

        // Without a workday, neither the preview nor the picker click handler is set up.
        currentWorkday?.let { workday ->
            setEstimatedHourPreview(workday)
            val textViewEstimatedTimeValue = findViewById<TextView>(R.id.text_view_estimated_time_value)
            textViewEstimatedTimeValue.setSafeOnClickListener {
                showHourPicker(workday)
            }
        }

        findViewById<EditText>(R.id.edit_text_report).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Each keystroke re-applies the length filter and refreshes the counter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val textLabelReport = findViewById<View>(R.id.text_counter_workday_end_earlier)
                val textCounter = textLabelReport?.findViewById<View>(R.id.text_characters_limit) as TextView
                showTextCounter(s, textCounter, findViewById<EditText>(R.id.edit_text_report))
            }
        })

        val buttonSend = findViewById<Button>(R.id.button_send)
        buttonSend.setSafeOnClickListener { view ->
            currentWorkday?.let { workday ->
                if ((offsetInMinutes > 0) && !beforeStartTime) {
                    val timestamp = Date().time
                    val event = WorkdayEvent(
                        null,
                        null,
                        timestamp,
                        null,
                        workday.id,
                        StringUtils.getStringWithoutEmptySpaces(
                            findViewById<EditText>(R.id.edit_text_report).text.toString()
                        ),
                        offsetInMinutes,
                        null,
                        workday.date
                    )
                    // The category is set after construction because the constructor call here
                    // does not pass it.
                    event.category = WorkdayEventCategory.EarlyEnd.ordinal
                    startActivity(workdayViewModel.intentToProgressActivity(event, workday))
                    finish()
                } else {
                    val toastMessage = getString(R.string.workday_end_earlier_error)
                    Toast.makeText(
                        this,
                        toastMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } ?: OLog.e(TAG, "The current workday could not be retrieved from the database.")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Re-renders the preview from the kept offset when returning to the screen.
     */
    override fun onResume() {
        super.onResume()
        currentWorkday?.let { workday ->
            setEstimatedHourPreview(workday)
        }
    }

    /**
     * Shows endTime minus the offset, in 24-hour or 12-hour form per the device setting; the label
     * is left unchanged when endTime is null.
     */
    private fun setEstimatedHourPreview(workday: Workday) {
        val format: java.text.DateFormat =
            if (DateFormat.is24HourFormat(this)) {
                SimpleDateFormat("HH:mm", Locale.getDefault())
            } else {
                SimpleDateFormat("hh:mm a", Locale.getDefault())
            }

        workday.endTime?.let { endTime ->
            val offsetInMilliseconds = offsetInMinutes * 60 * 1000L
            val estimatedTime = endTime - offsetInMilliseconds
            val textViewEstimatedTimeValue = findViewById<TextView>(R.id.text_view_estimated_time_value)
            textViewEstimatedTimeValue.text = format.format(estimatedTime)
        }
    }

    /**
     * Opens the picker preset to the current estimate, meaning the end time minus the offset;
     * nothing opens when endTime is null.
     */
    private fun showHourPicker(currentWorkday: Workday) {
        currentWorkday.endTime?.let { workdayEndTime ->
            val calendar = Calendar.getInstance()
            val offsetInMilliseconds = offsetInMinutes * 60 * 1000L
            calendar.time = Date(workdayEndTime - offsetInMilliseconds)

            val timeSetListener = object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker, hours: Int, minutes: Int) {
                    // Returns without changing any state when the picker view is not on screen.
                    if (!view.isShown) {
                        return
                    }

                    val hour = hours.toString().padStart(2, '0')
                    val minute = minutes.toString().padStart(2, '0')
                    val pickedTime = "$hour:$minute:00"
                    // The picked clock time is placed on the workday's date in the default time
                    // zone.
                    val time =
                        DateUtils.buildDate(currentWorkday.date, pickedTime, TimeZone.getDefault())

                    // Example: end 18:00 and picked 16:45 give (18:00 − 16:45) / 60000 ms = 75
                    // minutes; the integer division truncates leftover milliseconds.
                    offsetInMinutes = ((workdayEndTime - time.time) / (1000L * 60)).toInt()
                    // The start event's timestamp wins; the workday's startTime is used only when
                    // that timestamp is absent, and if both are null beforeStartTime keeps its
                    // previous value.
                    startWorkdayEvent?.timestamp?.let { startTimestamp ->
                        beforeStartTime = time.time <= startTimestamp
                    } ?: currentWorkday.startTime?.let { startTime ->
                        beforeStartTime = time.time <= startTime
                    }
                    setEstimatedHourPreview(currentWorkday)
                }
            }

            val dialog = TimePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                timeSetListener,
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                DateFormat.is24HourFormat(this)
            )

            dialog.setTitle(getString(R.string.workday_delay_offset_choose_time))
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Reads the dialog's private mTimePicker field by reflection so that focus can be
            // blocked on the picker's child views.
            val timePickerField: Field = dialog.javaClass.getDeclaredField("mTimePicker")
            timePickerField.isAccessible = true
            val timePicker = timePickerField.get(dialog) as TimePicker

            timePicker.descendantFocusability = TimePicker.FOCUS_BLOCK_DESCENDANTS
            dialog.show()
        }
    }

    /**
     * Caps the input at the text_max_length resource, shows the counter only for non-blank text,
     * and turns the counter to the error colour when the length equals the cap.
     */
    private fun showTextCounter(
        textChar: CharSequence?,
        textCounter: TextView?,
        textLayout: EditText?
    ) {
        textLayout?.filters =
            arrayOf(InputFilter.LengthFilter(resources.getInteger(R.integer.text_max_length)))
        textCounter?.visibility =
            if (textChar?.isNotBlank() == true) View.VISIBLE else View.GONE
        textCounter?.text = "${textChar?.length}/${resources.getInteger(R.integer.text_max_length)}"

        if (textChar?.length == resources.getInteger(R.integer.text_max_length)) {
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
