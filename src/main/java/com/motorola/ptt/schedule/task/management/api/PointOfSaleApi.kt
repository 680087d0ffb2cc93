package com.motorola.ptt.schedule.task.management.api

import com.motorola.ptt.schedule.task.management.remote.PaginationResponse
import com.motorola.ptt.schedule.task.management.remote.PointOfSaleResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Points of sale of the company, one page at a time; a null filter is left out of the query.
 */
interface PointOfSaleApi {
    /**
     * Returns a Call, so no request is sent until it is executed or enqueued.
     */
    @GET("mobile-trade/point-of-sale")
    fun getPointOfSales(
        @Query("name") name: String? = null,
        @Query("page") page: Int? = null,
        @Query("size") size: Int? = null
    ): Call<PaginationResponse<PointOfSaleResponse>>
}
