/*
 * Read state of a notification, built from its server string by exact, case-sensitive name match,
 * with UNDEFINED for null or unknown names.
 */
package com.motorola.ptt.notification.internal.model

public enum class NotificationStatus {

    VISUALIZED,
    NOT_VISUALIZED,
    OTHER,
    UNDEFINED;

    companion object {
        private val fromName= (enumValues<NotificationStatus>()).map { Pair(it.name, it) }.toMap()
        operator fun invoke(name: String?): NotificationStatus {
            return name?.let { fromName[name] } ?: UNDEFINED
        }
    }

    object Converter {
        @JvmStatic
        fun toFormTheme(name: String?) = NotificationStatus(name)

        @JvmStatic
        fun toString(type: NotificationStatus?) = when (type) {
            null -> null
            UNDEFINED -> null
            else -> type.name
        }
    }
}
