/*
 * Turns a server form summary into one of two models. Form takes a caller-supplied date, posId and
 * local database id, while FormNew takes a date and a remotePosId. Every constructor field has a
 * default, so a summary with missing values can still be built, and the raw theme string is
 * wrapped in FormTheme in both conversions.
 */
package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormTheme

data class FormSummaryResponse(
    var id: Long? = null,
    var title: String? = null,
    var description: String? = null,
    var theme: String? = null,
    var isMandatory: Boolean? = null,
    var hasGoal: Boolean = false,
    var allowsMultipleAnswers: Boolean = true,
    var version: Int = 0
) {
    /**
     * The date, posId and dataBaseId values come from the caller because the summary does not
     * carry them; isSent always starts false.
     */
    fun toFormSummary(date: String? = null, posId: Long? = null, dataBaseId: Long? = null): Form {
        // isMandatory passes through unchanged, so a missing flag stays null in Form; the summary
        // id becomes remoteId, while dataBaseId becomes the local id.
        return Form(
            remoteId = id,
            title = title,
            date = date,
            description = description,
            isMandatory = isMandatory,
            theme = FormTheme(theme),
            isSent = false,
            posId = posId,
            hasGoal = hasGoal,
            allowsMultipleAnswers = allowsMultipleAnswers,
            version = version,
            id = dataBaseId
        )
    }

    fun toFormSummaryNew(date: String? = null, remotePosId: Long? = null): FormNew {
        // Here a null isMandatory becomes false, so a summary without that flag yields a FormNew
        // that is not mandatory; no local id or sent flag is set.
        return FormNew(
            remoteId = id,
            title = title,
            date = date,
            description = description,
            isMandatory = isMandatory ?: false,
            remotePosId = remotePosId,
            theme = FormTheme(theme),
            hasGoal = hasGoal,
            allowsMultipleAnswers = allowsMultipleAnswers,
            version = version
        )
    }
}
