/*
 * Footer row for the paged survey list: each bind sets the divider's visibility from whether the
 * current question has a remote theme id, and hides the progress text.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.toVisibility

class FooterItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel
) : SurveyItemViewNew(surveyActivity, surveyViewModel) {

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.item_question_footer, this)
            .layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)

        // Without a current question view, binding stops here, so the divider and progress text
        // keep whatever state an earlier bind gave them.
        val question = currentQuestionView ?: return
        val dividerView = findViewById<View>(R.id.view_divider)
        // toVisibility turns the theme-id check into the divider's visibility value.
        dividerView.visibility = (question.questionNew.remoteThemeId != null).toVisibility()
        val progressView = findViewById<TextView>(R.id.text_view_progress)
        // The progress text is hidden on every bind that gets this far, whatever the question.
        progressView?.apply { isVisible = false }
    }

    companion object {
        const val TAG = "FooterItemViewNew"
    }
}
