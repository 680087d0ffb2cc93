/*
 * Reads location events by task or by pending flag (default true) and can empty the table, beyond
 * BaseDao's operations.
 */
package com.motorola.ptt.schedule.task.dao

import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.TaskLocationEvent

interface TaskLocationEventDao : BaseDao<TaskLocationEvent> {

    fun selectByTaskId(taskId: Long): List<TaskLocationEvent>

    fun selectPending(isPending: Boolean = true): List<TaskLocationEvent>

    fun clearTable()

}
