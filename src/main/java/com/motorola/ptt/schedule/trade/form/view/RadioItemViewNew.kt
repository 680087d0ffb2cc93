/*
 * Shows one survey question as a radio group built from the question's options, and converts the
 * chosen option to and from a JSON list. bind rebuilds the buttons and two lookup maps that link
 * button view ids to option remote ids. setAnswer depends on those maps, so it can only restore a
 * selection after bind has run. Each check change goes through the view model's schedule and back
 * to the UI thread, where the selection is stored and the dependent-questions icon is moved.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import org.jetbrains.anko.runOnUiThread

class RadioItemViewNew(surveyActivity: SurveyActivityNew, surveyViewModel: SurveyViewModel) :
    QuestionItemViewNew(surveyActivity, surveyViewModel) {

    companion object {
        const val TAG = "RadioItemViewNew"
    }

    init {
        // Inflating with this as the root attaches the layout to this view. The root gets
        // RecyclerView params so it fills the row's width.
        val surveyView = LayoutInflater.from(context).inflate(R.layout.item_question_radio, this)
        surveyView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Only the checked-change listener sets this, so setAnswer updates it indirectly through the
     * check() call.
     */
    private var selectedOption: QuestionOptionNew? = null

    // Radio button view id -> option shown by that button
    private val options = mutableMapOf<Int, QuestionOptionNew>()
    // Option remote id -> radio button view id
    private val radioButtonIds = mutableMapOf<Long, Int>()

    override fun getStringAnswer(): String {
        // The answer is a list with zero or one element, so no selection serializes as an empty
        // JSON array.
        val options =
            listOfNotNull(selectedOption)
        val json = QuestionItemView.gson.toJson(options)
        OLog.d(TAG, "Selected form question: $json")
        return json
    }

    /**
     * Expects the format produced by getStringAnswer. Unparseable input is treated as an empty
     * list, so nothing changes.
     */
    override fun setAnswer(answer: String) {
        val options: List<QuestionOptionNew> = try {
            QuestionItemView.gson.fromJson(answer, object : TypeToken<List<QuestionOptionNew>>() {}.type)
        } catch (e: Exception) {
            OLog.e(TAG, "Failed to parse answer: $answer \n $e")
            emptyList()
        }
        // Only the first element counts. An option with no remoteId, or one not among the bound
        // buttons, leaves the group as it was.
        val selectedOption = options.getOrNull(0)
        val remoteId = selectedOption?.remoteId ?: return
        val radioButtonId = radioButtonIds[remoteId] ?: return
        if (surveyViewModel.hasChildPagedNew(selectedOption)) {
            val radioButton = findViewById<View>(radioButtonId) as? RadioButton
            radioButton?.let { setLinkedIcon(it) }
        }
        val radioGroupAnswer: RadioGroup = findViewById(R.id.radio_group_answer)
        // check() fires the checked-change listener when the id changes, which sets selectedOption
        // later on the UI thread.
        radioGroupAnswer.check(radioButtonId)
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)
        // Invisible questions keep whatever buttons and maps an earlier bind left.
        if (currentQuestionView?.questionNew?.isVisible != true) {
            return
        }
        // Cleared on every bind so ids from a previously bound question can't map to this
        // question's options.
        options.clear()
        radioButtonIds.clear()
        selectedOption = null

        val radioGroupAnswer: RadioGroup = findViewById(R.id.radio_group_answer)
        radioGroupAnswer.removeAllViews()

        val textViewError: TextView = findViewById(R.id.text_view_error)
        showError(textViewError)

        // Buttons follow the options' order field, not list order.
        currentQuestionView?.formQuestionOptions
            ?.sortedBy { it.order }
            ?.forEach { option ->
                val radioButton = RadioButton(context)
                radioButton.text = option.description.orEmpty()
                // RadioGroup gives a child with no id a generated id when it is added. That is why
                // the id is read only after addView.
                radioGroupAnswer.addView(radioButton)
                options[radioButton.id] = option
                // Options without a remoteId can be selected but can't be restored by setAnswer.
                option.remoteId?.let { remoteId -> radioButtonIds[remoteId] = radioButton.id }
            }
        // The selection is handled through the view model's scheduler and then applied on the UI thread
        radioGroupAnswer.setOnCheckedChangeListener { _, checkedId ->
            surveyViewModel.schedule {
                context.runOnUiThread {
                    clearLinkedIcon()
                    // The icon is cleared from all buttons first, so at most one button shows it.
                    selectedOption = options[checkedId]
                    if (surveyViewModel.hasChildPagedNew(selectedOption)) {
                        val radioButtonId = radioButtonIds[selectedOption?.remoteId]
                        val radioButton = radioButtonId?.let { findViewById<View>(it) } as? RadioButton
                        radioButton?.let { setLinkedIcon(it) }
                    }
                    handleAnswerParentQuestionView()
                }
            }
        }

        val radioGroup: ViewGroup = findViewById(R.id.radio_group_answer)
        val qttChildren = radioGroup.childCount
        if (qttChildren > 0) {
            for (i in 0 until qttChildren) {
                val view: View = radioGroup.getChildAt(i)
                // A null executingSchedule value counts as not executing. For example,
                // unrestricted with null gives enabled buttons.
                view.isEnabled = surveyViewModel.isRestricted.not() &&
                        (surveyViewModel.executingSchedule.value == true).not()
            }
        }
        // Later changes to executingSchedule re-apply the same rule, using the emitted value
        // instead of reading the live data.
        surveyViewModel.executingSchedule.observe(surveyActivity) { executingSchedule ->
            val qttChildren = radioGroup.childCount
            if (qttChildren > 0) {
                for (i in 0 until qttChildren) {
                    val view: View = radioGroup.getChildAt(i)
                    view.isEnabled = surveyViewModel.isRestricted.not() &&
                            executingSchedule.not()
                }
            }
        }

        bindAnswersPaged()
    }
    private fun setLinkedIcon(radioButton: RadioButton) {
        val drawable = ContextCompat.getDrawable(
            radioButton.context,
            R.drawable.ic_dependent_questions
        )

        // SRC_IN keeps the icon's shape but paints it in the theme color.
        drawable?.colorFilter = PorterDuffColorFilter(
            ContextCompat.getColor(radioButton.context, R.color.theme_color),
            PorterDuff.Mode.SRC_IN
        )

        // setCompoundDrawables uses the drawable's existing bounds, so they are set to its
        // intrinsic size or the icon would not appear.
        drawable?.setBounds(
            0,
            0,
            drawable.intrinsicWidth,
            drawable.intrinsicHeight
        )
        radioButton.setCompoundDrawables(null, null, drawable, null)
        // This value is in pixels, not dp.
        radioButton.compoundDrawablePadding = 16
    }

    /**
     * Removes every compound drawable from every radio button, not only the linked icon.
     */
    private fun clearLinkedIcon() {
        val radioGroup: ViewGroup = findViewById(R.id.radio_group_answer)
        val qttChildren = radioGroup.childCount
        if (qttChildren > 0) {
            for (i in 0 until qttChildren) {
                val view = radioGroup.getChildAt(i)
                if (view is RadioButton) {
                    view.setCompoundDrawables(null, null, null, null)
                }
            }
        }
    }
}
