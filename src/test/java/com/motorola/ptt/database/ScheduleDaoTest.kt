/*
 * Exercises the workday, workday event, task (with its events, activities and location events) and
 * absence DAOs against a fresh in-memory AppDatabase per test. Each test inserts rows, reads them
 * back through date-range, pending-flag and remote-id queries, then updates and deletes them.
 * LiveData results are read with RoomTestDb's latest(), which works synchronously because queries
 * run on the calling thread. Deletes of workdays and tasks are checked to remove their child rows
 * too.
 */
package com.motorola.ptt.database

import com.motorola.ptt.database.RoomTestDb.latest
import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.absence.model.AbsenceType
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.workday.model.Location
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Workday, task and absence tables through their DAOs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScheduleDaoTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        db = RoomTestDb.build()
    }

    @After
    fun close() = RoomTestDb.release(db)

    @Test
    fun workdayEventsByWorkdayAndPending() {
        // The workday is keyed by date, and its generated id ties the events to it.
        val workdayId = db.workdayDao().insert(Workday(date = "2024-03-05"))
        // The LiveData is created before any event exists; latest() queries again on each observe,
        // so it picks up the inserts.
        val live = db.workdayEventDao().select(workdayId)!!
        // The Location is stored with the event and later compared whole with equals.
        val place = Location("Shop", "Main St 1", "1.0,2.0", "ref")
        db.workdayEventDao().insert(listOf(
            WorkdayEvent(category = 0, timestamp = 100L, workdayId = workdayId, location = place),
            WorkdayEvent(category = 2, timestamp = 200L, workdayId = workdayId, isPending = true)))
        assertEquals(2, live.latest()!!.size)

        val events = db.workdayEventDao().selectByWorkday(workdayId)
        // Newest first by timestamp: 200 before 100, so events[1] is the one carrying the
        // location.
        assertEquals(listOf(200L, 100L), events.map { it.timestamp })
        assertEquals(place, events[1].location)
        // Only the event inserted with isPending = true (timestamp 200) is returned.
        val pending = db.workdayEventDao().selectPendingWorkdayEvents()
        assertEquals(listOf(200L), pending.map { it.timestamp })
        pending[0].isPending = false
        // Clearing the flag and updating removes the event from the pending query.
        db.workdayEventDao().update(pending[0])
        assertTrue(db.workdayEventDao().selectPendingWorkdayEvents().isEmpty())

        // Deleting the workday takes its events with it.
        assertEquals(1, db.workdayDao().deleteWorkdayByDate("2024-03-05"))
        // The observed list is now empty rather than null.
        assertTrue(live.latest()!!.isEmpty())
    }

    @Test
    fun tasksByDateRangePosAndRemoteId() {
        val dao = db.taskDao()
        // Two tasks fall on 2024-03-05 (remote ids 7 and 8) and one on 2024-03-07 (remote id 9).
        val id = dao.insert(Task(remoteId = 7L, title = "Visit", date = "2024-03-05", startTimestamp = 2L, remotePosId = 9L,
            isEvidenceMandatory = true, location = Location("Shop", "Main St 1", "1.0,2.0", "ref")))
        dao.insert(Task(remoteId = 8L, date = "2024-03-05", startTimestamp = 1L, remotePosId = 3L))
        dao.insert(Task(remoteId = 9L, date = "2024-03-07"))

        // Both bounds are the same day and the two tasks on it come back, so this range includes
        // its ends; they are ordered by startTimestamp: 8 (at 1) before 7 (at 2).
        assertEquals(listOf(8L, 7L), dao.selectBetween("2024-03-05", "2024-03-05").map { it.remoteId })
        assertEquals(3, dao.selectBetween("2024-03-01", "2024-03-31").size)
        // Of the tasks in range, only remote id 7 has remotePosId 9.
        assertEquals(listOf(7L), dao.selectBetweenDateByPosId("2024-03-05", "2024-03-06", 9L).map { it.remoteId })
        val task = dao.selectBetweenDateByRemoteId("2024-03-01", "2024-03-31", 7L)!!
        assertEquals("Visit", task.title)
        assertEquals("Shop", task.location!!.name)
        assertTrue(task.isEvidenceMandatory)
        // Remote id 7 lies before 2024-03-06, so the lookup yields null instead of throwing.
        assertNull(dao.selectBetweenDateByRemoteId("2024-03-06", "2024-03-31", 7L))

        task.title = "Visit 2"
        // The loaded task keeps its row id, so update rewrites it and select(id) sees the new
        // title.
        dao.update(task)
        assertEquals("Visit 2", dao.select(id)!!.title)

        // Events, activities and location events of the task.
        db.taskEventDao().insert(TaskEvent(timestamp = 5L, status = TaskStatus.WORKING, pending = true, taskId = id))
        assertEquals(TaskStatus.WORKING, db.taskEventDao().selectByTask(id).single().status)
        // The pending flag is passed as an argument; true selects the one event inserted as
        // pending.
        assertEquals(1, db.taskEventDao().selectPendingTaskEvents(true).size)
        val activityId = db.taskActivityDao().insert(TaskActivity(taskId = id, description = "Photo",
            evidenceType = TaskActivityEvidenceType.PHOTO, status = TaskActivityStatus.BLOCKED))
        val activity = db.taskActivityDao().selectById(activityId)!!
        assertEquals(TaskActivityEvidenceType.PHOTO, activity.evidenceType)
        assertEquals(TaskActivityStatus.BLOCKED, activity.status)
        db.taskLocationEventDao().insert(TaskLocationEvent(taskId = id, timestamp = 3L, isPending = true,
            category = TaskLocationEventCategory.DWELL))
        // Only pending location events are returned, and the category survives the round trip.
        assertEquals(TaskLocationEventCategory.DWELL, db.taskLocationEventDao().selectPending().single().category)

        // Deleting by remote id cascades to the task's children; the date range delete is exclusive.
        assertEquals(1, dao.deleteTaskByRemoteId(7L))
        assertTrue(db.taskEventDao().selectByTask(id).isEmpty())
        assertTrue(db.taskActivityDao().selectByTaskId(id).isEmpty())
        assertTrue(db.taskLocationEventDao().selectByTaskId(id).isEmpty())
        // The tasks left, 8 on 2024-03-05 and 9 on 2024-03-07, sit on the bounds, so none is
        // deleted and the result is 0.
        assertEquals(0, dao.deleteTaskByDateRange("2024-03-05", "2024-03-07"))
        // Deleting by a single date removes task 9 and returns 1.
        assertEquals(1, dao.deleteTaskByDate("2024-03-07"))
        // Only task 8 is left.
        assertEquals(listOf(8L), dao.selectAll().map { it.remoteId })
    }

    @Test
    fun absencesByRangeAndRemoteId() {
        val dao = db.absenceDao()
        // The third absence is in April and keeps the default type.
        dao.insert(listOf(Absence(remoteId = 1L, type = AbsenceType.PTO, date = "2024-03-04"),
            Absence(remoteId = 2L, type = AbsenceType.VACATION, date = "2024-03-06"),
            Absence(remoteId = 3L, date = "2024-04-01")))
        val march = dao.selectByRange("2024-03-01", "2024-03-31")
        // The March range returns the two March absences in date order: PTO (03-04) then VACATION
        // (03-06).
        assertEquals(listOf(AbsenceType.PTO, AbsenceType.VACATION), march.map { it.type })

        // The copy keeps the key, so update rewrites the PTO row's description.
        dao.update(march[0].copy(description = "doctor"))
        assertEquals("doctor", dao.selectByRange("2024-03-04", "2024-03-04").single().description)
        dao.deleteByRemoteId(2L)
        // march[0] still has the old description; the delete is expected to match it by key, which
        // empties March.
        dao.delete(march[0])
        assertTrue(dao.selectByRange("2024-03-01", "2024-03-31").isEmpty())
        // clearTable also removes the April absence, so the whole-year range is empty.
        dao.clearTable()
        assertTrue(dao.selectByRange("2024-01-01", "2024-12-31").isEmpty())
    }
}
