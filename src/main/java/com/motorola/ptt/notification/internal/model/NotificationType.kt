/*
 * Kinds of notification, each chosen from its server string by exact name match, with UNDEFINED
 * for null or unknown names. NotificationResponse.getDescription picks a message template for each
 * kind.
 */
package com.motorola.ptt.notification.internal.model

enum class NotificationType {

    WORKDAY_START_DELAYED,
    WORKDAY_STOP_DELAYED,
    WORKDAY_OBSERVATION,
    WORKDAY_SKIP,
    WORKDAY_DELAY,
    WORKDAY_END_EARLY,

    TASK_START_DELAYED,
    TASK_STOP_DELAYED,
    TASK_PENDING,
    TASK_DONE_INCOMPLETED,
    TASK_STARTED_OUT_OF_RANGE,
    OUT_OF_RANGE,

    TURN_OFF_GPS,
    BLOCKED_GPS,
    TURN_OFF_CONNECTION,

    OTHER,
    UNDEFINED,
    /**
     * OTHER, UNDEFINED and INTERNAL_HEADER have no template in getDescription and get its generic
     * error text.
     */
    INTERNAL_HEADER;

    companion object {
        private val fromName= (enumValues<NotificationType>()).map { Pair(it.name, it) }.toMap()
        operator fun invoke(name: String?): NotificationType {
            return name?.let { fromName[name] } ?: UNDEFINED
        }
    }

    object Converter {
        @JvmStatic
        fun toFormTheme(name: String?) = NotificationType(name)

        @JvmStatic
        fun toString(type: NotificationType?) = when (type) {
            null -> null
            UNDEFINED -> null
            else -> type.name
        }
    }
}
