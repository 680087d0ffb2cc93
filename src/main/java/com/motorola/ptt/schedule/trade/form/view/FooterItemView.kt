/*
 * Closing row of the question list: it inflates the footer layout and, on each bind, shows the
 * divider only when the current question has a theme and always hides the progress text.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

class FooterItemView(
    context: Context,
    surveyViewModel: SurveyViewModel
) : SurveyItemView(context, surveyViewModel) {

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.item_question_footer, this)
            .layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)

        val dividerView = findViewById<View>(R.id.view_divider)
        // A null current question also hides the divider.
        dividerView.isVisible = currentQuestion?.theme != null
        val progressView = findViewById<TextView>(R.id.text_view_progress)
        // The progress view is looked up with a null check, so a layout without it is skipped.
        progressView?.apply { isVisible = false }
    }

    companion object {
        const val TAG = "FooterItemView"
    }
}
