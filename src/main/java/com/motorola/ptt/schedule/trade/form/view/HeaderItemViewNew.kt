package com.motorola.ptt.schedule.trade.form.view

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

/** A header row managed by a [RecyclerView] adapter.  It shows the
 * theme name of the current [QuestionPagedView]; when the question has
 * no remote theme, the header collapses.
 */
class HeaderItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel
) : SurveyItemViewNew(surveyActivity, surveyViewModel) {
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.item_question_header, this).apply {
            layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
        }
    }

    // The strip's height from the layout, given back when a collapsed row is bound to a theme.
    private val backgroundHeight = findViewById<View>(R.id.item_background)?.layoutParams?.height

    companion object {
        const val TAG = "HeaderItemViewNew"
    }

    override fun bind(
        questionView: QuestionPagedView,
        position: Int
    ) {
        super.bind(questionView, position)
        // Does nothing if the base bind left no current question, so the row keeps its old text
        // and visibility.
        currentQuestionView?.let { questionView ->
            findViewById<TextView>(R.id.text_view_theme)?.apply {
                text = questionView.questionNew.themeName
            }

            // Collapse is decided by the remote theme id, not by themeName.
            val themeVisibility = if (questionView.questionNew.remoteThemeId == null) {
                findViewById<View>(R.id.item_background)?.apply {
                    // Setting the height to 1 pixel flattens the row.
                    layoutParams?.height = 1
                }
                GONE
            } else {
                backgroundHeight?.let { findViewById<View>(R.id.item_background)?.layoutParams?.height = it }
                VISIBLE
            }
            findViewById<ImageView>(R.id.image_view_chevron)?.apply {
                visibility = GONE
            }
            findViewById<TextView>(R.id.text_view_theme)?.apply {
                visibility = themeVisibility
            }
        }
    }

}
