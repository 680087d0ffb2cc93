/*
 * Shows the checklist of activities for one task with a checked/total progress bar, and keeps it
 * in step with update events from RxBus. onViewCreated gets the SendTaskManager view model and
 * subscribes to update events. onResume builds the TaskActivityAdapter over the task's activity
 * list and sets which views show. Each successful or offline update replaces the matching activity
 * in that list, then redraws the adapter and progress on the UI thread. Camera permission and
 * camera results are passed back to the adapter, and the subscription lives from onViewCreated
 * until onDestroyView.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskActivityRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskActivityRepository
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.runOnUiThread

/**
 * currentTask is read and changed in place, and when it is null the hosting activity is finished
 * on resume; isViewOnly is only passed through to the adapter.
 */
class TaskActivitiesFragment(private val currentTask: Task? = null, val isViewOnly: Boolean = false) : Fragment() {

    /**
     * Null until onResume finds a non-empty activity list, so every use goes through a safe call;
     * a new adapter replaces it on each such resume.
     */
    private var taskActivitiesAdapter: TaskActivityAdapter? = null
    /**
     * Scoped to this fragment through ViewModelProvider and handed to the adapter, which also
     * stores the selected activity in it.
     */
    private var sendTaskManager: SendTaskManager? = null
    /**
     * Held so onDestroyView can end the RxBus subscription; without it, events would keep updating
     * a fragment whose view is gone.
     */
    private var disposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_task_activities, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sendTaskManager = ViewModelProvider(this).get(SendTaskManager::class.java)
        disposable = RxBus.listen(TaskActivityRxEvent.EventUpdateTaskActivity::class.java)
            .subscribe {
                // A non-empty failureMessage takes the else branch whatever the statusCode is.
                if (it.failureMessage.isNullOrEmpty()) {
                    when(it.statusCode) {
                        200 ->
                            updateTaskActivityList(it.taskActivity)
                        -3 ->
                            activity?.runOnUiThread {
                                showTaskDeletedAndFinish()
                            }
                        // Unlike the failure branch, the offline case still applies the update
                        // locally, and it also raises a flag in the default shared preferences.
                        TaskActivityRepository.NO_INTERNET -> {
                            activity?.runOnUiThread {
                                showNoConnectionSnackbar()
                            }
                            updateTaskActivityList(it.taskActivity)
                            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
                                .edit()
                                .putBoolean(
                                    "preference_should_send_task_to_server",
                                    true
                                )
                                .apply()
                        }
                        else -> {
                            OLog.d("TaskDetailsActivity", "TaskActivity update failed with code ${it.statusCode}")
                        }
                    }
                } else {
                    OLog.d("TaskDetailsActivity", "TaskActivity update failed: ${it.failureMessage}")

                    // On failure the list is redrawn from currentTask as it is, with no item
                    // replaced.
                    context?.runOnUiThread {
                        currentTask?.let {
                            taskActivitiesAdapter?.updateDataSet(it)
                        }
                    }

                }
            }


        // The subscription is made before super, and it is disposed of when the view is destroyed.
        super.onViewCreated(view, savedInstanceState)

    }

    override fun onDestroyView() {
        disposable?.dispose()
        disposable = null
        super.onDestroyView()
    }

    override fun onResume() {

        activity?.run {
            // With no task there is nothing to show, so the host activity is closed.
            if (currentTask == null) {
                activity?.finish()
            } else {
                // No adapter is built for an empty list, so taskActivitiesAdapter keeps its
                // previous value, which is null on the first resume.
                if (currentTask.activities.isEmpty()) {
                    view?.findViewById<TextView>(R.id.text_view_progress)?.visibility = View.GONE
                    view?.findViewById<ProgressBar>(R.id.progress_bar_activities)?.visibility =
                        View.GONE
                    view?.findViewById<RecyclerView>(R.id.recycler_view_activities)?.visibility =
                        View.GONE
                    view?.findViewById<TextView>(R.id.text_view_activities_empty)?.visibility =
                        View.VISIBLE
                } else {
                    // Built anew on every resume that has activities; `this` here is the activity
                    // from run, and this@run gives the layout manager the same context.
                    taskActivitiesAdapter =
                        TaskActivityAdapter(
                            this,
                            this@TaskActivitiesFragment,
                            currentTask,
                            sendTaskManager,
                            isViewOnly
                        )
                    view?.findViewById<RecyclerView>(R.id.recycler_view_activities)!!.apply {
                        isNestedScrollingEnabled = false
                        adapter = taskActivitiesAdapter
                        layoutManager = LinearLayoutManager(
                            this@run,
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                    }
                    view?.findViewById<TextView>(R.id.text_view_progress)?.visibility =
                        View.VISIBLE
                    view?.findViewById<ProgressBar>(R.id.progress_bar_activities)?.visibility =
                        View.VISIBLE
                    view?.findViewById<RecyclerView>(R.id.recycler_view_activities)?.visibility =
                        View.VISIBLE
                    view?.findViewById<TextView>(R.id.text_view_activities_empty)?.visibility =
                        View.GONE
                    updateTaskProgress()

                }
            }
        }
        // Runs after the branches above whatever the task state: a NEW, DONE or PENDING task gets
        // a dimmed, non-clickable list, and any other status gets a normal one.
        view?.findViewById<RecyclerView>(R.id.recycler_view_activities)!!.apply {
            val status = currentTask?.taskStatus
            if (status == TaskStatus.NEW || status == TaskStatus.DONE || status == TaskStatus.PENDING) {
                isClickable = false
                alpha = 0.4F
            } else {
                isClickable = true
                alpha = 1F
            }
        }

        super.onResume()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Any single denied result counts as not granted. An empty result array, which happens
        // when the request is cancelled, counts as not granted.
        var permissionGranted = grantResults.isNotEmpty()
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false
                break
            }
        }

        // Permissions that PermissionManager reports as set to never ask again; only CAMERA in
        // this set triggers the warning below.
        val neverAskAgainChecked =
            permissions.filter { PermissionManager.isNeverAskAgainChecked(activity, it) }.toSet()

        // The request code is the adapter's RC_CAMERA_PERMISSIONS (1002), a different value from
        // RC_FROM_CAMERA.
        if (requestCode == TaskActivityAdapter.RC_CAMERA_PERMISSIONS && permissionGranted) {
            OLog.d(
                TAG,
                "Storage and Camera permission have now been granted."
            )
            // When permission is granted the adapter starts the camera; a denial without
            // never-ask-again does nothing here.
            taskActivitiesAdapter?.startCameraForResult()
        } else if (neverAskAgainChecked.contains(Manifest.permission.CAMERA)) {
            PermissionManager.showCameraWarning(activity)
        }
    }

    private fun updateTaskProgress() {
        // Example: 3 of 4 activities done gives the text 3/4 and a progress of (3f/4)*100 = 75.
        // With 0 activities the division is 0f/0 = NaN, and NaN.toInt() is 0.
        val (checked, total) = getProgressActivities()
        val progressText = "$checked/$total"
        view?.findViewById<TextView>(R.id.text_view_progress)?.text = progressText
        val progress = ((checked.toFloat() / total) * MAX_PROGRESS).toInt()
        // API 24 (N) and above animate the change, while older versions set the value directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view?.findViewById<ProgressBar>(R.id.progress_bar_activities)?.setProgress(
                progress,
                true
            )
        } else {
            view?.findViewById<ProgressBar>(R.id.progress_bar_activities)?.progress = progress
        }
    }

    private fun getProgressActivities(): Pair<Int, Int> {
        val items = currentTask?.activities?.size ?: 0
        // CHECKED and FINISHED both count as done; every other status counts only toward the
        // total.
        val checked =
            currentTask?.activities?.count { it.status == TaskActivityStatus.CHECKED || it.status == TaskActivityStatus.FINISHED }
                ?: 0
        return Pair(checked, items)
    }

    companion object {
        const val TAG = "TaskActivitiesFragment"
        const val RC_FROM_CAMERA = 1001
        /**
         * Scale of the progress bar; the done fraction is multiplied by it.
         */
        const val MAX_PROGRESS = 100
        /**
         * Anchored on the RecyclerView, so it must only be called while the fragment's view
         * exists.
         */
        private fun Fragment.showNoConnectionSnackbar() {
            val snackbar = Snackbar.make(
                view?.findViewById<RecyclerView>(R.id.recycler_view_activities)!!,
                "${getString(R.string.schedule_no_connection_title)} \n" +
                        getString(R.string.task_activity_no_connection_description),
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.apply {
                // Overrides the LENGTH_INDEFINITE passed to make, so the bar hides itself after
                // the long duration unless OK dismisses it first.
                duration = Snackbar.LENGTH_LONG
                setAction(R.string.ok_label) {
                    snackbar.dismiss()
                }
            }.run {
                show()
            }
        }


        /**
         * The toast is made with the activity context before the activity is finished, and it
         * stays on screen after the screen closes.
         */
        private fun Fragment.showTaskDeletedAndFinish() {
            activity?.apply {
                val toast = Toast.makeText(this, R.string.task_deleted_error_description, Toast.LENGTH_SHORT)
                toast.show()
            }
            activity?.finish()
        }

    }

    /**
     * Replaces, by id, the entry in currentTask.activities that matches the updated activity, and
     * the cast requires that list to be mutable. A null taskActivity replaces nothing. The adapter
     * and progress are then redrawn on the UI thread.
     */
    private fun updateTaskActivityList(taskActivity: TaskActivity?) {
        currentTask?.activities?.forEachIndexed { index, item ->
            if (item.id == taskActivity?.id) {
                (currentTask.activities as MutableList<TaskActivity>)[index] =
                    taskActivity ?: return@forEachIndexed
            }
        }
        context?.runOnUiThread {
            currentTask?.let { taskActivitiesAdapter?.updateDataSet(it) }
            updateTaskProgress()
        }

    }

    /**
     * Only a successful RC_FROM_CAMERA result is forwarded; cancelled captures and other request
     * codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_FROM_CAMERA && resultCode == Activity.RESULT_OK)
            taskActivitiesAdapter?.onCameraResult()
    }
}
