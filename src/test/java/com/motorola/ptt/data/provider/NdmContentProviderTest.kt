/*
 * Uses the app's content provider only through ContentResolver calls on NdmContract URIs. The
 * tests thus check URI matching, query-parameter filters, views and cascade rules together. Before
 * each test the helper's static singleton field is set to null, so a helper left by an earlier
 * test is not reused. The first two tests insert conversations, events, media, crowds, members,
 * capabilities and statuses and read them back. The third writes a version 118 schema by hand and
 * checks that the first provider query upgrades it to the newer columns.
 */
package com.motorola.ptt.data.provider

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.data.db.NdmDatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The SQLite provider behind NdmContract's URIs, reached through the app's ContentResolver. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NdmContentProviderTest {
    /**
     * resolver is a getter, so it is read from the application on each use.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val resolver get() = app.contentResolver

    /**
     * Reflection opens the private static field, and set with a null target writes it as a static
     * value.
     */
    @Before
    fun freshHelper() =
        NdmDatabaseHelper::class.java.getDeclaredField("sSingleton").apply { isAccessible = true }.set(null, null)

    /**
     * Only String, Long, Int and Double are put as such; any other value, null included, is stored
     * as putNull. So "version" to 1 goes in as an Int, and 1L as a Long.
     */
    private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                is String -> put(k, v); is Long -> put(k, v); is Int -> put(k, v); is Double -> put(k, v)
                else -> putNull(k)
            }
        }
    }

    /**
     * The double-bang fails if the query returns null, and use closes the cursor. A reader
     * returning null would end the list early.
     */
    private fun <T> Cursor?.rows(read: (Cursor) -> T): List<T> = this!!.use { c ->
        generateSequence { if (c.moveToNext()) read(c) else null }.toList()
    }

    /**
     * direction and subtype are fixed at 0. extra is added last with putAll, so its keys override
     * the defaults. The double-bang fails if insert returns null.
     */
    private fun addEvent(conversationId: Long, type: Int, timestamp: Long, missed: Int = 0, extra: ContentValues = ContentValues()) =
        ContentUris.parseId(resolver.insert(NdmContract.CONVERSATION_EVENTS_URI, values(
            "conversation_id" to conversationId, "direction" to 0, "type" to type, "subtype" to 0,
            "timestamp" to timestamp, "missed" to missed).apply { putAll(extra) })!!)

    @Test
    fun conversationsEventsAndViews() {
        // Only the first conversation has last_event_timestamp 30, and the second has none.
        val conversation = ContentUris.parseId(resolver.insert(NdmContract.CONVERSATION_URI,
            values("address" to "1*2*3", "last_event_timestamp" to 30L))!!)
        resolver.insert(NdmContract.CONVERSATION_URI, values("address" to "4*5*6"))
        val media = ContentUris.parseId(resolver.insert(NdmContract.MEDIA_URI, values("remote_id" to "m1", "path" to "/a.jpg"))!!)
        // Three events for the first conversation: timestamps 10 and 20, the second marked missed,
        // then one of type 2 at 30 linked to the media with is_new 1.
        addEvent(conversation, 0, 10L)
        addEvent(conversation, 0, 20L, missed = 1)
        val mediaEvent = addEvent(conversation, 2, 30L, extra = values("media_id" to media, "is_new" to 1))

        val byAddress = NdmContract.CONVERSATION_URI.buildUpon().appendQueryParameter("address", "1*2*3").build()
        // The address query parameter filters the rows, so only the first conversation's id comes
        // back.
        assertEquals(listOf(conversation), resolver.query(byAddress, null, null, null, null).rows { it.getLong(0) })
        val events = NdmContract.CONVERSATION_EVENTS_URI.buildUpon()
            .appendQueryParameter("conversation_id", "$conversation").build()
        // The events are returned in ascending timestamp order, 10, 20, 30.
        assertEquals(listOf(10L, 20L, 30L), resolver.query(events, arrayOf("timestamp"), null, null, null).rows { it.getLong(0) })
        val newest = NdmContract.CONVERSATION_EVENTS_NEWEST_URI.buildUpon()
            .appendQueryParameter("conversation_id", "$conversation").build()
        // The newest query returns only the id of the event at timestamp 30.
        assertEquals(listOf(mediaEvent), resolver.query(newest, arrayOf("_id"), null, null, null).rows { it.getLong(0) })
        // The last caller is the conversation of the newest call that was not missed.
        assertEquals(listOf("1*2*3"), resolver.query(NdmContract.CONVERSATION_LAST_CALLER, arrayOf("address"), null, null, null)
            .rows { it.getString(0) })
        // The view is filtered by the media's remote_id and yields that media row's path.
        assertEquals(listOf("/a.jpg"), resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI.buildUpon()
            .appendQueryParameter("remote_id", "m1").build(), arrayOf("path"), null, null, null).rows { it.getString(0) })
        // Only the event at 30 has is_new 1, so its conversation is the one listed.
        assertEquals(listOf("1*2*3"), resolver.query(NdmContract.NEW_EVENTS_URI, arrayOf("address"), null, null, null)
            .rows { it.getString(0) })
        // A single row comes back, holding 30, the only timestamp set.
        assertEquals(listOf(30L), resolver.query(NdmContract.CONVERSATION_MOST_RECENT_URI, arrayOf("last_event_timestamp"),
            null, null, null).rows { it.getLong(0) })

        // Deleting the media row keeps the event, with its media_id cleared; deleting the
        // conversation removes its events.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(NdmContract.MEDIA_URI, media), null, null))
        // After the media row is deleted, the event still exists and its media_id reads as NULL.
        val mediaEventUri = ContentUris.withAppendedId(NdmContract.CONVERSATION_EVENTS_URI, mediaEvent)
        assertEquals(true, resolver.query(mediaEventUri, arrayOf("media_id"), null, null, null).rows { it.isNull(0) }.single())
        // Clearing is_new on the one new event leaves NEW_EVENTS_URI empty.
        assertEquals(1, resolver.update(mediaEventUri, values("is_new" to 0), null, null))
        assertEquals(0, resolver.query(NdmContract.NEW_EVENTS_URI, null, null, null, null).rows { it }.size)
        // The conversation delete returns 1, and a query over all events then finds none.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversation), null, null))
        assertEquals(0, resolver.query(NdmContract.CONVERSATION_EVENTS_URI, null, null, null, null).rows { it }.size)
    }

    @Test
    fun crowdsWithMembersCapabilitiesAndStatus() {
        // version is an Int here, so values puts it with the Int overload.
        val crowd = ContentUris.parseId(resolver.insert(NdmContract.CROWDS_URI, values("alias" to "Team", "address" to "#c1",
            "owner_address" to "1*2*3", "version" to 1))!!)
        resolver.insert(NdmContract.CROWDS_MEMBER_URI, values("crowd_id" to crowd, "address" to "1*2*3"))
        resolver.insert(NdmContract.CROWDS_MEMBER_URI, values("crowd_id" to crowd, "address" to "4*5*6"))
        // The id-appended URI for this crowd reports 2 members, from the two inserts above.
        assertEquals(listOf(2), resolver.query(ContentUris.withAppendedId(NdmContract.CROWDS_WITH_MEMBERS_COUNT_URI, crowd),
            arrayOf(NdmContract.CrowdWithMembersCountColumns.NUMBER_OF_MEMBERS), null, null, null).rows { it.getInt(0) })
        // Updating by id changes one row, and a query with a selection argument then reads the new
        // alias.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowd), values("alias" to "Team B"), null, null))
        assertEquals(listOf("Team B"), resolver.query(NdmContract.CROWDS_URI, arrayOf("alias"), "address = ?", arrayOf("#c1"), null)
            .rows { it.getString(0) })
        // Deleting by selection removes one member row.
        assertEquals(1, resolver.delete(NdmContract.CROWDS_MEMBER_URI, "address = ?", arrayOf("4*5*6")))

        // type_bitmask is written as the string 7 and read back as a string.
        resolver.insert(NdmContract.CAPABILITIES_URI, values("address" to "1*2*3", "timestamp" to 5L, "type_bitmask" to "7"))
        val capabilities = NdmContract.CAPABILITIES_URI.buildUpon().appendQueryParameter("address", "1*2*3").build()
        assertEquals(listOf("7"), resolver.query(capabilities, arrayOf("type_bitmask"), null, null, null).rows { it.getString(0) })

        // This conversation is linked to the crowd, so the crowd delete below can reach it.
        val conversation = ContentUris.parseId(resolver.insert(NdmContract.CONVERSATION_URI, values("address" to "#c1", "crowd_id" to crowd))!!)
        val event = addEvent(conversation, 2, 1L)
        // A status row for the event and one member address.
        resolver.insert(NdmContract.EVENT_STATUS_URI, values("conversation_event_id" to event, "address" to "4*5*6", "status" to 2))
        // Both query parameters filter, so the single row for that event and address comes back.
        val status = NdmContract.EVENT_STATUS_URI.buildUpon().appendQueryParameter("conversation_event_id", "$event")
            .appendQueryParameter("address", "4*5*6").build()
        assertEquals(listOf(2), resolver.query(status, arrayOf("status"), null, null, null).rows { it.getInt(0) })

        // Deleting the crowd removes its members and its conversation.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowd), null, null))
        // Only one conversation exists in this test, so zero rows overall means the crowd's
        // conversation went with it.
        assertEquals(0, resolver.query(NdmContract.CROWDS_MEMBER_URI, null, null, null, null).rows { it }.size)
        assertEquals(0, resolver.query(NdmContract.CONVERSATION_URI, null, null, null, null).rows { it }.size)
        // A query on MYINFO_URI throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            resolver.query(NdmContract.MYINFO_URI, null, null, null, null)
        }
    }

    @Test
    fun upgradesVersion118DatabaseTo122() {
        // The helper's file, named ndm.db. Its parent folder may not exist yet, hence mkdirs.
        val file = app.getDatabasePath("ndm.db")
        file.parentFile!!.mkdirs()
        // use closes this handle before the provider opens the file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v118 ->
            listOf(
                "CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id TEXT, latitude REAL NOT NULL, longitude REAL NOT NULL)",
                "CREATE TABLE crowd (_id INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT, alias_normalized TEXT, address TEXT NOT NULL UNIQUE, owner_address TEXT NOT NULL, version INTEGER NOT NULL, is_active INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL UNIQUE, crowd_id INTEGER REFERENCES crowd ON DELETE CASCADE, last_event_timestamp INTEGER)",
                "CREATE TABLE media(_id INTEGER PRIMARY KEY AUTOINCREMENT,remote_id TEXT, text TEXT, path TEXT, size INTEGER, name TEXT, thumbnail_path TEXT)",
                "CREATE TABLE status (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_event_id NOT NULL REFERENCES conversation_events ON DELETE CASCADE, address TEXT NOT NULL, status INTEGER NOT NULL, timestamp INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE conversation_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, direction INTEGER NOT NULL, duration INTEGER, missed INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL, type INTEGER NOT NULL, subtype INTEGER NOT NULL, originator_address TEXT, control_message_data TEXT, is_new INTEGER NOT NULL DEFAULT 0, conversation_id INTEGER NOT NULL REFERENCES conversation ON DELETE CASCADE, location_id INTEGER REFERENCES location ON DELETE CASCADE, media_id REFERENCES media ON DELETE SET NULL ON UPDATE CASCADE)",
                "CREATE VIEW conversation_events_view AS SELECT e._id, e.timestamp FROM conversation_events AS e",
                "INSERT INTO crowd (address, owner_address, version) VALUES ('#old', '1*2*3', 1)",
                "INSERT INTO conversation (address) VALUES ('1*2*3')",
                "INSERT INTO conversation_events (direction, timestamp, type, subtype, conversation_id) VALUES (0, 7, 0, 0, 1)",
            ).forEach { v118.execSQL(it) }
            // This sets the file's user_version, the number the open helper compares with its own
            // version.
            v118.version = 118
        }

        // The first query opens the file and runs the upgraders 119 to 122.
        assertEquals(listOf(0), resolver.query(NdmContract.CROWDS_URI, arrayOf("is_broadcast"), null, null, null).rows { it.getInt(0) })
        // duration is an Int 60, and latitude and longitude are Doubles.
        val liveLocation = resolver.insert(NdmContract.LIVE_LOCATION_URI, values("latitude" to 1.5, "longitude" to 2.5, "duration" to 60))!!
        // Conversation 1 is the row the script inserted into an empty AUTOINCREMENT table. The new
        // event gets timestamp 8, type 5 and the live location just inserted.
        addEvent(1L, 5, 8L, extra = values("live_location_id" to ContentUris.parseId(liveLocation), "is_from_portal" to 1))
        // The pre-upgrade event reads 0.0 and 0 whether those columns hold NULL or a default,
        // since getDouble and getInt return 0 for NULL. The new event reads 1.5 and 1.
        val view = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI, arrayOf("timestamp", "live_location_latitude", "is_from_portal"),
            null, null, null).rows { Triple(it.getLong(0), it.getDouble(1), it.getInt(2)) }
        assertEquals(listOf(Triple(7L, 0.0, 0), Triple(8L, 1.5, 1)), view)
    }
}
