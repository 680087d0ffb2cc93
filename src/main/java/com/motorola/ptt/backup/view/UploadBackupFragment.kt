/*
 * Shows the details of the last server backup and runs a manual backup in two stages: the database
 * first, then the content. A tap on the button calls showUploadDialog, which starts
 * uploadDatabase. When uploadDatabaseError reports NO_ERROR, the fragment sets
 * isDatabaseProcessDone and asks for the backup metadata again, and the metadata observer then
 * starts uploadContent. When uploadContentError reports NO_ERROR, the flag is cleared and the
 * metadata is fetched once more with content, which returns the screen to showing the backup
 * details. The view model's isDatabaseProcessDone, the backup flags on MainApp and the local
 * hasMetadata flag together decide which branch each observer takes. Two boolean fields make sure
 * the progress and frequency observers are registered only once per fragment.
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
import androidx.preference.PreferenceManager

import com.motorola.ptt.R
import com.motorola.ptt.MainApp
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.backup.model.BackupFrequency
import com.motorola.ptt.backup.model.BackupMetadata
import com.motorola.ptt.backup.viewmodel.UploadBackupViewModel
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.AppUtils
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility

import org.jetbrains.anko.runOnUiThread

/**
 * Specialises BackupFragment for uploading: it overrides setBackupInfo, showNoConnection and
 * showGenericCase, and it hides the automatic backup group whenever an error or progress state is
 * shown.
 */
class UploadBackupFragment : BackupFragment() {

    companion object {

        private const val UPLOAD_DATABASE = "database"
        private const val UPLOAD_CONTENT = "content"
        private const val DEFAULT_NUMBER = 0
        private const val NO_INFO = "-"
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes. It is used only when the
         * preference_backup_max_size preference is missing.
         */
        private const val DEFAULT_MAX_SIZE = 100 * 1024 * 1024L
        private const val TAG = "UploadBackupFragment"
    }
    /**
     * Null until onViewCreated. Every use goes through ?., so a call made before then does
     * nothing.
     */
    var uploadViewModel: UploadBackupViewModel? = null
    private var backupMaxSize = 0L
    private var dialog: AlertDialog? = null
    /**
     * Set by the first metadata emission, so addProgressObservers runs once even though that
     * observer fires many times.
     */
    private var isProgressObserversAdded = false
    /**
     * Keeps setAutoBackupFrequency, which runs on every setBackupInfo in its non-upload branch,
     * from adding a second uploadFrequency observer.
     */
    private var isFrequencyObserverAdded = false
    /**
     * Non-null only when the last emitted frequency's name differed from the summary text shown at
     * that moment. It is read when the automatic backup dialog is dismissed.
     */
    private var newFrequency: BackupFrequency? = null
    /**
     * True only when the last metadata had a non-null size and a non-blank timestamp; a size of 0
     * with a timestamp still counts. It gates the progress updates.
     */
    private var hasMetadata = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_upload_backup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewModelProviders = ViewModelProvider(this)
        uploadViewModel = viewModelProviders[UploadBackupViewModel::class.java]
        // The limit is read once per view creation. Both the "used of max" text and the
        // file-too-large message format this value.
        backupMaxSize = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("preference_backup_max_size", DEFAULT_MAX_SIZE)
        // The upload result observers are attached before any upload can be started from this
        // view.
        addUploadObservers()
        requireView().findViewById<Button>(R.id.btn_backup_now).setSafeOnClickListener {
            // The button is disabled as soon as it is tapped. Only the failure paths, the
            // no-network path and the metadata branches enable it again.
            requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = false
            // The click counts as a retry when the button's label equals retry_label.
            // showFileTooLarge and showUnauthorized set that label.
            AnalyticsWrapper.logUploadBackupButton(requireView().findViewById<Button>(R.id.btn_backup_now)?.text == getString(R.string.retry_label))
            OLog.d(TAG, "Trying to upload.")
            // Cleared so that no metadata emission arriving before the database stage ends can
            // start uploadContent.
            uploadViewModel?.isDatabaseProcessDone = false
            requireView().findViewById<Group>(R.id.group_backup).visibility = View.VISIBLE
            requireView().findViewById<Group>(R.id.group_backup_error).visibility = View.GONE
            requireView().findViewById<View>(R.id.view_divider).visibility = View.VISIBLE
            showUploadDialog()
        }
        // The metadata is queried (including content) only when an upload is in progress or no
        // backup is ongoing. While the spinner shows, every group is hidden and the button is
        // disabled.
        if (MainApp.isDuringUploadBackup()
                || !MainApp.hasBackupOngoing()) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.view_divider).visibility = View.GONE
            requireView().findViewById<Group>(R.id.group_backup_error).visibility = View.GONE
            requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
            requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = false
            uploadViewModel?.getAvailableBackup(hasContent = true)
        }
        uploadViewModel?.backupMetadataMediator?.observe(viewLifecycleOwner, { metadata ->
            hasMetadata = metadata.size != null && !metadata.timestamp.isNullOrBlank()
            // Dismisses the progress dialog opened by showUploadDialog whenever new metadata
            // arrives.
            dialog?.dismiss()
            if (context != null && !NetworkUtils.isNetworkConnected(requireContext())) {
                requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
                requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility = View.GONE
                showNoConnection()
            } else if (hasMetadata && context != null) {
                setBackupInfo(metadata)
            } else {
                requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility = View.GONE
                // After a successful database upload, getAvailableBackup(false) makes this
                // observer fire again. If that metadata is still incomplete, the content stage
                // starts here instead of in setBackupInfo.
                if (uploadViewModel?.isDatabaseProcessDone == true) {
                    uploadViewModel?.uploadContent()
                } else {
                    // With no backup and no upload pending, each detail field shows NO_INFO,
                    // followed by the "no backup" error layout.
                    requireView().findViewById<TextView>(R.id.text_view_day_description).text = NO_INFO
                    requireView().findViewById<TextView>(R.id.text_view_time_description).text = NO_INFO
                    requireView().findViewById<TextView>(R.id.text_view_size_description).text = NO_INFO
                    requireView().findViewById<TextView>(R.id.text_view_backup_description).text = getString(R.string.last_backup_description, getString(R.string.app_name))
                    backupNotFoundInUpload()
                }
            }
            // The progress observers are added only after hasMetadata has been set from the first
            // emission, because their filter reads that flag.
            if (!isProgressObserversAdded) {
                isProgressObserversAdded = true
                addProgressObservers()
            }
        })
    }

    /**
     * Has two modes, chosen by isDatabaseProcessDone. Mid-upload, it starts the content stage and
     * shows the size as used against backupMaxSize. Otherwise, it shows the backup's size, shows
     * the auto-backup settings and enables the button.
     */
    override fun setBackupInfo(backupMetadata: BackupMetadata) {
        super.setBackupInfo(backupMetadata)
        requireView().findViewById<View>(R.id.view_divider).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.text_view_backup_description).text = getString(R.string.last_backup_description, getString(R.string.app_name))
        // A null size is formatted as 0 bytes.
        val (formattedSize, unit) = AppUtils.formatBytes(backupMetadata.size ?: 0)
        // The button stays disabled in this branch because the content upload that starts here is
        // still running.
        if (uploadViewModel?.isDatabaseProcessDone == true) {
            requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
            uploadViewModel?.uploadContent()
            val (formattedMaxSize, unitMaxSize) = AppUtils.formatBytes(backupMaxSize)
            requireView().findViewById<TextView>(R.id.text_view_size_description).text = String.format(getString(R.string.backup_used_size), formattedSize, unit, formattedMaxSize, unitMaxSize)
            requireView().findViewById<TextView>(R.id.text_view_size_title).text = context?.getString(R.string.used_title)
        } else {
            requireView().findViewById<Group>(R.id.group_auto_backup).visibility =
                    MainApp.hasAutoBackupFeature().toVisibility()
            setAutoBackupFrequency()
            requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
            requireView().findViewById<TextView>(R.id.text_view_size_title).text = context?.getString(R.string.size_title)
            // The size shown here is the single formatted value with its unit, for example
            // "<number> <unit>" as formatBytes returns them.
            requireView().findViewById<TextView>(R.id.text_view_size_description).text = "$formattedSize $unit"
        }
        requireView().findViewById<Button>(R.id.btn_backup_now).text = getString(R.string.backup_now_label)
    }

    /**
     * The automatic backup group is hidden first, and then the base class shows its offline state.
     */
    override fun showNoConnection() {
        requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
        super.showNoConnection()
    }

    /**
     * As in showNoConnection: the automatic backup group is hidden before the base generic error
     * handling.
     */
    override fun showGenericCase() {
        requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
        super.showGenericCase()
    }

    private fun addUploadObservers() {
        uploadViewModel?.uploadDatabaseError?.observe(viewLifecycleOwner, { backup ->
            if (MainApp.hasBackupOngoing() && !MainApp.isDuringUploadBackup()) {
                requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility = View.GONE
                requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
                requireView().findViewById<View>(R.id.view_divider).visibility = View.GONE
                dialog?.dismiss()
                MainApp.setBackupOngoing(false)
                when (backup) {
                    ErrorCodes.Backup.NO_ERROR -> {
                        OLog.d(TAG, "Database upload finished without error.")
                        // Sets up the hand-off to the content stage. The metadata is fetched
                        // without content and isDatabaseProcessDone is set, so the next metadata
                        // emission calls uploadContent.
                        uploadViewModel?.getAvailableBackup(false)
                        uploadViewModel?.isDatabaseProcessDone = true
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility = View.VISIBLE
                        requireView().findViewById<Button>(R.id.btn_backup_now).text = context?.getString(R.string.backup_now_label)
                    }

                    else -> {
                        // On any database failure the button is enabled again. The error code then
                        // chooses the error screen.
                        requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
                        handleFailureUpload(backup, UPLOAD_DATABASE)
                    }
                }
            }
        })
        // Every outcome of the content stage hides the progress group, the cancel icon, the
        // spinner and the auto-backup group, and enables the button again.
        uploadViewModel?.uploadContentError?.observe(viewLifecycleOwner, { backup ->
            if (MainApp.hasBackupOngoing() && !MainApp.isDuringUploadBackup()) {
                requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
                requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility = View.GONE
                requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
                requireView().findViewById<Group>(R.id.group_upload_progress).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.image_view_cancel).visibility = View.GONE
                requireView().findViewById<View>(R.id.view_divider).visibility = View.GONE
                MainApp.setBackupOngoing(false)
                when (backup) {
                    ErrorCodes.Backup.NO_ERROR -> {
                        // Reset before the refresh so the next metadata emission shows the backup
                        // details instead of starting another content upload.
                        uploadViewModel?.isDatabaseProcessDone = false
                        uploadViewModel?.getAvailableBackup(true)
                        OLog.d(TAG, "Content upload finished without error.")
                    }

                    else -> {
                        handleFailureUpload(backup, UPLOAD_CONTENT)
                    }
                }
            }
        })
    }

    /**
     * Maps an upload error code to its screen. nameDescription ("database" or "content") appears
     * only in the log messages. Codes without their own case fall back to showGenericCase.
     */
    private fun handleFailureUpload(backupError: ErrorCodes.Backup, nameDescription: String) {
        when (backupError) {
            ErrorCodes.Backup.NO_CONNECTION -> {
                OLog.e(TAG, "No connection when tried to upload $nameDescription.")
                showNoConnection()
            }
            ErrorCodes.Backup.FILE_TOO_LARGE -> {
                OLog.e(TAG, "Could not upload $nameDescription, backup file too large.")
                showFileTooLarge()
            }
            ErrorCodes.Backup.UNAUTHORIZED -> {
                OLog.e(TAG, "Could not upload $nameDescription: Unauthorized")
                showUnauthorized()
            }
            else -> {
                OLog.e(TAG, "Error on $nameDescription upload not handled yet: ${backupError.name}")
                showGenericCase()
            }
        }
    }

    /**
     * Replaces the details with the "no backup uploaded" image and texts, and leaves the button
     * enabled so the user can start a first backup.
     */
    private fun backupNotFoundInUpload() {
        requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
        requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_backup_error).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.view_divider).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.image_view_backup_error).setImageResource(R.drawable.ic_no_backup_upload)
        requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text = context?.getString(R.string.no_backup_upload_title)
        requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text = context?.getString(R.string.no_backup_upload_description)
    }

    private fun addProgressObservers() {
        // Each emission is unpacked into the percentage, the bytes uploaded and the total bytes.
        uploadViewModel?.uploadProgress?.observe(viewLifecycleOwner, { (progress, uploaded, total) ->
            // Progress is only shown once a backup exists or the database part has been uploaded
            if (hasMetadata || uploadViewModel?.isDatabaseProcessDone == true) {
                updateProgress(progress, uploaded, total)
            }
        })
        // Only a true value changes the UI: it hides the auto-backup group, the spinner and the
        // cancel icon, and disables the button. A false value is ignored.
        uploadViewModel?.isProgressUploadStarted?.observe(viewLifecycleOwner, { hasUploadStarted ->
            if (hasUploadStarted) {
                requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
                requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility = View.GONE
                requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = false
                requireView().findViewById<ImageView>(R.id.image_view_cancel).visibility = View.GONE
            }
        })
    }

    /**
     * The description is built from backupMaxSize, formatted the same way as in setBackupInfo, so
     * the message and the "used" text show the same limit.
     */
    private fun showFileTooLarge() {
        val (formattedMaxSize, unitMaxSize) = AppUtils.formatBytes(backupMaxSize)
        requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                getString(R.string.backup_size_big_title)
        val descriptionText = String.format(getString(R.string.backup_size_big_description), formattedMaxSize, unitMaxSize)
        requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text = descriptionText
        requireView().findViewById<ImageView>(R.id.image_view_backup_error).setImageResource(R.drawable.ic_file_big_backup)
        // Setting retry_label here is what makes the next click count as a retry in the analytics
        // call in onViewCreated.
        requireView().findViewById<Button>(R.id.btn_backup_now).text = getString(R.string.retry_label)
        requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
        requireView().findViewById<View>(R.id.view_divider).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_backup_error).visibility = View.VISIBLE
    }

    /**
     * Same layout switch as showFileTooLarge, with the authorization image and texts and the retry
     * label.
     */
    private fun showUnauthorized() {
        requireView().findViewById<ImageView>(R.id.image_view_backup_error).setImageResource(R.drawable.ic_no_authorization_backup)
        requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                getString(R.string.no_authorization_label)
        requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
                getString(R.string.no_authorization_backup_description)
        requireView().findViewById<Button>(R.id.btn_backup_now).text = getString(R.string.retry_label)
        requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_auto_backup).visibility = View.GONE
        requireView().findViewById<View>(R.id.view_divider).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_backup_error).visibility = View.VISIBLE
    }


    /**
     * The log line is written on the calling thread. The view update is posted to the UI thread
     * through the context, and if the fragment has no context at that point, the update is
     * dropped.
     */
    private fun updateProgress(progress: Int, uploadedBytes: Long, totalBytes: Long) {

        OLog.d(TAG, "Uploading $uploadedBytes out of $totalBytes ($progress %)")
        context?.run {
            // The closure receives both byte counts, this fragment and the percentage.
            runOnUiThread(UploadBackupFragmentUpdateProgressClosure(uploadedBytes, totalBytes, this@UploadBackupFragment, progress))
        }
    }

    private fun showUploadDialog() {
        // Only with a network connection is uploadDatabase started and the dialog shown. The
        // dialog cannot be cancelled by the user and is dismissed by the metadata observer or by
        // the database result observer.
        if (context?.let { NetworkUtils.isNetworkConnected(it) } == true) {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_horizontal_progress, null)
            uploadViewModel?.uploadDatabase()
            dialog = context?.let {
                AlertDialog.Builder(it).setView(view)
                        .setCancelable(false).setTitle(R.string.backup_dialog_title).show()
            }
        } else {
            // Without a network, no upload starts, and the button disabled by the click handler is
            // enabled again.
            showNoConnection()
            requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
        }
    }

    /**
     * Fills the backup server preference row with its title, the current frequency label and a
     * click handler that opens the frequency dialog.
     */
    private fun setAutoBackupFrequency() {
        requireView().findViewById<TextView>(R.id.backup_settings_description).text =
                getString(R.string.backup_settings_description, getString(R.string.app_name))
        requireView().findViewById<View>(R.id.preference_backup_server).findViewById<TextView>(R.id.title).text =
                getString(R.string.backup_server)
        requireView().findViewById<View>(R.id.preference_backup_server).findViewById<TextView>(R.id.summary).text =
                getBackupFrequencyString(MainApp.getAutoBackupFrequency())
        requireView().findViewById<View>(R.id.preference_backup_server).setSafeOnClickListener {showAutomaticBackupDialog()}
        if (!isFrequencyObserverAdded) {
            isFrequencyObserverAdded = true
            // On each emission, the row's current summary text is compared with the frequency's
            // enum name before being replaced by that frequency's label. The result of the
            // comparison is kept in newFrequency.
            uploadViewModel?.uploadFrequency?.observe(viewLifecycleOwner, { frequency ->
                requireView().findViewById<View>(R.id.preference_backup_server)
                        .findViewById<TextView>(R.id.summary).text.let { summary ->
                            newFrequency = if (summary != frequency.name) {
                                frequency
                            } else {
                                null
                            }
                        }

                requireView().findViewById<View>(R.id.preference_backup_server)
                        .findViewById<TextView>(R.id.summary).text = getBackupFrequencyString(frequency.name)
            })
        }
    }

    /**
     * Maps a frequency enum name to its label. DEBUG maps to the quarter-hour label, and any other
     * unmatched string maps to never_label.
     */
    private fun getBackupFrequencyString(backupFrequency: String): String = when (backupFrequency) {
        BackupFrequency.DAILY.name -> getString(R.string.daily_label)
        BackupFrequency.WEEKLY.name -> getString(R.string.weekly_label)
        BackupFrequency.MONTHLY.name -> getString(R.string.monthly_label)
        BackupFrequency.DEBUG.name -> getString(R.string.quarter_hour_label)
        else -> getString(R.string.never_label)
    }

    /**
     * Does nothing without a context. The dialog gets the view model, and when it is dismissed,
     * newFrequency (possibly null) is logged as the schedule action.
     */
    private fun showAutomaticBackupDialog() = context?.run {
        val dialog = AutomaticBackupDialog(this, uploadViewModel)
        dialog.setOnDismissListener {
            AnalyticsWrapper.logAutoBackupScheduleAction(newFrequency)
        }
        dialog.showDialog()
    }
}
