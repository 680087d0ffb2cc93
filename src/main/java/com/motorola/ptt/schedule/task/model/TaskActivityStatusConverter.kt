/*
 * Converts TaskActivityStatus to and from a nullable Int ordinal. Null encodes to null, and null
 * decodes to UNCHECKED.
 */
package com.motorola.ptt.schedule.task.model

import kotlin.jvm.JvmStatic

object TaskActivityStatusConverter {
  @JvmStatic
  fun toInt(status: TaskActivityStatus?): Int? {
    return status?.ordinal
  }

  @JvmStatic
  fun fromInt(ordinal: Int?): TaskActivityStatus {
    return TaskActivityStatus.FromOrdinal(ordinal)
  }
}
