/*
 * Drives a flexible in-app update: it checks for an update, asks the user to download it, and
 * shows a progress dialog while downloading and installing. Once the download finishes, it asks
 * the user to complete the install. Call initAppUpdaterAndCheckForUpdate first: it creates the
 * update manager, and every other call goes through a safe call on it and does nothing without it.
 * The class registers itself as the install-state listener. onStateUpdateChange is the one place
 * that turns each status into dialog actions, whether the status comes from the listener or from
 * readyToInstall.
 */
package com.motorola.ptt.util

import android.app.Activity
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog

class AppUpdateUtil(
    private val activity: Activity
) : InstallStateUpdatedListener {
    /**
     * Set only when a check finds an allowed flexible update; downloadApp does nothing while this
     * is null.
     */
    private var appUpdateInfo: AppUpdateInfo? = null
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * One progress dialog is shared by the downloading and installing states. dialogView keeps its
     * inflated layout so the text can be changed in place.
     */
    private var progressDialog: AlertDialog? = null
    private var dialogView: View? = null
    private var builder: AlertDialog.Builder? = null

    /**
     * Called by the update manager while this listener is registered; only the install status is
     * passed on.
     */
    override fun onStateUpdate(state: InstallState) {
        OLog.i(TAG, "New State: $state")
        onStateUpdateChange(state.installStatus())
    }

    private fun registerListener() {
        appUpdateManager?.registerListener(this)
    }

    private fun unregisterListener() {
        appUpdateManager?.unregisterListener(this)
    }

    /**
     * The dialog cannot be cancelled and its negative button is hidden, so the only way out is the
     * positive button, which runs action.
     */
    private fun showDialog(
        @StringRes title: Int,
        @StringRes description: Int,
        @StringRes positiveButton: Int,
        action: () -> Unit
    ) {
        BaseDialog(activity).apply {
            setTitle(title)
            setDescription(description)
            setPositiveButton(positiveButton) { _, _ ->
                action()
            }
            setCancelable(false)
            dialogView.findViewById<View>(R.id.btn_negative).visibility = View.GONE
            showDialog()
        }
    }

    private fun showProgressDialog(description: String? = null) {
        val inflater: LayoutInflater =
            LayoutInflater.from(activity)
        // A dialog already showing is reused with the new description; otherwise a new view is
        // inflated and replaces progressDialog.
        if (progressDialog?.isShowing == true) {
            description?.let {
                dialogView?.findViewById<TextView>(R.id.text)?.text = it
            }
            return
        }
        // Inflated with no parent, so the size comes from the setLayout call below rather than
        // from the layout's root.
        dialogView = inflater.inflate(R.layout.dialog_vertical_progress, null)
        description?.let {
            dialogView?.findViewById<TextView>(R.id.text)?.text = it
        }
        val dialogBuilder = AlertDialog.Builder(activity).apply {
            setView(dialogView)
        }
        builder = dialogBuilder
        progressDialog = dialogBuilder.create()
        progressDialog?.apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            setCancelable(false)
            show()
            // Sets the window to PROGRESS_DIALOG_WIDTH by PROGRESS_DIALOG_HEIGHT pixels once the
            // dialog is showing.
            window?.setLayout(PROGRESS_DIALOG_WIDTH, PROGRESS_DIALOG_HEIGHT)
            window?.setGravity(17)
        }
        // Moves the window down by a tenth of the screen height; for example, a 2000-pixel-tall
        // display gives y = 200.
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val lp: WindowManager.LayoutParams? = progressDialog?.window?.attributes
        lp?.x = 0
        lp?.y = height / 10
        progressDialog?.window?.attributes = lp
    }

    /**
     * DOWNLOADED closes the progress dialog and asks the user to install. UNKNOWN and INSTALLED
     * end the flow and stop listening. DOWNLOADING and INSTALLING share the one progress dialog.
     */
    private fun onStateUpdateChange(installStatus: Int) {
        when (installStatus) {
            // Repeated DOWNLOADING updates find the dialog already showing and only refresh its
            // text.
            InstallStatus.DOWNLOADING -> {
                showProgressDialog(activity.getString(R.string.update_app_downloading))
            }

            InstallStatus.DOWNLOADED -> {
                dismissProgressDialog()
                showDialog(
                    R.string.update_app_install_title,
                    R.string.update_app_install_description,
                    R.string.ok_label,
                    ::installApp
                )
            }

            InstallStatus.UNKNOWN, InstallStatus.INSTALLED -> {
                dismissProgressDialog()
                unregisterListener()
            }

            InstallStatus.INSTALLING -> {
                showProgressDialog(activity.getString(R.string.update_app_installing))
            }

            else -> {
                //DO NOTHING!
            }
        }
    }

    /**
     * The listener is registered before the check so that install states from a download started
     * through the prompt reach onStateUpdate.
     */
    fun initAppUpdaterAndCheckForUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
        registerListener()
        checkUpdateAvailable()
    }

    fun checkUpdateAvailable() {
        // The query is asynchronous and only its success result is handled here.
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                OLog.i(TAG, "New app available")
                appUpdateInfo = info
                showDialog(
                    R.string.update_app_available_title,
                    R.string.update_app_available_description,
                    R.string.update_label,
                    ::downloadApp
                )
            } else {
                OLog.i(TAG, "Remove listener because don't have a new app available")
                unregisterListener()
            }
        }
    }

    private fun downloadApp() {
        OLog.i(TAG, "Start download app")
        // Starts the flexible flow with the info saved by checkUpdateAvailable; the result goes
        // back to the activity with REQUEST_CODE_FLEXIBLE_UPDATE.
        appUpdateInfo?.let { info ->
            appUpdateManager?.startUpdateFlowForResult(
                // The info returned by 'getAppUpdateInfo()'.
                info,
                AppUpdateType.FLEXIBLE,
                activity,
                REQUEST_CODE_FLEXIBLE_UPDATE
            )
        }

    }

    private fun installApp() {
        OLog.i(TAG, "Install app complete")
        // Reached from the install prompt's positive button; it applies the update that has
        // already been downloaded.
        appUpdateManager?.completeUpdate()
    }

    fun dismissProgressDialog() {
        // Does nothing when no progress dialog has been created.
        progressDialog?.cancel()
    }

    fun readyToInstall() {
        // A DOWNLOADED status goes through onStateUpdateChange, so the same close-and-prompt step
        // runs as for a listener event. Any other status is ignored here.
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                OLog.i(TAG, "Download complete and app ready to install")
                onStateUpdateChange(info.installStatus())
            }
        }
    }

    companion object {
        const val PROGRESS_DIALOG_WIDTH = 600
        const val PROGRESS_DIALOG_HEIGHT = 800

        const val TAG = "AppUpdateUtil"
        const val REQUEST_CODE_FLEXIBLE_UPDATE = 17362
    }
}
