package com.motorola.ptt.bus.event

import com.motorola.ptt.schedule.task.model.TaskActivity

/**
 * Nests one data class holding a nullable task activity plus a status code and failure message,
 * both null unless given.
 */
class TaskActivityRxEvent {
    data class EventUpdateTaskActivity(
        val taskActivity: TaskActivity?,
        val statusCode: Int? = null,
        val failureMessage: String? = null,
    )
}
