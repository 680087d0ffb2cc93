/*
 * Abstract base for one survey question row that subclasses complete with their own answer widget.
 * bind shows or hides the row depending on the view model's shouldShowQuestion. For a shown row it
 * fills the title, description, optional marker and a "linked to" label naming the parent option,
 * and it records the result in the question's isVisible flag. Subclasses exchange the answer as
 * text through getStringAnswer and setAnswer. bindAnswers restores the stored answer, while
 * getAnswer packs the current text with form and theme IDs into a SurveyAnswer. The answer methods
 * do nothing and return null until a question is bound.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

abstract class QuestionItemView(context: Context, surveyViewModel: SurveyViewModel) :
    SurveyItemView(context, surveyViewModel) {

    /**
     * Current widget answer as text; getAnswer replaces null with an empty string.
     */
    abstract fun getStringAnswer(): String?

    abstract fun setAnswer(answer: String)

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        currentQuestion?.also {
            val shouldNotShowQuestion = !surveyViewModel.shouldShowQuestion(it)
            // The if expression's value becomes the container's visibility, and each branch also
            // stores isVisible on the question and writes it back to currentQuestion.
            rootView?.findViewById<ConstraintLayout>(R.id.question_item_view)?.visibility = if (shouldNotShowQuestion) {
                it.isVisible = false
                currentQuestion = it
                View.GONE
            } else {
                rootView.findViewById<TextView>(R.id.question_title)?.text = it.title

                // Hidden when the description is null, empty or whitespace only.
                if (it.description.isNullOrBlank()) {
                    rootView.findViewById<TextView>(R.id.question_description)?.visibility =
                        View.GONE
                } else {
                    rootView.findViewById<TextView>(R.id.question_description)?.text =
                        it.description
                    rootView.findViewById<TextView>(R.id.question_description)?.visibility =
                        View.VISIBLE
                }
                rootView.findViewById<TextView>(R.id.text_view_optional)?.visibility = if (it.isRequired) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                if (it.remoteParentOptionId != null) {
                    rootView.findViewById<TextView>(R.id.text_view_linked_to)?.visibility = View.VISIBLE

                    // Takes the first option in conditionalQuestions whose remoteId equals the
                    // question's remoteParentOptionId and uses its description in the label.
                    val formQuestionOption = surveyViewModel.conditionalQuestions.values.find { option ->
                        option?.remoteId == it.remoteParentOptionId
                    }
                    rootView.findViewById<TextView>(R.id.text_view_linked_to)?.text =
                        String.format(rootView.context.getString(R.string.label_linked_to), formQuestionOption?.description)
                    rootView.findViewById<View>(R.id.tab_spacing)?.visibility = View.VISIBLE
                } else {
                    rootView.findViewById<View>(R.id.tab_spacing)?.visibility = View.GONE
                }

                it.isVisible = true
                currentQuestion = it
                View.VISIBLE
            }
        }
    }

    /**
     * Only the last entry of answers is restored; nothing happens when the list is empty or any
     * link in the chain is null.
     */
    fun bindAnswers() = currentQuestion?.answers?.lastOrNull()?.answer?.let {
        setAnswer(it)
    }

    fun getAnswer(): SurveyAnswer? = currentQuestion?.let {
        val form = surveyViewModel.form.value

        val stringAnswer = getStringAnswer() ?: ""

        // The remote form fields come from form.value and stay null when no form is loaded.
        val answer = SurveyAnswer(formId = it.formId,
            remoteFormId = form?.remoteId,
            questionId = it.id,
            remoteQuestionId = it.remoteId,
            themeId = it.theme?.id,
            remotePosId = form?.posId,
            answer = stringAnswer).let { formAnswer ->
            when (form?.theme) {
                // The form's theme decides which remote field receives the question theme's
                // remoteId; for any other or null theme, neither field is set.
                FormTheme.BRAND   -> formAnswer.remoteBrandId = it.theme?.remoteId
                FormTheme.PRODUCT -> formAnswer.remoteProductId = it.theme?.remoteId
                else              -> OLog.d(TAG, "No has theme")
            }
            formAnswer
        }

        answer
    }

    /**
     * Turns only the first key-down of Enter or D-pad center into a click. Holding Enter yields
     * repeatCount 0, 1, 2 and so on, so it clicks once. Repeats, key-ups and other keys return
     * false and pass on.
     */
    fun keyListenerToClick(view: View, keyEvent: KeyEvent) : Boolean {
        return if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            when (keyEvent.repeatCount) {
                0 -> when (keyEvent.keyCode) {
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        view.performClick()
                        true
                    }
                    else -> {
                        false
                    }
                }
                else -> false
            }
        } else false
    }

    /**
     * Looks up the pair (theme id, question id), so a question without a theme is looked up with
     * null as its first element; false when no question is bound.
     */
    fun isIncomplete() = currentQuestion?.let {
        surveyViewModel.missingQuestions.contains(Pair(it.theme?.id, it.id))
    } ?: false

    fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(
            Activity.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // Uses the focused view's window token, which is null when nothing in the activity has
        // focus.
        inputMethodManager.hideSoftInputFromWindow(
            activity.currentFocus?.windowToken,
            0
        )
    }

    companion object {
        const val TAG = "QuestionItemView"

        val gson = Gson()
    }
}
