/*
 * Per-form callback used while discarding older-format drafts. It only forwards the form to the
 * view model and must be invoked from a coroutine.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import com.motorola.ptt.schedule.trade.form.model.Form

/**
 * Deletes the image files linked to each draft form being discarded.
 */
internal class SurveyViewModelDiscardAllDraftsClosure(
    private val model: SurveyViewModel
) : suspend (Form) -> Unit {
    override suspend fun invoke(form: Form) {
        model.deleteRelatedImages(form)
    }
}
