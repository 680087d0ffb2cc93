/*
 * Retrofit declarations for the server notification endpoints: a paged fetch, a dismiss call that
 * takes remote ids, and a bulk delete.
 */
package com.motorola.ptt.notification.internal.api

import com.motorola.ptt.notification.internal.model.NotificationDismissRequest
import com.motorola.ptt.notification.internal.model.NotificationResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query

interface NotificationApi {

    /**
     * When isVisualized is null, Retrofit leaves that query parameter out, so the fetch is not
     * filtered on it.
     */
    @GET("notification")
    fun getNotifications(
        @Query("isVisualized") isVisualized: Int?,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Call<NotificationResponse>

    @PUT("notification/dismiss")
    fun markNotificationAsRead(
        @Body notificationIds: NotificationDismissRequest
    ): Call<ResponseBody>

    /**
     * All remote ids travel in one query string, so the caller must format the list itself.
     */
    @DELETE("notification")
    fun deleteNotifications(
        @Query("notifications") remoteIds: String
    ): Call<ResponseBody>
}
