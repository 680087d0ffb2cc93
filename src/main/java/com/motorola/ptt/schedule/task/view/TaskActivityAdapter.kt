/*
 * Binds a task's activities to checklist rows and routes each row tap to the action its evidence
 * type needs. Binding sets the text, the check icon and the evidence icon, and then
 * handleActivityStatus decides whether a tap does anything. Plain activities toggle through
 * SendTaskManager. Photo activities run a permission check and a camera capture, and
 * onCameraResult saves the evidence. The permission request and camera launch go through the
 * fragment, so their results arrive there. The capture path and the last tapped row live in the
 * companion and are shared by every adapter instance.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskActivityRepository
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.util.setSafeOnClickListener

/**
 * The checklist of a task. Each row completes its activity the way its evidence type asks: a
 * plain activity is checked by a tap, a text one through TaskReportBottomSheet, a photo one with
 * the camera (or, once it has a photo, through PhotoPreviewActivity).
 */
class TaskActivityAdapter(
    val parentActivity: FragmentActivity,
    private val fragment: TaskActivitiesFragment,
    private var task: Task,
    val sendTaskManager: SendTaskManager?,
    val isViewOnly: Boolean
) : RecyclerView.Adapter<TaskActivityAdapter.ViewHolder>() {

    companion object {
        const val TAG = "TaskActivityAdapter"
        /**
         * Request code passed to the fragment's requestPermissions, so the permission callback can
         * match it.
         */
        const val RC_CAMERA_PERMISSIONS = 1002

        /**
         * Row of the last tapped activity.
         */
        var lastSelectedPosition: Int = RecyclerView.NO_POSITION

        /**
         * File the camera writes to; the capture result does not carry its path.
         */
        var temporaryPhotoPath: String? = null
    }

    /**
     * Looks up the three row views once per holder instead of on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val description: TextView = itemView.findViewById(R.id.text_view_description)
        val check: ImageView = itemView.findViewById(R.id.image_view_check)
        val evidence: ImageView = itemView.findViewById(R.id.image_view_evidence)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parentActivity).inflate(R.layout.item_task_activity, parent, false))

    /**
     * The row count comes from the current task, which changes only through updateDataSet.
     */
    override fun getItemCount() = task.activities.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val taskActivity = task.activities[position]
        holder.description.text = taskActivity.description
        // Both CHECKED and FINISHED show as done; any other status, such as BLOCKED or UNCHECKED,
        // shows the empty circle.
        val done = taskActivity.status == TaskActivityStatus.CHECKED ||
                taskActivity.status == TaskActivityStatus.FINISHED
        holder.check.setImageResource(if (done) R.drawable.ic_circle_check else R.drawable.ic_circle_unchecked)
        // NONE rows hide the evidence icon, PHOTO rows show the add-photo icon and TEXT rows show
        // the pending-report icon.
        holder.evidence.visibility = if (taskActivity.evidenceType == TaskActivityEvidenceType.NONE) View.GONE else View.VISIBLE
        holder.evidence.setImageResource(
            if (taskActivity.evidenceType == TaskActivityEvidenceType.PHOTO) R.drawable.ic_add_photo else R.drawable.ic_report_pending
        )
        handleActivityStatus(holder, taskActivity)
    }

    /**
     * Only a task being worked on takes changes; in view-only mode the text report opens read-only
     * and a photo opens in the preview.
     */
    private fun handleActivityStatus(holder: ViewHolder, taskActivity: TaskActivity) {
        // Example: an UNCHECKED activity of a WORKING task outside view-only mode is editable; the
        // same activity is not editable in a task with any other status, or when it is BLOCKED.
        val editable = !isViewOnly && task.taskStatus == TaskStatus.WORKING &&
                taskActivity.status != TaskActivityStatus.BLOCKED
        // The when covers every evidence type, so each row gets either an action or null.
        val onClick: ((View) -> Unit)? = when (taskActivity.evidenceType) {
            // Tappable when editable or when a report exists (lastEvent is not null), so a
            // finished report can still be opened.
            TaskActivityEvidenceType.TEXT ->
                if (editable || taskActivity.lastEvent != null) TaskActivityAdapterHandleActivityStatusClosure(taskActivity, this) else null
            TaskActivityEvidenceType.PHOTO -> { _ ->
                val photo = taskActivity.lastEvent?.evidence?.evidence
                // An existing photo always opens the preview, even when editable; the camera
                // starts only when there is no photo path.
                if (!photo.isNullOrEmpty()) {
                    openPhotoPreview(taskActivity, photo)
                } else if (editable) {
                    requestCamera()
                }
            }
            // A plain activity ignores taps unless it is editable.
            TaskActivityEvidenceType.NONE ->
                if (editable) { _ -> toggleCheck(taskActivity) } else null
        }
        // Holders are recycled, so the listener must be cleared explicitly or a row could keep
        // another row's action.
        if (onClick == null) {
            holder.itemView.setOnClickListener(null)
        } else {
            holder.itemView.setSafeOnClickListener(
                TaskActivityAdapterHandleActivityStatusTaskActivitySafeOnClickListenerClosure(this, taskActivity, holder, onClick)
            )
        }
    }

    private fun toggleCheck(taskActivity: TaskActivity) {
        // The toggle moves only between CHECKED and UNCHECKED; FINISHED or any other status
        // becomes CHECKED.
        val nextStatus = if (taskActivity.status == TaskActivityStatus.CHECKED) TaskActivityStatus.UNCHECKED else TaskActivityStatus.CHECKED
        // With no sendTaskManager the tap does nothing.
        sendTaskManager?.updateTaskActivity(
            taskActivity,
            TaskActivityEvent(
                finishTimestamp = System.currentTimeMillis(),
                remoteActivityId = taskActivity.remoteId,
                nextActivityStatus = nextStatus,
                activityId = taskActivity.id
            )
        )
    }

    private fun openPhotoPreview(taskActivity: TaskActivity, photoPath: String) {
        val intent = Intent(parentActivity, PhotoPreviewActivity::class.java)
        // The activity travels as JSON, so the preview works on its own copy, not on the adapter's
        // object.
        intent.putExtra("extra_task_activity_object", Gson().toJson(taskActivity))
        intent.putExtra("extra_task_activity_photo_path", photoPath)
        // The preview sends a replaced photo itself; the list hears of it through the RxBus event.
        parentActivity.startActivity(intent)
    }

    private fun requestCamera() {
        // missing keeps only the permissions not yet granted; an empty list means the camera can
        // start now.
        val missing = listOf(Manifest.permission.CAMERA).filter {
            ActivityCompat.checkSelfPermission(parentActivity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            startCameraForResult()
        } else {
            // The camera is not started here; the answer arrives in the fragment's permission
            // callback with RC_CAMERA_PERMISSIONS.
            fragment.requestPermissions(missing.toTypedArray(), RC_CAMERA_PERMISSIONS)
        }
    }

    fun startCameraForResult() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity returns null when no installed app handles image capture; the user then
        // gets a toast and nothing else happens.
        if (intent.resolveActivity(parentActivity.packageManager) == null) {
            Toast.makeText(parentActivity, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT).show()
            OLog.e(TAG, "Camera app is not available")
            return
        }
        // The camera writes into a temp file under the app's external Pictures directory.
        val photoFile = ImageUtils.createImageTempFile(parentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        // If createImageTempFile returns null, the camera is not launched.
        photoFile?.let {
            // Kept in the companion until onCameraResult reads it back.
            temporaryPhotoPath = it.absolutePath
            intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtils.getUriFromFile(parentActivity, it))
            // The grant flags let the camera app write to the content Uri from getUriFromFile.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            fragment.startActivityForResult(intent, TaskActivitiesFragment.RC_FROM_CAMERA)
        }
    }

    /**
     * Saves the captured photo as the selected activity's evidence and sends it.
     */
    fun onCameraResult() {
        // Without a pending photo path or a selected activity, the result is ignored.
        val imagePath = temporaryPhotoPath ?: return
        val activity = sendTaskManager?.selectedTaskActivity ?: return
        val directory = TaskActivityRepository.evidenceDirectory
        // The stored file name is derived from the activity's remoteId by the repository.
        val fileName = TaskActivityRepository.getFileName(activity.remoteId)
        val saved = ImageUtils.fileToBitmap(imagePath, directory, fileName, parentActivity, true, true)
        // When the save returns no file, the expected path, directory plus file name, is used
        // anyway.
        val path = saved?.first?.path ?: directory + fileName
        sendTaskManager.handleCameraEvidence(path)
        // From here on temporaryPhotoPath points at the saved evidence, not at the camera's temp
        // file.
        temporaryPhotoPath = path
    }

    /**
     * notifyDataSetChanged rebinds every row, so all click actions are rebuilt for the new task
     * and its status.
     */
    fun updateDataSet(task: Task) {
        this.task = task
        notifyDataSetChanged()
    }
}
