/*
 * Base fragment whose view holds two groups, a backup-info group and a backup-error group, and
 * each method shows one group and hides the other. setBackupInfo fills in the last backup's day
 * and time. The two error methods fill the same error image, title and description with either
 * generic or no-connection content, and relabel the backup button as retry. Every method calls
 * requireView(), so it must run while the fragment has a view. The methods are open so that
 * subclasses can override them.
 */
package com.motorola.ptt.backup.view

import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.motorola.ptt.R
import com.motorola.ptt.backup.model.BackupMetadata
import java.text.SimpleDateFormat
import java.util.Locale

open class BackupFragment : Fragment() {

    companion object {
        private const val TAG = "BackupFragment"
        private const val MILLISECONDS = 1000L
        const val DEFAULT_NUMBER = 0
    }

    open fun setBackupInfo(backupMetadata: BackupMetadata) {
        requireView().findViewById<Group>(R.id.group_backup).visibility = View.VISIBLE
        requireView().findViewById<Group>(R.id.group_backup_error).visibility = View.GONE

        // A missing timestamp becomes 0 ms, so the date and time of the epoch start in the device
        // time zone are shown.
        val millis = backupMetadata.timestamp?.toLong() ?: 0L

        // The skeleton keeps month abbreviation and day but lets the locale choose their order and
        // separators.
        val dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM dd")

        val day = SimpleDateFormat(dateFormat, Locale.getDefault()).format(millis)
        // The time is always formatted as 24-hour "HH:mm", whatever the device's 12/24-hour
        // setting.
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(millis)

        requireView().findViewById<TextView>(R.id.text_view_day_description).text = day
        requireView().findViewById<TextView>(R.id.text_view_time_description).text = time
    }

    /**
     * Puts generic error text and image into the shared error views, then swaps which group is
     * visible.
     */
    open fun showGenericCase() {
        requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
            getString(R.string.backup_error_title)
        requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
            getString(R.string.backup_error_description)
        requireView().findViewById<ImageView>(R.id.image_view_backup_error).setImageResource(
            R.drawable.ic_generic_error_backup
        )

        requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_backup_error).visibility = View.VISIBLE

        // The safe call skips relabelling when the view has no such button.
        requireView().findViewById<Button>(R.id.btn_backup_now)?.text = getString(R.string.retry_label)
    }

    /**
     * Same flow as showGenericCase, but with the no-connection image and texts.
     */
    open fun showNoConnection() {
        requireView().findViewById<ImageView>(R.id.image_view_backup_error).setImageResource(
            R.drawable.ic_no_connection_backup
        )
        requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
            getString(R.string.no_connection_label)
        requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
            getString(R.string.no_connection_backup_description)

        requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
        requireView().findViewById<Group>(R.id.group_backup_error).visibility = View.VISIBLE

        requireView().findViewById<Button>(R.id.btn_backup_now)?.text = getString(R.string.retry_label)
    }
}
