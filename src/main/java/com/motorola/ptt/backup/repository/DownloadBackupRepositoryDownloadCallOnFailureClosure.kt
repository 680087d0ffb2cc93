/*
 * Failure callback for a backup download call. It ignores the async context it receives and turns
 * the failure into one ErrorCodes.Backup value for the doAfter callback captured at construction.
 */
package com.motorola.ptt.backup.repository

import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.util.NetworkUtils
import org.jetbrains.anko.AnkoAsyncContext

internal class DownloadBackupRepositoryDownloadCallOnFailureClosure(
    private val doAfter: (ErrorCodes.Backup) -> Unit
) : (AnkoAsyncContext<DownloadBackupRepositoryDownloadCallClosure>) -> Unit {
    /**
     * Connectivity is checked when the failure is handled, so the result reflects the network at
     * that moment, not when the request started.
     */
    override fun invoke(context: AnkoAsyncContext<DownloadBackupRepositoryDownloadCallClosure>) {
        // The failure is reported as a connection error only when the device has no internet; any
        // other cause is UNKNOWN.
        if (!NetworkUtils.hasInternetConnection()) {
            doAfter(ErrorCodes.Backup.NO_CONNECTION)
        } else doAfter(ErrorCodes.Backup.UNKNOWN)
    }
}
