/*
 * Renders a survey question whose answer is a date, in a read-only text field that opens a
 * DatePickerDialog when tapped. One Calendar holds the chosen date. setAnswer loads it from a
 * stored yyyy-MM-dd string, the picker callback overwrites its day, month and year, and
 * getStringAnswer formats it back to yyyy-MM-dd. The field shows the same date in the user's
 * locale format, and whether the field is empty also decides whether an answer exists. Each bind
 * sets up the field, applies the restricted state and binds answers, then shows either the
 * mandatory error or a calendar icon.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.DatePickerDialog
import android.content.Context
import android.text.InputType
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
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

class DateItemView(
    context: Context,
    surveyViewModel: SurveyViewModel
) : QuestionItemView(context, surveyViewModel) {

    /**
     * Starts at the current moment, so the picker opens on today until setAnswer or a pick changes
     * it; it is the only source of the value getStringAnswer returns.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Date format from the device's user settings, used only for the text shown in the field.
     */
    private val dateFormat = DateFormat.getDateFormat(context)
    /**
     * Wire format for stored answers: a four-digit year, then a two-digit month and day. Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    private val remoteDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.item_question_text, this)
            .layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
    }

    override fun getStringAnswer(): String {
        val answer = findViewById<TextInputEditText>(R.id.edit_text_answer).text
        // An empty field means no answer, even though the calendar always holds some date.
        if (answer.isNullOrEmpty()) {
            return ""
        }
        return remoteDateFormat.format(calendar.time)
    }

    override fun setAnswer(answer: String) {
        val formattedAnswer = try {
            val savedDate = remoteDateFormat.parse(answer)

            // A parsed date is copied into the calendar so later picks and getStringAnswer start
            // from it; a null parse or an exception leaves the calendar unchanged and the field
            // blank.
            savedDate?.let {
                calendar.time = it
                val formatted = dateFormat.format(calendar.time)
                formatted ?: ""
            } ?: ""
        } catch (e: Exception) {
            OLog.e(TAG, "Couldn't parse saved answer: $answer")
            ""
        }

        findViewById<TextInputEditText>(R.id.edit_text_answer)?.apply {
            setText(formattedAnswer)
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)

        OLog.d(TAG, "Current timestamp is ${Calendar.getInstance().timeInMillis}")
        findViewById<TextInputLayout>(R.id.input_layout_answer)?.apply {
            isCounterEnabled = false
        }

        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            // Remove focus so we don't show the soft keyboard on once the user selects a date
            isFocusable = false

            hint = context.getString(R.string.hint_answer)
            inputType = InputType.TYPE_NULL
            setSafeOnClickListener {
                // The dialog opens on the calendar's current date; months are zero-based in both
                // the dialog and Calendar, so the value passes through unchanged.
                DatePickerDialog(
                    this@DateItemView.context,
                    DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
                        if (datePicker.isShown) {
                            // Runs only while the picker view reports being shown; the text is
                            // then rebuilt from the calendar, so it matches what getStringAnswer
                            // will return.
                            calendar.set(Calendar.DAY_OF_MONTH, day)
                            calendar.set(Calendar.MONTH, month)
                            calendar.set(Calendar.YEAR, year)
                            findViewById<TextInputEditText>(R.id.edit_text_answer)
                                ?.setText(dateFormat.format(calendar.time))
                        }
                    },
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                ).show()
            }
        }

        // When the view model is restricted, both the layout and the edit text are disabled, so
        // taps no longer open the picker.
        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }

        bindAnswers()

        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            if (isIncomplete()) {
                error = context.getString(R.string.error_question_mandatory)
                errorIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
            } else {
                error = null
                errorIconDrawable = null

                // Set the drawable at the end of edit text input after removing any errors
                val calendarIcon = ContextCompat.getDrawable(context, R.drawable.ic_calendar)
                // setCompoundDrawables draws with the drawable's own bounds, so they are set to
                // its intrinsic size; without them the icon would have zero size.
                calendarIcon?.setBounds(
                    0,
                    0,
                    calendarIcon.intrinsicWidth,
                    calendarIcon.intrinsicHeight
                )
                findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
                    setCompoundDrawables(null, null, calendarIcon, null)
                }
            }
        }
    }

    companion object {
        const val TAG = "DateItemView"
    }
}
