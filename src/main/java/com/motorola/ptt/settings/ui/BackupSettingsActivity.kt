/*
 * Opens the chat backup settings screen. It logs an analytics event when the intent marks a launch
 * from a notification. It then shows a download or an upload backup fragment, depending on whether
 * a backup download is in progress.
 */
package com.motorola.ptt.settings.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.backup.view.BackupFragment
import com.motorola.ptt.backup.view.DownloadBackupFragment
import com.motorola.ptt.backup.view.UploadBackupFragment

class BackupSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_settings)
        val toolbar = findViewById<View>(R.id.backup_tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        // Only an extra that is present and explicitly true logs the event. A missing extra or
        // false skips it.
        if (intent.hasExtra("extra_is_from_notification") &&
            intent.getBooleanExtra("extra_is_from_notification", false)) {
            AnalyticsWrapper.logBackupSettingFromNotification()
        }
        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.setHomeButtonEnabled(true)
        }

        setTitle(R.string.chat_backup_title)

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // The fragment is chosen again on every onCreate, so after recreation it reflects the
        // download state at that moment.
        transaction.replace(R.id.backup_fragment_frame, getFragment())
        transaction.commitNowAllowingStateLoss()
    }

    /**
     * Returns DownloadBackupFragment while MainApp reports a download in progress, and logs that
     * choice each time it is made. Otherwise it returns UploadBackupFragment.
     */
    private fun getFragment(): BackupFragment {
        val fragment =
            if (MainApp.isBackupDownloading()) {
                AnalyticsWrapper.logDownloadBackupFromSettings()
                DownloadBackupFragment()
            } else {
                UploadBackupFragment()
            }
        return fragment
    }

    companion object {
        const val TAG = "BackupSettingsActivity"
    }
}
