/*
 * Activity response carrying a task id, description, evidence type and a list of recorded events;
 * every field defaults to null.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskActivityResponse(
    val id: Long? = null,
    val taskId: Long? = null,
    val description: String? = null,
    val evidenceType: String? = null,
    val activityEvents: List<TaskActivityEventResponse>? = null
)
