/*
 * Retrofit task endpoints: create a task, push status and activity events by task id, and fetch a
 * ufmi's tasks in a date window; each returns a Call for the caller to execute or enqueue.
 */
package com.motorola.ptt.schedule.task.api

import com.motorola.ptt.schedule.task.remote.TaskActivityEventRequest
import com.motorola.ptt.schedule.task.remote.TaskEventRequest
import com.motorola.ptt.schedule.task.remote.TaskRequest
import com.motorola.ptt.schedule.task.remote.TaskResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface TaskApi {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, unlike the relative
     * paths below.
     */
    @POST("/task")
    fun createTask(@Body body: TaskRequest): Call<ResponseBody>

    @PUT("task/{task_id}/status")
    fun updateTask(@Path("task_id") taskId: Long, @Body body: TaskEventRequest): Call<ResponseBody>

    @PUT("task/{task_id}/activity")
    fun updateActivity(@Path("task_id") taskId: Long, @Body body: List<TaskActivityEventRequest>): Call<ResponseBody>

    @GET("task/{ufmi}")
    fun getTask(@Path("ufmi") ufmi: String, @Query("startDate") startDate: String, @Query("endDate") endDate: String): Call<List<TaskResponse>>

}
