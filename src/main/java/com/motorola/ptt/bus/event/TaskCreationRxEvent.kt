package com.motorola.ptt.bus.event

import com.motorola.ptt.schedule.task.remote.TaskSummaryResponse

/**
 * Nests one data class holding a status code and a list of task summaries that is null unless
 * given.
 */
class TaskCreationRxEvent {
    data class EventCreateTask(
        val statusCode: Int,
        val createTaskSummary: List<TaskSummaryResponse>? = null,
    )
}
