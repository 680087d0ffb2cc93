/*
 * Shows a cloud backup restore and steps the user through it in two stages: the database download
 * first, then the content download. The restore button runs handleRestoreBtnClick, which picks the
 * next stage from two view model flags. isMetadataUpdated is set by setBackupInfo when backup
 * metadata arrives. isDatabaseProcessDone is set by the database result observer, or directly in
 * settings. The download-error LiveData observers re-enable the button, reset flags and swap
 * screens. MainApp's isDuringDownloadBackup and isBackupDownloading flags are read and written
 * here, so they shape how a new instance of this screen starts and which results it handles.
 */
package com.motorola.ptt.backup.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.backup.model.BackupMetadata
import com.motorola.ptt.backup.viewmodel.DownloadBackupViewModel
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.error.ErrorCodes.Backup
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.settings.ui.BackupSettingsActivity
import com.motorola.ptt.setup.view.SetupActivity
import com.motorola.ptt.util.AppUtils
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility

import org.jetbrains.anko.runOnUiThread

class DownloadBackupFragment : BackupFragment() {

    /**
     * Assigned in onViewCreated; before that every call through the safe operator does nothing.
     */
    private var downloadBackupViewModel: DownloadBackupViewModel? = null
    /**
     * Holds the searching dialog so the metadata observer can dismiss it when a result arrives.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set true the first time complete metadata arrives and never reset in this class, so the
     * progress observers are registered only once even if metadata is emitted again.
     */
    private var isProgressObserversAdded: Boolean = false

    companion object {
        private const val TAG = "DownloadBackupFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_download_backup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoping to the fragment keeps the same view model, and its flags, across configuration
        // changes.
        downloadBackupViewModel = ViewModelProvider(this).get(DownloadBackupViewModel::class.java)
        // The result observers are registered before any code path below can start a download.
        addDownloadObservers()
        requireView().findViewById<Button>(R.id.btn_restore).setSafeOnClickListener {
            // The flag passed is true when the button currently reads as retry, which only
            // showGenericCase and showNoConnection set.
            AnalyticsWrapper.logDownloadBackupButton(
                requireView().findViewById<Button>(R.id.btn_restore).text == getString(R.string.retry_label)
            )
            handleRestoreBtnClick()
        }

        when (activity) {
            is BackupSettingsActivity -> {
                // If a download was already under way, the metadata is fetched again and a loading
                // state is shown; the button stays disabled until the metadata observer handles
                // the result.
                if (MainApp.isDuringDownloadBackup()) {
                    downloadBackupViewModel?.getAvailableBackup(true)
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility =
                        View.VISIBLE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.GONE
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.btn_restore).isEnabled = false
                    requireView().findViewById<Button>(R.id.btn_restore).text =
                        getString(R.string.last_backup_restore)
                }
            }
            is SetupActivity -> {
                // In setup, the screen opens with the search illustration and no spinner; nothing
                // is fetched until the user taps the button.
                requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility =
                    View.GONE
                requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                    getString(R.string.restore_backup_title)
                requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
                    getString(R.string.search_backup_description)
                requireView().findViewById<ImageView>(R.id.image_view_backup_error).setImageResource(
                    R.drawable.search_backup
                )
            }
        else -> OLog.e(TAG, "Activity invalid: ${activity?.localClassName}")
        }

        // Database progress arrives as (percent, downloaded bytes, total bytes); the restore
        // button stays hidden while it runs.
        downloadBackupViewModel?.downloadDatabaseProgress?.observe(viewLifecycleOwner, { triple ->
            val progress: Int = triple.first
            val downloadedBytes: Long = triple.second
            val totalBytes: Long = triple.third

            requireView().findViewById<TextView>(R.id.text_view_progress_details)?.apply {
                downloadBackupViewModel?.lastMediaSize?.let {
                    // formatBytes returns a number and a unit label, which fill the placeholders
                    // of the description string.
                    val (size: Int, format: String) = AppUtils.formatBytes(it.toLong())
                    text = getString(R.string.last_backup_description_restore, size, format)
                    // The media-size note shows only below 100 percent, e.g. 99 shows it and 100
                    // hides it.
                    visibility = (progress < 100).toVisibility()
                } ?: run {
                    visibility = View.GONE
                }
            }
            requireView().findViewById<Button>(R.id.btn_restore).visibility = View.GONE
            updateProgress(progress, downloadedBytes, totalBytes)
        })

        // Any metadata result ends the search, so the dialog and spinner are cleared first.
        downloadBackupViewModel?.backupMetadataMediator?.observe(viewLifecycleOwner, {
            dialog?.dismiss()

            requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility =
                View.GONE
            // Connectivity is checked first, so an offline device sees the retry state instead of
            // "no backup".
            if (context?.let { ctx -> !NetworkUtils.isNetworkConnected(ctx) } == true) {
                requireView().findViewById<Button>(R.id.btn_restore).isEnabled = true
                showNoConnection()
            } else if (it.size == null || it.timestamp.isNullOrBlank() || context == null) {
                if (MainApp.isBackupDownloading()) {
                    downloadBackupViewModel?.getAvailableBackup(true)
                } else {
                    backupNotFound()
                }
            } else {
                setBackupInfo(it)
                if (!isProgressObserversAdded) {
                    isProgressObserversAdded = true
                    addProgressObservers()
                }
            }
        })
    }

    /**
     * Relabels the button as retry, the label the analytics call above checks.
     */
    override fun showGenericCase() {
        super.showGenericCase()
        requireView().findViewById<Button>(R.id.btn_restore).text = getString(R.string.retry_label)
    }

    override fun showNoConnection() {
        super.showNoConnection()
        requireView().findViewById<Button>(R.id.btn_restore).text = getString(R.string.retry_label)
    }

    private fun addDownloadObservers() {
        // A database result of NO_ERROR means success; marking the database stage done makes the
        // next tap download the content.
        downloadBackupViewModel?.downloadDatabaseError?.observe(viewLifecycleOwner, {
            requireView().findViewById<Button>(R.id.btn_restore).isEnabled = true
            requireView().findViewById<Group>(R.id.group_download_progress).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_restore).visibility = View.VISIBLE
            when (it) {
                Backup.NO_ERROR -> {
                    requireView().findViewById<Group>(R.id.group_backup).visibility =
                        View.VISIBLE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.GONE
                    downloadBackupViewModel?.isDatabaseProcessDone = true
                    requireView().findViewById<Button>(R.id.btn_restore).text =
                        getString(R.string.simp_login_send_challenge_code)
                    OLog.d(TAG, "Database download finished without error.")
                }
                Backup.NO_CONNECTION -> {
                    OLog.d(TAG, "No connection when tried to download database.")
                    showNoConnection()
                }
                else -> {
                    OLog.e(TAG, "Error on database download: ${it.name}")
                    showGenericCase()
                }
            }
        })

        downloadBackupViewModel?.downloadContentError?.observe(viewLifecycleOwner, {
            // Content results are handled only when a download is flagged as running and the
            // during-download flag is clear; otherwise they are ignored.
            if (MainApp.isBackupDownloading() && !MainApp.isDuringDownloadBackup()) {
                requireView().findViewById<Button>(R.id.btn_restore).isEnabled = true
                requireView().findViewById<Group>(R.id.group_download_progress).visibility =
                    View.GONE
                requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.btn_restore).visibility = View.VISIBLE
                when (it) {
                    Backup.NO_ERROR -> {
                        OLog.d(TAG, "Media download finished without error.")
                        // Clearing both view model flags sends the next tap back through the
                        // search path in handleRestoreBtnClick.
                        MainApp.setBackupDownloading(false)
                        downloadBackupViewModel?.isDatabaseProcessDone = false
                        downloadBackupViewModel?.isMetadataUpdated = false
                        requireView().findViewById<Group>(R.id.group_backup).visibility =
                            View.VISIBLE
                        requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                            View.GONE
                        requireView().findViewById<Button>(R.id.btn_restore).text =
                            getString(R.string.backup_now_label)
                        if (activity is BackupSettingsActivity) {
                            ((activity as? BackupSettingsActivity)?.supportFragmentManager?.beginTransaction()).apply {
                                this?.replace(
                                    R.id.backup_fragment_frame,
                                    UploadBackupFragment()
                                )
                                this?.commitNowAllowingStateLoss()
                            }
                        }
                    }
                    Backup.NO_CONNECTION -> {
                        OLog.d(TAG, "No connection when tried to download media.")
                        showNoConnection()
                    }
                    else -> {
                        OLog.e(TAG, "Error on media download: ${it.name}")
                        showGenericCase()
                    }
                }
            }
        })
    }

    private fun handleRestoreBtnClick() {
        // Disabled at once so repeated taps cannot start a second request; the result observers
        // and setBackupInfo re-enable it.
        requireView().findViewById<Button>(R.id.btn_restore).isEnabled = false
        if (downloadBackupViewModel?.isDatabaseProcessDone == true) {
            OLog.d(TAG, "Trying to download content.")
            // Both global flags are set before the content download starts, so a recreated screen
            // in settings shows the loading state; setup then moves straight on to the main
            // activity.
            MainApp.setDuringBackupDownload(true)
            MainApp.setBackupDownloading(true)
            downloadBackupViewModel?.downloadContent()

            when (activity) {
                is SetupActivity -> (activity as? SetupActivity)?.startMainActivity()
            }
        } else if (downloadBackupViewModel?.isMetadataUpdated == true) {
            OLog.d(TAG, "Trying to download database.")
            // In setup, the bottom bar is hidden while the database downloads.
            downloadBackupViewModel?.downloadDatabase()
            when (activity) {
                is SetupActivity -> (activity as? SetupActivity)?.hideBottomBar()
            }
        } else {
            // With no metadata yet, the backup is looked up first; the metadata observer then
            // fills the screen.
            OLog.d(TAG, "Verifying if has backup.")
            showSearchDialog()
        }
    }

    /**
     * Requests the metadata before showing a non-cancelable progress dialog; without a context no
     * dialog is shown, but the request still goes out.
     */
    private fun showSearchDialog() {
        downloadBackupViewModel?.getAvailableBackup(true)
        val searchDialog = context?.let {
            BaseDialog(it).apply {
                setTitle(R.string.searching_backup)
                showProgress()
                setCancelable(false)
                showDialog()
            }
        }
        if (searchDialog?.dialog != null) {
            dialog = searchDialog.dialog
        }
    }

    override fun setBackupInfo(backupMetadata: BackupMetadata) {
        super.setBackupInfo(backupMetadata)
        // A missing size is formatted as 0 bytes.
        val (size: Int, format: String) = AppUtils.formatBytes(
            backupMetadata.size?.toLong() ?: 0L
        )
        // The media size is kept on the view model for the progress description shown while the
        // database downloads.
        downloadBackupViewModel?.lastMediaSize = backupMetadata.mediaSize
        downloadBackupViewModel?.isMetadataUpdated = true
        // In settings the database stage is marked done, so a tap goes straight to the content
        // download; in setup the database must be downloaded first.
        if (activity is BackupSettingsActivity) {
            downloadBackupViewModel?.isDatabaseProcessDone = true
        }
        requireView().findViewById<TextView>(R.id.text_view_backup_description).text =
            getString(R.string.last_backup_download_description, getString(R.string.app_name))
        requireView().findViewById<TextView>(R.id.text_view_size_title).text =
            getString(R.string.size_title)
        requireView().findViewById<TextView>(R.id.text_view_size_description).text =
            "$size $format"
        requireView().findViewById<Button>(R.id.btn_restore).text =
            getString(R.string.last_backup_restore)
        requireView().findViewById<Button>(R.id.btn_restore).isEnabled = true
    }

    /**
     * Logs the values, then posts the view update to the UI thread through the context; with no
     * context attached nothing is posted.
     */
    private fun updateProgress(progress: Int, downloadedBytes: Long, totalBytes: Long) {
        OLog.d(TAG, "Downloading $downloadedBytes out of $totalBytes ($progress %)")
        context?.runOnUiThread(DownloadBackupFragmentUpdateProgressClosure(downloadedBytes, totalBytes, this, progress))
    }

    /**
     * Content progress goes through the same updateProgress path as database progress.
     */
    private fun addProgressObservers() {
        downloadBackupViewModel?.downloadProgress?.observe(viewLifecycleOwner, { triple ->
            val progress: Int = triple.first
            val downloadedBytes: Long = triple.second
            val totalBytes: Long = triple.third

            updateProgress(progress, downloadedBytes, totalBytes)
        })

        downloadBackupViewModel?.isProgressDownloadStarted?.observe(viewLifecycleOwner, {
            // Once the content download starts, the button is disabled; nothing in this method
            // enables it again.
            if (it)
                requireView().findViewById<Button>(R.id.btn_restore).isEnabled = false
        })
    }

    /**
     * The button is hidden, not just disabled, so this state gives no retry from this screen.
     */
    private fun backupNotFound() {
        requireView().findViewById<Button>(R.id.btn_restore).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_backup_error).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.image_view_backup_error).setImageResource(
            R.drawable.ic_no_backup
        )
        requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
            getString(R.string.no_backup_title)
        requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
            getString(R.string.no_backup_description)
    }
}
