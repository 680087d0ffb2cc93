/*
 * Base for survey question rows that stores the question picked by bind from a list and an index.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context

import androidx.constraintlayout.widget.ConstraintLayout

import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

abstract class SurveyItemView constructor(
    context: Context,
    val surveyViewModel: SurveyViewModel
) : ConstraintLayout(context) {

    companion object {
        const val TAG = "SurveyItemView"
    }

    var currentQuestion: FormQuestion? = null

    open fun bind(questions: List<FormQuestion>, position: Int) {
        // An index outside the list throws instead of leaving the question null.
        currentQuestion = questions[position]
    }
}
