/*
 * Keeps workday events in sync between the local database and the workday server. Events returned
 * by the server are merged into the local event table, and each new event's evidence image is
 * downloaded into app storage. Local events go to the server either one at a time through an
 * enqueued call, or as a batch of pending events. A batch is loaded from the database, given
 * base64 evidence, turned into requests, grouped per workday and sent in order within each group.
 * Database reads done in closures run under runBlocking on Dispatchers.Default and hand their
 * result back through an AtomicReference.
 */
package com.motorola.ptt.schedule.workday.repository

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.workday.api.WorkdayApi
import com.motorola.ptt.schedule.workday.dao.WorkdayDao
import com.motorola.ptt.schedule.workday.dao.WorkdayEventDao
import com.motorola.ptt.schedule.workday.model.Evidence
import com.motorola.ptt.schedule.workday.model.RequestWorkdayEvent
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.forEachParallel
import ezvcard.util.org.apache.commons.codec.binary.Base64
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.doAsync
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WorkdayEventRepository(application: Application)
    : BaseRepository(application) {

    private val workdayEventDao: WorkdayEventDao =
            AppDatabase.getInstance(application).workdayEventDao()

    internal val workdayDao: WorkdayDao =
        AppDatabase.getInstance(application).workdayDao()

    /**
     * Retrofit proxy for the workday endpoints, built on the shared `client` with the base URL
     * from UrlUtils and Gson for converting request and response bodies.
     */
    private val api =
        Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WorkdayApi::class.java)

    /**
     * Synchronized on this repository, so one call's read of current events and its inserts never
     * interleave with another call on the same instance.
     */
    @Synchronized
    fun insertWorkdayEvents(workdayId: Long, remoteWorkdayId: Long,
                            responseEvents: List<WorkdayEvent>, evidenceUrl: String?) {
        // The reference starts as an empty list, so the loop below does nothing if the closure
        // leaves it untouched. If the closure stores null, get()!! throws.
        val currentEventsRef = AtomicReference<List<WorkdayEvent>?>(emptyList())
        runBlocking(Dispatchers.Default,
                WorkdayEventRepositoryInsertWorkdayEventsClosure(currentEventsRef, this, workdayId))
        val currentEvents = currentEventsRef.get()!!

        for (responseEvent in responseEvents) {
            val existingWorkdayEvent =
                    when (responseEvent.category) {
                        // For a Start response, only a current Start event counts as existing. A
                        // StartOutOfTolerance response makes the predicate true for every event,
                        // so it is inserted only when the workday has no events yet.
                        WorkdayEventCategory.Start.ordinal,
                        WorkdayEventCategory.StartOutOfTolerance.ordinal -> {
                            currentEvents.firstOrNull {
                                (it.category == responseEvent.category ||
                                        responseEvent.category == WorkdayEventCategory.StartOutOfTolerance.ordinal)
                            }
                        }
                        // Mirrors the start case: End matches only End, while EndOutOfTolerance
                        // matches the first current event of any category.
                        WorkdayEventCategory.End.ordinal,
                        WorkdayEventCategory.EndOutOfTolerance.ordinal -> {
                            currentEvents.firstOrNull {
                                (it.category == responseEvent.category ||
                                        responseEvent.category == WorkdayEventCategory.EndOutOfTolerance.ordinal)
                            }
                        }
                        else -> {
                            currentEvents.firstOrNull {
                                it.category == responseEvent.category
                            }
                        }
                    }
            if (existingWorkdayEvent == null) {
                OLog.i(TAG, "new event, adding in database")
                // Downloads and stores the evidence before insertion, so the stored row carries
                // the local image path, or null when there is no remote evidence or it could not
                // be read back.
                val evidenceFromServer = saveEvidence(responseEvent, evidenceUrl, remoteWorkdayId)
                responseEvent.evidencePath = evidenceFromServer?.imagePath
                insertWorkdayEvent(responseEvent)
            } else {
                OLog.i(TAG, "event already exists, but not necessary it was updated")
            }
        }
    }

    fun addWorkdayEvent(workday: Workday, workdayEvent: WorkdayEvent) {
        val postWorkdayRequest = RequestWorkdayEvent()
        postWorkdayRequest.operation = getCategoryOperation(workdayEvent.category)
        postWorkdayRequest.data = workdayEvent
        // The operation string tells the server which action this event is. The call is enqueued,
        // so the method returns before any response arrives and the closure handles the result.
        val baseCall = api.updateWorkday(workday.remoteId, postWorkdayRequest)
        OLog.d(TAG, "Request: ${baseCall.request()}")
        baseCall.enqueue(WorkdayEventRepositoryAddWorkdayEventClosure(this, workdayEvent))
    }

    /**
     * Builds the per-workday request queues first and then sends them. Both steps run on the
     * calling thread until sending is handed to forEachParallel.
     */
    fun sendPendingWorkdayEvents() {
        val existingRequests = pairPendingWorkdayEvents()
        retrySendingToServer(existingRequests)
    }

    private fun pairPendingWorkdayEvents(): List<Pair<Workday,
            ArrayDeque<RequestWorkdayEvent>>>{

        val currentPendingRequestsRef = AtomicReference<List<WorkdayEvent>?>(emptyList())
        runBlocking(Dispatchers.Default,
                WorkdayEventRepositoryPairPendingWorkdayEventsClosure(currentPendingRequestsRef, this))
        val currentPendingRequests = currentPendingRequestsRef.get()!!

        // Only FileNotFoundException is caught here. Any other read failure propagates out of
        // sendPendingWorkdayEvents.
        for (pendingEvent in currentPendingRequests) {
            val evidencePath = pendingEvent.evidencePath
            if (evidencePath.isNullOrEmpty()) continue
            val evidenceUri = Uri.parse(evidencePath)
            try {
                val evidenceFile = File(evidenceUri.path)
                val imageAsByteArray = evidenceFile.readBytes()
                val encodedImage = Base64.encodeBase64String(imageAsByteArray)
                // The whole file is read into memory and base64-encoded, then attached together
                // with "jpg" and the original URI string.
                pendingEvent.remoteEvidence = Evidence(encodedImage, "jpg",
                        evidenceUri.toString())
            } catch (exception: FileNotFoundException) {
                OLog.e(TAG, "The evidence file was not found.")
            }
        }

        val eventsToSend = currentPendingRequests.
        map { pendingEvent ->
            val postWorkdayRequest = RequestWorkdayEvent()
            postWorkdayRequest.operation = getCategoryOperation(pendingEvent.category)
            postWorkdayRequest.data = pendingEvent
            postWorkdayRequest
        }

        val workdayRequestMapByDate =
                mutableMapOf<Long, Pair<Workday, ArrayDeque<RequestWorkdayEvent>>>()
        // Groups are keyed by the event's workdayId (held in workdayTimestamp). mutableMapOf keeps
        // insertion order, so groups come out in the order their first event appeared.
        for (eventToSend in eventsToSend) {
            // Events with no data or no workdayId are left out of every group.
            val workdayTimestamp = eventToSend.data?.workdayId ?: continue
            val existingWorkdayRequest = workdayRequestMapByDate[workdayTimestamp]
            if (existingWorkdayRequest?.second == null) {
                // The lazy task starts only at await, so each workday lookup runs once, when its
                // first event is met. If it yields null, this event is not grouped, and the next
                // event for the same id tries the lookup again.
                runBlocking(Dispatchers.Default) {
                    // The workday is only loaded once the first request for it is found
                    val task = async(start = CoroutineStart.LAZY,
                            block = WorkdayEventRepositoryPairPendingWorkdayEventsTaskClosure(
                                    this@WorkdayEventRepository, workdayTimestamp))
                    task.await()?.let { workday ->
                        workdayRequestMapByDate[workdayTimestamp] = Pair(workday,
                                ArrayDeque<RequestWorkdayEvent>().apply { addLast(eventToSend) })
                    }
                }
            } else {
                // Later events for the same workday join the tail of its queue, keeping the order
                // in which they were loaded.
                existingWorkdayRequest.second.add(eventToSend)
            }
        }
        return workdayRequestMapByDate.values.toList()
    }

    private fun retrySendingToServer(workdayRequestPairs: List<Pair<Workday, ArrayDeque<RequestWorkdayEvent>>>) {
        val shouldStillSendWorkdaysToServer = AtomicBoolean(false)
        val sentWorkdays = AtomicInteger(0)
        // The total counts requests, not workdays. For example, groups of 3 and 1 give 4, and the
        // preference is written once the fourth request has been counted.
        val pendingWorkdaysNumber = workdayRequestPairs.sumOf { it.second.size }

        // Groups may be handled concurrently, which is why the flag and the counter shared across
        // groups are atomics.
        workdayRequestPairs.forEachParallel { requestPair ->
            val pendingRequests = requestPair.second
            // The current request is read before remove() drops the head, so each request is
            // removed from the queue right before it is sent.
            var currentPendingRequest = pendingRequests.first()
            while (pendingRequests.any()) {
                pendingRequests.remove()
                // Each event is sent carrying its workday's date, copied from the paired Workday.
                currentPendingRequest.data?.workdayDate = requestPair.first.date
                val pendingEvent = currentPendingRequest.data ?: continue

                try {
                    val response = api.updateWorkdaySynchronously(requestPair.first.remoteId,
                            currentPendingRequest)
                    OLog.i(TAG, response.message())
                    if (response.isSuccessful) {
                        // Only a successful response triggers the follow-up closure for this
                        // event, run asynchronously so the sending loop continues at once.
                        doAsync(task = WorkdayEventRepositoryRetrySendingToServerClosure(pendingEvent, this))
                    } else {
                        OLog.e(TAG, "workday request error - status code: ${response.code()}")
                        shouldStillSendWorkdaysToServer.set(true)
                    }
                    // Every attempt counts toward the total, whether it succeeded, got an error
                    // status, or threw below, so the final preference write is not held back by
                    // failures.
                    sentWorkdays.incrementAndGet()
                } catch (t: Throwable) {
                    OLog.e(TAG, t.toString())
                    shouldStillSendWorkdaysToServer.set(true)
                    sentWorkdays.incrementAndGet()
                }

                if (pendingRequests.any()) {
                    currentPendingRequest = pendingRequests.first()
                }

                // The flag is true if any request failed, telling a later run whether sending must
                // be tried again.
                if (sentWorkdays.get() >= pendingWorkdaysNumber) {
                    val preferences =
                        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                    preferences.edit()
                        .putBoolean("should_send_workday_to_server", shouldStillSendWorkdaysToServer.get())
                        .apply()
                }
            }
        }
    }

    /**
     * Maps a category ordinal to the server's operation name. For example, EarlyEnd gives
     * "endEarly", and null or an unlisted category gives "".
     */
    private fun getCategoryOperation(workdayEventCategory: Int?) = when {
            workdayEventCategory == WorkdayEventCategory.Start.ordinal ||
            workdayEventCategory == WorkdayEventCategory.StartOutOfTolerance.ordinal -> START_JOURNEY
            workdayEventCategory == WorkdayEventCategory.End.ordinal ||
            workdayEventCategory == WorkdayEventCategory.EndOutOfTolerance.ordinal -> STOP_JOURNEY
            workdayEventCategory == WorkdayEventCategory.StartInterval.ordinal -> START_INTERVAL
            workdayEventCategory == WorkdayEventCategory.Skip.ordinal -> SKIP_WORKDAY
            workdayEventCategory == WorkdayEventCategory.DelayedStart.ordinal -> DELAY_WORKDAY
            workdayEventCategory == WorkdayEventCategory.EarlyEnd.ordinal -> END_EARLIER_WORKDAY
            workdayEventCategory == WorkdayEventCategory.EndInterval.ordinal -> END_INTERVAL_WORKDAY
            else -> ""
        }

    // Events already marked as pending are not inserted again
    fun insertWorkdayEvent(workdayEvent: WorkdayEvent, isPending: Boolean = false) {
        // The caller's isPending value is applied only on this first insert. An event already
        // marked pending is neither changed nor stored again.
        if (!workdayEvent.isPending) {
            workdayEvent.isPending = isPending
            workdayEventDao.insert(workdayEvent)
        }
    }

    fun getWorkdayEvents(workdayId: Long) =
            workdayEventDao.selectByWorkday(workdayId)

    internal fun findPendingWorkdayEvents() = workdayEventDao.selectPendingWorkdayEvents()

    internal fun updateWorkdayEvent(workdayEvent: WorkdayEvent) {
        workdayEventDao.update(workdayEvent)
    }

    /**
     * Returns the event's remote evidence, now pointing at a local copy with its data refilled
     * from that file, or null if there is no evidence or the copy cannot be read.
     */
    private fun saveEvidence(workdayEvent: WorkdayEvent, baseUrl: String?,
                             remoteWorkdayId: Long): Evidence? {

        with(workdayEvent.remoteEvidence) {
            this ?: return null

            // Paths containing "http" are used as they are. Otherwise ":workdayId" in baseUrl is
            // replaced by the remote id and the path is appended, so remote id 42 turns
            // ".../:workdayId/" into ".../42/" followed by imagePath.
            val imageUrl = if (imagePath.contains("http")) {
                imagePath
            } else {
                "${baseUrl?.replace(":workdayId", remoteWorkdayId.toString())}$imagePath"
            }

            val savedImage = ImageUtils.getBitmapFromURL(imageUrl)

            // Categories missing from this list, such as EndOutOfTolerance, get an empty type, so
            // their file name starts with "-".
            val eventType = when {
                workdayEvent.category == WorkdayEventCategory.Start.ordinal -> "startWorkday"
                workdayEvent.category == WorkdayEventCategory.DelayedStart.ordinal -> "delayedStartWorkday"
                workdayEvent.category == WorkdayEventCategory.End.ordinal -> "endWorkday"
                workdayEvent.category == WorkdayEventCategory.EarlyEnd.ordinal -> "earlyEndWorkday"
                workdayEvent.category == WorkdayEventCategory.Skip.ordinal -> "skipWorkday"
                workdayEvent.category == WorkdayEventCategory.StartOutOfTolerance.ordinal -> "startOutOfToleranceWorkday"
                workdayEvent.category == WorkdayEventCategory.EndInterval.ordinal -> "endIntervalWorkday"
                workdayEvent.category == WorkdayEventCategory.StartInterval.ordinal -> "startInterval"
                else -> ""
            }

            val rootPath: String? = MainApp.getInstance()?.filesDir?.absolutePath
            val path = "${rootPath}${WORKDAY_EVIDENCE_BASE_PATH}"
            // For example, an End event at timestamp 1000 with type "jpg" is stored as
            // ".../workday/evidence/endWorkday-1000.jpg" under the app files directory.
            val imgPath = "${path}${eventType}-${workdayEvent.timestamp}.$type"

            File(path).mkdirs()
            // A failed download writes no file, so the read below fails with FileNotFoundException
            // (an IOException) and the method returns null.
            savedImage?.let { saveEvidenceImage(it, imgPath) }

            OLog.i(TAG,
                    "Workday event evidence from server: \n" +
                            "URL:$imageUrl, \nEvent type: $eventType \n Evidence path:$imgPath")

            // imagePath is replaced by the local path before reading, so the returned evidence
            // describes the stored copy rather than the server one.
            this.imagePath = imgPath
            this.data = try {
                Base64.encodeBase64String(File(this.imagePath).readBytes())
            } catch (e: IOException) {
                OLog.e(TAG, "The evidence file could not be read.")
                return null
            }
            return this
        }
    }

    private fun saveEvidenceImage(image: Bitmap, imgPath: String) {
        try {
            val outStream = FileOutputStream(imgPath)
            // Stored as JPEG at quality 100 whatever the remote file's type, while the file name
            // keeps the evidence type.
            image.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
            outStream.close()
            outStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "WorkdayEventRepository"
        /**
         * These operation names fill RequestWorkdayEvent.operation through getCategoryOperation.
         */
        private const val START_JOURNEY = "startJourney"
        private const val START_INTERVAL = "startInterval"
        private const val STOP_JOURNEY = "stopJourney"
        private const val SKIP_WORKDAY = "skipWorkday"
        private const val DELAY_WORKDAY = "delayWorkday"
        private const val END_EARLIER_WORKDAY = "endEarly"
        private const val END_INTERVAL_WORKDAY = "endInterval"
        /**
         * Appended to the app files directory to form the folder for downloaded evidence images.
         */
        const val WORKDAY_EVIDENCE_BASE_PATH = "/workday/evidence/"
        const val NO_INTERNET = -2
    }
}
