/*
 * Sends a sign-up user name for the challenge-code step, running the blocking request on the IO
 * dispatcher and turning I/O failures into a null result.
 */
package com.motorola.ptt.authenticator

import android.app.Application
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class SignUpRepository(application: Application) : BaseRepository(application) {

    companion object {
        const val TAG = "SignUpRepository"

        /**
         * Step number passed with the request to select the challenge-code stage.
         */
        const val STEP_GET_CHALLENGE_CODE = 1
    }

    suspend fun sendUserName(username: String, isPhone: Boolean, languageCode: String?): SimplifiedLoginRetrieval.SimplifiedLoginResult? {
        return withContext(Dispatchers.IO) {
            try {
                SimplifiedLoginRetrieval().registerOmicronUser(MainApp.getInstance(), username, languageCode, null, null, STEP_GET_CHALLENGE_CODE, isPhone)
            } catch (e: IOException) {
                OLog.e(TAG, "SimplifiedLoginRetrieval failed", e)
                return@withContext null
            }
        }
    }
}
