/*
 * Records a geofence or GPS event for a task, linked by both local and remote task ids.
 */
package com.motorola.ptt.schedule.task.model

data class TaskLocationEvent(
  var id: Long? = null,
  var taskId: Long? = null,
  var taskRemoteId: Long? = null,
  var timestamp: Long? = null,
  var isPending: Boolean = false,
  var category: TaskLocationEventCategory = TaskLocationEventCategory.UNDEFINED
)
