package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

/** A header row managed by a [RecyclerView] adapter.  It shows the
 * theme name of the current [FormQuestion]; when the question has
 * no theme, the header collapses.
 */
class HeaderItemView(context: Context, surveyViewModel: SurveyViewModel) :
    SurveyItemView(context, surveyViewModel) {
    /**
     * Attaching the inflated layout to this view and giving it RecyclerView params lets the row
     * fill the list width.
     */
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.item_question_header, this).apply {
            layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT)
        }
    }

    // The strip's height from the layout, given back when a collapsed row is bound to a theme.
    private val backgroundHeight = findViewById<View>(R.id.item_background)?.layoutParams?.height

    companion object {
        const val TAG = "HeaderItemView"
        /**
         * DOWN_ROTATION and UP_ROTATION are unused here, since bind always hides the chevron.
         */
        const val DOWN_ROTATION = 90.0F
        const val UP_ROTATION = 270.0F
    }

    /** Shows the theme name; the chevron is always hidden and the theme text only when there is a theme */
    override fun bind(
        questions: List<FormQuestion>,
        position: Int
    ) {
        super.bind(questions, position)
        findViewById<TextView>(R.id.text_view_theme)?.apply {
            // A missing theme sets the text to null, which clears the field.
            text = currentQuestion?.theme?.name
        }

        // Collapse is decided by the theme id, not the name, so a theme with an id but no name
        // keeps a visible empty header.
        val themeVisibility = if (currentQuestion?.theme?.id == null) {
            findViewById<View>(R.id.item_background)?.apply {
                // Height 1 rather than 0 still leaves a one-pixel line.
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
