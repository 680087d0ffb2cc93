/*
 * Sends a phone sign-up username through SignUpRepository with the phone flag set to true; the
 * username is passed as given, with no stripping of '+', spaces or '-' here.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.authenticator.SignUpRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

class SignUpPhoneViewModel(application: Application) : AndroidViewModel(application), CoroutineScope by GlobalScope {

    companion object {
        const val TAG = "SignUpPhoneViewModel"
    }

    private val signUpRepository = SignUpRepository(application)

    suspend fun sendUserName(username: String, languageCode: String) =
            signUpRepository.sendUserName(username, true, languageCode)
}
