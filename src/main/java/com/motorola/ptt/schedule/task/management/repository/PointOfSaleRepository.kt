/*
 * Fetches one page of points of sale from a remote service through Retrofit and hands the results
 * back asynchronously. getPointOfSales starts the request and returns a LiveData at once. On
 * success the callback posts the converted list, optionally appended to items already loaded, and
 * stores the reported total in default shared preferences. Failures never reach the LiveData:
 * error responses and transport failures become status codes published as PointOfSaleRxEvent on
 * RxBus, so callers must observe both. toErrorBody parses the error payload so a 403 code can be
 * told apart from other errors.
 */
package com.motorola.ptt.schedule.task.management.repository

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.PointOfSaleRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.management.api.PointOfSaleApi
import com.motorola.ptt.schedule.task.management.model.GeoLocation
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.management.remote.PaginationResponse
import com.motorola.ptt.schedule.task.management.remote.PointOfSaleErrorBody
import com.motorola.ptt.schedule.task.management.remote.PointOfSaleResponse
import com.motorola.ptt.schedule.task.management.remote.toPointOfSales
import com.motorola.ptt.schedule.task.management.view.PointOfSaleSelectorActivity
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils

import java.net.SocketTimeoutException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PointOfSaleRepository(application: Application) : BaseRepository(application, 120) {

    companion object {
        private const val TAG = "PointOfSaleRepository"
    }

    /**
     * Built once per repository with the client inherited from BaseRepository; response bodies are
     * deserialized by the Gson converter.
     */
    private val api: PointOfSaleApi = Retrofit.Builder()
            .baseUrl(UrlUtils.getPointOfSaleUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PointOfSaleApi::class.java)

    fun getPointOfSales(
            size: Int? = null,
            page: Int? = null,
            location: GeoLocation? = null,
            name: String? = null,
            currentPos: List<PointOfSale>? = null
    ): MutableLiveData<List<PointOfSale>> {
        // Returned before the request completes. It gets a value only on a successful response
        // whose body has values; otherwise it stays empty and the outcome arrives through RxBus.
        val pointOfSales = MutableLiveData<List<PointOfSale>>()
        val call = api.getPointOfSales(name, page, size)
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<PaginationResponse<PointOfSaleResponse>> {
            override fun onResponse(call: Call<PaginationResponse<PointOfSaleResponse>>, response: Response<PaginationResponse<PointOfSaleResponse>>) {
                // The error body is read for every response, before success is known; on a
                // successful response Retrofit gives no error body, so toErrorBody receives null.
                val errorMsg = response.errorBody()?.string()
                val errorBody = toErrorBody(errorMsg)
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    var pointOfSalesFromServer = response.body()?.values?.toPointOfSales()

                    // Saved only when the server reports a total, so an earlier stored value
                    // survives a response without one.
                    response.body()?.totalNumber?.let {
                        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                            .putInt("preference_number_total_pdv", it).apply()
                    }

                    pointOfSalesFromServer?.let {
                        // For paging: with 20 items already loaded and 10 new ones, the posted
                        // list holds 30, old items first. A null or empty currentPos posts the
                        // server list alone.
                        if (currentPos.isNullOrEmpty()) {
                            pointOfSales.postValue(it)
                        } else {
                            val result = listOf(currentPos, it).flatten()
                            pointOfSales.postValue(result)
                        }
                    }

                    OLog.d(TAG, "Point of sale from server: $pointOfSalesFromServer")
                } else {
                    // Only code 403 in the parsed body gets its own event; any other code, or a
                    // body that could not be parsed, yields GENERIC_ERROR.
                    if (errorBody.code == 403) {
                        OLog.e(TAG, "Error message: $errorMsg")
                        RxBus.publish(PointOfSaleRxEvent.EventPointOfSale(403))
                    } else {
                        OLog.e(TAG, "Error message: $errorMsg")
                        RxBus.publish(PointOfSaleRxEvent.EventPointOfSale(PointOfSaleSelectorActivity.GENERIC_ERROR))
                    }
                }
            }

            override fun onFailure(call: Call<PaginationResponse<PointOfSaleResponse>>, t: Throwable) {
                OLog.e(TAG, "Error getting point of sales $t")
                // Connectivity is checked on a background thread, and the event is then published
                // back on the UI thread.
                doAsync {
                    // -3: timeout, -2: failure while connected, -1: no connection
                    val status = when {
                        // Timeout is tested first, so it is reported even when a connection is
                        // present.
                        t is SocketTimeoutException -> PointOfSaleSelectorActivity.TIMEOUT_ERROR
                        NetworkUtils.hasInternetConnection() -> PointOfSaleSelectorActivity.GENERIC_ERROR
                        else -> PointOfSaleSelectorActivity.NO_INTERNET
                    }
                    uiThread {
                        RxBus.publish(PointOfSaleRxEvent.EventPointOfSale(status))
                    }
                }
            }
        })
        return pointOfSales
    }

    /**
     * Any parse exception yields a default-constructed body instead of propagating into the
     * response callback.
     */
    fun toErrorBody(error: String?): PointOfSaleErrorBody {
        return try {
            Gson().fromJson(error, PointOfSaleErrorBody::class.java)
        } catch (ex: Exception) {
            OLog.d(TAG, "Occurred an error at try get error body")
            PointOfSaleErrorBody()
        }
    }
}
