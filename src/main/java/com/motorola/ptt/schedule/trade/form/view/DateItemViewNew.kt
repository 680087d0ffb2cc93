/*
 * Shows a date question in the paged survey, bound from a QuestionPagedView rather than a question
 * list. A calendar that this class reads and writes but does not declare holds the chosen date.
 * setAnswer loads it from a yyyy-MM-dd string, the picker overwrites its day, month and year, and
 * getStringAnswer formats it back. The field's text shows the date in the user's locale format,
 * and an empty field means no answer. bind stops early for questions not marked visible, and each
 * accepted pick is sent straight to the view model's cache.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.DatePickerDialog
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
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel
) : QuestionItemViewNew(surveyActivity, surveyViewModel) {

    private val dateFormat = DateFormat.getDateFormat(context)
    /**
     * Locale.US keeps the formatted digits ASCII whatever the device locale.
     */
    private val remoteDateFormat = SimpleDateFormat(DATE_PATTERN, Locale.US)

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
        // The calendar always holds some date, so the empty text alone marks an unanswered
        // question.
        if (answer.isNullOrEmpty()) {
            return ""
        }
        return remoteDateFormat.format(calendar.time)
    }

    override fun setAnswer(answer: String) {
        val formattedAnswer = try {
            // The parsed date is formatted for display and also set on the calendar.
            val parsedAnswerDate = remoteDateFormat.parse(answer)
            // If parse returns null, formatted is null too and setText(null) leaves the field
            // empty; a parse exception also blanks the field and keeps the calendar as it was.
            parsedAnswerDate?.let { calendar.time = it }
            val formatted = parsedAnswerDate?.let { dateFormat.format(it) }
            formatted
        } catch (e: Exception) {
            OLog.e(TAG, "Failed to parse answer: $answer \n $e")
            ""
        }

        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(formattedAnswer)
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)

        // A null question view, a null question or a question not marked visible stops binding
        // here, so the field keeps its earlier setup.
        if (currentQuestionView?.questionNew?.isVisible != true) {
            return
        }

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
                    this@DateItemViewNew.context,
                    DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
                        if (datePicker.isShown) {
                            calendar.set(Calendar.DAY_OF_MONTH, day)
                            calendar.set(Calendar.MONTH, month)
                            calendar.set(Calendar.YEAR, year)
                            findViewById<TextInputEditText>(R.id.edit_text_answer)
                                ?.setText(dateFormat.format(calendar.time))
                            // Caches the answer as soon as a date is picked, using
                            // getStringAnswer, so the stored value is the yyyy-MM-dd form and not
                            // the displayed text.
                            surveyViewModel.addQuestionOnCached(
                                currentQuestionView,
                                getStringAnswer() ?: ""
                            )
                        }
                    },
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                ).show()
            }
        }

        // When restricted, both views are disabled, so taps no longer open the picker.
        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }

        bindAnswersPaged()

        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            // A missing question counts as complete, so it gets the calendar icon rather than the
            // error.
            if (currentQuestionView?.questionNew?.let { it.isIncomplete() } == true) {
                error = context.getString(R.string.error_question_mandatory)
                errorIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
            } else {
                error = null
                errorIconDrawable = null

                // Set the drawable at the end of edit text input after removing any errors
                val calendarIcon = ContextCompat.getDrawable(context, R.drawable.ic_calendar)
                // setCompoundDrawables uses the drawable's own bounds, so they are set to its
                // intrinsic size; without them the icon would have zero size.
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
        const val TAG = "DateItemViewNew"
        /**
         * Shared by parsing in setAnswer and formatting in getStringAnswer, so both sides agree on
         * the stored form.
         */
        const val DATE_PATTERN = "yyyy-MM-dd"
    }
}
