/*
 * Builds the request body one question per call. Each call reads the question's answer and either
 * encodes an image file as base64 evidence or maps the selected options to their remote ids. It
 * then fills the theme field from the form and appends the result to the caller-owned surveyData
 * list. Entries are only ever appended, so their order follows the order of calls.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.form.remote.SurveyData
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.workday.model.Evidence

import ezvcard.util.org.apache.commons.codec.binary.Base64

/**
 * Turns one question into a SurveyData and adds it to the shared surveyData list. Callers must not
 * run several of these on the same list at once, since ArrayList is not synchronized.
 */
class SurveyRepositoryToRequestClosure(private val form: FormNew,
                                          private val surveyData: ArrayList<SurveyData>,
                                          private val repository: SurveyRepository,
                                          private val surveyNew: SurveyNew) : suspend (QuestionNew) -> Unit {

    override suspend fun invoke(qn: QuestionNew) {
        // A fresh SurveyData is made for each question. A question whose answer and remoteThemeId
        // are both null still adds an entry, with only formQuestionId set.
        val data = SurveyData()

        // An answer is tried first as an image file path, then as option ids, then as plain text.
        qn.answer?.let { answer ->
            val imageBytes = repository.readFileBytesOrNull(answer)

            // When the file can be read, the answer string is used as its path and is also kept as
            // the Evidence name.
            imageBytes?.let { imageBytes ->
                val base64 = Base64.encodeBase64String(imageBytes)
                data.answerImage = Evidence(base64, "jpg", answer)
            } ?: run {
                val answerSelectedFromOption = repository.optionsFromAnswer(answer)
                // Options are sent by their remoteIds. Free text is sent only when no options
                // match.
                if (answerSelectedFromOption.isNullOrEmpty()) {
                    data.answer = answer
                } else {
                    // For example, two matching options with remoteIds 7 and 9 give answerIds [7,
                    // 9], and answer stays unset.
                    data.answerIds = answerSelectedFromOption.map { it.remoteId }
                }
            }
        }

        // The theme id goes into productId or brandId depending on the form theme; any other theme
        // clears both.
        qn.remoteThemeId?.let {
            // A question with no remoteThemeId skips this block entirely, leaving productId and
            // brandId at their SurveyData defaults.
            when (form.theme) {
                FormTheme.PRODUCT -> data.productId = it
                FormTheme.BRAND -> data.brandId = it
                else -> {
                    data.brandId = null
                    data.productId = null
                }
            }
        }

        data.formQuestionId = qn.remoteId
        surveyData.add(data)
    }

}
