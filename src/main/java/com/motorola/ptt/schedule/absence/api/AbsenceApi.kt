/*
 * Retrofit endpoint fetching absences between two date strings; the caller must execute or enqueue
 * the returned Call.
 */
package com.motorola.ptt.schedule.absence.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface AbsenceApi {

    @GET("absence")
    fun getAbsences(
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String,
    ): Call<List<AbsenceResponse>>
}
