/*
 * Holds one snapshot of upload progress and, when invoked with a Context, applies it to the upload
 * fragment's views. It shows the upload progress group, sets the bar and picks the text by
 * comparing uploaded and total bytes. While bytes remain, a cancel image is shown, and a click on
 * it logs a cancel event and asks the fragment's view model to stop the upload. Once the counts
 * are equal, the cancel image is hidden and the completed message is shown.
 */
package com.motorola.ptt.backup.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.util.AppUtils
import com.motorola.ptt.util.setSafeOnClickListener

/** Shows the upload progress of the media backup on the UI thread, with a cancel button while running. */
internal class UploadBackupFragmentUpdateProgressClosure(
    private val uploadedBytes: Long,
    private val totalBytes: Long,
    private val fragment: UploadBackupFragment,
    private val progress: Int
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        val (uploadedValue, uploadedUnit) = AppUtils.formatBytes(uploadedBytes)
        val (totalValue, totalUnit) = AppUtils.formatBytes(totalBytes)

        fragment.requireView()
            .findViewById<Group>(R.id.group_upload_progress).visibility = View.VISIBLE

        fragment.requireView()
            .findViewById<ProgressBar>(R.id.progress_bar_upload)?.progress = progress

        // The branches hide or show the cancel image as a side effect before giving the text, so
        // the text and the cancel image always change together.
        fragment.requireView()
            .findViewById<TextView>(R.id.text_view_progress).text = if (uploadedBytes == totalBytes) {
            fragment.requireView()
                .findViewById<ImageView>(R.id.image_view_cancel)?.visibility = View.GONE
            context.getString(R.string.backup_upload_media_completed)
        } else {
            fragment.requireView()
                .findViewById<ImageView>(R.id.image_view_cancel)?.visibility = View.VISIBLE
            // The click handler is set again on every update that is not final.
            fragment.requireView()
                .findViewById<ImageView>(R.id.image_view_cancel)?.setSafeOnClickListener {
                    AnalyticsWrapper.logUploadBackupCancel()
                    // With a null view model, a click only logs the analytics event.
                    fragment.uploadViewModel?.stopUpload()
                }
            // Same argument order and toInt() truncation as the download text: uploaded value,
            // unit, total value, unit, percent.
            context.getString(R.string.uploading_media_backup).format(
                uploadedValue.toInt(),
                uploadedUnit,
                totalValue.toInt(),
                totalUnit,
                progress
            )
        }
    }
}
