/*
 * Runs a password change through a new repository on the IO dispatcher and returns its Boolean/Int
 * pair unchanged. The view model holds no state of its own.
 */
package com.motorola.ptt.settings.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.settings.repository.ChangePasswordRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

class ChangePasswordViewModel(application: Application) : AndroidViewModel(application),
    CoroutineScope by GlobalScope {

    suspend fun changePassword(
        oldPassword: String,
        newPassword: String,
        name: String,
        buid: String,
        server: String
    ): Pair<Boolean, Int> {
        // The caller suspends until the repository call finishes on an IO thread, which keeps that
        // work off the main thread.
        return withContext(Dispatchers.IO) {
            ChangePasswordRepository().changePassword(oldPassword, newPassword, name, buid, server)
        }
    }

    companion object {
        const val TAG = "ChangePasswordViewModel"
    }
}
