/*
 * Looks up TaskActivity rows by their own id or by owning task id, beyond BaseDao's operations.
 */
package com.motorola.ptt.schedule.task.dao

import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.TaskActivity

interface TaskActivityDao : BaseDao<TaskActivity> {

    fun selectById(id: Long?): TaskActivity?

    fun selectByTaskId(taskId: Long): List<TaskActivity>

}
