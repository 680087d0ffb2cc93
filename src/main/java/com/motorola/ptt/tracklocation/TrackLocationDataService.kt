/*
 * Sends three kinds of requests to the track location server through one Retrofit service, each
 * carrying the current dispatch id as the path's ufmi. Every call is enqueued, so results arrive
 * on Retrofit callbacks rather than as return values. The company name goes out on the RxBus, the
 * permission answer goes to the caller's lambda, and location reports are only logged. Nothing is
 * retried, and failures are logged at debug level.
 */
package com.motorola.ptt.tracklocation

import android.app.Application
import android.location.Location
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.CompanyNameRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.portal.PortalInfoResponse
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.tracklocation.remote.TrackLocationApi
import com.motorola.ptt.tracklocation.remote.TrackLocationReport
import com.motorola.ptt.tracklocation.remote.TrackLocationRequest
import com.motorola.ptt.util.UrlUtils
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Talks to the track location server (its address comes from the settings): the name of the
 * company that tracks, the user's answer to its request and the location reports.
 */
class TrackLocationDataService(application: Application) : BaseRepository(application) {

    /**
     * Built once per instance with the base URL read at construction, so a later change of that
     * setting takes effect only in a new instance; it uses the client inherited from the base
     * repository.
     */
    private val api = Retrofit.Builder()
        .baseUrl(UrlUtils.getTrackLocationBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TrackLocationApi::class.java)

    /**
     * Read again on every call rather than cached, so each request carries the dispatch id current
     * at that moment.
     */
    private val dispatchId: String
        get() = MainApp.getInstance().ipDispatch.dispatchId

    /** The company name is published on the bus, where MainApp stores it. */
    fun requestCompanyName() {
        api.getCompany(dispatchId, "company").enqueue(object : Callback<PortalInfoResponse> {
            override fun onResponse(call: Call<PortalInfoResponse>, response: Response<PortalInfoResponse>) {
                // Retrofit gives a null body for an error status, so an error status, like a body
                // without a company, publishes nothing.
                response.body()?.company?.let {
                    RxBus.publish(CompanyNameRxEvent.EventCompanyNameReceived(it))
                }
            }

            override fun onFailure(call: Call<PortalInfoResponse>, t: Throwable) {
                OLog.d(TAG, "Company name request failed: $t")
            }
        })
    }

    /** [onResult] gets true once the server took the answer. */
    fun sendPermission(answer: TrackLocationManager.RequestAnswer, onResult: (Boolean) -> Unit) {
        api.sendPermission(dispatchId, TrackLocationRequest(answer.name)).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Only the status matters, and closing the unread body releases the connection.
                response.body()?.close()
                // An error status such as 404 reports false, the same as a network failure.
                onResult(response.isSuccessful)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.d(TAG, "Track location answer not sent: $t")
                onResult(false)
            }
        })
    }

    fun sendLocation(location: Location) {
        val report = TrackLocationReport(location.latitude, location.longitude, location.accuracy, location.time)
        api.sendLocation(dispatchId, report).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                response.body()?.close()
                // Any status, including an error, is only logged; the report is not sent again.
                OLog.d(TAG, "Location report answered ${response.code()}")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.d(TAG, "Location report not sent: $t")
            }
        })
    }

    companion object {
        private const val TAG = "TrackLocationDataService"
    }
}
