/*
 * Renders a time-of-day survey question as a read-only text field that opens a TimePickerDialog
 * when tapped. Picked or restored times go into the inherited calendar. They are shown in the
 * device's 12- or 24-hour style and reported back as 24-hour HH:mm text in the US locale. After
 * each pick the new answer is cached through addQuestionOnCached on the view model. bind must run
 * before the field reacts to taps, because it installs the click listener, turns off keyboard
 * input and sets the mandatory-error state.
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
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimeItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel
) : QuestionItemViewNew(surveyActivity, surveyViewModel) {

    companion object {
        const val TWELVE_HOUR_PATTERN = "hh:mm a"
        const val TWENTY_FOUR_HOUR_PATTERN = "HH:mm"
        const val TAG = "TimeItemViewNew"
    }

    /**
     * Read once when the view is built, so a change to the system clock setting only affects views
     * created afterwards.
     */
    private val is24HourFormat: Boolean = DateFormat.is24HourFormat(context)
    /**
     * Fixed wire format for answers: HH:mm in Locale.US, so stored values keep ASCII digits and
     * carry no AM/PM marker whatever the user's locale.
     */
    private val remoteDateFormat: SimpleDateFormat = SimpleDateFormat(TWENTY_FOUR_HOUR_PATTERN, Locale.US)
    /**
     * Display-only format; for 14:05 it gives "14:05" on a 24-hour device and "02:05 PM" in an
     * English 12-hour locale.
     */
    private val dateFormat: SimpleDateFormat = if (is24HourFormat) {
        SimpleDateFormat(TWENTY_FOUR_HOUR_PATTERN, Locale.getDefault())
    } else {
        SimpleDateFormat(TWELVE_HOUR_PATTERN, Locale.getDefault())
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this).layoutParams =
            RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    override fun getStringAnswer(): String {
        val content = findViewById<TextInputEditText>(R.id.edit_text_answer)?.text
        // The returned value comes from the calendar, not from the displayed text; the text only
        // decides between empty and answered, e.g. a field showing "02:05 PM" yields "14:05".
        return if (content.isNullOrEmpty()) "" else remoteDateFormat.format(calendar.time)
    }

    override fun setAnswer(answer: String) {
        val inputText = try {
            // Expects the HH:mm wire format; only hour and minute are copied into the calendar, so
            // its date fields stay as they were.
            remoteDateFormat.parse(answer)?.let { date ->
                val parsed = Calendar.getInstance().apply { time = date }
                calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY))
                calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE))
                dateFormat.format(date)
            }
        } catch(e: Exception) {
            // A malformed answer is logged and the field is cleared, rather than the exception
            // escaping setAnswer.
            OLog.e(TAG, "Failed to parse answer: $answer \n $e")
            ""
        }

        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(inputText)
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)

        // Questions with no view, or ones not marked visible, get nothing beyond the superclass
        // binding.
        if(currentQuestionView == null || currentQuestionView?.questionNew?.isVisible != true)
            return

        findViewById<TextInputLayout>(R.id.input_layout_answer)?.let {
            it.isCounterEnabled = false
        }

        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            hint = context.getString(R.string.hint_answer)
            // TYPE_NULL plus non-focusable keeps the soft keyboard away, so the text changes only
            // through the picker or setAnswer.
            inputType = InputType.TYPE_NULL
            isFocusable = false
            setSafeOnClickListener {
                showHourPicker(context)
            }
        }
        // Restricted surveys disable both the layout and the field, and a disabled view also
        // receives no click to open the picker.
        findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled = !surveyViewModel.isRestricted
        findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled = !surveyViewModel.isRestricted

        bindAnswersPaged()
        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            val isIncomplete = currentQuestionView?.questionNew?.let {
                it.isIncomplete()
            } ?: false
            // The clock icon is set only in the non-error branch; the error branch puts the alert
            // icon on the layout and leaves any earlier compound drawable in place.
            if (isIncomplete) {
                error = context.getString(R.string.error_question_mandatory)
                errorIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
            } else {
                error = null
                errorIconDrawable = null
                val drawable = ContextCompat.getDrawable(context, R.drawable.ic_clock_time)?.apply {
                    // setCompoundDrawables draws nothing without explicit bounds, so the intrinsic
                    // size is applied here.
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                }
                findViewById<TextInputEditText>(R.id.edit_text_answer).setCompoundDrawables(null, null, drawable, null)
            }
        }
    }

    private fun showHourPicker(context: Context) {
        val onTimeListener = TimePickerDialog.OnTimeSetListener { picker, hour, minute ->
            if (!picker.isShown) {
                return@OnTimeSetListener
            }
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)

            val textLabel = dateFormat.format(calendar.time)
            findViewById<TextInputEditText>(R.id.edit_text_answer).setText(textLabel)
            // Reads back through getStringAnswer so the cached value is the 24-hour wire form, not
            // the displayed label.
            val newData = getStringAnswer()
            surveyViewModel.addQuestionOnCached(currentQuestionView, newData ?: "")
        }

        // The dialog opens at the calendar's current hour and minute, so it starts from the
        // previous answer when one was set.
        val (hour, minute) = with(calendar) {
            Pair(get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE))
        }

        val pickerDialog = TimePickerDialog(context, onTimeListener, hour, minute, is24HourFormat)
        pickerDialog.setTitle(context.getString(R.string.workday_delay_offset_choose_time))
        pickerDialog.show()
    }
}
