/*
 * Reads task events by owning task or by pending flag, which defaults to true, beyond BaseDao's
 * operations.
 */
package com.motorola.ptt.schedule.task.dao

import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.TaskEvent

interface TaskEventDao : BaseDao<TaskEvent> {

    fun selectByTask(taskId: Long?): List<TaskEvent>

    fun selectPendingTaskEvents(pending: Boolean = true): List<TaskEvent>

}
