/*
 * Renders a single-choice survey question as a radio group and converts the chosen option to and
 * from a JSON list. On each bind it resets its state, adds one RadioButton per option in order,
 * fills two lookup maps between view ids and options, and attaches a listener that reports every
 * selection to the SurveyViewModel. setAnswer finds buttons through the remoteId map, so it only
 * works after bind has filled it. A linked icon marks a selected option that the view model
 * reports as having a child.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import java.util.Calendar

class RadioItemView(
    context: Context,
    surveyViewModel: SurveyViewModel
) : QuestionItemView(context, surveyViewModel) {

    companion object {
        const val TAG = "RadioItemView"
    }

    /**
     * Holds at most one option; bind resets it to null and the checked-change listener replaces
     * it.
     */
    private var selectedOption: FormQuestionOption? = null
    /**
     * Keyed by RadioButton view id, so the listener's checkedId resolves straight to an option.
     */
    private val options = mutableMapOf<Int, FormQuestionOption>()
    /**
     * Inverse lookup from remoteId to view id; if two options share a remoteId, the later one
     * wins.
     */
    private val radioButtonIds = mutableMapOf<Long, Int>()

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.item_question_radio, this)
            .layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
    }

    override fun getStringAnswer(): String {
        val formQuestionOptions = mutableListOf<FormQuestionOption>()
        selectedOption?.let {
            formQuestionOptions.add(it)
        }

        // The list has zero or one element, so no selection serialises as an empty JSON array.
        val formString = gson.toJson(formQuestionOptions)
        OLog.d(TAG, "Selected form question: $formString")

        return formString
    }

    override fun setAnswer(answer: String) {
        val formQuestionOptions = gson.fromJson<List<FormQuestionOption>>(
            answer,
            object : TypeToken<List<FormQuestionOption>>() {}.type
        )
        // Only the first element is used; an empty list gives a null key, no button is found and
        // nothing is checked.
        val formQuestionOption = formQuestionOptions.getOrNull(0)
        val radioButtonId = radioButtonIds[formQuestionOption?.remoteId]

        radioButtonId?.let {
            val radioButton = findViewById<View>(it)
            if (surveyViewModel.hasChild(option = formQuestionOption)) {
                (radioButton as? RadioButton)?.let { radioButton ->
                    setLinkedIcon(radioButton)
                }
            }
            // If the listener is attached and this id differs from the current check, check()
            // fires it, which clears icons and answers the view model again.
            findViewById<RadioGroup>(R.id.radio_group_answer).check(it)
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions = questions, position = position)
        val currentTimestamp = Calendar.getInstance().timeInMillis
        val question = questions[position]

        OLog.d(TAG, "Current timestamp is $currentTimestamp")

        findViewById<TextView>(R.id.text_view_error).visibility = if (isIncomplete()) View.VISIBLE else View.GONE

        // The view is recycled across questions, so state from the previous question must not leak
        // into this one.
        options.clear()
        radioButtonIds.clear()
        selectedOption = null


        findViewById<RadioGroup>(R.id.radio_group_answer)?.removeAllViews()

        question.formQuestionOptions
            .sortedBy(FormQuestionOption::order)
            .forEach { formQuestionOption ->
                val radioButton = RadioButton(context).apply {
                    // A null description shows as an empty label.
                    text = formQuestionOption.description ?: ""
                }

                findViewById<RadioGroup>(R.id.radio_group_answer).addView(radioButton)

                // Read after addView, because RadioGroup gives each child without an id a
                // generated one when it is added.
                options[radioButton.id] = formQuestionOption
                radioButtonIds[formQuestionOption.remoteId] = radioButton.id
            }


        findViewById<RadioGroup>(R.id.radio_group_answer).setOnCheckedChangeListener { _, checkedId ->
            clearLinkedIcon()
            // A cleared group reports -1, which maps to no option, so the selection becomes null.
            selectedOption = options[checkedId]

            if (surveyViewModel.hasChild(option = selectedOption)) {
                surveyViewModel.answerQuestionOption(
                    formQuestion = question,
                    option = selectedOption,
                    isSelected = true
                )
                // The -1 fallback matches no view, so the cast yields null and no icon is set.
                val radioButtonId = radioButtonIds[selectedOption?.remoteId]
                (findViewById<View>(radioButtonId ?: -1) as? RadioButton)?.let {
                    setLinkedIcon(it)
                }
            } else {
                surveyViewModel.answerQuestionOption(
                    formQuestion = question,
                    option = selectedOption,
                    isSelected = false
                )
            }
        }

        findViewById<RadioGroup>(R.id.radio_group_answer)
            .run {
                for (index in 0 until childCount) {
                    // Restriction disables every button but leaves the listener attached.
                    getChildAt(index).isEnabled = !surveyViewModel.isRestricted
                }
            }

        // Runs after the listener is attached, so restored answers go through the same path as
        // user taps.
        bindAnswers()
    }

    private fun setLinkedIcon(radioButton: RadioButton) {
        val linkedIcon = ContextCompat.getDrawable(radioButton.context, R.drawable.ic_dependent_questions)
        // SRC_IN keeps the icon's shape and fills it with the theme colour.
        linkedIcon?.colorFilter = PorterDuffColorFilter(
            ContextCompat.getColor(radioButton.context, R.color.theme_color),
            PorterDuff.Mode.SRC_IN
        )
        // setCompoundDrawables draws nothing unless bounds are set, so they are taken from the
        // intrinsic size.
        linkedIcon?.setBounds(0, 0, linkedIcon.intrinsicWidth, linkedIcon.intrinsicHeight)
        radioButton.setCompoundDrawables(null, null, linkedIcon, null)
        radioButton.compoundDrawablePadding = 16
    }

    /**
     * Strips the end drawable from every button so that at most the newly selected one shows the
     * icon.
     */
    private fun clearLinkedIcon() {
        val radioGroup = findViewById<RadioGroup>(R.id.radio_group_answer)
        for (i in 0 until radioGroup.childCount) {
            val radioButton = radioGroup.getChildAt(i) as? RadioButton
            radioButton?.setCompoundDrawables(null, null, null, null)
        }
    }
}
