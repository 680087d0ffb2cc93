/*
 * Retrofit endpoints for reading workday data through the portal-info resource and for sending one
 * workday event to a remote workday, offered as both a Call and a suspend variant.
 */
package com.motorola.ptt.schedule.workday.api

import com.motorola.ptt.portal.PortalInfoResponse
import com.motorola.ptt.schedule.workday.model.RequestWorkdayEvent
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface WorkdayApi {

    /**
     * A null query argument is left out of the URL by Retrofit, so a missing date or resources
     * filter is simply not sent.
     */
    @GET("portal-info/{ufmi}")
    fun getWorkday(
        @Path("ufmi") ufmi: String?,
        @Query("resources") resources: String?,
        @Query("startDate") startDate: String?,
        @Query("endDate") endDate: String?
    ): Call<PortalInfoResponse>

    @PUT("workday/{remoteId}/workday-event")
    fun updateWorkday(
        @Path("remoteId") id: Long?,
        @Body body: RequestWorkdayEvent
    ): Call<ResponseBody>

    /**
     * Sends the same request as updateWorkday, but suspends and returns the Response itself
     * instead of a Call to execute or enqueue.
     */
    @PUT("workday/{remoteId}/workday-event")
    suspend fun updateWorkdaySynchronously(
        @Path("remoteId") id: Long?,
        @Body body: RequestWorkdayEvent
    ): Response<ResponseBody>
}
