/*
 * Retrofit endpoint that POSTs a LogoutRequest body to locked-logout/validate-pin, expecting no
 * response content.
 */
package com.motorola.ptt.logout.api

import com.motorola.ptt.logout.remote.LogoutRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface LogoutApi {
    @POST("locked-logout/validate-pin")
    fun validatePin(@Body logoutRequest: LogoutRequest) : Call<Unit>
}
