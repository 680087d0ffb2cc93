/*
 * Renders a free-text survey question as a RecyclerView row, and the edit field's text is the only
 * stored answer. The constructor inflates the shared text layout, and bind must run after that
 * because it looks up the inflated views. bind calls the base bind, then sets the hint, input type
 * and enabled state. It then attaches a watcher that recolours the length counter, restores
 * answers and shows or clears the mandatory-question error.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import java.util.Calendar

class TextItemView(
    context: Context,
    surveyViewModel: SurveyViewModel
) : QuestionItemView(context, surveyViewModel) {

    /**
     * Inflating with this as root attaches item_question_text as children and returns this, so the
     * RecyclerView.LayoutParams make the row span the list width and wrap its content height.
     */
    init {
        LayoutInflater
            .from(context)
            .inflate(R.layout.item_question_text, this)
            .layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Returns null only if the field cannot be found; an empty field gives an empty string.
     */
    override fun getStringAnswer(): String? =
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.toString()

    override fun setAnswer(answer: String) {
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(answer)
    }

    override fun bind(
        questions: List<FormQuestion>,
        position: Int
    ) {
        super.bind(questions, position)

        OLog.d(TAG, "Current timestamp is ${Calendar.getInstance().timeInMillis}")

        findViewById<TextInputEditText>(R.id.edit_text_answer).hint = context.getString(R.string.hint_answer)
        findViewById<TextInputEditText>(R.id.edit_text_answer).inputType = InputType.TYPE_CLASS_TEXT
        // A restricted survey disables both the layout and the field, so neither accepts input
        // while isRestricted is true.
        findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled = !surveyViewModel.isRestricted
        findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled = !surveyViewModel.isRestricted
        findViewById<TextInputEditText>(R.id.edit_text_answer).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // No implementation needed
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The counter switches to the error colour only when the length equals MAX_LENGTH
                // exactly: 1023 characters keep the default colour, 1024 turn it red-state, and
                // deleting one character switches it back.
                findViewById<TextInputLayout>(R.id.input_layout_answer).setCounterTextColor(
                    if (s?.length == MAX_LENGTH)
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context,
                                R.color.text_counter_error
                            )
                        )
                    else
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context,
                                R.color.text_counter_default
                            )
                        )
                )
            }

            override fun afterTextChanged(s: Editable?) {
                // No implementation needed
            }
        })

        // Answers are bound after the watcher is attached, so any text set while binding also
        // passes through onTextChanged and gets the matching counter colour.
        bindAnswers()

        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            counterMaxLength = MAX_LENGTH
            isCounterEnabled = true
            // The error text and its icon are set or cleared together on every bind, so a reused
            // row does not keep the previous question's error.
            if (isIncomplete()) {
                error = context.getString(R.string.error_question_mandatory)
                errorIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
            } else {
                error = null
                errorIconDrawable = null
            }
        }
    }

    companion object {
        const val TAG = "TextItemView"
        /**
         * Used both as the counter's displayed limit and as the exact length that selects the
         * error colour.
         */
        const val MAX_LENGTH = 1024
    }
}
