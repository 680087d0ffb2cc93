/*
 * Handles the reply to a task request and delivers the tasks through the outputData passed in. A
 * successful body goes to TaskRepositoryGetTaskOnResponseClosure, which runs asynchronously with
 * the output, the repository and the date range. A network failure goes to
 * TaskRepositoryGetTaskOnFailureClosure, which also runs asynchronously. For an unsuccessful
 * status, the error body is parsed and a MonitoringDetailsRxEvent with a result code is published
 * on RxBus.
 */
package com.motorola.ptt.schedule.task.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringDetailsRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.monitoring.view.MonitoringDetailsActivity
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.remote.TaskResponse
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskRepositoryGetTaskClosure internal constructor(
    private val repository: TaskRepository,
    private val outputData: MutableLiveData<List<Task>>,
    private val startDate: String,
    private val endDate: String
) : Callback<List<TaskResponse>> {

    override fun onFailure(call: Call<List<TaskResponse>>, t: Throwable) {
        OLog.i("TaskRepository", t.toString())
        doAsync(task = TaskRepositoryGetTaskOnFailureClosure(t))
    }

    override fun onResponse(call: Call<List<TaskResponse>>, response: Response<List<TaskResponse>>) {
        // The error body is read once here, before branching, and the text is reused in the log
        // lines below. On success errorBody() gives null, so toErrorBody receives null.
        val errorMessage = response.errorBody()?.string()
        val error = with(repository) { errorMessage.toErrorBody() }
        OLog.d("TaskRepository", "Response: $response")
        if (response.isSuccessful) {
            val body = response.body()
            doAsync(
                task = TaskRepositoryGetTaskOnResponseClosure(
                    body,
                    outputData,
                    repository,
                    startDate,
                    endDate
                )
            )
        } else {
            // Both forbidden cases need FORBIDDEN_ACCESS and a matching substring in the
            // description. A null description fails both checks and falls through to the generic
            // branch.
            if (error.code == TaskRepository.FORBIDDEN_ACCESS && error.description?.contains("employeesNotRelated") == true) {
                OLog.e("TaskRepository", "Error message: $errorMessage")
                RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(MonitoringDetailsActivity.NOT_RELATED))
            } else if (error.code == TaskRepository.FORBIDDEN_ACCESS && error.description?.contains("employeesFromDifferentCompany") == true) {
                OLog.e("TaskRepository", "Error message: $errorMessage")
                RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(MonitoringDetailsActivity.DIFFERENT_COMPANY))
            } else {
                OLog.e("TaskRepository", "Error message: $errorMessage")
                // Any other error publishes the fixed code -2.
                RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(-2))
            }
        }
    }
}
