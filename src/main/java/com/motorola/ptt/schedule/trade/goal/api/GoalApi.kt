/*
 * Declares a Retrofit GET on mobile-trade/goal that lists an employee's goals for a year; a null
 * month leaves that query parameter out.
 */
package com.motorola.ptt.schedule.trade.goal.api

import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface GoalApi {
    @GET("mobile-trade/goal")
    fun getGoals(
        @Query("employeeId") employeeId: Long,
        @Query("year") year: Int,
        @Query("month") month: String? = null
    ): Call<List<GoalResponse>>

}
