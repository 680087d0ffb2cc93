/*
 * Lists the activity statuses of a task and maps a stored ordinal back to its status.
 */
package com.motorola.ptt.schedule.task.model

enum class TaskActivityStatus {
  BLOCKED,
  UNCHECKED,
  CHECKED,
  FINISHED;

  object FromOrdinal {
    /**
     * Ordinals follow declaration order, so inserting or reordering constants changes what stored
     * values decode to.
     */
    private val ordinals: Map<Int, TaskActivityStatus> = values().associateBy { it.ordinal }
    operator fun invoke(ordinal: Int?): TaskActivityStatus {
      // A null or unmapped ordinal, such as 7, yields UNCHECKED instead of throwing.
      return ordinals[ordinal] ?: UNCHECKED
    }
  }
}
