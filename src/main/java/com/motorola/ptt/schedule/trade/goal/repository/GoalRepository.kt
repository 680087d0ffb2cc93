/*
 * Fetches an employee's goals for one month from the trade server and hands the result back as
 * LiveData. The Retrofit service is built once per repository from the trade base URL, the
 * inherited HTTP client and a Gson converter. Each getGoals call enqueues one asynchronous request
 * and returns a new LiveData that later receives one value.
 */
package com.motorola.ptt.schedule.trade.goal.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.trade.goal.api.GoalApi
import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import com.motorola.ptt.util.UrlUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Reads the employee's goals of a month from the trade server.
 */
class GoalRepository(application: Application) : BaseRepository(application) {

    /**
     * Built when the repository is constructed, so the base URL is read from the application only
     * once.
     */
    private val api: GoalApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getTradeBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(GoalApi::class.java)

    /**
     * Returns the LiveData at once; it gets the server's goals, or an empty list when the request
     * fails, so observers always end their loading state.
     */
    fun getGoals(year: Int, month: Int): LiveData<List<GoalResponse>> {
        val goals = MutableLiveData<List<GoalResponse>>()
        // The month is sent as its decimal string, so 3 becomes "3" with no zero padding.
        val call = api.getGoals(MainApp.getInstance().myEmployeeId, year, month.toString())
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<List<GoalResponse>> {
            override fun onResponse(call: Call<List<GoalResponse>>, response: Response<List<GoalResponse>>) {
                OLog.d(TAG, "Response: $response")
                if (!response.isSuccessful) {
                    OLog.e(TAG, "Goal request error - status code: ${response.code()}")
                }
                // Retrofit gives error responses a null body, so a failed status also posts an
                // empty list. postValue works from any thread.
                goals.postValue(response.body().orEmpty())
            }

            override fun onFailure(call: Call<List<GoalResponse>>, t: Throwable) {
                OLog.e(TAG, "Couldn't retrieve goals: ${t.message}")
                goals.postValue(emptyList())
            }
        })
        return goals
    }

    companion object {
        private const val TAG = "GoalRepository"
    }
}
