/*
 * Shows a full-screen photo for either a task activity or a task, both passed in as JSON strings
 * in intent extras, and lets the user replace a task activity's evidence photo with a new camera
 * shot. onCreate decodes the extras and sets the title and image. The update menu action goes
 * through showConfirmationDialog, which either requests the camera permission or asks for
 * confirmation, and then startCameraForResult. The camera's output path is kept in
 * TaskActivityAdapter.temporaryPhotoPath until onActivityResult hands off to onCameraResult, which
 * saves the evidence through SendTaskManager and finishes with RESULT_OK.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskActivityRepository
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import java.io.File

class PhotoPreviewActivity : BaseActivity() {

    private var taskActivity: TaskActivity? = null
    private var task: Task? = null
    private var sendTaskManager: SendTaskManager? = null
    /**
     * Set in onCreate from whether each extra key is present. Both flags can be true at once, and
     * then both blocks in onCreate run.
     */
    private var hasTaskActivity: Boolean = false
    private var hasTask: Boolean = false

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.photo_preview_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // onPrepareOptionsMenu runs after onCreate has set hasTask, so in task mode the first item
        // of the inflated menu is hidden.
        if (hasTask) {
            menu.getItem(0).isVisible = false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)

        findViewById<View>(R.id.tool_bar).background =
            ColorDrawable(ContextCompat.getColor(this, R.color.BLACK))
        // Drawable alpha runs from 0 to 255, so 30 leaves the black toolbar mostly transparent
        // over the photo.
        findViewById<View>(R.id.tool_bar).background.alpha = 30

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Scoped to this activity, so the same SendTaskManager instance is returned after a
        // configuration change.
        sendTaskManager = ViewModelProvider(this)[SendTaskManager::class.java]

        hasTaskActivity = intent?.hasExtra("extra_task_activity_object") ?: false
        hasTask = intent?.hasExtra("extra_task_value") ?: false

        if (hasTaskActivity) {
            // The photo path comes from its own extra. If it is absent, the image view stays empty
            // but the title is still set.
            intent?.extras?.getString("extra_task_activity_photo_path")?.let { path ->
                findViewById<ImageView>(R.id.image_view_photo_preview)?.run {
                    setBackgroundFromPath(this, path)
                }
            }

            taskActivity =
                intent?.extras?.getString("extra_task_activity_object")?.let {
                    Gson().fromJson(
                        it, TaskActivity::class.java
                    )
                }
            taskActivity?.let { title = it.description }

        }

        if (hasTask) {
            task = intent?.extras?.getString("extra_task_value")?.let {
                Gson().fromJson(
                    it, Task::class.java
                )
            }

            // Show the photo of the latest pending event that has evidence
            task?.events
                ?.lastOrNull { it.status == TaskStatus.PENDING && !it.photoEvidence.isNullOrEmpty() }
                ?.photoEvidence?.let { photoPath ->
                    findViewById<ImageView>(R.id.image_view_photo_preview)?.run {
                        // lastOrNull scans from the end and skips events whose photoEvidence is
                        // null or empty. Given events [pending a.jpg, pending with no photo, done
                        // b.jpg], it shows a.jpg.
                        setBackgroundFromPath(this, photoPath)
                    }
                }

            task?.let { title = it.description }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this screen's camera request is handled. A cancelled
        // capture leaves the screen open and the temporary path unchanged.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            onCameraResult()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // all returns true on an empty array, so an empty grantResults counts as granted here.
        val allGranted = grantResults.all {
            it == PackageManager.PERMISSION_GRANTED
        }

        // Keeps only the permissions for which PermissionManager.isNeverAskAgainChecked returns
        // true.
        val deniedPermissions = permissions.filter {
            PermissionManager.isNeverAskAgainChecked(this, it)
        }.toSet()

        // After the grant, the camera opens directly without the confirmation dialog, because the
        // dialog is only shown when no permission is missing.
        if (requestCode == REQUEST_PERMISSIONS && allGranted) {
            OLog.d(TAG, "Storage and Camera permission has now been granted.")
            startCameraForResult()
        } else if (Manifest.permission.CAMERA in deniedPermissions) {
            PermissionManager.showCameraWarning(
                this
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.menu_update_photo -> {
            showConfirmationDialog()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun setBackgroundFromPath(imageView: ImageView, imagePath: String) {
        // Uri.fromFile builds a file URI from the raw path. A decode failure is logged, and the
        // view keeps its previous image.
        Uri.fromFile(File(imagePath))?.run {
            val bitmap = try {
                MediaStore.Images.Media.getBitmap(imageView.context.contentResolver, this)
            } catch (e: Exception) {
                OLog.e(TAG, "Could not decode the bitmap from $imagePath")
                e.printStackTrace()
                null
            }

            bitmap?.let { imageView.setImageBitmap(it) }
        }
    }

    private fun startCameraForResult() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Temporary files go into the app-specific external pictures directory.
        val photoFile: File? =
            ImageUtils.createImageTempFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        if (intent.resolveActivity(packageManager) != null && photoFile != null) {
            // Stored in the adapter's shared property so onCameraResult can read it after the
            // camera returns. Anything else that writes this property in between changes which
            // file gets processed.
            TaskActivityAdapter.temporaryPhotoPath = photoFile.absolutePath
            val photoURI =
                ImageUtils.getUriFromFile(this@PhotoPreviewActivity, photoFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            // The grant flags let the camera app write the capture into the URI given in
            // EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        try {
            // A missing camera app is only logged, and no result callback follows.
            startActivityForResult(intent, CAMERA_REQUEST)
        } catch (e: ActivityNotFoundException) {
            OLog.e(TAG, "No activity found to capture an image")
        }
    }

    private fun onCameraResult() {
        // Nothing happens without a temporary path or a task activity. In task-only mode, for
        // example, the screen stays open.
        TaskActivityAdapter.temporaryPhotoPath?.let { imagePath ->
            taskActivity?.run {
                val evidenceDirectory = TaskActivityRepository.evidenceDirectory
                // The evidence file name is derived from the task activity's remoteId, so each
                // task activity maps to one evidence file name.
                val evidenceFileName = TaskActivityRepository.getFileName(remoteId)

                ImageUtils.fileToBitmap(
                    imagePath,
                    evidenceDirectory,
                    evidenceFileName,
                    this@PhotoPreviewActivity,
                    true, true
                )?.let { data ->
                    val path = data.first.path ?: evidenceDirectory + evidenceFileName

                    sendTaskManager?.handleCameraEvidence(path)
                    // The temporary path is replaced by the saved evidence path, so later readers
                    // of the property see the final file.
                    TaskActivityAdapter.temporaryPhotoPath = path
                    findViewById<ImageView>(R.id.image_view_photo_preview)
                        ?.run { setBackgroundFromPath(this, path) }
                }

                // These run whether or not fileToBitmap returned a value, so the caller always
                // receives RESULT_OK once a task activity exists.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun showConfirmationDialog() {
        val permissions = mutableListOf<String>()

        for (permission in arrayListOf(Manifest.permission.CAMERA)) {
            if (ActivityCompat.checkSelfPermission(
                    this, permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(permission)
            }
        }

        // Any missing permission triggers a request instead of the dialog.
        // onRequestPermissionsResult then starts the camera if everything was granted.
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissions.toTypedArray(),
                REQUEST_PERMISSIONS
            )
        } else {
            AlertDialog.Builder(this).setTitle(R.string.update_evidence_title)
                .setMessage(R.string.update_evidence_description)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.take_picture_label) { _, _ ->
                    startCameraForResult()
                }.show()
        }
    }

    companion object {
        /**
         * The two request codes differ so that the permission callback and the activity result
         * callback can each recognise their own request.
         */
        const val REQUEST_PERMISSIONS = 1002
        const val CAMERA_REQUEST = 1001
        const val TAG = "PhotoPreviewActivity"
    }
}
