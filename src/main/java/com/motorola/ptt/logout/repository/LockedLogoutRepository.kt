/*
 * Checks a logout password against a remote endpoint and reports the outcome as a
 * LiveData<Boolean>. checkPassword enqueues a LogoutRequest on the Retrofit LogoutApi and returns
 * a fresh LiveData at once. The value arrives later from the callback. It is true only for an HTTP
 * 200 response, and false for any other code or a transport failure.
 */
package com.motorola.ptt.logout.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.logout.api.LogoutApi
import com.motorola.ptt.logout.remote.LogoutRequest
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.UrlUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LockedLogoutRepository(application: Application) : BaseRepository(application) {

    /**
     * Built once per repository from the base URL given by UrlUtils and the client inherited from
     * BaseRepository, with Gson converting the request body.
     */
    private val api =
        Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LogoutApi::class.java)

    fun checkPassword(password: String): LiveData<Boolean> {
        // A new holder per call, so separate checks never share one; it has no value until a
        // callback posts.
        val feedback = MutableLiveData<Boolean>()

        val request: Call<Unit> = api.validatePin(LogoutRequest(password))
        OLog.d(TAG, "Request: ${request.request()}")

        request.enqueue(object : Callback<Unit> {

            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                var passwordIsValid = false

                if (!response.isSuccessful) {
                    OLog.w(TAG, "Request failed: ${response.body()}")
                } else {
                    val responseCode = response.code()
                    val message = response.message()
                    val body = response.body()
                    OLog.d(
                        TAG,
                        "Logout validation with result $responseCode, message $message and body $body.",
                    )
                    // Only exactly 200 counts as valid, so a 204, though successful, yields false.
                    passwordIsValid = responseCode == 200
                    when (responseCode) {
                        200 -> OLog.i(TAG, "Correct logout password.")
                        400 -> OLog.d(TAG, "Protocol to validate logout password has probably changed.")
                        403 -> OLog.w(TAG, "Wrong logout password or forbidden request for validation.")
                        500 -> OLog.e(TAG, "Server error validating logout password.")
                        else -> OLog.e(TAG, "Unexpected result validating logout password.")
                    }
                }

                // postValue is used because Retrofit callbacks may run off the main thread; both
                // callbacks post, so an observer gets an answer for each request.
                feedback.postValue(passwordIsValid)
            }

            override fun onFailure(call: Call<Unit>, error: Throwable) {
                OLog.e(TAG, "Error trying to validate password: ${error.message}.")
                feedback.postValue(false)
            }

        })

        return feedback
    }

    companion object {
        private const val TAG = "LockedLogoutRepository"
    }
}
