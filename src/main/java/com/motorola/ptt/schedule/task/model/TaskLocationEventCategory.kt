/*
 * Enumerates location event categories and converts each one to and from its name or numeric
 * order. Converter gives Java callers static name conversions and delegates to the companion
 * lookups. Any unknown input falls back to UNDEFINED.
 */
package com.motorola.ptt.schedule.task.model

enum class TaskLocationEventCategory(val order: Int?) {
  GPS_OFF(-2),
  ENTER_GEOFENCE(-1),
  /**
   * UNDEFINED has a null order, so fromOrder maps a null order to it.
   */
  UNDEFINED(null),
  DWELL(0),
  EXIT_GEOFENCE(1),
  GPS_ON(2);

  object Converter {
    @JvmStatic
    fun fromString(name: String?): TaskLocationEventCategory {
      return TaskLocationEventCategory(name)
    }

    @JvmStatic
    fun toString(formStatus: TaskLocationEventCategory?): String {
      // Null and UNDEFINED both encode as the UNDEFINED name, so decoding gives UNDEFINED back.
      return if (formStatus == null || formStatus == UNDEFINED) UNDEFINED.name
      else formStatus.name
    }
  }

  companion object {
    private val fromName: Map<String, TaskLocationEventCategory> = values().associateBy { it.name }
    private val fromOrder: Map<Int?, TaskLocationEventCategory> = values().associateBy { it.order }

    operator fun invoke(name: String?): TaskLocationEventCategory {
      // An unknown name, such as "GPS", yields UNDEFINED.
      return fromName[name] ?: UNDEFINED
    }

    operator fun invoke(order: Int?): TaskLocationEventCategory {
      // Order -2 yields GPS_OFF, while an unmapped order such as 3 yields UNDEFINED.
      return fromOrder[order] ?: UNDEFINED
    }
  }
}
