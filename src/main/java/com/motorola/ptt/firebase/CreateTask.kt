/*
 * Holds the fields of a push notification payload whose type is "create-task".
 */
package com.motorola.ptt.firebase

data class CreateTask(
    val member: String?,
    val companyName: String?,
    val endDate: String?,
    val startDate: String?,
    val endTime: String?,
    val startTime: String?,
    val title: String?,
    val timezone: String?
) : PushNotificationResponse("create-task")
