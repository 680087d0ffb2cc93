/*
 * Sends task status updates, with optional text or photo evidence, to a remote task API through
 * Retrofit, and keeps failed updates in the local database so they can be sent again.
 * updateTaskEvent builds the request, sends it asynchronously and passes the outcome to
 * handleSuccess, handleError or handleFailure. Failures end in handleFailureStatus, which raises
 * the shared "should send" preference flag, stores connectivity failures as pending and publishes
 * a result code on RxBus. insertTaskEvents stores a batch of events after replacing each remote
 * photo path with a local file. sendPendingTaskEvents starts a coroutine that hands the resend
 * work to a closure on the IO dispatcher.
 */
package com.motorola.ptt.schedule.task.repository

import android.app.Application
import android.graphics.Bitmap
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.api.TaskApi
import com.motorola.ptt.schedule.task.dao.TaskDao
import com.motorola.ptt.schedule.task.dao.TaskEventDao
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.remote.DetailsEvidenceRequest
import com.motorola.ptt.schedule.task.remote.EvidenceEventRequest
import com.motorola.ptt.schedule.task.remote.TaskErrorBody
import com.motorola.ptt.schedule.task.remote.TaskEventRequest
import com.motorola.ptt.schedule.trade.survey.repository.SurveyRepository
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import ezvcard.util.org.apache.commons.codec.binary.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The repository is its own MainScope, so the launch in sendPendingTaskEvents starts on the main
 * dispatcher.
 */
class TaskEventRepository(application: Application) : BaseRepository(application), CoroutineScope by MainScope() {
    
    internal val taskEventDao: TaskEventDao = AppDatabase.getInstance(application).taskEventDao()
    internal val taskDao: TaskDao = AppDatabase.getInstance(application).taskDao()
    internal val taskActivityRepository: TaskActivityRepository
    internal val surveyRepository: SurveyRepository
    /**
     * The base URL comes from UrlUtils and the HTTP client is the inherited client, so every
     * TaskApi call shares that client's settings.
     */
    internal val api: TaskApi = UrlUtils.getWorkdayBaseUrl(application).run {
        Retrofit.Builder()
            .baseUrl(this)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TaskApi::class.java)
    }

    init {
        taskActivityRepository = TaskActivityRepository(application)
        surveyRepository = SurveyRepository(application)
    }

    /**
     * The request body is built before the remote id check, and the method returns without
     * storing, logging or publishing anything when remoteTaskId is null. The call is enqueued, so
     * the result arrives later through the callback.
     */
    fun updateTaskEvent(taskEvent: TaskEvent) {
        val body = makeTaskEventRequest(taskEvent)
        val remoteId = taskEvent.remoteTaskId ?: return

        val call = api.updateTask(remoteId, body)

        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                handleFailure(taskEvent, error)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                OLog.d(TAG, "Response: $response")

                // Any status outside 2xx goes to handleError, which reads the server's error
                // description before choosing a result code.
                if (response.isSuccessful) handleSuccess(taskEvent, response.code())
                else handleError(taskEvent, response)

            }
        })
    }

    /**
     * Maps the exception type to a negative local code. For example, an UnknownHostException
     * becomes UNKNOWN_HOST (-7), and any unlisted exception becomes CATCH_ERROR_CODE (-1).
     */
    internal fun handleFailure(taskEvent: TaskEvent, error: Throwable) {
        OLog.e(TAG, "Couldn't update task event: ${error.message}")
        handleFailureStatus(
            taskEvent,
            when (error) {
                is SocketTimeoutException -> TIMEOUT
                is UnknownHostException -> UNKNOWN_HOST
                is ConnectException -> CONNECT_ERROR
                else -> CATCH_ERROR_CODE
            }
        )
    }

    /**
     * The comment field always carries textEvidence. A missing timestamp falls back to the current
     * time in epoch milliseconds.
     */
    internal fun makeTaskEventRequest(taskEvent: TaskEvent): TaskEventRequest {
        val status = taskEvent.status.string
        val comment = taskEvent.textEvidence
        val activityTimestamp = taskEvent.timestamp ?: Calendar.getInstance().time.time

        var evidenceRequest: EvidenceEventRequest? = null

        // Evidence is attached only for PENDING or WORKING events. For any other status,
        // evidenceRequest stays null.
        if (setOf(TaskStatus.PENDING, TaskStatus.WORKING).contains(taskEvent.status)) {

            evidenceRequest = when {
                // A photo is sent only when its path is set and the file exists. The whole file is
                // Base64-encoded in memory.
                taskEvent.photoEvidence != null && File(taskEvent.photoEvidence ?: "").exists() -> {
                    try {
                        EvidenceEventRequest(
                            taskEvent.textEvidence,
                            DetailsEvidenceRequest(
                                PHOTO_EXTENSION,
                                Base64.encodeBase64String(File(taskEvent.photoEvidence ?: "")
                                    .readBytes()),
                                taskEvent.photoEvidence
                            )
                        )
                    } catch (e: Exception) {
                        // If reading or encoding the photo throws, the request falls back to
                        // text-only evidence, or to no evidence when there is no text.
                        OLog.d(TAG, e.toString())
                        when (taskEvent.textEvidence) {
                            null -> null
                            else -> EvidenceEventRequest(taskEvent.textEvidence, null)
                        }
                    }
                }
                else -> {
                    when (taskEvent.textEvidence) {
                        null -> null
                        else -> EvidenceEventRequest(taskEvent.textEvidence, null)
                    }
                }
            }
        }

        return TaskEventRequest(status, comment, activityTimestamp, evidenceRequest)
    }


    /**
     * Short summary used only in log messages.
     */
    fun TaskEvent.show(): String {
        return "taskId: $taskId\n" +
                "taskEventId: $id\n" +
                "status:$status"
    }

    /**
     * Runs on a background thread. Every failure marks pending tasks in preferences, and the given
     * code is replaced by NO_INTERNET when the device is offline. For example, a TIMEOUT (-4)
     * while offline is published as -2. The store is done in a nested doAsync, so it may finish
     * after the RxBus event is published.
     */
    private fun handleFailureStatus(taskEvent: TaskEvent, status: Int) {
        doAsync {
            setHasPendingTasks(true)
            val code = if (NetworkUtils.hasInternetConnection()) status else NO_INTERNET
            // Only connectivity failures keep the event stored as pending for a later retry
            if (setOf(NO_INTERNET, UNKNOWN_HOST, CONNECT_ERROR, TIMEOUT).contains(code)) {
                doAsync {
                    taskEvent.pending = true
                    insertTaskEvent(taskEvent)
                }
            }
            OLog.d(TAG, "Failure to send taskEvent \n" + taskEvent.show())

            RxBus.publish(TaskRxEvent.EventUpdateTask(code))

        }
    }

    internal fun handleSuccess(taskEvent: TaskEvent, responseCode: Int) {
        OLog.d(TAG, "TaskEvent sent successfully \n" + taskEvent.show())
        // The success work runs on a background thread inside the closure, with this repository
        // passed to it.
        doAsync(task = TaskEventRepositoryHandleSuccessClosure(taskEvent, responseCode, this))
    }

    /**
     * A non-null id means the row already exists, so it is updated instead of inserted again.
     */
    internal fun insertTaskEvent(taskEvent: TaskEvent) {
        if (taskEvent.id != null) {
            OLog.d(TAG, "update on database taskEvent: $taskEvent")

            taskEventDao.update(taskEvent)
        } else {
            OLog.d(TAG, "insert on database taskEvent: $taskEvent")

            taskEventDao.insert(taskEvent)
        }
    }

    /**
     * Rewrites each input event's photoEvidence in place before inserting. Returned ids are paired
     * with events by position, and the result has min(ids, events) entries. For example, three
     * events and three ids give three copies carrying their new ids.
     */
    fun insertTaskEvents(taskEvents: List<TaskEvent>): List<TaskEvent> {
        taskEvents.forEach {
            it.photoEvidence = saveEvidence(it)
        }

        val taskEventsId = taskEventDao.insert(taskEvents)
        val result = ArrayList<TaskEvent>(min(taskEventsId.size, taskEvents.size))
        val idIterator = taskEventsId.iterator()
        val resourceIterator = taskEvents.iterator()
        while (idIterator.hasNext() && resourceIterator.hasNext()) {
            result.add(resourceIterator.next().copy(id = idIterator.next()))
        }
        return result
    }

    /**
     * Returns null when there is no photo. A path containing "data/user" counts as already on the
     * device and is returned unchanged.
     */
    private fun saveEvidence(taskEvent: TaskEvent): String? {
        var photoEvidence = taskEvent.photoEvidence ?: return null
        val originalEvidence = photoEvidence

        // Evidence not yet stored on the device is downloaded and saved locally
        if (!photoEvidence.contains("data/user")) {
            // A relative path is prefixed with the endpoint stored in preferences, with ":taskId"
            // replaced by the remote task id. For example, a template ending "/tasks/:taskId/" and
            // id 42 gives "/tasks/42/" followed by the path. If the preference is missing, the
            // endpoint is empty and the path is used as is.
            if (!photoEvidence.contains("http")) {
                val endPoint = PreferenceManager
                    .getDefaultSharedPreferences(MainApp.getInstance())
                    .getString("preference_evidence_task_url", "")
                    ?.replace(":taskId", taskEvent.remoteTaskId.toString())
                photoEvidence = endPoint + photoEvidence
            }

            val bitmap: Bitmap? = ImageUtils.getBitmapFromURL(photoEvidence)
            // The server file name is used only in the log line below.
            val fileName =  "${originalEvidence.split("/").last()}"

            // Evidence for WORKING events goes to the start folder. Evidence for every other
            // status goes to the event folder.
            val evidenceFolderPath = when (taskEvent.status) {
                TaskStatus.WORKING -> MainApp.getInstance()?.filesDir?.absolutePath + TASK_START_EVIDENCE_BASE_PATH
                else -> MainApp.getInstance()?.filesDir?.absolutePath + TASK_EVENT_EVIDENCE_BASE_PATH
            }

            File(evidenceFolderPath).mkdirs()
            // The local file is named after remoteTaskId, so a later evidence image for the same
            // task in the same folder overwrites the earlier one.
            photoEvidence= "$evidenceFolderPath/${taskEvent.remoteTaskId}.$PHOTO_EXTENSION"

            if (bitmap != null) saveEvidenceImage(bitmap,photoEvidence)
            OLog.d(TAG, "Task event evidence from server:$fileName, \n Saved on path:$photoEvidence")
        }
        return photoEvidence
    }

    /**
     * Writes the bitmap as a JPEG at quality 100. An IOException is printed and not rethrown.
     */
    private fun saveEvidenceImage(image: Bitmap, imgPath: String) {
        try {
            val fos = FileOutputStream(imgPath)
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()
            fos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * The returned Job lets a caller wait for or cancel the resend. The AtomicReference starts as
     * null and is handed to the closure, which runs on Dispatchers.IO.
     */
    fun sendPendingTaskEvents(): Job = launch {

        OLog.d(TAG, "Started to send pending task events (and surveys and activities)")

        val response = AtomicReference<List<Pair<Long?, List<TaskEvent>>>?>(null)
        withContext(
            Dispatchers.IO,
            TaskEventRepositorySendPendingTaskEventsSendAllPendingClosure(response, this@TaskEventRepository)
        )
    }

    /**
     * ResponseBody.string() consumes the stream, so the body can be parsed only once. Any parse
     * failure yields a default TaskErrorBody.
     */
    private fun toErrorBody(body: ResponseBody): TaskErrorBody {
        return try {

            Gson().fromJson(body.string(), TaskErrorBody::class.java)

        } catch (e: Exception) {

            OLog.d(TAG, "Occurred an error at try get error body")
            TaskErrorBody()
        }
    }

    /**
     * Branches on the server's error description. When there is no error body or the description
     * is unknown, the raw HTTP code is reported. That code is not one of the connectivity codes,
     * so the event is stored as pending only when the device turns out to be offline.
     */
    internal fun handleError(taskEvent: TaskEvent, response: Response<ResponseBody>) {
        val errorBody = response.errorBody()?.let { toErrorBody(it) }

        OLog.e(TAG, "Error body $errorBody")

        when (errorBody?.description) {
            // The local task is deleted by its remote id in a separate background task.
            // TASK_NOT_FOUND (-6) is not a connectivity code, so this event is not kept for retry.
            TASK_NOT_FOUND_TAG -> {
                doAsync {
                    taskEvent.remoteTaskId?.let { taskDao.deleteTaskByRemoteId(it) }
                }
                handleFailureStatus(taskEvent, TASK_NOT_FOUND)
            }

            // The photo is dropped and the update is treated as a success with UPDATE_TASK_CODE
            // (2001).
            TASK_ALREADY_STARTED_TAG -> {
                taskEvent.photoEvidence = null
                handleSuccess(taskEvent, UPDATE_TASK_CODE)
            }

            // The photo is cleared before resending, so the retried request carries at most text
            // evidence and cannot hit this same error in a loop.
            EVIDENCE_ALREADY_PROVIDED_TAG -> {
                taskEvent.photoEvidence = null
                updateTaskEvent(taskEvent)
            }

            else -> handleFailureStatus(taskEvent, response.code())
        }
    }

    /**
     * Negative codes are local outcomes published on RxBus. Other published values are HTTP status
     * codes.
     */
    companion object {
        const val PHOTO_EXTENSION = "jpg"
        const val TAG = "TaskEventRepository"
        const val TASK_START_EVIDENCE_BASE_PATH= "/task/start/evidence"
        const val TASK_EVENT_EVIDENCE_BASE_PATH= "/task/event/evidence"
        const val UPDATE_TASK_CODE = 2001
        const val NO_INTERNET = -2
        const val TASK_NOT_FOUND = -6
        const val DELETED_TASK = -3
        const val EVIDENCE_ALREADY_PROVIDED = -5
        const val CATCH_ERROR_CODE = -1
        const val TIMEOUT = -4
        const val UNKNOWN_HOST = -7
        const val CONNECT_ERROR = -8
        const val TASK_ALREADY_STARTED = -9


        /**
         * These values are matched against the description field of the server's error body.
         */
        private const val TASK_NOT_FOUND_TAG = "taskNotFound"
        private const val TASK_ALREADY_STARTED_TAG = "taskAlreadyStarted"
        private const val EVIDENCE_ALREADY_PROVIDED_TAG = "selfieAlreadyProvided"

        @JvmStatic
        fun setHasPendingTasks(isPending: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
                .edit()
                .putBoolean("preference_should_send_task_to_server", isPending)
                .apply()
            OLog.d(
                TAG,
                "SHARED_PREF_SHOULD_SEND_TASK_TO_SERVER changed to $isPending"
            )
        }
    }

}
