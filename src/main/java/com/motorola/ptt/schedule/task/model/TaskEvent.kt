/*
 * Holds one status change of a task, with optional text or photo evidence and a pending flag, and
 * makes events sortable.
 */
package com.motorola.ptt.schedule.task.model

import com.motorola.ptt.util.compareTo

data class TaskEvent(
  var id: Long? = null,
  var remoteId: Long? = null,
  var timestamp: Long? = null,
  var status: TaskStatus = TaskStatus.UNDEFINED,
  var textEvidence: String? = null,
  var photoEvidence: String? = null,
  var pending: Boolean? = false,
  var taskId: Long? = null,
  var remoteTaskId: Long? = null
): Comparable<TaskEvent>{
  // Events are ordered by timestamp first, then by status order
  private fun comparable() = timestamp to status.order
  override fun compareTo(other: TaskEvent): Int {
    // This compares pairs with the compareTo extension imported from util. WORKING and PENDING
    // both have order 2, so they do not break a timestamp tie between each other.
    return comparable().compareTo(other.comparable())
  }
}
