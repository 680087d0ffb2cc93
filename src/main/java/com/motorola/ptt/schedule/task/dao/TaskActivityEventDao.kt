/*
 * Room queries over task_activity_event rows keyed by activityId.
 */
package com.motorola.ptt.schedule.task.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.TaskActivityEvent

@Dao
interface TaskActivityEventDao : BaseDao<TaskActivityEvent> {

    /**
     * Newest creationDate first, at most 2000 rows.
     */
    @Query("select * from task_activity_event where activityId = :activityId order by creationDate desc limit 2000")
    fun selectByActivityId(activityId: Long): List<TaskActivityEvent>

    /**
     * At most one row: this activity's highest-id event with the given pending flag.
     */
    @Query("select * from task_activity_event where id = (select max(id) from task_activity_event where pending = :pending and activityId = :activityId group by activityId)")
    fun selectPendingTaskActivityEvents(activityId: Long, pending: Boolean = true): List<TaskActivityEvent>

    /**
     * One row per activity, its highest-id event with the given flag; a later non-pending event
     * does not hide an earlier pending one.
     */
    @Query("select * from task_activity_event where id in (select max(id) from task_activity_event where pending = :pending group by activityId)")
    fun selectPendingTaskActivityEvents(pending: Boolean = true): List<TaskActivityEvent>

}
