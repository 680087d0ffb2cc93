/*
 * Body of the workday-event PUT calls, pairing an operation string with the event it carries.
 */
package com.motorola.ptt.schedule.workday.model

data class RequestWorkdayEvent(
    var operation: String? = null,
    var data: WorkdayEvent? = null
)
