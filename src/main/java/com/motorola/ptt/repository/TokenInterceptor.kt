/*
 * Adds a bearer token from AccountHelper to every outgoing request. On a 401 while an account
 * exists, it fetches a fresh token with TokenRetrieval, stores it, and retries the request once.
 */
package com.motorola.ptt.repository

import android.app.Application
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.subscription.TokenRetrieval
import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor(
    private val application: Application
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer " + AccountHelper.getAuthToken(application))
                .build()
        )

        if (response.code == 401 && AccountHelper.getCurrentAccount(application) != null) {
            // The first response is closed before the retry so its body and connection are
            // released.
            response.close()
            val newToken = TokenRetrieval().requestToken(application)
            AccountHelper.setAuthToken(application, newToken)

            // The request is retried only once. A second 401 is returned to the caller unchanged.
            response = chain.proceed(
                chain.request().newBuilder()
                    .addHeader("Authorization", "Bearer " + newToken)
                    .build()
            )
        }
        return response

    }
}
