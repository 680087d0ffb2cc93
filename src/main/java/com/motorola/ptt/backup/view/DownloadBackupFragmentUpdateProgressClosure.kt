/*
 * Holds one snapshot of download progress and, when invoked with a Context, applies it to the
 * download fragment's views. It shows the download progress group and sets the bar. The text is
 * the completed message when the byte counts are equal, or otherwise a formatted line built from
 * both byte counts and the percentage. Byte counts go through AppUtils.formatBytes into value and
 * unit pairs.
 */
package com.motorola.ptt.backup.view

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.motorola.ptt.R
import com.motorola.ptt.util.AppUtils

/** Shows the restore progress of the media backup on the UI thread. */
internal class DownloadBackupFragmentUpdateProgressClosure(
    private val downloadedBytes: Long,
    private val totalBytes: Long,
    private val fragment: DownloadBackupFragment,
    private val progress: Int
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        val (downloadedValue, downloadedUnit) = AppUtils.formatBytes(downloadedBytes)
        val (totalValue, totalUnit) = AppUtils.formatBytes(totalBytes)

        fragment.requireView()
            .findViewById<Group>(R.id.group_download_progress).visibility = View.VISIBLE

        fragment.requireView()
            .findViewById<ProgressBar>(R.id.progress_bar_download)?.progress = progress

        // Completion depends on equal byte counts, not on progress, so 0 of 0 bytes already shows
        // the completed message.
        fragment.requireView()
            .findViewById<TextView>(R.id.text_view_progress).text = if (downloadedBytes == totalBytes) {
            context.getString(R.string.backup_restore_media_completed)
        } else {
            // The arguments go downloaded value, unit, total value, unit, percent, which must
            // match the placeholder order in the string resource; values are truncated by toInt(),
            // so 1.9 is shown as 1.
            context.getString(R.string.restoring_media_backup).format(
                downloadedValue.toInt(),
                downloadedUnit,
                totalValue.toInt(),
                totalUnit,
                progress
            )
        }
    }
}
