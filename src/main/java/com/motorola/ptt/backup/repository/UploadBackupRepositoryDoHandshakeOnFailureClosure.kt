/*
 * Failure callback for the backup handshake call. It ignores the failure details and signals the
 * failure only through the LiveData captured at construction.
 */
package com.motorola.ptt.backup.repository

import androidx.lifecycle.MutableLiveData
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Handshake failure path: posts an empty id, which the callers report as HANDSHAKE_FAILED.
 */
internal class UploadBackupRepositoryDoHandshakeOnFailureClosure(
    private val data: MutableLiveData<String?>
) : (AnkoAsyncContext<UploadBackupRepositoryDoHandshakeClosure>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<UploadBackupRepositoryDoHandshakeClosure>) {
        data.postValue("")
    }
}
