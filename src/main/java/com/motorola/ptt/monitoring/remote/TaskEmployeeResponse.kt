/*
 * Pairs an employee with a task from one status entry and flattens both into a TaskEmployee.
 */
package com.motorola.ptt.monitoring.remote

import com.motorola.ptt.monitoring.model.TaskEmployee
import com.motorola.ptt.schedule.task.model.TaskStatus

data class TaskEmployeeResponse(
    var employee: EmployeeResponse? = null,
    var task: TaskMonitoringResponse? = null
) {
    fun toTaskEmployee(): TaskEmployee {
        // Status text must match exactly, including case and spacing, so "working", "Done" or a
        // missing task all give UNDEFINED.
        val status = when (task?.status) {
            "Working" -> TaskStatus.WORKING
            "Late" -> TaskStatus.LATE
            "To do" -> TaskStatus.NEW
            "Completed" -> TaskStatus.DONE
            "Pending" -> TaskStatus.PENDING
            else -> TaskStatus.UNDEFINED
        }

        // A missing employee or task leaves the matching fields null.
        return TaskEmployee(
            taskStatus = status,
            taskName = task?.name,
            ufmi = employee?.ufmi,
            photoPath = employee?.photoUrl,
            employeeName = employee?.name
        )
    }
}
