/*
 * Builds one Retrofit client for the portal when the repository is created, then turns each
 * task-employee request into a new LiveData and, on failure, a bus event. getTaskEmployees stamps
 * the request with the current UTC time, enqueues it and returns at once; the callback later
 * either posts the mapped list or sorts the failure into a code. A caller must therefore both
 * observe the returned LiveData and listen on the RxBus.
 */
package com.motorola.ptt.monitoring.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.monitoring.api.MonitoringApi
import com.motorola.ptt.monitoring.model.TaskEmployee
import com.motorola.ptt.monitoring.remote.TaskEmployeeResponse
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Fetches the task status of the manager's employees from the portal. A successful answer is posted
 * to the returned LiveData; a failure is published on the RxBus as a MonitoringRxEvent with the
 * same codes the monitoring details screen uses (-1 no connection, -2 server error, -3 timeout).
 */
class MonitoringRepository(application: Application) : BaseRepository(application) {

    /**
     * These codes ride on MonitoringRxEvent.EventTaskEmployee; the monitoring screen picks its
     * error image and text from them and treats any other value as a generic error.
     */
    companion object {
        private const val TAG = "MonitoringRepository"
        const val NO_CONNECTION = -1
        const val SERVER_ERROR = -2
        const val TIME_OUT = -3
    }

    /**
     * The base URL is read only here, at construction, and the HTTP client comes from
     * BaseRepository.
     */
    private val api: MonitoringApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MonitoringApi::class.java)

    /**
     * Each call makes a new LiveData, so only the one this call returns gets its answer.
     */
    fun getTaskEmployees(): LiveData<List<TaskEmployee>> {
        val data = MutableLiveData<List<TaskEmployee>>()
        // UTC is set so the literal Z suffix holds whatever the device time zone; the pattern
        // keeps milliseconds.
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(System.currentTimeMillis())
        val call = api.getTaskEmployees(timestamp)
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<List<TaskEmployeeResponse>> {
            override fun onResponse(
                call: Call<List<TaskEmployeeResponse>>,
                response: Response<List<TaskEmployeeResponse>>
            ) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    // postValue can be called from any thread; a null body becomes an empty list,
                    // which the screen shows as its empty state.
                    data.postValue(response.body()?.map { it.toTaskEmployee() } ?: emptyList())
                } else {
                    OLog.e(TAG, "Error message: ${response.errorBody()?.string()}")
                    RxBus.publish(MonitoringRxEvent.EventTaskEmployee(SERVER_ERROR))
                }
            }

            override fun onFailure(call: Call<List<TaskEmployeeResponse>>, t: Throwable) {
                OLog.i(TAG, t.toString())
                doAsync {
                    // A timeout wins even when a connection exists; otherwise a working connection
                    // means the server failed, and no connection means the device is offline.
                    val errorCode = when {
                        t is SocketTimeoutException -> TIME_OUT
                        NetworkUtils.hasInternetConnection() -> SERVER_ERROR
                        else -> NO_CONNECTION
                    }
                    RxBus.publish(MonitoringRxEvent.EventTaskEmployee(errorCode))
                }
            }
        })
        return data
    }
}
