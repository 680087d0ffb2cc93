package com.motorola.ptt.tracklocation.remote

import com.motorola.ptt.portal.PortalInfoResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Company location tracking on the portal: the company that asks, the user's answer and the
 * location reports sent while tracking is on.
 */
interface TrackLocationApi {

    /**
     * The caller fills {ufmi} with the dispatch id and asks for the "company" resource.
     */
    @GET("portal-info/{ufmi}")
    fun getCompany(@Path("ufmi") ufmi: String, @Query("resources") resources: String): Call<PortalInfoResponse>

    /**
     * The body carries the answer's enum name, such as "ACCEPTED".
     */
    @PUT("track-location/{ufmi}/permission")
    fun sendPermission(@Path("ufmi") ufmi: String, @Body body: TrackLocationRequest): Call<ResponseBody>

    /**
     * Gson writes the report's property names as the JSON keys.
     */
    @POST("track-location/{ufmi}/location")
    fun sendLocation(@Path("ufmi") ufmi: String, @Body body: TrackLocationReport): Call<ResponseBody>
}
