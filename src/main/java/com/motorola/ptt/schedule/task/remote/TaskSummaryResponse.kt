/*
 * Mutable holder of a task's title, timezone, date and time strings, each null unless set.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskSummaryResponse(
    var endDate: String? = null,
    var startDate: String? = null,
    var startTime: String? = null,
    var endTime: String? = null,
    var timezone: String? = null,
    var title: String? = null
)
