/*
 * Nests one data class with a success flag, an unread count defaulting to zero and a remote id
 * list defaulting to empty.
 */
package com.motorola.ptt.bus.event

class NotificationRxEvent {
    data class EventNotificationAction(
        val isSuccess: Boolean,
        val numberOfUnread: Int = 0,
        val remoteIds: List<Long> = listOf()
    )
}
