/*
 * Mutable holder for a question's editable fields; every property has a default, so instances can
 * be built partially.
 */
package com.motorola.ptt.schedule.trade.survey.model

data class UpdateQuestion(
    var id: Long? = null,
    var title: String? = null,
    var description: String? = null,
    var minAnswerValue: Double? = null,
    var maxAnswerValue: Double? = null,
    var isRequired: Boolean = false,
    var numOfChildren: Long = 0,
    var order: Int? = null
)
