/*
 * Sends a batch of TaskLocationEvent records for one task through repository.api and records the
 * outcome on each record. invoke builds the request with the repository's toRequest extension and
 * executes the call unless the device is offline. It then writes the batch back through
 * taskLocationEventDao, with isPending set to whether the send failed. The same failure flag is
 * returned, so a caller can tell whether to try again.
 */
package com.motorola.ptt.schedule.geofence.repository

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.util.NetworkUtils

import java.io.IOException

import kotlinx.coroutines.CoroutineScope

/**
 * Both codes are negative so they never collide with a real HTTP status, which is always positive.
 */
private const val CODE_NO_INTERNET_CONNECTION = -2
private const val CODE_UNEXPECTED_FAILURE = -1

internal class TaskLocationRepositorySendPendingEventsProblemSendingEventClosure(
    private val taskRemoteId: Long?,
    private val repository: TaskLocationRepository,
    private val taskLocationEvents: List<TaskLocationEvent>
) : suspend (CoroutineScope) -> Boolean {

    private val TAG = "TaskLocationRepository"

    /**
     * Returns true when the batch still needs resending; every stored event is updated with that
     * same flag.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        var sendFailed = true
        // With no remote id or no call there is nothing to send, so the batch counts as failed and
        // storage is left untouched.
        taskRemoteId ?: return sendFailed
        val call = repository.api.sendTaskLocationEvent(
            taskRemoteId,
            with(repository) { taskLocationEvents.toRequest() }
        )
        call ?: return sendFailed
        // Offline is treated as a failure without calling execute, so the events stay marked for a
        // later retry.
        val codeAndSuccess = if (!NetworkUtils.hasInternetConnection()) {
            // The -2 code only reaches the log line below; storage and the caller see only the
            // failure flag.
            Pair(CODE_NO_INTERNET_CONNECTION, true)
        } else {
            val response = try {
                // execute runs the request synchronously; only IOException is caught, so any other
                // exception leaves invoke before storage is updated.
                call.execute()
            } catch (e: IOException) {
                OLog.e(TAG, "Failure to send TaskLocationEvent: ${e.message}")
                null
            }
            response?.let {
                if (!it.isSuccessful) {
                    OLog.d(TAG, "Occurred an error to send TaskLocationEvent: ${it.message()}")
                }
                // The second value means "failed", for example a 500 response gives Pair(500,
                // true) and a 200 gives Pair(200, false).
                Pair(it.code(), !it.isSuccessful)
            } ?: Pair(CODE_UNEXPECTED_FAILURE, true)
        }

        OLog.d(TAG, "Sending task location events $taskLocationEvents received ${codeAndSuccess.first}")
        sendFailed = codeAndSuccess.second

        // The flag is written before returning, so a successful send clears the problem mark on
        // all events in the batch.
        repository.taskLocationEventDao.update(
            taskLocationEvents.map { it.copy(isPending = codeAndSuccess.second) }
        )
        if (!codeAndSuccess.second) {
            OLog.d(TAG, "Task location events $taskLocationEvents sent successfully")
        }

        return sendFailed
    }
}
