package com.motorola.ptt.schedule.trade.form.model

import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew

/**
 * Every property is a mutable var with a default, so an empty FormNew() is valid: ids and text
 * null, theme UNDEFINED, lists empty, and multiple answers allowed.
 */
data class FormNew(
        var id: Long? = null,

        var remoteId: Long? = null,

        var date: String? = null,

        var title: String? = null,

        var description: String? = null,

        var isMandatory: Boolean = false,

        var isSent: Boolean = false,

        var remotePosId: Long? = null,

        var theme: FormTheme = FormTheme.UNDEFINED,

        var hasGoal: Boolean = false,

        var allowsMultipleAnswers: Boolean = true,

        var version: Int = 0,

        var surveys: List<SurveyNew> = emptyList(),

        var themeItems: List<ThemeItemNew> = emptyList()
)
