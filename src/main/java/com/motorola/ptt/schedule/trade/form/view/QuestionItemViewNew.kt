/*
 * Abstract base for a question row in the paged survey, driven by the QuestionPagedView it is
 * bound to. bind first wires the answer field's focus, click and editor-action listeners, then
 * shows or hides the row from the question's own isVisible flag. When the field loses focus, its
 * text is cached in the view model. When it gains focus or is clicked, the keyboard action becomes
 * Next if the activity reports a later text question, and Done otherwise. Pressing Next asks the
 * activity to move focus onward. Subclasses supply the answer as text; bindAnswersPaged restores
 * it, and handleAnswerParentQuestionView hands it to the view model.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import java.util.Calendar

abstract class QuestionItemViewNew(surveyActivity: SurveyActivityNew, surveyViewModel: SurveyViewModel) :
    SurveyItemViewNew(surveyActivity, surveyViewModel) {

    val calendar: Calendar = Calendar.getInstance()

    abstract fun getStringAnswer(): String?

    abstract fun setAnswer(answer: String)

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)
        currentQuestionView?.questionNew?.let { questionNew ->
            rootView?.apply {
                val editText = findViewById<TextInputEditText>(R.id.edit_text_answer)
                // On focus loss the text, or EMPTY_ANSWER when null, is cached for
                // currentQuestionView, so an answer is kept even if the user never sends.
                editText?.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        handleIMEOption()
                    } else surveyViewModel.addQuestionOnCached(currentQuestionView,
                            getStringAnswer() ?: EMPTY_ANSWER)
                }
                // Only when the field already has focus: the action is re-chosen and input is
                // restarted, because the keyboard reads imeOptions when input starts.
                findViewById<TextInputEditText>(R.id.edit_text_answer)?.setSafeOnClickListener {
                    if (it.hasFocus()) {
                        handleIMEOption()
                        (this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).restartInput(
                            it)
                    }
                }

                // Listeners are attached before the visibility check, so hidden rows get them as
                // well.
                setOnEditorActionListener()

                // Visibility comes from the flag carried on the question itself rather than from a
                // view model check.
                if (questionNew.isVisible) {
                    OLog.d(TAG, "Current timestamp is ${Calendar.getInstance().timeInMillis}")
                    val textViewDescription = findViewById<TextView>(R.id.question_description)
                    val tabSpacing= findViewById<View>(R.id.tab_spacing)
                    val textLinkedTo = findViewById<TextView>(R.id.text_view_linked_to)

                    (findViewById<ConstraintLayout>(R.id.question_item_view))?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.question_title)?.text = questionNew.title

                    if (questionNew.description.isNullOrBlank()) {
                        textViewDescription?.visibility = View.GONE
                    } else {
                        textViewDescription?.text = questionNew.description
                        textViewDescription?.visibility = View.VISIBLE
                    }
                    // The optional marker is driven by the negation of isRequired.
                    findViewById<TextView>(R.id.text_view_optional)?.visibility =
                            questionNew.isRequired.not().toVisibility()

                    // The linked label uses the parentOptionDescription carried on the question,
                    // with no option lookup.
                    if (questionNew.parentOptionDescription != null) {
                        tabSpacing?.visibility = View.VISIBLE
                        textLinkedTo?.visibility = View.VISIBLE
                        textLinkedTo?.text =
                                String.format(rootView.context.getString(R.string.label_linked_to), questionNew.parentOptionDescription)
                    } else {
                        tabSpacing?.visibility = View.GONE
                        textLinkedTo?.visibility = View.GONE
                    }

                    // Both the inner container and the root view are toggled together in each
                    // branch.
                    rootView.visibility = View.VISIBLE
                } else {
                    (findViewById<ConstraintLayout>(R.id.question_item_view))?.visibility = View.GONE
                    rootView.visibility = View.GONE
                }
            }
        } ?: run {
            // Reached when no question is bound; the row is hidden.
            rootView.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.question_item_view)?.visibility = View.GONE
        }
    }

    private fun handleIMEOption() {
        // Next when the activity reports another text question after this one, otherwise Done.
        if (surveyActivity.hasNextTextQuestion(currentQuestionView)) {
            findViewById<TextInputEditText>(R.id.edit_text_answer).imeOptions = EditorInfo.IME_ACTION_NEXT
        } else {
            findViewById<TextInputEditText>(R.id.edit_text_answer).imeOptions = EditorInfo.IME_ACTION_DONE
        }
    }

    fun showError(viewError: View) {
        // A missing question counts as complete, so the error view's visibility comes from false.
        viewError.visibility = (currentQuestionView?.questionNew?.isIncomplete() ?: false).toVisibility()
    }

    fun bindAnswersPaged() =
            currentQuestionView?.questionNew?.answer?.let {
                setAnswer(it)
            }

    /**
     * All three conditions must hold. A required empty question is not incomplete before the first
     * send attempt (triedToSend false), so errors stay hidden until then.
     */
    fun QuestionNew.isIncomplete() = isAnswerEmpty() && isRequired && surveyViewModel.triedToSend

    private fun setOnEditorActionListener() {
        // Only IME_ACTION_NEXT is consumed; Done and any other action return false so default
        // handling still runs.
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                surveyActivity.startNextTextQuestionFocus(this)
                true
            } else false
        }
    }

    /**
     * Passes the bound view and its text answer, which may be null, to the view model; does
     * nothing when no view is bound.
     */
    fun handleAnswerParentQuestionView(){
        currentQuestionView?.let {
            surveyViewModel.onAnswerParentQuestion(it, getStringAnswer())
        }
    }

    companion object {
        const val TAG = "QuestionItemViewNew"

        const val EMPTY_ANSWER = ""
        const val EMPTY_ANSWER_OPTION = "[]"
    }
}
