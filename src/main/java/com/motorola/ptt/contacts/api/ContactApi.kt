/*
 * A Retrofit interface that POSTs a UserRequest body to /queryMembers and returns a Call that
 * yields a UserResponse.
 */
package com.motorola.ptt.contacts.api

import com.motorola.ptt.contacts.remote.UserRequest
import com.motorola.ptt.contacts.remote.UserResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ContactApi {

    @POST("/queryMembers")
    fun getWhitelisted(@Body user: UserRequest): Call<UserResponse>

}
