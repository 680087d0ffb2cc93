/*
 * Holds a named theme linked to a form by formId, every field nullable.
 */
package com.motorola.ptt.schedule.trade.survey.model

data class ThemeItemNew(
        var id: Long? = null,
        var name: String? = null,
        var formId: Long? = null,
        var remoteId: Long? = null
)
