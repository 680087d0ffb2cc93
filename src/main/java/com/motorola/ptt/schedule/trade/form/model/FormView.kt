/*
 * Pairs a FormNew with its survey views and theme items so that they can be merged back into it.
 */
package com.motorola.ptt.schedule.trade.form.model

import com.motorola.ptt.schedule.trade.survey.model.SurveyView
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew

data class FormView(
    val formNew: FormNew,
    var surveyViews: List<SurveyView> = emptyList(),
    var themeItems: List<ThemeItemNew> = emptyList()
) {
    val form: FormNew
        get() = formNew.apply {
            surveys = surveyViews.map { it.survey }
            this.themeItems = this@FormView.themeItems
        }
}
