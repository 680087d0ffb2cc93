package com.motorola.ptt.api

import com.motorola.ptt.model.profile.remote.ProfileImageResponse
import com.motorola.ptt.model.profile.remote.ProfileRequest
import com.motorola.ptt.model.profile.remote.ProfileResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Public profile server: the profiles users show to each other. Lists of ufmis are sent as one
 * JSON array text, e.g. ["12*34*5","12*34*6"].
 */
interface PublicProfileApi {

    /** Creates the profile of a user the server does not know yet. */
    @POST("profile")
    fun sendProfile(@Body profile: ProfileRequest): Call<ProfileResponse>

    /**
     * The ufmi in the path selects which stored profile the body replaces.
     */
    @PUT("profile/{ufmi}")
    fun updateProfile(@Body profile: ProfileRequest, @Path("ufmi") ufmi: String): Call<ProfileResponse>

    /** The profiles of the listed ufmis; an unknown ufmi is left out of the answer. */
    @GET("profile")
    fun getProfile(@Query("ufmis") ufmis: String): Call<MutableList<ProfileResponse>>

    /**
     * Typed as Any: the reply body has no model here, and only the outcome of the call is usable.
     */
    @DELETE("profile/{ufmi}")
    fun delete(@Path("ufmi") ufmi: String): Call<Any>

    /** Addresses of the profile images of the listed ufmis, full size or thumbnails. */
    @GET("profile/image")
    fun getImages(@Query("ufmis") ufmis: String, @Query("thumbnail") thumbnail: Boolean): Call<List<ProfileImageResponse>>
}
