/*
 * Shows a time-of-day question whose field opens a picker instead of a keyboard. A shared calendar
 * holds the chosen hour and minute. setAnswer parses a stored HH:mm value into that calendar, the
 * picker writes the selected time into it, and getStringAnswer formats it back as HH:mm. The field
 * itself only displays the time in the device's 12- or 24-hour style, and whether it is empty
 * decides if there is an answer at all.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.TimePickerDialog
import android.content.Context
import android.text.InputType
import android.text.format.DateFormat
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimeItemView(context: Context, surveyViewModel: SurveyViewModel) :
    QuestionItemView(context, surveyViewModel) {

    /**
     * Starts at the creation time, which is what the picker offers before any answer is set or
     * chosen.
     */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Fixed US-locale HH:mm for stored answers, independent of device locale and clock style; half
     * past two in the afternoon is always 14:30.
     */
    private val remoteDateFormat = SimpleDateFormat("HH:mm", Locale.US)
    /**
     * Display format only, chosen once when the view is built: on a 12-hour device 14:30 appears
     * as 02:30 followed by the locale's afternoon marker.
     */
    private val dateFormat: SimpleDateFormat =
        if (DateFormat.is24HourFormat(context)) {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("hh:mm a", Locale.getDefault())
        }

    init {
        LayoutInflater
            .from(context)
            .inflate(R.layout.item_question_text, this)
            .layoutParams = RecyclerView.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    override fun getStringAnswer(): String {
        val time =
            findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.let {
                // An empty field means no answer even though the calendar always holds some time.
                if (it.isEmpty()) {
                    ""
                } else {
                    remoteDateFormat.format(calendar.time)
                }
            } ?: ""

        return time
    }

    override fun setAnswer(answer: String) {
        // A parse failure is logged and leaves the field empty with the calendar unchanged; a
        // successful parse replaces the calendar's time, so the picker then opens at the saved
        // hour and minute.
        val time = try {
            remoteDateFormat.parse(answer)
        } catch (e: Exception) {
            OLog.e(TAG, "Couldn't parse saved answer: $answer")
            null
        }?.let {
            calendar.time = it
            dateFormat.format(calendar.time)
        } ?: ""

        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(time)
    }

    override fun bind(
        questions: List<FormQuestion>,
        position: Int
    ) {
        super.bind(questions, position)

        OLog.d(TAG, "Current timestamp is ${Calendar.getInstance().timeInMillis}")

        // Time answers have no length, so the counter is hidden.
        findViewById<TextInputLayout>(R.id.input_layout_answer)?.isCounterEnabled = false

        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            hint = context.getString(R.string.hint_answer)
            // TYPE_NULL with focus disabled keeps the soft keyboard from opening, leaving the
            // click listener and picker as the only way to change the value.
            inputType = InputType.TYPE_NULL
            isFocusable = false

            setSafeOnClickListener {
                showHourPicker(context)
            }
        }
        findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled = !surveyViewModel.isRestricted
        findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled = !surveyViewModel.isRestricted
        bindAnswers()

        // An incomplete answer shows the mandatory error with its icon; otherwise the error is
        // cleared and a clock icon is placed at the end of the field.
        findViewById<TextInputLayout>(R.id.input_layout_answer).let { textInputLayout ->
            if (isIncomplete()) {
                textInputLayout.error = textInputLayout.context.getString(R.string.error_question_mandatory)
                textInputLayout.errorIconDrawable = ContextCompat.getDrawable(textInputLayout.context, R.drawable.ic_alert_small)
            } else {
                textInputLayout.error = null
                textInputLayout.errorIconDrawable = null

                val trayIcon = ContextCompat.getDrawable(
                    textInputLayout.context,
                    R.drawable.ic_clock_time
                )
                // setCompoundDrawables draws with the drawable's own bounds, so they are set to
                // its intrinsic size first; with empty bounds the icon would not appear.
                trayIcon?.setBounds(0, 0, trayIcon.intrinsicWidth, trayIcon.intrinsicHeight)
                textInputLayout.findViewById<TextInputEditText>(R.id.edit_text_answer)
                    .setCompoundDrawables(
                        null,
                        null,
                        trayIcon,
                        null
                    )
            }
        }
    }

    private fun showHourPicker(context: Context) {
        // A selection is applied only while the picker's view is still shown; hour 9 and minute 5
        // go into the calendar and show as 09:05, with the morning marker on a 12-hour device.
        val timeSetListener = TimePickerDialog.OnTimeSetListener { view, selectedHour, selectedMinute ->
            if (view.isShown) {
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour)
                calendar.set(Calendar.MINUTE, selectedMinute)
                findViewById<TextInputEditText>(R.id.edit_text_answer).setText(dateFormat.format(calendar.time))
            }
        }
        // The picker opens at the calendar's hour and minute: the saved or last chosen time, or
        // the creation time if neither exists.
        val currentTime = calendar.run { Pair(get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE)) }
        val (hour, minute) = currentTime
        // Read at each opening, so the picker follows the device's current clock style even though
        // dateFormat was fixed at construction.
        val is24Hour = DateFormat.is24HourFormat(context)
        TimePickerDialog(context, timeSetListener, hour, minute, is24Hour).run {
            setTitle(context.getString(R.string.workday_delay_offset_choose_time))
            show()
        }
    }

    companion object {
        const val TAG = "TimeItemView"
    }
}
