package com.motorola.ptt.schedule

import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.remote.TaskActivityEventResponse
import com.motorola.ptt.schedule.task.remote.TaskActivityResponse
import com.motorola.ptt.schedule.task.remote.TaskEventResponse
import com.motorola.ptt.schedule.task.remote.TaskResponse
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A task's status is its latest event (new, working, then done or pending); the portal's task
 * record is turned into those events, and its activities open once it is started.
 */
class TaskStatusTest {

    /**
     * Builds a task holding only the given (timestamp, status) events.
     */
    private fun task(vararg events: Pair<Long, TaskStatus>) =
        Task(events = events.map { (time, status) -> TaskEvent(timestamp = time, status = status) })

    @Test
    fun theLatestEventGivesTheStatus() {
        // A task with no events has no status yet.
        assertEquals(TaskStatus.UNDEFINED, task().taskStatus)
        assertEquals(TaskStatus.NEW, task(1L to TaskStatus.NEW).taskStatus)
        assertEquals(TaskStatus.WORKING, task(1L to TaskStatus.NEW, 2L to TaskStatus.WORKING).taskStatus)
        assertEquals(TaskStatus.DONE, task(1L to TaskStatus.NEW, 2L to TaskStatus.WORKING, 3L to TaskStatus.DONE).taskStatus)
        // The end-of-task report leaves the task pending.
        assertEquals(TaskStatus.PENDING, task(2L to TaskStatus.WORKING, 3L to TaskStatus.PENDING).taskStatus)
        // At the same instant the later step wins.
        assertEquals(TaskStatus.DONE, task(5L to TaskStatus.WORKING, 5L to TaskStatus.DONE).taskStatus)
    }

    /**
     * Builds one portal record for 2024-03-05, 09:00 to 10:00 UTC, with one TEXT activity that
     * already carries an event with ids only.
     */
    private fun response(status: String, start: String? = null, finish: String? = null) = TaskResponse(
        id = 42, title = "Visit", startDate = "2024-03-05", startTime = "09:00:00", endDate = "2024-03-05",
        endTime = "10:00:00", timezone = "UTC",
        activities = listOf(TaskActivityResponse(7, 42, "Check shelf", "TEXT", listOf(TaskActivityEventResponse(id = 1, activityId = 7)))),
        taskEvents = listOf(TaskEventResponse(id = 3, startTime = start, finishTime = finish, status = status))
    )

    @Test
    fun portalRecordsBecomeEventsAndActivityStates() {
        // A task not started has no event yet; storing it adds its NEW event.
        val new = response("NEW").getTaskFromResponse()
        assertEquals(42L, new.remoteId)
        assertEquals("2024-03-05", new.date)
        // The NEW event is added when the task is stored, not when the record is converted.
        assertEquals(emptyList<TaskEvent>(), new.events)

        val working = response("WORKING", start = "2024-03-05T09:05:00.000Z").getTaskFromResponse()
        assertEquals(TaskStatus.WORKING, working.taskStatus)
        // The activity's bare event still leaves it UNCHECKED.
        assertEquals(TaskActivityStatus.UNCHECKED, working.activities.single().status)

        val done = response("DONE", "2024-03-05T09:05:00.000Z", "2024-03-05T09:50:00.000Z").getTaskFromResponse()
        // A DONE record with start and finish times gives two events: WORKING at the start, then
        // DONE at the finish.
        assertEquals(listOf(TaskStatus.WORKING, TaskStatus.DONE), done.events.map { it.status })
        assertEquals(TaskStatus.DONE, done.taskStatus)
    }
}
