/*
 * Suspend callback run once for each new-format survey being discarded. It forwards the survey to
 * the view model's deleteRelatedImages, using the SurveyNew overload.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import com.motorola.ptt.schedule.trade.survey.model.SurveyNew

/**
 * Deletes the image files tied to each new-format draft being discarded.
 */
internal class SurveyViewModelDiscardAllDraftsNewClosure(
    private val model: SurveyViewModel
) : suspend (SurveyNew) -> Unit {
    override suspend fun invoke(formNew: SurveyNew) {
        model.deleteRelatedImages(formNew)
    }
}
