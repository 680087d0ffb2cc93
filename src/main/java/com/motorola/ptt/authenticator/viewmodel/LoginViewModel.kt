/*
 * Looks up a subscription account by calling SubscriptionLoginRetrieval inside
 * withContext(Dispatchers.IO), so the blocking call runs off the caller's thread.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

class LoginViewModel(application: Application) : AndroidViewModel(application), CoroutineScope by GlobalScope {

    companion object {
        const val TAG = "EmailLoginViewModel"
    }

    suspend fun sendAccount(account: String) =
            withContext(Dispatchers.IO) {
                try {
                    // A new retrieval object is made per call; an IOException is logged and
                    // returns null, while any other exception still propagates to the caller.
                    SubscriptionLoginRetrieval().getSubAccount(MainApp.getInstance(), account)
                } catch (e: IOException) {
                    OLog.e(TAG, "SimplifiedLoginRetrieval failed", e)
                    null
                }
            }
}
