/*
 * Stores TaskStatus as its ordinal and reads it back, with unknown ordinals becoming UNDEFINED.
 */
package com.motorola.ptt.schedule.task.model

import kotlin.jvm.JvmStatic

object TaskStatusConverter {
  @JvmStatic
  fun toInt(status: TaskStatus): Int {
    return status.ordinal
  }

  @JvmStatic
  fun fromInt(ordinal: Int): TaskStatus {
    return TaskStatus.FromOrdinal(ordinal)
  }

}
