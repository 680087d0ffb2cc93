/*
 * Error payload with a nullable code and description, plus absence, task id, error and task
 * summary lists that default to empty, not null.
 */
package com.motorola.ptt.schedule.task.remote

import com.motorola.ptt.schedule.absence.api.AbsenceResponse

data class TaskErrorBody(
    var code: Int? = null,
    var description: String? = null,
    var absences: List<AbsenceResponse> = listOf(),
    var tasks: List<Long> = listOf(),
    var errors: List<ErrorResponse> = listOf(),
    var tasksDetails: List<TaskSummaryResponse> = listOf()
)
