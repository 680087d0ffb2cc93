/*
 * Handles the result of a Retrofit request that sends one workday event. On every outcome it
 * stores the event through the repository and publishes an EventUpdateWorkday on RxBus, carrying
 * the HTTP code or a negative local code. Failed sends pass true as the second insert argument;
 * successful ones do not.
 */
package com.motorola.ptt.schedule.workday.repository

import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.WorkdayRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.util.NetworkUtils
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val NETWORK_UNAVAILABLE = -2

private const val REQUEST_FAIL = -1

internal class WorkdayEventRepositoryAddWorkdayEventClosure(
  private val repository: WorkdayEventRepository,
  private val workdayEvent: WorkdayEvent
) : Callback<ResponseBody> {

  override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
    val tag = "WorkdayEventRepository"
    OLog.d(tag, t.toString())

    // Starts as REQUEST_FAIL and is lowered to NETWORK_UNAVAILABLE only inside the background
    // block. For example, a timeout with no connection publishes -2, and with a connection it
    // publishes -1.
    var statusCode = REQUEST_FAIL
    doAsync {
      if (!NetworkUtils.hasInternetConnection()) {
        statusCode = NETWORK_UNAVAILABLE
      }

      // Store the event so that sending it can be retried later
      repository.insertWorkdayEvent(workdayEvent, true)
      RxBus.publish(WorkdayRxEvent.EventUpdateWorkday(statusCode))
    }
  }

  override fun onResponse(
    call: Call<ResponseBody>,
    response: Response<ResponseBody>
  ) {
    val tag = "WorkdayEventRepository"
    OLog.d(tag, "Response: $response")

    if (response.isSuccessful) {
      doAsync {
        repository.insertWorkdayEvent(workdayEvent)
        RxBus.publish(WorkdayRxEvent.EventUpdateWorkday(response.code()))
      }
    } else {
      OLog.e(tag, "workday request error - status code: ${response.code()}")
      doAsync { repository.insertWorkdayEvent(workdayEvent, true) }
      // This runs outside doAsync, so the code is published on the callback thread without waiting
      // for the insert above.
      RxBus.publish(WorkdayRxEvent.EventUpdateWorkday(response.code()))
    }
  }
}
