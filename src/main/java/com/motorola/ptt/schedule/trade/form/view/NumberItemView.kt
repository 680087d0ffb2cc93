/*
 * Shows one numeric form question as a text field and works out its validation state from the text
 * currently typed. bind sets the keyboard type, hint and enabled flag. getStatus then combines
 * three checks (not a number, outside the min/max bounds, required but empty) into an error flag
 * and a message, which setStatus displays. The view model's triedToSend flag decides how that
 * message is shown: before a send attempt, failing checks appear only as helper text.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.compareTo
import com.motorola.ptt.util.format
import java.util.Calendar

class NumberItemView(
    context: Context,
    surveyViewModel: SurveyViewModel
) : QuestionItemView(context, surveyViewModel) {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this).layoutParams =
            RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
    }

    /**
     * Returns null only when the edit text is missing from the view. An empty field gives an empty
     * string, which getStatus treats the same as null.
     */
    override fun getStringAnswer(): String? {
        return this.findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.toString()
    }

    override fun setAnswer(answer: String) {
        this.findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(answer)
    }

    /**
     * Status is applied last because getStatus rereads the field's current text, so it must run
     * after bindAnswers.
     */
    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        OLog.d(TAG, "Current timestamp is ${Calendar.getInstance().timeInMillis}")

        val question = questions[position]
        findViewById<TextInputEditText>(R.id.edit_text_answer).hint =
            context.getString(R.string.hint_answer)
        // INTEGER and any unlisted type get a signed whole-number keyboard. DECIMAL and VALUE also
        // get the decimal flag, so a value like -2.5 can be typed only for those two types.
        findViewById<TextInputEditText>(R.id.edit_text_answer).inputType =
            if (question.type == FormQuestionType.INTEGER) {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            } else if (question.type == FormQuestionType.DECIMAL || question.type == FormQuestionType.VALUE) {
                (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED)
            } else {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            }
        findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled = !surveyViewModel.isRestricted
        findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled = !surveyViewModel.isRestricted

        this.findViewById<TextInputLayout>(R.id.input_layout_answer)?.isCounterEnabled = false
        this.bindAnswers()

        val (isError, message) = question.getStatus()
        this.findViewById<TextInputLayout>(R.id.input_layout_answer).setStatus(isError, message)
    }

    /**
     * An error is shown only when triedToSend and isError are both true. Otherwise the same
     * message goes to helperText, so a range hint shows as plain help before sending and becomes
     * the error text, with the alert icon, after a send attempt.
     */
    fun TextInputLayout.setStatus(isError: Boolean, message: String?) {
        val showError = surveyViewModel.triedToSend && isError
        if (showError) {
            error = message
            helperText = null
        } else {
            error = null
            helperText = message
        }
        errorIconDrawable = if (showError) {
            ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
        } else {
            null
        }
    }

    /**
     * Returns the pair (isError, message). Example with min 1 and max 10: the text 15 gives (true,
     * between message), and the text 5 gives (false, between message), which setStatus shows as
     * helper text.
     */
    fun FormQuestion.getStatus(): Pair<Boolean, String?> {
        val emptyAnswer = this@NumberItemView.getStringAnswer().isNullOrEmpty()
        val mandatoryError = this.isRequired && emptyAnswer
        val rangeConsidered = this.isRangeConsidered()
        val isNotANumber = this@NumberItemView.getStringAnswer()?.let {
            with(SurveyViewModel) { it.isNotANumber() }
        } == true

        val notANumberMessage = if (isNotANumber) {
            context.getString(R.string.error_question_not_digit)
        } else {
            null
        }

        // The message is chosen in this order: the not-a-number message first. Next comes the
        // range message whenever any bound exists, even if the answer is in range. Last comes the
        // mandatory message, only after a send attempt.
        val message = if (isNotANumber) {
            notANumberMessage
        } else {
            if (rangeConsidered) {
                this.getRangeMessage()
            } else {
                if (mandatoryError && surveyViewModel.triedToSend) {
                    context.getString(R.string.error_question_mandatory)
                } else {
                    null
                }
            }
        }

        // When a range is set, an empty required answer counts as an error regardless of
        // triedToSend. Without a range it counts only after a send attempt.
        val isError = if (isNotANumber) {
            true
        } else {
            if (rangeConsidered) {
                this.isRangeError() || mandatoryError
            } else if (mandatoryError) surveyViewModel.triedToSend else false
        }

        return Pair(first = isError, second = message)
    }

    /**
     * Parses the text as a Double, so empty or unparsable text gives null. The final null check
     * means a missing number is never reported as out of range. Example: with min 5, the text 3
     * makes under true, so the result is true.
     */
    private fun FormQuestion.isRangeError(): Boolean {
        val answer = this@NumberItemView.getStringAnswer()?.toDoubleOrNull()
        val under = this.minAnswerValue != null && answer < this.minAnswerValue
        val over = this.maxAnswerValue != null && answer > this.maxAnswerValue
        return (under || over) && answer != null
    }

    private fun FormQuestion.getRangeMessage(): String? {
        val under = this.minAnswerValue != null && this.maxAnswerValue == null
        val over = this.maxAnswerValue != null && this.minAnswerValue == null
        val between = this.minAnswerValue != null && this.maxAnswerValue != null

        // Each bound that is set is formatted with two digits, with round passed as true for
        // INTEGER questions. A missing bound stays null.
        val (minAnswer, maxAnswer) = listOf(
            this.minAnswerValue,
            this.maxAnswerValue
        ).map {
            it?.format(
                digits = 2,
                round = this.type == FormQuestionType.INTEGER
            )
        }

        return when {
            between -> this@NumberItemView.context.getString(
                R.string.error_question_between_value,
                minAnswer,
                maxAnswer
            )
            under -> this@NumberItemView.context.getString(
                R.string.error_question_under_value,
                minAnswer
            )
            over -> this@NumberItemView.context.getString(
                R.string.error_question_over_value,
                maxAnswer
            )
            else -> null
        }
    }

    private fun FormQuestion.isRangeConsidered(): Boolean {
        return this.minAnswerValue != null || this.maxAnswerValue != null
    }

    companion object {
        const val TAG = "NumberItemView"
    }
}
