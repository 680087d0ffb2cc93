package com.motorola.ptt.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The subscription guidance of the activation server: an XML list of "info" entries (title,
 * description and icon), in the given language, for the given subscription status.
 */
interface HowToSubscribeApi {
    /**
     * The body comes back as raw XML text; a null iccid leaves the parameter out of the request.
     */
    @GET("how-to-subscribe")
    fun getHowToSubscribeItems(
        @Query("language") language: String,
        @Query("iccid") iccid: String?,
    ): Call<String>
}
