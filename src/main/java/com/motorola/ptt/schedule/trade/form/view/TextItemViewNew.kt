/*
 * Paged variant of the free-text question row, using the same inflated layout but keeping the
 * answer in currentQuestionView's questionNew. Both setAnswer and every edit copy the field's text
 * into that model, so the model follows the field. bind does its setup only when the base bind
 * leaves a current question whose isVisible is true; otherwise the views keep whatever state they
 * had. Inside that branch it sets the hint, type and enabled state, then the watcher, then
 * bindAnswersPaged, and finally the counter limit and mandatory error.
 */
package com.motorola.ptt.schedule.trade.form.view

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
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

class TextItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel
) : QuestionItemViewNew(surveyActivity, surveyViewModel) {

    companion object {
        const val TAG = "TextItemViewNew"
        const val MAX_LENGTH = 1024
    }

    init {
        LayoutInflater
            .from(context)
            .inflate(R.layout.item_question_text, this)
            .layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    override fun getStringAnswer(): String? {
        return findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.toString()
    }

    override fun setAnswer(answer: String) {
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(answer)
        // Copies the shown text back into the model, storing an empty string when the field cannot
        // be found.
        currentQuestionView?.questionNew?.answer = getStringAnswer() ?: ""
    }

    override fun bind(
        questionView: QuestionPagedView,
        position: Int
    ) {
        super.bind(questionView, position)

        // A null current question, or one whose isVisible is false or null, skips all the setup
        // below.
        if (currentQuestionView != null && currentQuestionView?.questionNew?.isVisible == true) {
            findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled = !surveyViewModel.isRestricted
            findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
                hint = context.getString(R.string.hint_answer)
                inputType = InputType.TYPE_CLASS_TEXT
                isEnabled = !surveyViewModel.isRestricted
                addTextChangedListener(object : TextWatcher {

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        if (s != null) {
                            // Keeps the model's answer in step with every edit; when s is null
                            // nothing is stored and the counter colour is left as it was.
                            currentQuestionView?.questionNew?.answer = getStringAnswer() ?: ""

                            // The explicit receiver is needed because inside apply a plain
                            // findViewById would search the edit field's own subtree, where the
                            // enclosing layout cannot be found.
                            this@TextItemViewNew.findViewById<TextInputLayout>(R.id.input_layout_answer)?.setCounterTextColor(
                                if (s.length == MAX_LENGTH)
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
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                        // No implementation needed
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // No implementation needed
                    }
                })
            }

            // Runs after the watcher exists, so text written while binding answers is copied into
            // the model and colours the counter as well.
            bindAnswersPaged()

            findViewById<TextInputLayout>(R.id.input_layout_answer).let {textInputLayout ->
                textInputLayout.apply {
                    counterMaxLength = MAX_LENGTH
                    isCounterEnabled = true
                    // True only when the question exists and reports itself incomplete; a null
                    // question clears the error just as a complete one does.
                    if (currentQuestionView?.questionNew?.let { it.isIncomplete() } == true) {
                        error = context.getString(R.string.error_question_mandatory)
                        errorIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
                    } else {
                        error = null
                        errorIconDrawable = null
                    }
                }
            }
        }
    }
}
