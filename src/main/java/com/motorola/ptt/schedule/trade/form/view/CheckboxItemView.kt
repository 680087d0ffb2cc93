/*
 * A survey question view that shows one checkbox per option of a form question and converts the
 * checked boxes to and from a JSON list of options. bind rebuilds the checkboxes in ascending
 * option order, and getStringAnswer and setAnswer rely on that order by zipping the layout's
 * CheckBox children with the options sorted the same way. Options for which the view model reports
 * a child get a tinted trailing icon while checked, and toggling them is reported to the view
 * model as it happens. When the view model is restricted, every checkbox is disabled.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import java.util.Calendar

class CheckboxItemView(context: Context, surveyViewModel: SurveyViewModel) : QuestionItemView(context, surveyViewModel) {

    companion object {
        const val TAG = "CheckboxItemView"

        val gson = Gson()
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.item_question_checkbox, this)
        // RecyclerView layout params let this view be used as a list row that spans the full
        // width.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    @SuppressLint("RestrictedApi")
    override fun getStringAnswer(): String? {
        val question = currentQuestion ?: return null
        val checkBoxes = findViewById<LinearLayout>(R.id.checkbox_list_answer)?.children
                ?.filter { it is CheckBox }
                ?.map { it as CheckBox }
                ?.toList()
        // Pairing is by position, so the nth checkbox must belong to the nth option by order; zip
        // stops at the shorter list.
        val selectedChecks = checkBoxes?.zip(question.formQuestionOptions.sortedBy { it.order })
                ?.filter { it.first.isChecked }
                ?.map { it.second }

        // If the layout is missing, selectedChecks is null and Gson writes the text "null" instead
        // of a list.
        val json = gson.toJson(selectedChecks)
        OLog.d(TAG, "Selected checkboxes are $json")

        return json
    }


    @SuppressLint("RestrictedApi")
    override fun setAnswer(jsonOfSelectedFormOptions: String) {
        OLog.d(TAG, "Checking the selected options $jsonOfSelectedFormOptions")
        val question = currentQuestion ?: return
        // Saved options are matched only by remoteId, so other fields in the stored JSON do not
        // affect which boxes get checked.
        val selectedOptions = gson.fromJson<List<FormQuestionOption>>(jsonOfSelectedFormOptions, object : TypeToken<List<FormQuestionOption>>() {}.type)
                .toSet()
                .map { it.remoteId }

        val checkBoxes = findViewById<LinearLayout>(R.id.checkbox_list_answer)?.children
                ?.filter { it is CheckBox }
                ?.map { it as CheckBox }
                ?.toList()
        checkBoxes?.zip(question.formQuestionOptions.sortedBy { it.order })?.forEach { child ->
            val option = child.second
            val view = child.first
            val isSelected = selectedOptions.contains(option.remoteId)
            // Changing the checked state fires the listener installed in bind, so options with
            // children are also reported to the view model from here.
            view.isChecked = isSelected
            if (surveyViewModel.hasChild(option)) {
                setLinkedIcon(view, isSelected)
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)

        val timestamp = Calendar.getInstance().timeInMillis
        val question = questions[position]
        OLog.d(TAG, "Current timestamp is $timestamp")

        // The error text appears only while isIncomplete() is true at bind time.
        findViewById<TextView>(R.id.text_view_error).visibility = if (isIncomplete()) VISIBLE else GONE
        val linearLayout = findViewById<LinearLayout>(R.id.checkbox_list_answer)
        // Views are reused for other questions, so old checkboxes are removed first; otherwise
        // each bind would add another set.
        linearLayout?.removeAllViews()
        question.formQuestionOptions.sortedBy { it.order }.forEach {option ->
            val checkbox = CheckBox(context)
            checkbox.text = option.description ?: ""
            // Only options with a child are reported to the view model as they toggle; other
            // options reach it only through getStringAnswer.
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (surveyViewModel.hasChild(option)) {
                    setLinkedIcon(checkbox, isChecked)
                    surveyViewModel.answerQuestionOption(question, option, isChecked)
                }
            }
            val layout = findViewById<LinearLayout>(R.id.checkbox_list_answer)
            layout.addView(checkbox)
        }

        findViewById<LinearLayout>(R.id.checkbox_list_answer).run {
            (0 until this.childCount).forEach { position ->
                val battleShip = this.getChildAt(position)
                // This runs after all checkboxes are added, so each one follows the restriction
                // flag.
                battleShip.isEnabled = !surveyViewModel.isRestricted
            }
        }

        // Answers are applied last, once the checkboxes they address exist.
        bindAnswers()
    }

    private fun setLinkedIcon(
            query: CheckBox,
            isChecked: Boolean) {
        if (isChecked) {
            val icon = ContextCompat.getDrawable(query.context, R.drawable.ic_dependent_questions)
            icon?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(query.context, R.color.theme_color), PorterDuff.Mode.SRC_IN)
            // setCompoundDrawables draws nothing unless bounds are set, so the icon's own size is
            // used.
            icon?.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)

            query.setCompoundDrawables(null, null, icon, null)
            // This padding value is in pixels, not dp.
            query.compoundDrawablePadding = 16
        } else {
            query.setCompoundDrawables(null, null, null, null)
        }
    }
}
