/*
 * Shows a survey question as a dropdown whose first entry is a placeholder and whose other entries
 * are the question's options, sorted by their order field, and converts between spinner positions
 * and JSON answers. bind fills the spinner, sets whether it can be changed, and wires a selection
 * listener that shows the linked-question icon and notifies the parent question; it then calls
 * bindAnswersPaged. getStringAnswer turns the chosen position into a one-element JSON list of the
 * option. setAnswer reads such a list and selects the position equal to the option's order value.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.toVisibility

class SpinnerItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel
) : QuestionItemViewNew(surveyActivity, surveyViewModel) {

    init {
        // Inflating with this view as root attaches the layout to it, so the returned view is this
        // one and gets RecyclerView params that make it a full-width, content-height row.
        val view = LayoutInflater.from(context).inflate(R.layout.item_question_spinner, this)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun getStringAnswer(): String? {
        // Null is returned only when the spinner is missing; the placeholder position still
        // continues and yields an empty JSON list.
        val selectedOption = findViewById<Spinner>(R.id.spinner_answer)?.selectedItemPosition ?: return null
        return currentQuestionView?.let {
            // The sort must match the one in bind, or a spinner position would map to a different
            // option.
            val formOptions = it.formQuestionOptions.sortedBy { option -> option.order }
            getJsonAnswer(formOptions, selectedOption)
        }
    }

    private fun getJsonAnswer(formOptions: List<QuestionOptionNew>, selectedOption: Int): String {
        // Position 0 gives index -1 and a position past the list gives null from getOrNull, so
        // both produce an empty list; for example position 0 serializes as [] while position 2
        // serializes the second sorted option.
        val selectedFormQuestion =
            formOptions.getOrNull(selectedOption - 1)?.let {
                listOf(it)
            } ?: mutableListOf()
        return QuestionItemView.gson.toJson(selectedFormQuestion).also { answer ->
            OLog.d(TAG, "Selected form question: $answer")
        }
    }

    override fun setAnswer(answer: String) {
        val order: QuestionOptionNew? = try {
            // Expects the list shape written by getJsonAnswer; only the first element is used, and
            // an empty list gives a null option.
            QuestionItemView.gson.fromJson<List<QuestionOptionNew>>(
                answer,
                object :
                    TypeToken<List<QuestionOptionNew>>() {}.type
            ).getOrNull(0)
        } catch (e: Exception) {
            // Malformed JSON is logged and treated as no answer, leaving the current selection
            // unchanged.
            OLog.e(TAG, "Failed to parse answer: $answer \n $e")
            null
        }

        // The order value is used directly as the spinner position and is applied only when it is
        // below the entry count; for example, order 2 with a placeholder and two options (count 3)
        // selects position 2. The adapter must already have been set by bind.
        order?.order?.toInt()?.let {
            if (it < findViewById<Spinner>(R.id.spinner_answer).adapter.count) {
                findViewById<Spinner>(R.id.spinner_answer).setSelection(it)
            }
        }
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)
        // A hidden or missing question builds nothing, so the spinner keeps whatever it held
        // before.
        val isVisible = currentQuestionView != null && currentQuestionView?.questionNew?.isVisible ?: false
        if (isVisible) {
            val values = mutableListOf<String>()
            val linkedImageView = findViewById<ImageView>(R.id.image_view_linked_question)
            val textViewError = findViewById<TextView>(R.id.text_view_error)

            showError(textViewError)

            // This placeholder at position 0 shifts every option by one, which is why the
            // selection code subtracts one.
            values.add(context.getString(R.string.question_option_spinner_default))

            currentQuestionView?.formQuestionOptions?.sortedBy { it.order }?.forEach {
                values.add(it.description.orEmpty())
            }

            val spinnerArrayAdapter =
                ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, values)

            val spinnerView = findViewById<Spinner>(R.id.spinner_answer)
            spinnerView?.let {
                it.adapter = spinnerArrayAdapter
                // Restricted surveys still show the options but block changing them.
                it.isEnabled = !surveyViewModel.isRestricted
                it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        selectedPosition: Int,
                        id: Long
                    ) {
                        // Only positions after the placeholder map to an option, at index position
                        // minus one in the sorted list.
                        if (selectedPosition > 0) {
                            val parentQuestion = currentQuestionView
                            val selectedQuestionOperation = if (parentQuestion != null) {
                                // This indexes the options sorted by order, matching how the
                                // entries were built.
                                parentQuestion.formQuestionOptions
                                    ?.sortedBy { option -> option.order }
                                    ?.get(selectedPosition - 1)
                            } else {
                                null
                            }

                            val hasDestinationQuestion =
                                surveyViewModel.hasChildPagedNew(selectedQuestionOperation)

                            // The spinner's selected flag records whether the chosen option leads
                            // to a child question, and the icon's visibility follows that flag.
                            it.isSelected = hasDestinationQuestion

                            linkedImageView.visibility =
                                it.isSelected.toVisibility()
                        } else {
                            linkedImageView.visibility = View.GONE
                        }
                        // Runs for every selection, placeholder included, so the parent question
                        // is also updated when the answer is cleared.
                        handleAnswerParentQuestionView()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        // Nothing the do
                    }
                }
            }

            bindAnswersPaged()
        }
    }

    companion object {
        const val TAG = "SpinnerItemViewNew"
    }
}
