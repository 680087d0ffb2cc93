/*
 * A survey question row that shows one checkbox per answer option, turns the checked options into
 * JSON and re-checks boxes from saved JSON. bind rebuilds the boxes sorted by the options'
 * `order`, and getStringAnswer and setAnswer pair boxes with options through that same sort, so
 * they need the container's children to match the sorted option list. A click is passed through
 * the view model's `schedule` and back to the UI thread. It either updates the linked icon and the
 * parent question, or caches the answer. The view model's `executingSchedule` LiveData turns the
 * boxes on and off.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.forEach
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import org.jetbrains.anko.runOnUiThread

class CheckboxItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel
  ) :
  QuestionItemViewNew(surveyActivity, surveyViewModel) {

  companion object {
    const val TAG = "CheckboxItemViewNew"
  }

  init {
    // With a root given, inflate attaches the layout and returns this row, so the full-width,
    // wrap-height RecyclerView params are applied to the row itself.
    LayoutInflater.from(context).inflate(R.layout.item_question_checkbox, this).layoutParams =
      RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
  }

  /**
   * Returns null when the checkbox container is missing or no question is bound.
   */
  override fun getStringAnswer(): String? {
    val checkboxes = this.getCheckboxes()

    if (checkboxes != null) {
      return this.currentQuestionView?.let { getJsonAnswer(checkboxes, it.formQuestionOptions) }
    }

    return null
  }

  private fun getJsonAnswer(
    checkboxes: List<CheckBox>,
    formOptions: List<QuestionOptionNew>
  ): String {
    // zip pairs the checkbox at index i with the option at index i after sorting by `order`,
    // which is the order bind added the boxes in. Any extra items on either side are dropped.
    val selectedQuestionOptions = checkboxes.zip(formOptions.sortedBy { it.order })
      .filter { it.first.isChecked }
      .map { it.second }
    // Example: options with order 2 and 1 sort to [order 1, order 2]. If only the second box is
    // checked, the JSON array holds just the order-2 option.
    val jsonCheckboxes = CheckboxItemView.gson.toJson(selectedQuestionOptions)
    OLog.d(TAG, "Selected checkboxes are $jsonCheckboxes")
    return jsonCheckboxes
  }

  override fun setAnswer(answer: String) {
    OLog.d(TAG, "Checking the selected options $answer")
    // A parse failure gives an empty set, so every box ends up unchecked instead of the exception
    // spreading.
    val savedQuestionOptions = try {
      CheckboxItemView.gson.fromJson<List<QuestionOptionNew>>(
        answer,
        object : TypeToken<List<QuestionOptionNew>>() {}.type
      ).toSet()
    } catch (e: Exception) {
      OLog.e(TAG, "Failed to parse answer: $answer \n $e")
      emptySet()
    }
    // Matching is done by remoteId only, so the other fields of the saved options are ignored.
    val savedQuestionOptionsIds = savedQuestionOptions.map { it.remoteId }
    val checkboxes = this.getCheckboxes()

    checkboxes?.let {
      this.currentQuestionView?.let { currentInfo ->

        checkboxes.zip(currentInfo.formQuestionOptions.sortedBy { it.order }).forEach { (checkbox, option) ->
          val isChecked = savedQuestionOptionsIds.contains(option.remoteId)
          checkbox.isChecked = isChecked

          // Only options that have child pages get the linked icon, and it is shown or cleared to
          // match the restored state.
          if (surveyViewModel.hasChildPagedNew(option)) {
            setLinkedIcon(checkbox, isChecked)
          }
        }

      }
    }
  }

  override fun bind(questionView: QuestionPagedView, position: Int) {
    super.bind(questionView, position)

    this.currentQuestionView?.let { currentInfo ->

      if (currentInfo.questionNew?.isVisible == true) {
        val errorView = findViewById<TextView>(R.id.text_view_error)
        super.showError(errorView)

        val checkboxContainer = findViewById<LinearLayout>(R.id.checkbox_list_answer)
        // Clearing first keeps a recycled row from showing the previous question's boxes together
        // with the new ones.
        checkboxContainer?.removeAllViews()

        val scdQuestionOptions =
          (currentInfo.formQuestionOptions)?.sortedBy { it.order } ?: emptyList()
        scdQuestionOptions.forEach { questionOption ->
          val checkbox = CheckBox(context).apply {
            text = questionOption.description ?: ""
            // This sets only the starting state. The observer below keeps it updated while a
            // schedule is running.
            isEnabled = !surveyViewModel.isRestricted &&
                    surveyViewModel.executingSchedule.value != true
            // By the time the listener runs, isChecked already holds the toggled value. Options
            // with child pages go to the parent-question handling instead of being cached.
            setOnClickListener {
              surveyViewModel.schedule {
                context.runOnUiThread {
                  if (surveyViewModel.hasChildPagedNew(questionOption)) {
                    setLinkedIcon(this@apply, isChecked)
                    handleAnswerParentQuestionView()

                  } else {
                    surveyViewModel.addQuestionOnCached(
                      this@CheckboxItemViewNew.currentQuestionView,
                      getStringAnswer()
                    )
                  }
                }
              }
            }
          }
          findViewById<LinearLayout>(R.id.checkbox_list_answer).addView(checkbox)
        }
        // Whenever executingSchedule changes, every child of the container is enabled only when
        // the survey is not restricted and nothing is executing.
        surveyViewModel.executingSchedule.observe(surveyActivity as LifecycleOwner) {
          (findViewById<LinearLayout>(R.id.checkbox_list_answer) as ViewGroup).forEach { children ->
            children.isEnabled = !surveyViewModel.isRestricted && !it
          }
        }
        this.bindAnswersPaged()
      }
    }
  }

  /**
   * Returns null if the container is missing. Only CheckBox children are kept, in the order they
   * were added.
   */
  private fun getCheckboxes(): List<CheckBox>? {
    val checkboxContainer = findViewById<LinearLayout>(R.id.checkbox_list_answer)
    return checkboxContainer?.children
      ?.filter { it is CheckBox }
      ?.map { it as CheckBox }
      ?.toList()
  }

  fun setLinkedIcon(checkbox: CheckBox, isChecked: Boolean) {

    if (isChecked) {
      // The icon is tinted to the theme color with SRC_IN and placed at the end of the label.
      val drawable =
        ContextCompat.getDrawable(checkbox.context, R.drawable.ic_dependent_questions)?.apply {
          colorFilter = PorterDuffColorFilter(
            ContextCompat.getColor(
              checkbox.context,
              R.color.theme_color
            ), PorterDuff.Mode.SRC_IN
          )
        }
      // setCompoundDrawables does not size drawables, so bounds are set here to the intrinsic
      // size. The padding below is in pixels.
      drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
      checkbox.setCompoundDrawables(null, null, drawable, null)
      checkbox.compoundDrawablePadding = 16
    } else {
      checkbox.setCompoundDrawables(null, null, null, null)
    }
  }

}
