/*
 * Backs the workday screens by checking scheduled times against the clock, building intents and
 * keeping an in-memory copy of the workday list. workdayTolerance turns the gap between a
 * scheduled start or end and now into a timing code. intentToProgressActivity and launchMapIntent
 * only build intents. addWorkdayEvent saves an event and merges it into the workday and the
 * observed list. addPreviewItems builds a timeline that mixes recorded events with placeholder
 * ones; both it and addWorkdayEvent set currentWorkday. The companion pads a list of workdays to
 * seven days.
 */
package com.motorola.ptt.schedule.workday.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.repository.WorkdayEventRepository
import com.motorola.ptt.schedule.workday.repository.WorkdayRepository
import com.motorola.ptt.schedule.workday.view.WorkdayProgressActivity
import com.motorola.ptt.util.DateUtils
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class WorkdayViewModel (application: Application) : AndroidViewModel(application) {

    private val workdayRepository: WorkdayRepository = WorkdayRepository(application)
    private val workdayEventRepository: WorkdayEventRepository = WorkdayEventRepository(application)
    /**
     * addWorkdayEvent replaces the entry at index 0 of this list and posts the result; it posts
     * nothing while the list has no value.
     */
    private var workdayLiveData: MutableLiveData<List<Workday>> = MutableLiveData()
    /**
     * Written by addWorkdayEvent and addPreviewItems.
     */
    private var currentWorkday: Workday? = null

    /**
     * diff is scheduled minus now, in minutes. A positive diff beyond tolerance means now is early
     * and gives BEFORE (-1), and a negative one means late and gives AFTER (1). A null diff or a
     * gap equal to tolerance gives NOTHING. Example: with tolerance 15, a diff of 20 gives BEFORE,
     * -16 gives AFTER and 15 gives NOTHING.
     */
    private fun isOutOfTolerance(diff: Long?, tolerance: Int): Int {
        return if (diff != null && diff > 0 && kotlin.math.abs(diff) > tolerance) {
            WorkdayEventTiming.BEFORE.value
        } else if (diff != null && diff < 0 && kotlin.math.abs(diff) > tolerance) {
            WorkdayEventTiming.AFTER.value
        } else {
            WorkdayEventTiming.NOTHING.value
        }
    }
    /**
     * Only Start and End are checked. A missing tolerance returns NOTHING at once. A missing
     * scheduled time leaves diff null, which also ends in NOTHING.
     */
    fun workdayTolerance(workday: Workday, workdayEventCategory: WorkdayEventCategory): Int? {
        OLog.d(TAG, "Checking if workday $workday with ${workdayEventCategory.name} is out of tolerance")
        val diff: Long?
        val tolerance: Int
        when (workdayEventCategory) {
            WorkdayEventCategory.Start -> {
                tolerance = workday.startTimeTolerance ?: return WorkdayEventTiming.NOTHING.value
                diff = (workday.startTime?.let {
                    // Positive while the scheduled moment is still ahead of the current time.
                    Date(it).time - Calendar.getInstance().time.time
                })
            }
            WorkdayEventCategory.End -> {
                tolerance = workday.endTimeTolerance ?: return WorkdayEventTiming.NOTHING.value
                diff = (workday.endTime?.let {
                    Date(it).time - Calendar.getInstance().time.time
                })
            }
            else -> {
                OLog.d(TAG, "Invalid Category")
                return WorkdayEventTiming.NOTHING.value
            }
        }
        // The conversion truncates toward zero, so 15 minutes 59 seconds late becomes -15 and
        // stays within a tolerance of 15.
        val diffTime = diff?.let { TimeUnit.MILLISECONDS.toMinutes(it) }
        return isOutOfTolerance(diffTime, tolerance)
    }

    /*
    * Builds the intent that opens the workday progress screen
    */
    fun intentToProgressActivity(workdayEvent: WorkdayEvent, workday: Workday): Intent {
        OLog.d(TAG, "Calling startWorkday")
        val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val intent = Intent(getApplication(), WorkdayProgressActivity::class.java)
        val cal = Calendar.getInstance()
        // The event timestamp must be non-null, or this cast throws.
        cal.timeInMillis = workdayEvent.timestamp as Long

        currentWorkday?.events?.toMutableList()?.add(workdayEvent)
        intent.putExtra("extra_workday_category", workdayEvent.category as Serializable?)

        // Passes only the event's hour and minute, formatted in the device locale.
        intent.putExtra(
            "extra_time_workday",
            dateFormat.format(cal.time)
        )

        // add workday value to intent
        intent.putExtra("extra_workday_value", Gson().toJson(workday))

        // The workday and event go in as Gson JSON strings, so the receiving screen must parse
        // them back with matching types.
        intent.putExtra("extra_workday_event", Gson().toJson(workdayEvent))

        return intent
    }

    fun addWorkdayEvent(workdayEvent: WorkdayEvent, workday: Workday) {

        val updatedList = workdayLiveData.value?.toMutableList()
        var mutableMutableList: MutableList<WorkdayEvent> = mutableListOf()

        // The event is stored through the repository before the in-memory copies change.
        workdayEventRepository.addWorkdayEvent(workday, workdayEvent)

        if(workday.events != null) {
            mutableMutableList= workday.events?.toMutableList()!!
            mutableMutableList.add(workdayEvent)
            // Keeps the events ordered by id after the new one is added at the end.
            if(mutableMutableList.size > 1)
                mutableMutableList.sortBy { it.id }

            // filter duplicated values
            val distinctList = mutableMutableList.distinctBy{ it.id}
        } else {
            mutableMutableList.add(workdayEvent)
        }

        // When workday.events was null this assigns a list holding only the new event.
        workday.events = mutableMutableList
        currentWorkday = workday
        if (updatedList != null) {
            // Assumes the workday being changed is the first in the observed list.
            updatedList[0] = workday
        }
        if (updatedList != null) {
            // postValue can be called from any thread, and observers get the list on the main
            // thread.
            workdayLiveData.postValue(updatedList)
        }
    }

    /**
     * A direct repository query for the week range from DateUtils; unlike the LiveData path, it
     * returns a plain list.
     */
    fun findCurrentWeekWorkdays(): List<Workday> {
        val weekRange = DateUtils.getWeekRange()
        return workdayRepository.findBetweenDate(weekRange.first, weekRange.second)
    }

    /**
     * Categories are stored as ints, so each one is compared with the enum ordinal. Null events
     * mean false.
     */
    fun hasEvent(workday: Workday, event: WorkdayEventCategory) : Boolean {
        for (workdayEvent in workday.events ?: return false)
            if (workdayEvent.category == event.ordinal) {
                return true
            }
        return false
    }

    /**
     * Puts the point in both the geo position and the query, for example "geo:1.5,2.5?q=1.5,2.5".
     */
    fun launchMapIntent(workdayLocation: LatLng): Intent {
        val geo = "geo:" + workdayLocation!!.latitude + "," +
                workdayLocation!!.longitude + "?q=" +
                workdayLocation!!.latitude + "," + workdayLocation!!.longitude
        val mapIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(geo))
        return mapIntent
    }

    fun addPreviewItems(workday: Workday): List<WorkdayEvent> {
        if(workday.events == null) return listOf()
        var startEventTS: Long? = null
        var delayedStartOffset: Long? = null
        var endEventTS: Long? = null
        var earlyEndOffset: Long? = null
        var startIntervalEventTS: Long? = null
        var endIntervalEventTS: Long? = null
        // If a category appears more than once, the later event wins. Offsets are in minutes and
        // become milliseconds through the factor 60000.
        for (event in workday.events!!) {
            when (event.category) {
                WorkdayEventCategory.Start.ordinal, WorkdayEventCategory.StartOutOfTolerance.ordinal -> startEventTS = event.timestamp
                WorkdayEventCategory.DelayedStart.ordinal -> delayedStartOffset = event.offset?.times(60000L)
                WorkdayEventCategory.End.ordinal, WorkdayEventCategory.EndOutOfTolerance.ordinal -> endEventTS = event.timestamp
                WorkdayEventCategory.EarlyEnd.ordinal -> earlyEndOffset = event.offset?.times(60000L)
                WorkdayEventCategory.StartInterval.ordinal -> startIntervalEventTS = event.timestamp
                WorkdayEventCategory.EndInterval.ordinal -> endIntervalEventTS = event.timestamp
                // A skipped day returns its events as they are: no previews, no removal of
                // duplicates, no sorting.
                WorkdayEventCategory.Skip.ordinal -> return workday.events!!
            }
        }

        // Keeps the first event for each id. The list is new, but it holds the same event objects,
        // so the offset and timestamp changes below also change workday.events.
        val previewList = workday.events?.distinctBy { it.id }?.toMutableList()!!
        val now = System.currentTimeMillis()
        val gapBeginning: Long
        val gapEnd: Long

        // How late the start is, in ms. Without a start event it is the larger of the
        // delayed-start offset and the time elapsed since the scheduled start. Example: start at
        // 9:00, now 9:10 and a 5-minute delay give max(300000, 600000) = 600000.
        gapBeginning = workday.startTime?.let { startTime ->
            (startEventTS?.minus(startTime))
                ?: max(delayedStartOffset ?: 0L, now - startTime)
        } ?: 0L
        // How early the end is, in ms. Without an end event it is the smaller of the early-end
        // offset (or 0) and the time left before the end, so an end time still in the future with
        // no offset gives 0.
        gapEnd = workday.endTime?.let { endTime ->
            (endEventTS?.let { endTime - it })
                ?: min(earlyEndOffset ?: 0L, endTime - now)
        } ?: 0L
        // The planned break length: interval minutes, else endInterval minus startInterval, else
        // 0.
        val intervalVal = ((workday.interval?.times(60000L))
            ?: (workday.startInterval?.let { workday.endInterval?.minus(it) })
            ?: 0L)
        // The actual break length. With only a break start recorded, it runs to the later of the
        // planned break end and now. With no break start it equals intervalVal, so the break adds
        // no offset.
        val gapBetween = startIntervalEventTS?.let { startIntervalEvent ->
            (endIntervalEventTS?.minus(startIntervalEvent)
                ?: (max(workday.endInterval
                    ?: (startIntervalEvent + intervalVal),
                        now)
                        - startIntervalEvent))
        }
            ?: intervalVal

        // Example: 10 minutes late, 0 early and a 70-minute break against 60 planned give 20
        // minutes.
        val totalOffset = gapBeginning + gapEnd + (gapBetween - intervalVal)

        for (workdayEvent in previewList) {
            if (workdayEvent.category == WorkdayEventCategory.EndOutOfTolerance.ordinal ||
                workdayEvent.category == WorkdayEventCategory.End.ordinal
            ) {
                // Integer division drops partial minutes, so 1,259,999 ms gives 20.
                workdayEvent.offset = (totalOffset / 60000).toInt()
            } else if (workdayEvent.category == WorkdayEventCategory.DelayedStart.ordinal) {
                // Delayed-start and early-end entries are pinned to the scheduled start and end so
                // they sort next to them.
                workdayEvent.timestamp = workday.startTime
            } else if (workdayEvent.category == WorkdayEventCategory.EarlyEnd.ordinal) {
                workdayEvent.timestamp = workday.endTime
            }
            workdayEvent.isLocationMandatory = workday.isLocationMandatory
        }

        currentWorkday = workday

        // Add fictional items
        if (startEventTS == null) {
            // The placeholder start sits at the scheduled start plus any delay offset. Its id is
            // the category ordinal times a time value.
            workday.startTime?.let {
                previewList.add(
                    WorkdayEvent(
                        WorkdayEventCategory.Start.ordinal * (it + gapBeginning),
                        WorkdayEventCategory.Start.ordinal,
                        it + (delayedStartOffset ?: 0L),
                        workdayId = workday.id,
                        isPreview = true
                    )
                )
            }
        }

        if (startIntervalEventTS == null) {
            workday.startInterval?.let {
                previewList.add(
                    WorkdayEvent(
                        WorkdayEventCategory.StartInterval.ordinal * it,
                        WorkdayEventCategory.StartInterval.ordinal,
                        it,
                        workdayId = workday.id,
                        isPreview = true
                    )
                )
            }
        }

        if (endIntervalEventTS == null) {
            // Falls back to the recorded break start plus the interval minutes when no planned
            // break end exists.
            val endIntervalTime = workday.endInterval
                ?: startIntervalEventTS?.let { st -> workday.interval?.times(60000L)?.plus(st) }

            if (endIntervalTime != null) {
                previewList.add(
                    WorkdayEvent(
                        WorkdayEventCategory.EndInterval.ordinal * endIntervalTime,
                        WorkdayEventCategory.EndInterval.ordinal,
                        endIntervalTime,
                        workdayId = workday.id,
                        isPreview = true
                    )
                )
            }
        }

        if (endEventTS == null) {
            // The placeholder end moves earlier by gapEnd and carries a zero offset.
            workday.endTime?.let {
                previewList.add(
                    WorkdayEvent(
                        WorkdayEventCategory.End.ordinal * (it - gapEnd),
                        WorkdayEventCategory.End.ordinal,
                        it - gapEnd,
                        workdayId = workday.id,
                        offset = 0,
                        isPreview = true
                    )
                )
            }
        }

        // Kotlin's sortedBy puts null timestamps first.
        return previewList.sortedBy { it.timestamp }
    }

    /**
     * workdayTolerance returns these values as a plain Int.
     */
    enum class WorkdayEventTiming(val value: Int) {
        AFTER(1), BEFORE(-1), NOTHING(0)
    }

    companion object {
        const val TAG = "WorkdayViewModel"  //for log
        /**
         * Starts from today's date and steps one day at a time until there are seven entries. It
         * advances through the input only when the next day matches the entry at the index.
         * Example: input [today, today+2] keeps both and appends today+1 and today+3 through
         * today+6.
         */
        fun fillEmptyWorkdays(workdays: List<Workday>): List<Workday> {
            // Fill days that do not have workdays with an empty workday
            val workdaysCopy = workdays.toMutableList()

            var workdayDate = Calendar.getInstance().time
            val firstDayOfWeek = SimpleDateFormat(
                "yyyy-MM-dd",
                Locale.getDefault()
            ).format(workdayDate)
            // An empty input is seeded with today's date, so the first day checked always matches.
            if (workdaysCopy.isEmpty())
                workdaysCopy.add(
                    Workday(
                        date = firstDayOfWeek
                    )
                )
            var workdaysIndex = 0
            while (workdaysCopy.size < 7L) {
                val newWorkdayDate = SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.getDefault()
                ).format(workdayDate)
                if (workdaysIndex < workdaysCopy.size && newWorkdayDate
                    == workdaysCopy[workdaysIndex].date
                )
                    workdaysIndex++
                else workdaysCopy.add(Workday(date = newWorkdayDate))
                // Steps forward by exactly 86,400,000 ms.
                workdayDate = Date(workdayDate.time + 24 * 60 * 60 * 1000)
            }
            // The "yyyy-MM-dd" strings sort the same way as the dates they hold.
            return workdaysCopy.sortedBy { it.date }
        }
    }
}
