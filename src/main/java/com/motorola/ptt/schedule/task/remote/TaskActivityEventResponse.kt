/*
 * Event response in which finishTime and evidence are strings, unlike the request's Long and
 * evidence object.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskActivityEventResponse(
    val id: Long? = null,
    val finishTime: String? = null,
    val evidence: String? = null,
    val activityId: Long? = null
)
