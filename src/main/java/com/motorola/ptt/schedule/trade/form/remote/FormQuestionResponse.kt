/*
 * Converts one server question, with its nested option responses, into either a form-flow
 * FormQuestion or a survey-flow QuestionNew. Both conversions copy the same scalar fields, rename
 * id to remoteId and minValue and maxValue to minAnswerValue and maxAnswerValue, and wrap the raw
 * type string in FormQuestionType. Options are converted one by one through
 * FormQuestionOptionResponse.
 */
package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew

data class FormQuestionResponse(
    var id: Long,
    var title: String?,
    var description: String?,
    var isRequired: Boolean = false,
    var isActive: Boolean = true,
    var type: String?,
    var order: Int,
    var formQuestionOptions: List<FormQuestionOptionResponse>,
    var minValue: Double? = null,
    var maxValue: Double? = null,
    var parentOptionId: Long? = null
) {

    /**
     * This private helper is called only by toQuestionNew; it keeps the option order, and an empty
     * list maps to an empty list.
     */
    private fun List<FormQuestionOptionResponse>.toQuestionOptionsNew(): List<QuestionOptionNew>{
        return map { it.toQuestionOptionNew() }
    }

    /**
     * The form's remoteId is copied as remoteFormId; formId stays 0 until a local form id is
     * assigned.
     */
    fun toFormQuestion(form: Form): FormQuestion {
        // An empty option list gives emptyList(); otherwise each option is mapped in order, and
        // each gets formQuestionId 0L from toFormQuestionOption.
        return FormQuestion(
            description = description,
            formQuestionOptions = if (formQuestionOptions.isNullOrEmpty()) emptyList() else formQuestionOptions.map { it.toFormQuestionOption() },
            isRequired = isRequired,
            order = order,
            title = title,
            type = FormQuestionType(type),
            formId = 0L,
            remoteId = id,
            minAnswerValue = minValue,
            maxAnswerValue = maxValue,
            remoteParentOptionId = parentOptionId,
            remoteFormId = form.remoteId,
            isActive = isActive
        )
    }

    /**
     * With no theme item, themeName and remoteThemeId are both null.
     */
    fun toQuestionNew(themeItemResponse: ThemeItemResponse? = null): QuestionNew{
        // Unlike toFormQuestion, this takes no form and sets no form ids; a given theme item
        // supplies its name as themeName and its id as remoteThemeId.
        return QuestionNew(
            remoteId = id,
            order = order,
            title = title,
            description = description,
            type = FormQuestionType(type),
            themeName = themeItemResponse?.name,
            remoteThemeId = themeItemResponse?.id,
            isRequired = isRequired,
            minAnswerValue = minValue,
            maxAnswerValue = maxValue,
            remoteParentOptionId = parentOptionId,
            isActive = isActive,
            formQuestionOptions = formQuestionOptions.toQuestionOptionsNew()
        )
    }
}
