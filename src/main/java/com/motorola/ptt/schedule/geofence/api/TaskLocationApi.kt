/*
 * Retrofit declaration that POSTs a list of task location events to the task's location-event
 * endpoint, with the remote task id placed into the URL path.
 */
package com.motorola.ptt.schedule.geofence.api

import com.motorola.ptt.schedule.task.remote.TaskLocationEventRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface TaskLocationApi {
    @POST("task/{task_id}/location-event")
    fun sendTaskLocationEvent(@Path("task_id") taskRemoteId: Long, @Body body: List<TaskLocationEventRequest>): Call<ResponseBody>
}
