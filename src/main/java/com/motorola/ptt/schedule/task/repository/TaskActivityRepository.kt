/*
 * Stores task activities and their events in the local Room database and keeps their photo
 * evidence as local files. The batch insert writes the activity rows, downloads each eligible
 * remote photo into the evidence directory, swaps the event's evidence string for that local path,
 * and only then inserts the events. Reading by task id fills each activity's events from the event
 * table. Pending events are resent one event at a time through sendTaskActivity, which runs on the
 * IO dispatcher.
 */
package com.motorola.ptt.schedule.task.repository

import android.app.Application
import android.graphics.Bitmap
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.api.TaskApi
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.forEachParallel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TaskActivityRepository(application: Application) : BaseRepository(application) {

    private val taskActivityDao = AppDatabase.getInstance(application).taskActivityDao()
    private val taskActivityEventDao = AppDatabase.getInstance(application).taskActivityEventDao()

    /**
     * Built once per repository on the inherited client, with Gson converting JSON bodies into
     * TaskApi results.
     */
    internal val api: TaskApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TaskApi::class.java)

    suspend fun sendTaskActivity(taskActivity: TaskActivity, activityEvents: List<TaskActivityEvent>) {
        // Runs the upload closure on Dispatchers.IO with the events, the activity and this
        // repository, so the caller suspends until it finishes.
        withContext(Dispatchers.IO, TaskActivityRepositorySendTaskActivityUploadAndSaveClosure(activityEvents, taskActivity, this))
    }

    /**
     * Activities whose id is null keep whatever events they already held. All others have their
     * events replaced by the rows with a matching activityId.
     */
    fun getFromTaskId(taskId: Long): List<TaskActivity> = taskActivityDao.selectByTaskId(taskId)
        .also {
            it.forEach { taskActivity ->
                taskActivity.id?.let { taskActivityId ->
                    taskActivity.events = taskActivityEventDao.selectByActivityId(taskActivityId)
                }

            }
        }


    /**
     * Relies on the DAO returning row ids in input order, because zip pairs them by position and
     * stops at the shorter list. The input objects are mutated and returned, and the map result is
     * discarded.
     */
    fun insertTaskActivities(taskActivities: List<TaskActivity>): List<TaskActivity> {
        taskActivities.zip(
            taskActivityDao.insert(taskActivities)
        ).map { (taskActivity, insertedId) ->
            taskActivity.apply {
                id = insertedId
                events.forEach { event ->
                    event.activityId = insertedId

                    // A photo is downloaded only when the activity has a remote task id and the
                    // evidence string is non-blank, is a photo, and does not contain data/user.
                    // That last check keeps a path already stored under the app's files directory
                    // from being fetched again.
                    if(taskActivity.remoteTaskId == null || event.evidence?.evidence.isNullOrBlank() || event.evidence?.type != TaskActivityEvidenceType.PHOTO || event.evidence?.evidence?.contains(
                            "data/user"
                        ) == true
                    ) {
                        return@forEach
                    }

                    event.evidence?.evidence = saveActivityEvidence(event, taskActivity.remoteTaskId!!)
                }

                // Events are inserted after their activityId and local path are set, and the
                // returned ids are written back by position.
                events.zip(taskActivityEventDao.insert(events)).map { (event, insertedEventId) ->
                    event.id = insertedEventId
                }
            }
        }

        return taskActivities
    }

    fun insertTaskActivity(taskActivity: TaskActivity, isMonitoring: Boolean) {
        // When monitoring, the photo evidence is downloaded before the row is written. Unlike the
        // batch insert, blank or already-local evidence is not skipped, and a missing remote task
        // id is put into the URL as 0.
        if (isMonitoring) {
            taskActivity.events.forEach { event ->
                if(event.evidence?.type != TaskActivityEvidenceType.PHOTO) {
                    return@forEach
                }

                event.evidence?.evidence = saveActivityEvidence(event, taskActivity.remoteTaskId ?: 0L)
            }
        }

        taskActivityDao.insert(taskActivity)
    }

    /**
     * Handles evidence the same way as insertTaskActivity, then updates the existing row instead
     * of inserting one.
     */
    fun updateTaskActivity(taskActivity: TaskActivity, isMonitoring: Boolean) {
        if (isMonitoring) {
            taskActivity.events.forEach { event ->
                if(event.evidence?.type != TaskActivityEvidenceType.PHOTO) {
                    return@forEach
                }
                event.evidence?.evidence = saveActivityEvidence(event, taskActivity.remoteTaskId ?: 0L)
            }
        }
        taskActivityDao.update(taskActivity)
    }

    /**
     * Returns null only when the event has no evidence string. Otherwise it returns the computed
     * local path whether or not a bitmap was downloaded, so that file may not exist.
     */
    private fun saveActivityEvidence(event: TaskActivityEvent, remoteTaskId: Long): String? {
        var evidencePath: String? = null

        event.evidence?.evidence?.let { origin ->
            var path = origin

            // Relative evidence is resolved against the configured evidence URL
            if (!origin.contains("http")) {

                // With the template base/:taskId/:activityId/, remoteTaskId 5, remoteActivityId 9
                // and origin x.jpg, the path becomes base/5/9/x.jpg. With no stored preference the
                // prefix is empty and origin is used as is.
                val truePath = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                    .getString("preference_evidence_activity_url", "")
                        ?.replace(":taskId", remoteTaskId.toString())
                        ?.replace(":activityId", event.remoteActivityId.toString())
                path = "$truePath$origin"
            }

            val taskActivityBitmap = ImageUtils.getBitmapFromURL(path)

            // mkdirs creates any missing parent folders and does nothing harmful when the
            // directory already exists.
            File(evidenceDirectory).mkdirs()

            evidencePath = getEvidencePath(event)

            taskActivityBitmap?.let {
                saveEvidenceImage(it, evidencePath)
            }

            OLog.d(TAG, "Task activity event evidence from server:${origin.split("/").last()}, \n Saved on path:$evidencePath")
        }

        return evidencePath
    }

    /**
     * Always encodes the image as JPEG at quality 100, even when the path carries another
     * extension taken from the evidence name. An IOException is printed and swallowed, so the
     * caller cannot tell that the write failed.
     */
    private fun saveEvidenceImage(image: Bitmap, imgPath: String) {
        var fileOutputStream: FileOutputStream? = null
        try {
            fileOutputStream = FileOutputStream(imgPath)

            image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)

            fileOutputStream.close()
            fileOutputStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * With no task id, every pending event is grouped by activity and the groups run in parallel.
     * With a task id, each activity of that task runs in parallel with its own pending events.
     * Within one activity, events are sent one at a time in order, each as a single-event list.
     */
    fun sendPendingTaskActivityEvents(taskId: Long? = null) {
        if (taskId == null) {
            taskActivityEventDao.selectPendingTaskActivityEvents()
                .groupBy { it.activityId }
                .toList()
                .forEachParallel { groupActivity ->
                    val (activityId, events) = groupActivity
                    // Groups whose activity row is missing or has a null id are skipped without
                    // sending anything.
                    taskActivityDao.selectById(activityId)?.let { activity ->
                        activity.id?.apply {
                            events.forEach { event ->
                                sendTaskActivity(activity, listOf(event))
                            }
                        }
                    }
                }
        } else {
            taskActivityDao.selectByTaskId(taskId).forEachParallel { activity ->
                activity.id?.apply {
                    taskActivityEventDao.selectPendingTaskActivityEvents(this).forEach { event ->
                        sendTaskActivity(activity, listOf(event))
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "TaskActivityRepository"

        const val DEFAULT_ERROR = -1
        const val NO_INTERNET = -2

        private const val PHOTO_EXTENSION = "jpg"
        private const val TASK_ACTIVITY_EVIDENCE_BASE_PATH = "/task/activity/evidence"
        /**
         * Computed once, when the companion object is first used, from the app's files directory.
         */
        val evidenceDirectory: String = "${MainApp.getInstance()?.filesDir?.absolutePath + TASK_ACTIVITY_EVIDENCE_BASE_PATH}"

        /**
         * For remoteActivityId 9 and the default extension this gives /activityId9.jpg, which
         * getEvidencePath appends to evidenceDirectory.
         */
        fun getFileName(remoteActivityId: Long?, extension: String = PHOTO_EXTENSION) = "/activityId$remoteActivityId.$extension"

        /**
         * The extension is the text after the last dot in the file name of the evidence string, so
         * "a/b.png" gives "png"; a file name with no dot yields the photo extension.
         */
        fun getEvidencePath(event: TaskActivityEvent) =
            "$evidenceDirectory${getFileName(event.remoteActivityId, event.evidence?.evidence?.substringAfterLast("/")?.substringAfterLast(".", PHOTO_EXTENSION) ?: PHOTO_EXTENSION)}"
    }
}
