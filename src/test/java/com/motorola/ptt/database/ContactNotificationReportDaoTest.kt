/*
 * Exercises the user, contact-info, in-app notification and report-template DAOs against an
 * in-memory AppDatabase. Each test gets a fresh database from RoomTestDb.build in @Before, and
 * @After releases it, so no rows carry from one test to the next. Each test inserts rows, reads
 * them back through the DAO's queries, then updates and deletes them and checks the counts. The
 * notification test passes status to some queries as the enum's name string and to others as the
 * enum itself.
 */
package com.motorola.ptt.database

import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.contacts.model.ContactInfo
import com.motorola.ptt.contacts.model.User
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.model.NotificationType
import com.motorola.ptt.report.model.AggregationType
import com.motorola.ptt.report.model.AxisType
import com.motorola.ptt.report.model.ReportTemplate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Whitelist users, company contacts, in-app notifications and report templates. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContactNotificationReportDaoTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        db = RoomTestDb.build()
    }

    @After
    fun close() = RoomTestDb.release(db)

    @Test
    fun whitelistUsersAndCompanyContacts() {
        // Two users are inserted, so the first count is 2.
        db.userDao().insert(listOf(User(address = "a@ptt"), User(address = "b@ptt")))
        assertEquals(2L, db.userDao().countWhitelistedUsers())
        val user = db.userDao().selectByAddress("b@ptt")
        // The update is expected to rewrite this same row: the old address stops matching, and
        // deleting this object later leaves 2 − 1 = 1 user.
        user.address = "c@ptt"
        db.userDao().update(user)
        assertNull(db.userDao().selectByAddress("b@ptt"))
        db.userDao().delete(user)
        assertEquals(1L, db.userDao().countWhitelistedUsers())
        // clearTable empties the table, so the count drops from 1 to 0.
        db.userDao().clearTable()
        assertEquals(0L, db.userDao().countWhitelistedUsers())

        db.contactInfoDao().insert(ContactInfo(name = "Ann", phoneNumber = "555", ufmi = "1*1*1"))
        // A second row with the same ufmi replaces the first one.
        db.contactInfoDao().insert(ContactInfo(name = "Ann B", ufmi = "1*1*1"))
        // Only the replacing row's name remains, and the imported-contact count stays at 1.
        assertEquals(listOf("Ann B"), db.contactInfoDao().selectAll().map { it.name })
        assertEquals(1L, db.contactInfoDao().countImportedContacts())
        db.contactInfoDao().clearTable()
        assertTrue(db.contactInfoDao().selectAll().isEmpty())
    }

    @Test
    fun notificationsByStatusNewestFirst() {
        val dao = db.internalNotificationDao()
        // Remote id 1 gets timestamp 10 and remote id 2 gets timestamp 20; only the second has a
        // name.
        dao.insert(listOf(
            InternalNotification(remoteId = 1L, type = NotificationType.TASK_PENDING, timestamp = 10L,
                status = NotificationStatus.NOT_VISUALIZED),
            InternalNotification(remoteId = 2L, type = NotificationType.WORKDAY_SKIP, timestamp = 20L,
                status = NotificationStatus.NOT_VISUALIZED, name = "Ann")))
        // Newest first: timestamp 20 (remote id 2) comes before 10 (remote id 1).
        assertEquals(listOf(2L, 1L), dao.selectAll().map { it.remoteId })
        assertEquals(NotificationType.WORKDAY_SKIP, dao.selectAll()[0].type)
        // This count query takes the status as its name string, while selectByStatus below takes
        // the enum.
        assertEquals(2, dao.getCountNotificationsByStatus(NotificationStatus.NOT_VISUALIZED.name))

        // The status is changed by remote id, not by row id.
        dao.changeNotificationStatus(1L, NotificationStatus.VISUALIZED.name)
        assertEquals(listOf(1L), dao.selectByStatus(NotificationStatus.VISUALIZED).map { it.remoteId })
        val second = dao.selectByStatus(NotificationStatus.NOT_VISUALIZED).single()
        // The copy keeps its primary key, so update rewrites the stored row with the new
        // description.
        dao.update(second.copy(description = "skipped"))
        assertEquals("skipped", dao.selectAll()[0].description)
        // Removal by remote id takes a list, so several notifications can be dropped in one call.
        dao.removeNotificationsByRemoteId(listOf(2L))
        assertEquals(listOf(1L), dao.selectAll().map { it.remoteId })
        dao.delete(dao.selectAll()[0])
        assertTrue(dao.selectAll().isEmpty())
    }

    @Test
    fun reportTemplatesSortedByDate() {
        val dao = db.reportTemplateDao()
        // The older template is dated 2024-03-01; the newer one below is dated 2024-03-05.
        dao.insert(ReportTemplate(creationDate = "2024-03-01", name = "old", aggregationType = AggregationType.SUM,
            mainAxis = AxisType.UNDEFINED, intervalOption = AnalyticsWrapper.IntervalOption.CUSTOM))
        val id = dao.insert(ReportTemplate(creationDate = "2024-03-05", name = "new", aggregationType = AggregationType.LAST))
        // Sorted by creation date, newest first: 2024-03-05 ("new") before 2024-03-01 ("old").
        assertEquals(listOf("new", "old"), dao.getSortedTemplates().map { it.name })
        assertEquals(AggregationType.LAST, dao.getTemplates("2024-03-05").single().aggregationType)
        dao.update(dao.getTemplates("2024-03-05").single().copy(name = "newer"))
        assertEquals("newer", dao.getSortedTemplates()[0].name)
        // Only the id is set, so the delete is expected to match on the primary key alone; the
        // other fields keep their defaults.
        dao.delete(ReportTemplate(id = id))
        // clearTable returns the number of rows removed; only "old" remains, so the result is 1.
        assertEquals(1, dao.clearTable())
    }
}
