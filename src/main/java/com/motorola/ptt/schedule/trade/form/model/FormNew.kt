/*
 * Holds one form with its surveys and theme items, plus constants naming a database table and some
 * of its columns.
 */
package com.motorola.ptt.schedule.trade.form.model

import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew

/**
 * Every property has a default, so a no-argument instance is valid: theme UNDEFINED, multiple
 * answers allowed, version 0, and empty lists. Equality also compares the survey and theme item
 * lists.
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
) {
    companion object {
        const val TABLE_NAME = "form_new"
        const val COLUMN_ID = "id"
        const val COLUMN_REMOTE_ID = "remote_id"
        const val COLUMN_DATE = "date"
        const val COLUMN_IS_SENT = "is_sent"
        /**
         * This constant's name omits "remote", but it holds the column for remotePosId.
         */
        const val COLUMN_POS_ID = "remote_pos_id"
        const val COLUMN_THEME = "theme"
    }
}
