/*
 * Holds one notification record, with equals, hashCode, copy and toString generated from all its
 * constructor fields.
 */
package com.motorola.ptt.notification.internal.model

/**
 * Every field has a default, so it can be built with no arguments; only description is read-only,
 * and text fields default to empty rather than null.
 */
data class NotificationsResponse(
        var id: Long? = null,
        var type: String = "",
        var status: String = "",
        var notificationDate: String = "",
        var eventDate: String = "",
        val description: String? = null,
        var workdayId: Long? = null,
        var taskId: Long? = null,
        var ufmi: String = "",
        var name: String = "",
        var offset: Int? = null,
        var workdayStartTime: String? = null,
        var workdayEndTime: String? = null,
        var timezone: String? = null)
