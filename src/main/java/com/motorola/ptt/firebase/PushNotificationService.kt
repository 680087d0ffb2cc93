/*
 * Receives Firebase Cloud Messaging pushes and turns them into local app state changes.
 * onMessageReceived acts on a message only when its data map is non-empty, its sender equals
 * FCM_SERVER_ID and the first data value parses as JSON. That JSON is then routed by whichever of
 * ACCOUNT_STATUS, operation or features it carries. Operation strings are split by getOperation
 * into a group and an action, and the doAction methods hand work to repositories, tracking,
 * logging or helper parsers before sending a local broadcast. Feature lists are stored as flags in
 * default shared preferences, each followed by a local broadcast so listeners reload them.
 */
package com.motorola.ptt.firebase

import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.MainApp
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.EndUserLogger
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager
import com.motorola.ptt.schedule.FeatureRepository
import com.motorola.ptt.schedule.absence.repository.AbsenceRepository
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.schedule.workday.repository.WorkdayRepository
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.util.invoke
import com.motorola.ptt.util.let
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class PushNotificationService : FirebaseMessagingService() {
    /**
     * Resolved once when the service object is built from the application context; the calls to
     * getDefaultSharedPreferences in onMessageReceived open the same default store, so writes
     * through either reach the same keys.
     */
    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)

    companion object {
        private const val TAG = "PushNotificationService"
        // Only messages whose from field equals this value are acted on; messages from any other
        // sender are ignored after the optional debug pass-through.
        private const val FCM_SERVER_ID = "YOUR_FCM_SENDER_ID"
        // START is used by the location and end-user log actions, but the location branch ends
        // tracking on the literal "end" instead of STOP.
        private const val START = "start"
        private const val STOP = "stop"
        // JvmStatic lets Java call this without the companion reference; the deletion is issued
        // inside an Anko doAsync block, so the caller returns at once and the log line runs on
        // that background thread.
        @JvmStatic
        fun deleteToken() {
            doAsync {
                FirebaseMessaging.getInstance().deleteToken()
                OLog.d(TAG, "Token removed successfully")
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        //If debug flag is ON, passes the message to the UI thread
        if(PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).getBoolean("preference_debug_fcm", false)) {
            // The debug pass-through happens before the sender and JSON checks, so it sees every
            // incoming message, including ones ignored below.
            MainApp.getInstance().runOnUiThread(
                PushNotificationServiceOnMessageReceivedClosure(
                    remoteMessage
                )
            )
        }

        if (remoteMessage.data.isNotEmpty() && remoteMessage.from == FCM_SERVER_ID) {
            // Only the first value of the data map is read; any other entries in the map are
            // ignored.
            val json = remoteMessage.data.values.first()

            if(isJSONValid(json)) {
                OLog.d(
                    TAG,
                    "Firebase Cloud Message received:  + " + remoteMessage.data
                )

                val parser = JsonParser()
                val jsonRemoteMessage = parser.parse(remoteMessage.data.values.first()).asJsonObject

                // The three keys are checked in this order and only the first one present is
                // handled, so a payload carrying both ACCOUNT_STATUS and features only updates
                // account state.
                if (jsonRemoteMessage.has("ACCOUNT_STATUS")) {
                    // Any status other than Active is ignored; only Active re-enables the app and
                    // clears the stored subscription status.
                    if (jsonRemoteMessage["ACCOUNT_STATUS"].asString == "Active") {
                        MainApp.getInstance().setEnabled()
                        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit().remove(
                            "preference_subscription_status"
                        ).apply()
                    }
                } else if (jsonRemoteMessage.has("operation")) {
                    val operation = jsonRemoteMessage["operation"].asString
                    // Example: operation "update-task" gives ("task", "update") and reaches
                    // doActionSchedule with isWorkday false; a group that matches no branch is
                    // dropped without logging.
                    getOperation(operation).let {
                        when (it.first) {
                            "task" -> doActionSchedule(
                                it.second,
                                false,
                                remoteMessage
                            )
                            "workday" -> doActionSchedule(
                                it.second,
                                true,
                                remoteMessage
                            )
                            "absence" -> doActionAbsence(
                                it.second,
                                remoteMessage
                            )
                            "endUserLogging" -> doActionEndUserLog(
                                it.second,
                                remoteMessage
                            )
                            "location" -> doActionLocation(
                                it.second,
                                jsonRemoteMessage
                            )
                            "notification" -> doActionNotification(remoteMessage)
                        }
                    }
                } else if (jsonRemoteMessage.has("features")) {
                    val features = jsonRemoteMessage["features"].asJsonArray
                    // Names outside the list below are skipped, and each handler stores its flag
                    // and sends its own broadcast, so one message can trigger several broadcasts.
                    for (jsonElement in features) {
                        val element = jsonElement as JsonObject
                        when (element["name"].asString) {
                            "Map View" -> handleMapView(
                                element
                            )
                            "Workday" -> handleWorkDay(
                                element
                            )
                            "Task" -> handleTaskManager(
                                element
                            )
                            "Task Management" -> handleTaskCreation(
                                element
                            )
                            "Survey Report" -> handleReports(
                                element
                            )
                            "Task Monitoring" -> handleMonitoring(
                                element
                            )
                            "Group Management" -> handleGroupManagement(
                                element
                            )
                            "Outside Communication Restriction" -> handleOutsideRestriction(
                                element
                            )
                        }
                    }

                    // The company name is stored only when it arrives alongside a features array,
                    // and only after all feature flags have been written.
                    if (jsonRemoteMessage.has("company")) {
                        sharedPreferences.edit().putString(
                            "preference_company_name",
                            jsonRemoteMessage["company"].asString
                        ).apply()
                    }
                }
            }

        }
    }

    // Splits "<operation>-<group>" into (group, operation)
    private fun getOperation(data: String): Pair<String, String> {
        // When no dash is present both substring calls return the whole input, so "notification"
        // becomes ("notification", "notification") and still reaches the notification branch.
        val group = data.substringAfter("-")
        val operation = data.substringBefore("-")

        return Pair(group, operation)
    }

    private fun doActionLocation(operation: String, jsonRemoteMessage: JsonObject) {
        // Tracking starts only when a frequency is present, which is passed as a Long to the main
        // service binder; a start without it changes nothing.
        if(operation == START) {
            if(jsonRemoteMessage.has("frequency")) {
                // The tracking status is recorded as accepted before the new frequency reaches the
                // service.
                TrackLocationManager.updateTrackingStatus(
                    TrackLocationManager.RequestStatus.TRACKING,
                    TrackLocationManager.RequestAnswer.ACCEPTED
                )
                MainApp.getInstance().mainServiceBinder.updateTrackLocationFrequency(
                    jsonRemoteMessage["frequency"].asLong
                )
            }
        } else if (operation == "end" ) {
            TrackLocationManager.updateTrackingStatus(
                TrackLocationManager.RequestStatus.NOT_TRACKING,
                TrackLocationManager.RequestAnswer.ACCEPTED
            )
            // Ending records NOT_TRACKING with ACCEPTED before disabling tracking in the service,
            // unlike handleMapView, which records NOT_REQUESTED.
            MainApp.getInstance().mainServiceBinder.disableTrackLocation()
        }
    }

    private fun doActionSchedule(operation: String, isWorkday: Boolean, remoteMessage: RemoteMessage) {
        val parser = JsonParser()
        // The payload is parsed again from the same first data value that onMessageReceived
        // already parsed.
        val jsonRemoteMessage = parser.parse(remoteMessage.data.values.first()).asJsonObject
        var startDate: String
        var endDate: String
        var id: Long? = null
        when(operation) {
            "update" -> {
                if (isWorkday) {
                    if(jsonRemoteMessage.has("dates")) {
                        jsonRemoteMessage.invoke("dates")?.asJsonArray?.forEach {
                            it.asString
                        }
                    }
                    // Workday create and update both hand the raw data map and the action word to
                    // WorkdayPushNotificationService, then send a schedule broadcast with no
                    // arguments.
                    WorkdayPushNotificationService().parseFcmMessage(remoteMessage.data, operation)
                    sendBroadcastToScheduleFragment()
                } else {
                    startDate = jsonRemoteMessage.invoke("startDate")?.asString.toString()

                    TaskPushNotificationService().parseFcmMessage(remoteMessage.data, operation)
                    // A missing id yields null, in which case the broadcast still carries
                    // isUpdated true but no task id.
                    id = jsonRemoteMessage.invoke("id")?.asString?.toLong()
                    sendBroadcastToScheduleFragment(true, id)
                }
            }
            "create" -> {
                if (isWorkday) {
                    if(jsonRemoteMessage.has("dates")) {
                        jsonRemoteMessage.invoke("dates")?.asJsonArray?.forEach {
                            it.asString
                        }
                    }
                    WorkdayPushNotificationService().parseFcmMessage(remoteMessage.data, operation)
                    sendBroadcastToScheduleFragment()
                } else {
                    startDate = jsonRemoteMessage.invoke("startDate")?.asString.toString()

                    TaskPushNotificationService().parseFcmMessage(remoteMessage.data, operation)
                    // Task creation sends no id or flag, unlike update and remove.
                    sendBroadcastToScheduleFragment()
                }
            }
            "remove" -> {
                if (isWorkday) {
                    // After the loop, date holds the last entry of dates, or stays empty when the
                    // key is absent; with entries a and b it ends as b.
                    var date = ""
                    if(jsonRemoteMessage.has("dates")) {
                        jsonRemoteMessage.invoke("dates")?.asJsonArray?.forEach {
                            date = it.asString
                        }
                    }
                    WorkdayRepository(application).deleteWorkdayByDate(date)
                    sendBroadcastToScheduleFragment()
                } else {
                    // Conversion errors, such as a non-numeric id in toLong, are caught and
                    // logged; in that case no rows are deleted and no broadcast is sent.
                    try {
                        startDate = jsonRemoteMessage.invoke("startDate")?.asString.toString()
                        endDate = jsonRemoteMessage.invoke("endDate")?.asString.toString()
                        id = jsonRemoteMessage.invoke("id")?.asString?.toLong()
                        if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                            // Rows are deleted only when an id is present, but the broadcast below
                            // goes out whenever both dates are non-empty, with isUpdated false.
                            id?.let {
                                TaskRepository(application).deleteTaskByRemoteId(it, startDate, endDate)
                                TaskRepository(application).deleteTaskByDate(startDate, endDate)
                            }
                            sendBroadcastToScheduleFragment(false, id)
                        }
                    } catch (ex: Exception) {
                        OLog.e(TAG, "Couldn't parse all attributes, error: $ex")
                    }
                }
            }
        }

    }

    private fun doActionNotification(remoteMessage: RemoteMessage) {
        // The raw data map is parsed by InternalPushNotificationService before listeners of
        // NOTIFICATION_UPDATE are told to refresh.
        InternalPushNotificationService().parseFcmMessage(remoteMessage.data)
        sendNotificationBroadcastReceiver()
    }

    private fun doActionAbsence(action: String, remoteMessage: RemoteMessage) {
        val parser = JsonParser()
        val jsonRemoteMessage = parser.parse(remoteMessage.data.values.first()).asJsonObject
        when(action) {
            "remove" -> {
                // A missing id becomes -1 for the delete call; create and update leave the
                // repository alone and only send the schedule broadcast.
                val remoteId = jsonRemoteMessage.invoke("id")?.asLong
                AbsenceRepository(application).deleteByRemoteId(remoteId ?: -1)
                sendBroadcastToScheduleFragment()
            }
            "update" -> {
                sendBroadcastToScheduleFragment()
            }
            "create" -> {
                sendBroadcastToScheduleFragment()
            }
        }
    }

    private fun doActionEndUserLog(action: String, remoteMessage: RemoteMessage) {
        val parser = JsonParser()
        val jsonRemoteMessage = parser.parse(remoteMessage.data.values.first()).asJsonObject

        if(action == START) {
            // duration counts minutes: the delay below is timeout * 60000 ms, so 5 gives 300000
            // ms; without it, logging runs until a stop message arrives.
            val timeout = jsonRemoteMessage.invoke("duration")?.asLong ?: null
            val title = jsonRemoteMessage.invoke("title")?.asString ?: ""
            val description = jsonRemoteMessage.invoke("description")?.asString ?: ""
            // Title and description default to empty strings when absent; logging starts before
            // the remote start is recorded in analytics.
            EndUserLogger.startLogging(description, title)
            AnalyticsWrapper.logEndUserLogAction(AnalyticsWrapper.EndUserLogAction.START_REMOTE)
            if (timeout != null) {
                // The timeout callback is posted to the main looper, so it runs on the UI thread
                // whatever thread delivered the message.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(
                    {
                        // On timeout the order is stop, analytics, then send; a forced stop below
                        // records analytics before stopping instead.
                        EndUserLogger.stopLogging()
                        AnalyticsWrapper.logEndUserLogAction(AnalyticsWrapper.EndUserLogAction.END_REMOTE_TIMEOUT)
                        EndUserLogger.sendLog(true)
                    },
                    timeout * 60000
                )
            }
        } else if(action == STOP) {
            AnalyticsWrapper.logEndUserLogAction(AnalyticsWrapper.EndUserLogAction.END_REMOTE_FORCED)
            EndUserLogger.stopLogging()
            EndUserLogger.sendLog(true)
        } else {
            // Any action other than start or stop is logged as an error and otherwise ignored.
            OLog.e(TAG, "Couldn't handle operation $action for EndUserLog FCM.")
        }

    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // The new token is only logged; nothing here stores it or sends it anywhere.
        OLog.d(TAG, "Firebase Token: $token")
    }

    private fun isJSONValid(jsonInString: String): Boolean {
        return try {
            // Parsing into Any checks syntax only; the result is discarded and a
            // JsonSyntaxException maps to false.
            Gson().fromJson(jsonInString, Any::class.java)
            true
        } catch (ex: JsonSyntaxException) {
            false
        }

    }

    private fun isFeatureEnabled(jsonObject: JsonObject): Boolean {
        // A missing enabled key counts as disabled, so the handlers then write 0 or the DISABLED
        // state.
        return jsonObject.has("enabled") && jsonObject["enabled"].asBoolean
    }

    private fun handleMapView(element: JsonObject) {
        // Enabling only shows the tracking notification. Disabling first clears a pending
        // request's dismissible notification, then records NOT_TRACKING with NOT_REQUESTED and
        // turns tracking off in the main service.
        if(isFeatureEnabled(element)) {
            TrackLocationManager.showTrackLocationNotification()
        } else {
            if (TrackLocationManager.isPending()) {
                SharingLocationNotificationManager.clearDismissibleNotification()
            }
            TrackLocationManager.updateTrackingStatus(TrackLocationManager.RequestStatus.NOT_TRACKING, TrackLocationManager.RequestAnswer.NOT_REQUESTED, true)
            MainApp.getInstance().mainServiceBinder.disableTrackLocation()
        }
    }

    private fun handleWorkDay(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            // The enum ordinal is stored, so reordering WorkdayState would change what stored
            // values mean to readers of this key.
            sharedPreferences.edit().putInt(
                "preference_work_day_status", FeatureRepository.WorkdayState.ENABLED.ordinal
            ).apply()
        } else {
            sharedPreferences.edit().putInt(
                "preference_work_day_status",
                FeatureRepository.WorkdayState.DISABLED.ordinal
            ).apply()
        }
        // Workday, task and task creation share the SCHEDULE_FEATURES_UPDATE broadcast, while
        // reports, monitoring, group management and outside communication each send their own
        // action.
        sendBroadcastToScheduleFragmentToFeaturesUpdate()
    }

    private fun handleTaskManager(element: JsonObject) {
        if(isFeatureEnabled(element)) {
            // This handler and the other flag handlers store 1 for enabled and 0 for disabled.
            sharedPreferences.edit().putInt(
                "preference_task_status",
                1
            ).apply()
        } else {
            sharedPreferences.edit().putInt(
                "preference_task_status",
                0
            ).apply()
        }
        sendBroadcastToScheduleFragmentToFeaturesUpdate()
    }

    private fun handleTaskCreation(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            sharedPreferences.edit().putInt(
                "preference_task_creation_status",
                1
            ).apply()
        } else {
            sharedPreferences.edit().putInt(
                "preference_task_creation_status",
                0
            ).apply()
        }
        sendBroadcastToScheduleFragmentToFeaturesUpdate()
    }

    private fun handleReports(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            sharedPreferences.edit().putInt(
                "preference_survey_report_status",
                1
            ).apply()
        } else {
            sharedPreferences.edit().putInt(
                "preference_survey_report_status",
                0
            ).apply()
        }
        val intent = Intent("android.intent.action.REPORT_FEATURES_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(intent)
    }

    private fun handleMonitoring(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            sharedPreferences.edit().putInt(
                "preference_monitoring_status",
                1
            ).apply()
        } else {
            sharedPreferences.edit().putInt(
                "preference_monitoring_status",
                0
            ).apply()
        }
        val intent = Intent("android.intent.action.ACTION_MONITORING_FEATURES_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(intent)
    }

    private fun sendBroadcastToScheduleFragment(isUpdated: Boolean? = null, taskRemoteId: Long? = null) {
        val intent = Intent("android.intent.action.SCHEDULE_UPDATE")
        // The flag and id are paired and handed to a closure built around the intent before
        // sending, so whatever it attaches travels with this broadcast; calls without arguments
        // pass a pair of nulls.
        Pair(isUpdated, taskRemoteId).let(PushNotificationServiceSendBroadcastToScheduleFragmentIntentClosure(intent))
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(intent)
    }

    private fun sendBroadcastToScheduleFragmentToFeaturesUpdate() {
        val intent = Intent("android.intent.action.SCHEDULE_FEATURES_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(intent)
    }

    private fun sendNotificationBroadcastReceiver() {
        val intent = Intent("android.intent.action.NOTIFICATION_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(intent)
    }

    private fun handleGroupManagement(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            sharedPreferences.edit().putInt(
                "preference_group_management",
                1
            ).apply()
        } else {
            sharedPreferences.edit().putInt(
                "preference_group_management",
                0
            ).apply()
        }
        val intent = Intent("android.intent.action.ACTION_CROWD_FEATURES_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(intent)
    }

    private fun handleOutsideRestriction(element: JsonObject) {
        if (isFeatureEnabled(element)) {
            sharedPreferences.edit().putInt(
                "preference_outside_communication",
                1
            ).apply()
        } else {
            sharedPreferences.edit().putInt(
                "preference_outside_communication",
                0
            ).apply()
        }
        val intent = Intent("android.intent.action.ACTION_COMMUNICATION_FEATURE_UPDATE")
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(intent)
    }
}
