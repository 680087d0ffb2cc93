/*
 * Exercises the profile DAO and its phone, email and ufmi child DAOs against a fresh in-memory
 * AppDatabase per test. insertAnna seeds one profile keyed "100*1*1" with two phones, one email
 * and one extra ufmi row. The tests then read it back through selectProfile, which nests the child
 * rows, and through LiveData queries read with RoomTestDb's latest(). Those read synchronously
 * because the test executor runs tasks on the calling thread. The second test updates and deletes
 * rows and checks that deleting a profile removes its children.
 */
package com.motorola.ptt.database

import com.motorola.ptt.database.RoomTestDb.latest
import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Phone
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.Ufmi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date

/** Profile, phone, email and ufmi tables through their DAOs, with the ProfileView relations. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileDaoTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        db = RoomTestDb.build()
    }

    @After
    fun close() = RoomTestDb.release(db)

    private fun insertAnna() {
        // The Date(5000L) timestamp is checked later to come back equal to the millisecond.
        db.profileDao().insert(Profile("100*1*1", "anna", Date(5000L), "h1"))
        // Two phones are inserted in one list call; their insertion order is the order the view is
        // expected to return.
        db.phoneDao().insert(listOf(Phone(null, "100*1*1", "555-1", 1), Phone(null, "100*1*1", "555-2", 2)))
        db.emailDao().insert(Email(null, "100*1*1", "anna@example.com", 1))
        db.ufmiDao().insert(Ufmi(null, "100*1*1", "100*1*9"))
    }

    @Test
    fun profileViewCarriesItsChildRows() {
        insertAnna()
        // "Bob" has no child rows, so its view carries empty lists.
        db.profileDao().insert(Profile("100*1*2", "Bob"))

        val view = db.profileDao().selectProfile("100*1*1")
        assertEquals("anna", view.profile.name)
        assertEquals(Date(5000L), view.profile.lastUpdated)
        assertEquals(listOf("555-1", "555-2"), view.phones.map { it.number })
        assertEquals("anna@example.com", view.emails.single().email)
        assertEquals("100*1*9", view.ufmis.single().ufmi)
        assertTrue(db.profileDao().selectProfile("100*1*2").phones.isEmpty())
        // An unknown ufmi yields null rather than an empty view.
        assertNull(db.profileDao().selectProfile("100*9*9"))

        // The observed list is sorted by name, case-insensitively.
        assertEquals(listOf("anna", "Bob"), db.profileDao().select().latest()!!.map { it.profile.name })
        // Keys with no profile ("1*1*1") are simply absent from the result.
        assertEquals(listOf("100*1*2"), db.profileDao().selectProfiles(listOf("100*1*2", "1*1*1")).map { it.ufmi })
    }

    @Test
    fun updateAndDeleteByKey() {
        insertAnna()
        // The LiveData is taken before the update; latest() observes it afresh, so it sees the new
        // name.
        val live = db.profileDao().select("100*1*1")
        db.profileDao().update(Profile("100*1*1", "Anna B"))
        assertEquals("Anna B", live.latest()!!.profile.name)

        // Changing the first phone's number and updating keeps its position: "555-9" then "555-2".
        val phone = db.profileDao().selectProfile("100*1*1").phones.first()
        phone.number = "555-9"
        db.phoneDao().update(phone)
        // Only the emails of this profile are deleted; its phones stay.
        db.emailDao().deleteByProfileUfmi("100*1*1")
        val view = db.profileDao().selectProfile("100*1*1")
        assertEquals(listOf("555-9", "555-2"), view.phones.map { it.number })
        assertTrue(view.emails.isEmpty())

        // Deleting the profile cascades to its phones and ufmis.
        db.profileDao().delete(view.profile)
        // Once the profile is gone, the observed query yields null.
        assertNull(live.latest())
        // Re-inserting the same key shows no phones or ufmis, so the delete removed them rather
        // than leaving them orphaned.
        db.profileDao().insert(Profile("100*1*1", "anna"))
        assertTrue(db.profileDao().selectProfile("100*1*1").phones.isEmpty())
        assertTrue(db.profileDao().selectProfile("100*1*1").ufmis.isEmpty())
    }
}
