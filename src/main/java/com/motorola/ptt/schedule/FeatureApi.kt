/*
 * Retrofit API that fetches the features for one ufmi from the portal-info endpoint.
 */
package com.motorola.ptt.schedule

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface FeatureApi {
    /**
     * Retrofit sends the list as repeated resources query parameters, one for each entry.
     */
    @GET("portal-info/{ufmi}")
    suspend fun getFeatures(@Path("ufmi") ufmi: String, @Query("resources") resources: List<String>): FeaturesResponse
}
