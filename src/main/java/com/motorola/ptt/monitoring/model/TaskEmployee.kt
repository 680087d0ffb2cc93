/*
 * Holds one employee's task status, task name and profile details, as built by
 * TaskEmployeeResponse.toTaskEmployee.
 */
package com.motorola.ptt.monitoring.model

import com.motorola.ptt.schedule.task.model.TaskStatus

data class TaskEmployee(
    var taskStatus: TaskStatus = TaskStatus.UNDEFINED,
    var taskName: String? = null,
    var ufmi: String? = null,
    var photoPath: String? = null,
    var employeeName: String? = null
)
