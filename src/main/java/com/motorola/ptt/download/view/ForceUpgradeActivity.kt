/*
 * Shows an upgrade prompt built from a campaign message passed in the intent, and lets the user
 * download a newer APK and then install it. onResume reads the message and asks the view model for
 * the saved install status, which is keyed by the upgrade link. From that status it sets the
 * title, instructions and button text, and it reattaches observers for download progress and the
 * download outcome. Each tap on the button reads the status again and goes to a connectivity
 * dialog, an install or a download, and every outcome is written back through setInstallStatus. A
 * preference listener is registered only when a download starts, and it closes the screen once the
 * force instruction is cleared.
 */
package com.motorola.ptt.download.view

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.Html
import android.view.View
import android.webkit.URLUtil

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.NotificationBoss
import com.motorola.ptt.R
import com.motorola.ptt.backup.model.BackupFrequency
import com.motorola.ptt.campaign.CampaignMessage
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.download.InstallStatus
import com.motorola.ptt.download.viewmodel.ForceUpgradeViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.settings.ui.SettingsActivity
import com.motorola.ptt.status.StatusCodes.DownloadNewVersion
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.setSafeOnClickListener

import java.io.File
import java.net.URL

import kotlinx.android.synthetic.main.activity_force_upgrade.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ForceUpgradeActivity : BaseActivity() {

    /**
     * Created in onCreate, so every later use goes through a safe call.
     */
    var forceUpgradeViewModel: ForceUpgradeViewModel? = null
    /**
     * Refreshed in onResume and on each tap, and overwritten by cancel or failure results;
     * upgradeHandleClick reads it to decide whether an existing APK should be size-checked or
     * downloaded again.
     */
    private var installState: InstallStatus? = null
    private var instructions: String? = null
    private var campaignMessage: CampaignMessage? = null
    var upgradeLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_upgrade)
        forceUpgradeViewModel = ViewModelProvider(this).get(ForceUpgradeViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        campaignMessage = intent.getSerializableExtra("campaign_message") as CampaignMessage
        upgradeLink = campaignMessage?.upgradeLink
        // sanitizeHtml already swaps a null for the default description, so the emptiness check
        // below only catches empty text, such as markup that renders to nothing.
        this.instructions = sanitizeHtml(campaignMessage?.instructions)
        val ucAction = campaignMessage?.action
        val ucTitle = campaignMessage?.title
        val configRegID = campaignMessage?.messageId
        installState = forceUpgradeViewModel?.getInstallStatus(upgradeLink)

        if (this.instructions.isNullOrEmpty() &&
                (ucAction == "FORCE_UPGRADE" || ucAction == "WARN")) {
            instructions = getString(R.string.notif_sw_update_warn_desc)
        }

        if (ucAction == "WARN") {
            NotificationBoss.getInstance()
                    .cancel(NotificationBoss.NotificationType.CONFIG_REG_SW_UPGRADE_WARN)
        }

        // DOWNLOADED and INSTALLING both get the install layout. Otherwise the message title is
        // used, or a default picked by action: FORCE_UPGRADE with an empty title gets the
        // forced-update string and any other action gets the warning title.
        if (installState != InstallStatus.DOWNLOADED && installState != InstallStatus.INSTALLING)
        {
            text_view_title.text = if (ucTitle.isNullOrEmpty()) {
                if (ucAction == "FORCE_UPGRADE") getString(R.string.update_app_forced_update)
                else
                    getString(R.string.notif_sw_update_warn_title)
            } else
                ucTitle

            // Disabled during a running download so a second one can't start from here;
            // setDownloadingText also shows the progress group.
            btn_update.isEnabled = (installState != InstallStatus.DOWNLOADING)
            btn_update.text =
                    if (installState == InstallStatus.DOWNLOADING) setDownloadingText()
                    else setUpgradeText()
        } else {
            setInstallText()
            btn_update.isEnabled = true
        }

        btn_update.setSafeOnClickListener {
            // Read again because a download may have finished since onResume. Connectivity is
            // checked first, so with no network even a downloaded APK is not installed from this
            // button.
            installState = forceUpgradeViewModel?.getInstallStatus(upgradeLink)
            when {
                !NetworkUtils.isNetworkConnected(this) -> {
                    OLog.d(TAG, "No connection when trying to upgrade.")
                    showNoConnectionDialog()
                }
                installState == InstallStatus.DOWNLOADED -> {
                    OLog.d(TAG, "Trying to install new version.")
                    installHandleClick()
                }
                else -> {
                    OLog.d(TAG, "Trying to download new version.")
                    upgradeHandleClick()
                }
            }
        }

        // Forced upgrades are never passed to addCampaign; other actions with a message id are
        // passed on every resume.
        if (!configRegID.isNullOrEmpty() && ucAction != "FORCE_UPGRADE") {
            forceUpgradeViewModel?.addCampaign(configRegID)
        }

        // onResume runs many times with the same lifecycle owner, so old observers are removed
        // first to avoid duplicate callbacks.
        forceUpgradeViewModel?.downloadProgress?.removeObservers(this)
        forceUpgradeViewModel?.downloadProgress?.observe(this, Observer {
            text_view_progress.text = "$it%"
            progress_bar_download.progress = it

            image_view_cancel?.setSafeOnClickListener(ForceUpgradeActivityOnResumeClosure(this))
        })

        forceUpgradeViewModel?.downloadStatus?.removeObservers(this)
        forceUpgradeViewModel?.downloadStatus?.observe(this, Observer {
            // Any final outcome ends the download, so the listener registered when it started is
            // removed before the result is handled.
            PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

            group_downloading.visibility = View.GONE
            btn_update.isEnabled = true

            when (it) {
                DownloadNewVersion.NO_CONNECTION -> {
                    showNoConnectionDialog()
                    forceUpgradeViewModel?.setInstallStatus(
                            InstallStatus.UNKNOWN.name,
                            upgradeLink)
                    btn_update.text = setUpgradeText()
                }
                DownloadNewVersion.SUCCESS -> {
                    setInstallText()
                    forceUpgradeViewModel?.setInstallStatus(
                            InstallStatus.DOWNLOADED.name,
                            upgradeLink)
                }
                else -> {
                    // CANCELED and FAILED map to matching statuses and any other code maps to
                    // UNKNOWN; saving FAILED or CANCELED makes the next tap download again instead
                    // of size-checking.
                    installState = when (it) {
                        DownloadNewVersion.CANCELED -> InstallStatus.CANCELED
                        DownloadNewVersion.FAILED -> InstallStatus.FAILED
                        else -> InstallStatus.UNKNOWN
                    }
                    forceUpgradeViewModel?.setInstallStatus(
                            installState?.name ?: InstallStatus.UNKNOWN.name,
                            upgradeLink)
                    btn_update.text = setUpgradeText()
                }
            }
        })
    }

    /**
     * Does nothing when the link is null. If the APK in downloads matches the installed version
     * and the last attempt neither failed nor was canceled, the file size is verified instead.
     */
    private fun upgradeHandleClick() {
        if (upgradeLink != null) {
            if (isAppUpdated() && installState != InstallStatus.FAILED &&
                    installState != InstallStatus.CANCELED)
                checkVersionDownloaded()
            else if (URLUtil.isValidUrl(upgradeLink)) {
                val url = Uri.parse(upgradeLink)

                val sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(this)
                sharedPreferences.registerOnSharedPreferenceChangeListener(
                        onSharedPreferenceChangeListener)
                // The listener is registered before these writes, so it is already in place when
                // the force instruction is later removed.
                sharedPreferences.edit().putBoolean("service_enabled", false).apply()
                MainApp.setAutoBackupFrequency(BackupFrequency.NEVER.name)

                // Links that don't match portalRegex always open in an external viewer. Matching
                // links are downloaded in-app on API 23 and above, and opened in the viewer below
                // that.
                if (!portalRegex.containsMatchIn(upgradeLink.toString())) {
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    startActivity(intent)
                } else {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                        try {
                            if (URLUtil.isValidUrl(upgradeLink.toString())) {
                                val intent = Intent(Intent.ACTION_VIEW, url)
                                startActivity(intent)
                            }
                        } catch (e: Exception) {
                            OLog.e(TAG, "Couldn't parse URL: $upgradeLink \n Error: $e")
                        }
                    } else {
                        // Below API 26 this is always true. Without permission the user is sent to
                        // the unknown-sources screen and has to tap again after granting it.
                        if (hasInstallPermission()) {
                            // The DOWNLOADING status is saved before the download starts, so a
                            // resume partway through shows the downloading layout.
                            forceUpgradeViewModel?.setInstallStatus(InstallStatus.DOWNLOADING.name, upgradeLink)
                            btn_update.isEnabled = false
                            btn_update.text = setDownloadingText()
                            forceUpgradeViewModel?.downloadNewVersion(campaignMessage)
                        } else {
                            startActivity(Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:com.motorola.ptt")))
                        }
                    }
                }
            }
        }
    }

    /**
     * If the downloaded APK has the installed version name, only the size check runs; otherwise
     * the link goes to installNewVersion.
     */
    private fun installHandleClick() {
        if (isAppUpdated()) {
            checkVersionDownloaded()
        } else {
            forceUpgradeViewModel?.installNewVersion(upgradeLink)
        }
    }

    private fun setInstallText() {
        text_view_title.text = getString(R.string.update_app_ready_download, getString(R.string.app_name ))
        text_view_instruction.text = getString(R.string.update_app_complete)
        btn_update.text = getString(R.string.install_label)
    }

    /**
     * Sets the instruction text as a side effect but only returns the label, so callers must
     * assign the button text themselves.
     */
    fun setUpgradeText(): String {
        text_view_instruction.text = instructions
        return getString(R.string.update_label)
    }

    private fun setDownloadingText(): String {
        text_view_instruction.text = getString(R.string.update_app_is_downloading, getString(R.string.app_name))
        group_downloading.visibility = View.VISIBLE
        return getString(R.string.downloading_label)
    }

    /**
     * Markup is removed by rendering through Html.fromHtml and keeping the plain text, using
     * legacy mode (flags 0) on API 24 and above.
     */
    private fun sanitizeHtml(htmlString: String?): String {
        return when {
            htmlString == null -> getString(R.string.notif_sw_update_warn_desc)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                Html.fromHtml(htmlString, 0).toString()
            }
            else -> {
                @Suppress("DEPRECATION")
                Html.fromHtml(htmlString).toString()
            }
        }
    }

    private fun hasInstallPermission(): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    // True when the APK in the downloads folder has the same version as this build
    private fun isAppUpdated(): Boolean {
        // The file name comes from the app label, the same path checkVersionDownloaded reads. A
        // missing or unreadable file gives a null PackageInfo, so the result is false unless the
        // installed version name is also null.
        val packageName =  getAppName()
        val filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()
        val pInfo: PackageInfo? = packageManager
                .getPackageArchiveInfo("$filePath/$packageName.apk", 0)

        return pInfo?.versionName == packageManager.getPackageInfo(this.packageName, 0).versionName
    }

    private fun getAppName(): CharSequence {
        // A labelRes of 0 means the label is stored as literal text, not as a resource.
        return if (applicationInfo.labelRes == 0) {
            applicationInfo.nonLocalizedLabel
        } else {
            getString(applicationInfo.labelRes)
        }
    }

    private fun showNoConnectionDialog() {
        val dialog = BaseDialog(this)
        dialog.setTitle(R.string.internet_not_available_dialog_title)
        dialog.setDescription(R.string.internet_not_available_dialog_message)

        // Opens the wireless settings screen, falling back to the app's own SettingsActivity when
        // no activity handles that action.
        dialog.setPositiveButton(R.string.activity_label_settings) {
            var intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)

            if (intent.resolveActivity(packageManager) == null) {
                intent = Intent(this, SettingsActivity::class.java)
            }

            startActivity(intent)
            dialog.dialog.dismiss()
        }

        dialog.setNegativeButton(R.string.cancel_label, ForceUpgradeActivityShowNoConnectionDialogClosure(dialog))
        dialog.showDialog()
    }

    // Compares the downloaded APK size with the server's content length
    private fun checkVersionDownloaded() {
        // Runs off the main thread because it opens a network connection; the button update is
        // posted back through uiThread.
        this.doAsync {
            if (upgradeLink != null) {
                val url = URL(upgradeLink)
                val connection = url.openConnection()
                connection.connect()

                // URLConnection reports -1 when the length is unknown, which never equals a file
                // length and so counts as FAILED. Example: the server reports 5000000 bytes but
                // the file holds 4200000, so the status becomes FAILED and the button shows the
                // update label again.
                val fileSize = connection.contentLength
                val packageName =  getAppName()
                val filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()

                val file = File("$filePath/$packageName.apk")
                val fileLength = file.length().toInt()

                if (fileSize != fileLength) {
                    forceUpgradeViewModel?.setInstallStatus(InstallStatus.FAILED.name, upgradeLink)
                    uiThread {
                        btn_update.text = setUpgradeText()
                    }
                } else {
                    // Equal sizes are saved as INSTALLED and the screen closes.
                    forceUpgradeViewModel?.setInstallStatus(InstallStatus.INSTALLED.name, upgradeLink)
                    finish()
                }
            }
        }
    }

    // Closes the screen once the force-upgrade instruction is removed
    private val onSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (key == "preference_config_reg_force_instruction" &&
                sharedPreferences.getString("preference_config_reg_force_instruction",
                        null) == null) {
            // Only removal of the instruction (a null value) closes the screen; other keys or a
            // new non-null instruction leave it open.
            this.finish()
        }
    }

    companion object {
        private const val TAG = "ForceUpgradeActivity"
        /**
         * Used with containsMatchIn, so a match anywhere in the link selects the in-app download
         * path.
         */
        private val portalRegex =
                "https?://portal.example/downloads/.*\\.apk".toRegex()
    }
}
