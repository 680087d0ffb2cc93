/*
 * Sends an email sign-up username unchanged through SignUpRepository with the phone flag set to
 * false, using one repository built from the Application when the view model is created.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.authenticator.SignUpRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

class SignUpEmailViewModel(application: Application) : AndroidViewModel(application), CoroutineScope by GlobalScope {

    companion object {
        const val TAG = "SignUpEmailViewModel"
    }

    private val signUpRepository = SignUpRepository(application)

    suspend fun sendUserName(username: String, languageCode: String) =
            signUpRepository.sendUserName(username, false, languageCode)
}
