/*
 * Groups an option's remote id, question id and local id, all nullable and null by default.
 */
package com.motorola.ptt.schedule.trade.survey.model

data class QuestionOptionUnique constructor(
        var remoteId: Long? = null,
        var questionId: Long? = null,
        var id: Long? = null
)
