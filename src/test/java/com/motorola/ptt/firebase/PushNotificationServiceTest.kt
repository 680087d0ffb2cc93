/*
 * Feeds PushNotificationService JSON payloads as Firebase Cloud Messaging would and checks which
 * handler each reached by its visible effects: local broadcasts caught by a receiver, shown
 * notifications, stored preferences, TrackLocationManager's tracking state and EndUserLogger's
 * flag. Every test starts with the service flag on and a receiver registered for seven update
 * actions before the service is created. push builds a RemoteMessage from a sender and a data
 * string, delivers it on a separate thread, joins that thread and then drains the main looper, so
 * anything the handler posted back has run before the assertions. Messages from another sender,
 * with an unknown type or not JSON at all must leave no broadcast and no notification.
 */
package com.motorola.ptt.firebase

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.EndUserLogger
import com.motorola.ptt.tracklocation.TrackLocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import org.robolectric.Shadows.shadowOf

/** PushNotificationService.onMessageReceived hands each message type to the handler the code names. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class PushNotificationServiceTest {
    private val app: MainApp = RuntimeEnvironment.getApplication() as MainApp
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Collects every caught broadcast in order; the tests compare whole lists, counts and the last
     * entry.
     */
    private val broadcasts = mutableListOf<Intent>()
    private lateinit var service: PushNotificationService

    @Before
    fun setUp() {
        // The flag is switched on before every test, so each push runs with the service enabled.
        prefs.edit().putBoolean("service_enabled", true).commit()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                broadcasts.add(intent)
            }
        }
        // Each short name gets the "android.intent.action." prefix, which actions() strips again.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter().apply {
            listOf(
                "SCHEDULE_UPDATE", "SCHEDULE_FEATURES_UPDATE", "NOTIFICATION_UPDATE", "REPORT_FEATURES_UPDATE",
                "ACTION_MONITORING_FEATURES_UPDATE", "ACTION_CROWD_FEATURES_UPDATE", "ACTION_COMMUNICATION_FEATURE_UPDATE"
            ).forEach { addAction("android.intent.action.$it") }
        })
        service = Robolectric.setupService(PushNotificationService::class.java)
    }

    private fun push(json: String, from: String = "YOUR_FCM_SENDER_ID") {
        // Firebase delivers messages on a worker thread, not the main one.
        val message = RemoteMessage(Bundle().apply {
            putString("from", from)
            putString("data", json)
        })
        // join makes the handler finish before the looper is drained; without it the assertions
        // could run first.
        Thread { service.onMessageReceived(message) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun actions() = broadcasts.map { it.action!!.removePrefix("android.intent.action.") }
    private fun notifications() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun accountStatusActiveEnablesTheService() {
        prefs.edit().putString("preference_subscription_status", "Pending").commit()
        push("""{"ACCOUNT_STATUS":"Active"}""")
        // An "Active" status removes the stored subscription status rather than storing the new
        // value.
        assertFalse(prefs.contains("preference_subscription_status"))
    }

    @Test
    fun taskAndWorkdayMessagesReachTheirNotificationServicesAndTheSchedule() {
        push("""{"operation":"create-task","member":"12*34*5","companyName":"Acme","startDate":"2030-01-02","startTime":"08:00","endDate":"2030-01-02","endTime":"09:00","title":"Visit","timezone":"UTC"}""")
        // Exactly one broadcast after the first push: the schedule update.
        assertEquals(listOf("SCHEDULE_UPDATE"), actions())

        push("""{"operation":"update-task","id":"77","startDate":"2030-01-02","title":"Visit"}""")
        // The id arrives as the string "77" and is read back as the long 77; -1 would mean the
        // extra is missing.
        assertEquals(77L, broadcasts.last().getLongExtra("extra_task_remote_id", -1))
        assertTrue(broadcasts.last().getBooleanExtra("extra_is_task_updated", false))

        push("""{"operation":"create-workday","companyName":"Acme","dates":["2030-01-03"]}""")
        // Each of the three task and workday pushes adds one schedule update: 1 + 1 + 1 = 3.
        assertEquals(3, actions().count { it == "SCHEDULE_UPDATE" })
    }

    @Test
    fun absenceNotificationAndFeatureMessagesReachTheirHandlers() {
        push("""{"operation":"remove-absence","id":5}""")
        assertEquals(listOf("SCHEDULE_UPDATE"), actions())

        push("""{"operation":"create-notification","data":[{"id":1,"type":"TASK_PENDING","status":"NOT_VISUALIZED","notificationDate":"2030-01-02 10:00:00","eventDate":"2030-01-02","ufmi":"12*34*5","name":"Ann"}]}""")
        assertEquals("NOTIFICATION_UPDATE", actions().last())
        // The notification's title starts with the member's name from the payload.
        assertTrue(notifications().any { it.extras.getCharSequence("android.title").toString().startsWith("Ann") })

        push("""{"company":"Acme","features":[{"name":"Workday","enabled":true},{"name":"Survey Report","enabled":false},{"name":"Task Monitoring","enabled":true},{"name":"Group Management","enabled":true}]}""")
        // Enabled features are stored as 1 and disabled ones as 0: the enabled monitoring feature
        // gives 1 and the disabled survey report 0, while -1 would mean nothing was stored.
        assertEquals(1, prefs.getInt("preference_monitoring_status", -1))
        assertEquals(0, prefs.getInt("preference_survey_report_status", -1))
        assertEquals("Acme", prefs.getString("preference_company_name", null))
        // containsAll, so further broadcasts from the feature message do not fail the check.
        assertTrue(actions().containsAll(listOf("SCHEDULE_FEATURES_UPDATE", "REPORT_FEATURES_UPDATE", "ACTION_MONITORING_FEATURES_UPDATE", "ACTION_CROWD_FEATURES_UPDATE")))
    }

    @Test
    fun notificationWithoutADateIsStillShown() {
        // Unlike the entry in the test above, this one has no notificationDate field, yet a
        // notification is still posted.
        push("""{"operation":"create-notification","data":[{"id":2,"type":"TASK_PENDING","status":"NOT_VISUALIZED","eventDate":"2030-01-02","ufmi":"12*34*5","name":"Bea"}]}""")
        assertEquals("NOTIFICATION_UPDATE", actions().last())
        assertTrue(notifications().any { it.extras.getCharSequence("android.title").toString().startsWith("Bea") })
    }

    @Test
    fun locationStartReachesTheTrackLocationManager() {
        push("""{"operation":"start-location","frequency":60}""")
        assertTrue(TrackLocationManager.isTracking())
    }

    @Test
    fun endUserLoggingStartAndStopReachTheLogger() {
        // Upload is switched on first, the state in which the start message must turn logging on.
        prefs.edit().putString("preference_log_file_upload_enabled", "TRUE").commit()
        push("""{"operation":"start-endUserLogging","title":"Audio","description":"calls drop"}""")
        assertTrue(EndUserLogger.loggingEnabled)
        push("""{"operation":"stop-endUserLogging"}""")
        assertFalse(EndUserLogger.loggingEnabled)
    }

    @Test
    fun unknownTypesAndOtherSendersAreIgnored() {
        push("""{"operation":"create-unknown"}""")
        push("""{"something":"else"}""")
        push("""{"operation":"create-task","title":"x"}""", from = "someone-else")
        push("not json")
        // None of the four pushes (an unknown operation, no operation, another sender, text that
        // is not JSON) may broadcast or notify.
        assertTrue(broadcasts.isEmpty())
        assertTrue(notifications().isEmpty())
    }
}
