/*
 * Declares one Retrofit GET for employee task-status entries, sending the timestamp string as a
 * query parameter.
 */
package com.motorola.ptt.monitoring.api

import com.motorola.ptt.monitoring.remote.TaskEmployeeResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface MonitoringApi {

    /**
     * The returned Call does nothing until the caller executes or enqueues it.
     */
    @GET("employee/task-status")
    fun getTaskEmployees(@Query(value = "timestamp") timestamp: String): Call<List<TaskEmployeeResponse>>
}
