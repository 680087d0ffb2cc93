/*
 * Location event request holding a nullable category and a nullable timestamp.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskLocationEventRequest(
    var event: TaskLocationEventCategoryRequest?,
    var timestamp: Long?
)
