/*
 * Retrofit interface for one GET request for a survey report; each argument becomes a query
 * parameter, null ones are left out, and the caller executes the returned Call.
 */
package com.motorola.ptt.report.api

import com.motorola.ptt.report.remote.ReportResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ReportApi {
    @GET("mobile-trade/survey")
    fun getReport(
        @Query("startDate") startDate: String?,
        @Query("endDate") endDate: String?,
        @Query("questionId") questionId: Long?,
        @Query("aggregationType") aggregationType: String?,
        @Query("mainAxis") mainAxis: String?,
    ): Call<ReportResponse>
}
