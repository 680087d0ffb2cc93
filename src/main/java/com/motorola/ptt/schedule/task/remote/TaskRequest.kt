/*
 * Mutable data holder for a task's activities, employee Int values, start and end dates and times,
 * tolerances and location settings.
 */
package com.motorola.ptt.schedule.task.remote

import java.util.TimeZone

/**
 * Both location flags default to whether pointOfSaleCode was passed to the constructor, and
 * timezone defaults to the JVM's default zone id at construction; reassigning pointOfSaleCode
 * later leaves the flags unchanged.
 */
data class TaskRequest (
        var activities: List<Activity> = emptyList(),
        var description: String? = null,
        var employees: List<Int> = emptyList(),
        var endDate: String? = null,
        var endTime: String? = null,
        var isEvidenceMandatory: Boolean = true,
        var locationTolerance: Int? = null,
        var pointOfSaleCode: String? = null,
        var isLocationEventEnabled: Boolean = pointOfSaleCode != null,
        var isStartLocationMandatory: Boolean = pointOfSaleCode != null,
        var startDate: String? = null,
        var startTime: String? = null,
        var timeTolerance: Int? = null,
        var timezone: String = TimeZone.getDefault().id,
        var title: String? = null
)
