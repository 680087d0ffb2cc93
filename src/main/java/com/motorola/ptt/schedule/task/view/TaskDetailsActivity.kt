/*
 * Keeps one task on screen, rebuilds its two tabs whenever a fresh copy is loaded, and moves the
 * task through its status steps from the bottom buttons. onCreate parses the task and wires the
 * buttons. onResume reloads the stored copy on a background thread; back on the UI thread it
 * replaces the task field, rebuilds the tabs and sets button labels and visibility. Starting a
 * task that needs evidence goes through the camera permission, the camera app and onActivityResult
 * before the WORKING event is sent. Events are not applied here: each is serialised with the task
 * and handed to TaskProgressActivity or EndTaskReportActivity.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskEventRepository
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.schedule.view.SchedulePagerAdapter
import com.motorola.ptt.util.setSafeOnClickListener
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * A task's details and its activity checklist, in two tabs. The send button starts the task
 * (with a start photo when the task asks for evidence) and, once started, finishes it; the report
 * button sends the end-of-task report instead. The task comes as JSON in "extra_task_value".
 */
class TaskDetailsActivity : BaseActivity() {

    /**
     * The request codes route the permission answer and the camera result back to the right
     * handler, so the two values must stay different.
     */
    companion object {
        const val TAG = "TaskDetailsActivity"
        private const val RC_START_EVIDENCE = 1001
        private const val RC_CAMERA_PERMISSION = 1002
    }

    private var task: Task? = null
    private var pagerAdapter: SchedulePagerAdapter? = null
    /**
     * Absolute path of the temporary image file given to the camera app. startCamera sets it just
     * before launching, and onActivityResult reads it to load the photo, so it only means
     * something between those two calls.
     */
    private var photoPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_details)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extras bundle, a missing key or a null string all leave task null and reach
        // the branch below; malformed JSON makes Gson throw.
        task = intent?.extras?.getString("extra_task_value")?.let { Gson().fromJson(it, Task::class.java) }
        val currentTask = task ?: run {
            OLog.e(TAG, "No task to show")
            finish()
            // The return leaves onCreate, so no tabs or listeners are set up on an activity that
            // is already finishing.
            return
        }
        title = currentTask.title

        pagerAdapter = SchedulePagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        // The tab strip follows the pager adapter's pages and titles, which showTask fills in
        // straight after.
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById(R.id.view_pager))
        showTask(currentTask)

        // Both listeners read the task field at click time rather than currentTask, so they act on
        // the copy that onResume last loaded.
        findViewById<Button>(R.id.btn_send).setSafeOnClickListener {
            task?.let { onSendClicked(it) }
        }
        findViewById<Button>(R.id.btn_report).setSafeOnClickListener {
            task?.let { report(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        val currentTask = task ?: return
        // The task is read again from the database, so a status sent meanwhile is shown.
        doAsync {
            // The database queries run off the main thread; only the uiThread block touches views
            // and the task field.
            val repository = TaskRepository(MainApp.getInstance())
            // The reload needs both a remote id and a date, and it passes the date as both ends of
            // the range, so it asks for that single day. If either value is missing or the lookup
            // yields null, the task already held is reused.
            val stored = currentTask.remoteId?.let { remoteId ->
                currentTask.date?.let { repository.selectBetweenDateByRemoteId(it, it, remoteId) }
            } ?: currentTask
            // The comparisons below treat -1 as meaning that no task is active for the current
            // day.
            val activeTaskId = repository.getCurrentDayActiveTaskId()
            uiThread {
                task = stored
                showTask(stored)
                // For example, with activeTaskId 7, a task whose remoteId is 7 can show the send
                // button and any other task hides it; with -1, every task that is not DONE shows
                // it.
                TaskDetailsActivityOnResumeClosure(
                    it, activeTaskId != -1L, activeTaskId == stored.remoteId, stored
                ).invoke(it)
                // The closure only sets the send button's visibility, while updateButtons sets its
                // label and the report button's visibility, so the two calls do not overwrite each
                // other.
                updateButtons(stored)
            }
        }
    }

    /**
     * Clears the pager and adds new details and activities fragments built from the same task, so
     * both tabs always show one copy; notifyDataSetChanged makes the pager pick up the replaced
     * pages.
     */
    private fun showTask(task: Task) {
        pagerAdapter?.apply {
            clearAll()
            addFragment(TaskDetailsFragment(task), getString(R.string.task_details_tab))
            addFragment(TaskActivitiesFragment(task), getString(R.string.task_activities_tab))
            notifyDataSetChanged()
        }
        updateButtons(task)
    }

    /**
     * WORKING turns the send button into a finish button and shows the report button; every other
     * status shows the start label and hides the report button.
     */
    private fun updateButtons(task: Task) {
        val working = task.taskStatus == TaskStatus.WORKING
        findViewById<Button>(R.id.btn_send).text =
            getString(if (working) R.string.task_finish_label else R.string.task_start_label)
        findViewById<Button>(R.id.btn_report).visibility = if (working) View.VISIBLE else View.GONE
    }

    /**
     * Carries both the local id and the remote id of the task, stamped with the device clock in
     * milliseconds at the moment the event is built.
     */
    private fun newEvent(task: Task, status: TaskStatus) = TaskEvent(
        timestamp = System.currentTimeMillis(),
        status = status,
        taskId = task.id,
        remoteTaskId = task.remoteId
    )

    /**
     * Each press moves the status one step: WORKING sends a DONE event, DONE only logs, and any
     * other status starts the task, first going through the camera when evidence is mandatory.
     * task.taskStatus is not changed here; the new status comes back through onResume.
     */
    private fun onSendClicked(task: Task) {
        when (task.taskStatus) {
            TaskStatus.WORKING -> sendEvent(task, newEvent(task, TaskStatus.DONE))
            TaskStatus.DONE -> OLog.i(TAG, "Task already done")
            else -> if (task.isEvidenceMandatory) requestStartEvidence() else sendEvent(task, newEvent(task, TaskStatus.WORKING))
        }
    }

    /**
     * Passes the event and the task as two JSON strings under fixed keys, which
     * TaskProgressActivity must read with the same names.
     */
    private fun sendEvent(task: Task, event: TaskEvent) {
        val intent = Intent(this, TaskProgressActivity::class.java)
        intent.putExtra("extra_task_object", Gson().toJson(event))
        intent.putExtra("extra_progress_task", Gson().toJson(task))
        startActivity(intent)
    }

    /**
     * The report path sends a PENDING event, so it never goes through the start or finish branches
     * of onSendClicked.
     */
    private fun report(task: Task) {
        val intent = Intent(this, EndTaskReportActivity::class.java)
        intent.putExtra("extra_task_object", Gson().toJson(newEvent(task, TaskStatus.PENDING)))
        intent.putExtra("extra_progress_task", Gson().toJson(task))
        startActivity(intent)
    }

    /**
     * When the permission is already held, the camera opens at once; otherwise the answer arrives
     * in onRequestPermissionsResult under RC_CAMERA_PERMISSION.
     */
    private fun requestStartEvidence() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), RC_CAMERA_PERMISSION)
        }
    }

    private fun startCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that can take the picture, the user only sees a toast and no event is
        // sent.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT).show()
            return
        }
        // If no temporary file can be created, the block is skipped and nothing happens. The file
        // Uri goes in EXTRA_OUTPUT with read and write grants, so the camera app can write the
        // photo into that file.
        ImageUtils.createImageTempFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES))?.let {
            photoPath = it.absolutePath
            intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtils.getUriFromFile(this, it))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, RC_START_EVIDENCE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, which comes from an interrupted request, and any denial both
        // leave the task unstarted with no message.
        if (requestCode == RC_CAMERA_PERMISSION && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) {
            startCamera()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val currentTask = task ?: return
        // A cancelled capture returns another result code and is ignored, so the task stays
        // unstarted.
        if (requestCode == RC_START_EVIDENCE && resultCode == Activity.RESULT_OK) {
            // The start photo is stored like the report photo, under the start evidence folder.
            val folder = "${MainApp.getInstance()?.filesDir?.absolutePath}${TaskEventRepository.TASK_START_EVIDENCE_BASE_PATH}"
            // For a task with remoteId 42, the name becomes /42 followed by a dot and
            // PHOTO_EXTENSION, so the name depends only on the task and not on when the photo was
            // taken.
            val name = "/${currentTask.remoteId}.${TaskEventRepository.PHOTO_EXTENSION}"
            val saved = ImageUtils.fileToBitmap(photoPath, folder, name, this, true, true)
            val event = newEvent(currentTask, TaskStatus.WORKING)
            // When fileToBitmap gives no saved path, the expected folder plus name is stored
            // instead, so the WORKING event always carries a photo path.
            event.photoEvidence = saved?.first?.path ?: folder + name
            sendEvent(currentTask, event)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The sync entry is only inflated when MainApp.showSurveySyncOption allows it, so
        // onOptionsItemSelected can only receive menu_sync in that case.
        if (MainApp.showSurveySyncOption()) {
            menuInflater.inflate(R.menu.sync_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_sync -> {
            showSyncDialog()
            true
        }
        android.R.id.home -> {
            // The toolbar's up arrow acts exactly like the back button.
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * The positive button requests the forced sync through
     * TaskDetailsActivityShowSyncDialogClosure; no handler is attached to the negative button
     * here.
     */
    private fun showSyncDialog() {
        val dialog = BaseDialog(this)
        dialog.setTitle(R.string.dialog_sync_title)
        dialog.setDescription(R.string.dialog_sync_description)
        dialog.setPositiveButton(R.string.sync_now_label, TaskDetailsActivityShowSyncDialogClosure(dialog))
        dialog.setNegativeButton(R.string.cancel_label)
        dialog.showDialog()
    }
}
