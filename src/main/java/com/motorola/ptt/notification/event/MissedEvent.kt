package com.motorola.ptt.notification.event

/**
 * A missed event kept by NotificationBoss until the missed notifications are cleared. The list
 * is only ever cleared in the code, so the type carries no fields.
 */
class MissedEvent
