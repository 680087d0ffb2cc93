/*
 * Maps one answer option from the server into the form-flow FormQuestionOption or the survey-flow
 * QuestionOptionNew, copying id as remoteId.
 */
package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew

data class FormQuestionOptionResponse(
    var id: Long,
    var description: String?,
    var isActive: Boolean,
    var order: Int
) {
    /**
     * The response carries no question id, so formQuestionId is set to 0L, and the other fields
     * are copied unchanged.
     */
    fun toFormQuestionOption(): FormQuestionOption{
        return FormQuestionOption(
            description = description,
            order = order,
            remoteId = id,
            formQuestionId = 0L,
            isActive = isActive
        )
    }

    fun toQuestionOptionNew(): QuestionOptionNew {
        return QuestionOptionNew(
            remoteId = id,
            description = description,
            order = order,
            isActive = isActive
        )
    }
}
