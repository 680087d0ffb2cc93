/*
 * Request body for the dismiss endpoint, listing remote notification ids.
 */
package com.motorola.ptt.notification.internal.model

data class NotificationDismissRequest(
    val notifications: List<Long> = emptyList()
)
