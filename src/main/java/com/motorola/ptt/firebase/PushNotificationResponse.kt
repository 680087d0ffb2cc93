/*
 * Open response type carrying a single operation string for push handling.
 */
package com.motorola.ptt.firebase

open class PushNotificationResponse(
    val operation: String
)
