/*
 * Submits the chosen password as step 3 of the registration exchange, passing along the username
 * and challenge code, inside withContext(Dispatchers.IO).
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

class SetPasswordViewModel(application: Application) : AndroidViewModel(application), CoroutineScope by GlobalScope {

    companion object {
        const val TAG = "SetPasswordViewModel"

        const val STEP_SEND_PASSWORD = 3
    }

    suspend fun sendPassword(userName: String?, challengeCode: String?, password: String, language: String) =
            withContext(Dispatchers.IO) {
                try {
                    // Unlike the step 2 calls, no phone or email flag is passed here; an
                    // IOException is logged and returned as null, so null signals failure to the
                    // caller.
                    SimplifiedLoginRetrieval().registerOmicronUser(MainApp.getInstance(), userName, language, challengeCode, password, STEP_SEND_PASSWORD)
                } catch (e: IOException) {
                    OLog.e(TAG, "SimplifiedLoginRetrieval failed", e)
                    null
                }
            }
}
