/*
 * Holds one answer to a form question (text, selected ids and/or an image), with optional brand
 * and product ids.
 */
package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.workday.model.Evidence

data class SurveyData(
    var answerImage: Evidence? = null,
    var answer: String? = null,
    var answerIds: List<Long>? = null,
    var formQuestionId: Long? = null,
    var brandId: Long? = null,
    var productId: Long? = null,
)
