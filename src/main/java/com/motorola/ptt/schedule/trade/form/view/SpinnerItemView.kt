/*
 * Shows a single-choice form question as a spinner whose first entry is a placeholder, followed by
 * the question's options sorted by order. bind fills the adapter, shows the error text for
 * incomplete questions and disables the spinner when the view model is restricted. It also reports
 * each selection to SurveyViewModel and shows a linked-question icon for options that have
 * follow-up questions. getStringAnswer and setAnswer convert between the spinner position and a
 * JSON list that holds at most one option. Because of the placeholder, spinner position p stands
 * for the option at index p - 1.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import java.util.Calendar

@Suppress("NAME_SHADOWING")
class SpinnerItemView(context: Context, surveyViewModel: SurveyViewModel) :
    QuestionItemView(context, surveyViewModel) {

    /**
     * Inflating with this as the root returns this view, so these are this item's own RecyclerView
     * params: full width, height fitted to its content.
     */
    init {
        // Inflates and attaches view
        LayoutInflater.from(context)
            .inflate(R.layout.item_question_spinner, this)
            .apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
            }
    }

    /**
     * Null when there is no current question or no spinner; otherwise a JSON array holding zero or
     * one option.
     */
    override fun getStringAnswer(): String? = currentQuestion?.let { question ->
        findViewById<Spinner?>(R.id.spinner_answer)
            ?.selectedItemPosition
            ?.let { selectedPosition ->
                val options = question.formQuestionOptions.sortedBy { it.order }
                // Position 0, the placeholder, gives index -1 and so an empty list; position 2
                // gives index 1, the second option by order.
                val index = selectedPosition - 1
                val selectedOptionList = if (index in options.indices)
                    listOf(options[index]) else emptyList()
                gson.toJson(selectedOptionList)
                    .also { OLog.d(TAG, "Selected form question: $it") }
            }

    }

    /**
     * Uses the stored option's order value directly as the spinner position, so order 2 selects
     * position 2, which is the second sorted option when orders start at 1.
     */
    override fun setAnswer(answer: String) {
        val selectedOption: List<FormQuestionOption> = gson.fromJson(
            answer, object : TypeToken<List<FormQuestionOption>>() {}.type
        )
        // Only the first element counts; an empty list or a null order leaves the spinner
        // unchanged.
        selectedOption.getOrNull(0)?.order?.toInt()?.let { order ->
            if (order < findViewById<Spinner>(R.id.spinner_answer).adapter.count) {
                findViewById<Spinner>(R.id.spinner_answer).setSelection(order)

                // For options with follow-ups it reports the answer again with the follow-up flag
                // set and shows the linked-question icon.
                if (surveyViewModel.hasChild(selectedOption.getOrNull(0))) {
                    currentQuestion?.let {
                        surveyViewModel.answerQuestionOption(
                            it, selectedOption.getOrNull(0), true
                        )
                    }
                    findViewById<ImageView?>(R.id.image_view_linked_question)?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        findViewById<TextView>(R.id.text_view_error)?.let {
            it.visibility = if (isIncomplete()) View.VISIBLE else View.GONE
        }

        val timestamp = Calendar.getInstance().timeInMillis
        val question = questions[position]
        val options = ArrayList<String>()
        val linkedQuestionImage = findViewById<ImageView>(R.id.image_view_linked_question)

        OLog.d(TAG, "Current timestamp is $timestamp")
        // The placeholder must be added first so that adapter position p lines up with
        // optionList[p - 1]; an option with no description appears as an empty entry.
        options.add(context.getString(R.string.question_option_spinner_default))
        val optionList = question.formQuestionOptions.sortedBy { it.order }
        optionList.forEach { option ->
            options.add(option.description ?: "")
        }

        val adapter = ArrayAdapter(
            context, android.R.layout.simple_spinner_dropdown_item, options
        )

        findViewById<Spinner?>(R.id.spinner_answer)?.let { spinner ->
            spinner.adapter = adapter
            // While the view model is restricted, answers are shown but cannot be changed.
            spinner.isEnabled = !surveyViewModel.isRestricted
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>, view: View?, position: Int, id: Long
                ) {
                    // Selecting the placeholder clears the answer by passing null and hides the
                    // icon.
                    if (position > 0) {
                        val hasFollowUp = surveyViewModel.hasChild(
                            optionList[position - 1]
                        )
                        surveyViewModel.answerQuestionOption(
                            question,
                            optionList[position - 1],
                            hasFollowUp
                        )
                        linkedQuestionImage.visibility =
                            if (hasFollowUp) View.VISIBLE else View.GONE
                    } else {
                        surveyViewModel.answerQuestionOption(question, null)
                        linkedQuestionImage.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Do nothing
                }
            }
        }

        // Comes after the adapter and listener are in place, so any selection made while answers
        // are being bound goes through the listener above.
        bindAnswers()
    }

    companion object {
        const val TAG = "SpinnerItemView"
    }
}
