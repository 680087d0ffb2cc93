/*
 * Keeps user notifications in step between a remote HTTP service and a local database table, and
 * reports each outcome on RxBus. Fetching returns a LiveData at once and fills it later: a
 * successful response is stored and its unread items counted, while any error posts the stored
 * rows instead. Marking as read and deleting send the request first and change the local table
 * only after the server accepts it; failures publish an event carrying false. Database work
 * started from callbacks is moved to a background thread with doAsync.
 */
package com.motorola.ptt.notification.internal.repository

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.NotificationRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.internal.api.NotificationApi
import com.motorola.ptt.notification.internal.dao.InternalNotificationDao
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationDismissRequest
import com.motorola.ptt.notification.internal.model.NotificationResponse
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.repository.ProfileRepository
import com.motorola.ptt.util.UrlUtils
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NotificationRepository(application: Application) : BaseRepository(application) {

    companion object {
        private const val TAG = "NotificationRepository"
    }

    private val api: NotificationApi
    private val notificationDao: InternalNotificationDao
    private val profileRepository: ProfileRepository

    /**
     * The API client is built once per repository from a base URL resolved from the application
     * and the client inherited from BaseRepository, so every call here goes to that host.
     */
    init {
        api = Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NotificationApi::class.java)

        notificationDao = AppDatabase.getInstance(application).internalNotificationDao()

        profileRepository = ProfileRepository(application)
    }

    /**
     * JvmOverloads gives Java callers overloads for the defaults; a null isVisualized is passed to
     * the API unchanged.
     */
    @JvmOverloads
    fun getNotifications(isVisualized: Int? = null, page: Int = 1, size: Int = 20): MutableLiveData<List<InternalNotification>> {
        // The LiveData starts empty and receives exactly one value per call, from whichever branch
        // below completes.
        val ld = MutableLiveData<List<InternalNotification>>()
        api.getNotifications(isVisualized, page, size).also {
            OLog.d(TAG, "Request: ${it.request()}")
        }.enqueue(object : Callback<NotificationResponse> {
            override fun onResponse(call: Call<NotificationResponse>, response: Response<NotificationResponse>) {
                OLog.d(TAG, "Response: $response")

                if (response.isSuccessful) {
                    val notificationsResponse = response.body()
                    OLog.d(TAG, "Notifications from server: $notificationsResponse")

                    doAsync {
                        // A null body yields null here, so nothing is stored, no event is
                        // published and null is posted to observers.
                        val notifications = notificationsResponse?.toInternalNotification()

                        if (notifications != null) {
                            // Profiles are fetched before the notifications are inserted; the list
                            // has one entry per notification, so a repeated ufmi appears more than
                            // once.
                            val profiles = notifications.map { Profile(it.ufmi) }
                            profileRepository.getProfiles(profiles, true, true)

                            notificationDao.insert(notifications)

                            // The count covers only this page, e.g. 5 returned items with 2
                            // NOT_VISUALIZED publish a count of 2 even if older unread rows exist
                            // locally.
                            val notVisualizedCount = notifications.count { it.status == NotificationStatus.NOT_VISUALIZED }
                            RxBus.publish(NotificationRxEvent.EventNotificationAction(true, notVisualizedCount))
                        }

                        ld.postValue(notifications)
                    }
                } else {
                    OLog.d(TAG, "Notification request error - status code ${response.code()}")

                    // Fall back to the locally stored notifications
                    doAsync {
                        // The fallback ignores isVisualized, page and size and posts the whole
                        // stored table.
                        val notifications = notificationDao.selectAll()
                        ld.postValue(notifications)
                    }
                }
            }

            override fun onFailure(call: Call<NotificationResponse>, t: Throwable) {
                OLog.d(TAG, "$t")

                // Fall back to the locally stored notifications
                doAsync {
                    val notifications = notificationDao.selectAll()
                    ld.postValue(notifications)
                }
            }
        })

        return ld
    }

    /**
     * The local status changes only after the server reports success, so a failed call leaves
     * those rows unread.
     */
    fun markNotificationAsRead(remoteIds: List<Long>) {
        api.markNotificationAsRead(NotificationDismissRequest(remoteIds)).also {
            OLog.d(TAG, "Request: ${it.request()}")
        }.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                OLog.d(TAG, "Response: $response")

                if (response.isSuccessful) {
                    OLog.d(TAG, "Send read notice successfully")

                    doAsync {
                        remoteIds.forEach {
                            // Rows are updated one id at a time, and the event carrying the ids is
                            // published only after every update has run.
                            notificationDao.changeNotificationStatus(it, NotificationStatus.VISUALIZED.name)
                        }

                        RxBus.publish(NotificationRxEvent.EventNotificationAction(true, remoteIds = remoteIds))
                    }
                } else {
                    OLog.d(TAG, "Occurred an error at try send read notice: ${response.message()}")
                    // On an error response the local table is untouched; only the false event
                    // tells observers.
                    RxBus.publish(NotificationRxEvent.EventNotificationAction(false))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.d(TAG, "Occurred an error at try send read notice: ${t.message}")
                RxBus.publish(NotificationRxEvent.EventNotificationAction(false))
            }
        })
    }

    fun markAllNotificationAsRead() {
        doAsync {
            // Unread rows come from the local table, not the server, and a null remoteId is sent
            // as 0.
            val allNotNotifications = notificationDao.selectByStatus(NotificationStatus.NOT_VISUALIZED)
                .map { it.remoteId ?: 0L }

            // With nothing unread, success is published without any network call.
            if (allNotNotifications.isEmpty()) {
                RxBus.publish(NotificationRxEvent.EventNotificationAction(true))
                return@doAsync
            }

            markNotificationAsRead(allNotNotifications)
        }
    }

    fun removeNotification(remoteIds: List<Long>) {
        // The ids travel as one bracketed, comma-joined string, e.g. listOf(3, 7) becomes "[3,7]"
        // and an empty list becomes "[]".
        api.deleteNotifications(remoteIds.joinToString(separator = ",", prefix = "[", postfix = "]")).also {
            OLog.d(TAG, "Request: ${it.request()}")
        }.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                OLog.d(TAG, "Response: $response")

                if (response.isSuccessful) {
                    OLog.d(TAG, "Remove notification sent successfully")

                    doAsync {
                        // Rows are deleted locally only once the server accepts the removal.
                        notificationDao.removeNotificationsByRemoteId(remoteIds)
                        RxBus.publish(NotificationRxEvent.EventNotificationAction(true))
                    }
                } else {
                    OLog.d(TAG, "Occurred an error at try send remove notification: ${response.message()}")
                    RxBus.publish(NotificationRxEvent.EventNotificationAction(false))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.d(TAG, "Occurred an error at try send remove notification: ${t.message}")
                RxBus.publish(NotificationRxEvent.EventNotificationAction(false))
            }
        })
    }

    /**
     * Runs a synchronous DAO query on the caller's thread with no network call; unlike
     * selectByStatus, it passes the status name as a string.
     */
    fun getAllNewNotifications(): Int =
        notificationDao.getCountNotificationsByStatus(NotificationStatus.NOT_VISUALIZED.name)
}
