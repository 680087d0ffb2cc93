/*
 * Converts TaskActivityEvidenceType to and from its Int ordinal, with static entry points for Java
 * callers.
 */
package com.motorola.ptt.schedule.task.model

import kotlin.jvm.JvmStatic

object TaskActivityEvidenceTypeConverter {
  @JvmStatic
  fun toInt(type: TaskActivityEvidenceType): Int {
    return type.ordinal
  }

  @JvmStatic
  fun fromInt(ordinal: Int): TaskActivityEvidenceType {
    return TaskActivityEvidenceType.FromOrdinal(ordinal)
  }

}
