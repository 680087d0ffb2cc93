/*
 * Suspend function that deletes the image file at the given path and logs it; a path with no file
 * is skipped.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import com.motorola.ptt.frameworks.logger.OLog

import java.io.File

internal class SurveyViewModelDeleteImagesClosure : suspend (String) -> Unit {
    override suspend fun invoke(imagePath: String) {
        val file = File(imagePath)
        if (file.exists()) {
            OLog.d("SurveyViewModel", "Delete Picture: $imagePath")
            file.delete()
        }
    }
}
