/*
 * Phone counterpart of the email security-code flow. Both calls strip '+', whitespace and '-' from
 * the username before sending it. The username goes out as a phone sign-up through
 * SignUpRepository. The challenge code is submitted as registration step 2 through
 * SimplifiedLoginRetrieval on the IO dispatcher.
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

class PhoneSecurityCodeViewModel(application: Application) : AndroidViewModel(application), CoroutineScope by GlobalScope {

    companion object {
        const val TAG = "PhoneSecurityCodeViewModel"

        const val STEP_SEND_CHALLENGE_CODE = 2

        // Matches '+', whitespace and '-' so they can be stripped from phone numbers
        val PHONE_FORMAT_REGEX = "(\\+*\\s*-*)*".toRegex()
    }

    private val signUpRepository = SignUpRepository(application)

    suspend fun sendChallengeCode(username: String?, challengeCode: String, languageCode: String) =
            withContext(Dispatchers.IO) {
                try {
                    // A null username stays null instead of being formatted; the true flag below
                    // marks a phone registration, and an IOException becomes a logged null.
                    val formattedUserName = username?.let { PHONE_FORMAT_REGEX
                            .replace(it, "") }
                    SimplifiedLoginRetrieval().registerOmicronUser(MainApp.getInstance(), formattedUserName, languageCode, challengeCode, null, STEP_SEND_CHALLENGE_CODE, true)
                } catch (e: IOException) {
                    OLog.e(TAG, "SimplifiedLoginRetrieval failed for phone", e)
                    null
                }
            }

    suspend fun sendUserName(username: String, languageCode: String) =
            signUpRepository.sendUserName(PHONE_FORMAT_REGEX.replace(username, ""), true, languageCode)
}
