/*
 * Reads and writes live-location rows through the app's content provider at
 * NdmContract.LIVE_LOCATION_URI, via the contentResolver of the Context passed to each call.
 * Insert and full update send every field through contentValues; the other updates write only
 * their own columns. Single-row calls append liveLocationId to the URI and report failure without
 * updating or deleting when it is null, and deleting a row may also send an end message.
 */
package com.motorola.ptt.database.dao

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.motorola.ptt.MainApp
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.livelocation.LiveLocation

/**
 * DAO for LiveLocation
 */
class LiveLocationDao {

    /**
     * Parses the new row's id from the returned URI; null when insert returns none.
     */
    fun insertLiveLocation(liveLocation: LiveLocation, context: Context): Long? {
        val insertedRowUri = context.contentResolver.insert(
            NdmContract.LIVE_LOCATION_URI, contentValues(liveLocation))
        return insertedRowUri?.run { ContentUris.parseId(this) }
    }

    fun updateLiveLocation(liveLocation: LiveLocation, context: Context): Boolean {
        // A null id becomes -1 so one check rejects it; success means exactly one row changed.
        val liveLocationId = liveLocation.liveLocationId ?: -1L
        val updateUri = if (liveLocationId >= 0) {
            ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, liveLocationId)
        } else {
            Uri.EMPTY
        }

        return liveLocationId >= 0 &&
            context.contentResolver.update(updateUri, contentValues(liveLocation), null, null) == 1
    }

    /**
     * Queues a latitude/longitude update for each location with an id and applies them in one
     * batch. The result count matches the queued operations, e.g. three locations with one null id
     * give 2; any exception gives 0.
     */
    fun updateLiveLocations(liveLocationList: List<LiveLocation>, context: Context): Int {
        val updateCommands = ArrayList<ContentProviderOperation>()

        liveLocationList.forEach { liveLocation ->
            val liveLocationId = liveLocation.liveLocationId ?: return@forEach
            val updateUri = ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, liveLocationId)

            val aLiveLocationContent = ContentValues()
            aLiveLocationContent.put("latitude", liveLocation.latitude)
            aLiveLocationContent.put("longitude", liveLocation.longitude)

            updateCommands.add(
                ContentProviderOperation.newUpdate(updateUri).withValues(aLiveLocationContent).build()
            )
        }

        val updateResult = try {
            context.contentResolver.applyBatch("com.motorola.ptt.data.v2.com.motorola.ptt", updateCommands)
        } catch (e: Exception) {
            OLog.e(TAG, "Could not apply batch update of new live locations")
            return 0
        }

        return updateResult.size
    }

    /**
     * With an id, sets or clears that row's session_number; without one, clears it on every row
     * whose value equals session. True when any row changed.
     */
    fun updateLiveLocationSession(liveLocationId: Long? = null, session: String?, context: Context): Boolean {
        val updateUri = NdmContract.LIVE_LOCATION_URI
        val liveLocationSessionContents = ContentValues()

        val selection: String
        var selectionArgs: Array<String>? = null
        if (liveLocationId != null) {
            if (session == null) {
                liveLocationSessionContents.putNull("session_number")
            } else {
                liveLocationSessionContents.put("session_number", session)
            }

            // The id is embedded as a quoted literal, e.g. _id = '7', so no selection arguments
            // are passed.
            selection = "_id = \'$liveLocationId\'"
        } else {
            liveLocationSessionContents.putNull("session_number")
            selection = "session_number = ?"
            // A null session becomes the text "null" here, so only rows holding that text match.
            selectionArgs = arrayOf(session.toString())
        }

        val updatedRows = context.contentResolver.update(updateUri, liveLocationSessionContents, selection, selectionArgs)
        return updatedRows >= 1
    }

    /**
     * Writes only the coordinates; false when the id is null or no row changed, since Uri.EMPTY
     * blocks the update call.
     */
    fun updateLiveLocationCoordinates(liveLocation: LiveLocation, context: Context): Boolean {
        var updateUri = Uri.EMPTY
        val liveLocationCoordinatesContent = ContentValues()

        if (liveLocation.liveLocationId != null) {
            updateUri = ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, liveLocation.liveLocationId!!)
        }

        liveLocationCoordinatesContent.put("latitude", liveLocation.latitude)
        liveLocationCoordinatesContent.put("longitude", liveLocation.longitude)

        return updateUri != Uri.EMPTY &&
            context.contentResolver.update(updateUri, liveLocationCoordinatesContent, null, null) >= 1
    }

    /**
     * Returns true only when exactly one row was deleted. Sender status is settled first: an event
     * with a non-negative liveLocationId is compared against this device's dispatch id, otherwise
     * ConversationEventDAO decides.
     */
    fun deleteLiveLocation(liveLocation: LiveLocation, context: Context, event: ConversationEvent? = null): Boolean {
        val liveLocationId = liveLocation.liveLocationId ?: -1L
        var deleteUri = Uri.EMPTY

        val isSender = if (event != null && event.liveLocationId >= 0) {
            event.originatorAddress == MainApp.getInstance().ipDispatch.dispatchId
        } else {
            ConversationEventDAO().isMyLiveLocation(context, liveLocationId)
        }


        if (liveLocationId >= 0) {
            deleteUri = ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, liveLocationId)
        }

        return when {
            liveLocationId >= 0 && context.contentResolver.delete(deleteUri, null, null) == 1 -> {
                when {
                    // The end message goes out only for a location this user sent whose passed
                    // object has a session number.
                    isSender && liveLocation.sessionNumber != null -> {
                        LocationUtils.sendLiveLocationEndMessage(liveLocation)
                    }
                }
                true
            }
            else -> false
        }
    }

    fun selectLiveLocation(liveLocationId: Long, context: Context): LiveLocation? {
        val selectUri = ContentUris.withAppendedId(NdmContract.LIVE_LOCATION_URI, liveLocationId)

        // Columns are read by LiveLocationIndexes ordinal, so this order must match it: _id is 0,
        // session_number 5.
        val cursor = context.contentResolver.query(
            selectUri,
            arrayOf(
                "_id",
                "latitude",
                "longitude",
                "last_updated",
                "duration",
                "session_number"
            ),
            null,
            null,
            null
        )

        var liveLocation: LiveLocation? = null
        cursor?.apply {
            // Reads follow only when moveToFirst finds a row, so an empty cursor yields null.
            if (cursor.moveToFirst()) {
            liveLocation = LiveLocation(
                cursor.getDouble(LiveLocationIndexes.Latitude.ordinal),
                cursor.getDouble(LiveLocationIndexes.Longitude.ordinal),
                cursor.getLong(LiveLocationIndexes.LastUpdated.ordinal),
                cursor.getInt(LiveLocationIndexes.Duration.ordinal),
                cursor.getString(LiveLocationIndexes.SessionNumber.ordinal)
            )
            // The id is no constructor argument, so it is set after the object is built.
            liveLocation?.liveLocationId = cursor.getLong(LiveLocationIndexes.LiveLocationId.ordinal)
            }
        }
        // A null cursor skips reading, so null is returned.
        cursor?.close()

        return liveLocation
    }

    /**
     * Holds every column for insert and full update, keyed by the names selectLiveLocation
     * projects.
     */
    private fun contentValues(liveLocation: LiveLocation): ContentValues{
        val aLiveLocation = ContentValues()

        if (liveLocation.liveLocationId != null) {
            aLiveLocation.put("_id", liveLocation.liveLocationId)
        }

        aLiveLocation.put(
            "_id",
            liveLocation.liveLocationId
        )
        aLiveLocation.put(
            "latitude",
            liveLocation.latitude
        )
        aLiveLocation.put(
            "longitude",
            liveLocation.longitude
        )
        aLiveLocation.put(
            "last_updated",
            liveLocation.lastUpdated
        )
        aLiveLocation.put(
            "duration",
            liveLocation.duration
        )
        aLiveLocation.put(
            "session_number",
            liveLocation.sessionNumber
        )
        return aLiveLocation
    }
    companion object{
        const val TAG = "LiveLocationDao"
    }

    /**
     * Ordinals are column positions in selectLiveLocation's projection; changing one order without
     * the other misreads columns.
     */
    internal enum class LiveLocationIndexes {
        LiveLocationId, Latitude, Longitude, LastUpdated, Duration, SessionNumber
    }
}
