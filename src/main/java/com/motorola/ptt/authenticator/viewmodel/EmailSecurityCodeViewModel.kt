/*
 * Backs the email security-code screen with two suspend calls. One passes a username to
 * SignUpRepository flagged as not a phone number. The other submits the challenge code as
 * registration step 2 through SimplifiedLoginRetrieval on the IO dispatcher. Only the repository
 * is kept; each challenge submission builds a fresh retrieval object.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.MainApp
import com.motorola.ptt.authenticator.SignUpRepository
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

class EmailSecurityCodeViewModel(application: Application) : AndroidViewModel(application), CoroutineScope by GlobalScope {

    companion object {
        const val TAG = "EmailSecurityCodeViewModel"

        const val STEP_SEND_CHALLENGE_CODE = 2
    }

    private val signUpRepository = SignUpRepository(application)

    suspend fun sendUserName(username: String, languageCode: String) =
            signUpRepository.sendUserName(username, false, languageCode)

    suspend fun sendChallengeCode(username: String?, challengeCode: String, languageCode: String) =
            withContext(Dispatchers.IO) {
                try {
                    // The false flag marks an email registration; an IOException is logged and
                    // yields null, so null means the step failed.
                    SimplifiedLoginRetrieval().registerOmicronUser(MainApp.getInstance(), username, languageCode, challengeCode, null, STEP_SEND_CHALLENGE_CODE, false)
                } catch (e: IOException) {
                    OLog.e(TAG, "SimplifiedLoginRetrieval failed", e)
                    null
                }
            }
}
