/*
 * Turns a server task payload, whose fields may all be null, into a Task model with its activities
 * and status events. getTaskFromResponse is the entry point: it first sets the shared formatter to
 * UTC, then builds the task, calling the two private helpers for each activity and for the first
 * event response. After building, it gives every activity event a next status based on the task's
 * status and copies the last one onto its activity. The helpers parse timestamps with that same
 * formatter, so they rely on getTaskFromResponse having set its time zone first.
 */
package com.motorola.ptt.schedule.task.remote

import com.motorola.ptt.database.converters.LocationConverter
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class TaskResponse(
        val id: Long? = null,
        val member: String? = null,
        val title: String? = null,
        val description: String? = null,
        val location: String? = null,
        val locationTolerance: Int? = null,
        val startDate: String? = null,
        val startTime: String? = null,
        val endDate: String? = null,
        val endTime: String? = null,
        val scheduleStartDate: String? = null,
        val scheduleStartTime: String? = null,
        val scheduleEndDate: String? = null,
        val scheduleEndTime: String? = null,
        val timezone: String? = null,
        val pointOfSaleId: Long? = null,
        val isLocationEventEnabled: Boolean = false,
        val isStartLocationMandatory: Boolean = false,
        val activities: List<TaskActivityResponse>? = null,
        val taskEvents: List<TaskEventResponse>? = null,
        val isEvidenceMandatory: Boolean = false,
) {

    /**
     * The trailing Z is quoted, so it is matched as literal text and not read as an offset. The
     * UTC zone set at the start of getTaskFromResponse is what makes parsed times UTC. A malformed
     * string makes parse throw.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

    fun getTaskFromResponse(): Task {
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Each part is chosen on its own, so a schedule date can be paired with a plain time when
        // only one schedule field is sent.
        val startTimeUsed = scheduleStartTime ?: startTime
        val startDateUsed = scheduleStartDate ?: startDate
        val endTimeUsed = scheduleEndTime ?: endTime
        val endDateUsed = scheduleEndDate ?: endDate

        // Start and end timestamps use the task's named time zone, or the device default when none
        // is sent. Only the first entry of taskEvents is expanded into events.
        val task = Task(
                remoteId = this.id,
                title = title ?: "Task",
                date = startDate,
                description = description,
                location = LocationConverter.toLocation(this.location),
                locationTolerance = locationTolerance,
                startTimestamp = DateUtils.buildDate(startDateUsed, startTimeUsed, timezone?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()).time,
                endTimestamp = DateUtils.buildDate(endDateUsed, endTimeUsed, timezone?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()).time,
                timezone = timezone,
                remotePosId = pointOfSaleId,
                isStartLocationMandatory = isStartLocationMandatory,
                isLocationEventEnabled = isLocationEventEnabled,
                activities = activities?.map { getTaskActivityFromResponse(it) } ?: emptyList(),
                events = taskEvents?.firstOrNull()?.let { getTaskEventFromResponse(it) } ?: emptyList(),
                isEvidenceMandatory = isEvidenceMandatory,

                )

        // If the task is NEW, every event is marked BLOCKED. Otherwise an event counts as CHECKED
        // only once it has a finish timestamp.
        task.activities.forEach { activity ->
            activity.events.forEach { event ->
                event.nextActivityStatus = when (task.taskStatus) {
                    TaskStatus.NEW -> TaskActivityStatus.BLOCKED
                    else -> if (event.finishTimestamp == null) {
                        TaskActivityStatus.UNCHECKED
                    } else {
                        TaskActivityStatus.CHECKED
                    }
                }
            }
            // The activity takes the status of its last event. An activity with no events keeps
            // the status it was built with.
            activity.events.lastOrNull()?.nextActivityStatus?.let {
                activity.status = it
            }
        }

        return task
    }

    /**
     * The evidence type is resolved once per activity and applies to every event in it. A missing
     * activityEvents list yields an activity with no events.
     */
    private fun getTaskActivityFromResponse(activityResponse: TaskActivityResponse): TaskActivity {
        val evidenceType = TaskActivityEvidenceType.FromName(activityResponse.evidenceType)
        return TaskActivity(
                remoteId = activityResponse.id,
                remoteTaskId = id,
                description = activityResponse.description,
                evidenceType = evidenceType,
                events = activityResponse.activityEvents?.map {
                    TaskActivityEvent(
                            remoteId = it.id,
                            finishTimestamp = it.finishTime?.let { date -> dateFormat.parse(date)?.time },
                            remoteActivityId = it.activityId,
                            evidence = when (evidenceType) {
                                // With NONE, evidence sent by the server is dropped. PHOTO and
                                // TEXT turn missing evidence into an empty string.
                                TaskActivityEvidenceType.NONE -> null
                                TaskActivityEvidenceType.PHOTO -> TaskActivityEvidence(
                                        type = TaskActivityEvidenceType.PHOTO,
                                        evidence = it.evidence ?: "")
                                TaskActivityEvidenceType.TEXT -> TaskActivityEvidence(
                                        type = TaskActivityEvidenceType.TEXT, evidence = it.evidence ?: "")
                            }
                    )
                } ?: emptyList()
        )
    }

    /**
     * Expands one event response into up to three TaskEvents, one per stage: WORKING carries the
     * selfie, DONE carries nothing, PENDING carries the photo and the observation text. A stage is
     * kept if it has a timestamp or if its status string equals the response status. For example,
     * with only startTime set and a status matching PENDING, the result is WORKING with a parsed
     * time, then PENDING with a null time.
     */
    private fun getTaskEventFromResponse(eventResponse: TaskEventResponse): List<TaskEvent> {
        return listOf(
                Triple(eventResponse.startTime, TaskStatus.WORKING, eventResponse.selfieEvidence),
                Triple(eventResponse.finishTime, TaskStatus.DONE, null),
                Triple(eventResponse.evidenceTimestamp, TaskStatus.PENDING, eventResponse.photoEvidence),
        ).filter { (timestamp, status, _) ->
            // keep entries that have a timestamp or match the current status
            status.string == eventResponse.status || timestamp != null
        }.map { (timestamp, status, photoEvidence) ->
            TaskEvent(
                    remoteId = eventResponse.id,
                    timestamp = timestamp?.let { dateFormat.parse(it)?.time },
                    status = status,
                    textEvidence = if (status == TaskStatus.PENDING) eventResponse.observation else null,
                    photoEvidence = photoEvidence,
                    remoteTaskId = this.id
            )
        }
    }
}
