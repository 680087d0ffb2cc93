/*
 * Collects an end-of-task report: it reads a task event (JSON) and a progress string from the
 * intent extras, takes a typed description and an optional camera photo, then hands the updated
 * event to TaskProgressActivity and closes. Tapping attach runs getCameraPermissions, which either
 * goes straight to getPictureFromCamera or asks for permission and resumes in
 * onRequestPermissionsResult. The camera app then returns to onActivityResult. Two fields carry
 * state across these callbacks: photoPath is set before the camera launches and read when its
 * result arrives, and evidenceUri is set from that result and read when the report is sent.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.util.setSafeOnClickListener

class EndTaskReportActivity : BaseActivity() {

    companion object {
        const val TAG = "EndTaskReportActivity"

        const val PHOTO_EXTENSION = "jpg"

        const val RC_FROM_CAMERA = 1001
        const val RC_CAMERA_MANDATORY_PERMISSIONS = 1002

        const val TASK_EVENT_EVIDENCE_BASE_PATH = "/task/event/evidence"
    }

    private var taskEvent: TaskEvent? = null
    /**
     * Not changed here; it is passed through unchanged to TaskProgressActivity on send.
     */
    private var taskProgress: String? = ""
    /**
     * Absolute path of the temp file the camera writes into; stays empty until a capture is
     * started.
     */
    private var photoPath = ""
    /**
     * Starts as an empty URI, and the send handler treats an empty string as "no photo attached".
     */
    private var evidenceUri: Uri = Uri.parse("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end_task_report)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.end_task_report_title)

        // Without extras, taskEvent stays null and every later taskEvent?. update is skipped.
        intent?.extras?.also { extras ->
            taskEvent = Gson().fromJson(extras.getString("extra_task_object"),
                TaskEvent::class.java)
            taskProgress = extras.getString("extra_progress_task")
        }

        findViewById<EditText>(R.id.edit_text_description).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Send is enabled only for text with a non-whitespace character, so "   " keeps it
                // disabled.
                findViewById<Button>(R.id.btn_send).isEnabled = s?.isNotBlank() == true
            }
        })

        findViewById<Button>(R.id.btn_send).setSafeOnClickListener {
            val it = Intent(this, TaskProgressActivity::class.java)
            taskEvent?.status = TaskStatus.PENDING
            taskEvent?.textEvidence = findViewById<EditText>(R.id.edit_text_description).text.toString()
            // Only a captured photo overwrites photoEvidence, so a value already in the received
            // event is otherwise kept.
            if (evidenceUri.toString().isNotEmpty()) {
                taskEvent?.photoEvidence = evidenceUri.toString()
            }

            it.putExtra("extra_task_object", Gson().toJson(taskEvent))
            it.putExtra("extra_progress_task", taskProgress)
            startActivity(it)
            // Closing this screen means going back from TaskProgressActivity does not return to
            // the finished report.
            finish()
        }

        findViewById<FloatingActionButton>(R.id.button_attach_photo).setSafeOnClickListener {
            getCameraPermissions()
        }
    }

    private fun getCameraPermissions() {
        val mandatoryPermissions = listOf(
            Manifest.permission.CAMERA
        )
        // Only the permissions not yet granted are requested; if none are missing, capture starts
        // at once.
        val missingMandatoryPermissions: List<String> = mandatoryPermissions
            .filter { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missingMandatoryPermissions.isEmpty()) {
            getPictureFromCamera()
        } else {
            ActivityCompat.requestPermissions(this, missingMandatoryPermissions.toTypedArray(),
                RC_CAMERA_MANDATORY_PERMISSIONS)
        }
    }

    private fun getPictureFromCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity gives null when no installed app handles the capture intent.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val photoFile = ImageUtils.createImageTempFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            // If the temp file cannot be created, nothing is launched and no message is shown.
            photoFile?.let {
                photoPath = it.absolutePath
                val photoURI = ImageUtils.getUriFromFile(this, it)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // The camera app needs these grants to write the full-size photo into the content
                // URI passed as EXTRA_OUTPUT.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(takePictureIntent, RC_FROM_CAMERA)
            }
        } else {
            Toast.makeText(this, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT)
                .show()
            OLog.e(TAG, "Camera app is not available")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture leaves any earlier evidenceUri and preview untouched.
        if (requestCode == RC_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            val taskEventUrl = "${MainApp.getInstance()?.filesDir?.absolutePath}" +
                    "${TASK_EVENT_EVIDENCE_BASE_PATH}"
            // For example, remoteTaskId 42 gives "/42.jpg", which is stored under the app files
            // directory plus "/task/event/evidence".
            val taskEventName =  "/${taskEvent?.remoteTaskId}.$PHOTO_EXTENSION"
            // The returned pair supplies the URI kept as evidence (first) and the bitmap shown as
            // preview (second); a null result changes nothing.
            val pair = ImageUtils.fileToBitmap(photoPath, taskEventUrl, taskEventName, this, true, true)
            pair?.let {
                evidenceUri = it.first
                findViewById<ImageView>(R.id.image_view_evidence).requestLayout()
                findViewById<ImageView>(R.id.image_view_evidence).setImageBitmap(it.second)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result means the request was interrupted; nothing to do then
        if (grantResults.isNotEmpty()) {
            // Capture resumes only when every requested permission was granted.
            if (grantResults.all {
                    it == PackageManager.PERMISSION_GRANTED
                }) {
                if (requestCode == RC_CAMERA_MANDATORY_PERMISSIONS) {
                    OLog.v(TAG, "All permissions to access camera has now been granted.")
                    getPictureFromCamera()
                }
            } else {
                if (requestCode == RC_CAMERA_MANDATORY_PERMISSIONS) {
                    // The warning appears only when the never-ask-again check holds; otherwise a
                    // denial is silent and the user can tap attach again.
                    if (PermissionManager.isCameraNeverAskAgainCheck(this@EndTaskReportActivity)) {
                        PermissionManager.showCameraWarning(this@EndTaskReportActivity)
                    }
                }
            }
        }
    }

    /**
     * Up navigation closes the screen without forwarding the report.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
