/*
 * Turns a portal reply into local workday models and, for one workday, into a time-ordered list of
 * WorkdayEvent records. getWorkdayEventsFromResponse finds the reply entry for the workday and
 * merges its logged operations with any client start, stop or interval times that have no
 * operation of their own. It then maps each operation to an event whose category, timestamp,
 * location and evidence come from that entry. Start and stop categories are refined by comparing
 * the client time with the scheduled time through the tolerance helpers, and every other operation
 * takes the fixed mapping in getEventType.
 */
package com.motorola.ptt.portal

import com.motorola.ptt.database.converters.LocationConverter
import com.motorola.ptt.schedule.FeaturesResponse
import com.motorola.ptt.schedule.workday.model.Evidence
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

data class PortalInfoResponse(
    val company : String,
    val workdays: List<WorkdayResponse>,
    val features: FeaturesResponse,
    val evidencesWorkdayUrl: String? = null
) {
    /**
     * Keeps the reply order; an empty workdays list yields an empty result.
     */
    fun getWorkdaysFromResponse(): List<Workday> {
        val workdayList = mutableListOf<Workday>()
        workdays.forEach {
            workdayList.add(it.workday)
        }
        return workdayList
    }

    /**
     * Returns an empty list when no entry matches workday.remoteId or the entry has no events;
     * otherwise the events come back sorted by timestamp, ascending.
     */
    fun getWorkdayEventsFromResponse(workday: Workday): List<WorkdayEvent> {
        // Matches on the server id, not the local id; if several entries share it, only the first
        // is used.
        val workdayEvent = workdays.firstOrNull { it.workdayId == workday.remoteId }?.let {
            val ev = it
            // Only the first event of the entry is read; any further events are ignored.
            val workEvent = ev.workdayEvent?.firstOrNull()
            workEvent?.let {
                // The suffix .000Z is a literal, so only strings with exactly that ending parse,
                // and they are read as UTC; SimpleDateFormat.parse throws ParseException for
                // anything else.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.getDefault()).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }

                // A mutable copy, so synthetic operations can be appended without changing the
                // response's own list.
                val operations = workEvent.workdayEventOperations.toMutableList()
                // Each flag stays true until an operation of that kind is found, so a client time
                // is only added when the server list lacks that kind; repeated operations of one
                // kind in the server list are all kept.
                var saveStart = true
                var saveStop = true
                var saveStartInterval = true
                var saveEndInterval = true

                operations.forEach {
                    when (it.operation) {
                        WorkdayOperation.Start.id -> {
                            saveStart = false
                        }

                        WorkdayOperation.Stop.id -> {
                            saveStop = false
                        }

                        WorkdayOperation.StartInterval.id -> {
                            saveStartInterval = false
                        }

                        WorkdayOperation.EndInterval.id -> {
                            saveEndInterval = false
                        }

                        else -> {

                        }
                    }
                }

                // Client times without a matching operation entry are added as synthetic operations
                if (saveStart) {
                    // Synthetic entries get id 0 and offset 0 and no message or evidence; a null
                    // client time adds nothing.
                    workEvent.startClientTime?.let { time ->
                        operations.add(
                            WorkdayEventOperation(
                                id = 0,
                                date = time,
                                operation = WorkdayOperation.Start.id,
                                message = null,
                                evidence = null,
                                offset = 0,
                                workdayEventId = workEvent.id
                            )
                        )
                    }
                }

                if (saveStop) {
                    workEvent.stopClientTime?.let { time ->
                        operations.add(
                            WorkdayEventOperation(
                                id = 0,
                                date = time,
                                operation = WorkdayOperation.Stop.id,
                                message = null,
                                evidence = null,
                                offset = 0,
                                workdayEventId = workEvent.id
                            )
                        )
                    }

                }

                if (saveStartInterval) {
                    workEvent.intervalStartTime?.let { time ->
                        operations.add(
                            WorkdayEventOperation(
                                id = 0,
                                date = time,
                                operation = WorkdayOperation.StartInterval.id,
                                message = null,
                                evidence = null,
                                offset = 0,
                                workdayEventId = workEvent.id
                            )
                        )
                    }

                }

                if (saveEndInterval) {
                    workEvent.intervalEndTime?.let { time ->
                        operations.add(
                            WorkdayEventOperation(
                                id = 0,
                                date = time,
                                operation = WorkdayOperation.EndInterval.id,
                                message = null,
                                evidence = null,
                                offset = 0,
                                workdayEventId = workEvent.id
                            )
                        )
                    }

                }

                // Example: server operations [Stop at 17:00] plus startClientTime 09:00 give a
                // synthetic Start, so the result is Start then Stop after sorting.
                operations.map {
                    val op = WorkdayOperation.FromId.get(it.operation)
                    if (op == null) {
                        // An operation id that WorkdayOperation.FromId does not know still yields
                        // an entry, built with the WorkdayEvent defaults.
                        WorkdayEvent()
                    } else {
                        val evidence = it.evidence

                        WorkdayEvent(
                            category = when (op) {
                                WorkdayOperation.Start -> {
                                    // Category is stored as the enum ordinal, so reordering
                                    // WorkdayEventCategory changes stored meanings; a null from
                                    // the tolerance check, returned when no tolerance is set,
                                    // falls back to the plain mapping.
                                    getWorkdayEventTimingStart(ev, workEvent, simpleDateFormat)?.ordinal ?: getEventType(op).ordinal
                                }
                                WorkdayOperation.Stop -> {
                                    getWorkdayEventTimingStop(ev, workEvent, simpleDateFormat)?.ordinal ?: getEventType(op).ordinal
                                }
                                else -> {
                                    getEventType(op).ordinal
                                }
                            },
                            timestamp = simpleDateFormat.parse(it.date).time,
                            location = when (op) {
                                WorkdayOperation.Start -> {
                                    LocationConverter.toLocation(workEvent.startLocation)
                                }

                                WorkdayOperation.Stop -> {
                                    LocationConverter.toLocation(workEvent.stopLocation)
                                }

                                else -> {
                                    // Start and Stop use their own event locations; every other
                                    // operation takes the workday entry's location.
                                    LocationConverter.toLocation(ev.location)
                                }
                            },
                            workdayId =  workday.id,
                            notes = it.message.orEmpty(),
                            offset = it.offset,
                            evidencePath = it.evidence,
                            workdayDate = workday.date,
                            remoteEvidence = evidence?.let { url ->
                                Evidence(
                                    data = "",
                                    type = try {
                                        // Type is the second dot-separated piece of the URL, e.g.
                                        // photo.jpg gives jpg; data is left empty and imagePath
                                        // keeps the full URL.
                                        url.split(".")[1]
                                    } catch (e: Error) {
                                        e.message ?: "Error"
                                    },
                                    imagePath = url)
                            }
                        )
                    }
                }.sortedBy { it.timestamp }
            } ?: listOf()
        }

        return workdayEvent ?: listOf()
    }

    /**
     * Total mapping from operation to default category; the when has no else branch, so a new
     * WorkdayOperation constant fails compilation until it is added here.
     */
    private fun getEventType(type: WorkdayOperation) = when (type) {
        WorkdayOperation.Start -> {
            WorkdayEventCategory.Start
        }

        WorkdayOperation.StartInterval -> {
            WorkdayEventCategory.StartInterval
        }

        WorkdayOperation.EndInterval -> {
            WorkdayEventCategory.EndInterval
        }

        WorkdayOperation.Stop -> {
            WorkdayEventCategory.End
        }

        WorkdayOperation.EndEarly -> {
            WorkdayEventCategory.EarlyEnd
        }

        WorkdayOperation.Skip -> {
            WorkdayEventCategory.Skip
        }

        WorkdayOperation.Delay -> {
            WorkdayEventCategory.DelayedStart
        }
    }


    /**
     * Returns null when the entry has no start tolerance, which tells the caller to use
     * getEventType; otherwise compares startClientTime with the scheduled start built from date,
     * startTime and the entry's timezone.
     */
    private fun getWorkdayEventTimingStart(response: WorkdayResponse, workEvent: WorkdayEventResponse, dateFormat: SimpleDateFormat) : WorkdayEventCategory? {
        return response.startTimeTolerance?.let { tolerance ->
            val startDate = DateUtils.buildDate(response.date, response.startTime, TimeZone.getTimeZone(response.timezone))
            // Milliseconds: client time minus scheduled start, so a late start gives a positive
            // diff.
            val diff = (dateFormat.parse(workEvent.startClientTime).time - startDate.time)
            val isOutTolerance = getIsOutOfTolerance(diff, tolerance)
            return if (isOutTolerance == WorkdayViewModel.WorkdayEventTiming.BEFORE.value || isOutTolerance == WorkdayViewModel.WorkdayEventTiming.AFTER.value) {
                WorkdayEventCategory.StartOutOfTolerance
            } else {
                WorkdayEventCategory.Start
            }
        }
    }

    /**
     * Same rule as the start check, applied to stopClientTime against the scheduled endTime and
     * endTimeTolerance.
     */
    private fun getWorkdayEventTimingStop(response: WorkdayResponse, workEvent: WorkdayEventResponse, dateFormat: SimpleDateFormat) : WorkdayEventCategory? {
        return response.endTimeTolerance?.let { tolerance ->
            val endDate = DateUtils.buildDate(response.date, response.endTime, TimeZone.getTimeZone(response.timezone))
            val diff = (dateFormat.parse(workEvent.stopClientTime).time - endDate.time)
            val isOutTolerance = getIsOutOfTolerance(diff, tolerance)

            return if (isOutTolerance == WorkdayViewModel.WorkdayEventTiming.BEFORE.value || isOutTolerance == WorkdayViewModel.WorkdayEventTiming.AFTER.value) {
                WorkdayEventCategory.EndOutOfTolerance
            } else {
                WorkdayEventCategory.End
            }
        }
    }

    /**
     * Tolerance is compared directly with the millisecond diff; only strictly greater magnitudes
     * count, and both BEFORE and AFTER lead callers to the out-of-tolerance category.
     */
    private fun getIsOutOfTolerance(diff: Long, tolerance: Int): Int {
        // Example: tolerance 300000, diff 400000 gives BEFORE; diff -300000 equals the tolerance
        // and gives NOTHING.
        return if ((diff > 0 && abs(diff) > tolerance)) { //BEFORE
            WorkdayViewModel.WorkdayEventTiming.BEFORE.value
        } else if (diff < 0 && abs(diff) > tolerance) { //AFTER
            WorkdayViewModel.WorkdayEventTiming.AFTER.value
        } else {
            WorkdayViewModel.WorkdayEventTiming.NOTHING.value
        }
    }

}
