/*
 * Shows one numeric question from a paged survey as a text field, keeps the question model's
 * answer in step with the typed text, and works out validation state from that text. bind does its
 * work only for a visible question: it sets the keyboard type, hint and enabled flag and attaches
 * a text listener. It then calls getStatus, which combines the not-a-number, min/max range and
 * required-but-empty checks into an error flag and a message. setStatus shows that message as an
 * error only after a send attempt; before that, it appears as helper text.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.text.InputType
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.compareTo
import com.motorola.ptt.util.format
import com.motorola.ptt.util.onTextChanged

class NumberItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel
) : QuestionItemViewNew(surveyActivity, surveyViewModel) {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this).layoutParams =
            RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
    }

    override fun getStringAnswer(): String? {
        return this.findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.toString()
    }

    override fun setAnswer(answer: String) {
        this.findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(answer)
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)
        // Everything below runs only when the current question is visible. A hidden question's
        // field therefore keeps whatever hint, input type and status it had before.
        if(this.currentQuestionView?.questionNew?.isVisible == true) {
            findViewById<TextInputEditText>(R.id.edit_text_answer).hint =
                context.getString(R.string.hint_answer)
            findViewById<TextInputEditText>(R.id.edit_text_answer).inputType =
                when (currentQuestionView?.questionNew?.type) {
                    FormQuestionType.INTEGER -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                    // DECIMAL and VALUE questions add the decimal flag. INTEGER, any other type
                    // and a missing question all fall back to a signed whole-number keyboard.
                    FormQuestionType.DECIMAL, FormQuestionType.VALUE -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                    else -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                }

            // Each text change is written back into the question model, with a null text stored as
            // an empty string, so the model's answer follows the field as the user types.
            findViewById<TextInputEditText>(R.id.edit_text_answer).onTextChanged {
                currentQuestionView?.questionNew?.answer = this@NumberItemViewNew.getStringAnswer() ?: ""
            }
            findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled = !surveyViewModel.isRestricted
            findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled = !surveyViewModel.isRestricted

            this.findViewById<TextInputLayout>(R.id.input_layout_answer)?.isCounterEnabled = false
            this.bindAnswersPaged()

            // Status is computed only when a question model is present. It runs after
            // bindAnswersPaged because getStatus rereads the field's current text.
            currentQuestionView?.questionNew?.let { questionNew ->
                val (isError, message) = questionNew.getStatus()
                this.findViewById<TextInputLayout>(R.id.input_layout_answer).setStatus(isError, message)
            }
        }

    }

    /**
     * When triedToSend and isError are both true, the message becomes the error text with the
     * alert icon. Otherwise it is shown as helperText and any previous error or icon is cleared.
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
     * Returns the pair (isError, message). Example with only max 100 set: the text 150 gives
     * (true, over message), and the text 50 gives (false, over message), which is shown as a hint.
     */
    fun QuestionNew.getStatus(): Pair<Boolean, String?> {
        val emptyAnswer = this@NumberItemViewNew.getStringAnswer().isNullOrEmpty()
        val mandatoryError = this.isRequired && emptyAnswer
        val rangeConsidered = this.isRangeConsidered()
        val isNotANumber = this@NumberItemViewNew.getStringAnswer()?.let {
            with(SurveyViewModel) { it.isNotANumber() }
        } == true

        val notANumberMessage = if (isNotANumber) {
            context.getString(R.string.error_question_not_digit)
        } else {
            null
        }

        // Precedence: the not-a-number message wins. Otherwise any set bound yields the range
        // message, even for an in-range answer. The mandatory message appears only when there is
        // no range and a send has been attempted.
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

        // With a range, an empty required answer is an error even before sending. Without a range,
        // it is an error only once triedToSend is true.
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
     * Empty or unparsable text parses to null, and the final null check keeps that case from
     * counting as out of range. Example: with min 5 and max 10, the text 12 makes over true, so
     * the result is true.
     */
    private fun QuestionNew.isRangeError(): Boolean {
        val answer = this@NumberItemViewNew.getStringAnswer()?.toDoubleOrNull()
        val under = this.minAnswerValue != null && answer < this.minAnswerValue
        val over = this.maxAnswerValue != null && answer > this.maxAnswerValue
        return (under || over) && answer != null
    }

    /**
     * The message is chosen from which bounds are set, not from the answer: both bounds give the
     * between message, only min gives the under message, only max gives the over message, and
     * neither gives null.
     */
    private fun QuestionNew.getRangeMessage(): String? {
        val under = this.minAnswerValue != null && this.maxAnswerValue == null
        val over = this.maxAnswerValue != null && this.minAnswerValue == null
        val between = this.minAnswerValue != null && this.maxAnswerValue != null

        // Both bounds are formatted with two digits, with round passed as true for INTEGER
        // questions. A missing bound stays null and is never used by the chosen message.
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
            between -> this@NumberItemViewNew.context.getString(
                R.string.error_question_between_value,
                minAnswer,
                maxAnswer
            )
            under -> this@NumberItemViewNew.context.getString(
                R.string.error_question_under_value,
                minAnswer
            )
            over -> this@NumberItemViewNew.context.getString(
                R.string.error_question_over_value,
                maxAnswer
            )
            else -> null
        }
    }

    private fun QuestionNew.isRangeConsidered(): Boolean {
        return this.minAnswerValue != null || this.maxAnswerValue != null
    }

    companion object {
        const val TAG = "NumberItemViewNew"
    }
}
