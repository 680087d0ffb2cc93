/*
 * Checks how Workday.getStatus turns a workday's date, its optional break length and its recorded
 * event categories into the next step the workday offers, and how WorkdayEvent shifts a scheduled
 * time by a report's minute offset. The helpers date workdays relative to the real clock, so
 * statuses that depend on "today" are checked against the current date. Events carry only the
 * category's ordinal, which is what the model takes.
 */
package com.motorola.ptt.schedule

import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory.DelayedStart
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory.EarlyEnd
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory.End
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory.EndInterval
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory.Skip
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory.Start
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory.StartInterval
import com.motorola.ptt.schedule.workday.model.WorkdayStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The workday's state after each event, which decides the event the workday screen offers next
 * (start, break, end, or none), and how report events carry their new times.
 */
class WorkdayStatusTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000. The tests use it to move a
     * workday's date two days either way.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * Formats now plus offset as yyyy-MM-dd in the default locale. An offset of 0 gives today and
     * 2 * day gives the day after tomorrow.
     */
    private fun date(offset: Long = 0) =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis() + offset))

    /**
     * Builds workday id 1 with the given date and break length, where null means no break is
     * configured. It also adds one event per category, in the order of the arguments.
     */
    private fun workday(vararg categories: WorkdayEventCategory, date: String = date(), interval: Int? = null) =
        Workday(id = 1, date = date, interval = interval).apply {
            // Each event gets the current time, so the sequence comes from the argument order
            // rather than from distinct timestamps.
            events = categories.map { WorkdayEvent(category = it.ordinal, timestamp = System.currentTimeMillis()) }
        }

    @Test
    fun eachEventMovesTheWorkdayToTheNextStep() {
        // Built without the helper's id 1. On the same date, that difference alone separates Empty
        // from NotStarted.
        assertEquals(WorkdayStatus.Empty, Workday(date = date()).getStatus())
        assertEquals(WorkdayStatus.NotStarted, workday().getStatus())
        // A delay report alone leaves the day Delayed rather than Started.
        assertEquals(WorkdayStatus.Delayed, workday(DelayedStart).getStatus())
        // With no break length, Start goes straight to Started, with no break steps.
        assertEquals(WorkdayStatus.Started, workday(Start).getStatus())
        // With a break configured the started workday offers the break first, then its end.
        assertEquals(WorkdayStatus.BeforeBreak, workday(Start, interval = 30).getStatus())
        assertEquals(WorkdayStatus.InBreak, workday(Start, StartInterval, interval = 30).getStatus())
        assertEquals(WorkdayStatus.AfterBreak, workday(Start, StartInterval, EndInterval, interval = 30).getStatus())
        // Without a break, Start then End finishes the day.
        assertEquals(WorkdayStatus.Ended, workday(Start, End).getStatus())
        // A skip ends the day whatever else was recorded.
        assertEquals(WorkdayStatus.Skipped, workday(Start, Skip).getStatus())
    }

    @Test
    fun otherDaysCannotBeStarted() {
        // Two days ahead the day cannot be started. Two days back, with no events at all, it
        // already counts as Ended.
        assertEquals(WorkdayStatus.ImpossibleToStart, workday(date = date(2 * day)).getStatus())
        assertEquals(WorkdayStatus.Ended, workday(date = date(-2 * day)).getStatus())
        // A workday the portal sent without a date cannot be started either.
        assertEquals(WorkdayStatus.ImpossibleToStart, Workday(id = 1, date = null).getStatus())
    }

    @Test
    fun reportsMoveTheScheduledTimesByTheirOffset() {
        // Scheduled start is 1,000,000 ms and end is 9,000,000 ms, so shifts are easy to trace.
        val workday = Workday(id = 1, date = date(), startTime = 1_000_000L, endTime = 9_000_000L)
        val delay = WorkdayEvent(category = DelayedStart.ordinal, offset = 15)
        val earlyEnd = WorkdayEvent(category = EarlyEnd.ordinal, offset = 30)
        assertEquals(true, delay.isReport())
        // Offsets are minutes. A delay of 15 moves the start later by 15 × 60,000 = 900,000 ms,
        // giving 1,900,000.
        assertEquals(1_000_000L + 15 * 60_000L, delay.getReportedTimestamp(workday))
        // An early end of 30 moves the end earlier by 1,800,000 ms, giving 7,200,000.
        assertEquals(9_000_000L - 30 * 60_000L, earlyEnd.getReportedTimestamp(workday))
        assertEquals(false, WorkdayEvent(category = Start.ordinal).isReport())
        // An event that is not a report has no reported timestamp and yields null.
        assertNull(WorkdayEvent(category = Start.ordinal).getReportedTimestamp(workday))
    }
}
