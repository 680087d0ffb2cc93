/*
 * Defines task statuses, each with a lookup string and a sort order. A stored string or ordinal
 * resolves back to a status, and unknown input becomes UNDEFINED.
 */
package com.motorola.ptt.schedule.task.model

enum class TaskStatus (
  val string: String,
  val order: Int
) {
  UNDEFINED("UNDEFINED", -1),
  NEW("NEW", 0),
  WORKING("WORKING", 2),
  DONE("DONE", 3),
  /**
   * PENDING shares order 2 with WORKING, so sorting by order alone cannot tell them apart.
   */
  PENDING("PENDING", 2),
  LATE("LATE", 1);

  object FromString {
    private val strings: Map<String, TaskStatus> = values().associateBy { it.string }
    operator fun invoke(string: String?): TaskStatus {
      return strings[string] ?: UNDEFINED
    }
  }

  object FromOrdinal {
    /**
     * The keys are declaration positions, not the order field. PENDING is ordinal 4 even though
     * its order is 2.
     */
    private val ordinals: Map<Int, TaskStatus> = values().associateBy { it.ordinal }
    operator fun invoke(ordinal: Int?): TaskStatus {
      return ordinals[ordinal] ?: UNDEFINED
    }
  }
}
